package game;

import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    private static void enterShop() throws Exception {
        newGame();
        repeat(LEFT, 2);
        press(UP, FIRE);
        assertTrue(Ryl.display.getCurrent() instanceof ShopCanvas);
    }

    private static String[] firstListed() throws Exception {
        return ((String[][]) get(Ryl.display.getCurrent(), "itemList"))[0];
    }

    @Test
    public void buyingTakesThePriceAndLeavingReturnsToTheGame() throws Exception {
        enterShop();
        GameConfig.gold = 20000;
        press(FIRE, FIRE);
        String[] first = firstListed();
        press(FIRE);
        assertEquals(20000 - Integer.parseInt(first[1]), GameConfig.gold);
        assertEquals("1", GameConfig.allItems.get(first[0]));
        press(SOFT_RIGHT, SOFT_RIGHT, RIGHT, RIGHT, FIRE);
        assertSame(Ryl.screen, Ryl.display.getCurrent());
    }

    @Test
    public void theShopRefusesWhatTheGoldCannotPayAndStopsAtNinetyNine() throws Exception {
        enterShop();
        press(FIRE, FIRE);
        String[] first = firstListed();
        GameConfig.gold = 0;
        press(FIRE);
        assertNull(GameConfig.allItems.get(first[0]));
        assertEquals(0, GameConfig.gold);
        GameConfig.gold = 100000;
        GameConfig.allItems.put(first[0], "99");
        press(FIRE);
        assertEquals("99", GameConfig.allItems.get(first[0]));
        assertEquals(100000, GameConfig.gold);
    }

    @Test
    public void sellingTheEquippedSwordUnequipsIt() throws Exception {
        enterShop();
        Ryl.screen.equippedWeapon = "\u77ed\u5251";
        GameConfig.attackBonus = 5;
        GameConfig.computeStats((byte) 1);
        press(RIGHT, FIRE, RIGHT, FIRE);
        press(FIRE);
        assertTrue(GameConfig.shortSwords.isEmpty());
        assertEquals("", Ryl.screen.equippedWeapon);
        assertEquals(0, GameConfig.attackBonus);
        assertEquals(140, GameConfig.attack);
        assertEquals(1000 + 1250, GameConfig.gold);
    }
}
