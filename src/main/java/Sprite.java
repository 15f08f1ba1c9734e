import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 40 projectile-like sprites; a sprite is live while attributes[0] holds its slot,
 * and -1 marks a free entry.
 */
public final class Sprite {
  // attributes: 0=slot (-1 when free), 1=ending flag, 2=behaviour flags,
  //             3=sheet index, 4=current frame, 5=end frame (-1 for none),
  //             6-7=position, 8=speed, 9=acceleration,
  //             10-11=velocity, 12-13=acceleration per axis,
  //             14-15=heading
  public int[]    attributes;
  private Actor  owner;
  public short[]  animState;

  public static Sprite[]  pool;
  private static int      lowestSlot;
  public static int       activeCount;

  static {
    // All 40 entries are allocated once here and reused, so callers never construct sprites during
    // play.
    pool = new Sprite[40];
    lowestSlot = 0;
    activeCount = 0;
    for (int i = 0; i < 40; i++) {
      pool[i] = new Sprite();
      pool[i].attributes[0] = -1;
    }
  }

  public Sprite() {
    this.attributes = new int[18];
    this.animState = new short[2];
  }

  /**
   * Releases every live sprite, leaving the whole pool free.
   */
  public static final void releaseAll() {
    for (int i = 0; i < 40; i++) {
      if (pool[i].attributes[0] >= 0) {
        pool[i].release();
      }
    }
  }

  /**
   * With no end frame the sprite is released at once; otherwise it switches to the end frame and
   * is released by moveAll once its animation state returns to idle.
   */
  public final void finish() {
    if (this.attributes[5] == -1) {
      this.release();
    } else {
      this.attributes[4] = this.attributes[5];
      this.attributes[1] = 1;
    }
  }

  /**
   * Keeps lowestSlot as the smallest freed slot so a search for a free entry can start there; a
   * negative slot here means the sprite was already free.
   */
  private void release() {
    if (this.attributes[0] < lowestSlot) {
      lowestSlot = this.attributes[0];
      if (this.attributes[0] < 0) {
        System.out.println("destroy(): error!");
      }
    }
    this.attributes[0] = -1;
    this.owner = null;
    // activeCount drops on every call, so releasing an already-free sprite would undercount.
    activeCount--;
    // Clears this sprite's mark on the tile map at its current position; moveAll writes the mark
    // at each new position.
    TileMap.markCell((byte) 3, this.attributes[6], this.attributes[7], (byte) 0);
  }

  /**
   * Idle means both animation state values are zero, which is what ending sprites wait for before
   * release.
   */
  private boolean isIdle() {
    if (this.animState[0] == 0 && this.animState[1] == 0) {
      return true;
    }
    return false;
  }

  private void advanceAnimation() {
    Sprite2 sheet = Actor.animations[this.attributes[3]];
    sheet.advance((short) this.attributes[4], this.animState);
  }

  public final void draw(Graphics g, int screenX, int screenY) {
    Sprite2 sheet = Actor.animations[this.attributes[3]];
    // Bit 0x20 of the behaviour flags mirrors the frame.
    sheet.drawFrame(g, this.attributes[4], this.animState[0], screenX, screenY, (this.attributes[2] & 0x20) == 32);
  }

