/*
 * Launches the game's MIDlet in a headless MicroEmulator inside the test JVM and lets tests play
 * it by handing key codes to the current screen. start runs once per JVM and must finish before
 * any other helper is called, because each one reads Ryl.display and Ryl.screen. Every key press
 * is followed by settle, so the screen's queued work and a repaint finish before a test looks at
 * state. The remaining helpers reach private fields and methods of the game's screens by
 * reflection, to read state or to put the hero somewhere directly.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator, headless, once a JVM, and plays it through keys.
final class Play {

    /**
     * Raw key codes passed to keyPressed; the soft keys are -21 and -22.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Shared by every test class in the JVM, so only the first class to call start launches the
     * emulator.
     */
    private static boolean started;

    /**
     * Synchronized so two classes cannot both launch it. The daemon thread does not keep the JVM
     * alive. The loop waits up to 60 seconds for the MIDlet to exist, the menu state to be 0 and
     * the game canvas to be current, and checks every 100 ms.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                        "--device", "org/microemu/device/default/ryl.xml", "game.Ryl"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Ryl) || GameCanvas.screenState != 0
                || Ryl.display.getCurrent() != Ryl.screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the splash never reached the main menu");
            }
            Thread.sleep(100);
        }
    }

    // Presses each key on whatever screen is current, as the phone's keypad would.
    static void press(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            // The current screen is looked up for each key, since a key can switch screens.
            // getMethod finds only public methods, so every screen that is pressed must declare
            // keyPressed public.
            Displayable current = Ryl.display.getCurrent();
            current.getClass().getMethod("keyPressed", new Class[] {int.class})
                    .invoke(current, new Object[] {codes[i]});
            settle();
        }
    }

    static void repeat(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    // Waits until the display has shown what was set current and painted what was asked.
    static void settle() throws Exception {
        // The runnable queued with callSerially runs after the events already queued, and its flag
        // covers a notify that arrives before the wait or a spurious wakeup. The wait gives up
        // after 10 seconds.
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Ryl.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        // A forced repaint serviced right away makes work done while painting happen before the
        // test asserts.
        Displayable current = Ryl.display.getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
            ((Canvas) current).serviceRepaints();
        }
    }

    // From wherever a test left the game, back to the main menu the way a player goes.
    static void mainMenu() throws Exception {
        // A battle or other screen is replaced by the game canvas, and battleActive is cleared
        // first. Then up to 60 steps press whatever leaves each state: no to the save question,
        // the right soft key in game or help, LEFT, FIRE on the options prompt, and FIRE for
        // dialogs and the remaining states.
        if (Ryl.display.getCurrent() != Ryl.screen) {
            GameCanvas.battleActive = false;
            Ryl.display.setCurrent(Ryl.screen);
            settle();
        }
        for (int i = 0; i < 60 && GameCanvas.screenState != 0; i++) {
            if (GameCanvas.screenState == 2 && is(Ryl.screen, "saveAsk")) {
                press(RIGHT, FIRE);
            } else if (GameCanvas.screenState == 2 || GameCanvas.screenState == GameCanvas.helpScreen) {
                press(SOFT_RIGHT);
            } else if (GameCanvas.screenState == GameCanvas.optionsScreen) {
                press(LEFT, FIRE);
            } else {
                press(FIRE);
            }
        }
    }

    // A new game from the main menu, its opening dialog read.
    static void newGame() throws Exception {
        mainMenu();
        // Four LEFTs rest the choice on new game; the first FIRE starts it, the second passes the
        // opening scene, and FIRE then closes dialogs, at most 50 times.
        repeat(LEFT, 4);
        press(FIRE, FIRE);
        for (int i = 0; i < 50 && is(Ryl.screen, "dialogOpen"); i++) {
            press(FIRE);
        }
    }

    // Puts the hero on a cell of a level, as a portal does.
    static void place(int level, int row, int col) throws Exception {
        // Loads the level's map through the private loadMap and sets the hero's pixels and offsets
        // so the hero sits 66 by 88 pixels into the view.
        GameCanvas.level = (byte) level;
        call(Ryl.screen, "loadMap", new Class[] {byte.class}, new Object[] {(byte) level});
        GameConfig.heroX = col * 22;
        GameConfig.heroY = row * 22;
        set(Ryl.screen, "offsetX", 66 - col * 22);
        GameCanvas.offsetY = 88 - row * 22;
        set(Ryl.screen, "viewTop", Math.max(row - 4, 0));
        set(Ryl.screen, "viewBottom", Math.min(row + 6, 37));
        set(Ryl.screen, "viewLeft", Math.max(col - 4, 0));
        set(Ryl.screen, "viewRight", Math.min(col + 5, 29));
        settle();
    }

    /**
     * Indexes the map by row, then column.
     */
    static byte tile(int row, int col) throws Exception {
        return ((byte[][]) get(Ryl.screen, "map"))[row][col];
    }

    static boolean is(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /**
     * get, set and call use getDeclared lookups on the runtime class alone, so members inherited
     * from a superclass are not found; setAccessible opens private ones.
     */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
