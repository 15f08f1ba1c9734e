/**
 * Enemy of type code 7. Its frame table is shared with TypedActor's kind 4.
 */
public final class AttackFrames extends Actor {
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

    public final void initStats() {
        WalkFrames.copyEnemyStats(this);
    }

    public final void applyFrame() {
        WalkFrames.pickFrame(this, frameTable);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.spriteBytes, new byte[0]};
    }
}
