import javax.microedition.lcdui.Graphics;

/**
 * 按 kind 区分四种行为的单位。
 */
public final class PlatformUnit extends Actor {

    public static final short[][] kind0Frames = new short[][]{
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public static final short[][] kind1Frames = new short[][]{
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public static final short[][] kind2Frames = new short[][]{
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public static final short[][] kind3Frames = new short[][]{
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {3, 3, 3, 3},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {2, 2, 2, 2},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {3, 3, 3, 3}
    };

    // 当前单位型别。
    private int kind;
    // kind 3 在状态回落前计数的帧数。
    private int phaseTimer;
    // 再次触发前的冷却帧数。
    private int cooldown;

    // kind 0 的行动计时。
    private int activeTicks;
    // activeTicks 超过此值后切换到状态 8。
    private int activeLimit = 75;

    // 附加部件的位置。
    private int posX;
    private int posY;
    // 下落时的附加纵向速度。
    private int fallSpeed;

    public PlatformUnit(int kind) {
        this.kind = kind;
    }

    /**
     * stats[22] is the cooldown that is applied whenever a round ends.
     */
    public final void initStats() {
        // 扩展字段存速度、范围和冷却等参数。
        stats = new short[23];
        attributes[14] = attributes[14];
        stats[2] = attributes[15];
        stats[8] = attributes[20];
        stats[21] = attributes[22];
        stats[22] = 20;
    }

    public final void applyFrame() {
        // 根据单位类型从对应的帧表中取出真正要显示的帧编号。
        byte group = 0;
        switch (attributes[3]) {
            case 5 -> { group = variant; }
            default -> { }
        }
        switch (kind) {
            // The column is group * 4 + attributes[14]. Each row has 4 entries, so group 0 with
            // direction 2 reads column 2.
            case 0 -> { super.setAnimFrame(kind0Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 1 -> { super.setAnimFrame(kind1Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 2 -> { super.setAnimFrame(kind2Frames[attributes[3]][(group << 2) + attributes[14]]); return; }
            case 3 -> { super.setAnimFrame(kind3Frames[attributes[3]][(group << 2) + attributes[14]]); }
            default -> { }
        }
    }

    public final boolean handleState() {
        // The cooldown is counted down before the superclass runs, so it drops every tick even
        // when super.handleState() takes over the frame.
        if (cooldown > 0) {
            cooldown--;
        }
        if (super.handleState()) {
            return true;
        }
        return false;
    }

    public final void updateIdle() {
        switch (kind) {
            case 0 -> {
                // 玩家进入触发区后开始行动。
                if (isPlayerInZone()) {
                    // Kinds 1 and 2 record the current position only once the cooldown is 0, so a
                    // hit or exit cannot restart a round at once.
                    setFlag(16);
                    changeState((short) 5);
                    return;
                }
            }
            case 1, 2 -> {
                // 冷却结束且玩家进入触发区时，记录当前位置后开始行动。
                if (isPlayerInZone() && cooldown == 0) {
                    posX = attributes[8];
                    posY = attributes[9];
                    changeState((short) 5);
                    return;
                }
            }
            case 3 -> {
                // 从镜头上方开始下落。
                if (isPlayerInZone()) {
                    posX = attributes[8];
                    // The attachment starts 10 units above the camera's top edge, with no extra
                    // fall speed.
                    posY = GameContext.cameraY - 10;
                    fallSpeed = 0;
                    changeState((short) 1);
                }
            }
            default -> { }
        }
    }

    /**
     * Gravity adds 2 per step on top of the base speed. With stats[2] = 3, posY moves by 3, then
     * 5, then 7, until it passes the unit's own y.
     */
    public final void updateWalk() {
        // 下落：按速度和加速度更新纵坐标，越过自身位置后切换状态。
        posY += stats[2];
        posY += fallSpeed;
        fallSpeed += 2;
        if (posY > attributes[9]) {
            changeState((short) 5);
        }
    }

    public final void updateAttack() {
        if (kind == 2) {
            // 附加部件沿纵向移动。
            posY += stats[2];

            // 命中玩家时结束本轮并进入冷却。
            if (GameUtil.boxesOverlap(makeAttackBox(attributes[6], (short) 1, (short) 0, (short) posX, (short) posY), GameContext.hero.getBodyBox())) {
                GameContext.hero.tryHit(this);
                changeState((short) 0);
                cooldown = stats[22];
            } else if (!GameUtil.pointInRect(posX, posY, getCollisionBox()[0], getCollisionBox()[1], getCollisionBox()[2], getCollisionBox()[3])) {
                // 离开触发区也结束本轮。
                changeState((short) 0);
                cooldown = stats[22];
            }
            return;
        }

        if (kind == 0) {
            // 无法继续前进时换一个方向，计时到达上限后切换到状态 8。
            if (!moveAlong(attributes[14])) {
                setDirection((short) pickDirection());
            }
            // This is a post-increment compared with > 75, so the switch to state 8 happens on the
            // 77th call, when the old value is 76.
            if (activeTicks++ > activeLimit) {
                changeState((short) 8);
                activeTicks = 0;
            }
        }

        // A swing that hits no other unit skips half of what is left of the frame.
        if (isAttacking() && isHitTestDue() && !hitsOtherUnit()) {
            animState[1] += ticksSkippedOnMiss();
        }
        if (isAnimFinished()) {
            switch (kind) {
                case 1 -> {
                    changeState((short) 0);
                    cooldown = stats[22];
                    return;
                }
                case 3 -> { changeState((short) 2); }
                default -> { }
            }
        }
    }

    public final void tickPhase() {
        // kind 3 在若干帧后回到状态 0。
        if (kind == 3 && phaseTimer++ > 5) {
            changeState((short) 0);
            phaseTimer = 0;
        }
    }

    /**
     * tryHit is called on every actor that overlaps, without stopping at the first one.
     * tryHit can change that actor's state, so every overlapping actor is affected, not just
     * one.
     */
    public final boolean hitsOtherUnit() {
        // 与任一接受本单位攻击的单位重叠时返回 true。
        boolean hit = false;
        for (int i = 0; i < GameContext.sceneActors.length; i++) {
            if (GameContext.sceneActors[i] != null && GameContext.sceneActors[i] != this && GameUtil.boxesOverlap(getAttackBox(), GameContext.sceneActors[i].getBodyBox()) && GameContext.sceneActors[i].tryHit(this)) {
                hit = true;
            }
        }
        if (hit == true) {
            return true;
        }
        return false;
    }

    public final boolean isPlayerInZone() {
        // 玩家坐标是否在本单位的触发区内。
        short[] box = getCollisionBox();
        return GameUtil.pointInRect(GameContext.hero.attributes[8], GameContext.hero.attributes[9], box[0], box[1], box[2], box[3]);
    }

    public final byte[][] getSaveIndices() {
        return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
    }

    public final void draw(Graphics g, int x, int y) {
        switch (kind) {
            case 0, 1 -> { super.draw(g, x, y); }
            case 2 -> {
                super.draw(g, x, y);
                // 状态 5 时额外绘制附加部件。
                if (attributes[3] == 5) {
                    // World coordinates are turned into screen coordinates by subtracting the
                    // camera. The last argument mirrors the sprite when attributes[14] is 1.
                    animations[attributes[6]].drawFrame(g, 1, 0, posX - GameContext.cameraX, posY - GameContext.cameraY, attributes[14] == 1);
                }
            }
            case 3 -> {
                super.draw(g, x, y);
                // 下落阶段额外绘制附加部件。
                if (attributes[3] == 1) {
                    animations[attributes[6]].drawFrame(g, 1, animState[0], posX - GameContext.cameraX, posY - GameContext.cameraY, attributes[14] == 1);
                }
            }
            default -> { }
        }
    }
}
