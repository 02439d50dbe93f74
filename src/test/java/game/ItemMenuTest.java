/*
 * Uses the in-game item menu to heal, equip, cast Xiaoyu's healing and show status, and checks how
 * computeStats derives stats from levels and bonuses. openMenu presses the left soft key, moves
 * down to an entry and fires, which returns the ItemMenu that became current.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemMenuTest {

    /**
     * Item names that serve as inventory keys.
     */
    private static final String BUN = "\u5305\u5b50", BEEF = "\u725b\u8089";

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    private static ItemMenu openMenu(int item) throws Exception {
        press(SOFT_LEFT);
        repeat(DOWN, item);
        press(FIRE);
        return (ItemMenu) Ryl.display.getCurrent();
    }

    @Test
    public void theGameMenuUsesAnItemAndShowsTheStatus() throws Exception {
        newGame();
        GameConfig.allItems.put(BUN, "2");
        GameConfig.hp = 100;
        openMenu(0);
        // The bun heals 500, taking hp from 100 to 600, and lowers its count from 2 to 1; menu
        // entry 3 opens the status mode 3.
        press(FIRE, FIRE);
        assertEquals(600, GameConfig.hp);
        assertEquals("1", GameConfig.allItems.get(BUN));
        press(SOFT_RIGHT);
        assertSame(Ryl.screen, Ryl.display.getCurrent());
        assertEquals(3, number(openMenu(3), "mode"));
        press(SOFT_RIGHT);
        assertSame(Ryl.screen, Ryl.display.getCurrent());
    }

    @Test
    public void anItemHealsNoFurtherThanTheMaximumAndTheLastOneIsGone() throws Exception {
        newGame();
        GameConfig.allItems.put(BEEF, "1");
        GameConfig.hp = GameConfig.maxHp - 10;
        openMenu(0);
        press(FIRE, FIRE);
        // Healing stops at maxHp, and the only beef is then removed.
        assertEquals(GameConfig.maxHp, GameConfig.hp);
        assertNull(GameConfig.allItems.get(BEEF));
    }

    @Test
    public void equippingSetsTheBonusesThatLevelUpsKeep() throws Exception {
        newGame();
        openMenu(1);
        // Equipping the first weapon gives an attack bonus of 5, and the first armor gives a
        // defense extra of 10.
        press(FIRE, FIRE);
        assertEquals("\u77ed\u5251", Ryl.screen.equippedWeapon);
        assertEquals(5, GameConfig.attackBonus);
        press(DOWN, FIRE, FIRE);
        assertEquals("\u94c1\u76ae\u76d4\u7532", Ryl.screen.equippedArmor);
        assertEquals(10, GameConfig.defenseBonusExtra);
        GameConfig.swordLevel = 2;
        GameConfig.computeStats((byte) 1);
        // At sword level 2 the bonuses survive the recalculation: attack is 130 plus 20 plus 5,
        // and defense 95 plus 2 plus 10.
        assertEquals(130 + 20 + 5, GameConfig.attack);
        assertEquals(95 + 2 + 10, GameConfig.defenseBonus);
    }

    @Test
    public void xiaoyusHealingCostsManaAndIsRefusedWithoutIt() throws Exception {
        newGame();
        GameConfig.partySize = 2;
        GameConfig.hp = 10;
        ItemMenu menu = openMenu(2);
        // Xiaoyu's healing restores half of maxHp and costs 150 mana.
        press(RIGHT, FIRE, DOWN, FIRE, LEFT, FIRE);
        assertEquals(10 + GameConfig.maxHp / 2, GameConfig.hp);
        assertEquals(GameConfig.maxMp2 - 150, GameConfig.mp2);
        GameConfig.hp = 10;
        GameConfig.mp2 = 100;
        press(RIGHT, FIRE, DOWN, FIRE);
        // With only 100 mana the cast is refused: the menu stays in state 1 and neither hp nor
        // mana changes.
        assertEquals(1, number(menu, "state"));
        assertEquals(10, GameConfig.hp);
        assertEquals(100, GameConfig.mp2);
    }

    @Test
    public void statsFollowLevelAndBonusesAndTablesListTheirEntries() throws Exception {
        newGame();
        GameConfig.swordLevel = 3;
        GameConfig.attackBonus = 5;
        GameConfig.defenseBonusExtra = 10;
        GameConfig.computeStats((byte) 1);
        // At level 3, hp is refilled to the new maximum, and the defense of 108 is 95 plus 3 plus
        // the extra 10.
        assertEquals(765, GameConfig.maxHp);
        assertEquals(765, GameConfig.hp);
        assertEquals(480, GameConfig.maxMp);
        assertEquals(165, GameConfig.attack);
        assertEquals(108, GameConfig.defenseBonus);
        GameConfig.staffLevel = 2;
        GameConfig.computeStats((byte) 2);
        assertEquals(580, GameConfig.maxHp2);
        assertEquals(1010, GameConfig.mp2);
        assertEquals(75, GameConfig.defense);
        assertEquals(52, GameConfig.speed);

        // Table 3 lists the first four skills with levels 1 to 4; table 0 lists the inventory as
        // name and count pairs.
        String[][] skills = GameConfig.getEntries((byte) 3);
        for (int i = 0; i < 4; i++) {
            assertEquals(GameConfig.skillNames[i][0], skills[i][0]);
            assertEquals("" + (i + 1), skills[i][1]);
        }
        GameConfig.allItems.put(BUN, "3");
        String[][] items = GameConfig.getEntries((byte) 0);
        assertEquals(1, items.length);
        assertEquals(BUN, items[0][0]);
        assertEquals("3", items[0][1]);
    }
}
