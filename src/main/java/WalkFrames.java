/**
 * Enemy of the type codes 6, 9, 11 and 12 (kind 0-3). Its stats follow the common enemy record
 * layout; the frame tables are shared with TypedActor, which borrows the enemy's forms.
 */
public final class WalkFrames extends Actor {
    // Rows by state; state 5 holds one group of four facings per attack variant and state 6 one
    // group per sub mode. Kinds 0 and 3 have a second attack (variant 1).
    public static final short[][] frameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8, 9, 9, 10, 11},
        {15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 30, 30, 31, 32},
        {12, 12, 13, 14},
        {27, 27, 28, 29}
    };

    public static final short[][] altFrameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 30, 30, 31, 32},
        {12, 12, 13, 14},
        {27, 27, 28, 29}
    };

    public static final short[][] thirdFrameTable = altFrameTable;

    public static final short[][] fourthFrameTable = frameTable;

    private int kind;

    public WalkFrames(int kind) {
        this.kind = kind;
    }

    public final void initStats() {
        copyEnemyStats(this);
    }

    public final void applyFrame() {
        short[][] table = this.kind == 1 || this.kind == 2 ? altFrameTable : frameTable;
        pickFrame(this, table);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.spriteBytes, new byte[0]};
    }

    /**
     * Fills stats from the common enemy record layout (as MonsterActor and RangedUnit read it):
     * speed, HP, attack, defence, experience, gold, the ice/poison/stun powers and resistances.
     */
    static void copyEnemyStats(Actor a) {
        short[] r = a.attributes;
        a.stats = new short[30];
        a.stats[2] = field(r, 16);
        a.stats[4] = a.stats[5] = field(r, 15);
        a.stats[8] = field(r, 24);
        a.stats[9] = field(r, 25);
        a.stats[10] = field(r, 32);
        a.stats[11] = field(r, 31);
        for (int i = 12; i <= 17; i++) {
            a.stats[i] = -1;
        }
        int power = field(r, 35);
        if (power >= 0 && power <= 2) {
            a.stats[12 + power] = field(r, 34);
        }
        int resist = field(r, 37);
        if (resist >= 3 && resist <= 5) {
            a.stats[12 + resist] = field(r, 38);
        }
    }

    /**
     * Shows the table entry for the state, variant (state 5) or sub mode (state 6) and facing;
     * state 2 holds the last frame of the current animation.
     */
    static void pickFrame(Actor a, short[][] table) {
        int state = a.attributes[3];
        if (state == 2) {
            Sprite2 sheet = Actor.animations[a.attributes[6]];
            a.animState[1] = 0;
            a.animState[0] = (short) (sheet.frameCounts[a.attributes[7]] - 1);
            return;
        }
        int group = state == 5 ? a.variant : state == 6 ? a.subMode : 0;
        short[] row = state < table.length ? table[state] : table[0];
        int column = (group << 2) + a.attributes[14];
        if (column >= row.length) {
            column = a.attributes[14];
        }
        a.setAnimFrame(row[column]);
    }

    private static short field(short[] r, int i) {
        return i < r.length ? r[i] : 0;
    }
}
