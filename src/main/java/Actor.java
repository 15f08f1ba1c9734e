import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object placed in a scene. The record row from the level file lives in
 * attributes (0 type, 1 slot id, 2 flag word, 3 state, 5 script block, 6 sheet, 7 animation,
 * 8/9 position, 14 facing 0 left, 1 right, 2 up, 3 down); the subclass fills stats from it.
 * Each tick update() advances the animation, counts down the timers, runs the state dispatcher
 * and then the actor's own scripts.
 */
public abstract class Actor {
    /** Animation sheets, one per slot of animation.bin. */
    public static Sprite2[] animations;
    /** Record indices saved per level: flags, state, position and facing. */
    public static byte[] savedAttributeIndices = { 2, 3, 8, 9, 14 };
    /** Number of actors still walking a scripted moveTo. */
    public static int movingCount;

    public short[] attributes;
    public short[] stats;
    /** [0] frame in the animation, [1] tick in the frame. */
    public short[] animState = new short[2];
    /** State-5 column group, also the kind of attack this actor deals. */
    public byte variant;
    /** State-6 column group: 0 pushed back, 1 knocked to a point, 2 thrown far, 3 spun. */
    public byte subMode;
    /** Counted by the handlers themselves; reset on every state change. */
    public int stateTicks;
    public byte turnDelay;
    public int immuneTicks;
    public int effectSlot = -1;
    /** Status effects: 0 frozen, 1 poisoned, 2 stunned; with their timers and values. */
    public boolean[] statusFlags = new boolean[3];
    public int[] statusTimers = new int[3];
    public short[] statusValues = new short[3];
    public int linkedIndex = -1;
    public byte[] trigger;
    public int scriptPos;
    public Vector eventQueue = new Vector();
    public int targetX;
    public int targetY;
    public short homeX;
    public short homeY;
    public short hitDirection;
    public byte[][] triggers;
    public byte[][] scripts;
    public short scriptIndex;
    public boolean scriptRunning;
    public Vector flagIds = new Vector();
    public short aiType;
    /** Animation shown instead of the current one while set by a script; -1 = none. */
    public int expression = -1;
    public int timer;

    // Floating text over the actor.
    private String messageText;
    private int messageColor;
    private int messageTicks;
    // Damage computed by the last computeDamage, taken off by applyDamage.
    private int lastDamage;
    // Frame whose hit test already ran, so each attack frame tests once.
    private int hitFrame = -1;
    // Scripted walk started by moveTo.
    private boolean walking;
    private short walkX;
    private short walkY;
    private short walkFacing;

    public Actor() {
    }

    public abstract void initStats();

    public abstract void applyFrame();

    public abstract byte[][] getSaveIndices();

    /**
     * Takes the record row (the caller passes its own copy when it needs one), builds the stats,
     * picks the first frame and binds the actor's scripts.
     */
    public void loadData(short[] record) {
        this.attributes = record;
        this.initStats();
        this.homeX = this.attributes[8];
        this.homeY = this.attributes[9];
        this.stateTicks = 0;
        this.applyFrame();
        GameContext.bindScripts(this);
    }

    /**
     * Revives a stored scene actor: full stats again, back at home, standing.
     */
    public void reset() {
        this.resetMotion();
        this.initStats();
        this.setPosition(this.homeX, this.homeY);
        for (int i = 0; i < this.statusFlags.length; i++) {
            this.clearStatus((byte) i);
        }
        this.effectSlot = -1;
        this.immuneTicks = 0;
        this.turnDelay = 0;
        this.clearFlag(128);
    }

    /**
     * Stops any scripted walk and returns to the standing state.
     */
    public void resetMotion() {
        if (this.walking) {
            this.walking = false;
            movingCount--;
            this.clearFlag(512);
        }
        this.variant = 0;
        this.subMode = 0;
        this.changeState((short) 0);
    }

    public void initScripts() {
        this.scriptIndex = 0;
        this.scriptRunning = false;
        this.flagIds.removeAllElements();
    }

    /**
     * The foot box in world coordinates, {x1, y1, x2, y2}.
     */
    public short[] getCollisionData() {
        return this.getCollisionBox();
    }

