/**
 * Scene object without behaviour or hit points of its own. Kind 0 has one look, kind 1 one look
 * per facing, kind 3 a second look while a script has it active (states 1 and 4).
 */
public final class PropUnit extends Actor {
    public static final short[][] plainFrames = new short[][]{
        {0, 0, 0, 0}
    };

    public static final short[][] facingFrames = new short[][]{
        {0, 1, 2, 3}
    };

    public static final short[][] switchFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1}
    };

    private int kind;

    public PropUnit(int kind) {
        this.kind = kind;
    }

    public final void initStats() {
        this.stats = new short[18];
    }

    public final void applyFrame() {
        short[][] table;
        switch (this.kind) {
            case 1:
                table = facingFrames;
                break;
            case 3:
                table = switchFrames;
                break;
            default:
                table = plainFrames;
        }
        int state = this.attributes[3];
        short[] row = state < table.length ? table[state] : table[0];
        super.setAnimFrame(row[this.attributes[14]]);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }
}
