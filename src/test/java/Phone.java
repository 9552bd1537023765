import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the phone's host does, and presses its keys
 * as a user would. The record store lives under target/home (surefire sets user.home there).
 */
public class Phone {

    static SkankyBungee midlet;
    static BungeeCanvas canvas;
    /** Every text drawn with font1 or font2 since the last clearScreen. */
    static final List<String> screen = new ArrayList<String>();
    /** What the host was asked to do: "vibrate 200", "sound start". */
    static final List<String> effects = new ArrayList<String>();
    private static int[] powerWave;
    private static int[] wobble;
    private static int pinned;

    /** Draws like the font it wraps and keeps each text. */
    static class ScreenFont extends BitmapFont {
        private final BitmapFont font;

        ScreenFont(BitmapFont font) {
            this.font = font;
            charWidth = font.charWidth;
            advance = font.advance;
        }

        public void drawText(String text, int x, int y, Graphics g) {
            synchronized (screen) {
                screen.add(text);
            }
            font.drawText(text, x, y, g);
        }
    }

    /** Starts the MIDlet afresh and waits for the menu. */
    static void start() throws Exception {
        launch();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
        powerWave = ints(canvas, "powerWave").clone();
        wobble = ints(canvas, "wobble").clone();
        SkankyBungee.font1 = new ScreenFont(SkankyBungee.font1);
        SkankyBungee.font2 = new ScreenFont(SkankyBungee.font2);
        // The host's device and the death sound, with what they are asked to do recorded.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[]{Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        record("vibrate " + a[0]);
                    }
                    return m.invoke(device, a);
                }));
        set(SkankyBungee.class, "deadPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[]{Player.class}, (p, m, a) -> {
                    if (m.getName().equals("start")) {
                        record("sound start");
                    }
                    return null;
                }));
    }

    /** Has the host start the MIDlet, after destroying a running one. */
    static void launch() throws Exception {
        if (midlet == null) {
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        } else if (MIDletBridge.getCurrentMIDlet() == midlet) {
            host().destroyApp(true);
        }
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "SkankyBungee"});
        midlet = (SkankyBungee) MIDletBridge.getCurrentMIDlet();
        canvas = (BungeeCanvas) get(midlet, "gameCanvas");
    }

    /** The menu with nothing to resume, the selection on "1P Game" and the canvas shown. */
    static void menu() throws Exception {
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            start();
        }
        Display.getDisplay(midlet).setCurrent(canvas);
        SkankyBungee.gameState = 1;
        SkankyBungee.resumeFlag = 0;
        canvas.menuIndex = 1;
        canvas.fireKey = 0;
        canvas.exitKey = 0;
        set(canvas, "powerWave", powerWave.clone());
        set(canvas, "wobble", wobble.clone());
        pause(250);
        SkankyBungee.gameState = 1;
        clearScreen();
        synchronized (effects) {
            effects.clear();
        }
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static void record(String effect) {
        synchronized (effects) {
            effects.add(effect);
        }
    }

    static boolean did(String effect) {
        synchronized (effects) {
            return effects.contains(effect);
        }
    }

    static void clearScreen() {
        synchronized (screen) {
            screen.clear();
        }
    }

    /** True once a text starting with start has been drawn since the last clearScreen. */
    static boolean shown(String start) {
        synchronized (screen) {
            for (String text : screen) {
                if (text.startsWith(start)) {
                    return true;
                }
            }
            return false;
        }
    }

    static void waitForText(String start) throws Exception {
        waitFor("\"" + start + "\" on screen", () -> shown(start));
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void fire() {
        press(Canvas.KEY_NUM5);
    }

    /** Moves the menu selection to index with the up and down keys, then fires. */
    static void choose(int index) throws Exception {
        while (canvas.menuIndex != index) {
            final int from = canvas.menuIndex;
            press(from < index ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            waitFor("the selection to move", () -> canvas.menuIndex != from);
        }
        fire();
    }

    /** Every power bar reading becomes power, so the next release gives a rope of 15 x power. */
    static void pinPower(int power) throws Exception {
        int[] wave = new int[25];
        java.util.Arrays.fill(wave, power);
        set(canvas, "powerWave", wave);
        set(canvas, "wobble", new int[25]);
        pinned = power;
    }

    /** Presses and releases fire once the power bar shows the pinned power. */
    static void release() throws Exception {
        waitFor("the pinned power", () -> SkankyBungee.gameState == 3 && BungeeCanvas.phase == 0
                && (Integer) get(canvas, "power") == pinned);
        fire();
    }

    /** The power that lets the toy fall to lowest, within the 7 a power step covers. */
    static int powerFor(int lowest) throws Exception {
        return ((Integer) get(canvas, "jumpHeight") - lowest) / 15;
    }

    /** From "Round N" or "Player N Get Ready!" to the power bar of the first jump. */
    static void toPowerBar() throws Exception {
        waitFor("the round", () -> SkankyBungee.gameState == 7 || SkankyBungee.gameState == 8);
        fire();
        waitFor("the power bar", () -> SkankyBungee.gameState == 3 && BungeeCanvas.phase == 0);
    }

    /** One jump at the pinned power, from the power bar to its result. */
    static void jump() throws Exception {
        release();
        waitFor("the jump result", () -> BungeeCanvas.phase == 2);
    }

    /**
     * A 1-player game from the menu to its game over, with score as the final score, and on to the
     * check for the top ten, which starts from the default table.
     */
    static void gameOverWithScore(int score) throws Exception {
        defaultScores();
        for (int i = 0; i < 10; i++) {
            SkankyBungee.highNames[i] = "Name" + i + "     ";
        }
        onePlayerPowerBar();
        ints(BungeeCanvas.class, "playerLives")[0] = 1;
        pinPower(100);
        jump();
        fire();
        waitFor("game over", () -> BungeeCanvas.phase == 5);
        BungeeCanvas.scores[0] = score;
        fire();
        waitFor("the menu", () -> SkankyBungee.gameState == 1);
    }

    /** Waits until the MIDlet's form in the field name is shown, and returns it. */
    static Form form(String name) throws Exception {
        waitFor(name, () -> get(midlet, name) != null && Display.getDisplay(midlet).getCurrent() == get(midlet, name));
        return (Form) get(midlet, name);
    }

    /** From the menu to the power bar of a 1-player game's first jump. */
    static void onePlayerPowerBar() throws Exception {
        choose(1);
        waitFor("1 player game", () -> SkankyBungee.gameState == 6);
        fire();
        toPowerBar();
    }

    /** The top-ten scores the MIDlet starts with before any are saved. */
    static void defaultScores() {
        System.arraycopy(new int[]{150000, 120000, 100000, 80000, 60000, 40000, 20000, 5000, 2500, 1000}, 0,
                SkankyBungee.highScores, 0, 10);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + SkankyBungee.gameState + ", phase "
                        + BungeeCanvas.phase + ")");
            }
            Thread.sleep(20);
        }
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static int[] ints(Object owner, String name) throws Exception {
        return (int[]) get(owner, name);
    }

    static Object call(Object owner, String name) throws Exception {
        Method m = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        assertTrue(!f.exists() || f.delete());
    }
}