  public static final void moveAll() {
    int nextX;
    int nextY;
    short[] box = null;
    boolean hit = false;
    Sprite sprite = null;

    // Walks the pool from the top down, so a sprite released during the pass does not disturb
    // entries still to be visited.
    for (int i = 39; i >= 0; i--) {
      if (pool[i].attributes[0] >= 0) {
        sprite = pool[i];
        sprite.advanceAnimation();
        // Ending sprites only play out their end frame; they neither collide nor move.
        if (sprite.attributes[1] == 1) {
          if (sprite.isIdle()) {
            sprite.release();
          }
        } else {
          box = Actor.animations[sprite.attributes[3]].getBox((byte) 2, sprite.attributes[4], sprite.animState[0]);
          GameUtil.translateBox(box, sprite.attributes[6], sprite.attributes[7]);
          hit = false;
          // Flag 4 tests against the units list; every overlapping unit that accepts the hit is
          // checked, with no early exit.
          if ((sprite.attributes[2] & 4) == 4) {
            for (int u = 0; u < GameContext.characterSlots.length; u++) {
              if (GameUtil.boxesOverlap(box, GameContext.characterSlots[u].getBodyBox())
                  && GameContext.characterSlots[u].tryHit(sprite.owner)
                  && (sprite.attributes[2] & 0x40) != 64) {
                hit = true;
              }
            }
          }
          // Flags 8 or 16 test against active actors; the first accepted hit stops the scan.
          if ((sprite.attributes[2] & 0x8) == 8 || (sprite.attributes[2] & 0x10) == 16) {
            Actor a;
            for (int i2 = 0; i2 < GameContext.nearbyCount; i2++) {
              a = GameContext.sceneActors[GameContext.nearbyIds[i2]];
              // Actors carrying flag 128 are skipped, and only actors whose type entry has bit 1
              // set in typeFlags are considered.
              if (a != null
                  && (!a.hasFlag(128) || !a.hasFlag(256))
                  && (GameContext.typeFlags[a.attributes[0]] & 1) == 1
                  && !a.hasFlag(128)
                  && GameUtil.boxesOverlap(box, a.getBodyBox())
                  && a.tryHit(sprite.owner)
                  && (sprite.attributes[2] & 0x40) != 64) {
                hit = true;
                break;
              }
            }
          }
          // Flag 0x40 suppresses hits above and instead ends the sprite once its animation is
          // idle.
          if ((sprite.attributes[2] & 0x40) == 64
              && sprite.isIdle()) {
            hit = true;
          }
          if (!hit) {
            // Flag 0x100 re-aims each tick: acceleration and velocity are recomputed from the
            // direction toward the player, using attribute 9 for acceleration and 8 for speed.
            if ((sprite.attributes[2] & 0x100) == 256) {
              int heading = GameUtil.angle(
                  GameContext.hero.attributes[8] - sprite.attributes[6],
                  GameContext.hero.attributes[9] - sprite.attributes[7]);
              sprite.attributes[14] = heading;
              sprite.attributes[15] = heading;
              int acceleration = sprite.attributes[9];
              int speed = sprite.attributes[8];
              sprite.attributes[12] = GameUtil.deltaX(acceleration, heading);
              sprite.attributes[13] = GameUtil.deltaY(acceleration, heading);
              sprite.attributes[10] = GameUtil.deltaX(speed, heading);
              sprite.attributes[11] = GameUtil.deltaY(speed, heading);
            }
            // Position moves by the current velocity before acceleration is added, so the first
            // step uses the unaccelerated velocity.
            nextX = sprite.attributes[6] + sprite.attributes[10];
            nextY = sprite.attributes[7] + sprite.attributes[11];
            sprite.attributes[10] += sprite.attributes[12];
            sprite.attributes[11] += sprite.attributes[13];
            if (GameUtil.pointInRect(nextX, nextY, GameContext.viewRect[0], GameContext.viewRect[1], GameContext.viewRect[2], GameContext.viewRect[3])) {
              // Unless flag 1 is set, the sprite moves only if flag 2 is set and the target cell
              // is empty; otherwise it ends.
              if ((sprite.attributes[2] & 0x1) != 1
                  && ((sprite.attributes[2] & 0x2) != 2
                      || TileMap.flagsAt(nextX, nextY) != 0)) {
                sprite.finish();
              } else {
                TileMap.markCell((byte) 3, sprite.attributes[6], sprite.attributes[7], (byte) 0);
                sprite.attributes[6] = nextX;
                sprite.attributes[7] = nextY;
                // Marks the new cell with the slot offset by -127, for example slot 5 stores -122,
                // so the mark is never 0.
                TileMap.markCell((byte) 3, sprite.attributes[6], sprite.attributes[7], (byte) (-127 + sprite.attributes[0]));
              }
            } else {
              sprite.finish();
            }
          } else {
            sprite.finish();
          }
        }
      }
    }
  }
}
