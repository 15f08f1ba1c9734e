/**
 * Enemy of type code 7. Its frame table is shared with TypedActor's kind 4.
 */
public final class AttackFrames extends Actor {
    public static final short[][] frameTable = WalkFrames.frameTable;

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
