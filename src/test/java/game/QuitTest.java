/*
 * Moves the main menu choice to its last item, fires, and polls for up to five seconds until the
 * emulator no longer runs this MIDlet; four RIGHTs reach item 4 from any start, since the choice
 * stops there.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        repeat(RIGHT, 4);
        Ryl.screen.keyPressed(FIRE);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof Ryl; i++) {
            Thread.sleep(100);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Ryl);
    }
}
