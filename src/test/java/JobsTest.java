/*
 * Plays the game MIDlet end to end inside the headless emulator that Phone sets up, one test per
 * feature, from the splash and menu through games, forms, settings, score saving and upload to the
 * host's lifecycle calls. Each test starts from the menu put back by toMenu, presses keys or fires
 * form commands through Phone's helpers, and polls the game's static and private fields, read by
 * reflection, until a condition holds or the wait times out. Drawn text is checked through the
 * fonts Phone wraps, and sound and vibration through the effects Phone records. All tests share
 * one running MIDlet and its static state; when a test ends the MIDlet, the next toMenu starts it
 * anew.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job of the game, played through the MIDlet as the host runs it.
 */
public class JobsTest extends Phone {

    /**
     * Runs before every test so none inherits a selection, a resume flag, a pinned power bar,
     * drawn text or recorded effects from the one before.
     */
    @Before
    public void toMenu() throws Exception {
        menu();
    }

    @Test
    public void startShowsTheSplashThenTheMenuWithEverythingLoaded() throws Exception {
        // launch rather than start, because start waits for the menu and the splash would be over
        // before it could be checked.
        launch();
        // State 9 is read straight after launch, while the splash is still up.
        assertEquals(9, SkankyBungee.gameState);
        long started = System.currentTimeMillis();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
        // If 50 frames take more than 4000 ms, the splash frames average more than 80 ms each.
        assertTrue("50 frames of splash", System.currentTimeMillis() - started > 4000);
        // The splash counter is back at zero once the menu is reached.
        assertEquals(0, SkankyBungee.splashFrames);

        for (Image image : new Image[]{SkankyBungee.groundImage, SkankyBungee.titleImage, SkankyBungee.gameOverImage,
            SkankyBungee.towerImages[2], SkankyBungee.towerImages[4], SkankyBungee.dustyIcon, SkankyBungee.bonusImage,
            SkankyBungee.menuIcon, SkankyBungee.powerBarImage, SkankyBungee.hintImage, SkankyBungee.tailImage,
            SkankyBungee.smileImage, SkankyBungee.treeBotImage, SkankyBungee.treeHouseImage, SkankyBungee.tree2Image,
            SkankyBungee.canopyImage, SkankyBungee.pawImage, SkankyBungee.towerRow2Image, SkankyBungee.towerRowLbImage}) {
            // Each image loaded at start must be present; of towerImages, only indexes 2 and 4 are
            // checked.
            assertNotNull(image);
        }
        for (Image[] images : new Image[][]{SkankyBungee.skankyImages, SkankyBungee.teeImages, SkankyBungee.fireImages,
            SkankyBungee.windmillImages, SkankyBungee.stinkyImages, SkankyBungee.birdImages}) {
            for (Image image : images) {
                assertNotNull(image);
            }
        }
        // The cell widths are the charWidth values the fonts were loaded with.
        assertEquals(6, SkankyBungee.font1.charWidth);
        assertEquals(8, SkankyBungee.font2.charWidth);
        // A high index being filled shows the cloud arrays were filled at least that far.
        assertNotNull(SkankyBungee.smallClouds[19]);
        assertNotNull(SkankyBungee.bigClouds[7]);
        assertFalse(SkankyBungee.storeFailed);
        // Exactly one record store exists after loading, and storing did not fail.
        assertEquals(1, RecordStore.listRecordStores().length);
        // Relaunches through start so the fonts are wrapped and the device and death sound are
        // recorded for the tests that follow; launch alone does neither.
        start();
    }

    @Test
    public void menuSelectionMovesAndTheBackgroundScrolls() throws Exception {
        // Copied into a local so the lambda can compare against it; the menu's background keeps
        // moving the camera.
        int y = SkankyBungee.camera.focus.y;
        waitFor("the background to scroll", () -> SkankyBungee.camera.focus.y != y);

        press(Canvas.KEY_NUM8);
        waitFor("down", () -> canvas.menuIndex == 2);
        // The UP game action moves the selection just as the number key 2 does.
        press(canvas.getKeyCode(Canvas.UP));
        waitFor("up", () -> canvas.menuIndex == 1);
        press(Canvas.KEY_NUM2);
        pause(300);
        // From index 1, up goes nowhere while resumeFlag is 0, because index 0 is Continue.
        assertEquals("no Continue without a game to resume", 1, canvas.menuIndex);

        // A resumable game makes index 0 reachable.
        SkankyBungee.resumeFlag = 1;
        press(Canvas.KEY_NUM2);
        waitFor("Continue", () -> canvas.menuIndex == 0);
        waitForText("Continue");
    }

