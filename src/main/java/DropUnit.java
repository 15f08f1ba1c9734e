/**
 * 可交互或可被击破的物件，动画结束时按属性生成掉落。
 */
public final class DropUnit extends Actor {

    /**
     * Rows are states and columns are directions. Only states 0, 2, 3 and 8 have frames, so a kind
     * 0 unit must be in one of those states when applyFrame runs.
     */
    public static final short[][] openableFrames = new short[][]{
        {0, 0, 0, 0},
        new short[0],
        {1, 1, 1, 1},
        {1, 1, 1, 1},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        {1, 1, 1, 1}
    };

    /**
     * Only states 0 and 8 have frames for kind 1.
     */
    public static final short[][] breakableFrames = new short[][]{
        {0, 0, 0, 0},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        {1, 1, 1, 1}
    };

    // 0 表示由玩家按键打开，1 表示被攻击后打开。
    private int kind;

    public DropUnit(int kind) {
        this.kind = kind;
    }

    public final void initStats() {
        stats = new short[21];
    }

    public final void applyFrame() {
        switch (kind) {
            case 0 -> { super.setAnimFrame(openableFrames[attributes[3]][attributes[14]]); return; }
            case 1 -> { super.setAnimFrame(breakableFrames[attributes[3]][attributes[14]]); }
            default -> { }
        }
    }

    public final void updateIdle() {
        if (kind != 0) {
            return;
        }
        // 玩家必须面向本物件。
        short side = faceTarget(getTarget());
        short facing = getTarget().attributes[14];
        // Passes only for four pairs of side and hero facing: (2,3), (3,2), (1,0) and (0,1). For
        // example, side 1 with facing 0 continues, while side 1 with facing 1 returns.
        if ((side != 2 || facing != 3) && (side != 3 || facing != 2) && (side != 1 || facing != 0) && (side != 0 || facing != 1)) {
            return;
        }
        // 玩家必须在一格距离以内。
        int dx = Math.abs(attributes[8] - getTarget().attributes[8]);
        int dy = Math.abs(attributes[9] - getTarget().attributes[9]);
        // Each axis may differ by up to one full tile, so diagonal neighbours also count.
        if (dx > TileMap.tileWidth() || dy > TileMap.tileHeight()) {
            return;
        }
        // 16384 is the mask keyToMask gives raw keys 53 and 5; reset clears the press so later
        // checks in this frame do not see it.
        if (KeyInput.matchesPressed(16384)) {
            KeyInput.reset();
            changeState((short) 8);
            setTimer((short) 50);
        }
    }

    public final void updateDeath() {
        stateTicks++;
        if (isAnimFinished()) {
            // 在所在格内生成两个掉落：一个在左上角，一个在右下角。
            int left = attributes[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int top = attributes[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int right = left + TileMap.tileWidth() - 2;
            int bottom = top + TileMap.tileHeight() - 2;
            // A drop spawns only when random drops are on, its chance roll succeeds and its id is
            // valid. Otherwise the player gets a message while random drops are off.
            if (GameUtil.dropChance(attributes[15]) && attributes[16] >= 0) {
                Effect drop = Effect.spawn(Effect.ITEM, attributes[16]);
                drop.setPosition((short) left, (short) top);
            } else if (getTarget() != null && !GameContext.shopSoldOut) {
                getTarget().showMessage(0, "请开启随机掉宝");
            }
            if (GameUtil.dropChance(attributes[15]) && attributes[17] > 0) {
                Effect drop = Effect.spawn(Effect.GOLD, attributes[17]);
                drop.setPosition((short) right, (short) bottom);
            } else if (getTarget() != null && !GameContext.shopSoldOut) {
                getTarget().showMessage(0, "请开启随机掉宝");
            }
        }
        // Kind 0 moves to state 2 on every call, whether or not drops were spawned; kind 1 sets
        // flag 128 and lets Actor finish the death.
        if (kind == 0) {
            changeState((short) 2);
        } else {
            setFlag(128);
            super.updateDeath();
        }
    }

    public final boolean tryHit(Actor attacker) {
        if (kind == 0) {
            return false;
        }
        // A kind 1 unit already in state 8 refuses further hits, so a second hit cannot restart
        // state 8.
        if (attributes[3] == 8) {
            return false;
        }
        changeState((short) 8);
        return true;
    }

    public final Actor getTarget() {
        return GameContext.hero;
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }
}
