/*
 * Holds the whole game state as static fields for two party members, plus shared tables of skills,
 * short swords, armor and items. Constructing an instance resets position, levels, gold and
 * tables, then calls computeStats for both members. Any later change to a level or bonus takes
 * effect only after computeStats runs again. getEntries turns one table into key/value rows
 * through the shared currentTable field.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;

public final class GameConfig {

    public static int heroX;
    public static int heroY;
    public static int hp;
    public static int hp2;
    public static int mp;
    public static int mp2;
    public static int maxHp;
    public static int maxHp2;
    public static int maxMp;
    public static int maxMp2;
    public static int exp;
    public static int exp2;
    public static int attack;
    public static int defense;
    public static int attackBonus;
    public static int defenseBonus;
    public static int speed;
    public static int defenseBonusExtra;
    public static int gold;
    public static byte swordLevel;
    public static byte staffLevel;
    public static byte intelligence;
    public static byte agility;
    public static byte intelligence2;
    public static byte agility2;
    public static Hashtable allItems;
    public static Hashtable swordStyles;
    public static Hashtable armorTypes;
    public static Hashtable shortSwords;
    public static Hashtable currentTable;
    public static byte partySize;
    /**
     * Fixed display order for the four skills; getEntries copies these rows over its first four
     * results for table 3.
     */
    public static String[][] skillNames = {
        {"基本剑法", "1"},
        {"狂风剑法", "2"},
        {"爆裂", "3"},
        {"聚灵术", "4"}
    };

    public GameConfig() {
        heroX = 66;
        heroY = 792;
        swordLevel = 1;
        staffLevel = 1;
        attackBonus = 0;
        exp = 0;
        exp2 = 0;
        defenseBonusExtra = 0;
        gold = 1000;
        partySize = 1;
        // 初期化
        allItems = new Hashtable(50);
        swordStyles = new Hashtable(10);
        shortSwords = new Hashtable(10);
        armorTypes = new Hashtable(10);

        swordStyles.put("基本剑法", "1");
        swordStyles.put("狂风剑法", "2");
        swordStyles.put("爆裂", "3");
        swordStyles.put("聚灵术", "4");

        shortSwords.put("短剑", "1");
        armorTypes.put("铁皮盔甲", "1");

        // The bonus fields are zeroed above before this point because the formulas add them. With
        // both levels at 1, member 1 gets 705 HP and 460 MP, and member 2 gets 560 HP and 985 MP.
        GameConfig.computeStats((byte) 1);
        GameConfig.computeStats((byte) 2);
    }

    /**
     * Index 0 is items, 1 short swords, 2 armor and 3 skills. Any other index reuses whatever
     * table the previous call left in currentTable, and fails if none was ever set. Rows follow
     * Hashtable enumeration order, which is unspecified.
     */
    public static String[][] getEntries(byte tableIndex) {
        switch (tableIndex) {
            case 0:
                currentTable = allItems;
                break;
            case 1:
                currentTable = shortSwords;
                break;
            case 2:
                currentTable = armorTypes;
                break;
            case 3:
                currentTable = swordStyles;
                break;
        }

        String[][] list = new String[currentTable.size()][2];
        // A byte counter, so a table must hold at most 127 entries.
        byte count = 0;

        Enumeration keys = currentTable.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            list[count][0] = key;
            list[count][1] = (String) currentTable.get(key);
            count++;
        }
        // Skills are rewritten in skillNames order so they list predictably; this needs
        // swordStyles to hold at least four entries.
        if (tableIndex == 3) {
            for (int i = 0; i < 4; i++) {
                {
                    list[i][0] = skillNames[i][0];
                    list[i][1] = skillNames[i][1];
                }
            }
        }
        return list;
    }

    /**
     * Index 1 derives member 1 from swordLevel and index 2 derives member 2 from staffLevel; other
     * values change nothing. Current HP and MP are reset to the new maximums.
     */
    public static void computeStats(byte playerIndex) {
        if (playerIndex == 1) {
            maxHp = 675 + swordLevel * 30;
            hp = GameConfig.maxHp;
            maxMp = 450 + swordLevel * 10;
            mp = GameConfig.maxMp;
            attack = 130 + 10 * swordLevel + attackBonus;
            defenseBonus = 95 + swordLevel + defenseBonusExtra;
            // These byte results stay positive only while swordLevel is at most 56, where agility
            // reaches 126.
            intelligence = (byte) (13 + 1 * swordLevel);
            agility = (byte) (14 + 2 * swordLevel);
        }


        if (playerIndex == 2) {
            maxHp2 = 540 + staffLevel * 20;
            hp2 = GameConfig.maxHp2;
            maxMp2 = 960 + staffLevel * 25;
            mp2 = GameConfig.maxMp2;
            defense = 65 + 5 * staffLevel;
            speed = 50 + staffLevel;
            // intelligence2 stays within byte range only while staffLevel is at most 54, where it
            // reaches 127.
            intelligence2 = (byte) (19 + 2 * staffLevel);
            agility2 = (byte) (14 + 1 * staffLevel);
        }
    }
}