    /**
     * One logic tick.
     */
    public void update() {
        Sprite2 sheet = this.sheet();
        if (sheet != null) {
            sheet.advance(this.shownAction(), this.animState);
        }
        if (this.turnDelay > 0) {
            this.turnDelay--;
        }
        if (this.immuneTicks > 0) {
            this.immuneTicks--;
        }
        if (this.timer > 0) {
            this.timer--;
        }
        if (this.messageTicks > 0) {
            this.messageTicks--;
        }
        if (this.walking) {
            this.stepWalk();
        } else {
            this.handleState();
            // A dying actor goes from its hurt animation (or standing) on to the death state.
            if (this.hasFlag(128) && this.attributes[3] < 8 && this.attributes[3] != 6) {
                this.changeState((short) 8);
            }
        }
        // Scene 8 runs a script already; a new one may only start from play.
        if (this.triggers != null && !this.scriptRunning && GameContext.currentScene != 8) {
            GameContext.checkTriggers(this);
        }
    }

    /**
     * Picks the frames of an actor shown while an activator tile holds the view.
     */
    public void applyLinkedFrame() {
        this.applyFrame();
    }

    /**
     * Walks to (x, y) under script control, then turns to dir. The script waits while
     * movingCount is above zero; walk false places the actor at once.
     */
    public void moveTo(short x, short y, short dir, boolean walk) {
        if (!walk) {
            this.setPosition(x, y);
            this.setDirection(dir);
            return;
        }
        if (!this.walking) {
            this.walking = true;
            movingCount++;
        }
        this.walkX = x;
        this.walkY = y;
        this.walkFacing = dir;
        this.setFlag(512);
        this.changeState((short) 4);
        this.stepWalk();
    }

    // Moves the scripted walker by its speed, x first and then y.
    private void stepWalk() {
        int speed = this.stats != null && this.stats.length > 2 && this.stats[2] > 0 ? this.stats[2] : 4;
        int dx = this.walkX - this.attributes[8];
        int dy = this.walkY - this.attributes[9];
        if (dx != 0) {
            this.turnTowards(dx < 0 ? 0 : 1);
            this.attributes[8] = (short) (this.attributes[8] + clamp(dx, speed));
        } else if (dy != 0) {
            this.turnTowards(dy < 0 ? 2 : 3);
            this.attributes[9] = (short) (this.attributes[9] + clamp(dy, speed));
        }
        if (this.attributes[8] == this.walkX && this.attributes[9] == this.walkY) {
            this.walking = false;
            movingCount--;
            this.clearFlag(512);
            this.setDirection(this.walkFacing);
            this.changeState((short) 0);
        }
    }

    private void turnTowards(int facing) {
        if (this.attributes[14] != facing) {
            this.setDirection((short) facing);
        }
    }

    private static int clamp(int delta, int step) {
        if (delta > step) {
            return step;
        }
        if (delta < -step) {
            return -step;
        }
        return delta;
    }

    /**
     * AI type 1 switches the actor's own input and AI off (flag 2048); other types switch it on.
     */
    public void setAiType(short type) {
        this.aiType = type;
        if (type == 1) {
            this.setFlag(2048);
        } else {
            this.clearFlag(2048);
        }
    }

    public void setExpression(int id) {
        this.expression = id;
        this.animState[0] = 0;
        this.animState[1] = 0;
    }

    /**
     * Runs the handler of the current state; returns false for the states a subclass handles
     * itself.
     */
    public boolean handleState() {
        this.updateStatusEffects();
        switch (this.attributes[3]) {
            case 0:
                this.updateIdle();
                return true;
            case 1:
                this.updateWalk();
                return true;
            case 2:
                this.tickPhase();
                return true;
            case 3:
            case 4:
                // Scripted stand and walk: the script moves the actor.
                return true;
            case 5:
                this.updateAttack();
                return true;
            case 6:
                this.updateKnockBack();
                return true;
            case 7:
                this.updateDodge();
                return true;
            case 8:
                this.updateDeath();
                return true;
        }
        return false;
    }

    /**
     * Counts the status effects down; poison takes its value off the HP every 14 ticks.
     */
    public void updateStatusEffects() {
        for (int i = 0; i < this.statusFlags.length; i++) {
            if (!this.statusFlags[i]) {
                continue;
            }
            if (i == 1 && this.statusTimers[i] % 14 == 0 && this.stats != null && this.stats[4] > 1) {
                int hp = this.stats[4] - this.statusValues[i];
                this.stats[4] = (short) (hp < 1 ? 1 : hp);
            }
            if (--this.statusTimers[i] <= 0) {
                this.clearStatus((byte) i);
            }
        }
    }

