/*
 * Holds the game's shared static state on a Canvas and runs a small bytecode script engine over
 * it. evalConditions reads a condition list from an actor's own script bytes and checks item
 * counts, counters, stats, flags, a dialog choice or a key against operands. startScript loads an
 * effect list into a shared buffer and switches to scene 8. runScript then executes effects until
 * one must wait, such as a camera move, a delay, a walk, a dialog or a level change. Because the
 * cursor lives in static fields, the next runScript call resumes where the last one stopped.
 * Operand widths for both languages come from two byte-length tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameContext extends Canvas
        implements Runnable {

    public static boolean paused = false;

    public static byte mode;

    public static byte actionCode;

    // 角色精灵数据
    public static byte[] spriteData;

    public static long[] frameTimes;

    // 英雄
    public static PlayerCharacter hero;

    public static Actor[] enemies;

    public static short pendingId;

    public static boolean busy;

    public static byte currentScene;
    // 当前场景标识
    public static int currentLevel;

    // 音乐声音开关（播放音乐-true）
    public static boolean musicOn;
    // 当前音乐
    public static Player music;
    // 当前音乐序号
    public static int currentSoundIndex = -1;

    // 当前播放次数
    public static int currentLoopIndex = -1;

    public static boolean fadeActive;
    public static boolean inputLocked;

    public static int animTick2;
    public static int alphaStep;
    public static int hudAlpha;
    private static short dialogState;
    private static short endingActorId;
    private static short dialogKind;
    private static short dialogFrame;
    private static short endingTextIndex;
    private static int choiceIndex;
    private static byte pendingMode;
    private static int cameraX2;
    private static int cameraY2;
    // 暂停帧数
    private static int pauseFrames;
    // 条件指令各操作数的字节长度
    private static final byte animTable[][];
    // 效果指令各操作数的字节长度
    private static final byte animSeq[][];

    /**
     * Script flag store; condition 8 and effect 16 route indices 30 to 39 to poolD instead, so
     * those slots here are never read or written by the script paths shown.
     */
    public static short flagArray[];
    // 计数器数组
    public static short counters[];

    /**
     * Ten extra flag slots addressed by script flag indices 30 to 39, for example flag 32 maps to
     * poolD[2].
     */
    public static short poolD[];
    /**
     * Each entry is trimmed and parsed as an integer by condition 9, so a non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static String dialogTextB[];
    // 当前游戏状态
    private static byte gameState;
    // 调用者对象
    private static Actor callerSprite;
    // 脚本字节缓冲数组
    private static byte buffer[];
    // 消息队列
    private static Vector msgQueue;
    // 效果队列
    private static Vector effectQueue;

    /**
     * Number of effects already started. It is compared with eventLength to detect the end and
     * survives a suspended runScript call.
     */
    private static int effectCount;

    /**
     * Read position in buffer. It starts at 1 after startScript has consumed the count byte.
     */
    private static int eventPos;

    /**
     * Total effect count taken from the first byte of the buffer, so one list holds at most 127
     * effects.
     */
    private static int eventLength;

    /**
     * Passed to GameMap.scrollTo right after updateFocusView when effect 2 moves the hero within
     * the current level.
     */
    public static int cameraX;

    public static int cameraY;


    /**
     * 评估条件列表
     * （根据缓冲数组定义的操作逐步比对）
     *
     * @param actor 当前操作对象
     * @return true-所有条件均通过；false-存在条件不通过
     */
    private static boolean evalConditions(Actor actor) {
        // 条件通过标识
        boolean result = true;
        // Counts the conditions consumed so far against the list's leading count byte.
        int loopIdx = 0;
        int opIdx = 0;
        // The first byte of a condition list is the number of conditions. A zero or negative count
        // skips the loop, so the list passes.
        byte count = actor.script[actor.scriptPos++];

        // Stops at the first failing condition. The remaining conditions' operands are not read,
        // so scriptPos is left inside the list in that case.
        while (result == true && loopIdx < count) {
            // 条件比对
            loopIdx++;
            byte opCode = actor.script[actor.scriptPos++];
            // An opcode with no case here reads no operands and leaves the result unchanged, so it
            // counts as passing.
            switch (opCode) {
                case 7:
                    int itemIdx = readOperand(actor, opCode, 0);
                    int opTyp7 = readOperand(actor, opCode, 1);
                    int opVal = readOperand(actor, opCode, 2);
                    int val = 0;
                    // One index space covers both arrays. For example, with 20 items, index 23
                    // reads questItemCounts[3], and an index past both arrays compares against 0.
                    if (itemIdx < ItemData.items.length) {
                        // 物品数量
                        val = hero.itemCounts[itemIdx];
                    } else if (itemIdx < ItemData.items.length + ItemData.questItems.length) {
                        val = hero.questItemCounts[itemIdx - ItemData.items.length];
                    }
                    result = compare(val, opTyp7, opVal);
                    break;
                case 5:
                    int counterIdx = readOperand(actor, opCode, 0);
                    int opTyp5 = readOperand(actor, opCode, 1);
                    int counterVal = readOperand(actor, opCode, 2);
                    result = compare(counters[counterIdx], opTyp5, counterVal);
                    break;
                case 6:
                    // With no stats, the condition fails before its operands are read.
                    if (hero.stats == null) {
                        result = false;
                        break;
                    }
                    int attrIdx = readOperand(actor, opCode, 0);
                    int opTyp6 = readOperand(actor, opCode, 1);
                    int attrVal = readOperand(actor, opCode, 2);
                    // A negative index selects props instead of stats, for example -8 reads
                    // props[8].
                    if (attrIdx < 0) {
                        result = compare(hero.props[-attrIdx], opTyp6, attrVal);
                        break;
                    }
                    // Stat 11 is compared as unsigned 16 bits, so a stored -1 compares as 65535.
                    if (attrIdx == 11) {
                        result = compare(hero.stats[attrIdx] & 0xffff, opTyp6, attrVal);
                    } else {
                        result = compare(hero.stats[attrIdx], opTyp6, attrVal);
                    }
                    break;
                case 8:
                    int flagIdx = readOperand(actor, opCode, 0);
                    int opTyp8 = readOperand(actor, opCode, 1);
                    int flagVal = readOperand(actor, opCode, 2);
                    // Flags 30 to 39 live in poolD, for example flag 35 reads poolD[5].
                    if (flagIdx >= 30 && flagIdx < 40) {
                        result = compare(poolD[flagIdx - 30], opTyp8, flagVal);
                        break;
                    }
                    result = compare(flagArray[flagIdx], opTyp8, flagVal);
                    break;
                case 9:
                    int idx = readOperand(actor, opCode, 0);
                    // The operand is an index into dialogTextB, whose text gives the expected
                    // choice number.
                    opIdx = Integer.parseInt(dialogTextB[idx].trim());
                    result = choiceIndex == opIdx;
                    // A matching choice is consumed by resetting it to -1, so a later condition 9
                    // in the same or another list cannot match it again.
                    if (result) {
                        choiceIndex = -1;
                    }
                    break;
                case 10:
                    int keyIdx = readOperand(actor, opCode, 0);
                    // 检测按键状态
                    result = testFlag(keyIdx);
                    break;
            }
        }
        return result;
    }

    /**
     * Reads the operand at operandIdx of a condition opcode as a big or little integer of the
     * table's width, as Util.readInt defines, and moves the actor's cursor past it. Operands must
     * be read in order.
     */
    private static int readOperand(Actor actor, int instrType, int operandIdx) {
        byte opLen = animTable[instrType][operandIdx];
        int result = Util.readInt(actor.script, actor.scriptPos, opLen);
        actor.scriptPos += opLen;
        return result;
    }

    /**
     * 检测角色是否靠近主角
     *
     * @param actor
     * @return true 靠近
     */
    private static boolean isNearHero(Actor actor) {
        Actor target = hero;
        boolean result = false;
        // 精灵对象
        if ((spriteData[actor.props[0]] & 0x10) == 16) {
            short bounds[] = actor.getBounds();
            result = Util.inRect(target.props[8], target.props[9], bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            // 计算曼哈顿距离（垂直+水平），（用像素长度度量）
            if ((Math.abs(actor.props[8] - target.props[8]) + Math.abs(actor.props[9] - target.props[9])) < GameMap.tileWidth() * 3) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 检测按键
     *
     * @param keyIdx 按键序号
     * @return true 按键按下
     */
    private static boolean testFlag(int keyIdx) {
        // Maps script key numbers 0 to 12 to KeyInput bit masks, for example 2 becomes 1 and 11
        // becomes 4096. Any other number is passed through unchanged as a mask.
        switch (keyIdx) {
            case 0:
                keyIdx = 16;
                break;
            case 1:
                keyIdx = 32;
                break;
            case 2:
                keyIdx = 1;
                break;
            case 3:
                keyIdx = 64;
                break;
            case 4:
                keyIdx = 4;
                break;
            case 5:
                keyIdx = 128;
                break;
            case 6:
                keyIdx = 8;
                break;
            case 7:
                keyIdx = 256;
                break;
            case 8:
                keyIdx = 2;
                break;
            case 10:
                keyIdx = 1024;
                break;
            case 9:
                keyIdx = 512;
                break;
            case 11:
                keyIdx = 4096;
                break;
            case 12:
                keyIdx = 8192;
                break;
        }
        return KeyInput.isPressed(keyIdx);
    }

    private static boolean compare(int val1, int opType, int val2) {
        // Comparison codes: 0 is greater, 1 greater or equal, 2 equal, 3 less or equal, 4 less and
        // 5 not equal. An unknown code always fails.
        switch (opType) {
            case 1:
                return val1 >= val2;
            case 4:
                return val1 < val2;
            case 5:
                return val1 != val2;
            case 0:
                return val1 > val2;
            case 2:
                return val1 == val2;
            case 3:
                return val1 <= val2;
        }
        return false;
    }

    public final static void startScript(Actor actor, byte scriptBuffer[]) {
        // Records the scene active before the script, since setScene below switches away from it.
        gameState = currentScene;
        callerSprite = actor;
        buffer = scriptBuffer;
        effectCount = 0;
        eventPos = 0;
        // The buffer must be assigned before this read, which takes the effect count and moves the
        // cursor to the first opcode.
        eventLength = buffer[eventPos++];
        setScene((byte) 8);
    }

    /**
     * 执行脚本中的效果列表
     * @return true 执行结束；false 暂停，等待继续执行
     */
    private static boolean runScript() {
        int count = 0;
        // Runs until the count is reached or an effect returns false to wait. The static cursor
        // lets the scene that waited call runScript again to continue.
        while (effectCount < eventLength) {
            effectCount++;
            byte opCode = buffer[eventPos++];
            switch (opCode) {
                case 15:
                    int counterIdx = readEventOperand(opCode, 0);
                    int counterVal = readEventOperand(opCode, 1);
                    byte opTyp = (byte) readEventOperand(opCode, 2);
                    setCounter(counterIdx, opTyp, counterVal);
                    break;
                case 17:
                    int soundId = readEventOperand(opCode, 0);
                    // The operand may arrive as a signed byte, so negatives are shifted back to
                    // 0..255. The last decimal digit is the loop count and the rest is the track,
                    // for example -56 becomes 200, giving track 20 and loop 0.
                    if (soundId < 0) {
                        soundId = 256 + soundId;
                    }
                    int loop = soundId % 10;
                    soundId /= 10;
                    // The index and loop are recorded even when the track is out of range or music
                    // is off.
                    currentSoundIndex = soundId;
                    currentLoopIndex = loop;
                    if (soundId >= 0 && soundId < musicFileNames.length) {
                        music = Util.createPlayer(musicFileNames[soundId]);
                        if (musicOn) {
                            // Loop 0 uses playMusic, and any other digit asks Util.playMusicTimes
                            // for that many plays.
                            if (loop == 0) {
                                Util.playMusic(music);
                            } else {
                                Util.playMusicTimes(music, loop);
                            }
                        }
                    }
                    break;
                case 19:
                    Util.stopPlayer(music);
                    music = null;
                    currentSoundIndex = -1;
                    currentLoopIndex = -1;
                    break;
                case 21:
                    int agentId = readEventOperand(opCode, 0);
                    int respawnCount = readEventOperand(opCode, 1);
                    // The operands are read only to keep the cursor aligned; this effect just logs
                    // them.
                    int respawnSpan = readEventOperand(opCode, 2);
                    System.out.println(">>角色重生：roleID=" + agentId + ", count=" + respawnCount + ", span=" + respawnSpan);
                    break;
                case 23:
                    int destX = readEventOperand(opCode, 0);
                    int destY = readEventOperand(opCode, 1);
                    int spd = readEventOperand(opCode, 2);
                    System.out.println(">>屏幕移至某点：x=" + destX + ", y=" + destY + ", sp=" + spd);
                    // Converts the target tile into a pixel target for scene 11, and the script
                    // waits until that scene calls back.
                    cameraX2 = destX * GameMap.tileWidth() + (GameMap.tileHeight() >> 1);
                    cameraY2 = destY * GameMap.tileHeight() + (GameMap.tileHeight() >> 1);
                    setScene((byte) 11);
                    return false;
                case 24:
                    int followId = readEventOperand(opCode, 0);
                    System.out.println(">>跟随对象：roleID=" + followId);
                    // Role 0 clears the camera focus. Any other id is resolved through getSprite,
                    // so role 1 focuses the hero.
                    if (followId == 0) {
                        setFocusObject(null);
                    } else {
                        setFocusObject(getSprite(followId));
                    }
                    break;
                case 26:
                    int pauseTime = readEventOperand(opCode, 0);
                    System.out.println(">>执行延时：pauseTime=" + pauseTime);
                    // Integer division by 70 turns the duration into frames, for example 1000
                    // becomes 14, and values under 70 give no pause at all.
                    pauseFrames = pauseTime / 70;
                    return false;
                case 11:
                    int posX = readEventOperand(opCode, 0);
                    int posY = readEventOperand(opCode, 1);
                    int lvl = readEventOperand(opCode, 2);
                    int dir = readEventOperand(opCode, 3);
                    // A return of -1 means the tile was not changed, so nothing is recorded.
                    int ret = GameMap.setTile((byte) lvl, posX, posY, (byte) dir);
                    if (ret != -1) {
                        short arr[] = new short[2];
                        arr[0] = (short) (byte) lvl;
                        arr[1] = (short) (byte) dir;
                        // The change is saved under the current level with the position packed as
                        // 12 bits each. For example, x 5 and y 3 give 5 shifted left by 12, OR 3,
                        // which is 20483; coordinates above 4095 wrap.
                        putPackedData(1, currentLevel, (posX & 0xfff) << 12
                                | posY & 0xfff, arr);
                    }
                    break;
                case 0:
                    int idx = readEventOperand(opCode, 0);
                    int typ = readEventOperand(opCode, 1);
                    int dir2 = readEventOperand(opCode, 2);
                    Actor task;
                    if ((task = getSprite(idx)) != null) {
                        task.setAiType((short) typ);
                        // Only AI type 2 also takes the third operand as an action; for other
                        // types it is read and ignored.
                        if (typ == 2) {
                            task.setAction((short) dir2);
                        }
                    }
                    break;
                case 2:
                    int level = readEventOperand(opCode, 0);
                    int cellX = readEventOperand(opCode, 1);
                    int cellY = readEventOperand(opCode, 2);
                    short b = (short) readEventOperand(opCode, 3);
                    // Places the hero at the center of the target tile, for example tile 4 with
                    // 16-pixel tiles gives pixel 72.
                    short xPix = (short) (cellX * GameMap.tileWidth() + (GameMap.tileWidth() >> 1));
                    short yPix = (short) (cellY * GameMap.tileHeight() + (GameMap.tileHeight() >> 1));
                    // The same level only repositions the hero and camera and continues. Another
                    // level goes through startLevel and suspends the script.
                    if (level == currentLevel) {
                        Actor player = getSprite(1);
                        // 设置当前位置
                        player.setPosition(xPix, yPix);
                        // 设置英雄的朝向
                        player.setDirection((short) b);
                        updateFocusView();
                        GameMap.scrollTo(cameraX, cameraY, true);
                    } else {
                        startLevel(level, xPix, yPix, b, true);
                        return false;
                    }
                    break;
                case 3:
                    int nObj = readEventOperand(opCode, 0);
                    int col2 = readEventOperand(opCode, 1);
                    int row2 = readEventOperand(opCode, 2);
                    int face2 = readEventOperand(opCode, 3);
                    Actor actor9;
                    // An ActivatorTile of kind 1 is triggered instead of moved, unless it carries
                    // flag 256, in which case the effect does nothing.
                    if ((actor9 = getSprite(nObj)) instanceof ActivatorTile
                            && ((ActivatorTile) actor9).kind == 1) {
                        ActivatorTile obj9 = (ActivatorTile) actor9;
                        if (!obj9.hasFlag(256)) {
                            obj9.activated = true;
                            obj9.trigger();
                            setScene((byte) 41);
                            return false;
                        }
                    } else {
                        // 格子坐标换算为像素坐标（格子中心）
                        int a2 = col2 * GameMap.tileWidth() + (GameMap.tileWidth() >> 1);
                        int b2 = row2 * GameMap.tileHeight() + (GameMap.tileHeight() >> 1);
                        if (actor9 != null) {
                            // Every actor except the hero is reset before being placed, so the
                            // hero keeps its state.
                            if (!(actor9 instanceof PlayerCharacter)) {
                                // 不是英雄
                                actor9.reset();
                            }
                            // Flags 16 and 8 are set here and cleared by effect 4, and both
                            // effects then refresh the object list and turn order.
                            actor9.setFlag(16);
                            actor9.setFlag(8);
                            actor9.setPosition((short) a2, (short) b2);
                            actor9.setDirection((short) face2);
                            // The placement tile center also becomes the actor's home position.
                            actor9.homeX = (short) a2;
                            actor9.homeY = (short) b2;
                            cullObjects();
                            rebuildTurnOrder();
                        }
                    }
                    break;
                case 6:
                    int idx2 = readEventOperand(opCode, 0);
                    int type2 = readEventOperand(opCode, 1);
                    int val4 = readEventOperand(opCode, 2);
                    Actor actor3;
                    if ((actor3 = getSprite(val4)) != null) {
                        // A negative index writes props, except -14, which goes through
                        // setDirection. Stat 19 is assigned, and every other stat is incremented
                        // by the value.
                        if (idx2 < 0) {
                            if (Math.abs(idx2) == 14) {
                                actor3.setDirection((short) type2);
                            } else {
                                // 更新属性
                                actor3.props[Math.abs(idx2)] = (short) type2;
                            }
                        } else if (idx2 == 19) {
                            actor3.stats[idx2] = (short) type2;
                        } else {
                            // 更新属性
                            actor3.stats[idx2] += (short) type2;
                            // Stats 10 and 11 adjust the hero even when the target actor is
                            // someone else: 10 recomputes defense and 11 is clamped at zero.
                            if (idx2 == 10) {
                                hero.updateDefense();
                            } else if (idx2 == 11 && hero.stats[11] < 0) {
                                hero.stats[11] = 0;
                            }
                        }
                    }
                    break;
                case 4:
                    int objId = readEventOperand(opCode, 0);
                    Actor actor2;
                    if ((actor2 = getSprite(objId)) != null) {
                        actor2.clearFlag(16);
                        actor2.clearFlag(8);
                        cullObjects();
                        rebuildTurnOrder();
                    }
                    break;
                case 14:
                    byte nextState;
                    // Ends the list at once with a script-chosen state and returns true, so any
                    // effects after this one are skipped.
                    gameState = nextState = (byte) readEventOperand(opCode, 0);
                    return true;
                case 5:
                    int queuedId = readEventOperand(opCode, 0);
                    int queuedAction = readEventOperand(opCode, 1);
                    Actor queued;
                    if ((queued = getSprite(queuedId)) != null) {
                        // Actors whose props[3] is 2 are skipped without queueing or waiting.
                        if (queued.props[3] != 2) {
                            // 输出对象动作id
                            msgQueue.addElement(String.valueOf(queued.props[7]));
                            // 设置对象动作
                            queued.setAction((short) queuedAction);
                            // 加入队列
                            effectQueue.addElement(queued);
                            // Consecutive queue effects are batched; the script waits only after
                            // the last one in a run.
                            if (effectCount < eventLength && buffer[eventPos] == 5) {
                                break;
                            }
                            return false;
                        }
                    }
                    break;
                case 9:
                    // Only the second operand is used, and the others are read to keep the cursor
                    // aligned.
                    readEventOperand(opCode, 0);
                    int unlockId = readEventOperand(opCode, 1);
                    readEventOperand(opCode, 2);
                    ItemData.unlock((byte) unlockId);
                    break;
                case 10:
                    // Stores the five dialog operands for scene 9, then waits for that scene.
                    dialogState = (short) readEventOperand(opCode, 0);
                    endingActorId = (short) readEventOperand(opCode, 1);
                    dialogKind = (short) readEventOperand(opCode, 2);
                    dialogFrame = (short) readEventOperand(opCode, 3);
                    endingTextIndex = (short) readEventOperand(opCode, 4);
                    setScene((byte) 9);
                    return false;
                case 1:
                    int moverId = readEventOperand(opCode, 0);
                    int moveCol = readEventOperand(opCode, 1);
                    int moveRow = readEventOperand(opCode, 2);
                    int moveDir = readEventOperand(opCode, 3);
                    int moveX = moveCol * GameMap.tileWidth() + (GameMap.tileWidth() >> 1);
                    int moveY = moveRow * GameMap.tileHeight() + (GameMap.tileHeight() >> 1);
                    Actor mover;
                    if ((mover = getSprite(moverId)) != null) {
                        mover.moveTo((short) moveX, (short) moveY, (short) moveDir, true);
                    }
                    // Consecutive move effects start together. The script waits after the last of
                    // them, even if its actor did not exist.
                    if (effectCount < eventLength && buffer[eventPos] == 1) {
                        continue;
                    }
                    return false;
                case 7:
                    readEventOperand(opCode, 0);
                    int itemId = readEventOperand(opCode, 1);
                    int itemCount = readEventOperand(opCode, 2);
                    // Ids below the item count go into the hero's item store, and a false return
                    // shows a full-inventory message. Higher ids adjust quest item counts
                    // directly, so a negative count lowers them.
                    if (itemId < ItemData.items.length) {
                        if (hero.addItem((short) itemId, itemCount) == false) {
                            hero.showMessage(0, "装备栏已满！");
                        }
                    } else {
                        int extraIdx = itemId - ItemData.items.length;
                        hero.questItemCounts[extraIdx] += itemCount;
                    }
                    break;
                case 8:
                    readEventOperand(opCode, 0);
                    int equipId = readEventOperand(opCode, 1);
                    int equipCount = readEventOperand(opCode, 2);
                    if (equipId < ItemData.equipment.length) {
                        // A positive count creates and adds that many new pieces one at a time. A
                        // negative count removes the absolute number of pieces with that id, and
                        // ids past the equipment table are ignored.
                        if (equipCount >= 0) {
                            for (int n = 0; n < equipCount; n++) {
                                if (hero.addEquipment(ItemData.createEquipment((byte) equipId)) == false) {
                                    hero.showMessage(0, "装备栏已满！");
                                }
                            }
                        } else {
                            equipCount = Math.abs(equipCount);
                            for (int n = 0; n < equipCount; n++) {
                                hero.removeEquipment(equipId);
                            }
                        }
                    }
                    break;
                case 12:
                    int tileX = readEventOperand(opCode, 0);
                    int tileY = readEventOperand(opCode, 1);
                    int tileLayer = readEventOperand(opCode, 2);
                    // Both branches pass -1, so the tile at the given layer and position is set to
                    // -1 whichever layer is named.
                    GameMap.setTile((byte) tileLayer, tileX, tileY, (tileLayer == 2) ? (byte) -1 : (byte) -1);
                    break;
                case 16:
                    int flagKey = readEventOperand(opCode, 0);
                    int flagMode = readEventOperand(opCode, 1);
                    int flagValue = readEventOperand(opCode, 2);
                    // Keys 40 to 48 and 52 run special actions. All other keys, including 49 to
                    // 51, are stored through the default path.
                    switch (flagKey) {
                        default:
                            // Negative keys are ignored. Mode 1 assigns, mode 0 adds, and any
                            // other mode leaves the flag unchanged.
                            if (flagKey < 0) {
                                break;
                            }
                            if (flagMode == 1) {
                                if (flagKey >= 30 && flagKey < 40) {
                                    poolD[flagKey - 30] = (short) flagValue;
                                } else {
                                    flagArray[flagKey] = (short) flagValue;
                                }
                            } else if (flagMode == 0) {
                                if (flagKey >= 30 && flagKey < 40) {
                                    poolD[flagKey - 30] += (short) flagValue;
                                } else {
                                    flagArray[flagKey] += (short) flagValue;
                                }
                            }
                            break;
                        case 40:
                            pendingMode = (byte) flagValue;
                            setScene((byte) 10);
                            return false;
                        case 41:
                            callerSprite.setFace(flagValue);
                            break;
                        case 42:
                        case 47:
                            break;
                        case 43:
                            // For keys 43 and 44, a value of 0 sets the hero flag and any other
                            // value clears it.
                            if (flagValue == 0) {
                                hero.setFlag(4096);
                            } else {
                                hero.clearFlag(4096);
                            }
                            break;
                        case 44:
                            if (flagValue == 0) {
                                hero.setFlag(8192);
                            } else {
                                hero.clearFlag(8192);
                            }
                            break;
                        case 46:
                            // Values 1, 2 and 3 open scenes 14, 15 and 16 and suspend; any other
                            // value is just stored in flag 46.
                            if (flagValue != 1 && flagValue != 2 && flagValue != 3) {
                                flagArray[46] = (short) flagValue;
                            } else {
                                if (flagValue == 1) {
                                    setScene((byte) 14);
                                } else if (flagValue == 2) {
                                    setScene((byte) 15);
                                } else if (flagValue == 3) {
                                    setScene((byte) 16);
                                }
                                return false;
                            }
                            break;
                        case 45:
                            // Value 1 loads two saved records and reports 2 in flag 45 when the
                            // first load succeeds, or 3 when it fails. Other values are stored as
                            // given.
                            if (flagValue == 1) {
                                if (loadRecord("WULIN2_V1.0.0_RMS_GAME", 1)) {
                                    loadRecord("WULIN2_V1.0.0_RMS_SHOP_INFO", 1);
                                    flagArray[45] = 2;
                                } else {
                                    flagArray[45] = 3;
                                }
                            } else {
                                flagArray[45] = (short) flagValue;
                            }
                            break;
                        case 48:
                            if (flagValue == 1) {
                                Actor chaser;
                                // The chasing actor's id comes from flag 49, which scripts set
                                // through the default flag path. A MeleeUnit supplies stats 25 and
                                // 24, and any other actor uses 50 and 200.
                                if ((chaser = getSprite(flagArray[49])) instanceof MeleeUnit) {
                                    startChase(chaser, chaser.stats[25], chaser.stats[24]);
                                } else {
                                    startChase(chaser, 50, 200);
                                }
                            } else if (flagValue == 0) {
                                stopChase();
                                fadeActive = true;
                            } else {
                                flagArray[48] = (short) flagValue;
                            }
                            break;
                        case 52:
                            if (flagValue > 0) {
                                unlockRoles(flagValue);
                            }
                            break;
                    }
                    break;
                case 13:
                    // No operands are read for this opcode.
                    System.out.println("WARNING >> \tNo implement!");
                    break;
                case 25:
                    int camRoleId = readEventOperand(opCode, 0);
                    int camSpeed = readEventOperand(opCode, 1);
                    System.out.println(">>镜头移至角色：roleID=" + camRoleId + ", sp=" + camSpeed);
                    Actor camTarget = getSprite(camRoleId);
                    // Takes the actor's pixel position from props 8 and 9 as the scene 11 camera
                    // target. A role with no actor throws NullPointerException here.
                    cameraX2 = camTarget.props[8];
                    cameraY2 = camTarget.props[9];
                    setScene((byte) 11);
                    return false;
                case 22:
                    int screenType = readEventOperand(opCode, 0);
                    int screenValue = readEventOperand(opCode, 1);
                    System.out.println(">>屏幕控制：type=" + screenType + ", value=" + screenValue);
                    // Types 0 and 1 set one camera axis and zero the other, 2 and 3 play fixed
                    // sounds, and 4 and 5 call setMode with 8 or 16. Unknown types do nothing.
                    switch (screenType) {
                        default:
                            break;
                        case 0:
                            setCameraTarget(screenValue, 0);
                            break;
                        case 1:
                            setCameraTarget(0, screenValue);
                            break;
                        case 2:
                            playSoundById(2);
                            break;
                        case 3:
                            playSoundById(4);
                            break;
                        case 4:
                            setMode(8, screenValue);
                            break;
                        case 5:
                            setMode(16, screenValue);
                            break;
                    }
                    break;
                case 18:
                    System.out.println("WARNING >> \tNo implement!");
                    break;
                case 20:
                    int index = readEventOperand(opCode, 0);
                    int newFaceFrame = readEventOperand(opCode, 1);
                    System.out.println(">>设置标志：roleID=" + index + ", faceID=" + newFaceFrame);
                    Actor actor6;
                    if ((actor6 = getSprite(index)) != null) {
                        actor6.setFace(newFaceFrame);
                    }
                    break;
            }
        }
        // Every effect ran without waiting, so the script is finished.
        return true;
    }

    public final static Actor getSprite(int roleId) {
        // Negative ids mean no actor. Id 1 is always the hero, and any other id indexes enemies
        // directly, so an id past its end throws ArrayIndexOutOfBoundsException.
        if (roleId < 0) {
            return null;
        }
        Object sprite = null;
        if (roleId == 1) {
            sprite = hero;
        } else {
            sprite = enemies[roleId];
        }
        return (Actor) sprite;
    }

    /**
     * Reads the operand at operandIdx of an effect opcode from the shared buffer and advances
     * eventPos. Skipping an operand would misalign every later opcode, which is why unused
     * operands are still read.
     */
    private static int readEventOperand(int instrType, int operandIdx) {
        byte opLen = animSeq[instrType][operandIdx];
        int result = Util.readInt(buffer, eventPos, opLen);
        eventPos += opLen;
        return result;
    }

}
