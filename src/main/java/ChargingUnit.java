/*
 * Runs a unit whose kind, fixed at construction, picks both a frame table and the branch taken in
 * each per-state hook. initStats copies settings from attributes into stats. stats[2] is the speed
 * moveAlong reads, and stats[22..25] size the two facing boxes that isPlayerInSight and
 * isPlayerInReach test. handleState lets Actor handle the frame first and only then runs states 9,
 * 10 and 11 itself. The other hooks move the unit with changeState, based on animation end, where
 * the hero is, and the counters cooldown, reachTicks, roundCount and roamRounds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 按 kind 区分七种行为的单位。
 */
public final class ChargingUnit extends Actor {

    /**
     * Rows are indexed by state (attributes[3]) and columns by group * 4 + direction, as read in
     * applyFrame. An empty row, as for states 6 and 8 here, makes applyFrame throw
     * ArrayIndexOutOfBoundsException, so kind 0 must not be in those states when a frame is
     * applied.
     */
    public static final short[][] kind0Frames = new short[][]{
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

    /**
     * Kind 1 has rows for states 0 to 7 only, and rows 6 and 7 are empty, so the same rule as for
     * kind0Frames applies.
     */
    public static final short[][] kind1Frames = new short[][]{
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {1, 1, 1, 1},
        new short[0],
        new short[0]
    };

    public static final short[][] kind2Frames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        new short[0]
    };

