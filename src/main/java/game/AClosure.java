package game;

final class AClosure {

    AClosure(BattleCanvas battleCanvas) {
    }

    static byte getKind(AClosure unit) {
        return unit.kind;
    }

    static byte setKind(AClosure unit, byte kind) {
        return unit.kind = kind;
    }

    static boolean isEnabled(AClosure unit) {
        return unit.enabled;
    }

    static boolean setEnabled(AClosure unit, boolean enabled) {
        return unit.enabled = enabled;
    }

    static int getScore(AClosure unit) {
        return unit.score;
    }

    static int setScore(AClosure unit, int i) {
        return unit.score = i;
    }

    static int getCount(AClosure unit) {
        return unit.count;
    }

    static int setCount(AClosure unit, int i) {
        return unit.count = i;
    }

    static int getLimit(AClosure unit) {
        return unit.limit;
    }

    static int setLimit(AClosure unit, int i) {
        return unit.limit = i;
    }

    static int getTotal(AClosure unit) {
        return unit.total;
    }

    static int setTotal(AClosure unit, int i) {
        return unit.total = i;
    }

    private byte kind;
    private boolean enabled;
    private int score;
    private int count;
    private int limit;
    private int total;
}