    @Test
    public void onePlayerGameRunsRoundsUntilTheLivesAreGone() throws Exception {
        choose(1);
        waitForText("1 Player Game");
        waitForText("Press Fire");
        assertEquals(1, SkankyBungee.mode);
        // One entry per possible player; in a 1-player game only the first gets lives.
        assertArrayEquals(new int[]{5, 0, 0, 0}, ints(BungeeCanvas.class, "playerLives"));
        fire();
        // State 7 is the round screen shown after fire.
        waitFor("round 1", () -> SkankyBungee.gameState == 7);
        int height = (Integer) get(canvas, "jumpHeight");
        // 300 - 16 = 284 is not a multiple of 16, so the lowest height that passes is 288 and the
        // highest is 544.
        assertTrue(height >= 300 - 16 && height <= 550 && height % 16 == 0);
        waitForText("Round 1");
        waitForText("Jump  " + height + "cm");

        toPowerBar();
        // powerFor(100) gives a rope that lets the toy fall to about 100; with height 400 it is
        // (400 - 100) / 15 = 20, so a rope of 300.
        pinPower(powerFor(100));
        release();
        // One slot for each jumpState from 0 to 5, marked as each poll sees it.
        boolean[] seen = new boolean[6];
        boolean[] offScreen = new boolean[1];
        // Every poll projects the toy's height to the screen, so the check at 284 covers the whole
        // fall and not just the landing.
        waitFor("the landing", () -> {
            seen[(Integer) get(canvas, "jumpState")] = true;
            int y = SkankyBungee.camera.project(0, canvas.skankyY).y;
            offScreen[0] |= y < 0 || y > SkankyBungee.gameHeight;
            return BungeeCanvas.phase == 2;
        });
        // States 1, 2 and 3 all appearing means the toy bounced twice before landing.
        assertTrue("two bounces", seen[1] && seen[2] && seen[3]);
        assertFalse("the camera keeps the toy on screen", offScreen[0]);
        assertEquals(4, get(canvas, "jumpState"));
        // With skankyY 100 and height 400 the jump scores (200 - 70) × 400 = 52000.
        int points = (200 - (canvas.skankyY - 30)) * height;
        assertTrue(points > 0);
        assertEquals(points, ints(BungeeCanvas.class, "jumpScores")[0]);
        // The round's score also holds whatever birds were caught during the jump.
        assertEquals(points + (Integer) get(BungeeCanvas.class, "birdPoints"), BungeeCanvas.scores[0]);
        waitForText("J1: " + points);

        // A rope of 15 keeps the remaining jumps of the round short.
        pinPower(1);
        for (int j = 2; j <= 3; j++) {
            // Fire dismisses the previous jump's result before the next jump starts.
            fire();
            jump();
            waitForText("J" + j + ": ");
        }
        fire();
        waitFor("round 2", () -> SkankyBungee.gameState == 7 && (Integer) get(BungeeCanvas.class, "round") == 2);
        assertEquals(725, get(BungeeCanvas.class, "maxHeight"));

        toPowerBar();
        // A rope of 1500 is longer than any of these heights, and as the caught-toy test shows,
        // each such jump costs a life.
        pinPower(100);
        for (int lives = 4; lives >= 0; lives--) {
            jump();
            assertEquals(lives, ints(BungeeCanvas.class, "playerLives")[0]);
            fire();
            if (lives > 0) {
                // Either a new round begins and the state leaves 3, or the next jump's power bar
                // comes up in the same round.
                waitFor("the next jump", () -> SkankyBungee.gameState != 3 || BungeeCanvas.phase == 0);
                if (SkankyBungee.gameState != 3) {
                    toPowerBar();
                }
            }
        }
        // Phase 5 is game over, reached once the fifth life is gone.
        waitFor("game over", () -> BungeeCanvas.phase == 5);
        waitForText("Final Score " + BungeeCanvas.scores[0]);
    }

