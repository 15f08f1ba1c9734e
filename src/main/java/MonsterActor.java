import javax.microedition.lcdui.Graphics;

/**
 * Monster AI: values[3] is the state id, values[14] the facing 0-3, and values[8]/values[9] the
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
  private int waitTicks;
  private int pauseTicks;
  private int savedSpeed;
  private boolean turnPending;
  private boolean initialized;
  private int probeDir = 0;
  private int probeX   = 0;
  private int probeY   = 0;

  /**
   * Copies the monster's data from values into the stats layout the rest of the class reads.
   */
  public final void initStats() {
    this.stats = new short[39];
    this.values[14] = this.values[14];
    this.stats[2] = this.values[16];
    this.stats[5] = this.values[15];
    this.stats[4] = this.values[15];
    this.stats[8] = this.values[24];
    this.stats[27] = this.values[40];
    this.stats[24] = this.values[23];
    this.stats[25] = this.values[22];
    this.stats[22] = this.values[19];
    this.stats[23] = this.values[18];
    this.stats[28] = this.values[41];
    this.stats[9] = this.values[25];
    this.stats[29] = this.values[28];
    this.stats[26] = this.values[26];
    this.stats[21] = this.values[33];
    this.stats[38] = this.values[42];
    this.stats[19] = this.values[43];
    this.stats[11] = this.values[31];
    this.stats[10] = this.values[32];
    this.stats[20] = this.values[44];
    // values[35] selects which of stats 12, 13 or 14 receives values[34]; the other two are set to
    // -1. Other values leave all three at 0.
    switch (this.values[35]) {
      case 0:
        this.stats[12] = this.values[34];
        this.stats[14] = -1;
        this.stats[13] = -1;
        break;
      case 1:
        this.stats[12] = -1;
        this.stats[14] = -1;
        this.stats[13] = this.values[34];
        break;
      case 2:
        this.stats[12] = -1;
        this.stats[14] = this.values[34];
        this.stats[13] = -1;
    }
    this.stats[18] = this.values[36];
    // values[37] selects among stats 15-17 in the same way, using codes 3-5.
    switch (this.values[37]) {
      case 3:
        this.stats[15] = this.values[38];
        this.stats[16] = -1;
        this.stats[17] = -1;
        break;
      case 4:
        this.stats[16] = this.values[38];
        this.stats[15] = -1;
        this.stats[17] = -1;
        break;
      case 5:
        this.stats[17] = this.values[38];
        this.stats[15] = -1;
        this.stats[16] = -1;
    }
    // savedSpeed records stats[4] as a baseline for the health-drop check in updateAction.
    this.savedSpeed = this.stats[4];
    this.initialized = true;
  }

  /**
   * The shared states run in the superclass first; the monster-only states 9-15 are handled here.
   */
  public final boolean think() {
    if (this.waitTicks > 0) {
      this.waitTicks--;
    }
    if (super.think()) {
      return true;
    }
    switch (this.values[3]) {
      case 9:
        this.updateApproach();
        return true;
      case 10:
        this.startCharge();
        return true;
      case 11:
        this.startWindup();
        return true;
      case 12:
        this.updateRelease();
        return true;
      case 13:
        this.spawnClone();
        return true;
      case 14:
        this.idleEffects();
        return true;
      case 15:
        this.updateGuard();
        return true;
    }
    return false;
  }

  public final void setState(short id) {
    // A monster not yet initialised goes to state 14 instead of state 8; only idleEffects runs for
    // it.
    if (id == 8 && !this.initialized) {
      id = 14;
    }
    super.setState(id);
  }

  public final void animate() {
    // State 2 pins the animation on the last frame of the current animation.
    if (this.values[3] == 2) {
      Sprite2 sprite = Actor.sprite2s[this.values[6]];
      short anim = this.values[7];
      byte frame = sprite.frameCounts[anim];
      this.counters[1] = 0;
      this.counters[0] = (short) (frame - 1);
      return;
    }
    byte variant = 0;
    switch (this.values[3]) {
      case 5:
        variant = this.subState;
        break;
      case 6:
        variant = this.mode;
    }
    // The frame index is variant*4 + facing; for example variant 2 facing 3 gives entry 11.
    super.setFrame(frameTable[this.values[3]][(variant << 2) + this.values[14]]);
    int[] offset;
    // In state 6 mode 2, the target point is offset using a direction remapped from the facing (0
    // becomes 1, 1 becomes 0, 2 becomes 3, 3 becomes 2).
    if (this.values[3] == 6 && this.mode == 2) {
      int anim = 0;
      switch (this.values[14]) {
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
      offset = Actor.getOffset(anim, this.values[8], this.values[9], Actor.getDirection(this.values[6], this.values[7]));
      this.targetX = offset[0];
      this.targetY = offset[1];
    }
  }

  public final void updateIdle() {
    if (this.pauseTicks > 0) {
      this.pauseTicks--;
      return;
    }
    if (this.blocked[2]) {
      return;
    }
    if (this.isPlayerNear()) {
      this.setState((short) 9);
      return;
    }
    this.setState((short) 1);
  }

  public final void updateWalk() {
    this.faceDirection(this.values[14]);
    if (this.isPlayerNear()) {
      this.setState((short) 9);
      return;
    }
    if (this.isFrameEnd()) {
      this.setDirection((short) Collision.random(4));
      this.pauseTicks = 10;
      this.setState((short) 0);
    }
  }

  public final void updateApproach() {
    this.tickCount++;
    // Re-aims at the player only on the first tick or at a frame end, and only while the cooldown
    // is zero; the cooldown is then reloaded from stats[38].
    if ((this.tickCount == 1 || this.isFrameEnd()) && this.cooldownTimer == 0) {
      this.setDirection((short) this.faceTarget(GameContext.player));
      this.cooldownTimer = (byte) this.stats[38];
    }
    this.faceDirection(this.values[14]);
    if (!this.isPlayerNear()) {
      this.pauseTicks = 15;
      this.setState((short) 0);
      return;
    }
    // Inside values[27] range: very close (within 40) it attacks with variant 2, otherwise it
    // enters guard state 15.
    if (Collision.inRange(this.values[27])) {
      if (Collision.inRange(40)) {
        this.subState = (byte) 2;
        this.setState((short) 5);
        return;
      }
      this.setState((short) 15);
      return;
    }
    // waitTicks, loaded after each attack, delays the next blocked-path attack.
    if (this.isBlocked() && this.waitTicks == 0) {
      this.subState = (byte) 0;
      this.setState((short) 5);
      return;
    }
  }

  public final void updateAttack() {
    if (this.isAnimating()) {
      this.advance();
      if (this.isFinished()) {
        if (!this.isOverlapped()) {
          this.counters[1] += this.stepSize();
        }
      }
    }
    if (this.isFrameEnd()) {
      this.waitTicks = this.stats[27];
      this.setState((short) 0);
    }
  }

  public final boolean isOverlapped() {
    boolean hit = false;
    for (int u = 0; u < GameContext.units.length; u++) {
      if (Collision.intersects(this.getAttackBox(), GameContext.units[u].getBox()) && GameContext.units[u].canHit(this)) {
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
   * monster may block instead.
   */
  public final boolean canHit(Actor attacker) {
    if (this.values[3] == 7
        || this.values[3] == 2
        || this.values[3] == 5
        || this.values[3] == 6 && this.attackCount > 0
        || this.values[3] == 2
        || this.values[3] == 13
        || this.values[3] == 10 && attacker.subState != 3) {
      return false;
    }
    // Chance to block depends on how the monster faces the player
    int range;
    // Block range is full when the monster already faces the player, a third when only the facing
    // matches, and two thirds otherwise; for example 90 gives 90, 30 or 60.
    if (this.faceTarget(GameContext.player) == this.values[14]) {
      range = this.stats[28];
    } else {
      if (this.getFacing() == this.faceTarget(GameContext.player)) {
        range = this.stats[28] / 3;
      } else {
        range = this.stats[28] / 3 * 2;
      }
    }
    if (!Collision.inRange(range) || this.values[3] == 10 || this.blocked[2]) {
      return super.canHit(attacker);
    }
    this.setDirection((short) this.faceTarget(attacker));
    this.setState((short) 7);
    // Blocking forces an attacker in substate 6 into state 22, unless it is already there.
    if (attacker.subState == 6 && attacker.values[3] != 22) {
      attacker.setState((short) 22);
    }
    return false;
  }

  public final void updateHurt() {
    // Speed is swapped for the frame's own speed only for this move, then restored.
    short oldSpeed = this.stats[2];
    this.stats[2] = (short) Actor.sprite2s[this.values[6]].getSpeed(this.values[7], this.counters[0]);
    this.faceDirection(this.getFacing());
    this.stats[2] = oldSpeed;
    if (this.isFrameEnd()) {
      if (Collision.inRange(this.stats[29])) {
        this.subState = (byte) 0;
        this.setState((short) 5);
        return;
      }
      this.setState((short) 0);
    }
  }

  public final void updateAction() {
    boolean shouldExit = false;
    this.tickCount++;
    switch (this.mode) {
      case 0:
        this.updateStand();
        break;
      case 1:
        this.updateRun();
        break;
      case 2:
        this.updateRun();
        // In mode 2 there is a 1-in-100 chance of leaving early on the last frame once counters[1]
        // exceeds 20.
        if (this.counters[0] + 1 >= Actor.sprite2s[this.values[6]].frameCounts[this.values[7]] && this.counters[1] > 20 && Collision.randomChance(1, 100)) {
          shouldExit = true;
        }
    }
    if (shouldExit || this.tickCount > 1 && this.isFrameEnd()) {
      // Plans a jump away when health fell by more than a fifth of stats[5] since the last
      // baseline and a neighbouring cell is free; probeDir and probeX/probeY keep the free side
      // found.
      if ((this.savedSpeed - this.stats[4]) > (this.stats[5] / 5) && this.initialized && !this.blocked[2] && !this.blocked[0] && !this.blocked[1]
          && this.findFreeSide(this.values[14]) == 1) {
        this.savedSpeed = this.stats[4];
        this.turnPending = true;
      }
      if (this.mode == 2) {
        // Mode 2 ends in state 11 unless the cell under the monster has bit 4 set; in that case it
        // dies, striking the player and spawning an effect.
        if ((TileMap.getCell(this.values[8], this.values[9]) & 4) != 4) {
          this.setState((short) 11);
          return;
        }
        this.setFlag(128);
        GameContext.player.hit(this);
        this.setState((short) 8);
        this.effectId = GameContext.spawnEffect();
        if (GameContext.bossActive) {
          Collision.playSound(GameContext.sounds[4], 1);
        }
        return;
      }
      if (this.mode == 3) {
        this.setState((short) 10);
        return;
      }
      if (this.turnPending) {
        this.setDirection((short) this.probeDir);
        this.setState((short) 13);
        this.turnPending = false;
        return;
      }
      this.pauseTicks = 10;
      this.setState((short) 0);
    }
  }

  public final void updateDeath() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    if (this.effectId != -1) {
      if (GameContext.isEffectDone(this.effectId)) {
        GameContext.releaseEffect(this.effectId);
        this.effectId = -1;
        this.clearFlag(16);
      }
    }
    if (this.isFrameEnd()) {
      // Snaps the position to its tile's origin plus 1; right and bottom both use the tile width.
      left = this.values[8] / TileMap.width() * TileMap.width() + 1;
      top = this.values[9] / TileMap.height() * TileMap.height() + 1;
      right = left + TileMap.width() - 2;
      bottom = top + TileMap.width() - 2;
      if (Collision.hasRange(this.values[29]) && this.values[30] >= 0) {
        Effect ambient = Effect.create((byte) -1, this.values[30]);
        ambient.place((short) left, (short) top);
      }
      if (Collision.hasRange(this.values[29]) && this.stats[11] > 0) {
        Effect ambient = Effect.create((byte) 2, this.stats[11]);
        ambient.place((short) right, (short) bottom);
      }
    }
    super.updateDeath();
  }

  public final void startWindup() {
    if (this.isFrameEnd()) {
      this.setState((short) 10);
    }
  }

  public final void startCharge() {
    if (this.isFrameEnd()) {
      this.setState((short) 12);
    }
  }

  public final void updateRelease() {
    if (this.isFrameEnd()) {
      if (this.turnPending) {
        this.setDirection((short) this.probeDir);
        this.setState((short) 13);
        this.turnPending = false;
        return;
      }
      this.setState((short) 0);
    }
  }

  public final void updateGuard() {
    if (this.isAnimating()) {
      short oldSpeed = this.stats[2];
      this.stats[2] = (short) Actor.sprite2s[this.values[6]].getSpeed(this.values[7], this.counters[0]);
      this.faceDirection(this.values[14]);
      this.stats[2] = oldSpeed;
      if (Actor.sprite2s[this.values[6]].getKind(this.values[7], this.counters[0]) == 2 && Collision.inRange(this.stats[26])) {
        this.subState = (byte) 1;
        this.setState((short) 5);
        return;
      }
    }
    if (this.isFrameEnd()) {
      this.setDirection((short) this.faceTarget(GameContext.player));
      this.setState((short) 0);
    }
  }

  public final void spawnClone() {
    this.tickCount++;
    if (this.isFrameEnd()) {
      // The clone appears at the free side found by findFreeSide and copies both health stats; it
      // is marked uninitialised so it cannot enter state 8 directly.
      MonsterActor clone = (MonsterActor) GameContext.createActor(this);
      clone.setPosition((short) this.probeX, (short) this.probeY);
      clone.stats[5] = this.stats[5];
      clone.stats[4] = this.stats[4];
      clone.values[5] = -1;
      clone.stats[10] = 0;
      clone.initialized = false;
      this.setState((short) 0);
    }
  }

  public final void idleEffects() {
    super.updateDeath();
  }

  // Probes the four neighbouring spots 76 units away; returns 1 if one of them is free
  private int findFreeSide(int direction) {
    for (int i = 0; i < 4; i++) {
      switch (i) {
        case 0:
          this.probeX = this.values[8] - 76;
          this.probeY = this.values[9];
          this.probeDir = 0;
          break;
        case 1:
          this.probeX = this.values[8] + 76;
          this.probeY = this.values[9];
          this.probeDir = 1;
          break;
        case 2:
          this.probeX = this.values[8];
          this.probeY = this.values[9] - 76;
          this.probeDir = 2;
          break;
        case 3:
          this.probeX = this.values[8];
          this.probeY = this.values[9] + 76;
          this.probeDir = 3;
      }
      if (TileMap.getCell(this.probeX, this.probeY) == 0) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Builds a box in front of the monster, stats[25] deep and stats[24] wide, centred on its facing
   * axis, and checks whether any unit stands inside.
   */
  public final boolean isBlocked() {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    switch (this.values[14]) {
      case 0:
        left = this.values[8] - this.stats[25];
        top = this.values[9] - (this.stats[24] >> 1);
        right = left + this.stats[25];
        bottom = top + this.stats[24];
        break;
      case 1:
        left = this.values[8];
        top = this.values[9] - (this.stats[24] >> 1);
        right = left + this.stats[25];
        bottom = top + this.stats[24];
        break;
      case 2:
        left = this.values[8] - (this.stats[24] >> 1);
        top = this.values[9] - this.stats[25];
        right = left + this.stats[24];
        bottom = top + this.stats[25];
        break;
      case 3:
        left = this.values[8] - (this.stats[24] >> 1);
        top = this.values[9];
        right = left + this.stats[24];
        bottom = top + this.stats[25];
    }
    for (int i = 0; i < GameContext.units.length; i++) {
      if (Collision.inBounds(GameContext.units[i].values[8], GameContext.units[i].values[9], left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  public final boolean isPlayerNear() {
    return Collision.inZone(Actor.getSpeedFor(this.values[14]),
        this.values[8], this.values[9],
        this.stats[22], this.stats[23],
        GameContext.player.values[8], GameContext.player.values[9]);
  }

  public final byte[][] getFrames() {
    return new byte[][]{Actor.baseFrames, new byte[0]};
  }

  public final void draw(Graphics g, int x, int y) {
    if (this.effectId != -1) {
      GameContext.drawEffect(g, this.effectId, x, y);
      return;
    }
    super.draw(g, x, y);
  }
}
