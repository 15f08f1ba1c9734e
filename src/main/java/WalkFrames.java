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
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }

    /**
     * Fills stats from the common enemy record layout (as MonsterActor and RangedUnit read it):
     * speed, HP, attack, defence, experience, gold, the ice/poison/stun powers and resistances.
     */
    static void copyEnemyStats(Actor actor) {
        short[] record = actor.attributes;
        actor.stats = new short[30];
        actor.stats[2] = field(record, 16);
        actor.stats[4] = actor.stats[5] = field(record, 15);
        actor.stats[8] = field(record, 24);
        actor.stats[9] = field(record, 25);
        actor.stats[10] = field(record, 32);
        actor.stats[11] = field(record, 31);
        for (int i = 12; i <= 17; i++) {
            actor.stats[i] = -1;
        }
        int power = field(record, 35);
        if (power >= 0 && power <= 2) {
            actor.stats[12 + power] = field(record, 34);
        }
        int resist = field(record, 37);
        if (resist >= 3 && resist <= 5) {
            actor.stats[12 + resist] = field(record, 38);
        }
    }

    /**
     * Shows the table entry for the state, variant (state 5) or sub mode (state 6) and facing;
     * state 2 holds the last frame of the current animation.
     */
    static void pickFrame(Actor actor, short[][] table) {
        int state = actor.attributes[3];
        if (state == 2) {
            Sprite2 sheet = Actor.animations[actor.attributes[6]];
            actor.animState[1] = 0;
            actor.animState[0] = (short) (sheet.frameCounts[actor.attributes[7]] - 1);
            return;
        }
        int group = state == 5 ? actor.variant : state == 6 ? actor.subMode : 0;
        short[] row = state < table.length ? table[state] : table[0];
        int column = (group << 2) + actor.attributes[14];
        if (column >= row.length) {
            column = actor.attributes[14];
        }
        actor.setAnimFrame(row[column]);
    }

    private static short field(short[] record, int index) {
        return index < record.length ? record[index] : 0;
    }
}
