package game;

import static game.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    @Test
    public void theSavePointKeepsTheGameAndContinueRestoresIt() throws Exception {
        newGame();
        repeat(UP, 12);
        repeat(RIGHT, 4);
        press(FIRE, FIRE);
        String item = (String) GameConfig.allItems.keys().nextElement();
        repeat(DOWN, 12);
        repeat(LEFT, 2);
        press(LEFT);
        GameConfig.gold = 4321;
        press(FIRE);
        assertTrue(is(Ryl.screen, "saveAsk"));
        press(FIRE);
        assertFalse(is(Ryl.screen, "saveAsk"));

        RecordMap saved = RecordMap.open("RECORD3");
        assertEquals("4321", saved.get("Money"));
        assertEquals("132", saved.get("Hero.x"));
        assertTrue(saved.get("BoxID").startsWith("1%0%"));

        mainMenu();
        GameConfig.gold = 0;
        GameConfig.allItems.clear();
        repeat(LEFT, 4);
        press(RIGHT, FIRE);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(4321, GameConfig.gold);
        assertEquals(6 * 22, GameConfig.heroX);
        assertEquals(36 * 22, GameConfig.heroY);
        assertEquals("1", GameConfig.allItems.get(item));
        assertEquals(1, ((byte[]) get(Ryl.screen, "boxFlags"))[0]);
        assertEquals('1', tile(24, 8));
    }

    @Test
    public void continueNearTheMapsTopRightCornerKeepsTheViewOnTheMap() throws Exception {
        newGame();
        place(1, 2, 27);
        ((byte[][]) get(Ryl.screen, "map"))[1][27] = 'I';
        press(UP, FIRE, FIRE);
        assertEquals("44", RecordMap.open("RECORD3").get("Hero.y"));
        mainMenu();
        repeat(LEFT, 4);
        press(RIGHT, FIRE);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(0, number(Ryl.screen, "viewTop"));
        assertEquals(29, number(Ryl.screen, "viewRight"));
    }

    @Test(timeout = 20000)
    public void aTruncatedRecordLoadsTheEntriesBeforeTheCut() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Money");
        out.writeUTF("4321");
        out.writeUTF("Level");
        RecordStore.openRecordStore("CUT", true).addRecord(bytes.toByteArray(), 0, bytes.size());
        RecordMap cut = RecordMap.open("CUT");
        assertEquals("4321", cut.get("Money"));
        assertNull(cut.get("Level"));
    }

    @Test(timeout = 20000)
    public void aRecordReadsBackEveryEntryWhateverItsCharacters() throws Exception {
        RecordMap map = RecordMap.open("RULES");
        map.put("\u7ea2\u706f\u82af", "9");
        map.put("Hero.x", "66");
        map.put("caf\u00e9", "\u0000x");
        map.save();
        map.put("Hero.x", "88");
        map.save();
        RecordMap again = RecordMap.open("RULES");
        assertEquals("9", again.get("\u7ea2\u706f\u82af"));
        assertEquals("88", again.get("Hero.x"));
        assertEquals("\u0000x", again.get("caf\u00e9"));
        assertEquals(1, RecordStore.openRecordStore("RULES", false).getNumRecords());
    }
}
