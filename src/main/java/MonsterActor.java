import javax.microedition.lcdui.Graphics;

/**
 * Monster AI: attributes[3] is the state id, attributes[14] the facing 0-3, and attributes[8]/attributes[9] the
 * position.
 */
public final class MonsterActor extends Actor {
  /**
   * Rows are indexed by state; each group of four entries is one variant, indexed by facing, so
   * longer rows serve states 5 and 6.
   */
  public static final short[][] frameTable = new short[][]{
    {0, 0, 1, 2},
    {3, 3, 4, 5},
    {0, 0, 1, 2},
    {0, 0, 1, 2},
    {3, 3, 4, 5},
    {6, 6, 7, 8, 39, 39, 40, 41, 42, 42, 43, 44},
    {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 27, 27, 28, 29},
    {9, 9, 10, 11},
    {24, 24, 25, 26},
    {3, 3, 4, 5},
    {30, 30, 31, 32},
    {21, 21, 22, 23},
    {33, 33, 34, 35},
    {48, 48, 49, 50},
    {45, 45, 46, 47},
    {36, 36, 37, 38},
  };
  private int attackCooldown;
  private int pauseTicks;
  private int hpBaseline;
  private boolean clonePending;
  private boolean isOriginal;
  private int probeDir = 0;
  private int probeX   = 0;
  private int probeY   = 0;

  /**
   * Copies the monster's data from attributes into the stats layout the rest of the class reads.
   */
  public final void initStats() {
    this.stats = new short[39];
    this.stats[2] = this.attributes[16];
    this.stats[5] = this.attributes[15];
    this.stats[4] = this.attributes[15];
    this.stats[8] = this.attributes[24];
    this.stats[27] = this.attributes[40];
    this.stats[24] = this.attributes[23];
    this.stats[25] = this.attributes[22];
    this.stats[22] = this.attributes[19];
    this.stats[23] = this.attributes[18];
    this.stats[28] = this.attributes[41];
    this.stats[9] = this.attributes[25];
    this.stats[29] = this.attributes[28];
    this.stats[26] = this.attributes[26];
    this.stats[21] = this.attributes[33];
    this.stats[38] = this.attributes[42];
    this.stats[19] = this.attributes[43];
    this.stats[11] = this.attributes[31];
    this.stats[10] = this.attributes[32];
    this.stats[20] = this.attributes[44];
    // attributes[35] selects which of stats 12, 13 or 14 receives attributes[34]; the other two are set to
    // -1. Other values leave all three at 0.
    switch (this.attributes[35]) {
      case 0:
        this.stats[12] = this.attributes[34];
        this.stats[14] = -1;
        this.stats[13] = -1;
        break;
      case 1:
        this.stats[12] = -1;
        this.stats[14] = -1;
        this.stats[13] = this.attributes[34];
        break;
      case 2:
        this.stats[12] = -1;
        this.stats[14] = this.attributes[34];
        this.stats[13] = -1;
    }
    this.stats[18] = this.attributes[36];
    // attributes[37] selects among stats 15-17 in the same way, using codes 3-5.
    switch (this.attributes[37]) {
      case 3:
        this.stats[15] = this.attributes[38];
        this.stats[16] = -1;
        this.stats[17] = -1;
        break;
      case 4:
        this.stats[16] = this.attributes[38];
        this.stats[15] = -1;
        this.stats[17] = -1;
        break;
      case 5:
        this.stats[17] = this.attributes[38];
        this.stats[15] = -1;
        this.stats[16] = -1;
    }
    // hpBaseline records stats[4] as a baseline for the health-drop check in updateKnockBack.
    this.hpBaseline = this.stats[4];
    this.isOriginal = true;
  }

  /**
   * The shared states run in the superclass first; the monster-only states 9-15 are handled here.
   */
  public final boolean handleState() {
    if (this.attackCooldown > 0) {
      this.attackCooldown--;
    }
    if (super.handleState()) {
      return true;
    }
    switch (this.attributes[3]) {
      case 9:
        this.updateApproach();
        return true;
      case 10:
        this.updateDowned();
        return true;
      case 11:
        this.updateLanding();
        return true;
      case 12:
        this.updateRising();
        return true;
      case 13:
        this.spawnClone();
        return true;
      case 14:
        this.updateCloneDeath();
        return true;
      case 15:
        this.updateGuard();
        return true;
    }
    return false;
  }

  public final void changeState(short state) {
    // A clone (isOriginal false) goes to state 14 instead of state 8, where updateCloneDeath ends it
    // without drops.
    if (state == 8 && !this.isOriginal) {
      state = 14;
    }
    super.changeState(state);
  }

