/*
 * Holds one enemy's kind, liveness, hit points, attack, experience and gold behind static
 * accessors that take the unit as their first argument. Each setter returns the value it stored,
 * so a caller can assign and test in one expression.
 */
package game;

final class Enemy {

    /**
     * The canvas argument is not kept, and every field keeps its Java default (kind 0, not alive,
     * all numbers 0) until a setter runs.
     */
    Enemy(BattleCanvas battleCanvas) {
    }

    static byte getKind(Enemy unit) {
        return unit.kind;
    }

    static byte setKind(Enemy unit, byte kind) {
        return unit.kind = kind;
    }

    static boolean isAlive(Enemy unit) {
        return unit.alive;
    }

    static boolean setAlive(Enemy unit, boolean alive) {
        return unit.alive = alive;
    }

    static int getHp(Enemy unit) {
        return unit.hp;
    }

    static int setHp(Enemy unit, int value) {
        return unit.hp = value;
    }

    static int getAttack(Enemy unit) {
        return unit.attack;
    }

    static int setAttack(Enemy unit, int value) {
        return unit.attack = value;
    }

    static int getExp(Enemy unit) {
        return unit.exp;
    }

    static int setExp(Enemy unit, int value) {
        return unit.exp = value;
    }

    static int getGold(Enemy unit) {
        return unit.gold;
    }

    static int setGold(Enemy unit, int value) {
        return unit.gold = value;
    }

    private byte kind;
    private boolean alive;
    private int hp;
    private int attack;
    private int exp;
    private int gold;
}
