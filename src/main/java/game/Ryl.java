/*
 * MIDlet entry point: on start it shows one shared game canvas on the display, and other code can
 * end the application through the static shutdown.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ryl extends MIDlet {

    private static Ryl instance;
    public static Display display;
    public static GameCanvas screen = new GameCanvas();
    static String infoText;

    public Ryl() {
        // Kept so the static shutdown can reach the running MIDlet.
        instance = this;
        display = Display.getDisplay(instance);
    }

    public void startApp() {
        display.setCurrent(screen);
        infoText = "  GAMECO \u4e92\u8054\u7f51\u5728\u7ebf\u96c6\u56e2 \u660e\u65e5\u5728\u7ebf \u4eca\u65e5\u518d\u73b0 www.gameco.example \u5ba2\u670d\u7535\u8bdd\uff1a000-00000000support@gameco.example";
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Runs only once per instance, since it clears the stored reference after signalling
     * destruction.
     */
    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