    public static final short[][] kind4Frames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        new short[0],
        new short[0],
        new short[0]
    };

    public static final short[][] kind3Frames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        new short[0],
        new short[0],
        new short[0]
    };

    public static final short[][] kind6Frames = new short[][]{
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {2, 2, 2, 2},
        new short[0]
    };

    /**
     * Kind 5 shows frame 0 in state 5 and frame 1 in state 1; every other listed state shows frame
     * 2.
     */
    public static final short[][] kind5Frames = new short[][]{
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
    private int roamRounds;
    /**
     * Counts finished animations across states 10 and 11. tickRoam and tickShuffle share it, and
     * it is cleared when state 9 is entered.
     */
    private int roundCount;
    // kind 6 在状态 6 中剩余的帧数。
    public int lifeTimer;
    /**
     * Shared by the kind 0 branch of updateWalk and by tickCharge, so frames counted in one carry
     * into the other until the limit is hit and the counter is cleared.
     */
    private byte reachTicks;

    /**
     * A kind outside 0 to 6 gets no frame from applyFrame and no branch in updateIdle or
     * updateWalk.
     */
    public ChargingUnit(int kind) {
        this.kind = kind;
    }

    /**
     * The range fields are stored height first from the attributes pairs: attributes[17] goes into 22 and
     * attributes[16] into 23.
     */
    public final void initStats() {
        // 扩展字段存移动速度、两个检测范围和持续时间等参数。
        stats = new short[26];
        attributes[14] = attributes[14];
        // stats[2] is the step distance moveAlong reads and the amount the kind 3 branch of
        // updateWalk moves per frame on each axis.
        stats[2] = attributes[15];

        // 22/23 是范围 A 的宽高，24/25 是范围 B 的宽高。
        stats[22] = attributes[17];
        stats[23] = attributes[16];
        stats[24] = attributes[19];
        stats[25] = attributes[18];
        stats[8] = attributes[20];
        stats[19] = attributes[22];
        stats[20] = attributes[23];
    }

    /**
     * Returns true when the frame has been handled, either by Actor or by one of the three state 9
     * to 11 ticks; any other state returns false here.
     */
    public final boolean handleState() {
        if (super.handleState()) {
            return true;
        }

        // 状态 9、10、11 由本类自行推进。
        switch (attributes[3]) {
            case 9  -> { tickCharge(); return true; }
            case 10 -> { tickRoam(); return true; }
            case 11 -> { tickShuffle(); return true; }
            default -> { return false; }
        }
    }

    /**
     * In state 5 the column group is variant, elsewhere 0. For example, kind 1 in state 2 facing
     * direction 1 reads kind1Frames[2][0 * 4 + 1], which is frame 1. Every row has four entries,
     * so the group must be 0 and the direction 0 to 3.
     */
    public final void applyFrame() {
        // 根据单位类型选择对应的帧表。
        byte group = 0;
        switch (attributes[3]) {
            case 5 -> { group = variant; }
            default -> { }
        }
        switch (kind) {
            case 0 -> { super.setAnimFrame(kind0Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 1 -> { super.setAnimFrame(kind1Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 2 -> { super.setAnimFrame(kind2Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 3 -> { super.setAnimFrame(kind3Frames[attributes[3]][(group << 2) + attributes[14]]); }
            case 4 -> { super.setAnimFrame(kind4Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 5 -> { super.setAnimFrame(kind5Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 6 -> { super.setAnimFrame(kind6Frames[attributes[3]][(group << 2) + attributes[14]]); }
            default -> { }
        }
    }

    /**
     * cooldown is spent one call at a time before any trigger is checked: with cooldown 15, the
     * next 15 calls only count down and the 16th may start the unit.
     */
    public final void updateIdle() {
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        switch (kind) {
            case 0, 1 -> {
                // 等待结束后直接开始行动。
                changeState((short) 1);
            }
            case 2 -> {
                // 玩家在相邻格内且不处于状态 0 时开始行动。
                int px = GameContext.hero.attributes[8] / TileMap.tileWidth();
                int py = GameContext.hero.attributes[9] / TileMap.tileHeight();
                // Positions are compared in whole tiles, so the hero triggers from the same tile
                // or any of the eight around it. For example, hero tile (5,3) and unit tile (4,4)
                // give dx 1 and dy 1, which passes.
                int ox = attributes[8] / TileMap.tileWidth();
                int oy = attributes[9] / TileMap.tileHeight();
                int dx = Math.abs(px - ox);
                int dy = Math.abs(py - oy);
                // The hero must also not be in state 0.
                if (dx <= 1 && dy <= 1 && GameContext.hero.attributes[3] != 0) {
                    changeState((short) 1);
                }
            }
            case 3, 4 -> {
                // 玩家进入触发区后朝玩家方向开始行动。
                if (isPlayerInZone()) {
                    // A player at the same x or to the right gives direction 1 (rightward).
                    if (GameContext.hero.attributes[8] >= attributes[8]) {
                        setDirection((short) 1);
                    } else {
                        setDirection((short) 0);
                    }
                    changeState((short) 1);
                }
            }
            // Kind 5 starts without turning toward the hero, unlike kinds 3 and 4.
            case 5 -> {
                if (isPlayerInZone()) {
                    changeState((short) 1);
                    return;
                }
            }
            default -> { }
        }
    }

    public final void updateWalk() {
        int px = 0;
        int py = 0;
        switch (kind) {
            case 0 -> {
                // 玩家进入范围 B 时切到状态 5，停留过久则回到状态 0。
                if (isPlayerInReach()) {
                    changeState((short) 5);
                    // reachTicks is a byte and only goes up while range B holds. State 0 is
                    // forced on the 12th such frame and the counter is cleared.
                    if (reachTicks++ > 10) {
                        changeState((short) 0);
                        reachTicks = 0;
                    }
                }
                // Movement still runs on a frame where the state was just changed to 5 or 0 above.
                moveAlong(attributes[14]);

                // Range A (sight) is checked after range B (reach), so when both hold in the same
                // frame, state 10 replaces state 5.
                if (isPlayerInSight()) {
                    changeState((short) 10);
                    return;
                }
                if (isAnimFinished()) {
                    setDirection((short) GameUtil.randomInt(2));
                    // Kind 0 waits 15 frames and kind 1 waits 10 frames before updateIdle can act
                    // again.
                    cooldown = 15;
                    changeState((short) 0);
                    return;
                }
            }
            case 1 -> {
                // 玩家在范围 A 内时追赶，进入范围 B 后切到状态 2。
                if (isPlayerInSight()) {
                    if (!moveAlong(attributes[14])) {
                        setDirection((short) pickDirection());
                    }
                    // 速度先加 5 又立即还原，实际不改变速度。
                    int raised = stats[2] + 5;
                    short saved = stats[2];
                    stats[2] = (short) raised;
                    stats[2] = saved;
                    if (isPlayerInReach()) {
                        changeState((short) 2);
                    }
                    return;
                }
                moveAlong(attributes[14]);
                if (isAnimFinished()) {
                    setDirection((short) GameUtil.randomInt(2));
                    cooldown = 10;
                    changeState((short) 0);
                    return;
                }
            }
            case 2 -> {
                // The end of the animation returns to state 0.
                if (isAnimFinished()) {
                    changeState((short) 0);
                    return;
                }
            }
            // The next position is one stats[2] step up and one step sideways in the facing
            // direction; a direction other than 0 or 1 leaves px and py at 0.
            case 3 -> {
                // 沿朝向斜向上移动，离开地图后结束。
                px = 0;
                py = 0;
                if (attributes[14] == 1) {
                    px = attributes[8] + stats[2];
                    py = attributes[9] - stats[2];
                } else if (attributes[14] == 0) {
                    px = attributes[8] - stats[2];
                    py = attributes[9] - stats[2];
                }
                // The bounds test uses the position from before this frame's move, so the unit may
                // end one step outside the map and stop on the next call. For example, with speed
                // 4 at y 2 it moves to y -2 and then stops.
                if (attributes[8] < 0 || attributes[8] >= TileMap.mapWidth() || attributes[9] < 0 || attributes[9] >= TileMap.mapHeight()) {
                    // Flag 16 is cleared when this branch ends, as in kind 4; tickPhase and
                    // updateKnockBack set it again.
                    clearFlag(16);
                    changeState((short) 2);
                    return;
                }
                setPosition((short) px, (short) py);
            }
            case 4 -> {
                if (isAnimFinished()) {
                    changeState((short) 2);
                    clearFlag(16);
                    return;
                }
            }
            case 5 -> {
                // 动画结束且玩家已离开触发区时回到状态 0。
                if (isAnimFinished() && !isPlayerInZone()) {
                    changeState((short) 0);
                    return;
                }
            }
            // Kind 6 reaches state 5 only if the hero stays in the zone until the animation ends.
            case 6 -> {
                // 玩家留在触发区内直到动画结束则进入状态 5，离开则回到状态 0。
                if (isPlayerInZone()) {
                    if (isAnimFinished()) {
                        changeState((short) 5);
                        return;
                    }
                } else {
                    changeState((short) 0);
                    return;
                }                
            }
            default -> { }
        }
    }

    /**
     * The kind 0 count of ticks in range B is repeated here, sharing the same reachTicks.
     */
    public final void tickCharge() {
        // 玩家在范围 B 内时切到状态 5；否则以当前帧的位移前进。
        if (isPlayerInReach()) {
            // In state 9, range B takes priority over moving: while the hero is in it the unit
            // keeps re-entering state 5 and counts reachTicks instead of advancing.
            changeState((short) 5);
            if (reachTicks++ > 10) {
                changeState((short) 0);
                reachTicks = 0;
                return;
            } 
        } else {
            // moveAlong reads stats[2] as the step distance. It is swapped for the current
            // animation frame's length and restored straight after, so the configured speed is
            // kept.
            short savedSpeed = stats[2];
            // The step comes from animation attributes[6], looked up with attributes[7] and the
            // current frame animState[0], so the distance follows the animation frame by frame.
            stats[2] = (short) Actor.animations[attributes[6]].getStep(attributes[7], animState[0]);
            boolean moved = moveAlong(attributes[14]);
            stats[2] = savedSpeed;

            // 无法前进时换方向。
            if (!moved) {
                setDirection((short) pickDirection());
            }
            // Once the animation finishes with the hero outside range B, the unit returns to state
            // 0.
            if (isAnimFinished()) {
                changeState((short) 0);
            }
        }
    }

    /**
     * Kind 1 waits for its animation to finish and for the hero to leave range B. Every other kind
     * resets to its home point once that point is no longer inside GameContext.viewRect.
     */
    public final void tickPhase() {
        if (kind == 1) {
            if (isAnimFinished() && !isPlayerInReach()) {
                changeState((short) 0);
            }
            return;
        }
        // 出生点离开可见范围时回到出生点并复位。
        if (!GameUtil.pointInRect(homeX, homeY, GameContext.viewRect[0], GameContext.viewRect[1], GameContext.viewRect[2], GameContext.viewRect[3])) {
            // Position, flag 16 and state are restored together, so the unit starts again from
            // state 0 at home.
            setPosition(homeX, homeY);
            setFlag(16);
            changeState((short) 0);
        }
    }

    /**
     * The state 11 tick moves like tickRoam. When the animation ends, it goes back to state 10
     * without touching roamRounds unless it leaves for state 0 or state 9.
     */
    public final void tickShuffle() {
        // 以当前帧的位移前进。
        short savedSpeed = stats[2];
        stats[2] = (short) Actor.animations[attributes[6]].getStep(attributes[7], animState[0]);
        boolean moved = moveAlong(attributes[14]);
        stats[2] = savedSpeed;

        // In state 11 the unit re-picks its direction while roamRounds is at most 3, as well as
        // whenever it is blocked.
        if (!moved || roamRounds <= 3) {
            setDirection((short) pickDirection());
        }
        if (isAnimFinished()) {
            // 玩家离开范围 A 时回到状态 0。
            if (!isPlayerInSight()) {
                changeState((short) 0);
                return;
            }
            // 连续多轮后进入状态 9。
            if (roundCount++ > 5) {
                // roundCount is compared before it is incremented, so values 0 to 5 pass, and the
                // seventh finished animation, which sees 6, moves the unit to state 9.
                changeState((short) 9);
                roundCount = 0;
                return;
            }
            changeState((short) 10);
        }
    }

    /**
     * The state 10 tick moves by the current frame's step and picks a new direction when blocked.
     * When the animation ends, it chooses the next state from range A, the shared roundCount and
     * roamRounds.
     */
    public final void tickRoam() {
        // 以当前帧的位移前进。
        short savedSpeed = stats[2];
        stats[2] = (short) Actor.animations[attributes[6]].getStep(attributes[7], animState[0]);
        boolean moved = moveAlong(attributes[14]);
        stats[2] = savedSpeed;

        // In state 10 the unit re-picks its direction once roamRounds reaches 3, as well as whenever
        // it is blocked.
        if (!moved || roamRounds >= 3) {
            setDirection((short) pickDirection());
        }
        if (isAnimFinished()) {
            // 玩家离开范围 A 时回到状态 0。
            if (!isPlayerInSight()) {
                changeState((short) 0);
                return;
            }
            // 连续多轮后进入状态 9。
            if (roundCount++ > 5) {
                changeState((short) 9);
                roundCount = 0;
                return;
            }
            roamRounds++;
            // roamRounds is cleared on both exits, so it only counts within this branch.
            if (roamRounds >= 3) {
                changeState((short) 11);
                roamRounds = 0;
                return;
            }
            if (roamRounds <= 3) {
                changeState((short) 10);
                roamRounds = 0;
            }
        }
    }

    /**
     * Kinds 6 and 5 have their own exits. All other kinds run a swing: during attack frames the
     * unit moves by the frame step, and on a hit-test frame that hits nothing, animState[1] is
     * advanced by ticksSkippedOnMiss(), so the swing ends sooner. They return to state 0 when the
     * animation ends.
     */
    public final void updateAttack() {
        if (kind == 6) {
            // 动画结束后进入状态 6 并开始计时。
            if (isAnimFinished()) {
                // The lifetime is set before the state change so that updateKnockBack starts from 30.
                lifeTimer = 30;
                changeState((short) 6);
            }
            return;
        }
        if (kind == 5) {
            if (isAnimFinished() && !isPlayerInZone()) {
                changeState((short) 0);
            }
            return;
        }
        if (isAttacking()) {
            moveByFrameStep();
            if (isHitTestDue() && !hitOverlappingActors()) {
                animState[1] += ticksSkippedOnMiss();
            }
        }
        if (isAnimFinished()) {
            changeState((short) 0);
        }
    }

    /**
     * For kind 6, each call clears flag 16, may catch the hero, and counts lifeTimer down. From
     * 30, the 31st call takes it to -1, which sets flag 16 and returns the unit to state 0. Kind 2
     * only waits for its animation to end.
     */
    public final void updateKnockBack() {
        if (kind == 6) {
            clearFlag(16);
            // 玩家处于状态 0 且在触发区内时被切到状态 8。
            if (isPlayerInZone() && GameContext.hero.attributes[3] == 0) {
                // The hero is caught only from state 0; it is moved to state 8, given an effect
                // slot from GameContext, and the slots are refreshed.
                GameContext.hero.changeState((short) 8);
                GameContext.hero.effectSlot = GameContext.claimEffectSlot();
                GameContext.updateSlots();
            }
            if (--lifeTimer < 0) {
                setFlag(16);
                changeState((short) 0);
            }
            return;
        }
        if (isAnimFinished() && kind == 2) {
            changeState((short) 0);
        }
    }

    /**
     * Kind 2 takes every hit itself by switching to state 6 and returning true, without Actor's
     * handling; other kinds defer to Actor.tryHit.
     */
    public final boolean tryHit(Actor attacker) {
        // 处于状态 5、6、7 时不接受攻击。
        if (attributes[3] == 7 || attributes[3] == 5 || attributes[3] == 6) {
            return false;
        }
        if (kind == 2) {
            changeState((short) 6);
            return true;
        }
        return super.tryHit(attacker);
    }

    /**
     * Every overlapping actor gets tryHit, so side effects such as a DropUnit entering state 8
     * apply to each of them.
     */
    public final boolean hitOverlappingActors() {
        // 与任一接受本单位攻击的单位重叠时返回 true。
        boolean hit = false;
        for (int i = 0; i < GameContext.sceneActors.length; i++) {
            // tryHit is reached only after the null, self and overlap tests pass, in that order.
            if (GameContext.sceneActors[i] != null && GameContext.sceneActors[i] != this && GameUtil.boxesOverlap(getAttackBox(), GameContext.sceneActors[i].getBodyBox()) && GameContext.sceneActors[i].tryHit(this)) {
                hit = true;
            }
        }
        if (hit == true) {
            return true;
        }
        return false;
    }

    /**
     * Range A uses stats[22] and stats[23] as the box size, placed on the side given by
     * directionCodeFor(attributes[14]).
     */
    public final boolean isPlayerInSight() {
        // 玩家是否在朝向一侧的范围 A 内。
        return GameUtil.inFacingBox(Actor.directionCodeFor(attributes[14]), attributes[8], attributes[9], stats[22], stats[23], GameContext.hero.attributes[8], GameContext.hero.attributes[9]);
    }

    /**
     * Same test as isPlayerInSight, but with the range B size from stats[24] and stats[25].
     */
    public final boolean isPlayerInReach() {
        // 玩家是否在朝向一侧的范围 B 内。
        return GameUtil.inFacingBox(Actor.directionCodeFor(attributes[14]), attributes[8], attributes[9], stats[24], stats[25], GameContext.hero.attributes[8], GameContext.hero.attributes[9]);
    }

    /**
     * Tests the hero's point, not its body box, against this unit's collision box.
     */
    public final boolean isPlayerInZone() {
        // 玩家坐标是否在本单位的触发区内。
        short[] box = getCollisionBox();
        return GameUtil.pointInRect(GameContext.hero.attributes[8], GameContext.hero.attributes[9], box[0], box[1], box[2], box[3]);
    }

    /**
     * Only Actor.savedAttributeIndices is listed and the second array is empty, so kind, the
     * counters and lifeTimer are not among the saved indices.
     */
    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }

    /**
     * effectSlot -1 means no effect; any other value replaces the normal sprite entirely.
     */
    public final void draw(Graphics g, int x, int y) {
        // 设置了替代帧时只绘制替代帧。
        if (effectSlot != -1) {
            GameContext.drawSlot(g, effectSlot, x, y);
            return;
        }
        super.draw(g, x, y);
    }
}
