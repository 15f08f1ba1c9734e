/**
 * Enemy of the type codes 8, 13 and 10 (kind 0-2). The kinds differ by their sheet only, so
 * they share one frame table, which TypedActor's kind 5 borrows.
 */
public final class HurtFrames extends Actor {
    public static final short[][] frameTable = WalkFrames.frameTable;

    /** The kind picks nothing here: the type code's sheet alone tells the kinds apart. */
    public HurtFrames(int kind) {
    }

    public final void initStats() {
        WalkFrames.copyEnemyStats(this);
    }

    public final void applyFrame() {
        WalkFrames.pickFrame(this, frameTable);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }
}