    @Test
    public void birdsCaughtByATapScoreWithTheCombo() throws Exception {
        onePlayerPowerBar();
        // Setting the combo to 2 makes each bird worth 5000 × 4 times its catch number in the
        // series below.
        ints(BungeeCanvas.class, "combos")[0] = 2;
        // Falling to about 50 takes the toy below the column of birds placed beside it.
        pinPower(powerFor(50));
        release();
        int top = (Integer) get(canvas, "jumpHeight");
        // The birds are placed only once the toy is 40 below the top, so it is already on its way
        // down.
        waitFor("the fall", () -> canvas.skankyY < top - 40);
        int catches = (Integer) get(canvas, "birdCatches");
        int points = (Integer) get(BungeeCanvas.class, "birdPoints");
        int score = BungeeCanvas.scores[0];
        // A column of birds to the left of the toy, out of its reach but for a tap to the left.
        int x = (Integer) get(canvas, "skankyX") + canvas.xOffset - 30;
        int y = canvas.skankyY;
        // Fifteen birds from 5 to 75 below the toy's height, all 30 to its left.
        for (int i = 0; i < 15; i++) {
            ints(BungeeCanvas.class, "birdX")[i] = x;
            ints(BungeeCanvas.class, "birdY")[i] = y - 5 - 5 * i;
        }
        // Key 4 is the tap to the left that reaches the column.
        press(Canvas.KEY_NUM4);
        waitFor("a catch", () -> (Integer) get(canvas, "birdCatches") > catches);
        // Several birds may be caught in a row, each showing its number anew; it floats up between catches.
        int[] seen = {(Integer) get(canvas, "bonusY"), (Integer) get(canvas, "birdCatches")};
        // True only when two polls see the same catch and the number higher the second time.
        waitFor("the number to float up", () -> {
            int shownY = (Integer) get(canvas, "bonusY");
            int c = (Integer) get(canvas, "birdCatches");
            boolean up = c == seen[1] && shownY < seen[0];
            seen[0] = shownY;
            seen[1] = c;
            return up;
        });
        waitFor("the number to go", () -> !(Boolean) get(canvas, "showingBonus"));
        int n = (Integer) get(canvas, "birdCatches");
        int added = (Integer) get(BungeeCanvas.class, "birdPoints") - points;
        // The k-th catch is worth 5000 × 4 × k, so catches 1 to n add 20000 × (n(n+1)/2) less what
        // was already counted; from 0 catches to 3 that is 20000 × 6 = 120000.
        assertEquals(5000 * 4 * (n * (n + 1) / 2 - catches * (catches + 1) / 2), added);
        assertEquals(score + added, BungeeCanvas.scores[0]);
        // With n = 3 the last number drawn is 60000.
        assertTrue("the last catch's number was shown", shown(String.valueOf(5000 * 4 * n)));
    }

    @Test
    public void threePerfectJumpsRaiseTheComboAndGiveATShirtThatSavesALife() throws Exception {
        onePlayerPowerBar();
        int height = (Integer) get(canvas, "jumpHeight");
        // Each of the three jumps ends at exactly 50, a perfect jump, raising the combo by one.
        for (int combo = 1; combo <= 3; combo++) {
            pinPower(powerFor(50));
            jump();
            assertEquals(1, get(canvas, "perfectJump"));
            assertEquals(50, canvas.skankyY);
            assertEquals(combo, ints(BungeeCanvas.class, "combos")[0]);
            // 200 - (50 - 30) gives the 180; with height 400 and combo 2 the jump scores 180 × 400
            // × 4 = 288000.
            assertEquals(180 * height * (1 << combo), ints(BungeeCanvas.class, "jumpScores")[combo - 1]);
            // The multiplier is drawn as x2, x4 and x8 in turn.
            waitForText("x" + (1 << combo));
            fire();
        }
        assertEquals(1, ints(BungeeCanvas.class, "hasTeeShirt")[0]);

        toPowerBar();
        pinPower(100);
        jump();
        // The toy is caught, state 5, yet the lives stay at 5.
        assertEquals(5, get(canvas, "jumpState"));
        assertEquals("the T-shirt keeps the life", 5, ints(BungeeCanvas.class, "playerLives")[0]);
        fire();
        waitFor("the next jump", () -> BungeeCanvas.phase == 0);
        // One caught jump uses up the T-shirt.
        assertEquals("the T-shirt is used up", 0, ints(BungeeCanvas.class, "hasTeeShirt")[0]);
    }

