/*
 * Holds the game's shared static state and moves it between memory and MIDP record stores.
 * saveRecord turns the fields of a named store into bytes through serializeRecord and passes them
 * to writeRecordStore, which writes them into record number `which`. loadRecord gets bytes through
 * loadRecord2, and deserializeRecord assigns them back in the same order. Per-level unit snapshots
 * and cell changes live in levelCache under packed integer keys; snapshotUnits fills it and
 * restoreUnitSnapshots replays it. rebuildTurnOrder stamps unit positions onto map layer 1 and
 * groups units that share a cell into five-entry buckets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameContext extends Canvas implements Runnable {

    public static int cursorIndex;
    public static byte[] tileData;
    public static byte[] spriteData;
    /**
     * rebuildTurnOrder only visits slot 0, because it loops i < 1, and gives that slot bucket
     * index 120.
     */
    public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];
    public static PlayerCharacter hero;
    /**
     * rebuildTurnOrder reaches these through buffer2, and levelCache keys reach them by the unit
     * index packed into the key. Null entries are skipped, and restoreUnitSnapshots nulls out
     * units that come back with flag 256.
     */
    public static Actor[] enemies;
    /**
     * Number of leading buffer2 entries that rebuildTurnOrder walks; it must stay at or below 120,
     * the length of buffer2.
     */
    public static short pendingId;
    public static short[] buffer2 = new short[120];
    public static int previousLevel;
    public static int currentLevel;
    public static boolean musicOn;
    public static int gameMode;
    public static boolean assetsLoaded;
    public static Hashtable cache = new Hashtable();
    public static boolean bgmPlaying;
    public static int animSpeed;
    public static int cursorTargetY;
    public static boolean shopSoldOut;
    public static boolean inputLocked;
    public static boolean restartFlag;
    public static int lastMusic;
    public static int animTick2;
    public static int alphaStep;
    public static int fadeStep;
    public static int hudHeight;
    public static int hudAlpha;
    public static int mapIndexB;
    public static int mapIndexC;
    public static int[] challengeFlags;
    private static int[][] markList;
    public static short[] flagArray;
    public static short[] counters;
    public static short[] counterValues;
    public static short[] poolD;
    public static Actor controlledUnit;
    /**
     * Loaded from the boolean the GAME record writes, which is true when controlledUnit was null
     * at save time.
     */
    public static boolean pendingSync;
    public static short hp;
    public static short mp;
    public static short[][] groupMembers;
    /**
     * Maps the decimal string of a packKey value to a short array. Every use dereferences it
     * without a null check, so it must be set before any GAME save or load.
     */
    private static Hashtable levelCache;
    /**
     * In-memory copies of the two GAME save slots, indexed by slot number minus one. Copies always
     * fill the whole existing row, so each row's length fixes how many bytes are kept.
     */
    public static byte[][] flagBytes;
    /**
     * flags[0] and flags[1] become true when loadAllRecords finds GAME record 1 or 2; nothing here
     * sets them back to false.
     */
    public static boolean[] flags;
    /**
     * A GAME or JOIN load builds the hero into this field, but serializeRecord writes from hero,
     * not from this field.
     */
    private static PlayerCharacter mainHero;


    /**
     * Resets all buckets, then stamps each eligible unit's cell with minus its bucket index minus
     * two. A later unit on the same cell reads that stamp and joins the first unit's bucket.
     * Enemies need flag 16 and a clear bit 16 in spriteData for their props[0]; the character slot
     * needs flag 16 alone.
     */
    private static void rebuildTurnOrder() {
        for (int i = 120; i >= 0; i--) {
            GameMap.bucketSizes[i] = 0;
        }
        // Passes every stamp recorded by the previous pass to restoreCell, newest first, before
        // the count resets. Otherwise marks left by units that have moved would steer this pass's
        // units into stale buckets.
        for (int i = GameMap.markCount - 1; i >= 0; i--) {
            GameMap.restoreCell((byte) 1, GameMap.markedCells[i], (byte) -1);
        }

        GameMap.markCount = 0;

        byte j = 0;
        for (; j < pendingId; j++) {
            Actor ga = enemies[buffer2[j]];
            if (ga != null) {
                if (ga.hasFlag(16) && (spriteData[ga.props[0]] & 16) != 16) {
                    short cx = ga.props[8];
                    short cy = ga.props[9];
                    byte l;
                    // Out-of-range positions and cells whose layer-1 value is 0 or more are
                    // skipped, so only negative cell values let a unit in.
                    if (cx < 0 || cy < 0 || cx > GameMap.getWidth() || cy > GameMap.getHeight() || (l = GameMap.getCell((byte) 1, cx, cy)) > -1) {
                        continue;
                    }
                    int k;
                    // A value in -122..-2 is a stamp left earlier in this pass. Example: enemy j=3
                    // on a cell holding -1 stamps -5 and opens bucket 3. Enemy j=7 on that cell
                    // then reads -5, gets k = 5 - 2 = 3, and lands in buckets[3*5+1].
                    if (-123 < l && l <= -2) {
                        k = -l - 2;
                    } else {
                        GameMap.markedCells[GameMap.markCount++] = GameMap.markCell((byte) 1, cx, cy, (byte) (-j - 2));
                        k = j;
                    }
                    // A bucket has five places, so a sixth unit on the same cell is left out of
                    // the grouping.
                    if (GameMap.bucketSizes[k] < 5) {
                        GameMap.buckets[k * 5 + GameMap.bucketSizes[k]] = j;
                        GameMap.bucketSizes[k]++;
                    }
                }
            }
        }
        // Slot i uses bucket 120 + i and stamp -(120+i)-2, which is -122 for slot 0 and still
        // decodes in the range above. Unlike enemies, its position is not bounds-checked, and any
        // cell value outside that range is overwritten by the stamp.
        if (characterSlots != null) {
            for (int i = 0; i < 1; i++) {
                if (characterSlots[i] == null || !characterSlots[i].hasFlag(16)) {
                    continue;
                }
                byte l = (byte) (120 + i);
                short cx = characterSlots[i].props[8];
                short cy = characterSlots[i].props[9];
                byte m = GameMap.getCell((byte) 1, cx, cy);
                int k;
                if (-123 < m && m <= -2) {
                    k = -m - 2;
                } else {
                    GameMap.markedCells[GameMap.markCount++] = GameMap.markCell((byte) 1, cx, cy, (byte) (-l - 2));
                    k = l;
                }
                if (GameMap.bucketSizes[k] < 5) {
                    GameMap.buckets[k * 5 + GameMap.bucketSizes[k]] = l;
                    GameMap.bucketSizes[k]++;
                }
            }
        }
        // order each bucket by the tile depth of its units; indices from 120 up are character slots
        int j2 = 0;
        for (int i = GameMap.bucketSizes.length - 1; i >= 0; i--) {
            for (int k = i * 5; k < i * 5 + GameMap.bucketSizes[i]; k++) {
                j2 = k;
                if (k > i * 5) {
                    short prev = GameMap.buckets[j2 - 1];
                    Actor ga;
                    if (prev < 120) {
                        ga = enemies[buffer2[prev]];
                    } else {
                        ga = characterSlots[prev - 120];
                    }
                    short cur = GameMap.buckets[j2];
                    Actor ga1;
                    if (cur < 120) {
                        ga1 = enemies[buffer2[cur]];
                    } else {
                        ga1 = characterSlots[cur - 120];
                    }
                    // The two actors are read once, before this loop. So when the predecessor has
                    // the larger tileData value, the entry is swapped step by step all the way to
                    // the first position of its bucket.
                    for (; j2 > i * 5 && tileData[ga.props[0]] > tileData[ga1.props[0]]; j2--) {
                        GameUtil.swap(GameMap.buckets, j2, j2 - 1);
                    }
                }
            }
        }
    }

    // key layout: 2 bits record type, 6 bits level, 24 bits value
    private static final int packKey(int packet, int slot, int value) {
        // Example: packet 0, slot 5, value 12 gives 5<<24 | 12 = 83886092, stored under the key
        // "83886092". Packets 2 and 3 set the sign bit, so their keys are negative decimal
        // strings, which Integer.parseInt still reads back. Slots above 63 and values above
        // 16777215 are masked and can collide with smaller ones.
        return (packet & 3) << 30 | (slot & 63) << 24 | value & 16777215;
    }

    private static final void putPackedData(int packet, int slot, int value, short[] data) {
        // Hashtable.put replaces an earlier entry with the same packed key, so each unit or cell
        // keeps only its latest snapshot per level.
        levelCache.put(String.valueOf(packKey(packet, slot, value)), data);
    }

    /**
     * For each enemy with flag 32 that reports save indices, stores the props picked by
     * getSaveIndices()[0], then the states picked by [1]. The entry is packet 0, keyed by level
     * `flag` and array index i. A null index list adds nothing, and restoreUnitSnapshots reads
     * values back in this same order.
     */
    private static final void snapshotUnits(int flag) {
        for (int i = enemies.length - 1; i >= 0; i--) {
            Actor ga = enemies[i];
            byte[][] tmp;
            if (ga != null && ga.hasFlag(32) && (tmp = ga.getSaveIndices()) != null) {
                int s1 = tmp[0] == null ? 0 : tmp[0].length;
                int s2 = tmp[1] == null ? 0 : tmp[1].length;
                short[] data = new short[s1 + s2];
                int k = 0;
                if (tmp[0] != null) {
                    for (int j = 0; j < s1; j++) {
                        data[k++] = ga.props[tmp[0][j]];
                    }
                }
                if (tmp[1] != null) {
                    for (int j = 0; j < s2; j++) {
                        data[k++] = ga.states[tmp[1][j]];
                    }
                }
                putPackedData(0, flag, i, data);
            }
        }
    }

    private static final void restoreUnitSnapshots(int flag) {
        // Replays every entry whose 6-bit slot field equals flag, so a flag outside 0..63 matches
        // nothing. Hashtable enumeration order is unspecified, so no entry may depend on another
        // being applied first.
        Enumeration enumeration = levelCache.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            int t;
            if (flag == ((t = Integer.parseInt(key)) >> 24 & 63)) {
                int packet = t >> 30 & 3;
                int value = t & 16777215;
                short[] data = (short[]) levelCache.get(key);
                Actor ga;
                byte[][] tmp;
                int i = 0;
                switch (packet) {
                    case 0:
                        // Indexes data in the order snapshotUnits wrote it. If getSaveIndices now
                        // returns longer lists than at save time, data[i++] runs past the end and
                        // throws.
                        if ((ga = enemies[value]) != null && (tmp = ga.getSaveIndices()) != null) {
                            int j = 0;
                            if (tmp[0] != null) {
                                for (j = 0; j < tmp[0].length; j++) {
                                    ga.props[tmp[0][j]] = data[i++];
                                }
                            }
                            // Tested after props are restored, so the saved props decide it; such
                            // a unit leaves enemies and its states are not restored.
                            if (ga.hasFlag(256)) {
                                enemies[value] = null;
                                break;
                            }
                            if (tmp[1] != null) {
                                for (j = 0; j < tmp[1].length; j++) {
                                    ga.states[tmp[1][j]] = data[i++];
                                }
                            }
                        }
                        continue;
                    case 1:
                        // Packet 1 packs two 12-bit coordinates. For value 20487 = 5*4096 + 7 that
                        // gives 5 and 7. data[0] and data[1] supply the first and last setCell
                        // arguments.
                        GameMap.setCell((byte) data[0], value >> 12 & 4095, value & 4095, (byte) data[1]);
                        continue;
                }

            }
        }
    }

    /**
     * An unknown name writes nothing and returns null. Each branch's field order is the layout
     * that the matching branch of deserializeRecord reads back.
     */
    private static byte[] serializeRecord(String name, int which, ByteArrayOutputStream bos, DataOutputStream dos) throws Exception {
        PlayerCharacter curHero = hero;
        byte[] data = null;
        int i = 0;
        if (name.equals("WULIN2_V1.0.0_RMS_GAME")) {
            System.out.println("-------write DB_NAME_GAME--------");
            dos.writeInt(gameMode);
            dos.writeInt(currentLevel);
            GameUtil.writeShorts(curHero.states, dos);
            GameUtil.writeShorts(curHero.props, dos);
            GameUtil.writeInts(curHero.statValues, dos);
            dos.writeInt(curHero.experience);
            GameUtil.writeInts(curHero.extraStats, dos);
            // The loop count comes from the array length, not from the stream, so loading relies
            // on a new PlayerCharacter having arrays of the same length.
            for (i = 0; i < curHero.slotEnabled.length; i++) {
                dos.writeBoolean(curHero.slotEnabled[i]);
                dos.writeInt(curHero.slotValues[i]);
                dos.writeShort(curHero.slotIds[i]);
            }
            Item e = null;
            String key = null;
            // Entry count first, then for each entry: key, name, count, attrs, bonuses, level.
            dos.writeInt(curHero.equipList.size());
            Enumeration e2 = curHero.equipList.keys();
            while (e2.hasMoreElements()) {
                key = String.valueOf(e2.nextElement());
                dos.writeUTF(key);
                System.out.println("curHero.hsEquipList->key=" + key);
                e = (Item) curHero.equipList.get(key);
                dos.writeUTF(e.name);
                dos.writeShort(e.count);
                GameUtil.writeShorts(e.attrs, dos);
                GameUtil.writeShorts(e.bonuses, dos);
                dos.writeShort(e.level);
            }
            GameUtil.writeInts(curHero.itemCounts, dos);
            GameUtil.writeInts(curHero.itemStates, dos);
            GameUtil.writeRegistry(Item.registry, dos);
            GameUtil.writeShorts(flagArray, dos);
            GameUtil.writeShorts(counters, dos);
            GameUtil.writeShorts(counterValues, dos);
            // Runs before levelCache is written so the current level's units are included
            // alongside snapshots kept from other levels.
            snapshotUnits(currentLevel);

            dos.writeInt(levelCache.size());
            Enumeration enums = levelCache.keys();
            while (enums.hasMoreElements()) {
                String k_2 = (String) enums.nextElement();
                dos.writeUTF(k_2);
                GameUtil.writeShorts((short[]) levelCache.get(k_2), dos);
            }

            if (controlledUnit == null) {
                dos.writeBoolean(true);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeShort(hp);
            dos.writeShort(mp);
            System.out.println("-------write end--------");

            data = bos.toByteArray();
            // which is 1-based, so which 1 fills flagBytes[0]. Exactly the row's length is copied,
            // so a serialized save shorter than the row throws, and nothing reaches the store.
            System.arraycopy(data, 0, flagBytes[which - 1], 0, flagBytes[which - 1].length);//保存到内存中
        } else if (name.equals("WULIN2_V1.0.0_RMS_CONFIG")) {
            // Item entries follow with no entry count and no item counts. deserializeRecord reads
            // only musicOn from this record.
            dos.writeBoolean(musicOn);
            dos.writeBoolean(assetsLoaded);
            Item e = null;
            String key = null;
            Enumeration enums = cache.keys();
            while (enums.hasMoreElements()) {
                key = String.valueOf(enums.nextElement());
                dos.writeUTF(key);
                System.out.println("hsPassGetGoods->key=" + key);
                e = (Item) cache.get(key);
                dos.writeUTF(e.name);
                GameUtil.writeShorts(e.attrs, dos);
                GameUtil.writeShorts(e.bonuses, dos);
                dos.writeShort(e.level);
            }
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_PASS_GAME")) {
            // Unlike CONFIG, writes the entry count and each item's count, which lets
            // deserializeRecord rebuild the cache.
            dos.writeBoolean(assetsLoaded);
            Item e = null;
            String key = null;
            dos.writeInt(cache.size());
            Enumeration enums = cache.keys();
            while (enums.hasMoreElements()) {
                key = String.valueOf(enums.nextElement());
                dos.writeUTF(key);
                e = (Item) cache.get(key);
                dos.writeUTF(e.name);
                dos.writeShort(e.count);
                GameUtil.writeShorts(e.attrs, dos);
                GameUtil.writeShorts(e.bonuses, dos);
                dos.writeShort(e.level);
            }
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_JOIN")) {

            // Uses the GAME hero layout without gameMode, level or the slot arrays, and adds
            // joinStates after extraStats. No level snapshots or hp/mp follow.
            GameUtil.writeShorts(curHero.states, dos);
            GameUtil.writeShorts(curHero.props, dos);
            GameUtil.writeInts(curHero.statValues, dos);
            dos.writeInt(curHero.experience);
            GameUtil.writeInts(curHero.extraStats, dos);
            GameUtil.writeShorts(curHero.joinStates, dos);
            Item e = null;
            String key = null;
            dos.writeInt(curHero.equipList.size());
            Enumeration e2 = curHero.equipList.keys();
            while (e2.hasMoreElements()) {
                key = String.valueOf(e2.nextElement());
                dos.writeUTF(key);
                System.out.println("curHero.hsEquipList->key=" + key);
                e = (Item) curHero.equipList.get(key);
                dos.writeUTF(e.name);
                dos.writeShort(e.count);
                GameUtil.writeShorts(e.attrs, dos);
                GameUtil.writeShorts(e.bonuses, dos);
                dos.writeShort(e.level);
            }
            GameUtil.writeInts(curHero.itemCounts, dos);
            GameUtil.writeInts(curHero.itemStates, dos);
            GameUtil.writeRegistry(Item.registry, dos);
            GameUtil.writeShorts(flagArray, dos);
            GameUtil.writeShorts(counters, dos);
            GameUtil.writeShorts(counterValues, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_CHALLENGE")) {
            GameUtil.writeInts(challengeFlags, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_MARK_LIST")) {
            GameUtil.writeIntMatrix(markList, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_SUPER_VARIABLE")) {
            GameUtil.writeShorts(poolD, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_SHOP_INFO")) {
            // Seven ints, three booleans, then three ints; deserializeRecord reads this layout by
            // position into its own field list.
            dos.writeInt(hero.getGold());
            dos.writeInt(hero.states[0]);
            dos.writeInt(hero.states[25]);
            dos.writeInt(cursorTargetY);
            dos.writeInt(animSpeed);
            dos.writeInt(hero.itemCounts[1]);
            dos.writeInt(hero.itemCounts[7]);
            dos.writeBoolean(shopSoldOut);
            dos.writeBoolean(inputLocked);
            dos.writeBoolean(restartFlag);
            dos.writeInt(hudAlpha);
            dos.writeInt(mapIndexB);
            dos.writeInt(mapIndexC);
            data = bos.toByteArray();
        }
        return data;
    }
    private static boolean deserializeRecord(String name,int flag,DataInputStream dis) throws Exception {
        // Assigns fields in the order serializeRecord wrote them. A stream that ends early raises
        // EOFException, which loadRecord catches. Returns true for every name, including unknown
        // ones that read nothing.
        int i = 0;
        PlayerCharacter curHero = mainHero;

        if (name.equals("WULIN2_V1.0.0_RMS_GAME")) {
            System.out.println("-------read DB_NAME_GAME--------");
            gameMode = dis.readInt();
            previousLevel = -1;
            currentLevel = dis.readInt();

            // The equipment entries go into this fresh object's equipList, so no earlier items
            // carry over.
            mainHero = new PlayerCharacter();
            curHero = mainHero;
            curHero.states = GameUtil.readShorts(dis);
            curHero.props = GameUtil.readShorts(dis);
            curHero.statValues = GameUtil.readInts(dis);
            curHero.experience = dis.readInt();
            curHero.extraStats = GameUtil.readInts(dis);
            for (i = 0; i < curHero.slotEnabled.length; i++) {
                curHero.slotEnabled[i] = dis.readBoolean();
                curHero.slotValues[i] = dis.readInt();
                curHero.slotIds[i] = dis.readShort();
            }
            i = dis.readInt();
            Item e = null;
            String key = null;
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                e = new Item();
                e.name = dis.readUTF();
                e.count = dis.readShort();
                e.attrs = GameUtil.readShorts(dis);
                e.bonuses = GameUtil.readShorts(dis);
                e.level = dis.readShort();
                curHero.equipList.put(key, e);
            }
            curHero.itemCounts = GameUtil.readInts(dis);
            curHero.itemStates = GameUtil.readInts(dis);
            Item.registry = GameUtil.readRegistry(dis);
            flagArray = GameUtil.readShorts(dis);
            counters = GameUtil.readShorts(dis);
            counterValues = GameUtil.readShorts(dis);

            // Existing snapshots are dropped first, so the cache holds exactly the saved entries.
            levelCache.clear();
            int j = dis.readInt();
            String k_2 = null;
            for (i = 0; i < j; i++) {
                k_2 = dis.readUTF();
                levelCache.put(k_2, GameUtil.readShorts(dis));
            }
            pendingSync = dis.readBoolean();
            hp = dis.readShort();
            mp = dis.readShort();
            System.out.println("-------read end--------");
        } else if (name.equals("WULIN2_V1.0.0_RMS_CONFIG")) {
            musicOn = dis.readBoolean();
        } else if (name.equals("WULIN2_V1.0.0_RMS_PASS_GAME")) {
            // Adds to cache without clearing it. Keys absent from the record keep their current
            // items, and matching keys are replaced.
            assetsLoaded = dis.readBoolean();
            String key = null;
            Item e = null;
            i = dis.readInt();
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                e = new Item();
                e.name = dis.readUTF();
                e.count = dis.readShort();
                e.attrs = GameUtil.readShorts(dis);
                e.bonuses = GameUtil.readShorts(dis);
                e.level = dis.readShort();
                cache.put(key, e);
            }
        } else if (name.equals("WULIN2_V1.0.0_RMS_JOIN")) {
            // Like GAME, builds a fresh PlayerCharacter into mainHero. It leaves the slot arrays
            // at their defaults and touches neither level state nor levelCache.
            curHero = new PlayerCharacter();
            mainHero = curHero;
            curHero.states = GameUtil.readShorts(dis);
            curHero.props = GameUtil.readShorts(dis);
            curHero.statValues = GameUtil.readInts(dis);
            curHero.experience = dis.readInt();
            curHero.extraStats = GameUtil.readInts(dis);
            curHero.joinStates = GameUtil.readShorts(dis);
            Item e = null;
            String key = null;
            i = dis.readInt();
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                e = new Item();
                e.name = dis.readUTF();
                e.count = dis.readShort();
                e.attrs = GameUtil.readShorts(dis);
                e.bonuses = GameUtil.readShorts(dis);
                e.level = dis.readShort();
                curHero.equipList.put(key, e);
            }
            curHero.itemCounts = GameUtil.readInts(dis);
            curHero.itemStates = GameUtil.readInts(dis);
            Item.registry = GameUtil.readRegistry(dis);
            flagArray = GameUtil.readShorts(dis);
            counters = GameUtil.readShorts(dis);
            counterValues = GameUtil.readShorts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_CHALLENGE")) {
            challengeFlags = GameUtil.readInts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_MARK_LIST")) {
            markList = GameUtil.readIntMatrix(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_SUPER_VARIABLE")) {
            poolD = GameUtil.readShorts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_SHOP_INFO")) {
            // Set whenever this record loads, before any field is read.
            bgmPlaying = true;
            lastMusic = dis.readInt();
            animTick2 = dis.readInt();
            alphaStep = dis.readInt();
            cursorTargetY = dis.readInt();
            animSpeed = dis.readInt();
            fadeStep = dis.readInt();
            hudHeight = dis.readInt();
            shopSoldOut = dis.readBoolean();
            inputLocked = dis.readBoolean();
            restartFlag = dis.readBoolean();
            hudAlpha = dis.readInt();
            mapIndexB = dis.readInt();
            mapIndexC = dis.readInt();
        }


        return true;
    }



    /**
     * 读取Record
     *
     * @return boolean[]
     */
    public final static boolean[] loadAllRecords() {
        // Probes records 1 and 2 of the GAME store, and a non-null result marks that slot and
        // caches flagBytes[i].length bytes. The caller receives the static flags array itself.
        byte[] data = null;
        if ((data = loadRecord2("WULIN2_V1.0.0_RMS_GAME",1)) != null) {
            flags[0] = true;
            System.arraycopy(data, 0, flagBytes[0], 0, flagBytes[0].length);
        }
        if ((data = loadRecord2("WULIN2_V1.0.0_RMS_GAME",2)) != null) {
            flags[1] = true;
            System.arraycopy(data, 0, flagBytes[1], 0, flagBytes[1].length);
        }
        return flags;
    }

    /**
     * 保存Record
     *
     * @param name String
     * @param which int
     * @return boolean
     */
    public final static boolean saveRecord(String name,int which) {
        // Returns false only when serialization or closing throws; the boolean from
        // writeRecordStore is not examined.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            writeRecordStore(name, which,  serializeRecord(name,which,bos,dos));
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 讀取Record
     *
     * @param name String
     * @param flag int
     * @return boolean
     */
    public final static boolean loadRecord(String name,int flag) {
        try {
            // A read that throws partway leaves every field assigned before the failure in place.
            byte[] data = loadRecord2(name, flag);
            if (data == null) return false;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            deserializeRecord(name,flag,dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    private final static boolean writeRecordStore(String name, int which, byte[] data) {
        try {
            // MIDP record IDs start at 1 and are issued in sequence. So padding with one-byte
            // records until there are `which` records makes ID `which` exist, as long as no record
            // was ever deleted from the store.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs == null) return false;
            while (rs.getNumRecords() < which) { // 不知道指定对象是否存在，所以要补齐
                rs.addRecord(new byte[]{0}, 0, 1);
            }
            // A null data, which serializeRecord returns for an unknown name, throws here, and the
            // method returns false.
            rs.setRecord(which, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
