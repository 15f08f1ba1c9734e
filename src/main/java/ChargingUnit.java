import javax.microedition.lcdui.Graphics;

/**
 * 按 kind 区分七种行为的单位。
 */
public final class ChargingUnit extends Actor {

    public static final short[][] idleFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {3, 3, 3, 3},
        new short[0],
        {0, 0, 0, 0},
        new short[0],
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2}
    };

    public static final short[][] runFrames = new short[][]{
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {1, 1, 1, 1},
        new short[0],
        new short[0]
    };

    public static final short[][] hitFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        new short[0]
    };

    public static final short[][] flyFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        new short[0],
        new short[0],
        new short[0]
    };

    public static final short[][] chargeFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        new short[0],
        new short[0],
        new short[0]
    };

    public static final short[][] burstFrames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        new short[0]
    };

    public static final short[][] stunFrames = new short[][]{
        {2, 2, 2, 2},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {2, 2, 2, 2}
    };

    // 当前单位类型。
    private int kind;
    // 再次开始行动前的等待帧数。
    private int cooldown;
    // 状态 10、11 之间切换用的计数。
    private int hitCount;
    private int counter;
    // kind 6 在状态 6 中剩余的帧数。
    public int lifeTimer;
    private byte pulseCounter;

    public ChargingUnit(int kind) {
        this.kind = kind;
    }

    /**
     * The range fields are stored height first from the attr pairs: attr[17] goes into 22 and
     * attr[16] into 23.
     */
    public final void initState() {
        // 扩展字段存移动速度、两个检测范围和持续时间等参数。
        extras = new short[26];
        attr[14] = attr[14];
        extras[2] = attr[15];

        // 22/23 是范围 A 的宽高，24/25 是范围 B 的宽高。
        extras[22] = attr[17];
        extras[23] = attr[16];
        extras[24] = attr[19];
        extras[25] = attr[18];
        extras[8] = attr[20];
        extras[19] = attr[22];
        extras[20] = attr[23];
    }

    public final boolean tickAction() {
        if (super.tickAction()) {
            return true;
        }

        // 状态 9、10、11 由本类自行推进。
        switch (attr[3]) {
            case 9  -> { tickCharge(); return true; }
            case 10 -> { tickSpecialB(); return true; }
            case 11 -> { tickSpecialA(); return true; }
            default -> { return false; }
        }
    }

    public final void applyFrame() {
        // 根据单位类型选择对应的帧表。
        byte group = 0;
        switch (attr[3]) {
            case 5 -> { group = variant; }
            default -> { }
        }
        switch (kind) {
            case 0 -> { super.setFrameIndex(idleFrames[attr[3]][(group << 2) + attr[14]]); return; }
            case 1 -> { super.setFrameIndex(runFrames[attr[3]][(group << 2) + attr[14]]); return; }
            case 2 -> { super.setFrameIndex(hitFrames[attr[3]][(group << 2) + attr[14]]); return; }
            case 3 -> { super.setFrameIndex(chargeFrames[attr[3]][(group << 2) + attr[14]]); }
            case 4 -> { super.setFrameIndex(flyFrames[attr[3]][(group << 2) + attr[14]]); return; }
            case 5 -> { super.setFrameIndex(stunFrames[attr[3]][(group << 2) + attr[14]]); return; }
            case 6 -> { super.setFrameIndex(burstFrames[attr[3]][(group << 2) + attr[14]]); }
            default -> { }
        }
    }

    public final void startAction() {
        // A non-zero cooldown uses up the whole call, so no kind can start while it is counting
        // down.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        switch (kind) {
            case 0, 1 -> {
                // 等待结束后直接开始行动。
                setState((short) 1);
            }
            case 2 -> {
                // 玩家在相邻格内且不处于状态 0 时开始行动。
                int px = GameContext.player.attr[8] / TileMap.tileWidth();
                int py = GameContext.player.attr[9] / TileMap.tileHeight();
                int ox = attr[8] / TileMap.tileWidth();
                int oy = attr[9] / TileMap.tileHeight();
                int dx = Math.abs(px - ox);
                int dy = Math.abs(py - oy);
                if (dx <= 1 && dy <= 1 && GameContext.player.attr[3] != 0) {
                    setState((short) 1);
                }
            }
            case 3, 4 -> {
                // 玩家进入触发区后朝玩家方向开始行动。
                if (isPlayerInZone()) {
                    // A player at the same x or to the right gives direction 0.
                    if (GameContext.player.attr[8] >= attr[8]) {
                        setDirection((short) 0);
                    } else {
                        setDirection((short) 1);
                    }
                    setState((short) 1);
                }
            }
            case 5 -> {
                if (isPlayerInZone()) {
                    setState((short) 1);
                    return;
                }
            }
            default -> { }
        }
    }

    public final void moveStep() {
        int px = 0;
        int py = 0;
        int ox = 0;
        int oy = 0;
        switch (kind) {
            case 0 -> {
                // 玩家进入范围 B 时切到状态 5，停留过久则回到状态 0。
                if (isInRangeB()) {
                    setState((short) 5);
                    // pulseCounter is a byte and only goes up while range B holds. State 0 is
                    // forced on the 12th such frame and the counter is cleared.
                    if (pulseCounter++ > 10) {
                        setState((short) 0);
                        pulseCounter = 0;
                    }
                }
                isFacing(attr[14]);

                // Range A is checked after range B, so when both hold in the same frame, state 10
                // replaces state 5.
                if (isInRangeA()) {
                    setState((short) 10);
                    return;
                }
                if (isFrameDone()) {
                    setDirection((short) Collision.randomInt(2));
                    // Kind 0 waits 15 frames and kind 1 waits 10 frames before startAction can act
                    // again.
                    cooldown = 15;
                    setState((short) 0);
                    return;
                }
            }
            case 1 -> {
                // 玩家在范围 A 内时追赶，进入范围 B 后切到状态 2。
                if (isInRangeA()) {
                    if (!isFacing(attr[14])) {
                        setDirection((short) pickDirection());
                    }
                    // 速度先加 5 又立即还原，实际不改变速度。
                    int raised = extras[2] + 5;
                    short saved = extras[2];
                    extras[2] = (short) raised;
                    extras[2] = saved;
                    if (isInRangeB()) {
                        setState((short) 2);
                    }
                    return;
                }
                isFacing(attr[14]);
                if (isFrameDone()) {
                    setDirection((short) Collision.randomInt(2));
                    cooldown = 10;
                    setState((short) 0);
                    return;
                }
            }
            case 2 -> {
                // 距离算出后未被使用，动画结束即回到状态 0。
                px = GameContext.player.attr[8] / TileMap.tileWidth();
                py = GameContext.player.attr[9] / TileMap.tileHeight();
                ox = attr[8] / TileMap.tileWidth();
                oy = attr[9] / TileMap.tileHeight();
                int dx = Math.abs(px - ox);
                int dy = Math.abs(py - oy);
                if (isFrameDone()) {
                    setState((short) 0);
                    return;
                }
            }
            case 3 -> {
                // 沿朝向斜向上移动，离开地图后结束。
                px = 0;
                py = 0;
                if (attr[14] == 1) {
                    px = attr[8] + extras[2];
                    py = attr[9] - extras[2];
                } else if (attr[14] == 0) {
                    px = attr[8] - extras[2];
                    py = attr[9] - extras[2];
                }
                // The bounds test uses the position before this step's move, so the final
                // out-of-map step is still applied once.
                if (attr[8] < 0 || attr[8] >= TileMap.mapWidth() || attr[9] < 0 || attr[9] >= TileMap.mapHeight()) {
                    clearFlag(16);
                    setState((short) 2);
                    return;
                }
                moveTo((short) px, (short) py);
            }
            case 4 -> {
                if (isFrameDone()) {
                    setState((short) 2);
                    clearFlag(16);
                    return;
                }
            }
            case 5 -> {
                // 动画结束且玩家已离开触发区时回到状态 0。
                if (isFrameDone() && !isPlayerInZone()) {
                    setState((short) 0);
                    return;
                }
            }
            case 6 -> {
                // 玩家留在触发区内直到动画结束则进入状态 5，离开则回到状态 0。
                if (isPlayerInZone()) {
                    if (isFrameDone()) {
                        setState((short) 5);
                        return;
                    }
                } else {
                    setState((short) 0);
                    return;
                }                
            }
            default -> { }
        }
    }

    /**
     * The kind 0 pulse logic is repeated here, sharing the same pulseCounter.
     */
    public final void tickCharge() {
        // 玩家在范围 B 内时切到状态 5；否则以当前帧的位移前进。
        if (isInRangeB()) {
            setState((short) 5);
            if (pulseCounter++ > 10) {
                setState((short) 0);
                pulseCounter = 0;
                return;
            } 
        } else {
            // isFacing reads extras[2] as the step distance. It is swapped for the current
            // animation frame's length and restored straight after, so the configured speed is
            // kept.
            short saved = extras[2];
            extras[2] = (short) Actor.sprites[attr[6]].frameLength(attr[7], timers[0]);
            boolean ready = isFacing(attr[14]);
            extras[2] = saved;

            // 无法前进时换方向。
            if (!ready) {
                setDirection((short) pickDirection());
            }
            if (isFrameDone()) {
                setState((short) 0);
            }
        }
    }

    public final void tickPhase() {
        if (kind == 1) {
            if (isFrameDone() && !isInRangeB()) {
                setState((short) 0);
            }
            return;
        }
        // 出生点离开可见范围时回到出生点并复位。
        if (!Collision.contains(homeX, homeY, GameContext.rangeBox[0], GameContext.rangeBox[1], GameContext.rangeBox[2], GameContext.rangeBox[3])) {
            moveTo(homeX, homeY);
            setFlag(16);
            setState((short) 0);
        }
    }

    public final void tickSpecialA() {
        // 以当前帧的位移前进。
        short saved = extras[2];
        extras[2] = (short) Actor.sprites[attr[6]].frameLength(attr[7], timers[0]);
        boolean ready = isFacing(attr[14]);
        extras[2] = saved;

        // In state 11 the unit re-picks its direction while hitCount is at most 3, as well as
        // whenever it is blocked.
        if (!ready || hitCount <= 3) {
            setDirection((short) pickDirection());
        }
        if (isFrameDone()) {
            // 玩家离开范围 A 时回到状态 0。
            if (!isInRangeA()) {
                setState((short) 0);
                return;
            }
            // 连续多轮后进入状态 9。
            if (counter++ > 5) {
                setState((short) 9);
                counter = 0;
                return;
            }
            setState((short) 10);
        }
    }

    public final void tickSpecialB() {
        // 以当前帧的位移前进。
        short saved = extras[2];
        extras[2] = (short) Actor.sprites[attr[6]].frameLength(attr[7], timers[0]);
        boolean ready = isFacing(attr[14]);
        extras[2] = saved;

        // In state 10 the unit re-picks its direction once hitCount reaches 3, as well as whenever
        // it is blocked.
        if (!ready || hitCount >= 3) {
            setDirection((short) pickDirection());
        }
        if (isFrameDone()) {
            // 玩家离开范围 A 时回到状态 0。
            if (!isInRangeA()) {
                setState((short) 0);
                return;
            }
            // 连续多轮后进入状态 9。
            if (counter++ > 5) {
                setState((short) 9);
                counter = 0;
                return;
            }
            hitCount++;
            // hitCount is cleared on both exits, so it only counts within this branch.
            if (hitCount >= 3) {
                setState((short) 11);
                hitCount = 0;
                return;
            }
            if (hitCount <= 3) {
                setState((short) 10);
                hitCount = 0;
            }
        }
    }

    public final void updateAction() {
        if (kind == 6) {
            // 动画结束后进入状态 6 并开始计时。
            if (isFrameDone()) {
                // The lifetime is set before the state change so that tickLifetime starts from 30.
                lifeTimer = 30;
                setState((short) 6);
            }
            return;
        }
        if (kind == 5) {
            if (isFrameDone() && !isPlayerInZone()) {
                setState((short) 0);
            }
            return;
        }
        if (isGrounded()) {
            alignMove();
            if (canStep() && !isBlockedByOther()) {
                timers[1] += getStepSpeed();
            }
        }
        if (isFrameDone()) {
            setState((short) 0);
        }
    }

    public final void tickLifetime() {
        if (kind == 6) {
            clearFlag(16);
            // 玩家处于状态 0 且在触发区内时被切到状态 8。
            if (isPlayerInZone() && GameContext.player.attr[3] == 0) {
                // The player is switched only from state 0, so a player already in another state
                // is not grabbed again.
                GameContext.player.setState((short) 8);
                GameContext.player.overrideFrame = GameContext.nextItemId();
                GameContext.syncDrops();
            }
            // This is a pre-decrement tested against < 0, so a lifetime of 30 ends on the 31st
            // call.
            if (--lifeTimer < 0) {
                setFlag(16);
                setState((short) 0);
            }
            return;
        }
        if (isFrameDone() && kind == 2) {
            setState((short) 0);
        }
    }

    /**
     * For kind 2, accepting the hit also moves this unit into state 6 as a side effect.
     */
    public final boolean canAttack(Actor other) {
        // 处于状态 5、6、7 时不接受攻击。
        if (attr[3] == 7 || attr[3] == 5 || attr[3] == 6) {
            return false;
        }
        if (kind == 2) {
            setState((short) 6);
            return true;
        }
        return super.canAttack(other);
    }

    /**
     * Every overlapping actor gets canAttack, so side effects such as a DropUnit entering state 8
     * apply to each of them.
     */
    public final boolean isBlockedByOther() {
        // 与任一接受本单位攻击的单位重叠时返回 true。
        boolean blocked = false;
        for (int i = 0; i < GameContext.actors.length; i++) {
            if (Collision.overlaps(getBodyBox(), GameContext.actors[i].getBounds()) && GameContext.actors[i].canAttack(this)) {
                blocked = true;
            }
        }
        if (blocked == true) {
            return true;
        }
        return false;
    }

    public final boolean isInRangeA() {
        // 玩家是否在朝向一侧的范围 A 内。
        return Collision.inRange(Actor.getDirOffset(attr[14]), attr[8], attr[9], extras[22], extras[23], GameContext.player.attr[8], GameContext.player.attr[9]);
    }

    public final boolean isInRangeB() {
        // 玩家是否在朝向一侧的范围 B 内。
        return Collision.inRange(Actor.getDirOffset(attr[14]), attr[8], attr[9], extras[24], extras[25], GameContext.player.attr[8], GameContext.player.attr[9]);
    }

    public final boolean isPlayerInZone() {
        // 玩家坐标是否在本单位的触发区内。
        short[] box = getHitBox();
        return Collision.contains(GameContext.player.attr[8], GameContext.player.attr[9], box[0], box[1], box[2], box[3]);
    }

    public final byte[][] getSpriteRefs() {
        return new byte[][]{defaultAnim, new byte[0]};
    }

    public final void draw(Graphics g, int x, int y) {
        // 设置了替代帧时只绘制替代帧。
        if (overrideFrame != -1) {
            GameContext.drawFrame(g, overrideFrame, x, y);
            return;
        }
        super.draw(g, x, y);
    }
}