    @Test
    public void caughtToyLosesALifeWithSoundAndVibration() throws Exception {
        onePlayerPowerBar();
        // A rope of 1500 carries the toy below the ground, where it is caught.
        pinPower(100);
        release();
        int[] stinky = new int[1];
        waitFor("the catch", () -> {
            // Keeps the highest Stinky frame seen, since the frame can change between polls.
            stinky[0] = Math.max(stinky[0], (Integer) get(canvas, "stinkyFrame"));
            return BungeeCanvas.phase == 2;
        });
        assertEquals(5, get(canvas, "jumpState"));
        assertEquals(25, canvas.skankyY);
        assertEquals(4, ints(BungeeCanvas.class, "playerLives")[0]);
        // The assignment keeps tracking the highest frame while waiting for it to reach 2.
        waitFor("Stinky to rise", () -> (stinky[0] = Math.max(stinky[0], (Integer) get(canvas, "stinkyFrame"))) == 2);
        // Both effects come through the proxies Phone's start put in place.
        assertTrue(did("sound start"));
        assertTrue(did("vibrate 200"));
        // Any one of the four caught messages passes.
        waitFor("the caught message", () -> shown("Stinky got you!") || shown("That's gotta hurt.")
                || shown("You're cat-food!") || shown("The fur is flying!"));
    }

    @Test
    public void quickStartTwoPlayersAlternateAndTheWinnerIsNamed() throws Exception {
        // Index 2 starts a two-player game with the default settings shown below.
        choose(2);
        waitForText("2 Player Game");
        waitForText("Min Height: 300");
        waitForText("Max Height: 1200");
        waitForText("Rounds: 5");
        waitForText("Lives: 5");
        assertArrayEquals(new int[]{5, 5, 0, 0}, ints(BungeeCanvas.class, "playerLives"));
        fire();
        toPowerBar();
        int height = (Integer) get(canvas, "jumpHeight");
        // Unlike the one-player round, the height here reaches up to 1200 and is not checked for
        // steps of 16.
        assertTrue(height >= 300 && height < 1200);
        set(BungeeCanvas.class, "round", 5);

        // Short jumps let player 1's three jumps pass quickly.
        pinPower(1);
        for (int j = 1; j <= 3; j++) {
            jump();
            fire();
        }
        // State 8 is the Get Ready screen before player 2's turn.
        waitFor("player 2", () -> SkankyBungee.gameState == 8);
        assertEquals(2, get(BungeeCanvas.class, "player"));
        waitForText("Get Ready!");
        toPowerBar();
        // A full drop gives player 2 a score above zero, checked straight after the jump.
        pinPower(powerFor(100));
        jump();
        assertTrue(BungeeCanvas.scores[1] > 0);
        fire();
        pinPower(1);
        for (int j = 2; j <= 3; j++) {
            jump();
            fire();
        }
        // The last turn ends on the results.
        waitFor("the end of the last round", () -> SkankyBungee.gameState == 3 && BungeeCanvas.phase == 5);
        int[] scores = BungeeCanvas.scores;
        waitForText("P1 " + scores[0]);
        waitForText("P2 " + scores[1]);
        // A tie names player 1, as only a higher player 2 score names player 2.
        waitForText("Player " + (scores[1] > scores[0] ? 2 : 1) + " wins!");
    }

