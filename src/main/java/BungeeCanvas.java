/*
 * Runs the bungee game on a canvas. Outside code calls runFrame repeatedly. Each call reads the
 * key flags that keyPressed and keyReleased set, advances whatever SkankyBungee.gameState selects
 * (menu scroll, help pages, score table and credits scroll, play, round intro, get ready, splash
 * countdown), then repaints and sleeps to pace the loop. paint builds each frame in an off-screen
 * buffer and copies it to the screen in one step. During play a power bar fixes the rope length,
 * the jumpState machine runs the fall, two bounces and the landing, and static arrays indexed by
 * player - 1 hold scores, lives, combos and T-shirt decoys. World heights grow upward from the
 * ground and are turned into screen positions through SkankyBungee.camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BungeeCanvas extends Canvas {

    /**
     * Scratch screen position reused by most drawing code. Each projection replaces it, so its x
     * and y only mean something right after the line that set them. drawGameScene relies on this
     * when it continues the trunk from the tree-top position.
     */
    private Sprite pos = new Sprite();
    private String heightText;
    /**
     * Off-screen frame: paint draws everything here and copies it to the screen at once. It is
     * recreated at the canvas size in the constructor, in sizeChanged, and in runFrame when its
     * size differs from SkankyBungee.screenWidth or screenHeight.
     */
    private Image buffer;
    /**
     * Graphics of buffer. runFrame also draws a fresh scene into it before each power bar, so the
     * power-bar phase shows a still picture behind the bar even though paint skips the scene then.
     */
    public Graphics bufferGraphics;

    // Help page, -1 is the intro page
    public int help = -1;

    // Key states: 1 = pressed, 2 = released
    public int fireKey = 0;
    /**
     * upKey and downKey follow the same 1/2 scheme as fireKey. The menu moves only on the released
     * value 2 and then clears the flag, so one press moves one row.
     */
    private int upKey = 0;
    private int downKey = 0;
    /**
     * leftKey and rightKey are only ever set to 1, by keyPressed. runFrame turns them into a
     * one-tick tapDirection and clears them, so each press counts as a single tap.
     */
    private int leftKey = 0;
    private int rightKey = 0;
    /**
     * Set to 2 only when the pound key is released.
     */
    public int exitKey = 0;

    /**
     * Wall-clock target for the next tick, set 100 ms after each sleep ends. runFrame sleeps until
     * about 10 ms before it.
     */
    private long nextFrameTime = 0;
    private long frameStart = 0;
    /**
     * Camera scroll step for the menu, score table, credits and round intro screens. It flips
     * between 2 and -2 at the ends of the scroll range.
     */
    private int scrollSpeed = 2;

    /**
     * Rope kind for single-player rounds 1 to 5, repeating after round 5. setupLevel uses it to
     * pick which maxHeights/minHeights pair the random tree height must fall within.
     */
    private static int[] roundRopeKinds = {0, 1, 1, 2, 3};

    // 0 = power bar, 1 = falling, 2 = jump result, 5 = game over
    public static int phase = 6;
    /**
     * Current round, 1-based once a game has started. Rounds 1 to 3 also show the power-bar hint.
     */
    private static int round = 0;
    /**
     * 1-based current player; every per-player array below is read at player - 1.
     */
    private static int player = 1;
    /**
     * Jump within the current player's turn, 1 to 3. It indexes jumpScores at jumpNumber - 1.
     */
    private static int jumpNumber = 0;
    public static int[] scores = new int[4];
    /**
     * Lives per player slot. Slots beyond SkankyBungee.mode hold 0, which lets the game-over check
     * test all four slots and lets the turn order skip them.
     */
    private static int[] playerLives = new int[4];
    /**
     * Consecutive perfect landings per player, capped at 10 so the count stays a valid index into
     * multipliers.
     */
    private static int[] combos = new int[4];
    private static int[] jumpScores = new int[3];
    /**
     * Upper bound passed to randomizeHeight in single-player games. It starts at 700 and grows by
     * 25 each round.
     */
    private static int maxHeight = 0;
    /**
     * 1 while the player owns a T-shirt decoy, earned by a combo of 3 or more. A catch while
     * wearing it costs no life, and the shirt is then taken away.
     */
    private static int[] hasTeeShirt = new int[4];
    /**
     * Per-pose offsets of the T-shirt image from the character sprite; index 5 is also used for
     * the decoy.
     */
    private static int[] teeDrawX = {12, 12, 15, 15, 8, 10};
    private static int[] teeDrawY = {-2, -2, 1, 1, 13, 15};

    /**
     * Set when fire is released on the final results screen, at the same moment the menu is
     * reopened.
     */
    public boolean quitRequested = false;

    /**
     * Index 0, Continue, is drawn and selectable only when SkankyBungee.resumeFlag is non-zero.
     */
    public String[] menuItems = new String[] {
        "Continue", "1P Game", "Quick Start 2P", "Custom Game", "Help", "High Scores", "Credits", "Sound:ON", "Vibrate:ON", "Exit"};
    public int menuIndex = 1;

    /**
     * Horizontal shift of the whole tree scene in pixels, chosen at random for each level.
     */
    public int xOffset = 7;

    /**
     * Time at which the tick counter frame is next reset, one second after the previous reset.
     */
    private static long fpsResetTime = 0;
    private int frame = 0;

    /**
     * World height above which clouds are not drawn. drawBackground sets it and drawGameScene
     * reuses it for the big clouds afterwards, so drawBackground must run first in each frame.
     */
    private int drawLimit;
    /**
     * Height gauge on the right screen edge. heightScale is world units per pixel row, barTop
     * marks 200cm, playerMark marks the character, and the two view marks give the visible span.
     */
    private int heightScale = 0;
    private int barTop = 0;
    private int playerMark = 0;
    private int viewTopMark = 0;
    private int viewBottomMark = 0;

    /**
     * Tree height bounds per rope kind, with the same index in both arrays. For example, kind 1
     * allows 400 to 800.
     */
    private int[] maxHeights = {550, 800, 1200, 1500};
    private int[] minHeights = {300, 400, 450, 650};

    /**
     * World height of the jump point at the tree top. randomizeHeight keeps it a multiple of 16 so
     * the 16-pixel trunk tiles line up, and it scales the points.
     */
    private int jumpHeight;
    private int ropeKind;
    /**
     * World heights of seven decorative branches, between 100 and jumpHeight - 101.
     */
    private int[] branches = new int[7];
    /**
     * Set to 2 by setupLevel and initRound. When it is 1, ground puffs, vibration and
     * perfect-landing detection in the bounce code are skipped.
     */
    private int difficulty;

    /**
     * Score multiplier indexed by combo count, 2 to the power of the combo: combo 3 gives 8, and
     * the cap of 10 gives 1024.
     */
    private static int[] multipliers = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};

    /**
     * World x of the character. baseX is where it hangs at rest, and every landing snaps back to
     * it.
     */
    private int skankyX = 50;
    private int baseX = 50;
    /**
     * World height of the character's reference point, growing upward. Ground puffs sit at 15,
     * Stinky catches below 40, and 50 is the perfect landing height.
     */
    public int skankyY = 0;
    /**
     * Per-tick fall speed, applied as skankyY -= velocity. Positive values move down and the
     * negative bounce values move up.
     */
    private int velocity = 0;
    /**
     * Index into the image tables. It is 0 at rest and steps up to 4 while falling. Bounces use 3
     * to 5, and 6 is the caught pose.
     */
    private int pose = 0;
    // 1 = falling, 2 and 3 = bouncing, 4 = landed, 5 = caught
    private int jumpState = 0;
    /**
     * Set to 1 when the current jump lands exactly at 50. paint then shows the combo panel instead
     * of the normal result line.
     */
    private int perfectJump = 0;
    /**
     * 0 none, 1 left, 2 right. It is set for one tick from leftKey or rightKey. checkCatches uses
     * it to extend the catch box, and drawGameScene uses it to draw the reach line.
     */
    private int tapDirection = 0;

    /**
     * Rope geometry in world units. ropeTop sits just under the tree top and ropeBend is the sag
     * point, which runFrame lowers through ropeSlack while the character is still above it.
     */
    private int ropeX = 65;
    private int ropeTop = 1000;
    private int ropeBend = 930;
    private int ropeSlack = 0;
    /**
     * Three projected screen points of the rope: top, bend, and the attach point on the character.
     */
    private Sprite[] ropePoints = new Sprite[3];

    /**
     * barLength is power × 10, ropeLength is the stretched drop, and lowestY = jumpHeight -
     * ropeLength is where the fall stops.
     */
    private int barLength = 0;
    private int ropeLength = 0;
    private int lowestY = 0;

    /**
     * One 25-step cycle of bar power, rising to 100 and back. The bar is drawn power - 1
     * pixels wide inside a 97-pixel clip.
     */
    private int[] powerWave = {1, 2, 3, 4, 6, 9, 13, 20, 30, 45, 60, 80, 100, 80, 60, 45, 30, 20, 13, 9, 6, 4, 3, 2, 1};
    /**
     * Offsets added to the frozen power value while fire is held. wobbleIndex steps through
     * indices 0 to 23 once per tick, so holding fire makes the bar drift by up to ±10.
     */
    private int[] wobble = {0, -1, -2, -4, -6, -8, -10, -9, -7, -5, -3, -1, 0, 1, 2, 4, 6, 8, 10, 9, 7, 5, 3, 1, 0};
    private int powerIndex = 0;
    private int wobbleIndex = 0;
    /**
     * Current bar value: up to 100 from powerWave plus at most 10 from wobble.
     */
    private int power = 0;
    /**
     * Bar colour thresholds in power units, set by resetPowerBar. Below low is green, from high
     * upward is red, and yellow lies between.
     */
    private int lowPowerThreshold = 0;
    private int highPowerThreshold = 0;
    /**
     * 0 while cycling, 1 while fire is held, 2 once fixed; runFrame starts the fall when it
     * reaches 2.
     */
    private int powerState = 0;
    /**
     * Pixel x of the hint marker. It is the power that gives exactly the perfect landing under the
     * 1.5 stretch.
     */
    private int hintX = 0;
    /**
     * Points for the current height, recomputed each tick by computePoints.
     */
    private int jumpPoints = 0;

    private String scoreText = "Score: 0";

    /**
     * Grouped three per combo level. comboMessage picks one of the three for the current combo and
     * is clamped to the last entry from combo 6 upward.
     */
    private String[] perfectMessages = {"Dangerous!!!", "Craaazzzzy!!", "Purrfect!", "Leap of faith!", "Bungee Master!",
            "2-jump combo!!", "Three in a row!", "Triple jump hero!", "You get a Tee-shirt!", "4-jump-mega-combo",
            "You're amazing!", "WOW - keep it up!", "5 jump combo crazy", "Mad bungee master!", "Bungee God!!!",
            "Long-distance no.!"};
    /**
     * Each of these result arrays has four lines, matching messageIndex, which awardJump draws as
     * a random 0 to 3.
     */
    private String[] caughtMessages = {"Stinky got you!", "That's gotta hurt.", "You're cat-food!", "The fur is flying!"};
    private String[] zeroMessages = {"Turkey!", "Buy T-Shirts online.", "Score: Nil", "No ... No ... No"};
    private String[] lowMessages = {"Low score jump...", "Buy T-Shirts online.", "My gran can do better!",
            "Wha do ya call that?"};
    private String[] midMessages = {"www.fluffytees.example", "Buy T-Shirts online.", "You can do better...",
            "Not quite a T-shirt jump!"};
    private String[] highMessages = {"How low can u go?", "www.fluffytees.example", "Elastic-tastic!", "Oooohh - good!"};
    private String[] teeMessages = {"T-Shirt decoy!", "Saved by a T!", "Stinky got confused!", "Super T-Shirt!"};

    /**
     * comboMessage indexes perfectMessages; messageIndex indexes the other result arrays.
     */
    private int comboMessage = 0;
    private int messageIndex = 0;

    /**
     * Ground dust puffs in world coordinates. The loops use only slots 0 to 7, and each puff shows
     * frames 3 to 5 before going inactive.
     */
    private int[] puffX = new int[9];
    private int[] puffY = new int[9];
    private int[] puffFrame = new int[9];
    private int[] puffActive = new int[9];

    /**
     * Birds caught during the current drop; each catch is worth more than the one before.
     */
    private int birdCatches = 0;
    /**
     * Birds are static and shared. birdFrame cycles 0 to 3 for the wing animation, and birdPoints
     * totals the bird bonus shown on the result screen.
     */
    private static int[] birdX = new int[15];
    private static int[] birdY = new int[15];
    private static int birdFrame = 0;
    private static int birdPoints = 0;

    /**
     * Floating bonus number. Its screen position is fixed at the catch, and it rises 3 pixels a
     * tick for 5 ticks.
     */
    private int bonus = 0;
    private int bonusX = 0;
    private int bonusY = 0;
    private int bonusTimer = 0;
    private boolean showingBonus = false;

    /**
     * Stinky animation. stinkyFrame 0 to 2 indexes stinkyHeights and stinkyImages; stinkyDirection
     * 1 means rising and 2 means sinking.
     */
    private int stinkyFrame = 0;
    private boolean stinkyAnimating = false;
    private int stinkyDirection = 1;
    private int[] stinkyHeights = {48, 60, 75};

    /**
     * Fills the buffer with black so the first paint starts from a known image.
     */
    public BungeeCanvas() {
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Replaces the buffer with one of the new size, cleared to black. The old content is dropped,
     * so the next paint must redraw everything.
     */
    public final void sizeChanged(int w, int h) {

        buffer = null;
        buffer = Image.createImage(w, h);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, w, h);

    }

    /**
     * Builds the frame in layers in the buffer: the world scene, the exit label, the overlay for
     * the current SkankyBungee.gameState, the height readout, any menu or text screen, and finally
     * a copy to g. The clip is reset to the game area first because drawPowerBar narrows it.
     */
    public final void paint(Graphics g) {

        Graphics g2 = bufferGraphics;
        g2.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g2.setClip(0, 0, SkankyBungee.gameWidth, SkankyBungee.gameHeight);

        // The scene is skipped during the power-bar phase of play, on the splash and on help.
        // There the buffer keeps what was drawn before, and runFrame draws the scene into it ahead
        // of each power bar.
        if ((phase != 0 || SkankyBungee.gameState != 3) && SkankyBungee.gameState != 9
                && SkankyBungee.gameState != 11) {
            drawGameScene(g2);
        }

        g2.setColor(0);

        g2.drawString("Exit (#)", SkankyBungee.gameWidth - 3, SkankyBungee.gameHeight - 1,
                Graphics.BOTTOM | Graphics.RIGHT);

        // The guard keeps player - 1 inside the four-slot arrays.
        if (SkankyBungee.gameState == 3 && player <= 4) {
            drawPowerBar(g2);

            // Numbers are right-aligned at x = gameWidth - 3 - length × charWidth. With a width of
            // 128 and a 5-pixel character, "1200" starts at 105.
            String score = String.valueOf(scores[player - 1]);
            String lives = "Lives " + playerLives[player - 1];
            SkankyBungee.font1.drawText(score, (SkankyBungee.gameWidth - 3 - (score.length() * SkankyBungee.font1.charWidth)), 1, g2);
            SkankyBungee.font1.drawText(lives, (SkankyBungee.gameWidth - 3 - (lives.length() * SkankyBungee.font1.charWidth)), 16, g2);
            SkankyBungee.font1.drawText(scoreText, 1, 70, g2);

            // On the result phase one message line is chosen in priority order: perfect combo,
            // then caught (or saved by the T-shirt), then zero points, then by landing height
            // above 170, above 60, or lower.
            if (phase == 2) {
                if (perfectJump != 0) {
                    g2.drawImage(SkankyBungee.dustyIcon, 67, 19, Graphics.TOP | Graphics.LEFT);
                    g2.drawImage(SkankyBungee.bonusImage, 87, 25, Graphics.TOP | Graphics.LEFT);
                    SkankyBungee.font2.drawText("x" + multipliers[combos[player - 1]], 92, 33, g2);
                    SkankyBungee.font1.drawText(perfectMessages[comboMessage], 1, SkankyBungee.gameHeight - 9, g2);
                } else if (jumpState == 5) {
                    if (hasTeeShirt[player - 1] != 1) {
                        SkankyBungee.font1.drawText(caughtMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                    } else {
                        SkankyBungee.font1.drawText(teeMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                    }
                } else if (jumpPoints == 0) {
                    SkankyBungee.font1.drawText(zeroMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                } else if (skankyY > 170) {
                    SkankyBungee.font1.drawText(lowMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                } else if (skankyY > 60) {
                    SkankyBungee.font1.drawText(midMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                } else {
                    SkankyBungee.font1.drawText(highMessages[messageIndex], 1, SkankyBungee.gameHeight - 9, g2);
                }
            }
        } else if (SkankyBungee.gameState == 6) {
            g2.drawImage(SkankyBungee.skankyImages[0], 3, SkankyBungee.gameHeight - 25, Graphics.TOP | Graphics.LEFT);
            // State 6, before play. Custom settings are listed only for multi-player games.
            SkankyBungee.font1.drawText(SkankyBungee.mode + " Player Game", 1, 11, g2);

            if (SkankyBungee.mode > 1) {

                SkankyBungee.font1.drawText("Min Height: " + SkankyBungee.minJump, 1, 20, g2);
                SkankyBungee.font1.drawText("Max Height: " + SkankyBungee.maxJump, 1, 29, g2);
                SkankyBungee.font1.drawText("Rounds: " + SkankyBungee.rounds, 1, 38, g2);
                SkankyBungee.font1.drawText("Lives: " + SkankyBungee.lives, 1, 47, g2);

            }
            SkankyBungee.font1.drawText("Press Fire", 1, 87, g2);

        } else if (SkankyBungee.gameState == 7) {

            // State 7, the round intro, shows the round and the tree height.
            SkankyBungee.font1.drawText("Round " + round, 1, 60, g2);
            SkankyBungee.font1.drawText("Jump  " + this.jumpHeight + "cm", 1, 70, g2);

        }

        // The height readout is the camera bottom, clamped to jumpHeight because the world is 50
        // units taller than the tree.
        if (SkankyBungee.gameState != 9 && SkankyBungee.gameState != 11) {
            int height = SkankyBungee.camera.focus.y;
            if (height > this.jumpHeight) {
                height = this.jumpHeight;
            }
            heightText = height + "cm";
            SkankyBungee.font1.drawText(heightText, 1, 1, g2);
        }

        // Per-turn summary; each jump's score appears only once that jump has been reached.
        if (phase == 2 && SkankyBungee.gameState == 3) {
            if (player <= 4) {
                SkankyBungee.font1.drawText("Player " + player, 1, 20, g2);
                SkankyBungee.font1.drawText("R" + round + "-J" + jumpNumber, 1, 30, g2);
                SkankyBungee.font1.drawText("J1: " + jumpScores[0], 1, 40, g2);
                if (jumpNumber > 1) {
                    SkankyBungee.font1.drawText("J2: " + jumpScores[1], 1, 50, g2);
                }
                if (jumpNumber > 2) {
                    SkankyBungee.font1.drawText("J3: " + jumpScores[2], 1, 60, g2);
                }

                if (playerLives[player - 1] == 0) {
                    g2.drawImage(SkankyBungee.gameOverImage, 60, 18, Graphics.TOP | Graphics.LEFT);
                }
                SkankyBungee.font1.drawText("Birds:" + birdPoints, 1, 79, g2);
            }
        } else if (phase == 5 && SkankyBungee.gameState == 3) {

            g2.drawImage(SkankyBungee.gameOverImage, 60, 18, Graphics.TOP | Graphics.LEFT);
            drawResults(g2);

        } else if (SkankyBungee.gameState == 1) {
            // With nothing to resume, Continue is never selected.
            if (SkankyBungee.resumeFlag == 0 && menuIndex == 0) {
                menuIndex = 1;
            }

            g2.drawImage(SkankyBungee.menuIcon, 15, 70, Graphics.TOP | Graphics.LEFT);


            // Menu window: the selected item is fixed at y 71, with up to two items above and six
            // below. Item 0 is drawn only when resume is available, so otherwise the row above it
            // stays empty.
            if (menuIndex >= 2) {
                if (((menuIndex - 2) == 0) && (SkankyBungee.resumeFlag != 0)) {
                    SkankyBungee.font1.drawText(menuItems[menuIndex - 2], 26, 51, g2);
                } else if ((menuIndex - 2) > 0) {
                    SkankyBungee.font1.drawText(menuItems[menuIndex - 2], 26, 51, g2);
                }
            }
            if (menuIndex >= 1) {
                if (((menuIndex - 1) == 0) && (SkankyBungee.resumeFlag != 0)) {
                    SkankyBungee.font1.drawText(menuItems[menuIndex - 1], 26, 61, g2);
                } else if ((menuIndex - 1) > 0) {
                    SkankyBungee.font1.drawText(menuItems[menuIndex - 1], 26, 61, g2);
                }
            }

            SkankyBungee.font1.drawText(menuItems[menuIndex], 26, 71, g2);
            if ((menuIndex + 1) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 1], 26, 81, g2);
            }
            if ((menuIndex + 2) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 2], 26, 91, g2);
            }
            if ((menuIndex + 3) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 3], 26, 101, g2);
            }
            if ((menuIndex + 4) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 4], 26, 111, g2);
            }
            if ((menuIndex + 5) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 5], 26, 121, g2);
            }
            if ((menuIndex + 6) <= (menuItems.length - 1)) {
                SkankyBungee.font1.drawText(menuItems[menuIndex + 6], 26, 131, g2);
            }

            // The title is drawn after the items, so it covers any item that scrolls under it.
            g2.drawImage(SkankyBungee.titleImage, 18, 12, Graphics.TOP | Graphics.LEFT);

        } else if (SkankyBungee.gameState == 8) {

            SkankyBungee.font1.drawText("Player " + player, 1, 20, g2);
            SkankyBungee.font1.drawText("Get Ready!", 1, 30, g2);

        }

        if (SkankyBungee.gameState == 10) {
            drawScoreTable(g2);
        } else if (SkankyBungee.gameState == 12) {
            // Credits are placed from world height 190 downward, so they scroll with the camera
            // that runFrame moves back and forth between 0 and 200.
            pos = SkankyBungee.camera.project(0, 190);
            SkankyBungee.font1.drawText("Credits:", 1, pos.y, g2);
            SkankyBungee.font1.drawText("Code / GFX:", 1, pos.y + 20, g2);
            SkankyBungee.font1.drawText("    Pat Doyle", 1, pos.y + 30, g2);
            SkankyBungee.font1.drawText("Design / GFX:", 1, pos.y + 40, g2);
            SkankyBungee.font1.drawText("    Sam Ridley", 1, pos.y + 50, g2);
            SkankyBungee.font1.drawText("Character Design:", 1, pos.y + 60, g2);
            SkankyBungee.font1.drawText("    Kim Hollis", 1, pos.y + 70, g2);

            SkankyBungee.font1.drawText("Check out exclusive", 1, pos.y + 90, g2);
            SkankyBungee.font1.drawText("clothing range, online", 1, pos.y + 100, g2);
            SkankyBungee.font1.drawText("from fluffytees...", 1, pos.y + 110, g2);
            SkankyBungee.font1.drawText("www.fluffytees.example", 1, pos.y + 120, g2);

            SkankyBungee.font1.drawText("Bramble Games", 1, pos.y + 140, g2);
            SkankyBungee.font1.drawText("MIDP 2.0 version!", 1, pos.y + 150, g2);
            SkankyBungee.font1.drawText("info@bramblegames.example", 1, pos.y + 160, g2);
            SkankyBungee.font1.drawText("www.bramblegames.example", 1, pos.y + 170, g2);
            SkankyBungee.font1.drawText("Copyright 2006", 1, pos.y + 180, g2);

        } else if (SkankyBungee.gameState == 11) {

            // Help page -1 is the intro; the page numbers in the footers run one ahead of help.
            if (help == -1) {
                g2.setColor(0xDBFF);
                g2.fillRect(0, 0, SkankyBungee.gameWidth + 1, SkankyBungee.gameHeight + 1);

                driftClouds();
                drawBackground(g2);

                SkankyBungee.font1.drawText("Bungee Skanky the cat toy", 1, 1, g2);
                SkankyBungee.font1.drawText("out of the tree. Get as", 1, 10, g2);
                SkankyBungee.font1.drawText("close to Stinky the cat", 1, 19, g2);
                SkankyBungee.font1.drawText("as possible without being", 1, 28, g2);
                SkankyBungee.font1.drawText("caught! Get perfect jumps", 1, 37, g2);
                SkankyBungee.font1.drawText("to score massive points", 1, 46, g2);
                SkankyBungee.font1.drawText("and a T-shirt decoy. Get", 1, 55, g2);
                SkankyBungee.font1.drawText("some birds on the way", 1, 64, g2);
                SkankyBungee.font1.drawText("down for more points.", 1, 73, g2);

                SkankyBungee.font1.drawText("Press Fire!          1/4", 1, 86, g2);
            }

            // Page 0 draws its text once and moves to page 1 in the same paint. Later frames on
            // page 1 redraw only the power bar, because the scene is not redrawn on help and the
            // text stays in the buffer.
            if (help == 0) {
                g2.setColor(0xDBFF);
                g2.fillRect(0, 0, SkankyBungee.gameWidth + 1, SkankyBungee.gameHeight + 1);

                driftClouds();
                drawBackground(g2);

                SkankyBungee.font1.drawText("Help:", 1, 1, g2);
                SkankyBungee.font1.drawText("At the start of the jump", 1, 19, g2);
                SkankyBungee.font1.drawText("you will see a Power Bar!", 1, 28, g2);
                SkankyBungee.font1.drawText("Press and *Hold* Fire to", 1, 37, g2);
                SkankyBungee.font1.drawText("set your rope length.", 1, 46, g2);
                SkankyBungee.font1.drawText("Let go when happy. While", 1, 55, g2);
                SkankyBungee.font1.drawText("falling tap left/right", 1, 64, g2);
                SkankyBungee.font1.drawText("to get the birds. test", 1, 73, g2);
                SkankyBungee.font1.drawText("the power bar now...", 1, 82, g2);

                help = 1;
            }

            // On page 1, paint itself drives updatePowerBar, since runFrame only handles fire
            // releases in the help state.
            if (help == 1) {
                drawPowerBar(g2);
                updatePowerBar();
            }

            if (help == 2) {
                g2.setColor(0xDBFF);
                g2.fillRect(0, 0, SkankyBungee.gameWidth + 1, SkankyBungee.gameHeight + 1);

                driftClouds();
                drawBackground(g2);

                SkankyBungee.font1.drawText("How much rope?", 1, 1, g2);
                SkankyBungee.font1.drawText("A Full bar is 1000cm of", 1, 19, g2);
                SkankyBungee.font1.drawText("rope. This results in a", 1, 28, g2);
                SkankyBungee.font1.drawText("jump of 1500cm (ish) as", 1, 37, g2);
                SkankyBungee.font1.drawText("the rope stretches by", 1, 46, g2);
                SkankyBungee.font1.drawText("about 1.5x, some maths", 1, 55, g2);
                SkankyBungee.font1.drawText("is needed. Look out for", 1, 64, g2);
                SkankyBungee.font1.drawText("the hints early on.", 1, 73, g2);

                SkankyBungee.font1.drawText("Press Fire!          3/4", 1, 86, g2);
            }

            if (help == 3) {
                g2.setColor(0xDBFF);
                g2.fillRect(0, 0, SkankyBungee.gameWidth + 1, SkankyBungee.gameHeight + 1);

                driftClouds();
                drawBackground(g2);

                SkankyBungee.font1.drawText("Hi scores are saved to", 1, 1, g2);
                SkankyBungee.font1.drawText("your phone. Play up to", 1, 10, g2);
                SkankyBungee.font1.drawText("4 players by choosing", 1, 19, g2);
                SkankyBungee.font1.drawText("custom game...", 1, 28, g2);
                SkankyBungee.font1.drawText("Based on fluffytees", 1, 46, g2);
                SkankyBungee.font1.drawText("clothing range now online", 1, 55, g2);
                SkankyBungee.font1.drawText("www.fluffytees.example", 1, 64, g2);
                SkankyBungee.font1.drawText("+ play more games!", 1, 73, g2);

                SkankyBungee.font1.drawText("Have fun!            4/4", 1, 86, g2);
            }

        }


        if (SkankyBungee.gameState == 14) {
            SkankyBungee.font1.drawText("Uploading Score...", 1, 21, g2);
        }

        // Shows the text of a failed save, whatever screen is up.
        if (SkankyBungee.storeFailed) {
            g2.drawString(SkankyBungee.storeError.toString(), 1, 80,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

    }


    /**
     * Ten rows at world heights 180 down to 90, ten apart: rowDepth starts at 20 and rises by 10.
     * The rows scroll with the camera as runFrame moves it in state 10.
     */
    private void drawScoreTable(Graphics g2) {
        g2.setColor(0);

        int rowDepth = 20;
        int i = 0;

        for (i = 0; i < 10; i++) {

            pos = SkankyBungee.camera.project(0, 200 - rowDepth);

            SkankyBungee.font1.drawText(String.valueOf(i + 1), 1, pos.y, g2);
            SkankyBungee.font1.drawText(SkankyBungee.highNames[i], 14, pos.y, g2);
            String score = String.valueOf(SkankyBungee.highScores[i]);
            SkankyBungee.font1.drawText(score, (SkankyBungee.gameWidth - 3 - (score.length() * SkankyBungee.font1.charWidth)), pos.y, g2);

            rowDepth += 10;
        }

    }

    private static void drawRoundInfo(Graphics g) {
        SkankyBungee.font1.drawText("Player " + player, 1, 20, g);
        SkankyBungee.font1.drawText("R" + round + "-J" + jumpNumber, 1, 30, g);
    }


    /**
     * Single player shows one total. Otherwise each player's score is listed, and the winner is
     * the first player with the strictly highest score. Ties therefore go to the lower number, and
     * all-zero scores name player 1.
     */
    private static void drawResults(Graphics graphics) {
        int maxPlayer = 0;
        int maxScore = 0;
        int i = 0;
        int rowY = 20;

        if (SkankyBungee.mode == 1) {
            SkankyBungee.font1.drawText("Final Score " + scores[0], 1, 40, graphics);

            return;
        } else {
            for (i = 0; i < SkankyBungee.mode; i++) {
                SkankyBungee.font1.drawText("P" + (i + 1) + " " + scores[i], 1, rowY, graphics);
                rowY += 10;

                if (scores[i] > maxScore) {
                    maxScore = scores[i];
                    maxPlayer = i;
                }
            }
        }

        SkankyBungee.font1.drawText("Player " + (maxPlayer + 1) + " wins!", 1, rowY, graphics);
    }


    /**
     * Draws the world back to front. The order is: sky and far clouds, hills and windmill near the
     * ground, the tree top at jumpHeight with the trunk down to the screen bottom, branches,
     * ground and Stinky, the 200cm line, the rope, the character with T-shirt, the paw, puffs,
     * birds, the bonus, near clouds and the height gauge. It also steps the puff animation, so
     * each call moves every puff on by one frame.
     */
    public final void drawGameScene(Graphics g) {
        g.setColor(0xDBFF);
        g.fillRect(0, 0, SkankyBungee.gameWidth + 1, SkankyBungee.gameHeight + 1);

        driftClouds();


        drawBackground(g);

        // Hills and the windmill are drawn only near the ground. windmillFrame cycles 0 to 3.
        if (SkankyBungee.camera.focus.y < 150) {

            Sprite windmillPos = SkankyBungee.camera.project(31, 130);

            g.setColor(106, 216, 106);
            g.fillRoundRect(-20, windmillPos.y + 80, 150, 145, 120, 120);
            g.setColor(70, 246, 70);
            g.fillRoundRect(5, windmillPos.y + 91, 100, 95, 120, 120);

            g.drawImage(SkankyBungee.windmillImages[SkankyBungee.windmillFrame], windmillPos.x, windmillPos.y + 53, Graphics.TOP | Graphics.LEFT);

            g.setColor(70, 246, 70);
            g.fillRoundRect(60, windmillPos.y + 100, 100, 70, 80, 70);
            g.setColor(4, 246, 4);
            g.fillRoundRect(90, windmillPos.y + 120, 100, 50, 90, 40);
        }

        // Tree top and canopy are anchored at the projection of jumpHeight.
        pos = SkankyBungee.camera.project(xOffset, jumpHeight);

        g.drawImage(SkankyBungee.towerImages[4], pos.x, pos.y, Graphics.TOP | Graphics.LEFT);

        g.drawImage(SkankyBungee.canopyImage, pos.x - 28, pos.y - 54, Graphics.TOP | Graphics.LEFT);
        g.drawImage(SkankyBungee.canopyImage, pos.x, pos.y - 61, Graphics.TOP | Graphics.LEFT);
        g.drawImage(SkankyBungee.canopyImage, pos.x + 20, pos.y - 28, Graphics.TOP | Graphics.LEFT);
        g.drawImage(SkankyBungee.treeHouseImage, 16 + xOffset, pos.y - 56, Graphics.TOP | Graphics.LEFT);

        g.drawImage(SkankyBungee.canopyImage, pos.x - 42, pos.y - 41, Graphics.TOP | Graphics.LEFT);

        g.drawImage(SkankyBungee.towerImages[ropeKind], pos.x, pos.y - 5, Graphics.TOP | Graphics.LEFT);

        int i = 0;
        boolean drawing = true;

        // Trunk tiles start on a 16 pixel boundary below the visible area
        if ((SkankyBungee.camera.focus.y + SkankyBungee.gameHeight) < (jumpHeight - 16)) {
            // For a non-negative focus.y, the & 15 is focus.y mod 16. Example: focus.y 37 gives
            // tileShift 5, so tiles start at 48 + gameHeight. This keeps tiles fixed in the world while the
            // camera scrolls.
            int tileShift = SkankyBungee.camera.focus.y & 15;
            pos = SkankyBungee.camera.project(0, SkankyBungee.camera.focus.y + SkankyBungee.gameHeight + 16 - tileShift);
        } else {
            pos.y += 16;
        }

        // Trunk tiles are drawn downward until one starts below the screen.
        while (drawing) {
            g.drawImage(SkankyBungee.towerImages[4], xOffset, pos.y, Graphics.TOP | Graphics.LEFT);

            pos.y += 16;

            if (pos.y > SkankyBungee.gameHeight) {
                drawing = false;
            }
        }


        pos = SkankyBungee.camera.project(xOffset, jumpHeight);

        g.drawImage(SkankyBungee.canopyImage, pos.x - 50, pos.y - 22, Graphics.TOP | Graphics.LEFT);
        g.drawImage(SkankyBungee.tree2Image, pos.x + 13, pos.y + 20, Graphics.TOP | Graphics.LEFT);

        // Branch images differ by index: 0, 1 and 4 use towerRow2Image, 2 and 3 use tree2Image,
        // and 5 and 6 use towerRowLbImage drawn 10 pixels left of the trunk.
        for (i = 0; i < 2; i++) {
            pos = SkankyBungee.camera.project(0, branches[i]);
            g.drawImage(SkankyBungee.towerRow2Image, xOffset + 13, pos.y, Graphics.TOP | Graphics.LEFT);
        }

        for (i = 2; i < 4; i++) {
            pos = SkankyBungee.camera.project(0, branches[i]);
            g.drawImage(SkankyBungee.tree2Image, xOffset + 13, pos.y, Graphics.TOP | Graphics.LEFT);
        }

        pos = SkankyBungee.camera.project(0, branches[4]);

        g.drawImage(SkankyBungee.towerRow2Image, xOffset + 13, pos.y, Graphics.TOP | Graphics.LEFT);

        pos = SkankyBungee.camera.project(0, branches[5]);
        g.drawImage(SkankyBungee.towerRowLbImage, xOffset - 10, pos.y, Graphics.TOP | Graphics.LEFT);

        pos = SkankyBungee.camera.project(0, branches[6]);
        g.drawImage(SkankyBungee.towerRowLbImage, xOffset - 10, pos.y, Graphics.TOP | Graphics.LEFT);

        // Ground, tree foot and Stinky are drawn only while the camera is within 50 of the ground.
        if (SkankyBungee.camera.focus.y < 50) {

            pos = SkankyBungee.camera.project(0, 15);

            if (pos.y > -16 && pos.y < SkankyBungee.gameHeight) {
                // Ground tiles are 10 pixels apart across the screen. The loop advances pos.x, so
                // only pos.y is used after it.
                while (pos.x < SkankyBungee.gameWidth) {
                    g.drawImage(SkankyBungee.groundImage, pos.x, pos.y,
                            Graphics.TOP | Graphics.LEFT);

                    pos.x += 10;

                }

            }

            g.drawImage(SkankyBungee.treeBotImage, xOffset, pos.y - 14, Graphics.TOP | Graphics.LEFT);

            pos = SkankyBungee.camera.project(40, stinkyHeights[stinkyFrame]);
            g.drawImage(SkankyBungee.stinkyImages[stinkyFrame], 40 + 5 + xOffset, pos.y, Graphics.TOP | Graphics.LEFT);

            // The grin appears after a catch, once Stinky is back at frame 0.
            if (stinkyFrame == 0 && jumpState == 5) {
                g.drawImage(SkankyBungee.smileImage, 40 + 32 + xOffset, pos.y + 28, Graphics.TOP | Graphics.LEFT);
            }
        }


        if (SkankyBungee.camera.focus.y < 200) {
            pos = SkankyBungee.camera.project(0, 200);

            g.setColor(0);
            g.drawLine(pos.x, pos.y, pos.x + SkankyBungee.gameWidth, pos.y);
            g.drawString("Score Line 200cm", pos.x + 1, pos.y + 2, Graphics.TOP | Graphics.LEFT);
        }



        ropePoints[0] = new Sprite();
        ropePoints[1] = new Sprite();
        ropePoints[2] = new Sprite();

        // While caught, skankyY is lifted by 15 or 30 with Stinky's frame. The lift is only for
        // placing the rope end and is undone after the rope is drawn.
        int realHeight = skankyY;

        if (pose == 6) {
            if (stinkyFrame == 1) {
                skankyY += 15;
            }
            if (stinkyFrame == 2) {
                skankyY += 30;
            }
        }

        pos = SkankyBungee.camera.project(ropeX + xOffset, ropeTop);

        ropePoints[0].x = pos.x;
        ropePoints[0].y = pos.y;

        pos = SkankyBungee.camera.project(ropeX + xOffset, ropeBend);

        ropePoints[1].x = pos.x;
        ropePoints[1].y = pos.y;


        // With a T-shirt, the rope ends at the decoy, which is placed with pose 1 offsets and
        // follows Stinky's lift by 20 or 35 pixels.
        if (pose == 6 && hasTeeShirt[player - 1] == 1) {

            pos = SkankyBungee.camera.project(skankyX + 21 + SkankyBungee.ropeAttachX[1] + SkankyBungee.poseOffsetsX[1] + xOffset, skankyY - SkankyBungee.ropeAttachY[1] - 3);

            ropePoints[2].x = pos.x;
            ropePoints[2].y = pos.y;
            if (stinkyFrame == 1) {
                ropePoints[2].y += 20;
            }
            if (stinkyFrame == 2) {
                ropePoints[2].y += 35;
            }
        } else {
            pos = SkankyBungee.camera.project(skankyX + SkankyBungee.ropeAttachX[pose] + SkankyBungee.poseOffsetsX[pose] + xOffset, skankyY - SkankyBungee.ropeAttachY[pose]);

            ropePoints[2].x = pos.x;
            ropePoints[2].y = pos.y;
        }

        // In pose 0 the bend is drawn 2 pixels left of the rope's top.
        int dx = ropeX;
        if (pose == 0) {
            dx -= 2;
        }

        // Straight rope when stretched past the bend, otherwise bent at the bend point
        if (ropePoints[2].y > ropePoints[1].y) {
            g.setColor(0xB69255);
            // Each rope is drawn as two lines one pixel apart, in two colours.
            g.drawLine(ropeX + xOffset, ropePoints[0].y, ropePoints[2].x, ropePoints[2].y);
            g.setColor(0x0A4114);
            g.drawLine(ropeX + 1 + xOffset, ropePoints[0].y, ropePoints[2].x + 1, ropePoints[2].y);
        } else {
            g.setColor(0xB69255);
            g.drawLine(ropeX + xOffset, ropePoints[0].y, dx + xOffset, ropePoints[1].y);
            g.drawLine(dx + xOffset, ropePoints[1].y, ropePoints[2].x, ropePoints[2].y);
            g.setColor(0x0A4114);
            g.drawLine(ropeX + 1 + xOffset, ropePoints[0].y, dx + 1 + xOffset, ropePoints[1].y);
            g.drawLine(dx + 1 + xOffset, ropePoints[1].y, ropePoints[2].x + 1, ropePoints[2].y);
        }

        skankyY = realHeight;

        // A caught player with a T-shirt is drawn in pose 1 beside the decoy, shifted 21 right and
        // 3 down. pose and skankyY are restored afterwards, so drawing leaves the game state
        // unchanged.
        int teeDecoy = 0;
        int savedPose = pose;

        if (pose == 6 && hasTeeShirt[player - 1] == 1) {
            pose = 1;
            teeDecoy = 1;
        }

        int savedHeight = skankyY;

        if (pose == 6) {
            if (stinkyFrame == 1) {
                skankyY += 20;
            }
            if (stinkyFrame == 2) {
                skankyY += 35;
            }
        }

        pos = SkankyBungee.camera.project(skankyX + SkankyBungee.poseOffsetsX[pose] + xOffset, skankyY);


        if (teeDecoy == 0) {
            g.drawImage(SkankyBungee.skankyImages[pose], pos.x, pos.y,
                    Graphics.TOP | Graphics.LEFT);
            // The tap reach line is shown only while falling.
            if (jumpState != 1) {
                tapDirection = 0;
            }

            if (tapDirection == 0) {
                if (pose == 4) {
                    g.drawImage(SkankyBungee.tailImage,
                            pos.x, pos.y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // The reach line runs 50 pixels from the rope attach point in the tapped
                // direction.
                g.setColor(0);
                Sprite tip = new Sprite();

                tip.x = pos.x;
                tip.y = pos.y;
                tip.x += SkankyBungee.ropeAttachX[pose];
                tip.y += SkankyBungee.ropeAttachY[pose];

                if (tapDirection == 1) {
                    g.drawLine(tip.x, tip.y, tip.x - 50, tip.y);
                }
                if (tapDirection == 2) {
                    g.drawLine(tip.x, tip.y, tip.x + 50, tip.y);
                }
            }
        } else {
            g.drawImage(SkankyBungee.skankyImages[pose], pos.x + 21,
                    pos.y + 3, Graphics.TOP | Graphics.LEFT);
        }


        // The decoy T-shirt uses slot 5 of teeImages and of the offset arrays, moved by the same
        // 20 or 35 steps as Stinky's lift. Otherwise the worn shirt follows the pose.
        if (hasTeeShirt[player - 1] != 0) {
            if (teeDecoy != 0) {
                pos = SkankyBungee.camera.project(skankyX + SkankyBungee.poseOffsetsX[5] + xOffset + 19, skankyY + 5);
                if (stinkyFrame == 1) {
                    pos.y -= 20;
                }
                if (stinkyFrame == 2) {
                    pos.y -= 35;
                }

                g.drawImage(SkankyBungee.teeImages[5], pos.x + teeDrawX[5], pos.y + teeDrawY[5], Graphics.TOP | Graphics.LEFT);

            } else {
                g.drawImage(SkankyBungee.teeImages[pose], pos.x + teeDrawX[pose], pos.y + teeDrawY[pose], Graphics.TOP | Graphics.LEFT);
            }
        }

        skankyY = savedHeight;
        pose = savedPose;




        // The paw shows while Stinky is down, 32 units below its rest height.
        if (stinkyFrame == 0) {
            pos = SkankyBungee.camera.project(40, stinkyHeights[stinkyFrame] - 32);
            g.drawImage(SkankyBungee.pawImage, 40 + 35 + xOffset, pos.y, Graphics.TOP | Graphics.LEFT);
        }

        // Puffs are drawn 2 pixels further left and 2 higher for each frame step, so they spread
        // as they age.
        for (i = 0; i < 8; i++) {
            if (puffActive[i] == 1) {
                pos = SkankyBungee.camera.project(puffX[i], puffY[i]);
                g.drawImage(SkankyBungee.fireImages[puffFrame[i]], pos.x - (2 * puffFrame[i]) + xOffset, pos.y - (2 * (puffFrame[i] + 1)), Graphics.TOP | Graphics.LEFT);
            }
        }

        for (i = 0; i < birdX.length; i++) {
            pos = SkankyBungee.camera.project(birdX[i], birdY[i]);
            // Frame 2 of the wing cycle is drawn 4 pixels lower.
            if (birdFrame == 2) {
                pos.y += 4;
            }
            g.drawImage(SkankyBungee.birdImages[birdFrame], pos.x, pos.y,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (showingBonus) {
            g.setClip(0, 0, SkankyBungee.gameWidth, SkankyBungee.gameHeight);
            SkankyBungee.font2.drawText(String.valueOf(bonus), bonusX,
                    bonusY, g);
        }

        // Big clouds are drawn last among the scenery, so they pass in front of the character.
        for (i = 0; i < SkankyBungee.bigClouds.length; i++) {
            if ((SkankyBungee.bigClouds[i].worldY > SkankyBungee.camera.focus.y)
                    && (SkankyBungee.bigClouds[i].worldY < drawLimit)) {
                SkankyBungee.bigClouds[i].draw(g, SkankyBungee.camera);
            }
        }


        // Height gauge on the right edge
        g.setColor(0);
        g.fillRect(SkankyBungee.gameWidth - 2, 0, 2, SkankyBungee.gameHeight);
        g.setColor(0x666666);
        g.drawLine(SkankyBungee.gameWidth - 2, viewTopMark, SkankyBungee.gameWidth - 2, viewBottomMark);
        g.drawLine(SkankyBungee.gameWidth - 1, viewTopMark, SkankyBungee.gameWidth - 1, viewBottomMark);

        g.setColor(0xFF00);
        g.drawLine(SkankyBungee.gameWidth - 2, barTop, SkankyBungee.gameWidth - 1, barTop);
        g.setColor(0xFFFF00);
        g.drawLine(SkankyBungee.gameWidth - 2, playerMark, SkankyBungee.gameWidth - 1, playerMark);


        // Puffs spawn at frame 3, so each is drawn at frames 3, 4 and 5 and goes inactive on the
        // step to 6. Each step also raises it 2 world units.
        for (i = 0; i < 8; i++) {
            if (puffActive[i] == 1) {
                puffFrame[i]++;
                if (puffFrame[i] > 5) {
                    puffActive[i] = 0;
                } else {
                    puffY[i] += 2;
                }
            }
        }

    }





    /**
     * A press sets its flag to 1. Both the direction game actions and the digits 2, 4, 5, 6 and 8
     * work, and a key matching either form sets the same flag.
     */
    public final void keyPressed(int keyCode) {

        if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            fireKey = 1;
        }

        if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            upKey = 1;
        }

        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            downKey = 1;
        }

        if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            leftKey = 1;
        }

        if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            rightKey = 1;
        }

    }

    /**
     * A release sets 2 for fire, up and down; left and right have no release state. The pound key
     * acts only on release.
     */
    public final void keyReleased(int keyCode) {

        if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            fireKey = 2;
        }
        if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            upKey = 2;
        }
        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            downKey = 2;
        }

        if (keyCode == Canvas.KEY_POUND) {
            exitKey = 2;
        }
    }

    /**
     * Key repeats and pointer events are ignored.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * One game tick: rebuild the buffer if needed, read taps, animate Stinky and the windmill,
     * advance the current SkankyBungee.gameState, then repaint and sleep to pace the loop.
     * Fire-driven transitions act on the released value 2 and clear it.
     */
    public final void runFrame() {

        // A mismatch with SkankyBungee.screenWidth or screenHeight rebuilds the buffer at the
        // canvas size. The splash screen is left alone.
        if ((buffer.getHeight() != SkankyBungee.screenHeight || buffer.getWidth() != SkankyBungee.screenWidth)
                && (SkankyBungee.gameState != 9)) {
            buffer = null;
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

        }

        // A tap lasts exactly one tick, and right wins if both were pressed.
        tapDirection = 0;

        if (leftKey == 1) {
            tapDirection = 1;
            leftKey = 0;
        }
        if (rightKey == 1) {
            tapDirection = 2;
            rightKey = 0;
        }

        // Stinky rises and then drops back down
        if (stinkyAnimating) {
            // Trace: 0, 1, 2, one tick at 2 to turn, then 1, 0, then stop. startStinkyRise only
            // restarts the animation once it has stopped.
            if (stinkyDirection == 1) {
                if (stinkyFrame < 2) {
                    stinkyFrame++;
                } else {
                    stinkyDirection = 2;
                }
            } else {
                if (stinkyFrame > 0) {
                    stinkyFrame--;
                } else {
                    stinkyAnimating = false;
                }
            }
        }


        SkankyBungee.windmillFrame++;

        if (SkankyBungee.windmillFrame > 3) {
            SkankyBungee.windmillFrame = 0;
        }

        int i = 0;

        // Menu: the camera scrolls the whole tree up and down at 2 a tick, between the ground and
        // worldHeight - gameHeight.
        if (SkankyBungee.gameState == 1) {
            SkankyBungee.camera.focus.y += scrollSpeed;
            if ((SkankyBungee.camera.focus.y + SkankyBungee.gameHeight) >= SkankyBungee.camera.worldHeight) {
                SkankyBungee.camera.focus.y = SkankyBungee.camera.worldHeight - SkankyBungee.gameHeight;
                scrollSpeed = -2;
            }
            if (SkankyBungee.camera.focus.y <= 0) {
                SkankyBungee.camera.focus.y = 0;
                scrollSpeed = 2;
            }
            // Help shifts the view for its pages only. Every way out of Help leads here.
            SkankyBungee.camera.viewport.offsetY = 0;


            if (upKey == 2) {
                upKey = 0;
                if (menuIndex > 0) {
                    menuIndex--;
                }
                if (SkankyBungee.resumeFlag == 0 && menuIndex < 1) {
                    menuIndex = 1;
                }
            }
            if (downKey == 2) {
                downKey = 0;
                if (menuIndex < (menuItems.length - 1)) {
                    menuIndex++;
                }
            }

            updateScreenMarks();
            moveFloaters();

        } else if (SkankyBungee.gameState == 11) {
            // A fire release moves to the next help page. Leaving page -1 prepares the power bar
            // for the test on page 1, later pages fix it with powerState 2, and leaving page 3
            // returns to the menu.
            if (fireKey == 2) {
                if (help < 3) {
                    help++;
                    if (help == 0) {
                        resetPowerBar();
                    } else {
                        powerState = 2;
                    }
                } else {
                    SkankyBungee.gameState = 1;
                }

                // Spins while fire is held again, so the flag is cleared only once the key is up.
                while (fireKey == 1) {
                    Thread.yield();
                }
                fireKey = 0;
            }

        } else if (SkankyBungee.gameState == 10 || SkankyBungee.gameState == 12) {
            // The score table and credits scroll in the range 0 to 200 - gameHeight, where their
            // rows are placed.
            SkankyBungee.camera.focus.y += scrollSpeed;
            if ((SkankyBungee.camera.focus.y + SkankyBungee.gameHeight) >= 200) {
                SkankyBungee.camera.focus.y = 200 - SkankyBungee.gameHeight;
                scrollSpeed = -2;
            }
            if (SkankyBungee.camera.focus.y <= 0) {
                SkankyBungee.camera.focus.y = 0;
                scrollSpeed = 2;
            }

            updateScreenMarks();
            moveFloaters();

            if (fireKey == 2) {
                SkankyBungee.gameState = 1;
                while (fireKey == 1) {
                    Thread.yield();
                }
                fireKey = 0;
            }

        } else if (SkankyBungee.gameState == 3) {

            // Phase 0 only updates the power bar; the fall starts below once powerState is 2.
            if (phase == 0) {
                updatePowerBar();
            } else {
                // Second bounce: starting at velocity -4, the character rises 4 + 3 + 2 + 1 = 10
                // units, pauses, and falls back to lowestY, where the jump lands.
                if (jumpState == 3) {
                    skankyY -= velocity;
                    velocity++;

                    if (velocity > 1) {
                        pose = 4;
                        if (skankyX > baseX) {
                            skankyX -= 2;
                        }
                    } else {
                        pose = 3;
                        if (velocity < 0) {
                            skankyX++;
                        }


                        // During this bounce, puffs appear only within 60 of the ground, while
                        // rising or at the top.
                        if (skankyY <= 60 && difficulty != 1) {
                            spawnPuff(skankyX + 15, 15);
                            SkankyBungee.vibrate(50);

                        }

                    }

                    if (skankyY < lowestY) {
                        skankyY = lowestY;
                    }

                    // Landing: above 50 loses the combo. Exactly 50 is perfect, giving puffs, a
                    // combo step up to 10 and, from a combo of 3, a T-shirt. awardJump then scores
                    // the jump with the new combo.
                    if (skankyY == lowestY) {
                        jumpState = 4;
                        startStinkyRise();

                        velocity = 0;
                        skankyX = baseX;

                        if (skankyY > 50) {
                            combos[player - 1] = 0;
                        }


                        if (skankyY == 50 && difficulty != 1) {
                            spawnPuff(skankyX + 5, 15);
                            spawnPuff(skankyX + 25, 15);

                            SkankyBungee.vibrate(50);

                            perfectJump = 1;
                            if (combos[player - 1] < 10) {
                                combos[player - 1]++;
                            }

                            if (combos[player - 1] >= 3) {
                                hasTeeShirt[player - 1] = 1;
                            }


                            // Combo 1 picks one of entries 0 to 2 and combo 2 one of 3 to 5. The &
                            // keeps the random value non-negative before the % 3.
                            comboMessage = ((combos[player - 1] - 1) * 3) + ((SkankyBungee.random.nextInt()) & 0x0FFFFFFF) % 3;

                            if (comboMessage >= perfectMessages.length) {
                                comboMessage = perfectMessages.length - 1;
                            }
                        }

                        awardJump();

                    }

                    checkCatches();

                } else if (jumpState == 2) {
                    skankyY -= velocity;
                    velocity++;
                    if (velocity > -1) {
                        pose = 4;
                        if (skankyX < baseX) {
                            skankyX++;
                        }
                    } else {
                        pose = 5;
                        skankyX -= 2;
                    }

                    if (skankyY < lowestY) {
                        skankyY = lowestY;
                    }

                    if (skankyY == lowestY) {
                        startStinkyRise();
                        jumpState = 3;
                        velocity = -4;
                        skankyX = baseX;
                        if (skankyY == 50 && difficulty != 1) {
                            spawnPuff(skankyX + 10, 15);
                            SkankyBungee.vibrate(50);

                        }
                    }

                    checkCatches();

                } else if (jumpState == 1) {
                    if (skankyY > lowestY) {
                        skankyY -= velocity;

                        if (skankyY < 100) {
                            startStinkyRise();
                        }

                        if (skankyY < lowestY) {
                            skankyY = lowestY;
                            if (skankyY >= 100) {
                                startStinkyRise();
                            }
                        }
                    }

                    if (pose < 4) {
                        pose++;
                        skankyX++;
                    }
                    if (velocity < 15) {
                        velocity++;
                    }
                    if (skankyY < jumpHeight - barLength) {
                        velocity = 10;
                    }

                    // Reaching lowestY starts the first bounce.
                    if (skankyY == lowestY) {
                        jumpState = 2;
                        velocity = -8;

                        if (skankyY == 50 && difficulty != 1) {
                            spawnPuff(skankyX + 10, 15);
                        }
                    }

                    // Below 40 means Stinky catches: the combo is lost, sound and puffs play, the
                    // character is pinned at 25 in pose 6, and loseLife scores a zero jump. Since
                    // the fall stops at lowestY, this happens when lowestY is 24 or less after the
                    // snap in updatePowerBar.
                    if (skankyY < 40) {
                        jumpState = 5;
                        SkankyBungee.playDeathSound();
                        SkankyBungee.playDeathSound();
                        combos[player - 1] = 0;
                        skankyY = 25;
                        pose = 6;

                        spawnPuff(skankyX + 7, 15);
                        spawnPuff(skankyX + 12, 15);

                        loseLife();
                    }




                    checkCatches();
                }

                // Points, gauge marks and birds update every tick of the fall and bounces, so the
                // score text tracks the height.
                computePoints();
                updateScreenMarks();
                moveFloaters();
            }

            // The bend sits half the bar length below the top. It is lowered 4 more each tick
            // while the falling character is still more than 15 above it, so the slack rope trails
            // the fall.
            ropeBend = ropeTop - (barLength / 2) - ropeSlack;
            if ((skankyY - 15) > ropeBend && jumpState == 1) {
                ropeSlack += 4;
            } else {
                ropeSlack = 0;
            }

            // The fall begins on the tick after the bar is fixed.
            if (phase == 0 && powerState == 2) {
                phase = 1;
                jumpState = 1;
            }

            if (phase == 1) {
                // The camera is moved to 15 below the character.
                SkankyBungee.camera.moveTo(0, skankyY - 15);
            }

            // After a result, a fire release advances the game. From game over it returns to the
            // menu; from a jump result it goes to the next jump, player or round.
            if (fireKey == 2 && powerState == 2) {

                while (fireKey == 1) {
                    Thread.yield();
                }
                fireKey = 0;

                if (phase == 5) {
                    quitRequested = true;
                    SkankyBungee.gameState = 1;
                }

                if (phase == 2) {

                    boolean gameOver = true;
                    // Unused player slots hold 0 lives, so this is true only when every real
                    // player is out.
                    if (!(playerLives[0] == 0 && playerLives[1] == 0 && playerLives[2] == 0 && playerLives[3] == 0)) {
                        gameOver = false;
                    }

                    if (gameOver) {
                        phase = 5;
                    } else {
                        // A T-shirt that saved a catch is used up.
                        if (jumpState == 5 && hasTeeShirt[player - 1] == 1) {
                            hasTeeShirt[player - 1] = 0;
                        }
                        jumpNumber++;

                        // A turn has up to three jumps while lives remain. The scene is redrawn
                        // into the buffer because paint skips it during the power bar.
                        if (jumpNumber <= 3 && playerLives[player - 1] != 0) {
                            resetRound();
                            updateScreenMarks();
                            drawGameScene(bufferGraphics);
                            drawRoundInfo(bufferGraphics);
                            resetPowerBar();
                            phase = 0;
                        } else {
                            jumpNumber = 1;
                            for (i = 0; i < 3; i++) {
                                jumpScores[i] = 0;
                            }
                            player++;

                            // Players with no lives are skipped, and state 8 shows Get Ready for
                            // the next one.
                            while ((player <= SkankyBungee.mode && playerLives[player - 1] == 0)) {
                                player++;
                            }
                            SkankyBungee.gameState = 8;

                            if (player > SkankyBungee.mode) {
                                // After the last player, the round advances and the first player
                                // with lives starts it. The loop stops at mode, so the last player
                                // is chosen when no earlier one has lives.
                                player = 1;

                                while ((player < SkankyBungee.mode
                                        && playerLives[player - 1] == 0)) {
                                    player++;

                                }

                                round++;
                                // Single player has no round limit, and each round raises the
                                // height cap by 25.
                                if (SkankyBungee.mode == 1) {
                                    maxHeight += 25;
                                }

                                // A multi-player game ends after SkankyBungee.rounds rounds, on
                                // the results screen.
                                if (round > SkankyBungee.rounds && SkankyBungee.mode > 1) {
                                    phase = 5;
                                    SkankyBungee.gameState = 3;
                                } else {
                                    setupLevel();

                                    resetRound();



                                    updateScreenMarks();
                                    drawGameScene(bufferGraphics);
                                    drawRoundInfo(bufferGraphics);
                                    resetPowerBar();
                                    phase = 0;
                                    // The camera starts at the ground for the round intro's scroll
                                    // in state 7.
                                    SkankyBungee.camera.moveTo(0, 0);
                                    SkankyBungee.gameState = 7;
                                }
                            } else {
                                resetRound();
                                updateScreenMarks();
                                drawGameScene(bufferGraphics);
                                drawRoundInfo(bufferGraphics);
                                resetPowerBar();
                                phase = 0;
                            }
                        }
                    }
                }
            }

        } else if (SkankyBungee.gameState == 6) {

            if (fireKey == 2) {
                while (fireKey == 1) {
                    Thread.yield();
                }
                SkankyBungee.gameState = 7;
                fireKey = 0;
            }
            moveFloaters();
        } else if (SkankyBungee.gameState == 7) {
            // The round intro scrolls like the menu, and fire starts the round in state 3.
            SkankyBungee.camera.focus.y += scrollSpeed;
            if ((SkankyBungee.camera.focus.y + SkankyBungee.gameHeight) >= SkankyBungee.camera.worldHeight) {
                SkankyBungee.camera.focus.y = SkankyBungee.camera.worldHeight - SkankyBungee.gameHeight;
                scrollSpeed = -2;
            }
            if (SkankyBungee.camera.focus.y <= 0) {
                SkankyBungee.camera.focus.y = 0;
                scrollSpeed = 2;
            }

            updateScreenMarks();
            moveFloaters();


            if (fireKey == 2) {
                while (fireKey == 1) {
                    Thread.yield();
                }
                fireKey = 0;
                resetRound();
                updateScreenMarks();
                drawGameScene(bufferGraphics);
                drawRoundInfo(bufferGraphics);
                SkankyBungee.gameState = 3;
            }


        } else if (SkankyBungee.gameState == 9) {
            // Splash countdown: the menu opens when splashFrames reaches 0.
            SkankyBungee.splashFrames--;
            if (SkankyBungee.splashFrames == 0) {
                SkankyBungee.gameState = 1;
                fireKey = 0;
            }
        }

        // This check sits outside the chain above, so when play sets state 8 earlier in this tick,
        // its birds still move.
        if (SkankyBungee.gameState == 8) {

            moveFloaters();

            if (fireKey == 2) {
                while (fireKey == 1) {
                    Thread.yield();
                }
                fireKey = 0;
                resetRound();
                updateScreenMarks();
                drawGameScene(bufferGraphics);
                drawRoundInfo(bufferGraphics);
                SkankyBungee.gameState = 3;
            }
        }

        repaint();

        // Pacing: sleep until 10 ms before nextFrameTime, but at least 20 ms, then aim 100 ms
        // later. With 30 ms of work between ticks the sleep is 60 ms, about 90 ms a tick.
        frameStart = System.currentTimeMillis();
        long sleepTimer = nextFrameTime - frameStart - 10;
        if (sleepTimer < 20) {
            sleepTimer = 20;
        }
        try {
            Thread.sleep(sleepTimer);
        } catch (Exception ignore) {
        }

        nextFrameTime = System.currentTimeMillis() + 100;


        // Frames counted per second
        frame++;
        if (fpsResetTime < System.currentTimeMillis()) {
            fpsResetTime = System.currentTimeMillis() + 1000;
            frame = 0;
        }

        // serviceRepaints waits for the pending paint, so the frame is drawn before the next tick
        // changes state.
        Thread.yield();
        serviceRepaints();

    }

    /**
     * Resets scores, lives, combos, jump scores and T-shirts for SkankyBungee.mode players. It
     * then builds the first level and opens the pre-game screen, state 6, with nothing to resume.
     */
    public final void startNewGame() {

        round = 1;
        player = 1;
        jumpNumber = 1;

        for (int i = 0; i < 4; i++) {
            scores[i] = 0;


            // Single player always gets 5 lives, custom games use SkankyBungee.lives, and unused
            // slots get 0.
            if (i <= SkankyBungee.mode - 1) {
                if (SkankyBungee.mode == 1) {
                    playerLives[i] = 5;

                } else {
                    playerLives[i] = SkankyBungee.lives;
                }
            } else {
                playerLives[i] = 0;
            }

            combos[i] = 0;
        }

        for (int i = 0; i < 3; i++) {
            jumpScores[i] = 0;
        }

        if (SkankyBungee.mode == 1) {
            maxHeight = 700;
        } else {
            maxHeight = SkankyBungee.maxJump;
        }
        hasTeeShirt[0] = 0;
        hasTeeShirt[1] = 0;
        hasTeeShirt[2] = 0;
        hasTeeShirt[3] = 0;




        setupLevel();
        resetRound();
        resetPowerBar();

        phase = 0;
        SkankyBungee.camera.moveTo(0, 0);
        SkankyBungee.gameState = 6;
        SkankyBungee.resumeFlag = 0;

    }

    /**
     * Resets the clouds and picks a new tree for the round. It then rebuilds jump state, rope,
     * gauge scale, points and birds, and places the scene at a random xOffset.
     */
    private void setupLevel() {

        for (int i = 0; i < SkankyBungee.smallClouds.length; i++) {
            SkankyBungee.smallClouds[i].reset();
        }

        for (int i = 0; i < SkankyBungee.mediumClouds.length; i++) {
            SkankyBungee.mediumClouds[i].reset();
        }

        for (int i = 0; i < SkankyBungee.bigClouds.length; i++) {
            SkankyBungee.bigClouds[i].reset();
        }

        if (SkankyBungee.mode > 1) {
            // Multi-player: the height is redrawn until it reaches minJump, raised to at least
            // 300, with maxJump as the cap.
            int lo = SkankyBungee.minJump;
            int hi = SkankyBungee.maxJump;

            jumpHeight = 0;

            if (lo < 300) {
                lo = 300;
            }

            while (jumpHeight < lo) {
                randomizeHeight(hi);
            }

            difficulty = 2;
            resetJumpState();
            setupRope();
            computeScale();
            computePoints();
            initFloaters();

        } else {

            // Single player: round 1 uses kind 0 and needs 300 to 550. Round 5 uses kind 3, which
            // needs 650 to 1500 from a cap of 800.
            int kind = roundRopeKinds[(round - 1) % 5];
            int hi = maxHeight;

            boolean searching = true;

            // Retry until the height suits the rope kind of this round
            while (searching) {

                randomizeHeight(hi);

                ropeKind = kind;

                if (maxHeights[ropeKind] >= jumpHeight
                        && minHeights[ropeKind] <= jumpHeight) {
                    searching = false;
                    // Once a height is accepted, ropeKind is set to 2 for drawing and baseX, and
                    // the height is rounded down to a multiple of 16.
                    ropeKind = 2;

                    if (ropeKind == 2) {
                        jumpHeight -= (jumpHeight % 16);
                    }
                }

            }

            resetBaseX();

            difficulty = 2;
            resetJumpState();
            setupRope();
            computeScale();
            computePoints();
            initFloaters();


        }

        // xOffset falls in 0 to gameWidth - 101; screens 100 wide or less keep the scene at 0.
        if (SkankyBungee.gameWidth > 100) {
            xOffset = Math.abs(SkankyBungee.random.nextInt()) % (SkankyBungee.gameWidth - 100);
        } else {
            xOffset = 0;
        }

    }

    /**
     * Moves all three cloud sets one step; called from each paint that draws the sky.
     */
    private static void driftClouds() {
        int i = 0;
        for (i = 0; i < SkankyBungee.smallClouds.length; i++) {
            SkankyBungee.smallClouds[i].drift();
        }
        for (i = 0; i < SkankyBungee.mediumClouds.length; i++) {
            SkankyBungee.mediumClouds[i].drift();
        }
        for (i = 0; i < SkankyBungee.bigClouds.length; i++) {
            SkankyBungee.bigClouds[i].drift();
        }
    }


    /**
     * Draws the far clouds within view plus 40 units above it, and sets drawLimit for the near
     * clouds drawn later.
     */
    private void drawBackground(Graphics g) {
        int i = 0;
        drawLimit = SkankyBungee.camera.focus.y + SkankyBungee.gameHeight + 40;

        for (i = 0; i < SkankyBungee.smallClouds.length; i++) {
            if ((SkankyBungee.smallClouds[i].worldY > SkankyBungee.camera.focus.y)
                    && (SkankyBungee.smallClouds[i].worldY < drawLimit)) {
                SkankyBungee.smallClouds[i].draw(g, SkankyBungee.camera);
            }
        }

        for (i = 0; i < SkankyBungee.mediumClouds.length; i++) {
            if ((SkankyBungee.mediumClouds[i].worldY > SkankyBungee.camera.focus.y)
                    && (SkankyBungee.mediumClouds[i].worldY < drawLimit)) {
                SkankyBungee.mediumClouds[i].draw(g, SkankyBungee.camera);
            }
        }
    }

    /**
     * Prepares a level with heights up to 1500, without the rope-kind search or the cloud reset.
     */
    public final void initRound(int i) {
        randomizeHeight(1500);
        difficulty = 2;
        resetJumpState();
        setupRope();
        computeScale();
        computePoints();
        initFloaters();
    }

    /**
     * Puts the character back on the tree top for the next jump, restores the rope, clears the
     * bird tally, and moves the camera to 40 above the tree top. Birds keep their positions.
     */
    private void resetRound() {

        resetJumpState();
        setupRope();
        computePoints();

        SkankyBungee.camera.moveTo(0, jumpHeight + 40);

        birdCatches = 0;
        birdPoints = 0;

        System.gc();
    }

    private void computeScale() {

        System.gc();

        // Integer world units per gauge row, at least 1 when the tree is lower than the screen is
        // high. Example: 800 / 160 = 5, so the 200cm line sits at row 160 - 40 = 120.
        heightScale = jumpHeight / SkankyBungee.gameHeight;
        if (heightScale < 1) {
            heightScale = 1;
        }

        // barTop is the gauge row of the 200cm line, clamped into 0 to gameHeight.
        barTop = SkankyBungee.gameHeight - (200 / heightScale);
        if (barTop < 0) {
            barTop = 0;
        }
        viewTopMark = 0;
        viewBottomMark = 0;
        if (barTop > SkankyBungee.gameHeight) {
            barTop = SkankyBungee.gameHeight;
        }

    }

    /**
     * Gauge rows are gameHeight - y / heightScale. With gameHeight 160 and scale 5, a character at
     * 400 is at row 80, and the player mark is kept on screen.
     */
    private void updateScreenMarks() {
        viewTopMark = SkankyBungee.gameHeight - ((SkankyBungee.camera.focus.y + SkankyBungee.gameHeight) / heightScale);
        viewBottomMark = SkankyBungee.gameHeight - ((SkankyBungee.camera.focus.y) / heightScale);

        playerMark = SkankyBungee.gameHeight - (skankyY / heightScale);
        if (playerMark < 0) {
            playerMark = 0;
        }
        if (playerMark > SkankyBungee.gameHeight - 1) {
            playerMark = SkankyBungee.gameHeight - 1;
        }
    }

    /**
     * Picks jumpHeight in 300 to jh - 1, caps it at 1500 and rounds it down to a multiple of 16.
     * It then sizes the world 50 above it and redraws the branches. With jh 700, a draw of 517
     * becomes 512, giving worldHeight 562.
     */
    private void randomizeHeight(int jh) {

        jumpHeight = 0;

        while (jumpHeight < 300) {
            jumpHeight = (SkankyBungee.random.nextInt() & 0x0FFFFFFF) % (jh - 300);
            jumpHeight += 300;
        }

        if (jumpHeight > 1500) {
            jumpHeight = 1500;
        }

        boolean nope = true;

        while (nope) {

            ropeKind = 2;

            nope = false;

            if (ropeKind == 2) {
                jumpHeight -= (jumpHeight % 16);
            }
        }

        SkankyBungee.camera.worldHeight = jumpHeight + 50;

        resetBaseX();

        randomizeBranches();

    }

    /**
     * Kinds 0 and 2 reset baseX to 50; other kinds leave it as it is.
     */
    private void resetBaseX() {
        if (ropeKind == 0 || ropeKind == 2) {
            baseX = 50;
        }
    }

    /**
     * Example: jumpHeight 800 gives branches between 100 and 699.
     */
    public final void randomizeBranches() {
        for (int i = 0; i < branches.length; i++) {
            branches[i] = Math.abs(SkankyBungee.random.nextInt()) % (jumpHeight - 200) + 100;
        }
    }

    private void loseLife() {

        // A worn T-shirt saves the life
        if (playerLives[player - 1] > 0 && hasTeeShirt[player - 1] == 0) {
            playerLives[player - 1]--;
        }

        // The jump is still closed through awardJump, which scores 0 because jumpState is 5.
        awardJump();

    }


    /**
     * Closes a jump. It scores the points at the landing height times the combo multiplier, or 0
     * when caught, adds that to the player's total, picks a message, and enters phase 2. Example:
     * landing at 50 on an 800 tree gives 180 × 800 = 144000. A first perfect jump has combo 1, so
     * 288000 is scored.
     */
    private void awardJump() {

        computePoints();

        if (jumpState != 5) {
            jumpScores[jumpNumber - 1] = jumpPoints * multipliers[combos[player - 1]];
            scores[player - 1] += jumpScores[jumpNumber - 1];
        } else {
            jumpScores[jumpNumber - 1] = 0;
        }

        messageIndex = SkankyBungee.random.nextInt() & 3;

        phase = 2;
    }

    /**
     * Places the character 15 above the tree top, in pose 0 at rest, with no jump in progress.
     */
    private void resetJumpState() {
        skankyY = jumpHeight + 15;
        skankyX = baseX;
        velocity = 0;
        pose = 0;
        jumpState = 0;
        perfectJump = 0;
    }

    /**
     * Ends the fall at once from phase 1 using lowestY, skipping the fall and bounces.
     */
    public final void landJump() {

        if (phase == 1) {
            // The same landing rules as the bounce code, applied at once: below 40 is caught, above
            // 50 loses the combo, and exactly 50 is perfect.
            if (lowestY < 40) {
                jumpState = 5;
                combos[player - 1] = 0;
                skankyY = 25;
                pose = 6;
                loseLife();
                return;
            }

            skankyY = lowestY;
            jumpState = 4;
            pose = 4;
            velocity = 0;
            skankyX = baseX;

            if (skankyY > 50) {
                combos[player - 1] = 0;
            }

            if (skankyY == 50) {
                perfectJump = 1;
                if (combos[player - 1] < 10) {
                    combos[player - 1]++;
                }
                if (combos[player - 1] >= 3) {
                    hasTeeShirt[player - 1] = 1;
                }


                comboMessage = ((combos[player - 1] - 1) * 3) + ((SkankyBungee.random.nextInt()) & 0x0FFFFFFF) % 3;

                if (comboMessage >= perfectMessages.length) {
                    comboMessage = perfectMessages.length - 1;
                }
            }

            awardJump();
        }
    }

    /**
     * The rope starts 3 below the tree top with a bend 50 below that. It hangs at baseX plus the
     * attach offset of pose 4.
     */
    private void setupRope() {
        ropeTop = jumpHeight - 3;
        ropeSlack = 0;
        ropeBend = ropeTop - 50;
        ropeX = baseX + SkankyBungee.ropeAttachX[4];
    }

    /**
     * Thresholds and hint follow the tree height. With jumpHeight 800 the bar is green below 60
     * and red from 80, and hintX is 50: that power gives a 500 bar, which stretches by 1.5 to 750
     * and lands at exactly 50.
     */
    public final void resetPowerBar() {
        powerState = 0;
        barLength = 0;
        ropeLength = 0;
        powerIndex = 0;
        wobbleIndex = 0;
        power = 0;
        lowPowerThreshold = (jumpHeight - 200) / 10;
        highPowerThreshold = jumpHeight / 10;
        hintX = (((((jumpHeight - 50) / 3) << 1) / 10));
    }

    /**
     * Power cycles through powerWave each tick until fire is seen. Holding fire freezes the wave
     * position and adds wobble, and releasing it fixes the rope.
     */
    private void updatePowerBar() {

        if (fireKey == 1 || fireKey == 2) {
            if (powerState == 0) {
                wobbleIndex = 0;
                powerState = 1;
            }
        }

        if (powerState == 0) {
            powerIndex++;
            powerIndex %= 25;
            power = powerWave[powerIndex];
        } else if (powerState == 1) {
            if (fireKey == 1) {
                wobbleIndex++;
                wobbleIndex %= 24;
                power = powerWave[powerIndex] + wobble[wobbleIndex];
            } else {
                // The bar is at least 10 long. Example: power 45 gives a 450 bar and a 675 rope,
                // so on an 800 tree the fall stops at 125. With multiplayerFlag 2 the rope is
                // doubled to 900 instead, and the jump is caught.
                barLength = power * 10;
                if (barLength < 10) {
                    barLength = 10;
                }
                if (SkankyBungee.multiplayerFlag == 2) {
                    ropeLength = barLength << 1;
                } else {
                    ropeLength = barLength + (barLength / 2);
                }
                lowestY = jumpHeight - ropeLength;
                // Close enough counts as a perfect jump
                if (lowestY > 24 && lowestY < 66) {
                    ropeLength = jumpHeight - 50;
                    lowestY = 50;
                }
                powerState = 2;

                fireKey = 0;
            }
        }
    }

    /**
     * The hint marker shows only in rounds 1 to 3. The fill is clipped to the 97-pixel bar, and
     * the full clip is restored afterwards.
     */
    private void drawPowerBar(Graphics g2) {
        g2.drawImage(SkankyBungee.powerBarImage, 0, 8, Graphics.TOP | Graphics.LEFT);
        if (round <= 3) {
            g2.setColor(0xC00000);
            g2.drawLine(hintX, 9, hintX, 15);
            g2.drawImage(SkankyBungee.hintImage, hintX - 3, 16, Graphics.TOP | Graphics.LEFT);
        }

        g2.setClip(1, 9, 97, 8);

        if (power >= highPowerThreshold) {
            g2.setColor(0xFF0000);
        } else if (power < lowPowerThreshold) {
            g2.setColor(0x00FF00);
        } else {
            g2.setColor(0xFFFF00);
        }

        g2.fillRect(1, 9, power - 1, 8);

        g2.setClip(0, 0, SkankyBungee.gameWidth, SkankyBungee.gameHeight);
    }

    /**
     * Points grow as the character nears the ground and with tree height: (200 - (y - 30)) ×
     * jumpHeight below 230, else 0. At y 125 on an 800 tree that is 105 × 800 = 84000.
     */
    private void computePoints() {

        if (jumpState != 0 && (skankyY - 30) < 200) {
            jumpPoints = (200 - (skankyY - 30)) * jumpHeight;
        } else {
            jumpPoints = 0;
        }

        scoreText = String.valueOf(jumpPoints);
    }



    /**
     * Stops every puff.
     */
    public final void clearPuffs() {
        int i = 0;
        for (i = 0; i < 8; i++) {
            puffActive[i] = 0;
            puffX[i] = 0;
            puffY[i] = 0;
            puffFrame[i] = 0;
        }
    }

    /**
     * Uses the first free slot of eight; when all are busy, no puff appears. Each puff starts at
     * frame 3, at world height 15 plus 0 to 3 and at x plus 0 to 3.
     */
    private void spawnPuff(int x, int y) {
        boolean gotOne = false;
        int i = 0;


        for (i = 0; i < 8; i++) {
            if (puffActive[i] == 0) {
                puffX[i] = x + (SkankyBungee.random.nextInt() & 3);
                puffY[i] = 15 + (SkankyBungee.random.nextInt() & 3);
                puffFrame[i] = 3;
                puffActive[i] = 1;
                gotOne = true;
            }

            if (gotOne) {
                return;
            }
        }
    }


    /**
     * Scatters the 15 birds at heights 50 to 1499 and at x across the screen width, and clears the
     * catch tally.
     */
    private void initFloaters() {

        birdCatches = 0;
        birdFrame = 0;
        birdPoints = 0;

        for (int j = 0; j < birdY.length; j++) {
            birdY[j] = (SkankyBungee.random.nextInt() & 0xFFFF) % (1450) + 50;
            birdX[j] = (SkankyBungee.random.nextInt() & 0xFFFF) % (SkankyBungee.gameWidth);
        }

    }

    /**
     * Birds move 3 left per tick. Once past -30 they reappear at the right edge at a new height.
     */
    private void moveFloaters() {

        // Birds fly from right to left and respawn at the right edge
        for (int i = 0; i < birdX.length; i++) {
            birdX[i] -= 3;

            if (birdX[i] < -30) {

                birdY[i] = (SkankyBungee.random.nextInt() & 0xFFFF) % (1450) + 50;

                birdX[i] = SkankyBungee.gameWidth;
            }

        }

        birdFrame = (birdFrame + 1) % 4;

        // The bonus number rises for 5 ticks, then hides.
        if (showingBonus) {
            bonusY -= 3;
            bonusTimer++;
            if (bonusTimer >= 5) {
                showingBonus = false;
            }
        }

    }

    /**
     * A bird from 10 left to 25 right of the character and 5 to 40 below it is caught. bonus =
     * catches this drop × 5000 × combo multiplier, so the third catch at combo 1 is worth 30000.
     * Caught birds respawn at the right.
     */
    private void checkCatches() {

        for (int i = 0; i < birdX.length; i++) {
            if (birdX[i] > (skankyX - 10) + xOffset && birdX[i] < skankyX + 25 + xOffset && birdY[i] < (skankyY - 5) && birdY[i] > (skankyY - 40)) {
                birdCatches++;
                bonus = birdCatches * 5000 * multipliers[combos[player - 1]];
                scores[player - 1] += bonus;
                birdPoints += bonus;

                showBonus(birdX[i] - 12, birdY[i] + 10);
                birdY[i] = (SkankyBungee.random.nextInt() & 0xFFFF) % (1450) + 50;
                birdX[i] = SkankyBungee.gameWidth;
            } else {
                // A tap to the left or right reaches further
                if (jumpState == 1 && tapDirection == 1 && birdX[i] > (skankyX - 50) + xOffset && birdX[i] < skankyX + xOffset + 15 && birdY[i] < (skankyY + 10) && birdY[i] > (skankyY - 25)) {
                    birdCatches++;
                    bonus = birdCatches * 5000 * multipliers[combos[player - 1]];
                    scores[player - 1] += bonus;
                    birdPoints += bonus;

                    showBonus(birdX[i] - 12, birdY[i] + 10);
                    birdY[i] = (SkankyBungee.random.nextInt() & 0xFFFF) % (1450) + 50;
                    birdX[i] = SkankyBungee.gameWidth;
                }
                // A right tap reaches from 15 to 70 right, in the same height band.
                if (jumpState == 1 && tapDirection == 2 && birdX[i] > (skankyX + 15) + xOffset && birdX[i] < skankyX + xOffset + 70 && birdY[i] < (skankyY + 10) && birdY[i] > (skankyY - 25)) {
                    birdCatches++;
                    bonus = birdCatches * 5000 * multipliers[combos[player - 1]];
                    scores[player - 1] += bonus;
                    birdPoints += bonus;

                    showBonus(birdX[i] - 12, birdY[i] + 10);
                    birdY[i] = (SkankyBungee.random.nextInt() & 0xFFFF) % (1450) + 50;
                    birdX[i] = SkankyBungee.gameWidth;
                }
            }
        }
    }

    /**
     * The bonus screen position is fixed at the catch, so later camera moves do not shift it.
     */
    private void showBonus(int x, int y) {
        Sprite pos = SkankyBungee.camera.project(x, y);

        bonusX = pos.x;
        bonusY = pos.y;
        bonusTimer = 0;
        showingBonus = true;
    }

    /**
     * Calls during an animation are ignored, so the repeated per-tick calls during the fall start
     * only one rise and sink.
     */
    private void startStinkyRise() {

        if (!stinkyAnimating) {
            stinkyFrame = 0;
            stinkyAnimating = true;
            stinkyDirection = 1;
        }

    }

}
