/*
 * Drives the MIDlet and the game canvas from the test side: fields are read and written and
 * private methods called by name through helpers inherited from Phone, then the resulting state is
 * asserted. Each test starts from the menu and sets shared static state (mode, phase, gameState,
 * scores) itself, so tests do not depend on one another's leftovers. The height-gauge test
 * restores gameHeight and restarts the app in a finally block so later tests see the normal
 * screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules the jobs rest on: the custom setup, the power bar, scoring, game over and the top ten.
 */
public class RulesTest extends Phone {

    @Before
    public void toMenu() throws Exception {
        menu();
    }

    /**
     * Mimics pressing OK on the setup form after moving both gauges; the asserts then read the
     * static limits that OK computed.
     */
    private void setup(int min, int max) throws Exception {
        ((Gauge) get(midlet, "minJumpGauge")).setValue(min);
        ((Gauge) get(midlet, "maxJumpGauge")).setValue(max);
        midlet.commandAction((Command) get(midlet, "okCommand"), (Form) get(midlet, "setupForm"));
    }

    @Test
    public void customSetupSwapsCapsAndWidensTheJumpRange() throws Exception {
        choose(3);
        form("setupForm");
        // The asserted values fit 300 plus 50 per gauge step: 0 gives 300, 24 gives 1500, and the
        // inverted pair is swapped.
        setup(24, 0);
        assertEquals("inverted are swapped", 300, SkankyBungee.minJump);
        assertEquals(1500, SkankyBungee.maxJump);
        // Step 22 would give 1400, only 100 below the 1500 maximum, so the minimum falls to 1250
        // to keep a 250 gap.
        setup(22, 24);
        assertEquals("min is capped", 1250, SkankyBungee.minJump);
        assertEquals(1500, SkankyBungee.maxJump);
        // Step 5 would give 550, too close to 500, so here the maximum rises to 750 instead of the
        // minimum moving.
        setup(4, 5);
        assertEquals(500, SkankyBungee.minJump);
        assertEquals("a gap of 250", 750, SkankyBungee.maxJump);

        ((ChoiceGroup) get(midlet, "playersGroup")).setSelectedIndex(3, true);
        ((ChoiceGroup) get(midlet, "roundsGroup")).setSelectedIndex(4, true);
        ((ChoiceGroup) get(midlet, "livesGroup")).setSelectedIndex(2, true);
        // Choice indexes 3, 4 and 2 read back as mode 4, 25 rounds and 15 lives, and every
        // player's lives start at that count.
        setup(0, 24);
        assertEquals(4, SkankyBungee.mode);
        assertEquals(25, SkankyBungee.rounds);
        assertEquals(15, SkankyBungee.lives);
        assertArrayEquals(new int[]{15, 15, 15, 15}, ints(BungeeCanvas.class, "playerLives"));
    }

    /**
     * updatePowerBar is entered with powerState 1 and must leave it at 2, turning the stored power
     * into rope values.
     */
    private void release(int height, int power) throws Exception {
        set(canvas, "jumpHeight", height);
        set(canvas, "power", power);
        set(canvas, "powerState", 1);
        call(canvas, "updatePowerBar");
        assertEquals(2, get(canvas, "powerState"));
    }

    private void assertRope(int bar, int rope, int lowest) throws Exception {
        // barLength, ropeLength and lowestY are checked together because lowestY is derived from
        // the rope.
        assertEquals(bar, get(canvas, "barLength"));
        assertEquals(rope, get(canvas, "ropeLength"));
        assertEquals(lowest, get(canvas, "lowestY"));
    }

    @Test
    public void powerBarReleaseSetsTheRopeAndSnapsNearMissesToPerfect() throws Exception {
        SkankyBungee.mode = 1;
        canvas.startNewGame();
        release(805, 52);
        // In each case lowestY equals jumpHeight minus ropeLength (805-755=50, 801-735=66,
        // 800-15=785, 789-765=24), and the bar is power times ten with 10 at zero power.
        assertRope(520, 755, 50);
        release(801, 49);
        assertRope(490, 735, 66);
        release(800, 0);
        assertRope(10, 15, 785);
        release(789, 51);
        assertRope(510, 765, 24);

        // lowestY is still 24 from the last release, below 40, so the landing is a catch:
        // jumpState 5 and one life lost, 5 to 4.
        BungeeCanvas.phase = 1;
        canvas.landJump();
        assertEquals("caught under 40", 5, get(canvas, "jumpState"));
        assertEquals(25, canvas.skankyY);
        assertEquals(4, ints(BungeeCanvas.class, "playerLives")[0]);
    }

    /** Lands the toy at lowest from a tree of height 800 and returns the jump's score. */
    private int land(int lowest) throws Exception {
        set(canvas, "jumpHeight", 800);
        set(canvas, "lowestY", lowest);
        BungeeCanvas.phase = 1;
        canvas.landJump();
        return ints(BungeeCanvas.class, "jumpScores")[0];
    }

