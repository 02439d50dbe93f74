/*
 * Checks map play on the game canvas: walking and the scrolling view, which cells block, portal
 * jumps, Xiaoyu's joining dialog and chests. Cells are 22 pixels, so every hero coordinate is a
 * cell index times 22. The tests reach private fields and methods of the canvas through Play's
 * reflection helpers, and several move the hero with place or edit the map array directly to set
 * up a case.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExploreTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    /**
     * Calls the private isBlocked with the column first, the reverse of tile's row-then-column
     * order.
     */
    private static boolean blocked(int col, int row) throws Exception {
        return ((Boolean) call(Ryl.screen, "isBlocked", new Class[] {int.class, int.class},
                new Object[] {col, row})).booleanValue();
    }

    @Test
    public void theHeroWalksWallsStopHimAndTheViewFollows() throws Exception {
        newGame();
        // A new game starts at column 3, row 36, and moving down is refused there.
        press(DOWN);
        assertEquals(36 * 22, GameConfig.heroY);
        press(UP, UP);
        assertEquals(34 * 22, GameConfig.heroY);
        // After two steps up to row 34, the view puts the hero 88 pixels from the top: 88 minus
        // 748 gives -660.
        assertEquals(88 - 34 * 22, GameCanvas.offsetY);
        repeat(LEFT, 3);
        // Only two of the three steps left succeed, because column 0 blocks, which leaves column 1
        // and an offsetX of 66 minus 22, or 44.
        assertEquals(22, GameConfig.heroX);
        assertEquals(44, number(Ryl.screen, "offsetX"));
        // The view spans columns 1-4 to 1+5, clamped to 0 through 6, and rows 34-4 to 34+6,
        // clamped to 30 through 37.
        assertEquals(0, number(Ryl.screen, "viewLeft"));
        assertEquals(6, number(Ryl.screen, "viewRight"));
        assertEquals(30, number(Ryl.screen, "viewTop"));
        assertEquals(37, number(Ryl.screen, "viewBottom"));
    }

    @Test
    public void fireOnTheMapsEdgeLooksOnlyAtTheNeighboursOnTheMap() throws Exception {
        newGame();
        // Each pair is a row and a column on the left, top or right edge. The cell is made floor
        // so FIRE has nothing there to act on and the hero stays put in state 2.
        int[][] edges = {{30, 0}, {0, 10}, {30, 28}};
        for (int i = 0; i < edges.length; i++) {
            place(1, edges[i][0], edges[i][1]);
            ((byte[][]) get(Ryl.screen, "map"))[edges[i][0]][edges[i][1]] = '1';
            press(FIRE);
            assertEquals(2, GameCanvas.screenState);
            assertEquals(edges[i][1] * 22, GameConfig.heroX);
        }
    }

    @Test
    public void wallsAndTilesBlockWhileFloorAndPortalsDoNot() throws Exception {
        newGame();
        // Column -1, column 29, row 37 and column 0 all block.
        assertTrue(blocked(-1, 5));
        assertTrue(blocked(29, 5));
        assertTrue(blocked(5, 37));
        assertTrue(blocked(0, 5));
        byte[][] map = (byte[][]) get(Ryl.screen, "map");
        // Each of these tile letters blocks, while the portal K and the floor 1 do not.
        String blocking = "23456789ABCDEFGHIJLMNO";
        for (int i = 0; i < blocking.length(); i++) {
            map[5][5] = (byte) blocking.charAt(i);
            assertTrue(blocking.substring(i, i + 1), blocked(5, 5));
        }
        map[5][5] = 'K';
        assertFalse(blocked(5, 5));
        map[5][5] = '1';
        assertFalse(blocked(5, 5));
    }

    @Test
    public void firingOnThePortalTakesTheHeroToLevelTwo() throws Exception {
        newGame();
        // From the start, 29 up and 2 left reach the portal at row 7, column 1, which leads to
        // level 2, column 13, row 19.
        repeat(UP, 29);
        repeat(LEFT, 2);
        assertEquals('K', tile(7, 1));
        press(FIRE);
        assertEquals(2, GameCanvas.level);
        assertEquals(13 * 22, GameConfig.heroX);
        assertEquals(19 * 22, GameConfig.heroY);
        assertEquals('K', tile(16, 24));
    }

    @Test
    public void everyPortalLeadsToAFloorCellOfItsLevel() throws Exception {
        // Each row lists a portal's level, row and column, followed by the level, row and column
        // it leads to. After each jump the view must center the hero at 66 by 88 pixels on a cell
        // that does not block.
        int[][] portals = {
            // level, row, col -> level, row, col
            {1, 7, 1, 2, 19, 13}, {2, 16, 24, 4, 35, 23}, {2, 4, 1, 3, 35, 1},
            {3, 16, 25, 2, 26, 2}, {3, 13, 27, 4, 26, 15}, {3, 1, 1, 4, 25, 15}, {3, 6, 1, 4, 17, 9},
            {4, 17, 1, 3, 33, 9}, {4, 22, 16, 3, 6, 13}, {4, 22, 14, 4, 26, 22}, {4, 31, 25, 4, 35, 14},
            {4, 31, 13, 1, 34, 3}, {4, 31, 15, 1, 30, 15}, {4, 31, 23, 2, 30, 24}, {4, 31, 21, 4, 35, 3},
            {4, 22, 9, 3, 19, 3}, {4, 20, 27, 4, 12, 2}, {4, 17, 24, 4, 17, 19}, {4, 17, 26, 1, 35, 24},
        };
        newGame();
        for (int i = 0; i < portals.length; i++) {
            int[] p = portals[i];
            place(p[0], p[1], p[2]);
            assertEquals("portal " + i, 'K', tile(p[1], p[2]));
            press(FIRE);
            assertEquals("portal " + i, p[3], GameCanvas.level);
            assertEquals("portal " + i, p[4] * 22, GameConfig.heroY);
            assertEquals("portal " + i, p[5] * 22, GameConfig.heroX);
            assertEquals("portal " + i, 66 - GameConfig.heroX, number(Ryl.screen, "offsetX"));
            assertEquals("portal " + i, 88 - GameConfig.heroY, GameCanvas.offsetY);
            assertFalse("portal " + i, blocked(p[5], p[4]));
        }
    }

    /**
     * From the start, 4 up and 1 right face Xiaoyu. FIRE is pressed until dialog 18 offers the
     * choice, which DOWN moves to the given option, and then until the dialog closes; both loops
     * stop after 30 presses.
     */
    private static void talkToXiaoyu(int choice) throws Exception {
        newGame();
        repeat(UP, 4);
        press(RIGHT);
        press(FIRE);
        assertEquals(2, number(Ryl.screen, "dialogId"));
        for (int i = 0; i < 30 && number(Ryl.screen, "dialogId") != 18; i++) {
            press(FIRE);
        }
        repeat(DOWN, choice);
        for (int i = 0; i < 30 && is(Ryl.screen, "dialogOpen"); i++) {
            press(FIRE);
        }
        assertFalse(is(Ryl.screen, "dialogOpen"));
    }

    @Test
    public void xiaoyuJoinsWhenTheHeroTakesHerOut() throws Exception {
        talkToXiaoyu(1);
        // Taking her along makes the party two, and her cell becomes floor.
        assertEquals(2, GameConfig.partySize);
        assertEquals('1', tile(31, 4));
    }

    @Test
    public void xiaoyuStaysBehindWhenToldToWait() throws Exception {
        talkToXiaoyu(0);
        assertEquals(1, GameConfig.partySize);
        // Telling her to wait also clears her cell but leaves the party at one.
        assertEquals('1', tile(31, 4));
    }

    /**
     * From the start, 12 up and 4 right face the first chest at row 24, column 8.
     */
    private static void openFirstChest() throws Exception {
        repeat(UP, 12);
        repeat(RIGHT, 4);
        press(FIRE);
    }

    @Test
    public void aChestGivesAnItemAndStaysOpened() throws Exception {
        newGame();
        openFirstChest();
        // The chest's dialog names the item in dialogLine2. Opening it sets boxFlags slot 0 and
        // turns the cell to floor, and the inventory then holds exactly that one item.
        String item = (String) get(Ryl.screen, "dialogLine2");
        assertEquals("1", GameConfig.allItems.get(item));
        assertEquals(1, ((byte[]) get(Ryl.screen, "boxFlags"))[0]);
        assertEquals('1', tile(24, 8));
        press(FIRE);
        assertFalse(is(Ryl.screen, "dialogOpen"));
        assertEquals(1, GameConfig.allItems.size());
    }

    @Test
    public void afterTwentyGodFightsAnOpenedChestIsTheGodWhoTellsFortunesForGold() throws Exception {
        newGame();
        openFirstChest();
        press(FIRE);
        set(Ryl.screen, "fightCounter", 20);
        // Forcing fightCounter to 20 and letting the canvas paint turns the opened chest's cell
        // into E.
        settle();
        assertEquals('E', tile(24, 8));
        GameConfig.gold = 5000;
        press(FIRE);
        assertEquals(35, number(Ryl.screen, "dialogId"));
        // FIRE is pressed until the choice dialog 41 appears. DOWN then FIRE buys one fortune for
        // 1000 gold, and four DOWNs pick the option that closes the dialog, which also resets the
        // counter to 0.
        for (int i = 0; i < 10 && number(Ryl.screen, "dialogId") != 41; i++) {
            press(FIRE);
        }
        press(DOWN, FIRE);
        assertEquals(4000, GameConfig.gold);
        for (int i = 0; i < 10 && number(Ryl.screen, "dialogId") != 41; i++) {
            press(FIRE);
        }
        repeat(DOWN, 4);
        press(FIRE);
        assertFalse(is(Ryl.screen, "dialogOpen"));
        assertEquals(0, number(Ryl.screen, "fightCounter"));
    }
}