    public void updateIdle() {
    }

    public void updateWalk() {
    }

    public void tickPhase() {
    }

    public void updateAttack() {
        if (this.isAnimFinished()) {
            this.changeState((short) 0);
        }
    }

    /**
     * Hurt state: the knock-back of the sub mode, then standing again.
     */
    public void updateKnockBack() {
        this.stateTicks++;
        if (this.subMode == 0) {
            this.knockBackStep();
        } else {
            this.moveTowardTarget();
        }
        if (this.stateTicks > 1 && this.isAnimFinished()) {
            this.subMode = 0;
            this.changeState((short) 0);
        }
    }

    public void updateDodge() {
        if (this.isAnimFinished()) {
            this.changeState((short) 0);
        }
    }

    /**
     * Dying: the splash effect that replaced the sprite is released when done; at the end of the
     * animation the actor is dead (256) and inactive.
     */
    public void updateDeath() {
        if (this.effectSlot != -1 && GameContext.isEffectDone(this.effectSlot)) {
            GameContext.releaseEffectSlot(this.effectSlot);
            this.effectSlot = -1;
            this.clearFlag(16);
        }
        if (this.isAnimFinished()) {
            this.clearFlag(128);
            this.setFlag(256);
            this.clearFlag(8);
        }
    }

    public void changeState(short state) {
        this.attributes[3] = state;
        this.stateTicks = 0;
        this.hitFrame = -1;
        this.animState[0] = 0;
        this.animState[1] = 0;
        this.applyFrame();
    }

    public boolean hasState(int state) {
        return this.attributes[3] == state;
    }

    public void setDirection(short facing) {
        this.attributes[14] = facing;
        this.applyFrame();
    }

    /**
     * Moves one step of stats[2] along dir; false when the way is blocked.
     */
    public boolean moveAlong(int dir) {
        int step = this.stats[2];
        // Frozen actors move at half speed.
        if (this.statusFlags[0]) {
            step >>= 1;
        }
        return this.stepBy(dir, step, false);
    }

    // Moves dist pixels along dir when the target point is free; water counts as free when
    // allowWater is set (knock-backs and leaps can end in water).
    private boolean stepBy(int dir, int dist, boolean allowWater) {
        int[] p = getOffset(dir, this.attributes[8], this.attributes[9], dist);
        if (p[0] == this.attributes[8] && p[1] == this.attributes[9]) {
            return true;
        }
        if (!this.isFree(p[0], p[1], allowWater)) {
            return false;
        }
        this.attributes[8] = (short) p[0];
        this.attributes[9] = (short) p[1];
        return true;
    }

    private boolean isFree(int x, int y, boolean allowWater) {
        if (GameFlags.heroNoCollision && this == GameContext.hero) {
            return x >= 0 && y >= 0 && x < TileMap.mapWidth() && y < TileMap.mapHeight();
        }
        int flags = TileMap.flagsAt(x, y);
        if (allowWater) {
            flags &= ~4;
        }
        return flags == 0;
    }

