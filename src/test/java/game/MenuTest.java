/*
 * Covers the main menu and its screens: the splash, moving the choice, music on and off, help with
 * the text wrapper, new game, the in-game back prompt and continue with no record. menuItem
 * returns to the main menu, presses LEFT four times so the choice rests on item 0, and then moves
 * right to the requested item. The wrapper test reads TextWrapper's private lineStarts array,
 * which holds one more entry than there are lines, so entry i+1 ends line i.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.*;

import com.zalranor.bj.midp.util.TextWrapper;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    private static void menuItem(int index) throws Exception {
        mainMenu();
        repeat(LEFT, 4);
        repeat(RIGHT, index);
    }

    @Test
    public void theSplashShowsThreeLogosThenTheMainMenu() throws Exception {
        // Once the menu shows, the splash has run at least 45 frames and loaded all three logos.
        assertTrue(Ryl.screen.splashFrame >= 45);
        assertNotNull(Ryl.screen.logoMain);
        assertNotNull(Ryl.screen.logoSmall);
        assertNotNull(Ryl.screen.logoThird);
        assertEquals(0, GameCanvas.screenState);
        assertSame(Ryl.screen, Ryl.display.getCurrent());
    }

    @Test
    public void leftAndRightMoveTheMainMenuChoiceWithinItsFiveItems() throws Exception {
        menuItem(0);
        // The choice stops at item 0 and item 4, and moving it never leaves the menu state 0.
        press(LEFT);
        assertEquals(0, number(Ryl.screen, "menuIndex"));
        press(RIGHT, RIGHT);
        assertEquals(2, number(Ryl.screen, "menuIndex"));
        repeat(RIGHT, 5);
        assertEquals(4, number(Ryl.screen, "menuIndex"));
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void musicTurnsOffAndOnFromTheMainMenuAndTheGameMenu() throws Exception {
        menuItem(2);
        // Item 2 toggles sound, and turning it off sets muteFlag.
        press(FIRE);
        assertFalse(Ryl.screen.soundOn);
        assertTrue(GameCanvas.muteFlag);
        press(FIRE);
        assertTrue(Ryl.screen.soundOn);

        newGame();
        assertEquals(Player.STARTED, Ryl.screen.musicPlayer.getState());
        // Entry 4 of the game menu toggles music there too: the player is closed when sound goes
        // off and started when it comes back on.
        press(SOFT_LEFT);
        repeat(DOWN, 4);
        press(FIRE);
        assertFalse(Ryl.screen.soundOn);
        assertEquals(Player.CLOSED, Ryl.screen.musicPlayer.getState());
        press(SOFT_LEFT);
        repeat(DOWN, 4);
        press(FIRE);
        assertTrue(Ryl.screen.soundOn);
        assertEquals(Player.STARTED, Ryl.screen.musicPlayer.getState());
    }

    @Test
    public void helpShowsTheWrappedTextScrollsAndReturns() throws Exception {
        menuItem(3);
        // Help holds more than nine lines; DOWN scrolls one page of nine lines and UP goes back to
        // the top.
        press(FIRE);
        assertEquals(GameCanvas.helpScreen, GameCanvas.screenState);
        assertTrue(Ryl.screen.helpView.getLineCount() > 9);
        press(DOWN);
        assertEquals(9, Ryl.screen.helpScroll);
        press(UP);
        assertEquals(0, Ryl.screen.helpScroll);
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void wrapKeepsLinesWithinTheWidthBreaksBeforeWordsAndAtNewlines() throws Exception {
        Font font = Font.getDefaultFont();
        StringBuffer text = new StringBuffer(Ryl.screen.helpText + Ryl.infoText);
        TextWrapper help = new TextWrapper(20, text, font, 0);
        help.wrap(160);
        int[] starts = (int[]) get(help, "lineStarts");
        // No wrapped line of the help and info text is wider than 160 pixels.
        for (int line = 0; line < help.getLineCount(); line++) {
            assertTrue(font.substringWidth(text.toString(), starts[line], starts[line + 1] - starts[line]) <= 160);
        }

        String chinese = "\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e\u5e2e";
        int width = font.stringWidth(chinese) + font.stringWidth("www") / 2;
        text = new StringBuffer(chinese + "www.gameco");
        TextWrapper words = new TextWrapper(5, text, font, 0);
        words.wrap(width);
        assertEquals(chinese.length(), ((int[]) get(words, "lineStarts"))[1]);

        // The Java literal holds a backslash followed by n; wrap treats that pair as a line break
        // and removes it from the buffer.
        text = new StringBuffer("ab\\ncd");
        TextWrapper lines = new TextWrapper(5, text, font, 0);
        lines.wrap(160);
        assertEquals("abcd", text.toString());
        assertEquals(2, lines.getLineCount());
        assertEquals(2, ((int[]) get(lines, "lineStarts"))[1]);
        assertEquals(font.stringWidth("ab"), ((int[]) get(lines, "lineWidths"))[0]);

        // One word longer than the width is cut into pieces that each fit and are never empty, and
        // the last line ends at the text's end.
        text = new StringBuffer("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz");
        width = font.stringWidth("abcdefghij");
        TextWrapper word = new TextWrapper(20, text, font, 0);
        word.wrap(width);
        starts = (int[]) get(word, "lineStarts");
        assertEquals(text.length(), starts[word.getLineCount()]);
        for (int line = 0; line < word.getLineCount(); line++) {
            assertTrue(starts[line + 1] > starts[line]);
            assertTrue(font.substringWidth(text.toString(), starts[line], starts[line + 1] - starts[line]) <= width);
        }

        text = new StringBuffer(Ryl.screen.helpText);
        // With room for two lines, wrap stops after two, leaving lineStarts[2] short of the text's
        // end.
        TextWrapper cut = new TextWrapper(2, text, font, 0);
        cut.wrap(160);
        assertEquals(2, cut.getLineCount());
        assertTrue(((int[]) get(cut, "lineStarts"))[2] < text.length());
    }

    @Test
    public void newGamePlaysTheOpeningSceneThenLevelOne() throws Exception {
        menuItem(0);
        // New game opens the scene in state 1, whose dialog FIRE closes. It then enters level 1 in
        // state 2 at column 3, row 36 with 1000 gold, Xiaoyu's M at row 31, column 4, and a dialog
        // open.
        press(FIRE);
        assertEquals(1, GameCanvas.screenState);
        assertTrue(is(Ryl.screen, "dialogOpen"));
        press(FIRE);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, GameConfig.heroX / 22);
        assertEquals(36, GameConfig.heroY / 22);
        assertEquals('M', tile(31, 4));
        assertTrue(is(Ryl.screen, "dialogOpen"));
        assertEquals(1000, GameConfig.gold);
    }

    @Test
    public void theRightSoftKeyAsksBeforeGoingBackToTheMainMenu() throws Exception {
        newGame();
        // The right soft key opens the options prompt. RIGHT, FIRE stays in the game, and LEFT,
        // FIRE goes to the main menu and leaves inGame false.
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.optionsScreen, GameCanvas.screenState);
        press(RIGHT, FIRE);
        assertEquals(2, GameCanvas.screenState);
        press(SOFT_RIGHT, LEFT, FIRE);
        assertEquals(0, GameCanvas.screenState);
        assertFalse(Ryl.screen.inGame);
    }

    @Test
    public void continueWithNoRecordSaysSo() throws Exception {
        menuItem(1);
        press(FIRE);
        // Without a saved record, continue shows an Alert; the loop waits up to five seconds for
        // the menu to be current again.
        assertTrue(Ryl.display.getCurrent() instanceof Alert);
        assertEquals(0, GameCanvas.screenState);
        for (int i = 0; i < 50 && Ryl.display.getCurrent() != Ryl.screen; i++) {
            Thread.sleep(100);
        }
        assertSame(Ryl.screen, Ryl.display.getCurrent());
    }
}