    @Test
    public void customGameStartsFromTheSetupFormAndExitReturns() throws Exception {
        choose(3);
        // Waits until the setup form is the shown screen before its choices are set.
        Form form = form("setupForm");
        ((ChoiceGroup) get(midlet, "playersGroup")).setSelectedIndex(2, true);
        ((ChoiceGroup) get(midlet, "livesGroup")).setSelectedIndex(1, true);
        ((ChoiceGroup) get(midlet, "roundsGroup")).setSelectedIndex(3, true);
        ((Gauge) get(midlet, "minJumpGauge")).setValue(4);
        ((Gauge) get(midlet, "maxJumpGauge")).setValue(10);
        // Sends the form's OK command straight to the MIDlet, as the host would on the soft key.
        midlet.commandAction((Command) get(midlet, "okCommand"), form);

        // The game goes to state 6, the game's start screen, with the form's choices in place.
        assertEquals(6, SkankyBungee.gameState);
        assertEquals(3, SkankyBungee.mode);
        assertEquals(500, SkankyBungee.minJump);
        assertEquals(800, SkankyBungee.maxJump);
        assertEquals(20, SkankyBungee.rounds);
        assertEquals(10, SkankyBungee.lives);
        // Three players each get the 10 lives chosen; the fourth slot stays 0.
        assertArrayEquals(new int[]{10, 10, 10, 0}, ints(BungeeCanvas.class, "playerLives"));
        waitForText("3 Player Game");

        // Back to the menu to open the form a second time for Exit.
        menu();
        choose(3);
        form("setupForm");
        midlet.commandAction((Command) get(midlet, "exitCommand"), form);
        // Exit from the form returns to state 1 at once; the canvas shows a moment later.
        assertEquals(1, SkankyBungee.gameState);
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == canvas);
    }

    @Test
    public void helpTurnsFourPagesAndRunsThePowerBarDemo() throws Exception {
        choose(4);
        waitFor("help", () -> SkankyBungee.gameState == 11);
        // The first page ends with its number, 1/4.
        waitForText("Press Fire!          1/4");
        fire();
        waitFor("page 2", () -> canvas.help == 1);
        waitForText("Help:");
        int power = (Integer) get(canvas, "power");
        // The demo power bar on page 2 moves by itself before any fire.
        waitFor("the demo bar to move", () -> (Integer) get(canvas, "power") != power);
        // The first fire may set the demo bar; the page turns on a fire after that.
        while (canvas.help == 1) {
            fire();
            // Gives the game loop time to act on the fire before the page is checked again.
            pause(300);
        }
        waitForText("Press Fire!          3/4");
        fire();
        waitForText("Have fun!            4/4");
        fire();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
        // By Camera.project, point (0, focus.y) lands on row gameHeight + offsetY, so this holds
        // only once the offset is 0.
        waitFor("the view without the pages' shift",
                () -> SkankyBungee.camera.project(0, SkankyBungee.camera.focus.y).y == SkankyBungee.gameHeight);
    }

    @Test
    public void highScoresShowTheTableUntilFire() throws Exception {
        choose(5);
        waitFor("high scores", () -> SkankyBungee.gameState == 10);
        // First and last rows of the ten-entry table are drawn.
        waitForText(SkankyBungee.highNames[0]);
        waitForText(SkankyBungee.highNames[9]);
        waitForText(String.valueOf(SkankyBungee.highScores[9]));
        fire();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
    }

    @Test
    public void creditsShowUntilFire() throws Exception {
        choose(6);
        // State 12 is the credits screen.
        waitFor("credits", () -> SkankyBungee.gameState == 12);
        waitForText("Credits:");
        waitForText("Copyright 2006");
        fire();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
    }

    @Test
    public void soundAndVibrateToggleTheirLabelAndEffect() throws Exception {
        choose(7);
        // Choosing item 7 flips sound off and changes its label.
        waitFor("Sound:OFF", () -> canvas.menuItems[7].equals("Sound:OFF"));
        // With sound off the death sound does not start, but vibration still does.
        SkankyBungee.playDeathSound();
        assertFalse(did("sound start"));
        assertTrue(did("vibrate 200"));
        // Fire on the same item flips it back on.
        fire();
        waitFor("Sound:ON", () -> canvas.menuItems[7].equals("Sound:ON"));

        choose(8);
        waitFor("Vibrate:OFF", () -> canvas.menuItems[8].equals("Vibrate:OFF"));
        // Cleared so the vibration recorded above is not counted again.
        effects.clear();
        SkankyBungee.playDeathSound();
        assertTrue(did("sound start"));
        assertFalse(did("vibrate 200"));
        fire();
        waitFor("Vibrate:ON", () -> canvas.menuItems[8].equals("Vibrate:ON"));

        // A phone that plays neither clip still vibrates.
        Object player = get(SkankyBungee.class, "deadPlayer");
        set(SkankyBungee.class, "deadPlayer", null);
        effects.clear();
        SkankyBungee.playDeathSound();
        set(SkankyBungee.class, "deadPlayer", player);
        assertTrue(did("vibrate 200"));
    }

    @Test
    public void pauseDuringAGameOffersContinueWhichResumesIt() throws Exception {
        onePlayerPowerBar();
        pinPower(powerFor(100));
        release();
        waitFor("the fall", () -> BungeeCanvas.phase == 1);
        // The pound key during a fall returns to the menu with the game kept for Continue.
        press(Canvas.KEY_POUND);
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
        assertEquals(1, SkankyBungee.resumeFlag);
        assertEquals(0, canvas.menuIndex);
        // Pausing lands the jump straight away.
        assertEquals("the jump lands at once", 2, BungeeCanvas.phase);
        waitForText("Continue");
        fire();
        waitFor("the game", () -> SkankyBungee.gameState == 3);
        // Resuming clears the flag, so Continue is no longer offered.
        assertEquals(0, SkankyBungee.resumeFlag);

        // The canvas's Exit command, pressed through the host, pauses the same way.
        fire();
        // Fire dismisses the jump result and brings up the next power bar.
        waitFor("the next jump", () -> BungeeCanvas.phase == 0);
        // The command goes through the host's display access, the path a device's soft key takes.
        host().getDisplayAccess().commandAction((Command) get(midlet, "exitCommand"), canvas);
        assertEquals(1, SkankyBungee.gameState);
        assertEquals(1, SkankyBungee.resumeFlag);
        // Fire from the menu goes back into the game at the power bar.
        fire();
        waitFor("the power bar again", () -> SkankyBungee.gameState == 3 && BungeeCanvas.phase == 0);
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        // Index 9 is Exit.
        choose(9);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Ending the MIDlet also clears its game loop thread.
        assertEquals(null, get(midlet, "gameThread"));

        start();
        // The pound key on the menu, with no game running, also ends the MIDlet.
        press(Canvas.KEY_POUND);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void newHighScoreIsNamedSavedAndKeptAfterARestart() throws Exception {
        // 90000 falls between 100000 and 80000 in the default table, so it takes index 3, shown as
        // Position 4.
        gameOverWithScore(90000);
        Form form = form("topScoreForm");
        assertEquals("Position 4", ((StringItem) form.get(1)).getLabel());
        ((TextField) get(midlet, "nameInput")).setString("Ann");
        ((ChoiceGroup) get(midlet, "uploadGroup")).setSelectedIndex(0, false);
        midlet.commandAction((Command) get(midlet, "topScoreOkCommand"), form);

        assertEquals(1, SkankyBungee.gameState);
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == canvas);
        assertEquals(90000, SkankyBungee.highScores[3]);
        // Names are kept padded to 10 characters, "Ann" plus seven spaces.
        assertEquals("Ann       ", SkankyBungee.highNames[3]);
        // The old fourth score moves down one place.
        assertEquals(80000, SkankyBungee.highScores[4]);

        // Wiping the entry in memory means the values read after start can only come from the
        // record store.
        SkankyBungee.highScores[3] = 0;
        SkankyBungee.highNames[3] = "";
        // The store survives this relaunch, because launch deletes the emulator's home only when
        // no MIDlet has run yet.
        start();
        assertEquals(90000, SkankyBungee.highScores[3]);
        assertEquals("Ann       ", SkankyBungee.highNames[3]);
        assertEquals(80000, SkankyBungee.highScores[4]);
    }

    @Test
    public void uploadSendsNameAndScoreToTheScoreServer() throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is then closed and handed to the stub
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub server as a single-file Java program on the same JVM as the tests.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // A Vector, since the reader thread adds lines while the test thread reads them.
        List<String> printed = new Vector<String>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    printed.add(line);
                }
            } catch (IOException ex) {
            }
        });
        // A daemon thread does not keep the test JVM running once the server's output stops.
        reader.setDaemon(true);
        reader.start();
        Form uploadForm;
        try {
            // The server's first printed line is the sign it is ready.
            waitFor("the score server", () -> printed.size() == 1);
            // Points the upload at the stub server on the chosen port.
            System.setProperty("score.server", "http://localhost:" + port + "/score");
            gameOverWithScore(90000);
            Form form = form("topScoreForm");
            ((ChoiceGroup) get(midlet, "uploadGroup")).setSelectedIndex(0, true);
            midlet.commandAction((Command) get(midlet, "topScoreOkCommand"), form);
            uploadForm = form("uploadForm");

            ((TextField) get(midlet, "nameField")).setString("Uploader");
            midlet.commandAction((Command) get(midlet, "uploadOkCommand"), uploadForm);
            // The second line printed is the request the game sent.
            waitFor("the server to print the score", () -> printed.size() == 2);
            assertTrue(printed.get(1), printed.get(1).contains("name=Uploader"));
            assertTrue(printed.get(1), printed.get(1).contains("score=90000"));
            waitFor("the menu", () -> SkankyBungee.gameState == 1);

            // Shows the upload form again to check that Exit sends nothing.
            Display.getDisplay(midlet).setCurrent(uploadForm);
            midlet.commandAction((Command) get(midlet, "uploadExitCommand"), uploadForm);
            assertEquals(1, SkankyBungee.gameState);
            waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == canvas);
            // Leaves time for any request to arrive before counting the lines.
            pause(500);
            assertEquals("Exit sends nothing", 2, printed.size());
        } finally {
            // Stops the server in finally so a failed assertion does not leave the process
            // running.
            server.destroy();
            server.waitFor();
        }

        // With no server the upload still ends, and the menu comes back.
        ScoreService service = (ScoreService) get(SkankyBungee.class, "scoreService");
        Display.getDisplay(midlet).setCurrent(uploadForm);
        midlet.commandAction((Command) get(midlet, "uploadOkCommand"), uploadForm);
        // With the server gone, the upload still ends with uploadDone set and the menu back.
        waitFor("the menu", () -> service.uploadDone && SkankyBungee.gameState == 1);
    }

    @Test
    public void hostPausesResumesResizesAndDestroys() throws Exception {
        // Pausing through the host stops the game loop and clears its thread.
        host().pauseApp();
        waitFor("the loop to stop", () -> get(midlet, "gameThread") == null);
        pause(300);
        int y = SkankyBungee.camera.focus.y;
        pause(300);
        // The camera does not move while paused, so no frames are drawn.
        assertEquals("no frames while paused", y, SkankyBungee.camera.focus.y);

        host().startApp();
        waitFor("frames again", () -> SkankyBungee.camera.focus.y != y);
        // Resuming keeps the same canvas object.
        assertSame(canvas, get(midlet, "gameCanvas"));

        host().pauseApp();
        host().startApp();
        pause(500);
        int loops = 0;
        // Counts the threads whose stacks are inside SkankyBungee.run, the game loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("SkankyBungee") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        // A pause and resume in quick succession must not leave a second loop running.
        assertEquals("one game loop after a quick pause and resume", 1, loops);

        // A size change rebuilds the drawing buffer at the new size.
        canvas.sizeChanged(120, 160);
        Image buffer = (Image) get(canvas, "buffer");
        assertEquals(120, buffer.getWidth());
        assertEquals(160, buffer.getHeight());

        // Destroying clears the loop thread before the MIDlet ends.
        host().destroyApp(true);
        assertEquals(null, get(midlet, "gameThread"));
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
