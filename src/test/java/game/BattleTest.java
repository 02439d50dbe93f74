/*
 * Drives real battles through the keypad helpers of Play and checks the outcome in the static
 * fields of GameConfig and GameCanvas, plus the first enemy read by reflection. The helpers
 * fightTile and fight are the building blocks: the first starts a fresh game and steps onto a
 * fight, and the second keeps pressing FIRE until the battle screen goes away. Every test shares
 * one emulator and its static state, so each one begins with newGame or an explicit placement
 * rather than relying on an earlier test.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    /**
     * A fight is in progress exactly while a BattleCanvas is the current displayable.
     */
    private static boolean inBattle() {
        return Ryl.display.getCurrent() instanceof BattleCanvas;
    }

    /**
     * Reads the private enemies array of the current screen, so it only works while a battle is
     * shown, and takes slot 0.
     */
    private static Enemy enemy() throws Exception {
        return ((Enemy[]) get(Ryl.display.getCurrent(), "enemies"))[0];
    }

    /**
     * From the start cell, one step up and three to the right put the hero beside a fight tile,
     * and FIRE opens the battle; the assertion stops a test early if that route no longer leads to
     * one.
     */
    private static void fightTile() throws Exception {
        newGame();
        press(UP);
        repeat(RIGHT, 3);
        press(FIRE);
        assertTrue(inBattle());
    }

    /**
     * The cap of 100 presses makes a stuck battle fail the later assertions instead of hanging the
     * run.
     */
    private static void fight() throws Exception {
        for (int i = 0; i < 100 && inBattle(); i++) {
            press(FIRE);
        }
    }

    @Test
    public void aFightIsWonForExperienceGoldAndALevel() throws Exception {
        fightTile();
        assertTrue(GameCanvas.battleActive);
        fight();
        assertSame(Ryl.screen, Ryl.display.getCurrent());
        assertFalse(GameCanvas.battleActive);
        assertEquals(2, GameCanvas.screenState);
        // A new game starts with 1000 gold, so the win adds 375 gold and 800 experience, lifts the
        // sword level to 2 and refills hp.
        assertEquals(1000 + 375, GameConfig.gold);
        assertEquals(800, GameConfig.exp);
        assertEquals(2, GameConfig.swordLevel);
        assertEquals(GameConfig.maxHp, GameConfig.hp);
    }

    @Test
    public void anAttackHitsForTheHerosStrengthAndTheEnemyStrikesBack() throws Exception {
        fightTile();
        int enemyHp = Enemy.getHp(enemy());
        int hp = GameConfig.hp;
        press(FIRE, FIRE, FIRE);
        int dealt = enemyHp - Enemy.getHp(enemy());
        // The damage lies anywhere from the attack value up to attack plus 9; the message shows
        // the actual amount when the range check fails.
        assertTrue("" + dealt, dealt >= GameConfig.attack && dealt < GameConfig.attack + 10);
        // The enemy hits back for 133 minus defenseBonus, so with a defenseBonus of 100 the hero
        // loses 33.
        assertEquals(hp - (133 - GameConfig.defenseBonus), GameConfig.hp);
    }

    @Test
    public void aSkillWithoutTheManaForItIsRefused() throws Exception {
        fightTile();
        int enemyHp = Enemy.getHp(enemy());
        GameConfig.mp = 0;
        // FIRE, RIGHT, FIRE, FIRE selects the skill; with no mana the battle stays in phase 2 and
        // the enemy keeps its hp.
        press(FIRE, RIGHT, FIRE, FIRE);
        assertEquals(2, number(Ryl.display.getCurrent(), "phase"));
        assertEquals(enemyHp, Enemy.getHp(enemy()));
        GameConfig.mp = GameConfig.maxMp;
        press(FIRE, FIRE);
        // The skill costs a fifth of maxMp, rounded down, so with maxMp 480 it costs 96 and leaves
        // 384.
        assertEquals(GameConfig.maxMp - GameConfig.maxMp / 5, GameConfig.mp);
        assertTrue(enemyHp - Enemy.getHp(enemy()) >= GameConfig.attack * 3 / 2);
    }

    @Test
    public void anItemHealsInBattleAndIsUsedUp() throws Exception {
        fightTile();
        // Inventory counts are stored as strings, and this one holds a single item.
        GameConfig.allItems.put("\u5305\u5b50", "1");
        GameConfig.hp = 100;
        press(FIRE, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        // The item heals 500 before the enemy's strike of 133 minus defenseBonus lands.
        assertEquals(100 + 500 - (133 - GameConfig.defenseBonus), GameConfig.hp);
        // Using the last item removes its key rather than leaving a count of zero.
        assertNull(GameConfig.allItems.get("\u5305\u5b50"));
    }

    @Test
    public void xiaoyuUsesOneItemAfterTheHeroUsedTheSameATurnBefore() throws Exception {
        fightTile();
        GameConfig.partySize = 2;
        // A large enemy hp keeps the battle going across both rounds of key presses.
        Enemy.setHp(enemy(), 100000);
        GameConfig.allItems.put("\u5305\u5b50", "5");
        // The hero uses one of the five items in the first round; in the second round Xiaoyu takes
        // her turn with the same item, and the count drops again.
        press(FIRE, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals("4", GameConfig.allItems.get("\u5305\u5b50"));
        press(FIRE, FIRE, FIRE, FIRE, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        assertEquals("3", GameConfig.allItems.get("\u5305\u5b50"));
    }

    @Test
    public void defeatShowsTheGameOverScreenThenTheMainMenu() throws Exception {
        fightTile();
        // With 1 hp the enemy's first strike defeats the hero, which leads to game-over state 3
        // and then, after FIRE, to the main menu state 0.
        GameConfig.hp = 1;
        press(FIRE, FIRE, FIRE);
        assertEquals(3, GameCanvas.screenState);
        assertSame(Ryl.screen, Ryl.display.getCurrent());
        press(FIRE);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void fleeingEndsTheFightWithoutReward() throws Exception {
        fightTile();
        // A level-50 hero survives repeated tries to flee. Up to 20 rounds are allowed, and the
        // gold and experience must still be the amounts a new game starts with.
        GameConfig.swordLevel = 50;
        GameConfig.computeStats((byte) 1);
        for (int i = 0; i < 20 && inBattle(); i++) {
            press(FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        }
        assertSame(Ryl.screen, Ryl.display.getCurrent());
        assertEquals(1000, GameConfig.gold);
        assertEquals(0, GameConfig.exp);
    }

    @Test
    public void aBossCannotBeFledAndOnceBeatenLeavesItsRewardAndNoTile() throws Exception {
        newGame();
        GameConfig.swordLevel = 50;
        GameConfig.computeStats((byte) 1);
        // From the start, 25 up and 15 right reach the first boss: door 1, enemy kind 14.
        repeat(UP, 25);
        repeat(RIGHT, 15);
        press(FIRE);
        assertTrue(inBattle());
        assertEquals(1, GameCanvas.doorId);
        assertEquals(14, Enemy.getKind(enemy()));
        // The flee command leaves a boss battle open, and SOFT_RIGHT is pressed before the fight
        // goes on.
        press(FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(inBattle());
        press(SOFT_RIGHT);
        fight();
        assertFalse(GameCanvas.monster1Alive);
        assertEquals("1", GameConfig.allItems.get("\u91d1\u706f\u82af"));
        // The beaten boss's cell at row 10, column 18 becomes floor, doorId returns to 0, and its
        // reward item is added with count 1.
        assertEquals('1', tile(10, 18));
        assertEquals(0, GameCanvas.doorId);
        assertFalse(GameCanvas.bossBattle);

        // If the hero already holds 99 of door 7's reward item, beating that boss leaves the count
        // at 99.
        place(4, 10, 25);
        GameConfig.allItems.put("\u7ea2\u706f\u82af", "99");
        press(FIRE);
        assertEquals(7, GameCanvas.doorId);
        GameConfig.attack = 20000;
        fight();
        assertFalse(GameCanvas.monster7Alive);
        assertEquals("99", GameConfig.allItems.get("\u7ea2\u706f\u82af"));
    }

    @Test
    public void eachBossIsFoughtFromBesideItsTile() throws Exception {
        // Each row gives a level, a row and a column beside a boss, followed by the door that FIRE
        // must open there; the enemy kind is always 13 plus the door.
        int[][] doors = {
            // level, row, col of the hero -> door
            {1, 9, 18, 1}, {1, 11, 18, 1}, {1, 13, 25, 2}, {1, 15, 25, 2}, {2, 8, 7, 3},
            {2, 29, 12, 4}, {2, 31, 12, 4}, {2, 30, 11, 4}, {2, 30, 13, 4}, {2, 1, 13, 5},
            {3, 12, 26, 6}, {3, 11, 25, 6}, {4, 10, 25, 7},
        };
        newGame();
        for (int i = 0; i < doors.length; i++) {
            int[] d = doors[i];
            place(d[0], d[1], d[2]);
            press(FIRE);
            assertTrue("door " + i, inBattle());
            assertEquals("door " + i, d[3], GameCanvas.doorId);
            assertEquals("door " + i, 13 + d[3], Enemy.getKind(enemy()));
            // Instead of fighting, the test switches back to the map and clears the boss flags by
            // hand, so the next row starts outside battle.
            Ryl.display.setCurrent(Ryl.screen);
            GameCanvas.bossBattle = false;
            GameCanvas.doorId = 0;
            settle();
        }
    }

    @Test
    public void theAltarLeadsThroughTheLastBossToTheClosingStoryAndTheMainMenu() throws Exception {
        newGame();
        // The altar cell on level 4, with nine of the item, leads through dialogs 158 and 146 into
        // the fight with kind 21. Winning that fight moves to the closing story in state 4, and up
        // to 20 FIREs page through it back to the main menu.
        place(4, 6, 5);
        GameConfig.allItems.put("\u7ea2\u706f\u82af", "9");
        press(FIRE);
        assertEquals(158, number(Ryl.screen, "dialogId"));
        press(FIRE);
        assertEquals(146, number(Ryl.screen, "dialogId"));
        GameConfig.attack = 20000;
        press(FIRE);
        assertTrue(inBattle());
        assertEquals(21, Enemy.getKind(enemy()));
        fight();
        assertEquals(4, GameCanvas.screenState);
        for (int i = 0; i < 20 && GameCanvas.screenState == 4; i++) {
            press(FIRE);
        }
        assertEquals(0, GameCanvas.screenState);
    }
}
