/*
 * Holds the game's shared state in static fields and provides helpers that work on it. It can read
 * one record from a record store. It places actors in the last 20 entries of enemies, building
 * each by type code. It draws rotated or mirrored image regions and manages a small pool of
 * levelStats slots. It also runs a three-cup shuffle minigame: resetGame positions the cups,
 * updateGame3 advances the state in bonusA once per tick, and drawGame renders whatever that same
 * state shows. initBoard and clearGrid set up and release a randomly filled gridData table for
 * another board.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameContext
extends Canvas
implements Runnable {
    public static int minEnemies;
    public static long frameTime;
    public static boolean paused = false;
    public static byte mode;
    public static byte[] codeTable;
    public static byte[] tileData;
    public static String[] extraStrings;
    public static long[] frameTimes;
    public static PlayerCharacter hero;
    public static short lastFreeSlot;
    /**
     * Dynamic actors live only in the last 20 entries, and frameTimes is indexed by the same slot
     * numbers.
     */
    public static Actor[] enemies;
    public static short pendingId;
    /**
     * A fixed scratch array of 120 shorts, allocated once when the class loads.
     */
    public static short[] buffer2 = new short[120];
    public static int animTick;
    public static boolean dirty;
    public static short[] flagArray;
    /**
     * Each row is one slot: [0] is 1 while claimed and 0 when free, and [1] and [2] are values
     * that the template at codeTable[56] adjusts.
     */
    public static int[][] levelStats;
    public static short boardX;
    public static short boardY;
    public static int bonusA;
    /**
     * Maps each column to the cup resting there, or to -1 while a swap into that column is still
     * in progress.
     */
    public static int[] bonusList;
    /**
     * Rest position per column: [0] is x and [1] is y.
     */
    public static int[][] bonusTable;
    public static int answerIndex;
    /**
     * One row per cup: [0] is current column, [1] and [2] are live x and y, [3] is target column,
     * and [4] is 1 while the cup is drawn at its column's rest spot.
     */
    public static int[][] bonusSlots;
    public static boolean bonusOn;
    public static int round;
    public static int cursor;
    public static boolean alarm;
    public static int messageTimer;
    public static short[][] effects;
    public static int phase;
    public static byte[][] gridData;
    public static int progress;
    public static int rowDelay;
    public static int endX;
    public static int dropY;
    public static int focusIndex;
    public static int rankC;

    /**
     * Opens the store, creating it if it does not exist. It returns null when the id is beyond the
     * record count or when any exception is thrown. Record ids in a MIDP record store start at 1,
     * so an id of 0 fails and also yields null.
     */
    private static byte[] loadRecord2(String filename, int id) {
        RecordStore rs = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore(filename, true);
            if (rs == null) {
                return null;
            }
            if (rs.getNumRecords() < id) {
                return null;
            }
            record = rs.getRecord(id);
            rs.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return record;
    }

    public static final int findFreeSlot() {
        // Scans only the tail, so enemies needs at least 20 entries. For example, with length 100
        // it checks indices 80 to 99 and returns the first null one.
        for (short i = (short)(GameContext.enemies.length - 20); i < GameContext.enemies.length; ++i) {
            if (GameContext.enemies[i] != null) continue;
            GameContext.lastFreeSlot = i;
            return GameContext.lastFreeSlot;
        }
        return -1;
    }

    public static final Actor loadSlot(Actor event) {
        int slot = GameContext.findFreeSlot();
        if (slot == -1) {
            return null;
        }
        // params[0] of the spawning event selects the actor class.
        GameContext.enemies[slot] = GameContext.createUnit(event.params[0], slot);
        if (GameContext.enemies[slot] != null) {
            // Copies params so that the new actor does not share the event's array. It then
            // overwrites params[1] with the slot number, so the actor knows its own index.
            short[] data = new short[event.params.length];
            System.arraycopy(event.params, 0, data, 0, data.length);
            GameContext.enemies[slot].setParams(data);
            GameContext.enemies[slot].params[1] = (short)slot;
            GameContext.frameTimes[slot] = GameContext.computeTileMask(GameContext.enemies[slot].getData());
            // Copies into the actor's existing state array, which must be at least as long as
            // event.state.
            System.arraycopy(event.state, 0, GameContext.enemies[slot].state, 0, event.state.length);
        }
        return GameContext.enemies[slot];
    }

    /**
     * Maps a type code to an actor class, with several codes sharing one class and a different
     * constructor argument. Any code not listed, such as 5 or 46, yields a DefaultUnit, so this
     * never returns null.
     */
    public static final Actor createUnit(int type, int classid) {
        switch (type) {
            case 1: {
                return new ActivatorTile(1);
            }
            case 2: {
                return new ActivatorTile(0);
            }
            case 3: 
            case 4: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 36: 
            case 39: 
            case 44: 
            case 48: 
            case 49: {
                return new PropUnit(1);
            }
            case 6: {
                return new WalkFrames(0);
            }
            case 7: {
                return new AttackFrames();
            }
            case 8: {
                return new HurtFrames(0);
            }
            case 9: {
                return new WalkFrames(1);
            }
            case 10: {
                return new HurtFrames(2);
            }
            case 11: {
                return new WalkFrames(2);
            }
            case 12: {
                return new WalkFrames(3);
            }
            case 13: {
                return new HurtFrames(1);
            }
            case 14: {
                return new TrailingUnit();
            }
            case 15: {
                return new RangedUnit();
            }
            case 16: {
                return new MonsterActor();
            }
            case 17: 
            case 18: 
            case 20: 
            case 34: {
                return new PropUnit(0);
            }
            case 19: {
                return new MeleeUnit();
            }
            case 35: {
                return new PropUnit(3);
            }
            case 37: {
                return new ChargingUnit(0);
            }
            case 38: {
                return new ChargingUnit(1);
            }
            case 40: {
                return new ChargingUnit(5);
            }
            case 41: {
                return new ChargingUnit(3);
            }
            case 42: {
                return new ChargingUnit(2);
            }
            case 43: {
                return new ChargingUnit(6);
            }
            case 45: {
                return new ChargingUnit(4);
            }
            case 47: {
                return new DropUnit(1);
            }
            case 50: {
                return new PlatformUnit(0);
            }
            case 51: {
                return new PlatformUnit(1);
            }
            case 52: {
                return new PlatformUnit(2);
            }
            case 53: {
                return new PlatformUnit(3);
            }
            case 57: {
                return new DropUnit(0);
            }
        }
        return new DefaultUnit();
    }

    // Draws a region of img rotated or mirrored according to rotate_times (0-7), then resets the clip
    public static final void drawRotated(Graphics g, Image img, int src_x, int src_y, int w, int h, int x_dest, int y_dest, int anchor, int rotate_times) {
        DirectGraphics graphicsSign = DirectUtils.getDirectGraphics(g);
        switch (rotate_times) {
            case 0: {
                // The clip limits drawing to the w by h destination box, and the whole image is
                // shifted so that the source region lands there. For example, with src_x 16 and
                // x_dest 100 the image is drawn at x 84.
                g.setClip(x_dest, y_dest, w, h);
                g.drawImage(img, x_dest - src_x, y_dest - src_y, anchor);
                break;
            }
            case 2: {
                g.setClip(x_dest, y_dest, w, h);
                // After a half turn, the region's offset is measured from the opposite corner. For
                // an image 64 wide with src_x 16 and w 16, that offset is 64-16-16 = 32, so the
                // image goes to x_dest-32.
                graphicsSign.drawImage(img, x_dest - (img.getWidth() - src_x - w), y_dest - (img.getHeight() - src_y - h), anchor, 180);
                break;
            }
            case 1: {
                // Quarter turns produce an h-wide, w-tall result, so the clip swaps width and
                // height.
                g.setClip(x_dest, y_dest, h, w);
                graphicsSign.drawImage(img, x_dest - src_y, y_dest - (img.getWidth() - src_x - w), anchor, 90);
                break;
            }
            case 3: {
                g.setClip(x_dest, y_dest, h, w);
                graphicsSign.drawImage(img, x_dest - (img.getHeight() - src_y - h), y_dest - src_x, anchor, 270);
                break;
            }
            case 4: {
                g.setClip(x_dest, y_dest, w, h);
                graphicsSign.drawImage(img, x_dest - (img.getWidth() - src_x - w), y_dest - src_y, anchor, 8192);
                break;
            }
            case 6: {
                g.setClip(x_dest, y_dest, h, w);
                graphicsSign.drawImage(img, x_dest - (img.getHeight() - src_y - h), y_dest - (img.getWidth() - src_x - w), anchor, 8282);
                break;
            }
            case 5: {
                g.setClip(x_dest, y_dest, w, h);
                graphicsSign.drawImage(img, x_dest - src_x, y_dest - (img.getHeight() - src_y - h), anchor, 16384);
                break;
            }
            case 7: {
                g.setClip(x_dest, y_dest, h, w);
                graphicsSign.drawImage(img, x_dest - src_y, y_dest - src_x, anchor, 8462);
            }
        }
        // Restores a full 240 by 320 clip, so later drawing is not limited to the last region.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Claims the first free levelStats slot by marking [0] as 1 and returns its index. It returns
     * -1 when every slot is taken.
     */
    public static final int sli() {
        int rt = -1;
        for (int i = 0; i < levelStats.length; ++i) {
            if (levelStats[i][0] != 0) continue;
            rt = i;
            levelStats[i][0] = 1;
            break;
        }
        return rt;
    }

    /**
     * Releases a slot and zeroes both of its values, so a later claim starts from zero.
     */
    public static final void sls(int i) {
        GameContext.levelStats[i][0] = 0;
        GameContext.levelStats[i][1] = 0;
        GameContext.levelStats[i][2] = 0;
    }

    /**
     * Checks only the two values, so it also returns true for a slot that is free.
     */
    public static final boolean isl(int index) {
        if (GameContext.levelStats[index][1] == 0 && GameContext.levelStats[index][2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * For each claimed slot, packs [1] and [2] into shorts and lets the template at codeTable[56]
     * change them in place, then stores them back. Values outside the short range are truncated on
     * the way in.
     */
    public static final void updateSlots() {
        for (int i = 0; i < levelStats.length; ++i) {
            if (GameContext.levelStats[i][0] != 1) continue;
            short[] data = new short[]{(short)GameContext.levelStats[i][1], (short)GameContext.levelStats[i][2]};
            if (Actor.templates[GameContext.codeTable[56]] != null) {
                Actor.templates[GameContext.codeTable[56]].adjust((short)0, data);
            }
            GameContext.levelStats[i][1] = data[0];
            GameContext.levelStats[i][2] = data[1];
        }
    }

    /**
     * Ignores an out-of-range index. It draws any slot whose flag is nonzero, using value [1] as
     * the template's second argument.
     */
    public static final void drawSlot(Graphics g, int index, int x, int y) {
        if (index < 0 || index >= levelStats.length) {
            return;
        }
        if (GameContext.levelStats[index][0] != 0) {
            Actor.templates[GameContext.codeTable[56]].draw(g, 0, GameContext.levelStats[index][1], x, y, false);
        }
    }

    /**
     * Columns sit 48 px apart, starting 48 px right of boardX. With boardX 24 that gives x values
     * of 72, 120 and 168, all at y 126. Every cup starts resting in its own column with its target
     * equal to its current column, so none moves. bonusList, bonusTable and bonusSlots must
     * already be allocated with the same length.
     */
    public static final void resetGame() {
        GameContext.bonusA = 0;
        GameContext.boardX = 24;
        GameContext.boardY = 30;
        for (int i = 0; i < GameContext.bonusList.length; ++i) {
            bonusList[i] = i;
            bonusTable[i][0] = boardX + 48 * (1 + i);
            bonusTable[i][1] = boardY + 96;
            bonusSlots[i][0] = i;
            bonusSlots[i][1] = bonusTable[i][0];
            bonusSlots[i][2] = bonusTable[i][1];
            bonusSlots[i][3] = i;
            bonusSlots[i][4] = 1;
        }
        GameContext.bonusOn = false;
        GameContext.round = 0;
        GameContext.cursor = 0;
        GameContext.messageTimer = 0;
    }

    /**
     * A state machine in bonusA with one call per tick. State 0 picks the hidden cup, 1 waits for
     * confirm, 2 plays ten swaps, 3 lets the player choose a column, and 4 waits to leave the
     * scene.
     */
    public static final void updateGame3() {
        switch (bonusA) {
            case 0: {
                answerIndex = Util.random(3);
                bonusA = 1;
                // messageTimer is the starting x of the scrolling text that drawGame shows in
                // state 1.
                messageTimer = 240;
                return;
            }
            case 1: {
                if (Keys.isPressed(20480)) {
                    GameContext.bonusA = 2;
                    for (int i = 0; i < bonusSlots.length; ++i) {
                        // Clearing the rest flags makes drawGame place each cup at its live
                        // coordinates from here on.
                        bonusSlots[i][4] = 0;
                    }
                    // Waits 10 ticks before the first swap.
                    GameContext.animTick = 10;
                    Keys.clear();
                }
                return;
            }
            case 2: {
                if (GameContext.animTick > 0) {
                    --GameContext.animTick;
                    return;
                }
                if (!GameContext.bonusOn) {
                    if (GameContext.round < 10) {
                        int r1 = Util.random(3);
                        int r2 = Util.random(3);
                        // Redraws until the two columns differ, so each swap always moves two
                        // distinct cups.
                        while (r1 == r2) {
                            r2 = Util.random(3);
                        }
                        // Each of the two cups takes the other's column as its target. Both
                        // columns are marked -1 until the cups arrive.
                        bonusSlots[bonusList[r1]][3] = r2;
                        bonusSlots[bonusList[r2]][3] = r1;
                        bonusList[r1] = -1;
                        bonusList[r2] = -1;
                        GameContext.bonusOn = true;
                        return;
                    }
                    // After 10 completed swaps, control moves to the choosing state.
                    GameContext.bonusA = 3;
                    return;
                }
                // Cups travel up, across and down (or the reverse) towards their target column
                for (int i = 0; i < GameContext.bonusSlots.length; ++i) {
                    int curslot = GameContext.bonusSlots[i][0];
                    int nextslot = GameContext.bonusSlots[i][3];
                    // The cup moves left. It rises 16 per tick to 30 above its rest y, then x is
                    // nudged by 1 to leave this branch. It slides left 16 per tick, clamped to the
                    // target x, then drops to rest y and registers in its new column. From x 168
                    // and y 126 to column x 120, y goes 110 then 96 (clamped), x goes 167, 151,
                    // 135 and then 120 (clamped), and y goes 112 and then 126 (clamped).
                    if (curslot > nextslot) {
                        if (GameContext.bonusSlots[i][1] == GameContext.bonusTable[curslot][0]) {
                            GameContext.bonusSlots[i][2] -= 16;
                            if (GameContext.bonusSlots[i][2] < bonusTable[curslot][1] - 30) {
                                GameContext.bonusSlots[i][2] = bonusTable[curslot][1] - 30;
                                GameContext.bonusSlots[i][1] -= 1;
                            }
                        } else if (GameContext.bonusSlots[i][1] == GameContext.bonusTable[nextslot][0]) {
                            GameContext.bonusSlots[i][2] += 16;
                            if (GameContext.bonusSlots[i][2] > bonusTable[nextslot][1]) {
                                GameContext.bonusSlots[i][2] = bonusTable[nextslot][1];
                                GameContext.bonusList[nextslot] = i;
                                GameContext.bonusSlots[i][0] = nextslot;
                            }
                        } else {
                            GameContext.bonusSlots[i][1] -= 16;
                            if (GameContext.bonusSlots[i][1] < GameContext.bonusTable[nextslot][0]) {
                                GameContext.bonusSlots[i][1] = GameContext.bonusTable[nextslot][0];
                            }
                        }
                        continue;
                    }
                    // A cup whose target equals its current column is not part of this swap.
                    if (curslot >= nextslot) continue;
                    // The cup moves right, mirroring the leftward path but passing 30 px below its
                    // rest y instead of above it.
                    if (GameContext.bonusSlots[i][1] == GameContext.bonusTable[curslot][0]) {
                        GameContext.bonusSlots[i][2] += 16;
                        if (GameContext.bonusSlots[i][2] > bonusTable[curslot][1] + 30) {
                            GameContext.bonusSlots[i][2] = bonusTable[curslot][1] + 30;
                            GameContext.bonusSlots[i][1] += 1;
                        }
                        continue;
                    }
                    if (GameContext.bonusSlots[i][1] == GameContext.bonusTable[nextslot][0]) {
                        GameContext.bonusSlots[i][2] -= 16;
                        if (GameContext.bonusSlots[i][2] < bonusTable[nextslot][1]) {
                            GameContext.bonusSlots[i][2] = bonusTable[nextslot][1];
                            GameContext.bonusList[nextslot] = i;
                            GameContext.bonusSlots[i][0] = nextslot;
                        }
                        continue;
                    }
                    GameContext.bonusSlots[i][1] += 16;
                    if (GameContext.bonusSlots[i][1] <= GameContext.bonusTable[nextslot][0]) continue;
                    GameContext.bonusSlots[i][1] = GameContext.bonusTable[nextslot][0];
                }
                // The swap is finished only when no column is still marked -1. At that point
                // bonusOn is cleared, so the next tick picks a new pair and round counts the swap.
                boolean flag = true;
                for (int i2 = 0; i2 < GameContext.bonusList.length; ++i2) {
                    if (bonusList[i2] != -1) continue;
                    flag = false;
                }
                GameContext.bonusOn = !flag;
                if (flag) {
                    ++GameContext.round;
                }
                return;
            }
            case 3: {
                if (Keys.isPressed(4)) {
                    // The cursor is clamped to columns 0 to 2.
                    --GameContext.cursor;
                    if (GameContext.cursor < 0) {
                        GameContext.cursor = 0;
                    }
                    Keys.clear();
                    return;
                }
                if (Keys.isPressed(8)) {
                    ++GameContext.cursor;
                    if (GameContext.cursor > 2) {
                        GameContext.cursor = 2;
                    }
                    Keys.clear();
                    return;
                }
                if (Keys.isPressed(20480)) {
                    GameContext.bonusA = 4;
                    // All cups return to resting, so drawGame shows them at their column's rest
                    // spot again.
                    for (int i = 0; i < bonusSlots.length; ++i) {
                        GameContext.bonusSlots[i][4] = 1;
                    }
                    // The guess is correct when the cup now resting in the chosen column is the
                    // one picked in state 0. flagArray[46] records the outcome, and alarm keeps it
                    // for drawGame.
                    if (GameContext.bonusList[GameContext.cursor] == answerIndex) {
                        GameContext.flagArray[46] = 4;
                        GameContext.alarm = true;
                    } else {
                        GameContext.flagArray[46] = 5;
                        GameContext.alarm = false;
                    }
                    Keys.clear();
                }
                return;
            }
            case 4: {
                if (Keys.isPressed(20480)) {
                    GameContext.setScene((byte)8);
                    Keys.clear();
                }
            }
        }
    }

    /**
     * Clears the screen, then draws the 192 by 192 board and the message bar at y 270.
     */
    public static final void drawGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15979397);
        g.drawRect(3, 3, 233, 313);
        g.setColor(801282);
        g.fillRect(GameContext.boardX, GameContext.boardY, 192, 192);
        g.setColor(15979397);
        g.drawRect(GameContext.boardX, GameContext.boardY, 192, 192);
        g.setColor(2167809);
        g.fillRect(5, 270, 229, 20);
        g.setColor(15979397);
        g.drawRect(5, 270, 229, 20);
        int i2 = 0;
        for (int i = 0; i < bonusTable.length; ++i) {
            int fn = bonusSlots[i][0];
            // A resting cup is drawn at its current column's rest spot, so sprite 393218 over the
            // hidden cup appears only while the cups rest. That means before the shuffle and after
            // the choice.
            if (bonusSlots[i][4] == 1) {
                Sprites.draw(g, 393217, bonusTable[fn][0], bonusTable[fn][1]);
                if (i == answerIndex) {
                    Sprites.draw(g, 393218, bonusTable[fn][0], bonusTable[fn][1]);
                }
            } else {
                Sprites.draw(g, 393217, bonusSlots[i][1], bonusSlots[i][2]);
            }
            // The second sprite uses column i's rest spot, 15 px higher, while the cup rests.
            // Otherwise it follows the cup's live coordinates.
            if (GameContext.bonusSlots[i][4] == 1) {
                Sprites.draw(g, 393216, bonusTable[i][0], bonusTable[i][1] - 15);
                continue;
            }
            Sprites.draw(g, 393216, bonusSlots[i][1], bonusSlots[i][2]);
        }
        switch (bonusA) {
            case 0: {
                return;
            }
            case 1: {
                // The text is clipped to the message bar and drawn at x = messageTimer, which
                // drops 3 each frame.
                g.setClip(5, 270, 229, 20);
                Util.drawOutlinedString(g, "\u8bb0\u4f4f\u7b5b\u5b50\u5728\u54ea\u4e2a\u7897\u4e2d\uff0c\u7897\u843d\u4e0b\u540e\u4f1a\u4e0d\u65ad\u4ea4\u6362\u5f7c\u6b64\u7684\u4f4d\u7f6e\uff0c\u51c6\u5907\u597d\u540e\u6309\u786e\u5b9a\u952e\u5f00\u59cb\u3002", GameContext.messageTimer, 280 - g.getFont().getHeight() / 2, 20, 16777215, 0);
                g.setClip(0, 0, 240, 320);
                messageTimer -= 3;
                // The text restarts at x 250 once it has moved fully past the left edge. That
                // distance is estimated as its length times the width of 'W', plus 10. For
                // example, 40 characters with a 'W' width of 12 give a threshold of -490.
                if (messageTimer >= -"\u8bb0\u4f4f\u7b5b\u5b50\u5728\u54ea\u4e2a\u7897\u4e2d\uff0c\u7897\u843d\u4e0b\u540e\u4f1a\u4e0d\u65ad\u4ea4\u6362\u5f7c\u6b64\u7684\u4f4d\u7f6e\uff0c\u51c6\u5907\u597d\u540e\u6309\u786e\u5b9a\u952e\u5f00\u59cb\u3002".length() * g.getFont().charWidth('W') - 10) break;
                GameContext.messageTimer = 250;
                return;
            }
            case 2: {
                Util.drawOutlinedString(g, "\u5f00\u59cb", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                return;
            }
            case 3: {
                // The pointer sprite sits 10 px below the rest spot of the column under the
                // cursor.
                Sprites.draw(g, 8, bonusTable[cursor][0], bonusTable[cursor][1] + 10);
                Util.drawOutlinedString(g, "\u8bf7\u9009\u62e9\uff1f", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                return;
            }
            case 4: {
                if (GameContext.alarm) {
                    // Which result sprite and text appear depends on the outcome kept in alarm.
                    Sprites.draw(g, 131843, bonusTable[cursor][0], bonusTable[cursor][1] + 10);
                    Util.drawOutlinedString(g, "\u9009\u62e9\u6b63\u786e\uff01", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                    break;
                }
                Sprites.draw(g, 131842, bonusTable[cursor][0], bonusTable[cursor][1] + 10);
                Util.drawOutlinedString(g, "\u9009\u9519\u4e86:(", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
            }
        }
    }

    public static final void initBoard() {
        GameContext.boardX = 24;
        GameContext.boardY = 30;
        GameContext.phase = 0;
        // With boardX 24 and boardY 30, endX becomes 69 and dropY becomes 126.
        endX = boardX + 38 + 7;
        dropY = boardY + 96;
        GameContext.progress = 0;
        // Every effect entry is reset to the same marker values: -10 and -10 for the first pair
        // and -1 and -1 for the second.
        for (int i = 0; i < GameContext.effects.length; ++i) {
            GameContext.effects[i][0] = -10;
            GameContext.effects[i][1] = -10;
            GameContext.effects[i][2] = -1;
            GameContext.effects[i][3] = -1;
        }
        GameContext.focusIndex = -1;
        GameContext.rankC = 0;
        // Starts at the board's right edge, which is x 216.
        GameContext.messageTimer = boardX + 192;
        int length = 0;
        // flagArray[51] chooses 30, 45 or 60 rows, and any other value falls back to 30.
        switch (GameContext.flagArray[51]) {
            case 0: {
                length = 30;
                break;
            }
            case 1: {
                length = 45;
                break;
            }
            case 2: {
                length = 60;
                break;
            }
            default: {
                length = 30;
            }
        }
        GameContext.gridData = new byte[length][2];
        int count = 0;
        // Retry an entry until the random chance succeeds
        for (int i = 0; i < GameContext.gridData.length; ++i) {
            if (Util.percentChance(40)) {
                byte h = (byte)Util.randomBetween(5, 30);
                GameContext.gridData[i][0] = h;
                byte w = (byte)Util.random(10);
                GameContext.gridData[i][1] = w;
                continue;
            }
            // Decrementing i repeats the same row, so every row is filled. On average each row
            // takes about 2.5 attempts at a 40% chance. Column [0] is drawn from randomBetween(5,
            // 30) and column [1] from random(10).
            --i;
        }
        // gridData always has at least 30 rows, so row 0 exists.
        GameContext.rowDelay = GameContext.gridData[0][0];
    }

    /**
     * Drops the table, so initBoard must run again before gridData is read.
     */
    public static final void clearGrid() {
        GameContext.gridData = null;
    }

}
