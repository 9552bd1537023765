/*
 * Runs a rope-jump game as a MIDlet. startApp builds the full-screen BungeeCanvas, the camera and
 * the stored score table once, then start() launches a thread. On its first pass, that thread's
 * run loop loads every image, font, cloud and sound. After that, each pass polls key flags and
 * menu choices on the canvas and then calls runFrame. Most state sits in public static fields
 * shared with the other classes, and gameState is the number that run and commandAction branch on.
 * Setup and high-score forms are built lazily by getters, and commandAction copies their values
 * into the static game parameters.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SkankyBungee extends MIDlet implements Runnable, CommandListener {

    /**
     * Playable area: the canvas size capped at 250 wide and 1600 high, recomputed on every loop
     * pass. screenWidth and screenHeight keep the uncapped canvas size.
     */
    public static int gameWidth = 200;
    public static int gameHeight = 200;

    public static int screenWidth = 200;
    public static int screenHeight = 200;
    
    private static Image splashImage;

    /**
     * Numeric state read by run and commandAction. Among the values set here: 1 means the menu is
     * active, and startApp sets it to 9 for the splash.
     */
    public static int gameState = 0;
    public static int splashFrames = 50;
    /**
     * Set by run to the thread running the loop. gameThread is the thread start() created;
     * clearing it is what ends the loop.
     */
    private Thread renderThread;
    private Thread gameThread;

    public static Random random = null;

    public static Camera camera;

    // Objects for drawing:
    public static Cloud[] smallClouds = new Cloud[20];
    public static Cloud[] mediumClouds = new Cloud[12];
    public static Cloud[] bigClouds = new Cloud[8];
    public static Image groundImage;

    public static Image[] towerImages = new Image[5];
    public static Image titleImage;
    public static Image gameOverImage;
    public static Image[] skankyImages = new Image[7];
    public static Image[] teeImages = new Image[6];
    /**
     * Seven entries, one per skankyImages slot, so a pose index selects the sprite, its x shift
     * and its rope attach point together.
     */
    public static int[] poseOffsetsX = new int[]{0, 9, 12, 9, 0, -9, 12};
    public static int[] ropeAttachX = new int[]{5, 5, 14, 14, 15, 28, 36};
    public static int[] ropeAttachY = new int[]{10, 10, 2, 2, 5, 14, 15};
    public static Image[] fireImages = new Image[6];
    public static Image[] windmillImages = new Image[4];
    public static int windmillFrame = 0;
    public static Image dustyIcon;
    public static Image bonusImage;
    public static Image menuIcon;
    public static Image powerBarImage;
    public static Image hintImage;
    public static Image tailImage;
    public static Image smileImage;
    public static Image treeBotImage;
    public static Image treeHouseImage;
    public static Image tree2Image;
    public static Image canopyImage;
    public static Image pawImage;
    public static Image towerRow2Image;
    public static Image towerRowLbImage;
    public static Image[] stinkyImages = new Image[3];
    public static Image[] birdImages = new Image[4];

    public static BitmapFont font1;
    private Image font1Image;
    public static BitmapFont font2;
    private Image font2Image;

    private BungeeCanvas gameCanvas;

    /**
     * Ten scores in descending order, paired by index with highNames. loadScores overwrites both
     * arrays from the record store when a record exists.
     */
    public static int[] highScores = new int[]{
        150000, 120000, 100000, 80000, 60000, 40000, 20000, 5000, 2500, 1000
    };
    /**
     * Each default name is exactly ten characters, matching the fixed 10-byte name slots that
     * saveScores writes and loadScores reads.
     */
    public static String[] highNames = new String[]{
        "Alex      ", "Ben       ", "Dana      ", "Eli       ",
        "Finn      ", "StudioCorp", "Stinkycat ", "Copyright ",
        "2006      ", "StudioCorp"
    };

    private RecordStore recordStore;
    
    /**
     * Score being entered into the table and its slot index (0 to 9). A slot of 10 means the score
     * did not qualify.
     */
    private int score;
    private int scorePosition;

    /**
     * initialized gates the one-time setup in startApp. loaded gates the one-time asset loading in
     * run. Both are cleared by resetState.
     */
    private boolean initialized;
    private boolean loaded;

    /**
     * Captured at the end of the first startApp, so vibrate and playDeathSound depend on startApp
     * having run.
     */
    private static Display display;
    private static boolean soundOn = true;
    private static boolean vibrateOn = true;
    private static Player deadPlayer;

    // Last record store error:
    public static Exception storeError;
    /**
     * Set together by loadScores and saveScores whenever any exception escapes the record store
     * work. Neither method clears them on success.
     */
    public static boolean storeFailed = false;

    // Game mode:
    public static int mode = 0;
    /**
     * mode is 1 for the single-player menu entry, 2 for the preset game, or the player count from
     * the setup form. minJump and maxJump bound the jump height, and rounds and lives size the
     * game.
     */
    public static int multiplayerFlag = 0;
    public static int minJump = 0;
    public static int maxJump = 0;
    public static int rounds = 0;
    public static int lives = 0;
    
    // Used when resuming paused game:
    public static int resumeFlag = 0;
    private static int resumeState = 0;

    // Set game parameters:
    private Form setupForm;
    private Command exitCommand;
    private Command okCommand;
    private StringItem titleItem;
    private ChoiceGroup playersGroup;
    private StringItem optionsItem;
    private Gauge minJumpGauge;
    private Gauge maxJumpGauge;
    private ChoiceGroup roundsGroup;
    private ChoiceGroup livesGroup;

    private static ScoreService scoreService = new ScoreService();
    private Form uploadForm;
    private Command uploadOkCommand;
    private Command uploadExitCommand;
    private ChoiceGroup uploadGroup;
    private Form topScoreForm;
    private StringItem topScoreItem;
    private StringItem positionItem;
    private TextField nameField;
    private TextField nameInput;
    private Command topScoreOkCommand;
    private Ticker uploadTicker;
    
    /**
     * Clears the thread references, the pending score and both one-time flags. The next startApp
     * therefore rebuilds the canvas, and the next loop reloads every asset.
     */
    public final void resetState() {
        renderThread = null;
        gameThread = null;
        score = 0;
        scorePosition = 0;
        initialized = false;
        loaded = false;
    }

    public void startApp() {
        // Only the first start builds the canvas, camera and score table. A resume after pauseApp
        // skips this block and just resets splashFrames and restarts the loop thread.
        if (!initialized) {
            random = new Random(System.currentTimeMillis());

            try {
                splashImage = Image.createImage("/res/splashscreen.png");
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }

            gameCanvas = new BungeeCanvas();
            gameCanvas.setFullScreenMode(true);
            gameWidth = gameCanvas.getWidth();
            gameHeight = gameCanvas.getHeight();

            screenWidth = gameWidth;
            screenHeight = gameHeight;

            // Caps the playable area while keeping screenWidth and screenHeight at the full canvas
            // size. On a 320-wide screen, for example, gameWidth becomes 250.
            if (gameWidth > 250) {
                gameWidth = 250;
            }

            if (gameHeight > 1600) {
                gameHeight = 1600;
            }

            // Random offset in 0 to gameWidth-101. For example, a width of 176 gives modulus 76
            // and so an offset of 0 to 75. At widths of 100 or less the modulus would be zero or
            // negative, so the offset is fixed at 0.
            if (gameWidth > 100) {
                gameCanvas.xOffset = Math.abs(random.nextInt()) % (gameWidth - 100);
            } else {
                gameCanvas.xOffset = 0;
            }

            camera = new Camera(1600, gameWidth, gameHeight);
            camera.viewport.offsetY = 0;
            camera.viewport.offsetX = 0;

            // Loads the table before the first frame so the menu and the qualification check in
            // run see stored scores.
            loadScores();

            // Splash state. The splash is painted straight into the canvas buffer here, so it
            // shows while run loads the assets.
            gameState = 9;

            initialized = true;

            gameCanvas.bufferGraphics.setColor(0xfd69ff);
            gameCanvas.bufferGraphics.fillRect(0, 0, gameWidth, gameHeight);

            gameCanvas.bufferGraphics.drawImage(splashImage, (gameWidth / 2) - 40, 18, Graphics.TOP | Graphics.LEFT);

            gameCanvas.addCommand(getExitCommand());
            gameCanvas.setCommandListener(this);
            Display.getDisplay(this).setCurrent(gameCanvas);

            // Stored for the static vibrate helper, which has no MIDlet instance to ask.
            display = Display.getDisplay(this);
        }

        // Runs on every start, including resumes, so the splash count restarts each time the app
        // becomes active.
        splashFrames = 50;

        ScoreService.setGameId(34);
        ScoreService.setPlayerId("YOUR_PLAYER_ID");
        ScoreService.setLevel(9);

        start();
    }

    public void pauseApp() {
        stop();
    }

    public void destroyApp(boolean unconditional) {
        stop();

        System.gc();

        Display.getDisplay(this).setCurrent(null);
        WRAPPER.exit(this);
    }

    /**
     * Synchronized with stop so a start and a stop racing from different system callbacks cannot
     * both see or set gameThread half way.
     */
    private synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Only drops the reference. The running loop sees the change at its next condition check and
     * returns, and no join is done.
     */
    private synchronized void stop() {
        gameThread = null;
    }

    public void run() {
        renderThread = Thread.currentThread();

        // stop() clears gameThread, which ends this loop at the next check. start() only creates a
        // thread when gameThread is null, so at most one loop is started per start/stop cycle, and
        // a loop that is no longer gameThread ends even when a new one has started meanwhile.
        while (Thread.currentThread() == gameThread) {
            // Re-read every pass so a change in canvas size, such as a command bar appearing,
            // feeds into gameWidth and gameHeight at once, with the same 250 by 1600 caps as
            // startApp.
            gameWidth = gameCanvas.getWidth();
            gameHeight = gameCanvas.getHeight();

            screenWidth = gameWidth;
            screenHeight = gameHeight;

            if (gameWidth > 250) {
                gameWidth = 250;
            }

            if (gameHeight > 1600) {
                gameHeight = 1600;
            }

            // One-time asset load on the first pass. Painting and flushing first puts the splash
            // on screen; then splashImage is released and collected to free memory before the
            // large image set is created.
            if (!loaded) {
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();

                splashImage = null;
                System.gc();

                try {
                    // Tries a WAV clip first and falls back to AMR. If both fail, deadPlayer stays
                    // unset and playDeathSound swallows the resulting exception after the
                    // vibration.
                    deadPlayer = Manager.createPlayer(getClass().getResourceAsStream("dead.wav"), "audio/x-wav");
                    deadPlayer.prefetch();
                    deadPlayer.realize();
                } catch (Exception ex) {
                    try {
                        deadPlayer = Manager.createPlayer(getClass().getResourceAsStream("dead.amr"), "audio/amr");
                        deadPlayer.prefetch();
                        deadPlayer.realize();
                    } catch (Exception ex2) {
                    }
                }

                // Create cloud image set:
                Image[] cloudImages = new Image[6];

                // All the images share one try block, so the first missing resource skips every
                // later load in the block, leaving those fields null, and only the exception text
                // is printed.
                try {
                    cloudImages[0] = Image.createImage("/res/smcloud1.png");
                    cloudImages[1] = Image.createImage("/res/smcloud2.png");
                    cloudImages[2] = Image.createImage("/res/mdcloud1.png");
                    cloudImages[3] = Image.createImage("/res/mdcloud2.png");
                    cloudImages[4] = Image.createImage("/res/bgcloud1.png");
                    cloudImages[5] = Image.createImage("/res/bgcloud2.png");
                    groundImage = Image.createImage("/res/ground3.png");
                    titleImage = Image.createImage("/res/title.png");
                    gameOverImage = Image.createImage("/res/gameover.png");
                    towerImages[2] = Image.createImage("/res/towertop.png");
                    towerImages[4] = Image.createImage("/res/towerrow.png");
                    skankyImages[0] = Image.createImage("/res/skanky1.png");
                    // Repeated references give the pose arrays the same seven and six slot layouts
                    // as the offset tables, with two poses reusing one picture each.
                    skankyImages[1] = skankyImages[0];
                    skankyImages[2] = Image.createImage("/res/skanky2.png");
                    skankyImages[3] = skankyImages[2];
                    skankyImages[4] = Image.createImage("/res/skanky3.png");
                    skankyImages[5] = Image.createImage("/res/skanky4.png");
                    skankyImages[6] = Image.createImage("/res/skankydead.png");
                    teeImages[0] = Image.createImage("/res/tee1.png");
                    teeImages[1] = teeImages[0];
                    teeImages[2] = Image.createImage("/res/tee2.png");
                    teeImages[3] = teeImages[2];
                    teeImages[4] = Image.createImage("/res/tee3.png");
                    teeImages[5] = Image.createImage("/res/tee4.png");

                    // Six animation slots from four pictures: the first three slots show the same
                    // frame, which holds it longer in the cycle.
                    fireImages[0] = Image.createImage("/res/fire3.png");
                    fireImages[1] = fireImages[0];
                    fireImages[2] = fireImages[0];
                    fireImages[3] = Image.createImage("/res/fire4.png");
                    fireImages[4] = Image.createImage("/res/fire5.png");
                    fireImages[5] = Image.createImage("/res/fire6.png");

                    windmillImages[0] = Image.createImage("/res/windmill_1.png");
                    windmillImages[1] = Image.createImage("/res/windmill_2.png");
                    windmillImages[2] = Image.createImage("/res/windmill_3.png");
                    windmillImages[3] = Image.createImage("/res/windmill_4.png");

                    dustyIcon = Image.createImage("/res/dustyicon.png");
                    bonusImage = Image.createImage("/res/bonus.png");
                    menuIcon = Image.createImage("/res/menuicon.png");
                    powerBarImage = Image.createImage("/res/pbar.png");
                    hintImage = Image.createImage("/res/hint.png");
                    tailImage = Image.createImage("/res/tail1.png");
                    smileImage = Image.createImage("/res/smile.png");
                    treeBotImage = Image.createImage("/res/treebot.png");
                    treeHouseImage = Image.createImage("/res/treehouse.png");
                    canopyImage = Image.createImage("/res/canopy.png");
                    tree2Image = Image.createImage("/res/tree2.png");
                    towerRow2Image = Image.createImage("/res/towerrow_2.png");
                    towerRowLbImage = Image.createImage("/res/towerrowlb.png");
                    pawImage = Image.createImage("/res/paw.png");

                    font1 = new BitmapFont();
                    font1Image = Image.createImage("/font1.png");

                    font2 = new BitmapFont();
                    font2Image = Image.createImage("/font2.png");

                    // Cells are 6 by 8 for font1 and 8 by 10 for the digits-only font2. Setting
                    // advance one below charWidth draws font1 glyphs one pixel closer than their
                    // cell width.
                    font1.load("_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,():;-?@/+'*\u00a3$ ", font1Image, 6, 8, true);
                    font1.advance = font1.charWidth - 1;
                    font2.load("x0123456789", font2Image, 8, 10, false);

                    stinkyImages[0] = Image.createImage("/res/stinky_1.png");
                    stinkyImages[1] = Image.createImage("/res/stinky_2.png");
                    stinkyImages[2] = Image.createImage("/res/stinky_3.png");

                    birdImages[0] = Image.createImage("/res/bird1.png");
                    birdImages[1] = Image.createImage("/res/bird2.png");
                    birdImages[2] = Image.createImage("/res/bird3.png");
                    // Four-step wing cycle that plays frames 0,1,2 and then 1 again, so the flap
                    // runs back and forth.
                    birdImages[3] = birdImages[1];
                } catch (IOException ex) {
                    System.out.println(ex.toString());
                }

                // Three cloud layers (20 small, 12 medium, 8 big), built after the image load so
                // each gets the loaded sprites and the current gameWidth. reset places each one
                // before first use.
                for (int i = 0; i < smallClouds.length; i++) {
                    smallClouds[i] = new Cloud(25, 600, cloudImages, 2, gameWidth, 45, 0);
                    smallClouds[i].reset();
                }
                for (int i = 0; i < mediumClouds.length; i++) {
                    mediumClouds[i] = new Cloud(500, 1200, cloudImages, 4, gameWidth, 45, 1);
                    mediumClouds[i].reset();
                }

                for (int i = 0; i < bigClouds.length; i++) {
                    bigClouds[i] = new Cloud(700, 1600, cloudImages, 7, gameWidth, 45, 2);
                    bigClouds[i].reset();
                }

                gameCanvas.initRound(1500);

                gameCanvas.randomizeBranches();

                gameCanvas.clearPuffs();

                // Set only after the clouds, round and branches exist, so this block never runs
                // twice for one loaded state.
                loaded = true;
            }

            // Same handling as the Exit command:
            if (gameCanvas.exitKey == 2) {
                // Consumed at once so one press acts only once. In states 3 and 7 the jump is
                // landed and the state saved, so menu item 0 can resume it.
                gameCanvas.exitKey = 0;

                if (gameState == 1) {
                    destroyApp(true);
                    WRAPPER.exit(this);
                } else {
                    if (gameState == 3 || gameState == 7) {
                        gameCanvas.landJump();
                        resumeState = gameState;
                        resumeFlag = 1;
                        gameCanvas.menuIndex = 0;
                    }
                    gameState = 1;
                }
            }

            // Only mode 1 checks the table. The slot is the first index whose score is beaten: for
            // example, 90000 against the default table passes 80000 at index 3, giving slot 3
            // ("Position 4"). A score that beats none keeps 10, and no form is shown.
            if (gameCanvas.quitRequested) {
                if (mode == 1) {
                    score = BungeeCanvas.scores[0];
                    scorePosition = 10;
                    for (int i = 0; i < 10; i++) {
                        if (score > highScores[i] && scorePosition == 10) {
                            scorePosition = i;
                        }
                    }

                    if (scorePosition < 10) {
                        Display.getDisplay(this).setCurrent(getTopScoreForm());
                    }
                }
                gameCanvas.quitRequested = false;
            }

            // State 14 is set while an upload runs after the upload form. The loop returns to the
            // menu once scoreService reports it finished.
            if (gameState == 14 && scoreService.uploadDone) {
                gameState = 1;
            }

            // A fire press in the menu acts on menuIndex: 1 starts mode 1, 2 starts a fixed game
            // with 5 lives, 5 rounds and jumps of 300 to 1200, 3 opens the setup form, 7 and 8
            // toggle sound and vibration, 9 exits, and 0 resumes.
            if (gameState == 1 && (gameCanvas.fireKey == 2)) {
                if (gameCanvas.menuIndex == 5) {
                    gameState = 10;
                } else if (gameCanvas.menuIndex == 3) {
                    gameState = 2;
                    Display.getDisplay(this).setCurrent(getSetupForm());
                } else if (gameCanvas.menuIndex == 1) {
                    mode = 1;
                    lives = 5;
                    gameCanvas.startNewGame();
                } else if (gameCanvas.menuIndex == 2) {
                    mode = 2;
                    lives = 5;
                    rounds = 5;
                    minJump = 300;
                    maxJump = 1200;
                    gameCanvas.startNewGame();
                } else if (gameCanvas.menuIndex == 4) {
                    gameCanvas.resetPowerBar();
                    gameState = 11;
                    // Places the camera so that the top of the view sits 200 - gameHeight units
                    // away, for state 11 with the power bar reset.
                    camera.viewport.offsetY = 200 - gameHeight;
                    gameCanvas.help = -1;
                } else if (gameCanvas.menuIndex == 6) {
                    gameState = 12;
                } else if (gameCanvas.menuIndex == 9) {
                    destroyApp(true);
                    WRAPPER.exit(this);
                } else if (gameCanvas.menuIndex == 0) {
                    if (BungeeCanvas.phase == 0) {
                        gameCanvas.resetPowerBar();
                    }
                    // Returns to the saved state and centres the camera 15 units above the
                    // player's y before redrawing, so the paused scene appears at once.
                    gameState = resumeState;
                    resumeFlag = 0;
                    camera.moveTo(0, gameCanvas.skankyY - 15);
                    gameCanvas.drawGameScene(gameCanvas.bufferGraphics);
                } else if (gameCanvas.menuIndex == 7) {
                    if (soundOn) {
                        soundOn = false;
                        gameCanvas.menuItems[7] = "Sound:OFF";
                    } else {
                        soundOn = true;
                        gameCanvas.menuItems[7] = "Sound:ON";
                    }
                } else if (gameCanvas.menuIndex == 8) {
                    if (vibrateOn) {
                        vibrateOn = false;
                        gameCanvas.menuItems[8] = "Vibrate:OFF";
                    } else {
                        vibrateOn = true;
                        gameCanvas.menuItems[8] = "Vibrate:ON";
                    }
                }
                // Yields until fireKey leaves the value 1, then clears it, so the same press is
                // not taken as a new selection on the next pass.
                while (gameCanvas.fireKey == 1) {
                    Thread.yield();
                }
                gameCanvas.fireKey = 0;
            }

            // Runs every pass, after the menu and key handling, so the canvas sees any state
            // change made above in the same frame.
            gameCanvas.runFrame();
        }
    }

    /**
     * Vibration comes before the sound, so it still happens when sound is off. Any exception from
     * either call is dropped.
     */
    public static void playDeathSound() {
        try {
            vibrate(200);
            if (soundOn) {
                deadPlayer.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the Display stored by startApp and does nothing while vibrateOn is false.
     */
    public static void vibrate(int duration) {
        if (vibrateOn) {
            display.vibrate(duration);
        }
    }

    /**
     * Record 1 layout: ten big-endian 4-byte scores in bytes 0 to 39, then ten 10-byte names in
     * bytes 40 to 139. An empty store leaves the defaults in place. A shorter record throws, which
     * lands in storeError after part of the table has already been replaced.
     */
    private void loadScores() {
        try {
            recordStore = RecordStore.openRecordStore("skankybungee", true);
            if (recordStore.getNumRecords() != 0) {
                byte[] b = recordStore.getRecord(1);
                int ch1, ch2, ch3, ch4;
                int pos = 0;

                for (int i = 0; i < 40; i += 4) {
                    ch1 = b[i] & 0xff;
                    ch2 = b[i + 1] & 0xff;
                    ch3 = b[i + 2] & 0xff;
                    ch4 = b[i + 3] & 0xff;
                    // Rebuilds each int from four bytes, high byte first, so bytes 00 01 86 A0
                    // give 100000. The mask keeps a negative byte from sign-extending.
                    highScores[pos] = (ch1 << 24) | (ch2 << 16);
                    highScores[pos] |= (ch3 << 8);
                    highScores[pos] |= (ch4 & 0xFF);
                    pos++;
                }
                int pos2 = 0;
                for (int i = 40; i < 140; i += 10) {
                    highNames[pos2] = new String(b, i, 10);
                    pos2++;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            storeError = ex;
            storeFailed = true;
        }
    }

    /**
     * Writes the same 140-byte layout that loadScores reads. The record is added to an empty
     * store, so it becomes record 1, and is overwritten in place afterwards.
     */
    private void saveScores() {
        try {
            recordStore = RecordStore.openRecordStore("skankybungee", true);
            byte[] b = new byte[140];
            int processedBytes = 0;

            // Transform record data into bytes...
            for (int i = 0; i < 10; i++) {
                // The unsigned shift and the masks split each score into four bytes, high byte
                // first, the inverse of the rebuild in loadScores.
                b[processedBytes] = (byte) (highScores[i] >>> 24);
                b[processedBytes + 1] = (byte) ((highScores[i] >> 16) & 0xff);
                b[processedBytes + 2] = (byte) ((highScores[i] >> 8) & 0xff);
                b[processedBytes + 3] = (byte) (highScores[i] & 0xff);
                processedBytes += 4;
            }

            byte[] arrayToCopy;
            for (int index = 0; index < 10; index++) {
                arrayToCopy = highNames[index].getBytes();
                // Copies exactly 10 bytes per name, so each name must encode to at least 10 bytes.
                // The space padding in commandAction and the default names provide this.
                System.arraycopy(arrayToCopy, 0, b, processedBytes, 10);
                processedBytes += 10;
            }

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                recordStore.setRecord(1, b, 0, b.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            storeError = ex;
            storeFailed = true;
        }
    }

    /**
     * Each form's commands are told apart by comparing the displayable and command references. The
     * setup, canvas-exit and top-score cases form one else-if chain, and the upload form is
     * checked first on its own.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == uploadForm) {
            if (command == uploadOkCommand) {
                Display.getDisplay(this).setCurrent(gameCanvas);

                String name = nameField.getString();
                gameState = 14;
                // The upload runs while gameState is 14, and the run loop moves back to the menu
                // when scoreService sets uploadDone.
                ScoreService.submitScore(name, score, String.valueOf(score));
                scoreService.upload();
            } else {
                gameState = 1;
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
        }
        if (displayable == setupForm) {
            if (command == exitCommand) {
                Display.getDisplay(this).setCurrent(gameCanvas);
                gameState = 1;
            } else if (command == okCommand) {
                Display.getDisplay(this).setCurrent(gameCanvas);
                // Player count comes from the selected index, so the default "Two" gives mode 2.
                mode = playersGroup.getSelectedIndex() + 1;
                multiplayerFlag = 1;
                // Each gauge step adds 50 to a base of 300, giving 300 to 1500. The values are
                // swapped if reversed, min is capped at 1250, and max is kept at least 250 above
                // min. For example, gauges 20 and 22 give 1300 and 1400; min drops to 1250, the
                // gap is 150, so max becomes 1500.
                minJump = 300 + (minJumpGauge.getValue() * 50);
                maxJump = 300 + (maxJumpGauge.getValue() * 50);
                if (maxJump < minJump) {
                    int tempJump = maxJump;
                    maxJump = minJump;
                    minJump = tempJump;
                }

                if (minJump > 1250) {
                    minJump = 1250;
                }
                if (maxJump - minJump < 250) {
                    maxJump = minJump + 250;
                }

                // The selected index maps to multiples of five: index 0 gives 5 and index 4 gives
                // 25 rounds.
                rounds = (roundsGroup.getSelectedIndex() + 1) * 5;
                lives = (livesGroup.getSelectedIndex() + 1) * 5;

                gameCanvas.startNewGame();
            }
        } else if (command.getCommandType() == Command.EXIT && displayable == gameCanvas) {
            if (gameState == 1) {
                destroyApp(true);
                WRAPPER.exit(this);
                return;
            }
            if (gameState == 3 || gameState == 7) {
                gameCanvas.landJump();
                resumeState = gameState;
                resumeFlag = 1;
                gameCanvas.menuIndex = 0;
            }
            gameState = 1;
        } else if ((displayable == topScoreForm) && (command == topScoreOkCommand)) {
            // Shifts the entries below the new slot down by one, and the old last entry is
            // dropped. With slot 3, entries 3 to 8 move to 4 to 9.
            for (int i = 9; i > scorePosition; i--) {
                highScores[i] = highScores[i - 1];
                highNames[i] = highNames[i - 1];
            }

            highScores[scorePosition] = score;

            String name = nameInput.getString();
            int len = name.length();
            if (len > 10) {
                len = 10;
            }

            // The name is cut to 10 characters and laid over a 10-space buffer, so "Sam" is stored
            // as "Sam" followed by seven spaces, the fixed width saveScores copies.
            byte[] bName = name.getBytes();
            byte[] bNewName = "          ".getBytes();
            for (int i = 0; i < len; i++) {
                bNewName[i] = bName[i];
            }

            highNames[scorePosition] = new String(bNewName);

            saveScores();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameState = 1;

            // The table is saved before the upload form is offered, so declining or failing the
            // upload keeps the local entry.
            if (uploadGroup.isSelected(0)) {
                Display.getDisplay(this).setCurrent(getUploadForm());
            }
        }
    }

    /**
     * The form is built once, but item 1 is replaced on every call so the position and score shown
     * match the current entry. Any exception from the replacement is dropped.
     */
    private Form getTopScoreForm() {
        if (topScoreForm == null) {
            topScoreForm = new Form("Top Score", new Item[]{
                        getTopScoreItem(),
                        getPositionItem(),
                        getNameInput(),
                        getUploadGroup()
                    });
            topScoreForm.addCommand(getTopScoreOkCommand());
            topScoreForm.setCommandListener(this);
        }

        try {
            topScoreForm.set(1, new StringItem("Position " + (scorePosition + 1), String.valueOf(score)));
        } catch (Exception ex) {
        }

        return topScoreForm;
    }

    private StringItem getTopScoreItem() {
        if (topScoreItem == null) {
            topScoreItem = new StringItem("Top Score", "Enter Your Name");
        }
        return topScoreItem;
    }

    private Form getUploadForm() {
        if (uploadForm == null) {
            uploadForm = new Form("Upload to RumbleX", new Item[]{
                        getNameField()
                    });
            uploadForm.addCommand(getUploadOkCommand());
            uploadForm.addCommand(getUploadExitCommand());
            uploadForm.setCommandListener(this);
            uploadForm.setTicker(getUploadTicker());
        }
        return uploadForm;
    }

    private Command getTopScoreOkCommand() {
        if (topScoreOkCommand == null) {
            topScoreOkCommand = new Command("Ok", Command.OK, 1);
        }
        return topScoreOkCommand;
    }

    private ChoiceGroup getUploadGroup() {
        if (uploadGroup == null) {
            uploadGroup = new ChoiceGroup("Upload score to RumbleX?", Choice.MULTIPLE, new String[]{
                        "Yes..."
                    }, new Image[] {
                        null
                    });
            // Pre-ticked, so confirming a top score goes on to the upload form unless the player
            // clears the box.
            uploadGroup.setSelectedFlags(new boolean[]{true});
        }
        return uploadGroup;
    }

    private TextField getNameField() {
        if (nameField == null) {
            // Accepts up to 120 characters of any kind, and the whole text is submitted with the
            // score.
            nameField = new TextField("Enter your name or RumbleX.com Player ID:", "", 120, TextField.ANY);
        }
        return nameField;
    }

    private Ticker getUploadTicker() {
        if (uploadTicker == null) {
            uploadTicker = new Ticker("Upload your score to RumbleX online high-score table, enter your name or Player ID. Log on to www.rumblex.com for more information...");
        }
        return uploadTicker;
    }

    private StringItem getPositionItem() {
        if (positionItem == null) {
            // Holds the values from the first call only. getTopScoreForm refreshes the shown text
            // by replacing item 1 instead.
            positionItem = new StringItem("Position " + (scorePosition + 1), String.valueOf(score));
        }
        return positionItem;
    }

    private TextField getNameInput() {
        if (nameInput == null) {
            // Maximum size of 10 matches the fixed name width stored in the score record.
            nameInput = new TextField("Name:", "", 10, TextField.ANY);
        }
        return nameInput;
    }

    private Form getSetupForm() {
        if (setupForm == null) {
            // Items are in the order shown on screen. The Exit and Ok commands are handled in
            // commandAction's setupForm case.
            setupForm = new Form(null, new Item[]{
                        getTitleItem(),
                        getPlayersGroup(),
                        getOptionsItem(),
                        getLivesGroup(),
                        getMinJumpGauge(),
                        getMaxJumpGauge(),
                        getRoundsGroup()
                    });
            setupForm.addCommand(getExitCommand());
            setupForm.addCommand(getOkCommand());
            setupForm.setCommandListener(this);
        }
        return setupForm;
    }

    private StringItem getTitleItem() {
        if (titleItem == null) {
            titleItem = new StringItem("Mobile Bungee", "game setup");
        }
        return titleItem;
    }

    private ChoiceGroup getPlayersGroup() {
        if (playersGroup == null) {
            playersGroup = new ChoiceGroup("No. Players", Choice.EXCLUSIVE, new String[]{
                        "One",
                        "Two",
                        "Three",
                        "Four"
                    }, new Image[]{
                        null,
                        null,
                        null,
                        null
                    });
            // Two players is selected first, so Ok without changes gives mode 2.
            playersGroup.setSelectedFlags(new boolean[]{
                false,
                true,
                false,
                false
            });
        }
        return playersGroup;
    }

    private StringItem getOptionsItem() {
        if (optionsItem == null) {
            optionsItem = new StringItem("Multi-Player Only!", "Options:");
        }
        return optionsItem;
    }

    private Gauge getMinJumpGauge() {
        if (minJumpGauge == null) {
            // Range 0 to 24, starting at 0, which maps to a minimum jump of 300 in commandAction.
            minJumpGauge = new Gauge("Min Jump Height", true, 24, 0);
        }
        return minJumpGauge;
    }

    private Gauge getMaxJumpGauge() {
        if (maxJumpGauge == null) {
            // Starts at the top value 24, which maps to a maximum jump of 1500.
            maxJumpGauge = new Gauge("Max Jump Height", true, 24, 24);
        }
        return maxJumpGauge;
    }

    private ChoiceGroup getRoundsGroup() {
        if (roundsGroup == null) {
            roundsGroup = new ChoiceGroup("Number of Rounds", Choice.EXCLUSIVE, new String[]{
                        "5",
                        "10",
                        "15",
                        "20",
                        "25"
                    }, new Image[]{
                        null,
                        null,
                        null,
                        null,
                        null
                    });
            roundsGroup.setSelectedFlags(new boolean[]{
                true,
                false,
                false,
                false,
                false
            });
        }
        return roundsGroup;
    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 1);
        }
        return okCommand;
    }

    private Command getExitCommand() {
        if (exitCommand == null) {
            // One instance is added to both the canvas and the setup form, and commandAction tells
            // the two apart by which displayable sent it.
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    private ChoiceGroup getLivesGroup() {
        if (livesGroup == null) {
            // Three choices map to 5, 10 or 15 lives through (index + 1) * 5 in commandAction.
            livesGroup = new ChoiceGroup("Lives", Choice.EXCLUSIVE, new String[]{
                        "5",
                        "10",
                        "15"
                    }, new Image[]{
                        null,
                        null,
                        null
                    });
            livesGroup.setSelectedFlags(new boolean[]{
                false,
                false,
                false
            });
        }
        return livesGroup;
    }

    private Command getUploadOkCommand() {
        if (uploadOkCommand == null) {
            // Separate from okCommand, though the label matches, because commandAction compares
            // command references per form.
            uploadOkCommand = new Command("Ok", Command.OK, 1);
        }
        return uploadOkCommand;
    }

    private Command getUploadExitCommand() {
        if (uploadExitCommand == null) {
            uploadExitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return uploadExitCommand;
    }
}
