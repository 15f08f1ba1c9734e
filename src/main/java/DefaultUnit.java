/**
 * Actor for the type codes createUnit does not list (people and other scene figures): it stands
 * or walks as scripts tell it, facing as set.
 */
public final class DefaultUnit extends Actor {
    // Rows by state 0-4 (stand, walk, pinned, scripted stand, scripted walk), one entry per
    // facing; later states show the standing row.
    public static final short[][] frameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5}
    };

    public final void initStats() {
        // No hit points: scene figures cannot be hurt. Index 15 of the record is the walking
        // speed, as for the other scene figures.
        this.stats = new short[18];
        if (this.attributes.length > 15) {
            this.stats[2] = this.attributes[15];
        }
    }

    public final void applyFrame() {
        int state = this.attributes[3];
        short[] row = state < frameTable.length ? frameTable[state] : frameTable[0];
        super.setAnimFrame(row[this.attributes[14]]);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }
}