  public final void applyFrame() {
    // State 2 pins the animation on the last frame of the current animation.
    if (this.attributes[3] == 2) {
      Sprite2 sprite = Actor.animations[this.attributes[6]];
      short anim = this.attributes[7];
      byte frame = sprite.frameCounts[anim];
      this.animState[1] = 0;
      this.animState[0] = (short) (frame - 1);
      return;
    }
    byte variant = 0;
    switch (this.attributes[3]) {
      case 5:
        variant = this.variant;
        break;
      case 6:
        variant = this.subMode;
    }
    // The frame index is variant*4 + facing; for example variant 2 facing 3 gives entry 11.
    super.setAnimFrame(frameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
    int[] offset;
    // In state 6 mode 2, the target point is offset using a direction remapped from the facing (0
    // becomes 1, 1 becomes 0, 2 becomes 3, 3 becomes 2).
    if (this.attributes[3] == 6 && this.subMode == 2) {
      int anim = 0;
      switch (this.attributes[14]) {
        case 0:
          anim = 1;
          break;
        case 1:
          anim = 0;
          break;
        case 2:
          anim = 3;
          break;
        case 3:
          anim = 2;
      }
      offset = Actor.getOffset(anim, this.attributes[8], this.attributes[9], Actor.animationDistance(this.attributes[6], this.attributes[7]));
      this.targetX = offset[0];
      this.targetY = offset[1];
    }
  }

  public final void updateIdle() {
    if (this.pauseTicks > 0) {
      this.pauseTicks--;
      return;
    }
    if (this.statusFlags[2]) {
      return;
    }
    if (this.isPlayerInSight()) {
      this.changeState((short) 9);
      return;
    }
    this.changeState((short) 1);
  }

  public final void updateWalk() {
    this.moveAlong(this.attributes[14]);
    if (this.isPlayerInSight()) {
      this.changeState((short) 9);
      return;
    }
    if (this.isAnimFinished()) {
      this.setDirection((short) GameUtil.randomInt(4));
      this.pauseTicks = 10;
      this.changeState((short) 0);
    }
  }

  public final void updateApproach() {
    this.stateTicks++;
    // Re-aims at the player only on the first tick or at an animation end, and only while the
    // cooldown is zero; the cooldown is then reloaded from stats[38].
    if ((this.stateTicks == 1 || this.isAnimFinished()) && this.turnDelay == 0) {
      this.setDirection(this.faceTarget(GameContext.hero));
      this.turnDelay = (byte) this.stats[38];
    }
    this.moveAlong(this.attributes[14]);
    if (!this.isPlayerInSight()) {
      this.pauseTicks = 15;
      this.changeState((short) 0);
      return;
    }
    // With a chance of attributes[27] percent it acts: 40 times in 100 it attacks with variant 2,
    // otherwise it enters state 15.
    if (GameUtil.chance(this.attributes[27])) {
      if (GameUtil.chance(40)) {
        this.variant = 2;
        this.changeState((short) 5);
        return;
      }
      this.changeState((short) 15);
      return;
    }
    // ticksSinceDodge, loaded after each attack, delays the next attack on a unit ahead.
    if (this.isCharacterAhead() && this.attackCooldown == 0) {
      this.variant = 0;
      this.changeState((short) 5);
      return;
    }
  }

  public final void updateAttack() {
    if (this.isAttacking()) {
      this.moveByFrameStep();
      if (this.isHitTestDue()) {
        if (!this.hitOverlappingCharacters()) {
          this.animState[1] += this.ticksSkippedOnMiss();
        }
      }
    }
    if (this.isAnimFinished()) {
      this.attackCooldown = this.stats[27];
      this.changeState((short) 0);
    }
  }

  public final boolean hitOverlappingCharacters() {
    boolean hit = false;
    for (int u = 0; u < GameContext.characterSlots.length; u++) {
      if (GameUtil.boxesOverlap(this.getAttackBox(), GameContext.characterSlots[u].getBodyBox()) && GameContext.characterSlots[u].tryHit(this)) {
        hit = true;
      }
    }
    if (hit) {
      return true;
    }
    return false;
  }

  /**
   * Returns false when the hit is refused; some states are immune outright, and otherwise the
   * monster may dodge instead.
   */
  public final boolean tryHit(Actor attacker) {
    if (this.attributes[3] == 7
        || this.attributes[3] == 2
        || this.attributes[3] == 5
        || this.attributes[3] == 6 && this.immuneTicks > 0
        || this.attributes[3] == 2
        || this.attributes[3] == 13
        || this.attributes[3] == 10 && attacker.variant != 3) {
      return false;
    }
    // Chance to dodge depends on how the monster faces the player
    int dodgeChance;
    // The chance is full when the monster faces the player, a third when the player is behind it,
    // and two thirds when the player is to its side; for example 90 gives 90, 30 or 60.
    if (this.faceTarget(GameContext.hero) == this.attributes[14]) {
      dodgeChance = this.stats[28];
    } else {
      if (this.oppositeFacing() == this.faceTarget(GameContext.hero)) {
        dodgeChance = this.stats[28] / 3;
      } else {
        dodgeChance = this.stats[28] / 3 * 2;
      }
    }
    if (!GameUtil.chance(dodgeChance) || this.attributes[3] == 10 || this.statusFlags[2]) {
      return super.tryHit(attacker);
    }
    this.setDirection(this.faceTarget(attacker));
    this.changeState((short) 7);
    // Dodging forces an attacker with attack variant 6 into state 22, unless it is already there.
    if (attacker.variant == 6 && attacker.attributes[3] != 22) {
      attacker.changeState((short) 22);
    }
    return false;
  }

  public final void updateDodge() {
    // Speed is swapped for the frame's own speed only for this move, then restored.
    short oldSpeed = this.stats[2];
    this.stats[2] = (short) Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]);
    this.moveAlong(this.oppositeFacing());
    this.stats[2] = oldSpeed;
    if (this.isAnimFinished()) {
      if (GameUtil.chance(this.stats[29])) {
        this.variant = 0;
        this.changeState((short) 5);
        return;
      }
      this.changeState((short) 0);
    }
  }

  public final void updateKnockBack() {
    boolean shouldExit = false;
    this.stateTicks++;
    switch (this.subMode) {
      case 0:
        this.knockBackStep();
        break;
      case 1:
        this.moveTowardTarget();
        break;
      case 2:
        this.moveTowardTarget();
        // In mode 2 there is a 1-in-100 chance of leaving early on the last frame once animState[1]
        // exceeds 20.
        if (this.animState[0] + 1 >= Actor.animations[this.attributes[6]].frameCounts[this.attributes[7]] && this.animState[1] > 20 && GameUtil.chance(1, 100)) {
          shouldExit = true;
        }
    }
    if (shouldExit || this.stateTicks > 1 && this.isAnimFinished()) {
      // Plans a clone when health fell by more than a fifth of stats[5] since the last baseline
      // and a neighbouring cell is free; probeDir and probeX/probeY keep the free side found, where
      // the clone will appear.
      if ((this.hpBaseline - this.stats[4]) > (this.stats[5] / 5) && this.isOriginal && !this.statusFlags[2] && !this.statusFlags[0] && !this.statusFlags[1]
          && this.findFreeSide(this.attributes[14]) == 1) {
        this.hpBaseline = this.stats[4];
        this.clonePending = true;
      }
      if (this.subMode == 2) {
        // Mode 2 ends in state 11 unless the cell under the monster has bit 4 set (water); in that
        // case it dies, the player gains its experience and a splash effect replaces its sprite.
        if ((TileMap.flagsAt(this.attributes[8], this.attributes[9]) & 4) != 4) {
          this.changeState((short) 11);
          return;
        }
        this.setFlag(128);
        GameContext.hero.gainExpFrom(this);
        this.changeState((short) 8);
        this.effectSlot = GameContext.claimEffectSlot();
        if (GameContext.musicOn) {
          GameUtil.playSound(GameContext.sounds[4], 1);
        }
        return;
      }
      if (this.subMode == 3) {
        this.changeState((short) 10);
        return;
      }
      if (this.clonePending) {
        this.setDirection((short) this.probeDir);
        this.changeState((short) 13);
        this.clonePending = false;
        return;
      }
      this.pauseTicks = 10;
      this.changeState((short) 0);
    }
  }

  public final void updateDeath() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    if (this.effectSlot != -1) {
      if (GameContext.isEffectDone(this.effectSlot)) {
        GameContext.releaseEffectSlot(this.effectSlot);
        this.effectSlot = -1;
        this.clearFlag(16);
      }
    }
    if (this.isAnimFinished()) {
      // Snaps the position to its tile's origin plus 1; right uses the tile width, bottom its height.
      left = this.attributes[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
      top = this.attributes[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
      right = left + TileMap.tileWidth() - 2;
      bottom = top + TileMap.tileHeight() - 2;
      if (GameUtil.dropChance(this.attributes[29]) && this.attributes[30] >= 0) {
        Effect drop = Effect.spawn(Effect.ITEM, this.attributes[30]);
        drop.setPosition((short) left, (short) top);
      }
      if (GameUtil.dropChance(this.attributes[29]) && this.stats[11] > 0) {
        Effect drop = Effect.spawn(Effect.GOLD, this.stats[11]);
        drop.setPosition((short) right, (short) bottom);
      }
    }
    super.updateDeath();
  }

  public final void updateLanding() {
    if (this.isAnimFinished()) {
      this.changeState((short) 10);
    }
  }

  public final void updateDowned() {
    if (this.isAnimFinished()) {
      this.changeState((short) 12);
    }
  }

  public final void updateRising() {
    if (this.isAnimFinished()) {
      if (this.clonePending) {
        this.setDirection((short) this.probeDir);
        this.changeState((short) 13);
        this.clonePending = false;
        return;
      }
      this.changeState((short) 0);
    }
  }

  public final void updateGuard() {
    if (this.isAttacking()) {
      short oldSpeed = this.stats[2];
      this.stats[2] = (short) Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]);
      this.moveAlong(this.attributes[14]);
      this.stats[2] = oldSpeed;
      if (Actor.animations[this.attributes[6]].getKind(this.attributes[7], this.animState[0]) == 2 && GameUtil.chance(this.stats[26])) {
        this.variant = 1;
        this.changeState((short) 5);
        return;
      }
    }
    if (this.isAnimFinished()) {
      this.setDirection(this.faceTarget(GameContext.hero));
      this.changeState((short) 0);
    }
  }

  public final void spawnClone() {
    this.stateTicks++;
    if (this.isAnimFinished()) {
      // The clone appears at the free side found by findFreeSide and copies both health stats;
      // with isOriginal false it plans no clone of its own and dies without drops.
      MonsterActor clone = (MonsterActor) GameContext.spawnCopy(this);
      clone.setPosition((short) this.probeX, (short) this.probeY);
      clone.stats[5] = this.stats[5];
      clone.stats[4] = this.stats[4];
      clone.attributes[5] = -1;
      clone.stats[10] = 0;
      clone.isOriginal = false;
      this.changeState((short) 0);
    }
  }

  public final void updateCloneDeath() {
    super.updateDeath();
  }

  // Probes the four neighbouring spots 76 units away; returns 1 if one of them is free
  private int findFreeSide(int direction) {
    for (int i = 0; i < 4; i++) {
      switch (i) {
        case 0:
          this.probeX = this.attributes[8] - 76;
          this.probeY = this.attributes[9];
          this.probeDir = 0;
          break;
        case 1:
          this.probeX = this.attributes[8] + 76;
          this.probeY = this.attributes[9];
          this.probeDir = 1;
          break;
        case 2:
          this.probeX = this.attributes[8];
          this.probeY = this.attributes[9] - 76;
          this.probeDir = 2;
          break;
        case 3:
          this.probeX = this.attributes[8];
          this.probeY = this.attributes[9] + 76;
          this.probeDir = 3;
      }
      if (TileMap.flagsAt(this.probeX, this.probeY) == 0) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Builds a box in front of the monster, stats[25] deep and stats[24] wide, centred on its facing
   * axis, and checks whether any unit stands inside.
   */
  public final boolean isCharacterAhead() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    switch (this.attributes[14]) {
      case 0:
        left = this.attributes[8] - this.stats[25];
        top = this.attributes[9] - (this.stats[24] >> 1);
        right = left + this.stats[25];
        bottom = top + this.stats[24];
        break;
      case 1:
        left = this.attributes[8];
        top = this.attributes[9] - (this.stats[24] >> 1);
        right = left + this.stats[25];
        bottom = top + this.stats[24];
        break;
      case 2:
        left = this.attributes[8] - (this.stats[24] >> 1);
        top = this.attributes[9] - this.stats[25];
        right = left + this.stats[24];
        bottom = top + this.stats[25];
        break;
      case 3:
        left = this.attributes[8] - (this.stats[24] >> 1);
        top = this.attributes[9];
        right = left + this.stats[24];
        bottom = top + this.stats[25];
    }
    for (int i = 0; i < GameContext.characterSlots.length; i++) {
      if (GameUtil.pointInRect(GameContext.characterSlots[i].attributes[8], GameContext.characterSlots[i].attributes[9], left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  public final boolean isPlayerInSight() {
    return GameUtil.inFacingBox(Actor.directionCodeFor(this.attributes[14]),
        this.attributes[8], this.attributes[9],
        this.stats[22], this.stats[23],
        GameContext.hero.attributes[8], GameContext.hero.attributes[9]);
  }

  public final byte[][] getSaveIndices() {
    return new byte[][]{Actor.savedAttributeIndices, new byte[0]};
  }

  public final void draw(Graphics g, int x, int y) {
    if (this.effectSlot != -1) {
      GameContext.drawSlot(g, this.effectSlot, x, y);
      return;
    }
    super.draw(g, x, y);
  }
}