    @Test
    public void scoringFollowsHeightComboAndTShirt() throws Exception {
        SkankyBungee.mode = 1;
        canvas.startNewGame();
        int[] combos = ints(BungeeCanvas.class, "combos");
        int[] lives = ints(BungeeCanvas.class, "playerLives");
        int[] shirts = ints(BungeeCanvas.class, "hasTeeShirt");

        // The figures fit (230 - lowest) times height: 230 scores 0, 229 gives 1 x 800, and 50
        // gives 180 x 800 before any combo.
        assertEquals(0, land(230));
        assertEquals(800, land(229));
        assertEquals(0, combos[0]);

        // A landing at 50 raises the combo from 0 to 1 and multiplies the score by 2 to that
        // power.
        assertEquals("perfect doubles", 180 * 800 * 2, land(50));
        assertEquals(1, combos[0]);
        land(229);
        assertEquals("a landing above 50 ends the combo", 0, combos[0]);

        combos[0] = 10;
        // 1024 is 2 to the 10th, and the combo stays at 10 instead of rising.
        assertEquals("the combo stops at x1024", 180 * 800 * 1024, land(50));
        assertEquals(10, combos[0]);

        combos[0] = 2;
        // Combo 2 plus this perfect landing makes three in a row and sets the T-shirt flag.
        land(50);
        assertEquals("three in a row", 1, shirts[0]);
        assertEquals(0, land(24));
        assertEquals(5, get(canvas, "jumpState"));
        assertEquals("the T-shirt keeps the life", 5, lives[0]);
        shirts[0] = 0;
        // With the shirt cleared, the same catch at 24 costs a life.
        land(24);
        assertEquals(4, lives[0]);
    }

    @Test
    public void heightGaugeWorksOnAScreenTallerThanTheTree() throws Exception {
        // The app is paused and given time to stop before gameHeight is changed, so the canvas is
        // not drawing while the scale is recomputed.
        host().pauseApp();
        pause(300);
        int height = SkankyBungee.gameHeight;
        SkankyBungee.gameHeight = 320;
        set(canvas, "jumpHeight", 304);
        try {
            call(canvas, "computeScale");
            call(canvas, "updateScreenMarks");
            assertEquals(120, get(canvas, "barTop"));
        } finally {
            SkankyBungee.gameHeight = height;
            host().startApp();
        }
    }

    /** Ends player 1's third jump with the given lives left and waits for what comes next. */
    private void endTurn(int[] lives) throws Exception {
        // Player 1's last jump is marked finished, then fire() lets the game loop move on until
        // either a turn change (gameState 8) or game over (phase 5) shows.
        System.arraycopy(lives, 0, ints(BungeeCanvas.class, "playerLives"), 0, 4);
        set(BungeeCanvas.class, "player", 1);
        set(BungeeCanvas.class, "jumpNumber", 3);
        set(canvas, "jumpState", 4);
        set(canvas, "powerState", 2);
        BungeeCanvas.phase = 2;
        SkankyBungee.gameState = 3;
        fire();
        waitFor("the turn to end", () -> BungeeCanvas.phase == 5 || SkankyBungee.gameState == 8 && BungeeCanvas.phase == 0);
    }

    @Test
    public void gameIsOverOnlyWhenEveryLifeIsGone() throws Exception {
        SkankyBungee.mode = 3;
        SkankyBungee.lives = 5;
        SkankyBungee.rounds = 5;
        SkankyBungee.minJump = 300;
        SkankyBungee.maxJump = 1200;
        canvas.startNewGame();

        // Player 2 still has lives, so play passes to player 2.
        endTurn(new int[]{0, 3, 0, 0});
        assertEquals(8, SkankyBungee.gameState);
        assertEquals(2, get(BungeeCanvas.class, "player"));

        // Player 2 has none, so player 3 is next.
        endTurn(new int[]{2, 0, 3, 0});
        assertEquals(8, SkankyBungee.gameState);
        assertEquals("a player with no lives is skipped", 3, get(BungeeCanvas.class, "player"));

        // With every count at 0 the game ends: gameState stays 3 and phase becomes 5.
        endTurn(new int[]{0, 0, 0, 0});
        assertEquals(3, SkankyBungee.gameState);
        assertEquals(5, BungeeCanvas.phase);
    }

    @Test
    public void topTenKeepsItsOrderAndItsFixedRecord() throws Exception {
        defaultScores();
        SkankyBungee.mode = 1;
        BungeeCanvas.scores[0] = 80000;
        canvas.quitRequested = true;
        Form form = form("topScoreForm");
        // 80000 ties the default entry at index 3, so the new score takes index 4 below it.
        assertEquals("an equal score goes below", 4, get(midlet, "scorePosition"));
        ((TextField) get(midlet, "nameInput")).setString("Abcdefghij");
        ((ChoiceGroup) get(midlet, "uploadGroup")).setSelectedIndex(0, false);
        midlet.commandAction((Command) get(midlet, "topScoreOkCommand"), form);

        assertArrayEquals(new int[]{150000, 120000, 100000, 80000, 80000, 60000, 40000, 20000, 5000, 2500},
                SkankyBungee.highScores);
        assertEquals("Abcdefghij", SkankyBungee.highNames[4]);
        RecordStore store = RecordStore.openRecordStore("skankybungee", false);
        byte[] record = store.getRecord(1);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // The 140 bytes fit ten 4-byte scores followed by ten 10-byte names: score 4 sits at 16 as
        // big-endian 80000 (0x00013880), and name 4 at 40+4*10=80.
        assertEquals(140, record.length);
        assertArrayEquals(new byte[]{0, 1, 0x38, (byte) 0x80}, java.util.Arrays.copyOfRange(record, 16, 20));
        assertEquals("Abcdefghij", new String(record, 80, 10));

        // 2500 only ties the tenth score, so position 10 means it misses the table and the canvas
        // stays shown.
        BungeeCanvas.scores[0] = 2500;
        canvas.quitRequested = true;
        waitFor("the check", () -> !canvas.quitRequested);
        assertEquals("not above the tenth", 10, get(midlet, "scorePosition"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }
}