    /**
     * The facing opposite to the current one.
     */
    public int oppositeFacing() {
        switch (this.attributes[14]) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * The facing from this actor toward the other, along the longer axis.
     */
    public short faceTarget(Actor other) {
        int dx = other.attributes[8] - this.attributes[8];
        int dy = other.attributes[9] - this.attributes[9];
        if (Math.abs(dx) >= Math.abs(dy)) {
            return (short) (dx < 0 ? 0 : 1);
        }
        return (short) (dy < 0 ? 2 : 3);
    }

    /**
     * A facing whose next step is free, starting from a random one; the current facing when all
     * four are blocked.
     */
    public int pickDirection() {
        int step = this.stats[2] > 0 ? this.stats[2] : 1;
        int start = GameUtil.randomInt(4);
        for (int i = 0; i < 4; i++) {
            int dir = (start + i) & 3;
            int[] p = getOffset(dir, this.attributes[8], this.attributes[9], step);
            if (dir != this.attributes[14] && this.isFree(p[0], p[1], false)) {
                return dir;
            }
        }
        return this.attributes[14];
    }

    public void setPosition(short x, short y) {
        this.attributes[8] = x;
        this.attributes[9] = y;
    }

    /**
     * Steps toward (targetX, targetY) by the current frame's step.
     */
    public void moveTowardTarget() {
        this.leapToward(this.attributes[14], this.frameStep(), this.targetX, this.targetY);
    }

    /**
     * Pushed back along the direction of the hit by the current frame's step.
     */
    public void knockBackStep() {
        this.stepBy(this.hitDirection, Math.abs(this.frameStep()), true);
    }

    /**
     * One tick of a leap facing dir: moves up to |step| pixels toward (tx, ty) on each axis.
     * Solid ground stops it; water does not.
     */
    public void leapToward(int dir, int step, int tx, int ty) {
        if (this.attributes[14] != dir) {
            this.setDirection((short) dir);
        }
        step = Math.abs(step);
        int nx = this.attributes[8] + clamp(tx - this.attributes[8], step);
        int ny = this.attributes[9] + clamp(ty - this.attributes[9], step);
        if (this.isFree(nx, ny, true)) {
            this.attributes[8] = (short) nx;
            this.attributes[9] = (short) ny;
        }
    }

    /**
     * True on the last tick of the last frame of the current animation.
     */
    public boolean isAnimFinished() {
        Sprite2 sheet = this.sheet();
        if (sheet == null) {
            return true;
        }
        int anim = this.shownAction();
        byte frames = sheet.frameCounts[anim];
        return this.animState[0] + 1 >= frames && this.animState[1] + 1 >= this.frameDuration();
    }

    /**
     * Shows animation anim; it restarts only when it differs from the current one.
     */
    public void setAnimFrame(short anim) {
        if (this.attributes[7] != anim) {
            this.attributes[7] = anim;
            this.animState[0] = 0;
            this.animState[1] = 0;
        }
    }

    /**
     * True while the current frame carries an attack box.
     */
    public boolean isAttacking() {
        Sprite2 sheet = this.sheet();
        if (sheet == null) {
            return false;
        }
        short[] box = sheet.getBox(2, this.attributes[7], this.animState[0]);
        return box != null && box[2] > box[0] && box[3] > box[1];
    }

    /**
     * Carries the actor forward by the current frame's own step (the lunge of an attack).
     */
    public void moveByFrameStep() {
        this.stepBy(this.attributes[14], this.frameStep(), false);
    }

    /**
     * True once per attack frame: the hit test of this frame is due.
     */
    public boolean isHitTestDue() {
        if (this.hitFrame == this.animState[0]) {
            return false;
        }
        this.hitFrame = this.animState[0];
        return true;
    }

    /**
     * Ticks a swing that hit nothing skips: half of what is left of the frame.
     */
    public int ticksSkippedOnMiss() {
        int left = this.frameDuration() - 1 - this.animState[1];
        return left > 0 ? left >> 1 : 0;
    }

    /**
     * Takes a hit from attacker; false when this actor cannot be hit now. An actor without hit
     * points (stats[5] is 0: guards, traps, objects) is never hurt.
     */
    public boolean tryHit(Actor attacker) {
        int state = this.attributes[3];
        if (attacker == null || attacker.stats == null || this.stats == null || this.stats[5] <= 0 || state == 2 || state == 8
                || this.hasFlag(128) || this.hasFlag(256) || state == 6 && this.immuneTicks > 0) {
            return false;
        }
        int damage = this.computeDamage(attacker.stats[8], this.stats[9]);
        if (damage > 0) {
            this.showMessage(damage, null);
        }
        this.hitDirection = attacker.attributes[14];
        // A hurt unit turns to its attacker: its knock-backs fly against its own facing.
        this.setDirection(this.faceTarget(attacker));
        this.applyDamage(attacker, 0);
        if (this.hasFlag(128)) {
            this.changeState((short) 8);
        } else {
            this.changeState((short) 6);
            this.immuneTicks = 3;
            this.rollStatusEffects(attacker);
        }
        return true;
    }

    /**
     * The attack box of the current frame in world coordinates; an empty box off the map when
     * the frame has none.
     */
    public short[] getAttackBox() {
        return this.placedBox(2);
    }

    /**
     * The body (hurt) box in world coordinates.
     */
    public short[] getBodyBox() {
        return this.placedBox(0);
    }

    /**
     * The foot box, also the trigger zone of tiles and traps, in world coordinates.
     */
    public short[] getCollisionBox() {
        return this.placedBox(1);
    }

    public short[] makeAttackBox(int sheet, short anim, short frame, short x, short y) {
        short[] box = null;
        if (animations != null && sheet >= 0 && sheet < animations.length && animations[sheet] != null) {
            box = animations[sheet].getBox(2, anim, frame);
        }
        if (box == null) {
            return new short[] { -30000, -30000, -30001, -30001 };
        }
        GameUtil.translateBox(box, x, y);
        return box;
    }

    private short[] placedBox(int kind) {
        Sprite2 sheet = this.sheet();
        short[] box = sheet == null ? null : sheet.getBox(kind, this.attributes[7], this.animState[0]);
        if (box == null) {
            if (kind == 2) {
                return new short[] { -30000, -30000, -30001, -30001 };
            }
            // No box of this kind: one tile around the position.
            int hw = TileMap.tileWidth() >> 1;
            int hh = TileMap.tileHeight() >> 1;
            return new short[] { (short) (this.attributes[8] - hw), (short) (this.attributes[9] - hh),
                    (short) (this.attributes[8] + hw), (short) (this.attributes[9] + hh) };
        }
        GameUtil.translateBox(box, this.attributes[8], this.attributes[9]);
        return box;
    }

    /**
     * Whether this actor's attack box lands on another scene actor that accepts the hit; every
     * actor that overlaps is tried.
     */
    public boolean hitOverlappingActors() {
        boolean blocked = false;
        short[] box = this.getAttackBox();
        for (int i = 0; i < GameContext.sceneActors.length; i++) {
            Actor other = GameContext.sceneActors[i];
            if (other != null && other != this && GameUtil.boxesOverlap(box, other.getBodyBox()) && other.tryHit(this)) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Attack minus defence, at least 1, plus up to a tenth more.
     */
    public int computeDamage(int atk, int def) {
        int damage = atk - def;
        if (damage < 1) {
            damage = 1;
        }
        damage += GameUtil.randomInt(damage / 10 + 1);
        this.lastDamage = damage;
        return damage;
    }

    /**
     * Takes the last computed damage plus extra off the HP. At 0 HP the actor is dying (flag
     * 128) and an enemy felled by the player gives its experience. The knock-back follows the
     * attacker's kind of attack.
     */
    public void applyDamage(Actor attacker, int extra) {
        int hp = this.stats[4] - this.lastDamage - extra;
        this.lastDamage = 0;
        if (hp <= 0) {
            hp = 0;
            if (!this.hasFlag(128)) {
                this.setFlag(128);
                if (attacker instanceof PlayerCharacter && !(this instanceof PlayerCharacter)) {
                    GameContext.hero.gainExpFrom(this);
                }
            }
        }
        this.stats[4] = (short) hp;
        this.subMode = 0;
        if (attacker instanceof PlayerCharacter && attacker.variant >= 1 && attacker.variant <= 3) {
            this.subMode = attacker.variant;
        }
        int[] point = getOffset(this.hitDirection, this.attributes[8], this.attributes[9], TileMap.tileWidth());
        this.targetX = point[0];
        this.targetY = point[1];
    }

    /**
     * The attacker's ice, poison and stun powers (stats 12-14) may put the matching status on
     * this actor; its resistance levels 0-3 (stats 15-17) cut the chance by a quarter each.
     */
    public void rollStatusEffects(Actor attacker) {
        if (attacker.stats == null || attacker.stats.length < 15 || this.stats.length < 18) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            int power = attacker.stats[12 + i];
            if (power <= 0) {
                continue;
            }
            int resist = this.stats[15 + i] + 1;
            int chance = power * (4 - (resist > 4 ? 4 : resist)) / 4;
            if (GameUtil.chance(chance)) {
                this.statusFlags[i] = true;
                // About 3, 5 and 2 seconds at 70 ms a tick.
                this.statusTimers[i] = i == 0 ? 43 : i == 1 ? 71 : 28;
                this.statusValues[i] = (short) (power / 3 + 1);
            }
        }
    }

    /**
     * A dormant trap is ready to catch the player.
     */
    public boolean isReady() {
        return this.attributes[3] == 0;
    }

    public boolean hasFlag(int flag) {
        return (this.attributes[2] & flag) != 0;
    }

    public void setFlag(int flag) {
        this.attributes[2] = (short) (this.attributes[2] | flag);
    }

    public void clearFlag(int flag) {
        this.attributes[2] = (short) (this.attributes[2] & ~flag);
    }

    /**
     * Draws the current frame at screen (x, y), mirrored when facing right, and the floating
     * text above it.
     */
    public void draw(Graphics g, int x, int y) {
        Sprite2 sheet = this.sheet();
        if (sheet != null) {
            sheet.drawFrame(g, this.shownAction(), this.animState[0], x, y, this.attributes[14] == 1);
        }
        if (this.messageTicks > 0) {
            int rise = 20 - this.messageTicks;
            GameUtil.drawOutlinedString(g, this.messageText, x, y - 64 - rise, Graphics.HCENTER | Graphics.TOP, this.messageColor, 0);
        }
    }

    /**
     * Floats a damage number (text null) or a text over the actor for 20 ticks.
     */
    public void showMessage(int value, String text) {
        if (text == null) {
            this.messageText = String.valueOf(value);
            this.messageColor = 0xFF3030;
        } else {
            this.messageText = text;
            this.messageColor = 0xFFFFFF;
        }
        this.messageTicks = 20;
    }

    public void setTimer(short ticks) {
        this.timer = ticks;
    }

    public void restoreHp(int amount) {
        this.setHp(this.stats[4] + amount);
    }

    public void restoreSp(int amount) {
        this.setMp(this.stats[6] + amount);
    }

    public void setHp(int value) {
        this.stats[4] = (short) (value > this.stats[5] ? this.stats[5] : value < 0 ? 0 : value);
    }

    public void setMp(int value) {
        this.stats[6] = (short) (value > this.stats[7] ? this.stats[7] : value < 0 ? 0 : value);
    }

    /**
     * Keeps HP and SP within their maximums after the stats changed.
     */
    public void refreshStats() {
        this.setHp(this.stats[4]);
        this.setMp(this.stats[6]);
    }

    public void clearStatus(byte which) {
        this.statusFlags[which] = false;
        this.statusTimers[which] = 0;
        this.statusValues[which] = 0;
    }

    /**
     * The point dist away from (x, y) along facing dir.
     */
    public static int[] getOffset(int dir, int x, int y, int dist) {
        switch (dir) {
            case 0:
                return new int[] { x - dist, y };
            case 1:
                return new int[] { x + dist, y };
            case 2:
                return new int[] { x, y - dist };
            case 3:
                return new int[] { x, y + dist };
        }
        return new int[] { x, y };
    }

    /**
     * The distance animation anim of sheet covers: the sum of its frames' steps.
     */
    public static int animationDistance(int sheet, int anim) {
        if (animations == null || sheet < 0 || sheet >= animations.length || animations[sheet] == null) {
            return 0;
        }
        Sprite2 s = animations[sheet];
        int total = 0;
        for (int f = 0; f < s.frameCounts[anim]; f++) {
            total += s.getStep(anim, f);
        }
        return Math.abs(total);
    }

    /**
     * The direction code GameUtil.inFacingBox takes for a facing: the facing itself.
     */
    public static int directionCodeFor(int facing) {
        return facing;
    }

    private Sprite2 sheet() {
        if (animations == null || this.attributes == null) {
            return null;
        }
        int s = this.attributes[6];
        if (s < 0 || s >= animations.length) {
            return null;
        }
        return animations[s];
    }

    private int shownAction() {
        return this.expression >= 0 ? this.expression : this.attributes[7];
    }

    // Ticks of the current frame (bits 10-14 of its first frameInfo entry).
    private int frameDuration() {
        Sprite2 sheet = this.sheet();
        if (sheet == null) {
            return 1;
        }
        int anim = this.shownAction();
        int frame = this.animState[0];
        if (frame >= sheet.frameCounts[anim]) {
            frame = sheet.frameCounts[anim] - 1;
        }
        return sheet.frameInfo[sheet.actionStarts[anim] + (frame << 1)] >> 10 & 0x1f;
    }

    // The current frame's own movement step.
    private int frameStep() {
        Sprite2 sheet = this.sheet();
        return sheet == null ? 0 : sheet.getStep(this.attributes[7], this.animState[0]);
    }
}
