/*
 * Holds the game's shared state as static fields on a full-screen canvas that also runs as its own
 * thread. The constructor marks the context running, puts the previous, next and current scene at
 * -2, calls loadConfig, Resources.init and setScene(0), and reads payment settings from application
 * properties. Only then does it start the thread, so the thread sees those fields already filled.
 * Purchases go through isInRange, which turns an item id into a two-digit code with paymentCode
 * and calls PayPlatform with the configured app id, channel and item. Sounds are created on first
 * use by loadSounds, and openScreen moves to scene 18.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import uc.payment.PayPlatform;

/**
 * Every field is static, so all instances and the started thread share one copy of this state.
 */
final public class GameContext extends Canvas implements Runnable {
	/**
	 * Target length of one frame in milliseconds; at 70 the loop runs about 14 frames per second.
	 */
	public static long frameDelay = 70;
	/**
	 * Starting value only; loadScene overwrites it with a short read from the scene header.
	 */
	public static long sceneMode = 70;
	/**
	 * Counts paint calls and goes back to zero once more than a second has passed since secondStartTime,
	 * so it holds the frames drawn in the current second.
	 */
	public static int framesThisSecond;
	public static long secondStartTime;
	public static boolean paused = false;
	/** Number of levels (length of {@link #sceneOffsets} minus one and half of {@link #animationMasks}). */
	public static byte levelCount;
	/**
	 * Byte offsets into scenes.bin, one per level plus one more; loadScene skips to
	 * sceneOffsets[level].
	 */
	public static int[] sceneOffsets;
	/**
	 * Number of animation slots; it sizes Actor.animations, and slot i maps to a bit in one of a
	 * level's two 64-bit masks.
	 */
	public static byte animationCount;
	/**
	 * Number of entries in the three parallel tables typeSheets, typeDepth and typeFlags.
	 */
	public static byte typeCount;
	/**
	 * Two longs per level; animation i below 64 is marked by bit 63-i of the first long, otherwise
	 * by bit 63-(i-64) of the second.
	 */
	public static long[] animationMasks;
	/** Animation sheet index per actor type, an index into Actor.animations. */
	public static byte typeSheets[];
	public static byte[] typeDepth;
	/**
	 * Flag bits per actor type: 1 can be hit, 2 may come back after falling, 16 is left out of the
	 * depth buckets of rebuildDepthBuckets.
	 */
	public static byte[] typeFlags;
	/** String table 0, read once; getString looks ids up here first. */
	public static String[] sharedStrings;
	/** The current level's string table; getString's ids past sharedStrings index it. */
	public static String[] levelStrings;
	/**
	 * First short of the scene header; loadScene also passes it to loadStrings as the string table
	 * index.
	 */
	public static short levelStringTable;
	/**
	 * Number of actor records in the scene; loadScene adds 20 after reading them.
	 */
	private static short actorCount;
	/** Per actor slot, the computeTileMask of its collision box. */
	public static long[] tileMasks;
	/**
	 * Holds a single slot at class load; anything that needs more slots must put in a larger
	 * array.
	 * Has one slot; enterLoadedLevel() and releaseResources() loop with idx < 1, so these arrays need at
	 * least one element.
	 */
	public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];
	/**
	 * Indexed in step with characterSlots; each slot's scene record is passed to loadData, which
	 * keeps it as the actor's attributes, when the slot is rebuilt.
	 */
	public static short[][] heroRecords = new short[1][];
	// 英雄
	public static PlayerCharacter hero;
	/**
	 * Set to the scene's record count, which is the index of the first of the 20 slots added at
	 * run time, and then by findFreeSlot to the slot it returns.
	 */
	public static short lastFreeSlot;
	/**
	 * rebuildDepthBuckets reaches these through visibleIds, and levelCache keys reach them by the unit
	 * index packed into the key. Null entries are skipped, and restoreUnitSnapshots nulls out
	 * units that come back with flag 256.
	 */
	public static Actor[] sceneActors;
	/**
	 * Number of leading visibleIds entries that rebuildDepthBuckets walks; it must stay at or below 120,
	 * the length of visibleIds.
	 */
	public static short visibleCount;
	/**
	 * 120 shorts, written as 60 * 2; 60 is also scriptFlags's length.
	 * The first visibleCount entries are indices into sceneActors, and they are the actors that
	 * updateWalkingActors visits.
	 */
	public static short[] visibleIds = new short[60 * 2];
	public static short nearbyCount;
	/**
	 * 120 shorts, written as 24 * 5; 24 is also the length of counters and counterOrigins.
	 * Ids of actors inside the near rectangle, nearbyCount of them valid, also capped at 120.
	 */
	public static short[] nearbyIds = new short[24 * 5];
	/**
	 * Number of entries in pendingIds that processPending checks against visibleIds; nothing sets
	 * it, so it stays 0.
	 */
	private static int pendingCount;
	private static short[] pendingIds = new short[24 * 5];
	public static boolean running;
	public static byte previousScene;
	/**
	 * Scene that paint runs; setScene changes it last, after the exit and entry hooks.
	 * renderObjects stops drawing and remembers its position as soon as this equals 8.
	 */
	public static byte currentScene;
	public static byte nextScene;
	/**
	 * Shared counter: updateDigitGame counts it down from 15 to switch to the result phase, and
	 * paintChase cycles it to flash the bar.
	 */
	public static int sceneTimer;
	public static int previousLevel;
	// Id of the level being played; indexes mapNames and relatedLevels.
	public static int currentLevel;
	public static int screenFlags;
	public static Image bgImage;
	public static Image bgImage2;
	public static Image splashImage;
	// 音乐声音开关（播放音乐-true）
	public static boolean musicOn;
	public static boolean sceneLocksAttack;
	public static boolean sceneLocksJump;
	public static Player sounds[];
	/**
	 * The order here fixes the order of sounds: sounds[i] is created from soundFileNames[i], so
	 * reordering names changes which Player each index plays.
	 * Sound effect resource names.
	 */
	public static final String[] soundFileNames = { "attack.amr", "step.amr", "bedefence.amr", "jump.amr",
			"fallwater.amr", "run.amr", "hit.amr" };
	/** Current background music player, or {@code null}. */
	public static Player music;
	public static Player soundOnPlayer;
	/**
	 * Starts at -1, which is outside the index range of both file-name arrays.
	 * -1 means no track. checkPauseResume indexes musicFileNames with this value, so it must be
	 * valid before music is resumed. In currentMusicLoops, 0 means play once, a positive value
	 * means loop, and a negative value means nothing is restarted on resume.
	 */
	public static int currentMusicIndex = -1;
	/** Play setting of the current music track: 0 plays it plainly, above 0 is passed on to the player. */
	public static int currentMusicLoops = -1;
	public static final String[] musicFileNames = { "start.mid", "start1.mid", "battle1.mid", "battle2.mid",
			"defeat1.mid", "kongju.mid", "fail.mid", "environs.mid", "hole.mid", "hole2.mid", "suzhou.mid",
			"village1.mid", "village2.mid", "xiyu.mid", "shaolin.mid", "end.mid", "gao.mid", "soundon.mid" };
	public static int playTime;
	public static boolean assetsLoaded;
	public static Hashtable passGameItems = new Hashtable();
	public static byte difficulty;
	/**
	 * Mini map setting, toggled by pause menu entry 2; GameScreens slides the map panel in while it
	 * is set.
	 */
	public static boolean miniMapOn;
	/** On/off state shown for pause menu entry 2. */
	public static boolean miniMapLabelOn;
	public static int miniMapOffsetX;
	public static int miniMapOffsetY;
	public static String payAppId;
	public static String payChannel;
	public static String payItem;
	/**
	 * Starts at 20, but readPayConfig in the constructor overwrites it with the number in UC_ID
	 * characters 9 to 11.
	 */
	public static int menuCursor = 20;
	public static boolean menuOpen = false;
	public static int lastKey = 2;
	public static int repeatCount = -1;
	public static boolean soundMuted = false;
	/**
	 * Set to true only when the EnableCheats application property is exactly "true"; readPayConfig
	 * never sets it back to false.
	 */
	public static boolean cheatsOn = false;
	public static int fadeLevel = 1;
	public static boolean fadeActive = false;
	public static int cursorStep;
	public static boolean shopInfoPending = false;
	public static int animSpeed = 1;
	public static int cursorTargetY = 1;
	public static boolean shopSoldOut = false;
	public static boolean inputLocked = false;
	public static boolean restartFlag = false;
	public static int savedGold = -1;
	public static int savedLevel = -1;
	public static int savedSkillPoints = -1;
	public static int savedItemCount1 = -1;
	public static int savedItemCount7 = -1;
	public static int hudAlpha = 0;
	public static int mapIndexB = 0;
	public static int mapIndexC = 0;
	public static String aboutText;
	public static String helpText;
	public static String moreGamesUrl;
	static boolean hiddenInMenu = false;
	static boolean wasHidden = false;
	/**
	 * Set when music that was playing is stopped by hideNotify, the pause menu, the status screen
	 * or the shop; checkPauseResume restarts the music only if it is still true.
	 */
	static boolean musicPaused;
	private static int entryX;
	private static int entryY;
	private static int entryDirection;
	/**
	 * Set once the sound prompt of the intro has been answered. changeLevel also stores its
	 * resumeScript choice here, which enterLoadedLevel reads to go back to the script scene.
	 */
	private static boolean soundAnswered;
	/** Set once the intro curtain has finished opening. */
	private static boolean curtainOpen;
	private static boolean endingFadingIn;
	/** Game icon shown on the intro and loading screens. */
	private static Image iconImage;
	/** Left edge of the intro curtain. */
	private static int curtainX;
	/** Top edge of the intro curtain. */
	private static int curtainY;
	/** Current colour of the intro text. */
	private static int introTextColor;
	/** Colour the intro text is fading towards. */
	private static int introTargetColor;
	/** Index of the intro line being shown. */
	private static int introLineIndex;
	/** Intro story lines. */
	private static final String[] introLines = {
			"天杀是江湖上最神秘的一个杀手组织。",
			"他们以极高的代价去为别人杀人。",
			"近几年来，已经连续刺死众多知名武林人士。",
			"一时间，江湖上又掀起了一阵血雨腥风。",
			".......", };
	/**
	 * How enterLoadedLevel() sets up the hero once loading ends: 0 new game, 1 saved game, 2 change
	 * of level, 4 challenge mode. Value 4 also makes the loading screen announce challenge mode.
	 */
	public static byte levelEntryMode;
	/** Level names indexed by level id. */
	public static final String[] mapNames = { "河畔", "渔村", "西山", "杭州", "杭州别院", "杭州郊外", "民居", "金香玉宅", "落沙酒店",
			"杂货店", "醉仙楼", "华山山脚", "华山山腰", "华山派", "柴房", "华山后山", "后山山洞一层", "后山山洞二层", "落沙村", "海盗巢穴一层", "海盗巢穴三层",
			"销金岛", "洞窟密道一层", "洞窟密道二层", "洞窟大厅", "水下密道前段", "水下密道后段", "海盗巢穴二层", "死亡皇后岛" };
	/**
	 * Has 29 rows, one per mapNames entry. Each row lists the map indices grouped with that map
	 * and always includes the map itself. For example, rows 3, 6, 9 and 10 all hold {3, 6, 9, 10},
	 * and rows 8 and 18 both hold {8, 18}.
	 * For each level, the level indices whose animationMasks pairs are ORed together to form that
	 * level's animation set.
	 */
	public static final byte[][] relatedLevels = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 3, 6, 9, 10 }, { 4, 7 },
			{ 5 }, { 3, 6, 9, 10 }, { 4, 7 }, { 8, 18 }, { 3, 6, 9, 10 }, { 3, 6, 9, 10 }, { 11, 12 }, { 11, 12 },
			{ 13, 14, 15 }, { 13, 14, 15 }, { 13, 14, 15 }, { 16, 17 }, { 16, 17 }, { 8, 18 }, { 19, 20, 27 },
			{ 19, 20, 27 }, { 21 }, { 22, 23, 24 }, { 22, 23, 24 }, { 22, 23, 24 }, { 25, 26 }, { 25, 26 },
			{ 19, 20, 27 }, { 28 } };
	/** Loading screen variant: 1 draws the full loading screen. */
	private static byte loadType;
	/**
	 * Set to 0 whenever a full loading screen is chosen.
	 */
	private static int lastCursor;
	/** Blink toggle of the 0-key hint on the gameplay screen. */
	private static boolean hintBlinkOn = false;
	/**
	 * Has ten pairs, matching the ten entries of challengeHeroNames and challengeUnlocked; only the first pair
	 * starts with -1.
	 * Challenge entries; column 0 is the hero type.
	 */
	private static final int[][] challengeConfig = { { -1, 5 }, { 0, 6 }, { 1, 9 }, { 2, 11 }, { 3, 12 }, { 4, 7 },
			{ 5, 8 }, { 6, 14 }, { 8, 16 }, { 7, 15 } };
	public static final String[] challengeHeroNames = { "聂凡", "小强", "令狐虫", "斗笠男", "屎天王", "佑佑木大次郎", "小黑", "清风", "服部整藏", "高傲" };
	/**
	 * Only entry 0 starts at 1; the other nine entries start at 0.
	 * Per challenge entry: 1 lets the player start it.
	 */
	public static int[] challengeUnlocked = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Pause menu entries. */
	public static final String[] pauseMenuItems = { "继续游戏", "声音", "小地图", "帮助", "返回主菜单", };
	/** Selected pause menu entry. */
	public static int pauseMenuIndex;
	/** Challenge list is shown. */
	private static boolean challengeListOpen;
	/** Start confirmation of the selected challenge is shown. */
	private static boolean challengeConfirmOpen;
	/** Whether the pause/options overlay is open. */
	public static boolean pauseMenuOpen;
	/** Notice for a challenge that may not be started is shown. */
	private static boolean challengeLockedOpen;
	/** Opening screen of challenge mode is shown. */
	private static boolean challengeIntroOpen;
	/** Waiting for the next wave. */
	private static boolean betweenWaves;
	/** Selected challenge entry. */
	private static int challengeIndex;
	/** Frames left until the next wave starts. */
	private static long nextWaveDelay;
	/** Actor count at the start of the challenge. */
	private static int waveSize;
	/** Actor count of the current frame. */
	private static int liveActorCount;
	/** Waves cleared. */
	private static int wavesCleared;
	/**
	 * Has nine entries, the same count as the rows of challengeStats.
	 * Stat slots filled from {@link #challengeStats}.
	 */
	private static final int[] challengeStatSlots = { 5, 8, 9, 30, 2, 18, 12, 13, 14 };
	/**
	 * Nine rows of nine shorts each; in every row, exactly one of the last three columns is 50 and
	 * the other two are 0.
	 * Stat values per challenge entry (entry 0 has none).
	 */
	public static final short[][] challengeStats = { { 2500, 500, 250, 5, 5, 2, 0, 0, 50 },
			{ 3000, 550, 200, 5, 6, 2, 50, 0, 0 }, { 3500, 600, 250, 5, 6, 2, 0, 50, 0 },
			{ 4500, 800, 300, 5, 4, 3, 0, 0, 50 }, { 4000, 650, 300, 5, 6, 3, 50, 0, 0 },
			{ 3000, 600, 250, 8, 10, 3, 0, 50, 0 }, { 5000, 850, 450, 8, 6, 3, 0, 0, 50 },
			{ 6000, 900, 500, 8, 12, 3, 0, 50, 0 }, { 7000, 1000, 550, 10, 8, 3, 50, 0, 0 }, };
	/** Help screen is open from the pause menu. */
	public static boolean helpOpen = false;
	/** Challenge score. */
	private static int markKills;
	/** Frames played in the challenge. */
	private static int markTicks;
	private static int markRank;
	private static int[][] markList = new int[10][3];
	private static boolean attackFlag;
	private static boolean defendFlag;
	// Cycled 0 to 3 by the fighter's 0 key in challenge mode (TypedActor), with the pair of switches
	// each step sets.
	public static int modeIndex;
	public static boolean modeA, modeB;
	private static final String[] deathBannerLines = { "胜败乃兵家常事", "大侠请重新来过", };
	private static int bannerHeight;
	private static int bannerFullHeight;
	private static final String[] endingLines = { "虽然揭露了高傲的阴谋", "但幕后的黑手仍然没有出现", "聂凡不知道", "他即将被卷入一个更大的阴谋之中", "......", };
	private static int endingLineIndex;
	private static int endingLineColor;
	private static int endingHoldTimer;
	/**
	 * Colors are 24-bit RGB values with no alpha byte.
	 * The colour, font and expression tables are indexed by a text sign's value in drawDialogText,
	 * where a value of -1 selects the default instead.
	 */
	private static final int[] colorTable = { 0xFFFFFF, 0x00FF33, 0x00CCFF, 0xCC9900, 0xFFCC00, 0xFAFD02 };
	/**
	 * Built when the class loads from FontSet's static fonts, so FontSet must already give
	 * non-null fonts at that point.
	 */
	private static final Font[] fontTable = new Font[] { FontSet.large, FontSet.medium, FontSet.small };
	private static final int[] expressionTable = new int[] { 0, 1, 2 };
	private static short dialogMode;
	private static short talkTargetId;
	private static short portraitBox;
	private static short portraitFrame;
	private static short dialogTextId;
	public static Actor speaker;
	private static String dialogText;
	private static int dialogSignCount;
	/**
	 * Flat triples of (character index, sign type, sign value), with dialogSignCount triples in
	 * use.
	 */
	private static short[] textSigns;
	/**
	 * Colour the current dialog page starts drawing with.
	 */
	private static int pageColor;
	/**
	 * Colour still in effect after the last page was drawn; updateDialogInput copies it into
	 * pageColor so the next page continues in that colour.
	 */
	private static int pageEndColor;
	/**
	 * pageStart and pageEnd bound the characters of dialogText drawn on the current
	 * page.
	 */
	private static int pageStart;
	private static int pageEnd;
	/**
	 * Each row is read at indices 1 to 4 as x, y, width and height.
	 */
	private static int[][] dialogRects;
	private static int idleTicks;
	private static int choiceCount;
	private static int choiceIndex;
	/**
	 * Option n is the text between offsets n and n+1, so the array needs choiceCount + 1 entries.
	 */
	private static int[] choiceOffsets;
	private static boolean choiceZeroAllowed;
	/**
	 * Created lazily, sized by the frame count of the first animation drawn, and then filled per
	 * frame.
	 */
	private static short[][] frameOffsets;
	private static byte shopMode;
	/**
	 * Target that updateCameraPan walks panX/panY toward.
	 */
	private static int panTargetX;
	private static int panTargetY;
	private static int panX;
	private static int panY;
	private static int letterboxHeight;
	private static int fadeAlpha;
	/**
	 * Amount fadeAlpha changes per tick, computed by startFade.
	 */
	private static int fadeAlphaStep;
	private static int shakeAmplitude = 5;
	private static int shakeFrames = 0;
	private static boolean shakeBack = false;
	/** While set, drawWorld draws the sprites listed in highlightIds over the dark overlay. */
	public static boolean highlightOn;
	public static int[] highlightIds;
	/**
	 * While positive, updateScriptScene counts it down instead of running the script.
	 */
	private static int scriptPauseTicks;
	/**
	 * Has eleven rows, and each row holds one value per argument. The first five rows hold a
	 * single 0, and the others use widths of 1 or 2.
	 */
	// 条件指令各操作数的字节长度
	private static final byte[][] conditionArgSizes = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 1, 2 }, { 2, 1, 2 },
			{ 2, 1, 2 }, { 2, 1, 2 }, { 2 }, { 1, 1 } };
	/**
	 * Has 27 rows with one value per argument, each 1 or 2. Row lengths range from one entry to
	 * five, for example {1, 2, 1, 2, 2}.
	 */
	// byte width of each argument, indexed by opcode and argument position
	private static final byte[][] commandArgSizes = { { 2, 1, 1 }, { 2, 2, 2, 1 }, { 1, 2, 2, 1 }, { 2, 2, 2, 1 },
			{ 2 }, { 2, 1 }, { 2, 2, 1 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 }, { 2, 2, 1, 2 },
			{ 2, 2, 1 }, { 2, 1 }, { 1 }, { 2, 1, 2 }, { 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 },
			{ 1, 2 }, { 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 } };
	/**
	 * Script flag store; condition 8 and effect 16 route indices 30 to 39 to globalFlags instead, so
	 * those slots here are never read or written by the script paths shown.
	 */
	public static short[] scriptFlags = new short[60];
	// 计数器数组
	public static short[] counters = new short[24];
	public static short[] counterOrigins = new short[24];
	/**
	 * Ten extra flag slots addressed by script flag indices 30 to 39, for example flag 32 maps to
	 * globalFlags[2]. They are kept across games in the SUPER_VARIABLE record.
	 */
	public static short[] globalFlags = new short[10];
	/**
	 * Script block ids below this count index sharedTriggers and sharedScripts; higher ids index
	 * levelTriggers and levelScripts after subtracting it.
	 */
	private static short blockCount;
	/**
	 * Trigger lists (sharedTriggers) and scripts (sharedScripts) of script table 0, read once;
	 * levelTriggers and levelScripts hold the current level's table. unloadLevel sets all four to
	 * null.
	 */
	private static byte[][][] sharedTriggers;
	private static byte[][][] sharedScripts;
	/**
	 * Dialog table 0, with its texts and sign lists as parallel arrays; levelDialogTexts and
	 * levelDialogSigns hold the current level's table.
	 */
	private static String[] sharedDialogTexts;
	private static short[][] sharedDialogSigns;
	private static byte[][][] levelTriggers;
	private static byte[][][] levelScripts;
	/**
	 * Each entry is trimmed and parsed as an integer by condition 9, so a non-numeric entry makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static String[] levelDialogTexts;
	private static short[][] levelDialogSigns;
	/**
	 * Script bytes being scanned and the read position in them, shared by scanScripts and
	 * readScriptArg.
	 */
	private static byte[] scanBytes;
	private static int scanPos;
	// Scene set again when the running script ends; effect 14 may choose another.
	private static byte returnScene;
	/**
	 * Actor whose script is running; setCounter reads its props[1], so it must be set whenever a
	 * counter is set to 1.
	 */
	private static Actor scriptActor;
	// 脚本字节缓冲数组
	private static byte[] effectList;
	/**
	 * Parallel queues: updateScriptScene removes the same index from both, so they must stay the same
	 * length.
	 */
	private static Vector waitingActionIds = new Vector();
	// Actors whose queued action the running script waits on.
	private static Vector waitingActors = new Vector();
	/**
	 * Number of effects already started. It is compared with effectTotal to detect the end and
	 * survives a suspended runScript call.
	 */
	private static int effectsStarted;
	/**
	 * Read position in the effect list. It starts at 1 after startScript has consumed the count
	 * byte.
	 */
	private static int effectPos;
	/**
	 * Total effect count taken from the first byte of the effect list, so one list holds at most
	 * 127 effects.
	 */
	private static int effectTotal;
	/** Loading progress reached by the loader thread. */
	private static int loadProgress;
	/** Loading progress shown on the bar. */
	private static int shownProgress;
	static byte[][] chunkHeaders;
	static byte[][] chunkBodies;
	/**
	 * Passed to TileMap.scroll right after updateFocusView when effect 2 moves the hero within
	 * the current level.
	 */
	public static int cameraX;
	public static int cameraY;
	public static short[] viewRect = new short[4];
	public static short[] cullRect = new short[4];
	public static short[] nearRect = new short[4];
	public static Actor focusActor;
	/**
	 * Loaded from the boolean the GAME record writes, which is true when focusActor was null
	 * at save time.
	 */
	public static boolean savedWithoutFocus = false;
	public static short savedFocusX;
	public static short savedFocusY;
	/**
	 * Index into sceneActors, or -1 for none; a valid index lacking flag 256 makes that enemy the
	 * focus when a challenge starts.
	 */
	public static short startFocusIndex;
	/**
	 * Both are reset to -1 per scene; renderObjects draws in linked mode only when both are at
	 * least 0.
	 */
	public static int activeGroup;
	public static int tourStep;
	public static int tourReturnScene;
	/**
	 * Number of groups read by readGroups, and the loop bound for findGroup.
	 */
	public static int groupCount;
	public static short[] groupIds;
	public static byte[] groupSizes;
	public static short[][] groupMembers;
	public static byte[][][] groupData;
	public static Actor activeTile;
	/**
	 * Gates the revival of inactive scene actors in cullObjects.
	 */
	private static boolean reviveEnabled = false;
	/** Index into visibleIds where renderObjects stopped when the scene switched to 8, or -1. */
	private static int resumeIndex = -1;
	/**
	 * Maps the decimal string of a packKey value to a short array. Every use dereferences it
	 * without a null check, so it must be set before any GAME save or load.
	 */
	private static Hashtable levelCache = new Hashtable();
	/**
	 * In-memory copies of the two GAME save slots, indexed by slot number minus one. Copies always
	 * fill the whole existing row, so each row's length fixes how many bytes are kept.
	 */
	public static byte[][] saveSlotBytes = new byte[2][16];
	/**
	 * saveSlotFilled[0] and saveSlotFilled[1] become true when readSaveSlots finds GAME record 1 or 2; nothing here
	 * sets them back to false.
	 */
	public static boolean[] saveSlotFilled = new boolean[2];
	/**
	 * A GAME or JOIN load builds the hero into this field, but serializeRecord writes from hero,
	 * not from this field.
	 */
	private static PlayerCharacter loadedHero;
	/**
	 * Each row is one effect slot: [0] is 1 while claimed and 0 when free, and [1] and [2] are the
	 * frame and the tick of the effect animation at typeSheets[56].
	 */
	public static int[][] effectSlots = new int[10][5];
	/** Left edge of the 192 by 192 board of the mini games. */
	public static short boardX;
	/** Top edge of the mini game board. */
	public static short boardY;
	public static int cupGameState;
	/**
	 * Maps each column to the cup resting there, or to -1 while a swap into that column is still
	 * in progress.
	 */
	public static int[] cupInColumn = new int[3];
	/**
	 * Rest position per column: [0] is x and [1] is y.
	 */
	public static int[][] columnRestSpots = new int[3][2];
	public static int diceCup;
	/**
	 * One row per cup: [0] is current column, [1] and [2] are live x and y, [3] is target column,
	 * and [4] is 1 while the cup is drawn at its column's rest spot.
	 */
	public static int[][] cups = new int[3][5];
	public static boolean swapping;
	public static int swapCount;
	public static int chosenColumn;
	public static boolean guessedRight;
	/**
	 * Has two uses: it is the x position of the scrolling instruction text (cup game state 1, digit
	 * game phase 0, direction round phase 0), and in digit game phase 1 it counts down the frames a
	 * hit message stays visible.
	 */
	public static int messageTimer;
	/**
	 * One row per moving marker: [x, y, digit or -1 when the slot is free, noteRows row index or
	 * -1].
	 */
	public static short[][] effects = new short[12][4];
	/**
	 * Phase of the digit game: 0 shows instructions, 1 is play, 2 shows the result.
	 */
	public static int digitGamePhase;
	/**
	 * One row per note: [0] is the frame delay before the next row is released, [1] is the digit
	 * shown and expected.
	 */
	public static byte[][] noteRows;
	public static int releasedRows;
	public static int rowDelay;
	public static int hitX;
	public static int markerY;
	public static int markerSpeed = 3;
	/**
	 * Digit of the marker inside the hit window this frame. It is compared with the digit decoded
	 * from the pressed key.
	 */
	public static int focusDigit;
	public static String pointsText;
	public static String messageText;
	/**
	 * Distance of that marker from hitX, or -1 when no marker is within 10 pixels.
	 */
	public static int hitDistance;
	public static int hitMarker;
	/**
	 * Score summed over all hits. Each hit adds 1 to 10 points, and the game is passed at 6 points
	 * per row.
	 */
	public static int noteScore;
	public static int roundPassed;
	public static final String[] trigramHints = new String[] { "乾正北", "坤东南", "震西北", "艮东北", "离东南" };
	/**
	 * Two values per level of the direction round; the expected direction is their difference,
	 * wrapped into 0 to 7.
	 */
	public static final int answers[][] = new int[][] { { 0, 0 }, { 4, 5 }, { 3, 1 }, { 5, 7 }, { 2, 5 } };
	public static int selectedDirection;
	public static int solvedCount;
	public static int roundPhase;
	public static int livesLeft;
	public static String roundMessage;
	public static int roundMessageTimer;
	/**
	 * Created by spawnParticles as eight rows of [x, y, start delay, rise speed, drift direction,
	 * frames until drift is rerolled].
	 */
	public static short[][] particles;
	private static short spawnX;
	private static short spawnY;
	private static short spawnW;
	private static short spawnH;
	/**
	 * 活动开关。
	 */
	public static boolean chaseActive;
	/**
	 * 当前追逐(逃跑）的目标。
	 */
	public static Actor chaseTarget;
	/**
	 * Consecutive updates the distance has been out of range.
	 */
	public static int chaseTimer;
	/**
	 * 角色之间的距离。
	 */
	public static int chaseDistance;
	/**
	 * 可接受的最短距离。
	 */
	public static int chaseMin;
	/**
	 * 可接受的最长距离。
	 */
	public static int chaseMax;

	/**
	 * Creates the players only while sounds is null, so later calls do nothing and return the
	 * existing array. If one call to createPlayer throws, sounds is left half filled but not null,
	 * so later calls do not try again.
	 */
	public static final void loadSounds() {
		if (sounds == null) {
			sounds = new Player[soundFileNames.length];
			for (int index = 0; index < soundFileNames.length; index++) {
				sounds[index] = GameUtil.createPlayer(soundFileNames[index]);
			}
		}
	}

	/**
	 * The order matters: readPayConfig needs CMIDlet.instance to be set, and the thread starts
	 * last so it never runs against fields that are not yet set.
	 */
	public GameContext() {
		running = true;
		// These three start at -2 before loadConfig and setScene run.
		nextScene = -2;
		currentScene = -2;
		previousScene = -2;
		loadConfig();
		Resources.init();
		// Enters scene 0 before full-screen mode is set and before the payment config is read.
		setScene((byte) 0);
		setFullScreenMode(true);
		readPayConfig();
		new Thread(this).start();
	}

	/**
	 * Maps an item id to a two-digit code and falls back to "00" for any id not listed. Some pairs
	 * of ids share a code. For example, 0 and 503 both give "01", and 8 and 501 both give "09".
	 * The codes for 505 and 506 are "13" and "11", which do not follow numeric order.
	 */
	private static String paymentCode(int id) {
		String code = "00";
		switch (id) {
		case 0:
		case 503:
			code = "01";
			break;

		case 1:
		case 502:
			code = "02";
			break;

		case 2:
		case 504:
			code = "03";
			break;

		case 3:
			code = "04";
			break;

		case 4:
			code = "05";
			break;

		case 5:
			code = "06";
			break;

		case 6:
			code = "07";
			break;

		case 7:
			code = "08";
			break;

		case 8:
		case 501:
			code = "09";
			break;

		case 500:
			code = "10";
			break;

		case 505:
			code = "13";
			break;

		case 506:
			code = "11";
			break;
		}
		return code;
	}

	/**
	 * Despite its name, this returns whether PayPlatform.a reported success for the purchase. The
	 * price shown in the message is amount, while the price passed to the platform is amount * 10.
	 * For example, amount 2 shows "仅需花费2元。" and passes 20. A second PayPlatform.a call with the
	 * same code runs only after a successful first call.
	 */
	private static boolean isInRange(int amount, int payIndex) {
		String message = new StringBuffer().append("仅需花费").append(amount).append("元。").toString();
		String code = paymentCode(payIndex);

		boolean paid;
		// The current Displayable is passed so the platform can show its own screen over it.
		if (paid = PayPlatform.a(CMIDlet.instance, Display.getDisplay(CMIDlet.instance).getCurrent(), message, payAppId,
				payChannel, code, payItem, amount * 10)) {
			PayPlatform.a(code, 0);
		}

		return paid;
	}

	/**
	 * Uses the default only when the property is missing, which means getAppProperty returned
	 * null; an empty value is returned as it is.
	 */
	private static String getAppPropertyOr(String key, String defaultValue) {
		String appProperty;
		if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty(key)) == null) {
			appProperty = defaultValue;
		}
		return appProperty;
	}

	// UC_ID holds fixed-width fields: app id, channel, an unused part, item code and price.
	private static void readPayConfig() {
		// Reads fixed positions, so UC_ID must be at least 11 characters long, or substring throws
		// StringIndexOutOfBoundsException. Characters 9 to 11 must be decimal digits, or
		// Integer.valueOf throws NumberFormatException. Both exceptions would escape the
		// constructor.
		String str;
		str = getAppPropertyOr("UC_ID", "00000000060");
		payAppId = str.substring(0, 3);
		payChannel = str.substring(3, 5);
		str.substring(5, 7);
		payItem = str.substring(7, 9);
		// Takes the two characters at 9 to 11 as a number; for example, a field of "30" stores 30,
		// and Integer unboxes to int here.
		menuCursor = Integer.valueOf(str.substring(9, 11));
		new StringBuffer().append("仅需花费").append(menuCursor / 10).append("即可").toString();
		// The compare is case-sensitive, so "True" or "TRUE" leaves cheats off.
		if ((str = getAppPropertyOr("EnableCheats", "false")).equals("true")) {
			cheatsOn = true;
		}
	}

	/**
	 * Sets fadeLevel and cursorStep before calling setScene, so scene 18 already has both values
	 * when it is entered.
	 */
	public static final void openScreen(int step) {
		fadeLevel = 2;
		cursorStep = step;
		setScene((byte) 18);
		return;
	}

	/*
	 * Runs a MIDP game on one canvas. A worker thread loops while running: it polls input, repaints,
	 * and waits out a fixed frame delay. paint() reads currentScene and runs that scene's update step,
	 * then its draw step. Nearly all state is static and shared by the thread, the paint callback and
	 * the key and pointer callbacks. setScene is the only place scenes change: it runs the exit hook
	 * of the scene being left, then the entry hook of the new one, and publishes currentScene last.
	 * Level changes pass through scene 3, and levelEntryMode tells enterLoadedLevel() how to rebuild the
	 * hero and camera once loading ends.
	 */

	/**
	 * Game loop; it runs until exitGame clears running.
	 */
	public final void run() {

		long frameDeadline = 0;

		while (running) {

			// A pending purchase result is handled exactly once. The flag is cleared, the outcome
			// comes from isInRange or is forced true by cheatsOn, the effect for repeatCount is
			// applied only on success, and then the result screen is raised and pause lifted.
			if (menuOpen) {
				menuOpen = false;
				soundMuted = isInRange(lastKey, repeatCount);
				if (cheatsOn) {
					soundMuted = true;
				}
				if (soundMuted) {
					GameScreens.applyPurchasedEffect(repeatCount);
				}
				GameScreens.purchaseResultOpen = true;
				paused = false;

			}
			// Opens store offer 506 whenever scene 4 runs with fadeActive set and restartFlag
			// clear.
			if (currentScene == 4 && fadeActive && !restartFlag)
				openScreen(506);
			// If the music should be playing but is not started, it is looped again; not while
			// paused or in the in-game menu, which stop it on purpose. Any failure clears
			// musicPaused, so checkPauseResume will not try to restart it later.
			try {
				// 400 == Player.STARTED
				if (music != null && musicOn && !paused && !pauseMenuOpen && music.getState() != 400)
					GameUtil.playLooped(music, currentMusicLoops);
			} catch (Exception exception) {
				musicPaused = false;
			}
			if (GameScreens.exitConfirmed) {
				openUrl(moreGamesUrl);
			}
			// Sets the frame deadline to now plus frameDelay. serviceRepaints blocks until paint
			// returns, and the thread then yields until the deadline. For example, a start at 1000
			// gives a deadline of 1070; a 30 ms paint leaves about 40 ms of yielding, and a frame
			// longer than 70 ms starts the next one at once.
			frameDeadline = System.currentTimeMillis();

			frameDeadline += frameDelay;

			KeyInput.update();

			repaint();

			serviceRepaints();

			while (frameDeadline > System.currentTimeMillis()) {
				Thread.yield();
			}

		}

	}

	/**
	 * Loads the text table and keeps its ABOUT and HELP entries; a missing key leaves the field
	 * null, because Hashtable.get returns null.
	 */
	public static final void loadTexts() {
		TextTable.load("/bin/text.txt");
		aboutText = (String) TextTable.entries.get("ABOUT");
		helpText = (String) TextTable.entries.get("HELP");

	}

	/**
	 * Asks the platform to open the address. If the request throws, the MIDlet is destroyed right
	 * away. Either way the screen is popped and exitGame saves data and ends the loop, so the
	 * application always terminates after this call.
	 */
	public static final void openUrl(String url) {
		try {
			CMIDlet.instance.platformRequest(url);
		} catch (Exception exception) {
			exception.printStackTrace();
			CMIDlet.instance.destroyApp(true);
			CMIDlet.instance.notifyDestroyed();
		}
		GameScreens.popScreen();
		exitGame();
		CMIDlet.instance.notifyDestroyed();
	}

	/**
	 * getAppProperty returns null for an undefined key, so the default is returned untrimmed while
	 * a found value is trimmed.
	 */
	public static final String getPropertyOrDefault(String key, String defaultValue) {
		String value;
		if ((value = CMIDlet.instance.getAppProperty(key)) == null) {
			return defaultValue;
		}
		return value.trim();
	}

	/**
	 * Accepts "true" in any letter case, or exactly "1"; null and anything else give false.
	 */
	public static final boolean parseBoolean(String text) {
		if (text != null && ("true".equals(text.toLowerCase()) || "1".equals(text))) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics graphics) {
		try {
			Graphics gfx = graphics;

			// A width that is not less than the height is treated as the wrong orientation. Only a
			// notice is drawn, and hideNotify pauses the game, which happens once because paused
			// is then true.
			if (CMIDlet.gameCanvas.getWidth() >= CMIDlet.gameCanvas.getHeight()) {
				drawPortraitNotice(gfx);

				if (!paused) {
					hideNotify();
				}
				return;
			}
			if (paused) {
				showNotify();
			}
			// The purchase result screen and the in-game menu override pause so they keep updating
			// and drawing.
			if (GameScreens.purchaseResultOpen && paused) {
				paused = false;
			}
			if (pauseMenuOpen) {
				paused = false;
			}
			if (paused) {
				checkPauseResume();
				drawReturnHint(gfx);
				return;
			}
			gfx.setFont(FontSet.font);

			// playTime works as a frame counter that advances only in these play scenes.
			if (currentScene == 4 || currentScene == 41 || currentScene == 5 || currentScene == 8 || currentScene == 9 || currentScene == 10) {
				playTime++;
			}
			// Each case runs its update step first and draws only if that step did not call
			// setScene. A scene that hands over mid-frame is never drawn after it has been left,
			// and the new scene draws on the next frame.
			switch (currentScene) {
				case -1:
					setScene((byte) 0);
					break;
				case 0:
					tickLogoScene();
					if (0 == currentScene) {
						drawSplash(gfx);
					}
					break;
				case 1:
					updateIntro();
					if (1 == currentScene) {
						drawIntro(gfx);
					}
					break;
				case 2:
					updateTitleMenu();
					if (2 == currentScene) {
						drawTitleMenu(gfx);
					}
					break;
				case 3:
					updateLoading();
					if (3 == currentScene) {
						drawLoading(gfx);
					}
					break;
				case 4:
					updateGameplay();
					if (4 == currentScene) {
						drawGameplay(gfx);
					}
					break;
				case 5:
					updateRevive();
					if (5 == currentScene) {
						drawDeathBanner(gfx);
					}
					break;
				case 6:
					updateEnding();
					if (6 == currentScene) {
						drawEnding(gfx);
					}
					break;
				case 7:
					updateStatusMenu();
					if (7 == currentScene) {
						drawStatusMenu(gfx);
					}
					break;
				case 8:
					updateScriptScene();
					if (8 == currentScene) {
						drawScriptScene(gfx);
					}
					break;
				case 9:
					updateDialogInput();
					if (9 == currentScene) {
						paintDialog(gfx);
					}
					break;
				case 10:
					updateShop();
					if (10 == currentScene) {
						drawShop(gfx);
					}
					break;
				case 11:
					updateCameraPan();
					if (11 == currentScene) {
						drawCameraPan(gfx);
					}
					break;
				case 12:
					updateChallenge();
					if (12 == currentScene) {
						drawChallenge(gfx);
					}
					break;
				case 13:
					handleBackKey();
					if (13 == currentScene) {
						drawRankTable(gfx);
					}
					break;
				case 14:
					clearScreen(gfx, 0);
					updateCupGame();
					if (14 == currentScene) {
						drawCupGame(gfx);
					}
					break;
				case 15:
					clearScreen(gfx, 0);
					updateDigitGame();
					if (15 == currentScene) {
						paintDigitGame(gfx);
					}
					break;
				case 16:
					clearScreen(gfx, 0);
					updateRound();
					if (16 == currentScene) {
						paintRound(gfx);
					}
					break;
				case 17:
					checkPauseResume();
					drawReturnHint(gfx);
					break;
				case 18:
					updatePaidStore();
					if (18 == currentScene) {
						drawPaidStore(gfx);
					}
					break;
				case 41:
					updateGroupTour();
					if (41 == currentScene) {
						drawGroupTour(gfx);
					}
					break;
			}
			framesThisSecond++;

			if (System.currentTimeMillis() - secondStartTime > 1000L) {
				framesThisSecond = 0;
				secondStartTime = System.currentTimeMillis();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Records in musicPaused whether music was playing (state 400 is started) and stops it. In scenes
	 * 4 and 12 the in-game menu opens only when no dialog, battle, character select, quest or menu
	 * is active. Pause is set unless exit was already confirmed.
	 */
	protected final void hideNotify() {
		if (musicOn && music != null && music.getState() == 400) {
			musicPaused = true;

			GameUtil.stopPlayer(music);

		}

		else {

			musicPaused = false;

		}

		if (currentScene == 2) {
			hiddenInMenu = true;

		}

		else if (currentScene == 4 || currentScene == 12) {

			if (challengeLockedOpen | challengeListOpen | challengeConfirmOpen | challengeIntroOpen | betweenWaves) {
				pauseMenuOpen = false;

			}

			else {
				pauseMenuOpen = true;

			}

		}

		wasHidden = true;

		if (!GameScreens.exitConfirmed) {

			paused = true;

		}

	}

	/**
	 * Clears only one of the two notify flags per call, hiddenInMenu first.
	 */
	protected final void showNotify() {
		if (hiddenInMenu) {

			hiddenInMenu = false;

		}

		else if (wasHidden) {

			wasHidden = false;

		}

	}

	/**
	 * Key codes are made positive with Math.abs before mapping, so negative and positive codes of
	 * the same magnitude share one mask bit; press sets the bit and release clears it.
	 */
	protected final void keyPressed(int key) {
		KeyInput.currentKeys |= KeyInput.keyToMask(Math.abs(key));

	}

	protected final void keyReleased(int key) {
		KeyInput.currentKeys &= ~KeyInput.keyToMask(Math.abs(key));

	}

	public final void pointerPressed(int x, int y) {

		handlePointer(x, y);
	}

	/**
	 * Releasing the pointer clears every key, so a tap acts as a key held until the finger lifts.
	 */
	public final void pointerReleased(int x, int y) {
		KeyInput.reset();
	}

	/**
	 * Maps touch regions of the 240x320 layout to key presses. The bottom strip (y > 290) has a
	 * left corner (x < 40) sending -6 and a right corner (x > 200) sending -7. Scene 4 adds a
	 * middle button sending 48, and scene 9 sends -5 for a wide bottom band.
	 */
	public final void handlePointer(int x, int y) {

		if (currentScene == 9) {
			if (x > 10 && x < 230 && y > 240) {
				keyPressed(KeyInput.toIndex(-5));
				return;
			}
		} else if (currentScene == 4) {
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
			if (x > 90 && x < 150 && y > 290) {
				keyPressed(KeyInput.toIndex(48));
				return;
			}
		} else if (currentScene == 18) {
			// The buy panel's two buttons lie in the band 225 < y < 250 and cannot overlap the
			// bottom-strip checks that follow, even though they do not return.
			if (GameScreens.buyPanelOpen) {
				if (x > 40 && x < 90 && y > 225 && y < 250)
					keyPressed(KeyInput.toIndex(-6));
				else if (x > 90 && x < 145 && y > 225 && y < 250)
					keyPressed(KeyInput.toIndex(-7));
			}
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
		} else {
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
		}
	}

	/**
	 * Clears 60 flags and 24 counters, so scriptFlags and counters must be at least that long.
	 * levelEntryMode 0 makes enterLoadedLevel() build a fresh hero.
	 */
	public static final void beginNewGame(int level) {

		int idx = 0;

		while (idx < 60) {

			scriptFlags[idx] = 0;

			idx++;

		}

		idx = 0;

		while (idx < 24) {

			counters[idx] = 0;

			idx++;

		}

		levelEntryMode = 0;

		goToLevel(level);
	}

	/**
	 * levelEntryMode 1 makes enterLoadedLevel() put loadedHero back in place of a newly built hero.
	 */
	public static final void continueSavedGame(int unused) {
		levelEntryMode = 1;

		setScene((byte) 3);
	}

	/**
	 * levelEntryMode 4 makes enterLoadedLevel() switch to scene 12 without touching the hero;
	 * previousLevel -1 marks that there is no level to return to.
	 */
	public static final void startChallenge(int level) {
		levelEntryMode = 4;

		previousLevel = -1;

		currentLevel = level;

		setScene((byte) 3);
	}

	/**
	 * Stores the spawn position, direction and script-resume choice for enterLoadedLevel() case 2,
	 * and snapshots the units of the level being left before switching.
	 */
	public static final void changeLevel(int level, int x, int y, int direction, boolean resumeScript) {
		entryX = x;

		entryY = y;

		entryDirection = direction;

		soundAnswered = resumeScript;

		snapshotUnits(currentLevel);

		levelEntryMode = 2;

		goToLevel(level);
	}

	/**
	 * Copies the values saved in these fields into the hero once, then clears shopInfoPending so a
	 * later load does not copy them again.
	 */
	private static void applySavedShopInfo() {
		if (shopInfoPending) {
			shopInfoPending = false;

			hero.setGold(savedGold);

			hero.stats[0] = (short) savedLevel;

			hero.stats[25] = (short) savedSkillPoints;

			hero.consumableCounts[1] = savedItemCount1;

			hero.consumableCounts[7] = savedItemCount7;
		}
	}

	/**
	 * Runs after loading ends. Unit snapshots for currentLevel are restored first, then
	 * levelEntryMode picks how the hero is set up and which scene follows; case 4 returns before any
	 * hero reset.
	 */
	public static final void enterLoadedLevel() {
		restoreUnitSnapshots(currentLevel);

		switch (levelEntryMode) {
			case 0:
				Item.resetSkillProgress();

				int idx;

				hero = null;

				idx = 0;

				while (idx < 1) {

					characterSlots[idx] = null;

					characterSlots[idx] = new PlayerCharacter();

					characterSlots[idx].loadData(heroRecords[idx]);

					hero = characterSlots[idx];

					hero.learnStartingSkills();

					idx++;

				}

				setScene((byte) 4);

				break;
			case 1:
				characterSlots[0] = loadedHero;

				hero = loadedHero;

				applySavedShopInfo();

				hero.computeJumpDistances();

				loadedHero = null;

				setScene((byte) 4);

				break;
			case 2:
				hero.setPosition((short) entryX, (short) entryY);

				hero.setDirection((short) entryDirection);

				if (soundAnswered) {

					setScene((byte) 8);

				}

				else {

					setScene((byte) 4);

				}

				break;
			case 4:
				setScene((byte) 12);

				break;
		}

		if (levelEntryMode == 4) {
			return;

		}

		hero.changeState((short) 0);

		hero.eventQueue.removeAllElements();

		// Hero flags 4096 and 8192 mirror sceneLocksAttack and sceneLocksJump, except in entry mode
		// 1, where the restored hero keeps its own flags.
		if (levelEntryMode != 1) {

			if (sceneLocksAttack) {

				hero.setFlag(4096);

			}

			else {

				hero.clearFlag(4096);

			}

			if (sceneLocksJump) {

				hero.setFlag(8192);

			}

			else {

				hero.clearFlag(8192);

			}

		}

		int idx = 0;
		// Only the first 15 flags are cleared here, whereas beginNewGame clears all 60.
		while (idx < 15) {
			scriptFlags[idx] = 0;
			idx++;
		}

		screenFlags = 0;
		shakeAmplitude = 0;
		shakeFrames = 0;

		// Entry mode 2 keeps fadeAlpha, so a fade in progress carries across an in-level transition.
		if (levelEntryMode != 2) {
			fadeAlpha = 0;
		}

		TileMap.counter = 0;

		KeyInput.reset();

		// In entry mode 1 with savedWithoutFocus, the view is placed at savedFocusX and savedFocusY
		// with no focus object. Otherwise the camera follows enemy startFocusIndex when that index is
		// set, occupied and lacks flag 256, and falls back to the hero.
		if (levelEntryMode == 1 && savedWithoutFocus) {
			clampView(savedFocusX, savedFocusY);
			setFocusObject(null);

		}

		else {

			short focusEnemyIndex;

			if ((focusEnemyIndex = startFocusIndex) == -1 || sceneActors[focusEnemyIndex] == null || sceneActors[focusEnemyIndex].hasFlag(256)) {
				setFocusObject(hero);

			}

			else {
				setFocusObject(sceneActors[focusEnemyIndex]);
			}

			updateFocusView();
		}

		// Started music is stopped before the level's sounds are loaded.
		if (music != null && music.getState() == 400) {

			GameUtil.stopPlayer(music);

		}

		loadSounds();
	}

	private static void goToLevel(int level) {
		previousLevel = currentLevel;

		currentLevel = level;

		setScene((byte) 3);

	}

	// Bit mask of the map tiles (256 units each) covered by the given bounds.
	public static final long computeTileMask(short[] bounds) {

		long mask = 0;

		int maxCol = (TileMap.mapWidth() - 1) >> 8, maxRow = (TileMap.mapHeight() - 1) >> 8, endCol;

		if ((endCol = bounds[2] >> 8) > maxCol) {

			endCol = maxCol;

		}

		int endRow;

		if ((endRow = bounds[3] >> 8) > maxRow) {

			endRow = maxRow;

		}

		int startRow;

		if ((startRow = bounds[1] >> 8) < 0) {

			startRow = 0;

		}

		int startCol;

		if ((startCol = bounds[0] >> 8) < 0) {

			startCol = 0;

		}

		int col;
		// Starts at the first bit of startRow and moves up one row width per row.
		long rowBit = 1L << (startRow * (maxCol + 1));

		while (startRow <= endRow) {

			col = startCol;

			while (col <= endCol) {

				mask |= rowBit << col;

				col++;

			}

			rowBit <<= (maxCol + 1);

			startRow++;

		}

		return mask;
	}

	/**
	 * Resets the clip to the full screen so the fill is never limited by an earlier clip.
	 */
	private static void clearScreen(Graphics g, int color) {

		g.setColor(color);

		g.setClip(0, 0, 240, 320);

		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws in a fixed order: clear, shake, map, chase, HUD, letterbox bars, fade and choice
	 * sprites. Later layers cover earlier ones.
	 */
	public static final void drawWorld(Graphics g) {

		clearScreen(g, 0);

		// Screen shake lasts shakeFrames frames and moves cameraY alternately by +shakeAmplitude and -shakeAmplitude,
		// starting with +. With shakeAmplitude 3 and shakeFrames 4 the moves are +3, -3, +3, -3, so the camera
		// ends where it began.
		if (shakeFrames > 0) {

			cameraY += shakeBack ? -shakeAmplitude : shakeAmplitude;

			shakeBack = shakeBack ? false : true;

			shakeFrames--;

		}

		TileMap.draw(g, cameraX, cameraY);

		if (chaseActive) {

			updateChase();

			paintChase(g);

		}

		// The HUD is drawn only once the letterbox and fade are fully gone; scene 9 shows only its
		// first part.
		if ((currentScene == 4 || currentScene == 8 || currentScene == 9 || currentScene == 11 || currentScene == 12) && letterboxHeight <= 0 && fadeAlpha <= 0) {

			GameScreens.drawHud(g, 0);

			if (currentScene != 9) {

				GameScreens.drawHud(g, 1);

			}

		}

		// Flag bit 1 grows the letterbox bars 2 pixels per frame up to 26, which takes 13 frames,
		// and flag bit 2 shrinks them to 0. When both bits are set, bit 1 wins.
		if (((screenFlags & (1 << 1)) != 0) || ((screenFlags & (1 << 2)) != 0)) {

			if ((screenFlags & (1 << 1)) != 0) {

				letterboxHeight += 2;

				if (letterboxHeight >= 26) {

					screenFlags &= ~(1 << 1);

				}

			}

			else {

				letterboxHeight -= 2;

				if (letterboxHeight <= 0) {

					screenFlags &= ~(1 << 2);

				}

			}

		}

		if (letterboxHeight > 0) {

			g.setColor(0);

			g.fillRect(0, 0, 240, letterboxHeight);

			g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);

		}

		// Flag bit 8 raises the black overlay's alpha by fadeAlphaStep per frame up to 255, and flag
		// bit 16 lowers it until the bit clears at 0. The alpha goes into the top byte of the
		// color.
		if (((screenFlags & 8) != 0) || ((screenFlags & 16) != 0)) {

			if ((screenFlags & 8) != 0) {

				if (fadeAlpha < 255) {

					fadeAlpha += fadeAlphaStep;

					if (fadeAlpha >= 255) {

						GameUtil.fillAlphaRect(g, 0, 0, 240, 320, (fadeAlpha << 24));

						fadeAlpha = 255;

					}

				}

			}

			else {

				if (fadeAlpha > 0) {

					fadeAlpha -= fadeAlphaStep;

					if (fadeAlpha <= 0) {

						screenFlags &= ~16;

					}

				}

			}

		}

		if (fadeAlpha > 0) {

			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, (fadeAlpha << 24));

		}

		Actor actor = null;

		int idx;

		// Draws each highlighted sprite that has flag 16, converting props 8 and 9 from world to
		// screen coordinates by subtracting the camera.
		if (highlightOn && highlightIds != null) {

			idx = 0;

			while (idx < highlightIds.length) {

				if (!(actor = getSprite(highlightIds[idx])).hasFlag(16)) {

					idx++;

					continue;

				}

				actor.draw(g, actor.attributes[8] - cameraX, actor.attributes[9] - cameraY);

				idx++;

			}

		}

	}

	/**
	 * Releases every Actor instance and drops the level tables, so a later level must reload them
	 * before use.
	 */
	private static void releaseResources() {
		if (characterSlots != null) {

			for (int idx = 0; idx < 1; idx++) {

				characterSlots[idx] = null;

			}

		}

		hero = null;

		focusActor = null;

		TileMap.enterLevel(-1);

		if (Actor.animations != null) {

			int idx = Actor.animations.length - 1;

			while (idx >= 0) {

				if (Actor.animations[idx] != null) {

					Actor.animations[idx].release();

					Actor.animations[idx] = null;

				}

				idx--;

			}

		}

		if (sceneActors != null) {

			int idx = sceneActors.length - 1;

			while (idx >= 0) {

				sceneActors[idx] = null;

				idx--;

			}

			sceneActors = null;

		}

		sharedTriggers = null;

		sharedScripts = null;

		levelTriggers = null;

		levelScripts = null;

		sharedDialogTexts = null;

		levelDialogTexts = null;

		levelStrings = null;

		tileMasks = null;

		groupIds = null;

		groupSizes = null;

		groupMembers = null;

		groupData = null;

		activeTile = null;

	}

	/**
	 * Saves both records, closes the map, stops music and clears running, which ends the run loop
	 * before the MIDlet is destroyed.
	 */
	protected static final void exitGame() {

		saveRecord("WULIN2_V1.0.0_RMS_CONFIG", 1);

		saveRecord("WULIN2_V1.0.0_RMS_SUPER_VARIABLE", 1);

		TileMap.close();

		if (music != null && music.getState() == 400) {

			GameUtil.stopPlayer(music);
		}

		running = false;

		CMIDlet.instance.notifyDestroyed();
	}

	/**
	 * sceneTimer is reset so every scene's timers start at zero. previousScene takes the scene being
	 * left, except on entry to scene 17, where it keeps its earlier value. The exit hook for
	 * previousScene runs, then the entry hook for the new scene, and currentScene changes last so that
	 * paint's check skips drawing the scene that was left.
	 */
	protected static final void setScene(byte scene) {

		sceneTimer = 0;

		if (scene != 17) {

			previousScene = currentScene;

		}

		switch (previousScene) {
			case 0:
				exitLogoScene();
				break;
			case 1:
				releaseIntroIcon();
				break;
			case 2:
				releaseMenuImage();
				break;
			case 3:
				releaseLoadingIcon();
				break;
			case 4:
				flushKeysAfterLoad();
				break;
			case 5:
				exitDeathScene();
				break;
			case 9:
				endDialog();
				break;
			case 12:
				resetInputState();
				break;
			case 15:
				clearDigitGame();
				break;
			case 41:
				exitGroupTour();
				break;
		}

		nextScene = scene;

		switch (nextScene) {
			case 0:
				enterLogoScene();
				break;
			case 1:
				initIntro();
				break;
			case 2:
				initMenu();
				break;
			case 3:
				initLoading();
				break;
			case 4:
				flushKeys();
				break;
			case 5:
				enterDeathScene();
				break;
			case 6:
				enterEnding();
				break;
			case 7:
				openStatusMenu();
				break;
			case 9:
				startDialog();
				break;
			case 10:
				openShop();
				break;
			case 11:
				startCameraPan();
				break;
			case 12:
				enterChallengeScene();
				break;
			case 13:
				saveMarkList();
				break;
			case 14:
				resetCupGame();
				break;
			case 15:
				initDigitGame();
				break;
			case 16:
				resetRound();
				break;
			case 18:
				openPaidStore();
				break;
			case 41:
				enterGroupTour();
				break;
		}

		currentScene = nextScene;

	}

	/**
	 * Loads the logo image and writes the config record when no saved one can be read.
	 */
	private static void enterLogoScene() {

		splashImage = GameUtil.loadImage("logo");

		if (!loadRecord("WULIN2_V1.0.0_RMS_CONFIG", 1)) {

			saveRecord("WULIN2_V1.0.0_RMS_CONFIG", 1);

		}

	}

	private static void exitLogoScene() {

		splashImage = null;

	}

	/**
	 * Leaves the logo on the 42nd call, when sceneTimer reaches 41; at 70 ms per frame that is about
	 * 2.9 seconds.
	 */
	private static void tickLogoScene() {

		if (sceneTimer++ > 40) {

			setScene((byte) 1);

		}

	}

	/**
	 * Key mask 16 lifts the pause. Music is rebuilt from musicFileNames[currentMusicIndex] only if
	 * it was playing when hidden and the in-game menu is closed; loop index 0 plays it once, and a
	 * positive index loops it.
	 */
	private static void checkPauseResume() {

		if (KeyInput.matchesPressed(16)) {

			paused = false;

			if (musicOn && music != null && musicPaused && !pauseMenuOpen) {

				music = GameUtil.createPlayer(musicFileNames[currentMusicIndex]);

				if (currentMusicLoops == 0) {

					GameUtil.play(music);

				} else if (currentMusicLoops > 0) {

					GameUtil.playLooped(music, currentMusicLoops);

				}

			}

		}

	}

	/*
	 * Runs the game's screens on one canvas through static per-screen init, update, draw and release
	 * routines, all sharing the class's static fields. The screens are an intro with a sound prompt and
	 * fading story lines, the title menu, a loading screen fed by a background loader thread, the
	 * gameplay frame, challenge mode and the pause menu. Each screen reads key state from KeyInput and
	 * changes screen by calling setScene with a screen number. The loader thread raises the progress
	 * that the canvas thread shows, and the level is entered only once both reach 100. The counter
	 * sceneTimer is shared by the intro fade, the loading dots and gameplay.
	 */

	/**
	 * Draws a notice that the game only supports portrait orientation.
	 */
	private static void drawPortraitNotice(Graphics g) {
		// Takes its size from CMIDlet.gameCanvas, unlike the other screens, which assume 240 by
		// 320.
		int w = CMIDlet.gameCanvas.getWidth();
		int h = CMIDlet.gameCanvas.getHeight();
		g.setColor(0);
		// Resets the clip so the black fill covers the whole screen, whatever clip an earlier draw
		// left.
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
		g.setColor(0xF3D385);
		g.drawString("本游戏只适用于竖屏", w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Renders the full-screen splash logo.
	 *
	 * @param g active graphics context
	 */

	private static void drawSplash(Graphics g) {
	    clearScreen(g, 0);
	    g.drawImage(splashImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws a cleared screen with the "press 0 to return" hint.
	 *
	 * @param g active graphics context
	 */

	private static void drawReturnHint(Graphics g) {
	    clearScreen(g, 0);
	    g.setColor(0xFFFFFF);
	    g.drawString("按0键返回", 240 / 2, 320 / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Puts the intro back at its sound prompt, with a zero-size curtain and text colour equal to
	 * the curtain fill so that the first line starts out invisible; a failed icon load is only
	 * logged.
	 */
	private static void initIntro() {
	    soundAnswered = false;
	    curtainOpen = false;
	    introTextColor = 0x211401;
	    introLineIndex = 0;
	    // Curtain width is 236 - curtainX and height is (160 - curtainY) * 2, so these start
	    // values give a 0 by 0 curtain at the right edge of the middle line.
	    curtainX = 240 - 4;
	    curtainY = 320 / 2;

	    try {
	        iconImage = Image.createImage("/bin/icon.png");
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }

	}

	private static void releaseIntroIcon() {
	    iconImage = null;
	}

	/**
	 * First waits for the sound answer, then opens the curtain, leftwards by 10 per frame down to
	 * x = 3 and then upwards by 5 per frame to y = 106. From 236 the width takes 24 frames (the
	 * 24th step reaches -4 and is clamped to 3), and the height takes 11 frames (the 11th step
	 * reaches 105 and is clamped to 106).
	 */
	private static void updateIntro() {
	    if (soundAnswered) {
	        if (curtainX > 3) {
	            curtainX -= 10;
	            if (curtainX <= 3) {
	                curtainX = 3;
	            }
	        } else if (curtainY > 320 / 2 - 54) {
	            curtainY -= 5;
	            if (curtainY <= 320 / 2 - 54) {
	                curtainY = 320 / 2 - 54;
	                // The curtain is fully open, so the line fade starts, heading for the bright
	                // text colour.
	                curtainOpen = true;
	                introTargetColor = 0xF3D385;
	            }
	        }
	        // Once the prompt is answered, any key skips the rest of the intro.
	        if (KeyInput.isPressed()) {
	            setScene((byte) 2);
	        }
	    } else {
	        // Masks 4096 and 16384 pick the left-hand label drawn at x = 8, which turns sound on;
	        // 8192 picks the right-hand one, which turns it off.
	        if (KeyInput.matchesPressed(4096) || KeyInput.matchesPressed(16384)) {
	            musicOn = true;
	            soundAnswered = true;
	        }
	        if (KeyInput.matchesPressed(8192)) {
	            musicOn = false;
	            soundAnswered = true;
	        }
	    }

	}

	private static void drawIntro(Graphics g) {
	    clearScreen(g, 0);

	    g.setColor(0xFFFFFF);
	    if (soundAnswered) {
	        g.setFont(FontSet.mainFont);
	        // Anchor 20 is TOP|LEFT; the title is placed just below and right of the icon.
	        g.drawImage(iconImage, 5, 5, 20);
	        GameUtil.drawOutlinedString(g,
	                "武林传之刀剑江湖录",
	                5 + iconImage.getWidth() + 2,
	                5 + iconImage.getHeight() + 2,
	                36,
	                0xFFFFFF,
	                0x5D5959);

	        GameUtil.drawOutlinedString(g,
	                "按任意键跳过",
	                240 - 6,
	                320 - 6,
	                40,
	                0xF3D385,
	                0x5D5959);
	        g.setColor(0x211401);
	        // The height is twice the distance from the middle line, so the curtain grows up and
	        // down together; fully open it is 233 by 108 at (3, 106).
	        g.fillRect(curtainX, curtainY, 236 - curtainX, (320 / 2 - curtainY) * 2);
	        g.setColor(0xF3D385);
	        g.drawRect(curtainX, curtainY, 236 - curtainX, (320 / 2 - curtainY) * 2);

	        // The fade runs only when sceneTimer is 0. Each step moves red, green and blue by 8
	        // towards introTargetColor, clamping each channel so that introTextColor can land exactly on the
	        // target. Red goes from 0x21 to 0xF3, a gap of 210, so a fade-in takes 27 steps, the
	        // last one clamped.
	        if (curtainOpen) {
	            if (sceneTimer == 0) {
	                int blue = GameUtil.getBlue(introTextColor);
	                int green = GameUtil.getGreen(introTextColor);
	                int red = GameUtil.getRed(introTextColor);

	                // Compares whole packed colours; as both end colours are at or above each
	                // other in every channel, this also gives the direction for each channel.
	                if (introTextColor < introTargetColor) {
	                    blue += 8;
	                    green += 8;
	                    red += 8;
	                    if (blue > GameUtil.getBlue(introTargetColor)) {
	                        blue = GameUtil.getBlue(introTargetColor);
	                    }
	                    if (green > GameUtil.getGreen(introTargetColor)) {
	                        green = GameUtil.getGreen(introTargetColor);
	                    }
	                    if (red > GameUtil.getRed(introTargetColor)) {
	                        red = GameUtil.getRed(introTargetColor);
	                    }
	                    g.setColor(red, green, blue);
	                    // Stores the stepped colour back as one 0xRRGGBB value, for the next
	                    // frame's comparison.
	                    introTextColor = g.getColor() & 0xFFFFFF;
	                } else if (introTextColor > introTargetColor) {
	                    blue -= 8;
	                    green -= 8;
	                    red -= 8;
	                    if (blue < GameUtil.getBlue(introTargetColor)) {
	                        blue = GameUtil.getBlue(introTargetColor);
	                    }
	                    if (green < GameUtil.getGreen(introTargetColor)) {
	                        green = GameUtil.getGreen(introTargetColor);
	                    }
	                    if (red < GameUtil.getRed(introTargetColor)) {
	                        red = GameUtil.getRed(introTargetColor);
	                    }
	                    g.setColor(red, green, blue);
	                    introTextColor = g.getColor() & 0xFFFFFF;
	                }

	                // At full brightness the line is held for 5 frames by sceneTimer before fading
	                // back to the curtain colour; reaching the curtain colour moves on to the next
	                // line.
	                if (introTextColor == 0xF3D385) {
	                    sceneTimer = 5;
	                    introTargetColor = 0x211401;
	                } else if (introTextColor == 0x211401) {
	                    introLineIndex++;
	                    if (introLineIndex >= introLines.length) {
	                        setScene((byte) 2);
	                        // Keeps the index inside introLines, because the last line is still
	                        // drawn in this same frame after setScene.
	                        introLineIndex = introLines.length - 1;
	                    } else {
	                        introTargetColor = 0xF3D385;
	                    }
	                }
	            } else {
	                sceneTimer--;
	            }

	            GameUtil.drawWrappedText(g,
	                    introLines[introLineIndex],
	                    0,
	                     new int[] { 0, 20, 320 / 2 - g.getFont().getHeight(), 200, g.getFont().getHeight() * 2 },
	                    17);
	        }
	    } else {
	        g.setColor(0xF3D385);
	        g.drawRect(3, 3, 240 - 7, 320 - 7);

	        g.setFont(FontSet.mainFont);
	        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, putting the two answers in the
	        // lower corners.
	        g.drawString("开启", 8, 320 - 3, 36);
	        g.drawString("关闭", 240 - 8, 320 - 3, 40);
	        g.drawString("是否开启声音?", 240 / 2, 320 / 2 - g.getFont().getHeight() / 2, 17);
	    }
	}

	/**
	 * Sets both level ids to -1, so the next initLoading always picks the full loading screen. The
	 * two background images are loaded once and kept; the splash is reloaded on every entry and
	 * dropped by releaseMenuImage.
	 */
	private static void initMenu() {
		playTime = 0;
		previousLevel = -1;
		currentLevel = -1;
		levelCache.clear();

		KeyInput.reset();
		// Releases resources before the menu images are loaded.
		releaseResources();

		if (bgImage == null) {
			bgImage = GameUtil.loadImage("shizi");
		}

		if (bgImage2 == null) {
			bgImage2 = GameUtil.loadImage("shizi1");
		}

		splashImage = GameUtil.loadImage("fengmian");
		GameScreens.initGame();
		GameScreens.pushScreen(0);
	}

	private static void releaseMenuImage() {
		splashImage = null;
	}

	private static void updateTitleMenu() {
		GameScreens.updateCurrentScreen();
	}

	private static void drawTitleMenu(Graphics g) {
		clearScreen(g, 0);
		GameScreens.drawScreenStack(g);
	}

	/**
	 * Picks the quick loading variant (0) only when currentLevel appears in the link list of
	 * previousLevel. From the menu previousLevel is -1, so the full screen is used. Any other
	 * previousLevel must be a valid index into relatedLevels.
	 */
	private static void initLoading() {
		try {
			iconImage = Image.createImage("/bin/icon.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		loadProgress = 0;
		shownProgress = 0;
		sceneTimer = 0;
		loadType = 1;

		if (previousLevel == -1) {
			loadType = 1;
		} else {
			for (int i = 0; i < relatedLevels[previousLevel].length; i++) {
				if (relatedLevels[previousLevel][i] == currentLevel) {
					loadType = 0;
					break;
				}
			}
		}

		// Loads the level in the background while the loading screen runs.
		new Thread() {
			@Override
			public final void run() {
				try {
					while (getLoadProgress() < 100) {
						if (getLoadState() == 1) {
							advanceLoading();
							continue;
						}
						callLoadAnimations(currentLevel, previousLevel);
						loadScript(currentLevel);
						callLoadScene(currentLevel);
						setLoadProgress(100);
						setShownProgress(100);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();

		switch (loadType) {
			case 0 :
				break;
			case 1 :
				lastCursor = 0;
				break;
		}
	}

	private static void releaseLoadingIcon() {
		iconImage = null;
	}

	// Advances the shown progress and enters the level once loading has finished.
	private static void updateLoading() {
		// The bar moves 3 per frame up to at least 95 even when the loader is behind, and after
		// that only while it trails loadProgress. With loadProgress at 40 the bar stops at 96; once loadProgress is 100
		// it goes 99, then 102, and the level is entered.
		if ((shownProgress < loadProgress) || (shownProgress < 95)) {
			shownProgress += 3;
		}

		// Both the shown and the real progress must reach 100; both variants then enter the level
		// the same way.
		if ((shownProgress >= 100) && (loadProgress >= 100)) {
			switch (loadType) {
				case 0 :
					TileMap.enterLevel(currentLevel);
					enterLoadedLevel();
					break;
				case 1 :
					TileMap.enterLevel(currentLevel);
					enterLoadedLevel();
					break;
			}
		}
	}

	private static void drawLoading(Graphics g) {
		clearScreen(g, 0);

		if (loadType == 1) {
			g.setColor(0xFFFFFF);
			g.setFont(FontSet.mainFont);
			g.drawImage(iconImage, 5, 5, 20);
			GameUtil.drawOutlinedString(g,
				"武林传之刀剑江湖录",
				5 + iconImage.getWidth() + 2,
				5 + iconImage.getHeight() + 2,
				36,
				0xFFFFFF,
				0x5D5959);

			// Value 4 replaces the level name with the challenge-mode text.
			if (levelEntryMode != 4) {
				g.setFont(FontSet.titleFont);
				GameUtil.drawOutlinedString(g,
					mapNames[currentLevel],
					240 / 2,
					320 / 2 - 5,
					33,
					0xFFFFFF,
					0x5D5959);
			} else {
				g.setFont(FontSet.titleFont);
				GameUtil.drawOutlinedString(g,
					"加载挑战模式",
					240 / 2,
					320 / 2 - 5,
					33,
					0xFFFFFF,
					0x5D5959);
			}

			g.setColor(0x4C3B18);
			g.fillRect(7, 320 / 2 - 2, 240 - 13, 5);
			g.setColor(0xF6C766);
			g.drawRect(5, 320 / 2 - 4, 240 - 10, 8);
			// The fill width is proportional to shownProgress over the 227-pixel track; for example, shownProgress
			// 50 gives 50 * 227 / 100 = 113 pixels.
			g.fillRect(7, 320 / 2 - 2, shownProgress * (240 - 13) / 100, 5);
			g.setFont(FontSet.mainFont);
			String str = "载入中";

			// sceneTimer cycles from 0 to 11, so sceneTimer / 3 adds between zero and three dots, each
			// dot lasting three frames.
			for (int i = 0; i < sceneTimer / 3; i++) {
				str += " .";
			}

			GameUtil.drawOutlinedString(g,
				str,
				240 - 0 - g.getFont().charWidth('W') * 7,
				320 - 5,
				36,
				0xFFFFFF,
				0x5D5959);

			sceneTimer++;
			if (sceneTimer > 11) {
				sceneTimer = 0;
			}
		}
	}

	private static void flushKeys() {
		KeyInput.reset();
	}

	private static void flushKeysAfterLoad() {
		KeyInput.reset();
	}

	// ------------------------------------------------------------------
	//  Gameplay frame
	// ------------------------------------------------------------------
	private static void updateGameplay() {
		// While the pause menu is open, the world is frozen and only the menu takes input.
		if (pauseMenuOpen) {
			updatePauseMenu();
		} else {
			// Each frame advances the world, moves the camera to the focus and scrolls the tile
			// map to it, in that order, so the scroll uses this frame's camera.
			sceneTimer++;
			processPending();
			renderObjects();
			cullObjects();
			updateFocusView();
			TileMap.scroll(cameraX, cameraY, false);
			rebuildDepthBuckets();
			// A value of activeGroup at 0 or more takes priority, so mask 8192 and mask 4096 are checked
			// only when activeGroup is negative.
			if (activeGroup >= 0) {
				setScene((byte) 41);
			} else if (KeyInput.matchesPressed(8192)) {
				setScene((byte) 7);
			} else if (KeyInput.matchesPressed(4096)) {
				pauseMenuOpen = true;
			}
		}
	}

	// Draws the gameplay screen with softkey labels and a blinking 0-key hint.
	private static void drawGameplay(Graphics g) {
		drawWorld(g);
		g.setClip(0, 0, 240, 320);
		// Standard softkey hints.
		GameUtil.drawOutlinedString(g, "暂停", 0, 320, 36, 0xFFFFFF, 0x000000);
		GameUtil.drawOutlinedString(g, "属性", 240, 320, 40, 0xFFFFFF, 0x000000);
		// Blinking 0-key hint.
		if (hintBlinkOn) {
			hintBlinkOn = false;
			GameUtil.drawOutlinedString(g, "按0键", 240 / 2, 320, 33, 0xFF0000, 0x5D5959);
		} else {
			hintBlinkOn = true;
			GameUtil.drawOutlinedString(g, "按0键", 240 / 2, 320, 33, 0xFFFFFF, 0x5D5959);
		}

		// The menu is drawn last, over the world and the HUD.
		if (pauseMenuOpen) {
			drawPauseMenu(g);
		}
	}

	/**
	 * Prepares challenge mode: resets the selection and loads the challenge record.
	 */

	public static final void enterChallengeScene() {
		// Starts at the opening screen of challenge mode, with entry 0 selected and no waves
		// cleared.
		KeyInput.reset();
		challengeIntroOpen = true;
		challengeIndex = 0;
		wavesCleared = 0;
		pauseMenuOpen = false;
		pauseMenuIndex = 0;
		loadRecord("WULIN2_V1.0.0_RMS_CHALLENGE", 1);
	}

	public static final void resetInputState() {
		KeyInput.reset();
	}

	// Challenge mode: opening screen, challenge selection and the wave loop.
	public static final void updateChallenge() {
		if (challengeIntroOpen) {
			// Mask 20480 combines bits 4096 and 16384.
			if (KeyInput.matchesPressed(20480)) {
				challengeListOpen = true;
				challengeIntroOpen = false;
			}
		} else if (challengeListOpen) {
			// The selection wraps around; with three entries, moving back from 0 goes to 2, and
			// moving forward from 2 goes to 0.
			if (KeyInput.matchesPressed(4)) {
				challengeIndex--;
				if (challengeIndex < 0) {
					challengeIndex = challengeConfig.length - 1;
				}
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(8)) {
				challengeIndex++;
				if (challengeIndex >= challengeConfig.length) {
					challengeIndex = 0;
				}
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(20480)) {
				Item.resetSkillProgress();
				// challengeUnlocked decides whether the confirmation or the notice follows.
				if (challengeUnlocked[challengeIndex] == 1) {
					challengeConfirmOpen = true;
				} else {
					challengeLockedOpen = true;
				}
				challengeListOpen = false;
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(8192)) {
				setScene((byte) 2);
			}
		} else if (challengeConfirmOpen) {
			if (KeyInput.matchesPressed(20480)) {
				challengeConfirmOpen = false;
				challengeListOpen = false;
				// Records the starting actor count, which the score uses as the size of one wave.
				waveSize = countLiveActors();
				KeyInput.reset();
				// Entry 0 plays as a plain PlayerCharacter; other entries build a TypedActor of
				// the type in column 0. The loop runs once, because there is one slot.
				if (challengeIndex == 0) {
					hero = null;
					for (int i = 0; i < 1; i++) {
						characterSlots[i] = null;
						characterSlots[i] = new PlayerCharacter();
						characterSlots[i].loadData(heroRecords[i]);
						hero = characterSlots[i];
					}
				} else {
					hero = null;
					for (int i = 0; i < 1; i++) {
						characterSlots[i] = null;
						characterSlots[i] = new TypedActor(challengeConfig[challengeIndex][0]);
						characterSlots[i].loadData(heroRecords[i]);
						hero = characterSlots[i];
						((TypedActor) hero).setKind(challengeConfig[challengeIndex][0]);
					}
				}
				hero.learnStartingSkills();
				hero.changeState((short) 0);
				hero.eventQueue.removeAllElements();
				// Flags 4096 and 8192 lock attacks and skills; a fighter starts with both free.
				hero.clearFlag(4096);
				hero.clearFlag(8192);
				for (int i = 0; i < 15; i++) {
					scriptFlags[i] = 0;
				}
				screenFlags = 0;
				shakeAmplitude = 0;
				shakeFrames = 0;
				fadeAlpha = 0;
				TileMap.counter = 0;
				// Focuses on enemy startFocusIndex only if it is set, the slot holds an actor, and that
				// actor lacks flag 256; otherwise it focuses on the hero.
				if (startFocusIndex != -1 && sceneActors[startFocusIndex] != null && !sceneActors[startFocusIndex].hasFlag(256)) {
					setFocusObject(sceneActors[startFocusIndex]);
				} else {
					setFocusObject(hero);
				}
				updateFocusView();
				// State 400 is Player.STARTED, so a running track is stopped before loadSounds
				// runs.
				if (music != null && music.getState() == 400) {
					GameUtil.stopPlayer(music);
				}
				loadSounds();
				hero.addConsumable((short) 0, 2);
				hero.addConsumable((short) 7, 2);
				if (challengeIndex != 0) {
					// Entry n takes its stat values from row n - 1 and writes each one to the hero
					// stat slot named in challengeStatSlots. For example, entry 2 uses row 1, so challengeStatSlots
					// must be at least as long as each row.
					for (int i = 0; i < challengeStats[challengeIndex - 1].length; i++) {
						hero.stats[challengeStatSlots[i]] = challengeStats[challengeIndex - 1][i];
					}
				}
				// Applied after the entry's stat values, so stat 4 always starts equal to the
				// final stat 5.
				hero.stats[4] = hero.stats[5];
			} else if (KeyInput.matchesPressed(8192)) {
				challengeConfirmOpen = false;
				challengeListOpen = true;
				KeyInput.reset();
			}
		} else if (challengeLockedOpen) {
			if (KeyInput.matchesPressed(20480)) {
				challengeLockedOpen = false;
				challengeListOpen = true;
			}
		} else if (pauseMenuOpen) {
			updatePauseMenu();
		} else {
			// Counts down the 140-frame pause between waves, then calls startNextWave and resumes
			// play.
			if (betweenWaves && nextWaveDelay > 0L) {
				nextWaveDelay -= 1L;
				if (nextWaveDelay == 0L) {
					// The cleared wave is counted when the next one starts (during the pause the
					// empty field already counts as the whole wave killed), with its new enemies.
					wavesCleared++;
					startNextWave();
					liveActorCount = countLiveActors();
					betweenWaves = false;
				}
			}
			sceneTimer++;
			// The score is waves cleared times the wave size plus the actors killed in this wave;
			// liveActorCount still holds the previous frame's count here. For example, waveSize 10, 2
			// waves and 3 alive give 20 + 7 = 27.
			markKills = wavesCleared * waveSize + (waveSize - liveActorCount);
			markTicks = sceneTimer;
			processPending();
			renderObjects();
			cullObjects();
			updateFocusView();
			TileMap.scroll(cameraX, cameraY, false);
			rebuildDepthBuckets();
			// Has no else, so mask 4096 is still checked in a frame that calls setScene with 41.
			if (activeGroup >= 0) {
				setScene((byte) 41);
			}
			if (KeyInput.matchesPressed(4096)) {
				pauseMenuOpen = true;
			}
			liveActorCount = countLiveActors();
			// The betweenWaves guard makes an empty field count as one cleared wave, not one per frame.
			if (liveActorCount <= 0 && !betweenWaves) {
				betweenWaves = true;
				nextWaveDelay = 140L;
				hero.addConsumable((short) 0, 2);
				hero.addConsumable((short) 7, 2);
			}
		}
	}

	// Handles input for the pause menu.
	public static final void updatePauseMenu() {
		// Checks in this order: exit confirmation, then the help screen, then the confirm
		// key, then navigation.
		if (GameScreens.confirmMenuReturn) {
			if (KeyInput.matchesPressed(4096)) {
				pauseMenuIndex = 0;
				pauseMenuOpen = false;
				GameScreens.confirmMenuReturn = false;
				setScene((byte) 2);
			}
			if (KeyInput.matchesPressed(8192)) {
				GameScreens.confirmMenuReturn = false;
			}
		} else if (helpOpen) {
			if (KeyInput.matchesPressed(8192)) {
				switch (pauseMenuIndex) {
					case 3 :
						helpOpen = false;
						// The help screen was pushed only for its init; left on the stack, the
						// status screens would draw it beneath them.
						GameScreens.popScreen();
						break;
				}
			}
		} else if (KeyInput.matchesPressed(20480)) {
			switch (pauseMenuIndex) {
				case 0 :// resume
					pauseMenuOpen = false;
					// Rebuilds the player for musicFileNames[currentMusicIndex]; a loop setting of
					// 0 plays it plainly, above 0 passes the setting on, and -1 plays nothing.
					if (musicOn && music != null && !pauseMenuOpen) {
						music = GameUtil.createPlayer(musicFileNames[currentMusicIndex]);
						if (currentMusicLoops == 0) {
							GameUtil.play(music);
						} else if (currentMusicLoops > 0) {
							GameUtil.playLooped(music, currentMusicLoops);
						}
					} else if (musicOn && currentScene == 4 && musicPaused) {
						GameUtil.play(music);
					}
					break;
				case 1 :// Music
					musicOn = !musicOn;
					// The menu track is the last entry of musicFileNames and is created on first
					// use; it plays only when music is switched on.
					if (soundOnPlayer == null) {
						soundOnPlayer = GameUtil.createPlayer(musicFileNames[musicFileNames.length - 1]);
					}
					if (musicOn) {
						GameUtil.playLooped(soundOnPlayer, 1);
					}
					break;
				case 2 :
					// miniMapOn and miniMapLabelOn flip together, so the shown on/off text always matches
					// the setting.
					if (miniMapOn) {
						miniMapOn = false;
						miniMapLabelOn = false;
					} else {
						miniMapOn = true;
						miniMapLabelOn = true;
					}
					break;
				case 3 :// Help
					GameScreens.pushScreen(1);
					helpOpen = true;
					break;
				case 4 :// Exit
					GameScreens.confirmMenuReturn = true;
					break;
			}
		} else {
			// Up and down wrap around the ends of pauseMenuItems.
			if (KeyInput.matchesPressed(1)) {
				pauseMenuIndex--;
				if (pauseMenuIndex < 0) {
					pauseMenuIndex = pauseMenuItems.length - 1;
				}
			} else if (KeyInput.matchesPressed(2)) {
				pauseMenuIndex++;
				if (pauseMenuIndex >= pauseMenuItems.length) {
					pauseMenuIndex = 0;
				}
			} else if (KeyInput.matchesPressed(8192)) {
				pauseMenuIndex = 0;
				pauseMenuOpen = false;
				if (musicOn && music != null && !pauseMenuOpen) {
					music = GameUtil.createPlayer(musicFileNames[currentMusicIndex]);
					if (currentMusicLoops == 0) {
						GameUtil.play(music);
					} else if (currentMusicLoops > 0) {
						GameUtil.playLooped(music, currentMusicLoops);
					}
				} else if (musicOn && currentScene == 4 && musicPaused) {
					GameUtil.play(music);
				}
			} else if (music != null && music.getState() == 400) {
				musicPaused = true;
				GameUtil.stopPlayer(music);
			}
		}
	}

	public static final void drawPauseMenu(Graphics g) {
		GameUtil.fillAlphaRect(g, 0, 0, 240, 320, 0xE0404040);
		int length = pauseMenuItems.length;
		// Items are centred as a block on the screen middle; with 5 items and lineHeight 20, y
		// starts at 160 - 50 = 110 and steps 20 down to 190.
		for (int i = 0; i < length; i++) {
			String suffix = "";
			// Entries 1 and 2 get an on/off suffix, from musicOn and from miniMapLabelOn.
			if (i == 1) {
				if (musicOn) {
					suffix = " 开";
				} else {
					suffix = " 关";
				}
			} else if (i == 2) {
				if (miniMapLabelOn) {
					suffix = " 开";
				} else {
					suffix = " 关";
				}
			}
			if (i == pauseMenuIndex) {
				GameUtil.drawOutlinedString(g,
					pauseMenuItems[i] + suffix,
					240 / 2,
					320 / 2 - length * FontSet.lineHeight / 2 + FontSet.lineHeight * i,
					17,
					0xFF0000,
					0x000000);
			} else {
				GameUtil.drawOutlinedString(g,
					pauseMenuItems[i] + suffix,
					240 / 2,
					320 / 2 - length * FontSet.lineHeight / 2 + FontSet.lineHeight * i,
					17,
					0xFFFFFF,
					0x000000);
			}
		}
		GameUtil.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
		GameUtil.drawOutlinedString(g, "返回", 240, 320, 40, 0xFFFFFF, 0x000000);
		// The help screen is drawn only while entry 3 is selected and helpOpen is set.
		if (pauseMenuIndex == 3 && helpOpen) {
			GameScreens.drawHelpScreen(g);
		}

		// Drawn after everything else, so the exit confirmation covers the menu with a second
		// translucent layer.
		if (GameScreens.confirmMenuReturn) {
			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, 0xE0404040);
			g.setColor(0xFFFFFF);
			GameUtil.drawWrappedText(g,
				"确定返回主菜单?&尚未保存的游戏进度将丢失!",
				20,
				new int[] { 0, 10, 106, 240 - 20, 106 },
				17);
			g.drawString("是", 8, 320, 36);
			g.drawString("否", 240 - 8, 320, 40);
		}
	}

	/*
	 * Dialog, choice, camera and script logic, keeping all shared state in static fields that every
	 * method reads and writes. drawDialogText pages a dialog by cutting pageEnd to what
	 * fits, and updateDialogInput then either moves pageStart to the next page or leaves
	 * through setScene. bindScripts binds an actor's trigger and script tables and pre-scans them
	 * with scanScripts. checkTriggers later picks the first trigger that
	 * fires and starts its script. updateScriptScene serves moving actors first, then queued actors, then
	 * the running script and its pause counter.
	 */

  /**
   * Handles keys for one frame of the dialog scene, by dialog state, and then pages the text or
   * closes the dialog.
   */
  private static void updateDialogInput()
  {
    switch (dialogMode) { case 1:
      if (KeyInput.matchesPressed(16384)) {
        // A press restarts the idle count so the auto-advance timer starts over.
        idleTicks = 0;
      } else {
        // auto-advance after a while without input
        idleTicks += 1; if (idleTicks > 18) {
          idleTicks = 0;
          // After 19 idle frames, sets the bit the advance check below tests, standing in for a
          // press.
          KeyInput.currentKeys |= 16384;
        }
      }
      break;
    case 2:
      // Options wrap within 1..choiceCount-1 and skip 0, e.g. with choiceCount 4, stepping past 3
      // gives 1 and stepping below 1 gives 3.
      if (KeyInput.matchesPressed(2)) {
        choiceIndex += 1;
        if (choiceIndex >= choiceCount) {
          choiceIndex = 1;
        }
        // Clearing keys after each step moves the selection one option per press.
        KeyInput.reset();
      } else if (KeyInput.matchesPressed(1)) {
        choiceIndex -= 1;
        if (choiceIndex <= 0) {
          choiceIndex = (choiceCount - 1);
        }
        KeyInput.reset();
      }
    case 3:
    default:
    }

    if ((KeyInput.matchesPressed(16384)) || (KeyInput.matchesPressed(4096))) {
      // If drawDialogText has reached the full length, the last page is showing and the dialog
      // ends; otherwise the next page starts where this one was cut.
      if (pageEnd == dialogText.length())
        setScene((byte) 8);
      else {
        pageStart = pageEnd;
        pageEnd = dialogText.length();
        pageColor = pageEndColor;
      }
      KeyInput.reset();
    }
  }

  /**
   * Draws the world and then, by dialog state, either a portrait with a name and paged text, a
   * choice list, or a plain text box.
   */
  private static void paintDialog(Graphics g) {
    drawWorld(g);
    // The HUD leaves the clip at its mini-map, which would hide the portrait.
    g.setClip(0, 0, 240, 320);
    switch (dialogMode) {
    case 0:
    case 1:
      if (portraitBox == 0) {
        // Draws the portrait centred in rect 3, e.g. x 10 and width 40 give centre x 30.
        drawAnimFrame(g, portraitFrame - 1, 
          dialogRects[3][1] + (dialogRects[3][3] >> 1), 
          dialogRects[3][2] + (dialogRects[3][4] >> 1));
        GameScreens.drawFrameWithBackdrop(g, 262144);

        String str = getString(speaker.attributes[19]);
        g.setColor(16777215);
        // Centres the actor's name in rect 1, both across the rect and vertically by the font
        // height.
        g.drawString(str, dialogRects[1][1] + dialogRects[1][3] / 2, 
          dialogRects[1][2] + (dialogRects[1][4] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        drawDialogText(g, 3, -1, dialogRects[2]);
      } else {
        drawAnimFrame(g, portraitFrame - 1, 
          dialogRects[3][1] + (dialogRects[3][3] >> 1), 
          dialogRects[3][2] + (dialogRects[3][4] >> 1));
        GameScreens.drawFrameWithBackdrop(g, 262145);

        String str = getString(speaker.attributes[19]);
        g.setColor(16777215);
        g.drawString(str, dialogRects[1][1] + dialogRects[1][3] / 2, 
          dialogRects[1][2] + (dialogRects[1][4] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        drawDialogText(g, 3, -1, dialogRects[2]);
      }
      break;
    case 2:
      {
        GameScreens.drawFrameWithBackdrop(g, 262147);

        int[] rect = dialogRects[1];
        int x = rect[1];
        int y = rect[2];
        int width = rect[3];
        // Option 0 is drawn only when choiceZeroAllowed; updateDialogInput never selects it.
        for (int option = choiceZeroAllowed ? 0 : 1; option < choiceCount; option++) {
          if (choiceIndex == option) {
            g.setColor(1920347);
            g.fillRect(x, y, width, FontSet.lineHeight);
            g.setColor(-1920348);
          } else {
            g.setColor(pageColor);
          }
          String str = dialogText.substring(choiceOffsets[option], choiceOffsets[(option + 1)]);
          // Only the selected option scrolls when it is too wide; the others are clipped to the
          // row and the clip is restored to the full 240x320 screen.
          if ((choiceIndex == option) && (FontSet.font.stringWidth(str) >= width))
            GameUtil.drawScrollingText(g, str, x, y, width, FontSet.lineHeight);
          else {
            g.setClip(x, y, width, FontSet.lineHeight);
            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
          }
          y += FontSet.lineHeight;
        }
        GameUtil.drawOutlinedString(g, "确定", 3, 320, 36, 16777215, 0);
      }
      break;
    case 3:
      GameScreens.drawFrameWithBackdrop(g, 262146);
      drawDialogText(g, 3, -1, dialogRects[1]);
      GameUtil.drawOutlinedString(g, "确定", 3, 320, 36, 16777215, 0);
    }
  }

  /**
   * Draws dialogText from pageStart with word-free wrapping into the rect, showing at most
   * maxLines lines and highlighting line highlightLine when it is positive.
   */
  private static void drawDialogText(Graphics g, int maxLines, int highlightLine, int[] rect)
  {
    int x = rect[1];
    int y = rect[2];
    int line = 0;

    if (highlightLine > 0) {
      g.setColor(1920347);
      g.fillRect(x, y + highlightLine * FontSet.lineHeight, rect[3], FontSet.lineHeight);
    }
    g.setColor(pageColor);
    for (int charIndex = pageStart; charIndex < pageEnd; charIndex++) {
      int lineBreak = 0;
      int signOffset = 0;
      // apply the first text sign placed at this character, if any
      for (int sign = 0; sign < dialogSignCount; ) {
        // Text signs are triples, so the cursor signOffset advances by 3 per sign.
        if (charIndex != textSigns[(signOffset + 0)]) {
          signOffset += 3;
          sign++;
          continue;
        }

        switch (textSigns[(signOffset + 1)]) {
        case 0:
          lineBreak = 1;
          break;
        case 1:
          if (textSigns[(signOffset + 2)] == -1) g.setColor(16777215);
          else g.setColor(colorTable[textSigns[(signOffset + 2)]]);
          break;
        case 2:
          if (textSigns[(signOffset + 2)] == -1) g.setFont(FontSet.font);
          else {
            int oldHeight = g.getFont().getHeight();
            g.setFont(fontTable[textSigns[(signOffset + 2)]]);
            // Moves the baseline up by half the height gain so a larger font stays centred on the
            // line.
            y -= g.getFont().getHeight() - oldHeight >> 1;
          }
          break;
        case 4:
          if (textSigns[(signOffset + 2)] == -1) speaker.setExpression(-1);
          else speaker.setExpression(expressionTable[textSigns[(signOffset + 2)]]);
          break;
        case 5:
          break;
        case 6:
          break;
        default:
          System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(textSigns[(signOffset + 1)]).toString());
        }
        break;
      }

      char c = dialogText.charAt(charIndex);

      // A type-0 sign or a character overflowing the right edge starts a new line.
      if ((lineBreak != 0) || (x + g.getFont().charWidth(c) > rect[1] + rect[3])) {
        line++; x = rect[1]; y += FontSet.lineHeight;
        // With maxLines = 3, lines 0..2 fit; on the fourth, pageEnd is set to charIndex,
        // which ends the loop and marks where the next page begins.
        if (line >= maxLines) {
          pageEnd = charIndex;
          continue;
        }

      }

      g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
      x += g.getFont().charWidth(c);

      // Drawing the last character marks the whole text as shown, which updateDialogInput takes as
      // the end of the dialog.
      if (charIndex == dialogText.length() - 1) {
        pageEnd = dialogText.length();
      }
    }

    // Keeps the colour set by colour signs so the next page can resume with it.
    pageEndColor = g.getColor();
  }

  /**
   * Draws the given frame of the animation selected by typeSheets[4] at the given point; a negative
   * frame draws nothing.
   */
  public static final void drawAnimFrame(Graphics g, int frame, int x, int y)
  {
    if (frame < 0) {
      return;
    }
    int animIndex = typeSheets[4];
    if ((animIndex >= 0) && (animIndex <= Actor.animations.length)) {
      Sprite2 anim = Actor.animations[animIndex];
      if (anim == null) {
        System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
        return;
      }

      if (frameOffsets == null) {
        frameOffsets = new short[anim.actionCount][2];
      }

      // Fills the cached offset pair for this frame and uses its first value as the draw offset.
      anim.advance((short)frame, frameOffsets[frame]);
      anim.drawFrame(g, frame, frameOffsets[frame][0], x, y, false);
    }
  }

  private static void openShop() {
    KeyInput.reset();
    // Hands the hero and shopMode to GameScreens before pushing screen 9, so the new screen
    // sees them.
    GameScreens.setPlayer(hero);
    GameScreens.setShopMode(shopMode);
    GameScreens.pushScreen(9);
  }

  private static void updateShop() {
    GameScreens.updateCurrentScreen();
  }

  private static void drawShop(Graphics g) {
    clearScreen(g, 0);
    GameScreens.drawScreenStack(g);
  }

  private static void startCameraPan() {
    // Puts the cursor at the middle of the 240x320 view.
    panX = (cameraX + 120);
    panY = (cameraY + 160);
  }

  private static void updateCameraPan() {
    int[] distances = new int[8];
    // up to five single steps per call toward the target
    for (int step = 4; step > -1; step--) {
      // Scores all eight neighbours by Manhattan distance to the target and takes the lowest; a
      // diagonal lowers it by 2, so diagonals win when both axes differ, e.g. from (0,0) to (3,1)
      // the first step goes to (1,1).
      distances[0] = (Math.abs(panTargetX - (panX - 1)) + Math.abs(panTargetY - panY));
      distances[1] = (Math.abs(panTargetX - (panX + 1)) + Math.abs(panTargetY - panY));
      distances[2] = (Math.abs(panTargetX - panX) + Math.abs(panTargetY - (panY - 1)));
      distances[3] = (Math.abs(panTargetX - panX) + Math.abs(panTargetY - (panY + 1)));
      distances[4] = (Math.abs(panTargetX - (panX - 1)) + Math.abs(panTargetY - (panY - 1)));
      distances[5] = (Math.abs(panTargetX - (panX - 1)) + Math.abs(panTargetY - (panY + 1)));
      distances[6] = (Math.abs(panTargetX - (panX + 1)) + Math.abs(panTargetY - (panY + 1)));
      distances[7] = (Math.abs(panTargetX - (panX + 1)) + Math.abs(panTargetY - (panY - 1)));

      int best = 0;
      for (int neighbour = distances.length - 1; neighbour >= 0; neighbour--) {
        // Scanning from 7 down with a strict compare means that, on a tie, index 0 keeps the
        // choice if it is a minimum, and otherwise the highest index wins.
        if (distances[neighbour] < distances[best]) best = neighbour;
      }
      switch (best) {
      case 0:
        panX -= 1; break;
      case 1:
        panX += 1; break;
      case 2:
        panY -= 1; break;
      case 3:
        panY += 1; break;
      case 4:
        panX -= 1; panY -= 1; break;
      case 5:
        panX -= 1; panY += 1; break;
      case 6:
        panX += 1; panY += 1; break;
      case 7:
        panX += 1; panY -= 1;
      }
    }

    // The view follows the cursor and is clamped before the tile map is scrolled.
    clampView(panX, panY);
    TileMap.scroll(cameraX, cameraY, false);

    // Only an exact arrival ends the camera move.
    if (Math.abs(panX - panTargetX) + Math.abs(panY - panTargetY) < 1)
      setScene((byte) 8);
  }

  private static void drawCameraPan(Graphics g)
  {
    drawWorld(g);
  }

  private static final void setScreenFlag(int flag) {
    screenFlags |= flag;
  }

  private static void startFade(int fadeFlag, int duration) {
    // alpha change per tick so that 255 is covered in the given duration
    fadeAlphaStep = 17850 / duration;
    fadeAlpha = fadeFlag == 8 ? 0 : 255;
    // Fade flags 8 and 16 exclude each other: starting one clears the other, with 8 rising from
    // alpha 0 and the other starting from 255.
    screenFlags &= ~(fadeFlag == 8 ? 16 : 8);
    screenFlags |= fadeFlag;
  }

  public static final void setShake(int amplitude, int duration) {
    // A zero argument leaves the current value unchanged; the duration becomes 70 ms ticks, e.g.
    // 1400 gives 20.
    if (amplitude != 0) {
      shakeAmplitude = amplitude;
    }
    if (duration != 0) {
      shakeFrames = duration / 70;
    }
  }

  public static final void startHighlight(int[] spriteIds) {
    highlightOn = true;
    highlightIds = spriteIds;
    startFade(8, 2000);
  }

  public static final void clearHighlight() {
    highlightOn = false;
    highlightIds = null;
    fadeAlpha = 0;
    // Also cancels the fade-in flag that startHighlight set.
    screenFlags &= ~8;
  }

  /**
   * Runs one logic frame, taking the first branch that applies: movement, queued actors, the
   * script, or the pause countdown.
   */
  private static void updateScriptScene() {
    if (Actor.movingCount > 0) {
      cullObjects();
      updateWalkingActors();
      updateFocusView();
      TileMap.scroll(cameraX, cameraY, false);
      rebuildDepthBuckets();
    } else if (waitingActionIds.size() > 0) {
      int i = waitingActionIds.size();
      // Walks backward so removing an element does not shift the ones not yet visited.
      while (--i >= 0) {
        Actor actor = (Actor)waitingActors.elementAt(i);
        actor.update();
        if (actor.isAnimFinished()) {
          actor.changeState((short)2);
          waitingActionIds.removeElementAt(i);
          waitingActors.removeElementAt(i);
        }
      }
    } else if (scriptPauseTicks <= 0) {
      // A true result means the script finished; the caller is released and the scene saved in
      // returnScene is restored.
      if (runScript()) {
        scriptActor.scriptRunning = false;
        scriptActor = null;
        effectList = null;
        setScene(returnScene);
      }
    } else if (scriptPauseTicks > 0) {
      scriptPauseTicks -= 1;
    }
  }

  private static void updateWalkingActors() {
    Actor actor = null;
    for (byte idx = 0; idx < visibleCount; idx = (byte)(idx + 1)) {
      // Only actors with both flag 8 and flag 512 are updated and animated.
      if (((actor = sceneActors[visibleIds[idx]]) == null) || (!actor.hasFlag(8)) || (!actor.hasFlag(512)))
        continue;
      actor.update();
      actor.applyFrame();
    }
    for (int i = 0; i < 1; i++) {
      if ((characterSlots[i] == null) || (!characterSlots[i].hasFlag(8)) || (!characterSlots[i].hasFlag(512)))
        continue;
      characterSlots[i].update();
      characterSlots[i].applyFrame();
    }
  }

  private static void drawScriptScene(Graphics g)
  {
    drawWorld(g);
  }

  /**
   * Binds the actor's trigger and script tables by block id props[5], e.g. with blockCount 10, id
   * 12 uses levelTriggers[2] and levelScripts[2]; a negative id binds nothing.
   */
  public static final void bindScripts(Actor actor)
  {
    short blockId = actor.attributes[5];
    if (blockId > -1) {
      if (blockId < blockCount) {
        actor.triggers = sharedTriggers[blockId];
        actor.scripts = sharedScripts[blockId];
      } else {
        actor.triggers = levelTriggers[(blockId - blockCount)];
        actor.scripts = levelScripts[(blockId - blockCount)];
      }
      // initScripts runs before the pre-scan, so flags added by the scan are not cleared by it.
      actor.initScripts();
      scanScripts(actor);
    }
  }

  /**
   * True only when the counter equals the value exactly.
   */
  public static final boolean counterEquals(int counter, byte value)
  {
    if (counters[counter] == value) {
      return true;
    }
    return false;
  }

  /**
   * Mode 0 adds the value and mode 1 sets it; other modes leave the counter alone.
   */
  public static final void setCounter(int counter, byte value, int operation) {
    if (1 == value) {
      // Packs the level above the caller's props[1], e.g. level 3 and id 5 give 3077; the two
      // parts stay separable while props[1] is below 1024.
      counterOrigins[counter] = ((short)(currentLevel << 10 | scriptActor.attributes[1]));
    }
    if (operation == 0) {
      counters[counter] = ((short)(counters[counter] + value));
    } else if (operation == 1)
      counters[counter] = value;
  }

  public static final void scanScripts(Actor actor)
  {
    // each script: a command count, then per command an opcode and its arguments
    for (int script = 0; script < actor.triggers.length; script++) {
      // Reads the argument values only to move the read position; opcodes not listed read no
      // argument bytes.
      scanBytes = actor.scripts[script];
      scanPos = 0;
      byte commandCount = scanBytes[(scanPos++)];

      for (int command = 0; command < commandCount; ) {
        command++;
        int opcode = scanBytes[(scanPos++)];

        switch (opcode) {
        case 0:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 1:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          readScriptArg(opcode, 3);
          break;
        case 2:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          readScriptArg(opcode, 3);
          break;
        case 3:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          readScriptArg(opcode, 3);
          break;
        case 4:
          readScriptArg(opcode, 0);
          break;
        case 5:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          break;
        case 6:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 10:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          readScriptArg(opcode, 3);
          readScriptArg(opcode, 4);
          break;
        case 11:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          readScriptArg(opcode, 3);
          break;
        case 12:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 14:
          readScriptArg(opcode, 0);
          break;
        case 15:
          {
            int flagId = readScriptArg(opcode, 0);
            readScriptArg(opcode, 1);
            // Opcode 15 registers its first argument as a flag id when its third argument is 1,
            // skipping ids already present.
            if ((readScriptArg(opcode, 2) == 1) && (!actor.flagIds.contains(String.valueOf(flagId))))
              actor.flagIds.addElement(String.valueOf(flagId));
          }
          break;
        case 16:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 17:
          readScriptArg(opcode, 0);
          break;
        case 18:
          readScriptArg(opcode, 0);
          break;
        case 19:
          readScriptArg(opcode, 0);
          break;
        case 20:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          break;
        case 21:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 22:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          break;
        case 23:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          readScriptArg(opcode, 2);
          break;
        case 24:
          readScriptArg(opcode, 0);
          break;
        case 25:
          readScriptArg(opcode, 0);
          readScriptArg(opcode, 1);
          break;
        case 26:
          readScriptArg(opcode, 0);
          break;
        default:
        }
      }
    }

    // Clears the shared read state so no later read sees this actor's bytes.
    scanBytes = null;
    scanPos = 0;
  }

  private static int readScriptArg(int opcode, int argIndex)
  {
    // The width comes from the opcode and argument position, and the position advances by that
    // width after the read.
    byte width = commandArgSizes[opcode][argIndex];

    int value = GameUtil.readInt(scanBytes, scanPos, width);
    scanPos += width;

    return value;
  }

  /**
   * Scans triggers from scriptIndex and starts the script of the first one whose type test and
   * conditions pass; triggers before scriptIndex are not checked in this call.
   */
  public static final void checkTriggers(Actor actor)
  {
    for (int i = actor.scriptIndex; i < actor.triggers.length; i++) {
      actor.trigger = actor.triggers[i];
      switch (actor.trigger[0]) {
      case 0:
        if (isNearHero(actor) && hero.isIdleType())
          break;
        continue;
      case 1:
        if (KeyInput.matchesPressed(16384) && isNearHero(actor) && hero.isIdleType())
          break;
        continue;
      case 2:
        {
          if (!actor.hasFlag(128))
            continue;
          // fires once the current action's last frame has played out
          Sprite2 anim = Actor.animations[actor.attributes[6]];
          short action = actor.attributes[7];
          byte frameCount = anim.frameCounts[action];
          // Reads the current frame's duration from the 5-bit field in bits 10-14 of its first
          // frameInfo entry; entries are two per frame.
          int frameTicks = anim.frameInfo[anim.actionStarts[action] + (actor.animState[0] << 1)] >> 10 & 0x1f;
          // Fires on the final tick of the action's final frame.
          if ((actor.animState[0] + 1 >= frameCount) && (actor.animState[1] + 1 >= frameTicks))
            break;
          continue;
        }
      case 3:
        if (!hero.hasFlag(128))
          continue;
        break;
      default:
        // Trigger types other than 0-3 always pass to the condition check.
        break;
      }

      actor.scriptPos = 1;
      if (evalConditions(actor)) {
        // The next call resumes after this trigger, wrapping, e.g. with 4 triggers, a fire at
        // index 3 resumes at 0.
        actor.scriptIndex = ((short)((i + 1) % actor.triggers.length));
        actor.scriptRunning = true;
        startScript(actor, actor.scripts[i]);
        return;
      }
    }

    // When nothing fires, the next scan starts from the first trigger.
    actor.scriptIndex = 0;
  }

	/*
	 * Holds the game's shared static state on a Canvas and runs a small bytecode script engine over
	 * it. evalConditions reads a condition list from an actor's own script bytes and checks item
	 * counts, counters, stats, flags, a dialog choice or a key against operands. startScript loads an
	 * effect list into a shared buffer and switches to scene 8. runScript then executes effects until
	 * one must wait, such as a camera move, a delay, a walk, a dialog or a level change. Because the
	 * cursor lives in static fields, the next runScript call resumes where the last one stopped.
	 * Operand widths for both languages come from two byte-length tables.
	 */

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
        int expectedChoice = 0;
        // The first byte of a condition list is the number of conditions. A zero or negative count
        // skips the loop, so the list passes.
        byte count = actor.trigger[actor.scriptPos++];

        // Stops at the first failing condition. The remaining conditions' operands are not read,
        // so scriptPos is left inside the list in that case.
        while (result == true && loopIdx < count) {
            // 条件比对
            loopIdx++;
            byte opCode = actor.trigger[actor.scriptPos++];
            // An opcode with no case here reads no operands and leaves the result unchanged, so it
            // counts as passing.
            switch (opCode) {
                case 7:
                    int itemIdx = readOperand(actor, opCode, 0);
                    int itemOpType = readOperand(actor, opCode, 1);
                    int itemVal = readOperand(actor, opCode, 2);
                    int heldCount = 0;
                    // One index space covers both arrays. For example, with 20 items, index 23
                    // reads storyItemCounts[3], and an index past both arrays compares against 0.
                    if (itemIdx < Item.consumableTexts.length) {
                        // 物品数量
                        heldCount = hero.consumableCounts[itemIdx];
                    } else if (itemIdx < Item.consumableTexts.length + Item.storyTexts.length) {
                        heldCount = hero.storyItemCounts[itemIdx - Item.consumableTexts.length];
                    }
                    result = compare(heldCount, itemOpType, itemVal);
                    break;
                case 5:
                    int counterIdx = readOperand(actor, opCode, 0);
                    int counterOpType = readOperand(actor, opCode, 1);
                    int counterVal = readOperand(actor, opCode, 2);
                    result = compare(counters[counterIdx], counterOpType, counterVal);
                    break;
                case 6:
                    // With no stats, the condition fails before its operands are read.
                    if (hero.stats == null) {
                        result = false;
                        break;
                    }
                    int attrIdx = readOperand(actor, opCode, 0);
                    int attrOpType = readOperand(actor, opCode, 1);
                    int attrVal = readOperand(actor, opCode, 2);
                    // A negative index selects props instead of stats, for example -8 reads
                    // props[8].
                    if (attrIdx < 0) {
                        result = compare(hero.attributes[-attrIdx], attrOpType, attrVal);
                        break;
                    }
                    // Stat 11 is compared as unsigned 16 bits, so a stored -1 compares as 65535.
                    if (attrIdx == 11) {
                        result = compare(hero.stats[attrIdx] & 0xffff, attrOpType, attrVal);
                    } else {
                        result = compare(hero.stats[attrIdx], attrOpType, attrVal);
                    }
                    break;
                case 8:
                    int flagIdx = readOperand(actor, opCode, 0);
                    int flagOpType = readOperand(actor, opCode, 1);
                    int flagVal = readOperand(actor, opCode, 2);
                    // Flags 30 to 39 live in globalFlags, for example flag 35 reads globalFlags[5].
                    if (flagIdx >= 30 && flagIdx < 40) {
                        result = compare(globalFlags[flagIdx - 30], flagOpType, flagVal);
                        break;
                    }
                    result = compare(scriptFlags[flagIdx], flagOpType, flagVal);
                    break;
                case 9:
                    int textIdx = readOperand(actor, opCode, 0);
                    // The operand is an index into levelDialogTexts, whose text gives the expected
                    // choice number.
                    expectedChoice = Integer.parseInt(levelDialogTexts[textIdx].trim());
                    result = choiceIndex == expectedChoice;
                    // A matching choice is consumed by resetting it to -1, so a later condition 9
                    // in the same or another list cannot match it again.
                    if (result) {
                        choiceIndex = -1;
                    }
                    break;
                case 10:
                    int keyIdx = readOperand(actor, opCode, 0);
                    // 检测按键状态
                    result = isKeyPressed(keyIdx);
                    break;
            }
        }
        return result;
    }

    /**
     * Reads the operand at operandIdx of a condition opcode as a big or little integer of the
     * table's width, as GameUtil.readInt defines, and moves the actor's cursor past it. Operands must
     * be read in order.
     */
    private static int readOperand(Actor actor, int instrType, int operandIdx) {
        byte opLen = conditionArgSizes[instrType][operandIdx];
        int result = GameUtil.readInt(actor.trigger, actor.scriptPos, opLen);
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
        if ((typeFlags[actor.attributes[0]] & 0x10) == 16) {
            short bounds[] = actor.getCollisionBox();
            result = GameUtil.pointInRect(target.attributes[8], target.attributes[9], bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            // 计算曼哈顿距离（垂直+水平），（用像素长度度量）
            if ((Math.abs(actor.attributes[8] - target.attributes[8]) + Math.abs(actor.attributes[9] - target.attributes[9])) < TileMap.tileWidth() * 3) {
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
    private static boolean isKeyPressed(int keyIdx) {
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
        return KeyInput.matchesPressed(keyIdx);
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

    public final static void startScript(Actor actor, byte script[]) {
        // Records the scene active before the script, since setScene below switches away from it.
        returnScene = currentScene;
        scriptActor = actor;
        effectList = script;
        effectsStarted = 0;
        effectPos = 0;
        // The effect list must be assigned before this read, which takes the effect count and moves
        // the cursor to the first opcode.
        effectTotal = effectList[effectPos++];
        setScene((byte) 8);
    }

    /**
     * 执行脚本中的效果列表
     * @return true 执行结束；false 暂停，等待继续执行
     */
    private static boolean runScript() {
        // Runs until the count is reached or an effect returns false to wait. The static cursor
        // lets the scene that waited call runScript again to continue.
        while (effectsStarted < effectTotal) {
            effectsStarted++;
            byte opCode = effectList[effectPos++];
            switch (opCode) {
                case 15:
                    int counterIdx = readEventOperand(opCode, 0);
                    int counterOperation = readEventOperand(opCode, 1);
                    byte counterValue = (byte) readEventOperand(opCode, 2);
                    setCounter(counterIdx, counterValue, counterOperation);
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
                    currentMusicIndex = soundId;
                    currentMusicLoops = loop;
                    if (soundId >= 0 && soundId < musicFileNames.length) {
                        music = GameUtil.createPlayer(musicFileNames[soundId]);
                        if (musicOn) {
                            // Loop 0 uses GameUtil.play, and any other digit asks
                            // GameUtil.playLooped for that many plays.
                            if (loop == 0) {
                                GameUtil.play(music);
                            } else {
                                GameUtil.playLooped(music, loop);
                            }
                        }
                    }
                    break;
                case 19:
                    GameUtil.stopPlayer(music);
                    music = null;
                    currentMusicIndex = -1;
                    currentMusicLoops = -1;
                    break;
                case 21:
                    int respawnRoleId = readEventOperand(opCode, 0);
                    int respawnCount = readEventOperand(opCode, 1);
                    // The operands are read only to keep the cursor aligned; this effect just logs
                    // them.
                    int respawnSpan = readEventOperand(opCode, 2);
                    System.out.println(">>角色重生：roleID=" + respawnRoleId + ", count=" + respawnCount + ", span=" + respawnSpan);
                    break;
                case 23:
                    int panCol = readEventOperand(opCode, 0);
                    int panRow = readEventOperand(opCode, 1);
                    int panSpeed = readEventOperand(opCode, 2);
                    System.out.println(">>屏幕移至某点：x=" + panCol + ", y=" + panRow + ", sp=" + panSpeed);
                    // Converts the target tile into a pixel target for scene 11, and the script
                    // waits until that scene calls back.
                    panTargetX = panCol * TileMap.tileWidth() + (TileMap.tileWidth() >> 1);
                    panTargetY = panRow * TileMap.tileHeight() + (TileMap.tileHeight() >> 1);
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
                    scriptPauseTicks = pauseTime / 70;
                    return false;
                case 11:
                    int posX = readEventOperand(opCode, 0);
                    int posY = readEventOperand(opCode, 1);
                    int layer = readEventOperand(opCode, 2);
                    int tileValue = readEventOperand(opCode, 3);
                    // A return of -1 means the tile was not changed, so nothing is recorded.
                    int ret = TileMap.setTile((byte) layer, posX, posY, (byte) tileValue);
                    if (ret != -1) {
                        short tileChange[] = new short[2];
                        tileChange[0] = (short) (byte) layer;
                        tileChange[1] = (short) (byte) tileValue;
                        // The change is saved under the current level with the position packed as
                        // 12 bits each. For example, x 5 and y 3 give 5 shifted left by 12, OR 3,
                        // which is 20483; coordinates above 4095 wrap.
                        putPackedData(1, currentLevel, (posX & 0xfff) << 12
                                | posY & 0xfff, tileChange);
                    }
                    break;
                case 0:
                    int aiActorId = readEventOperand(opCode, 0);
                    int aiType = readEventOperand(opCode, 1);
                    int aiAction = readEventOperand(opCode, 2);
                    Actor aiActor;
                    if ((aiActor = getSprite(aiActorId)) != null) {
                        aiActor.setAiType((short) aiType);
                        // Only AI type 2 also takes the third operand as an action; for other
                        // types it is read and ignored.
                        if (aiType == 2) {
                            aiActor.changeState((short) aiAction);
                        }
                    }
                    break;
                case 2:
                    int level = readEventOperand(opCode, 0);
                    int cellX = readEventOperand(opCode, 1);
                    int cellY = readEventOperand(opCode, 2);
                    short facing = (short) readEventOperand(opCode, 3);
                    // Places the hero at the center of the target tile, for example tile 4 with
                    // 16-pixel tiles gives pixel 72.
                    short xPix = (short) (cellX * TileMap.tileWidth() + (TileMap.tileWidth() >> 1));
                    short yPix = (short) (cellY * TileMap.tileHeight() + (TileMap.tileHeight() >> 1));
                    // The same level only repositions the hero and camera and continues. Another
                    // level goes through changeLevel and suspends the script.
                    if (level == currentLevel) {
                        Actor player = getSprite(1);
                        // 设置当前位置
                        player.setPosition(xPix, yPix);
                        // 设置英雄的朝向
                        player.setDirection(facing);
                        updateFocusView();
                        TileMap.scroll(cameraX, cameraY, true);
                    } else {
                        changeLevel(level, xPix, yPix, facing, true);
                        return false;
                    }
                    break;
                case 3:
                    int placedId = readEventOperand(opCode, 0);
                    int placeCol = readEventOperand(opCode, 1);
                    int placeRow = readEventOperand(opCode, 2);
                    int placeFacing = readEventOperand(opCode, 3);
                    Actor placed;
                    // An ActivatorTile of kind 1 is triggered instead of moved, unless it carries
                    // flag 256, in which case the effect does nothing.
                    if ((placed = getSprite(placedId)) instanceof ActivatorTile
                            && ((ActivatorTile) placed).kind == 1) {
                        ActivatorTile activator = (ActivatorTile) placed;
                        if (!activator.hasFlag(256)) {
                            activator.activated = true;
                            activator.handleState();
                            setScene((byte) 41);
                            return false;
                        }
                    } else {
                        // 格子坐标换算为像素坐标（格子中心）
                        int placeX = placeCol * TileMap.tileWidth() + (TileMap.tileWidth() >> 1);
                        int placeY = placeRow * TileMap.tileHeight() + (TileMap.tileHeight() >> 1);
                        if (placed != null) {
                            // Every actor except the hero is reset before being placed, so the
                            // hero keeps its state.
                            if (!(placed instanceof PlayerCharacter)) {
                                // 不是英雄
                                placed.reset();
                            }
                            // Flags 16 and 8 are set here and cleared by effect 4, and both
                            // effects then refresh the object list and turn order.
                            placed.setFlag(16);
                            placed.setFlag(8);
                            placed.setPosition((short) placeX, (short) placeY);
                            placed.setDirection((short) placeFacing);
                            // The placement tile center also becomes the actor's home position.
                            placed.homeX = (short) placeX;
                            placed.homeY = (short) placeY;
                            cullObjects();
                            rebuildDepthBuckets();
                        }
                    }
                    break;
                case 6:
                    int statIdx = readEventOperand(opCode, 0);
                    int statValue = readEventOperand(opCode, 1);
                    int statActorId = readEventOperand(opCode, 2);
                    Actor statActor;
                    if ((statActor = getSprite(statActorId)) != null) {
                        // A negative index writes props, except -14, which goes through
                        // setDirection. Stat 19 is assigned, and every other stat is incremented
                        // by the value.
                        if (statIdx < 0) {
                            if (Math.abs(statIdx) == 14) {
                                statActor.setDirection((short) statValue);
                            } else {
                                // 更新属性
                                statActor.attributes[Math.abs(statIdx)] = (short) statValue;
                            }
                        } else if (statIdx == 19) {
                            statActor.stats[statIdx] = (short) statValue;
                        } else {
                            // 更新属性
                            statActor.stats[statIdx] += (short) statValue;
                            // Stats 10 and 11 adjust the hero even when the target actor is
                            // someone else: 10 recomputes defense and 11 is clamped at zero.
                            if (statIdx == 10) {
                                hero.checkLevelUp();
                            } else if (statIdx == 11 && hero.stats[11] < 0) {
                                hero.stats[11] = 0;
                            }
                        }
                    }
                    break;
                case 4:
                    int removedId = readEventOperand(opCode, 0);
                    Actor removed;
                    if ((removed = getSprite(removedId)) != null) {
                        removed.clearFlag(16);
                        removed.clearFlag(8);
                        cullObjects();
                        rebuildDepthBuckets();
                    }
                    break;
                case 14:
                    // Ends the list at once with a script-chosen state and returns true, so any
                    // effects after this one are skipped.
                    returnScene = (byte) readEventOperand(opCode, 0);
                    return true;
                case 5:
                    int queuedId = readEventOperand(opCode, 0);
                    int queuedAction = readEventOperand(opCode, 1);
                    Actor queued;
                    if ((queued = getSprite(queuedId)) != null) {
                        // Actors whose props[3] is 2 are skipped without queueing or waiting.
                        if (queued.attributes[3] != 2) {
                            // 输出对象动作id
                            waitingActionIds.addElement(String.valueOf(queued.attributes[7]));
                            // 设置对象动作
                            queued.changeState((short) queuedAction);
                            // 加入队列
                            waitingActors.addElement(queued);
                            // Consecutive queue effects are batched; the script waits only after
                            // the last one in a run.
                            if (effectsStarted < effectTotal && effectList[effectPos] == 5) {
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
                    int skillId = readEventOperand(opCode, 1);
                    readEventOperand(opCode, 2);
                    Item.learnSkill((byte) skillId);
                    break;
                case 10:
                    // Stores the five dialog operands for scene 9, then waits for that scene.
                    dialogMode = (short) readEventOperand(opCode, 0);
                    talkTargetId = (short) readEventOperand(opCode, 1);
                    portraitBox = (short) readEventOperand(opCode, 2);
                    portraitFrame = (short) readEventOperand(opCode, 3);
                    dialogTextId = (short) readEventOperand(opCode, 4);
                    setScene((byte) 9);
                    return false;
                case 1:
                    int moverId = readEventOperand(opCode, 0);
                    int moveCol = readEventOperand(opCode, 1);
                    int moveRow = readEventOperand(opCode, 2);
                    int moveDir = readEventOperand(opCode, 3);
                    int moveX = moveCol * TileMap.tileWidth() + (TileMap.tileWidth() >> 1);
                    int moveY = moveRow * TileMap.tileHeight() + (TileMap.tileHeight() >> 1);
                    Actor mover;
                    if ((mover = getSprite(moverId)) != null) {
                        mover.moveTo((short) moveX, (short) moveY, (short) moveDir, true);
                    }
                    // Consecutive move effects start together. The script waits after the last of
                    // them, even if its actor did not exist.
                    if (effectsStarted < effectTotal && effectList[effectPos] == 1) {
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
                    if (itemId < Item.consumableTexts.length) {
                        if (hero.addConsumable((short) itemId, itemCount) == false) {
                            hero.showMessage(0, "装备栏已满！");
                        }
                    } else {
                        int storyIdx = itemId - Item.consumableTexts.length;
                        hero.storyItemCounts[storyIdx] += itemCount;
                    }
                    break;
                case 8:
                    readEventOperand(opCode, 0);
                    int equipId = readEventOperand(opCode, 1);
                    int equipCount = readEventOperand(opCode, 2);
                    if (equipId < Item.templateNames.length) {
                        // A positive count creates and adds that many new pieces one at a time. A
                        // negative count removes the absolute number of pieces with that id, and
                        // ids past the equipment table are ignored.
                        if (equipCount >= 0) {
                            for (int n = 0; n < equipCount; n++) {
                                if (hero.addItem(Item.createTemplate((byte) equipId)) == false) {
                                    hero.showMessage(0, "装备栏已满！");
                                }
                            }
                        } else {
                            equipCount = Math.abs(equipCount);
                            for (int n = 0; n < equipCount; n++) {
                                hero.removeItem(equipId);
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
                    TileMap.setTile((byte) tileLayer, tileX, tileY, (tileLayer == 2) ? (byte) -1 : (byte) -1);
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
                                    globalFlags[flagKey - 30] = (short) flagValue;
                                } else {
                                    scriptFlags[flagKey] = (short) flagValue;
                                }
                            } else if (flagMode == 0) {
                                if (flagKey >= 30 && flagKey < 40) {
                                    globalFlags[flagKey - 30] += (short) flagValue;
                                } else {
                                    scriptFlags[flagKey] += (short) flagValue;
                                }
                            }
                            break;
                        case 40:
                            shopMode = (byte) flagValue;
                            setScene((byte) 10);
                            return false;
                        case 41:
                            scriptActor.setExpression(flagValue);
                            break;
                        case 42:
                            // Saves the game to GAME record 1, which key 45 and 再续征程 load.
                            saveRecord("WULIN2_V1.0.0_RMS_GAME", 1);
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
                                scriptFlags[46] = (short) flagValue;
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
                                    scriptFlags[45] = 2;
                                } else {
                                    scriptFlags[45] = 3;
                                }
                            } else {
                                scriptFlags[45] = (short) flagValue;
                            }
                            break;
                        case 48:
                            if (flagValue == 1) {
                                Actor chaser;
                                // The chasing actor's id comes from flag 49, which scripts set
                                // through the default flag path. A MeleeUnit supplies stats 25 and
                                // 24, and any other actor uses 50 and 200.
                                if ((chaser = getSprite(scriptFlags[49])) instanceof MeleeUnit) {
                                    startChase(chaser, chaser.stats[25], chaser.stats[24]);
                                } else {
                                    startChase(chaser, 50, 200);
                                }
                            } else if (flagValue == 0) {
                                stopChase();
                                fadeActive = true;
                            } else {
                                scriptFlags[48] = (short) flagValue;
                            }
                            break;
                        case 52:
                            if (flagValue > 0) {
                                unlockChallenge(flagValue);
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
                    panTargetX = camTarget.attributes[8];
                    panTargetY = camTarget.attributes[9];
                    setScene((byte) 11);
                    return false;
                case 22:
                    int screenType = readEventOperand(opCode, 0);
                    int screenValue = readEventOperand(opCode, 1);
                    System.out.println(">>屏幕控制：type=" + screenType + ", value=" + screenValue);
                    // Types 0 and 1 set the shake amplitude or its duration, 2 and 3 play fixed
                    // sounds, and 4 and 5 call startFade with 8 or 16. Unknown types do nothing.
                    switch (screenType) {
                        default:
                            break;
                        case 0:
                            setShake(screenValue, 0);
                            break;
                        case 1:
                            setShake(0, screenValue);
                            break;
                        case 2:
                            playSoundById(2);
                            break;
                        case 3:
                            playSoundById(4);
                            break;
                        case 4:
                            startFade(8, screenValue);
                            break;
                        case 5:
                            startFade(16, screenValue);
                            break;
                    }
                    break;
                case 18:
                    System.out.println("WARNING >> \tNo implement!");
                    break;
                case 20:
                    int faceRoleId = readEventOperand(opCode, 0);
                    int newFaceFrame = readEventOperand(opCode, 1);
                    System.out.println(">>设置标志：roleID=" + faceRoleId + ", faceID=" + newFaceFrame);
                    Actor faceActor;
                    if ((faceActor = getSprite(faceRoleId)) != null) {
                        faceActor.setExpression(newFaceFrame);
                    }
                    break;
            }
        }
        // Every effect ran without waiting, so the script is finished.
        return true;
    }

    public final static Actor getSprite(int roleId) {
        // Negative ids mean no actor. Id 1 is always the hero, and any other id indexes sceneActors
        // directly, so an id past its end throws ArrayIndexOutOfBoundsException.
        if (roleId < 0) {
            return null;
        }
        Actor sprite = null;
        if (roleId == 1) {
            sprite = hero;
        } else {
            sprite = sceneActors[roleId];
        }
        return sprite;
    }

    /**
     * Reads the operand at operandIdx of an effect opcode from the shared effect list and advances
     * effectPos. Skipping an operand would misalign every later opcode, which is why unused
     * operands are still read.
     */
    private static int readEventOperand(int instrType, int operandIdx) {
        byte opLen = commandArgSizes[instrType][operandIdx];
        int result = GameUtil.readInt(effectList, effectPos, opLen);
        effectPos += opLen;
        return result;
    }

	/*
	 * Loads the game's binary data from the /bin/ resources and keeps the per-scene actor lists that
	 * the canvas culls and draws. loadConfig reads the counts and the per-level animation bitmasks
	 * from config.bin. Over successive calls, loadLevelStep carries out a level change: it unloads the
	 * animations only the old level used, loads the tile map, loads the newly needed animations, and
	 * finally reads the script, dialog and scene data. Each frame, clampView sets three rectangles
	 * from a focus point, cullObjects and processPending fill visibleIds and nearbyIds with actor ids, and
	 * renderObjects updates and draws those ids. Almost all state is static and shared, so loadConfig
	 * must run before any level load, and loadScene must run before culling.
	 */

	public static final DataInputStream openBinResource(String fileName) throws Exception
	{
		// Resolves through the String class, so the absolute path under /bin/ is looked up in the
		// application's resources.
		return new DataInputStream(fileName.getClass().getResourceAsStream("/bin/" + fileName));
	}
	
	/**
	 * Loads the global configuration from config.bin.
	 * @see #openBinResource(String)
	 */
	private static void loadConfig()
	{	
		DataInputStream stream = null;
		try
		{
			int i;
			stream = openBinResource("config.bin");
			// The level count comes first, and the sizes of most of the following arrays derive
			// from it.
			levelCount = stream.readByte();
			{
				TileMap.setLevelCount(levelCount);  
				// Holds levelCount+1 offsets, so level i's data spans offsets i to i+1.
				sceneOffsets = new int[levelCount + 1];
				for(i = 0; i < sceneOffsets.length; i++)
					sceneOffsets[i] = stream.readInt();        
				animationCount = stream.readByte();                                                                            
				Actor.animations = new Sprite2[animationCount];                          
				animationMasks = new long[levelCount << 1];       
				for(i = 0; i < animationMasks.length; i++)
				animationMasks[i] = stream.readLong();  

				// The three tables are stored interleaved, one triple per entry.
				typeCount = stream.readByte();                                    
				typeSheets = new byte[typeCount];
				typeDepth = new byte[typeCount];
				typeFlags = new byte[typeCount];
				for(i = 0; i < typeCount; i++)                                 
				{
					typeSheets[i] = stream.readByte();
					typeDepth[i] = stream.readByte();
					typeFlags[i] = stream.readByte();
				}
			}
            stream.close();

            // Reached only when config.bin was read without an exception.
            loadRecord("WULIN2_V1.0.0_RMS_SUPER_VARIABLE", 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs even if config reading failed; with index 0 it fills sharedStrings if they are not yet
		// loaded.
		loadStrings(0);
	}
	
	/**
	 * Advances the level loading by one step and returns the progress (100 when done).
	 */
	private static int loadLevelStep()
	{
        // Each call advances one step, and the real work happens at 5→6, 10→11, 15→16 and 99→100.
        // Starting from 0, call 6 unloads, call 11 loads the map, call 16 loads animations and
        // call 100 loads script and scene. After that it keeps returning 100 without changing
        // anything.
        if(loadProgress < 5)
            loadProgress++;
        else if(loadProgress < 6)
        {
            unloadLevel(currentLevel, previousLevel);
            loadProgress = 6;
        }
        else if(loadProgress < 10)
            loadProgress++;
        else if(loadProgress < 11)
        {
            TileMap.loadLevel(currentLevel);
            loadProgress = 11;
        }
        else if(loadProgress < 15)
            loadProgress++;
        else if(loadProgress < 16)
        {
            loadAnimations(currentLevel, previousLevel);
            loadProgress = 16;
        }
        else if(loadProgress < 99)
            loadProgress++;
        else if(loadProgress < 100)
        {
            loadScript(currentLevel);
            loadScene(currentLevel);
            loadProgress = 100;
        }

		return loadProgress;
	}

	/**
	 * Loads a scene's actor table, groups and strings from scenes.bin.
	 * @param newSceneIndex Index of the new scene.
	 */
	private static void loadScene(int newSceneIndex)
	{
		short[][] actorData = null;            
		DataInputStream stream = null;
		int i;
		try
		{
			int j;
			int[] recordOffsets;
			stream = openBinResource("scenes.bin");                           
			// Offsets are counted from the start of scenes.bin, so a single skip reaches this
			// level's header.
			stream.skip(sceneOffsets[newSceneIndex]);                              
			levelStringTable = stream.readShort();                                 
			// This int is read only to keep the stream aligned.
			stream.readInt();  
			sceneMode = stream.readShort(); 
			actorCount = stream.readShort();                         

			// With actorCount+1 offsets, record i is (off[i+1]-off[i])/2 shorts; offsets 0 and 40
			// give a 20-short record.
			recordOffsets = new int[actorCount+1];
			for(i = 0; i < recordOffsets.length; i++)
				recordOffsets[i] = stream.readInt();        
	
			actorData = new short[actorCount][];                     
			for(i = 0; i < actorData.length; i++)
			{
				actorData[i] = new short[(recordOffsets[i+1]-recordOffsets[i]) >> 1];
				for(j = 0; j < actorData[i].length; j++)
					actorData[i][j] = stream.readShort();
			}
			
			// The group section follows the actor records directly in the same stream.
			readGroups(stream);                   

			// Loads the level's strings from the table indexed by levelStringTable.
			loadStrings(levelStringTable);
			stream.close();
		}
		catch(Exception e){ e.printStackTrace(); }
		{
			// This block runs whether or not the try block threw.
			lastFreeSlot = actorCount;                   
			// 20 extra slots for actors created at run time
			actorCount += 20;                    
			tileMasks = new long[actorCount];  
			sceneActors = new Actor[actorCount];                    
			// Record 0 carries scene settings when its first short is 0: shorts 15 and 16 set the
			// two flags and short 17 sets startFocusIndex.
			if(actorData[0][0] == 0)
			{
				if(actorData[0][15] == 1)                 
					sceneLocksAttack = true;
				else
					sceneLocksAttack = false;
				if(actorData[0][16] == 1)          
					sceneLocksJump = true;
				else
					sceneLocksJump = false;
				startFocusIndex = actorData[0][17];                  
			}
			
			heroRecords[0] = actorData[1];  

			// Walks only the records read from the file, skipping the 20 added slots. An actor is
			// created only when bit 2 of its short 2 is set, and createUnit may return null.
			for(short k = 2; k < actorCount - 20; k++)    
			{
				if((actorData[k][2] & 2) == 2)                    
				{
					sceneActors[k] = createUnit(actorData[k][0], k);
					if(sceneActors[k] != null)
					{
						sceneActors[k].loadData(actorData[k]);    
						tileMasks[k] = computeTileMask(sceneActors[k].getCollisionData());
					}
				}
			}
		}
	}
	
	/**
	 * Releases the animations that only the previous level used and drops the loaded scripts.
	 * newLevel Index of the level being entered.
	 * oldLevel Index of the previous level, or -1.
	 */
	private static void unloadLevel(int newLevel, int oldLevel)
	{
        Sprite.releaseAll();

		{
			TileMap.releaseLevel(newLevel);
			{
				// The new set is the OR of the mask pairs of every level listed in
				// relatedLevels[newLevel].
				long newLevelMask1 = 0,newLevelMask2 = 0,oldLevelMask1 = 0,oldLevelMask2 = 0;
				for (int i = 0; i < relatedLevels[newLevel].length; i++)
				{
					byte which = relatedLevels[newLevel][i];
					newLevelMask1 |= animationMasks[which << 1];
					newLevelMask2 |= animationMasks[(which << 1) + 1];
				}

				long diffMask1, diffMask2, diffMask3, diffMask4;
				// The XOR with the previous level's own mask pair, then the AND with that pair,
				// keeps the animations the old level had and the new set lacks. Example: old {3,5}
				// and new {5,7} give XOR {3,7} and then {3}, so only animation 3 is released. With
				// oldLevel -1, nothing is released.
				diffMask1 = (oldLevel == -1 ? 0 : animationMasks[oldLevel << 1]) ^ newLevelMask1;
				diffMask2 = (oldLevel == -1 ? 0 : animationMasks[(oldLevel << 1) + 1]) ^ newLevelMask2;
				diffMask3 = diffMask1 & (oldLevel == -1 ? 0 : animationMasks[oldLevel << 1]);
				diffMask4 = diffMask2 & (oldLevel == -1 ? 0 : animationMasks[(oldLevel << 1) + 1]);
				for (int i = 0; i < animationCount; i++)
				{
					// For i=0 this tests the top bit of the first mask; for i=70 it tests bit 57
					// of the second mask.
					if (((i < 64 ? diffMask3 : diffMask4) & (1L << (63 - (i < 64 ? i : i - 64)))) != 0L)
					{
						Actor.animations[i].release();
						Actor.animations[i] = null;
					}
				}
				// With the tables null, the next loadScript rereads the shared table 0 for script
				// and dialogs.
				sharedTriggers = sharedScripts = levelTriggers = levelScripts = null;              
				sharedDialogTexts = levelDialogTexts = null;                       
			}

            // Makes renderObjects start from the first collected actor again, and drops the old
            // level's collected ids, which would index past a smaller new sceneActors array.
            resumeIndex = -1;
            visibleCount = 0;
		}
	}
	
	/**
	 * Loads the animations that the new level needs and the previous level did not.
	 * newLevel Index of the level being entered.
	 * oldLevel Index of the previous level, or -1.
	 */
	private static void loadAnimations(int newLevel, int oldLevel)
	{
		long newLevelMask1 = 0,newLevelMask2 = 0;
		for(int i = 0; i < relatedLevels[newLevel].length; i++)
		{
			byte which = relatedLevels[newLevel][i];
			newLevelMask1 |= animationMasks[which << 1];
			newLevelMask2 |= animationMasks[(which << 1) + 1];
		}
		
		if(true)
		{
			long diffMask1, diffMask2, diffMask3, diffMask4;
			diffMask1 = (oldLevel == -1? 0 : animationMasks[oldLevel << 1]) ^ newLevelMask1;
			diffMask2 = (oldLevel == -1 ? 0 : animationMasks[(oldLevel << 1) + 1]) ^ newLevelMask2;
			// Unlike unloadLevel, this AND with the new set keeps the animations needed now that
			// the old level did not have; with oldLevel -1, everything in the new set is loaded.
			diffMask3 = diffMask1 & newLevelMask1;
			diffMask4 = diffMask2 & newLevelMask2;
		
			// animation.bin is opened only when at least one slot must be loaded.
			if (diffMask3 != 0l || diffMask4 != 0l)
			{
			    DataInputStream stream = null;
				try
				{
					short slotCount;
					int[] slotOffsets;
					stream = openBinResource("animation.bin");                             
					slotCount = stream.readShort();                    
					slotOffsets = new int[slotCount+1];
					for(int i = 0; i < slotOffsets.length; i++)
						slotOffsets[i] = stream.readInt();            

					for (int i = 0; i < animationCount; i++)
					{
						// Unneeded slots are skipped by their byte length, so the stream stays
						// aligned; this assumes Sprite2.load consumes exactly one slot's bytes.
						if(((i < 64 ? diffMask3 : diffMask4) & (1L << (63-(i < 64 ? i : i - 64)))) != 0L)
							Actor.animations[i] = Sprite2.load(stream);
						else
							stream.skip(slotOffsets[i+1]-slotOffsets[i]);
					}
					stream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		{
			// Prints a diagnostic when the slot named by typeSheets[56] holds no animation.
			if (Actor.animations[typeSheets[56]] == null)System.out.println("水花的动画没有载入!");
		}
	}
	
	/**
	 * Loads the script and dialog tables of a level from script.bin.
	 * @param level Index of the level; script.bin holds its tables at level + 1.
	 */
	public static final void loadScript(int level)
	{
		DataInputStream stream = null;
		try{  
			stream= openBinResource("script.bin");
			// Table 0 is shared, so level n uses table n+1. The script section ends by skipping to
			// its end, which leaves the stream at the dialog section.
			readScriptSection(stream, ++level);
			readDialogs(stream, level);    
			stream.close();  
		  
		}
		catch(Exception e){  e.printStackTrace(); }
	}
	
	/**
	 * Reads the dialog tables; table 0 is read only once, the level's table every time.
	 */
	private static void readDialogs(DataInputStream stream, int table) throws Exception
	{
		int i;
		// True on the first load, or after unloadLevel, when table 0 must be read as well.
		boolean firstLoad = sharedDialogTexts == null;
		short tableCount;
		int[] tableOffsets;  

		tableCount = stream.readShort();                   
		tableOffsets = new int[tableCount+1];           
		for(i = 0; i < tableOffsets.length; i++)
			tableOffsets[i] = stream.readInt();           

		if(firstLoad)
		{
		    sharedDialogTexts = new String[stream.readShort()];                    
		    sharedDialogSigns = new short[sharedDialogTexts.length][];                     
		    for(i = 0; i < sharedDialogTexts.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(sharedDialogSigns[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            sharedDialogSigns[i][j] = stream.readShort();                     
		        sharedDialogTexts[i] = stream.readUTF();
		    }
		    // After table 0 the stream sits at offset 1; for table 3 with offsets[1]=100 and
		    // offsets[3]=400 this skips 300 bytes.
		    stream.skip(tableOffsets[table] - tableOffsets[1]);
		    levelDialogTexts = new String[stream.readShort()];                
		    levelDialogSigns = new short[levelDialogTexts.length][];
		    for(i = 0; i < levelDialogTexts.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(levelDialogSigns[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            levelDialogSigns[i][j] = stream.readShort();            
		        levelDialogTexts[i] = stream.readUTF();
		    }
		}
		else
		{
		    // Offsets are relative to the end of the offset list, so this skips straight to the
		    // level's table.
		    stream.skip(tableOffsets[table]);  
		    levelDialogTexts = new String[stream.readShort()];                
		    levelDialogSigns = new short[levelDialogTexts.length][];
		    for(i = 0; i < levelDialogTexts.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(levelDialogSigns[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            levelDialogSigns[i][j] = stream.readShort();            
		        levelDialogTexts[i] = stream.readUTF();
		    }
		 }
		 // Skips the remaining tables, assuming table n ends where table n+1 begins.
		 stream.skip(tableOffsets[tableCount] - tableOffsets[table+1]);
   }
	
	private static void readScriptSection(DataInputStream stream, int table) throws Exception
	{
		int i;
		// Same structure as readDialogs: table 0 is read only while sharedTriggers is null, and the
		// level's table is read on every call.
		boolean firstLoad = sharedTriggers == null;
		short tableCount;
		int[] tableOffsets;
		tableCount = stream.readShort();                   
		tableOffsets = new int[tableCount+1];                     
		for(i = 0; i < tableOffsets.length; i++)
			tableOffsets[i] = stream.readInt();           
	
		if(firstLoad)
		{
			readBlockGroup(stream, 0, true);        
			stream.skip(tableOffsets[table] - tableOffsets[1]);
			readBlockGroup(stream, table, false);   
		}
		else
		{
			stream.skip(tableOffsets[table]);
			readBlockGroup(stream, table, false);    
		}
		stream.skip(tableOffsets[tableCount] - tableOffsets[table+1]);
	}
	
	/**
	 * Reads a count, then one header and body pair per block into parallel arrays; the flag
	 * chooses whether they become the shared tables or the level's tables.
	 */
	private static void readBlockGroup(DataInputStream stream, int unused, boolean shared) throws Exception
	{
		int i;
		byte[][][] triggers = new byte[stream.readShort()][][];        
		byte[][][] scripts = new byte[triggers.length][][];
		for(i = 0; i < triggers.length; i++)
		{
			readChunkPair(stream);
			triggers[i] = chunkHeaders;    
			scripts[i] = chunkBodies;     
			// The statics only pass results out of readChunkPair and are cleared after each block.
			chunkHeaders = chunkBodies = null;
		}
		if(shared)   
		{
			sharedTriggers = triggers;
			sharedScripts = scripts;
			blockCount = (short)triggers.length;    
		}
		else
		{
			levelTriggers = triggers;
			levelScripts = scripts;
		}
	}
	
	/**
	 * All headers are stored before all bodies, each with its own int length prefix.
	 */
	private static void readChunkPair(DataInputStream stream) throws Exception
	{
		int i;
		chunkHeaders = new byte[stream.readShort()][];        
		chunkBodies = new byte[chunkHeaders.length][];
		for(i = 0; i < chunkHeaders.length; i++)
			chunkHeaders[i] = readPaddedBytes(stream);
		for(i = 0; i < chunkBodies.length; i++)
			chunkBodies[i] = readSizedBytes(stream);
	}
	
	/**
	 * Allocates one byte more than the stored length and reads into the whole array.
	 */
	private static byte[] readSizedBytes(DataInputStream stream) throws Exception
	{
		byte[] ret = new byte[stream.readInt()+1];  
		stream.readFully(ret);
		return ret;
	}
	
	/**
	 * Like readSizedBytes, but with two bytes more than the stored length.
	 */
	private static byte[] readPaddedBytes(DataInputStream stream) throws Exception
	{
		byte[] ret = new byte[stream.readInt()+2];          
		stream.readFully(ret);
		return ret;
	}

	/**
	 * Re-centers the view on the controlled actor, using its attributes 8 and 9 as x and y.
	 */
	private static void updateFocusView()
	{
		if(focusActor != null)
			clampView(
					focusActor.attributes[8],
					focusActor.attributes[9]);
	}
	
	/**
	 * Scrolls only when the focus changes to another non-null actor, offsetting by the same 120
	 * and 160 half-extents clampView uses.
	 */
	private static void setFocusObject(Actor actor)
	{
		if(actor != null && actor != focusActor)
			TileMap.scroll(
                    actor.attributes[8] - 120, 
                    actor.attributes[9] - 160, 
                    true);
		focusActor = actor;
	}
	
	/**
	 * Centers the view on the given point, kept inside the map, and updates the view,
	 * culling and nearby rectangles.
	 */
	private static void clampView(int focusX, int focusY)
	{
		// Keeps the focus at least 160 from the top and bottom edges, and 120 from the left and
		// right edges; on a 1000-high map, focusY 950 becomes 840.
		if(focusY < 160)
			focusY = 160; 
		else if(focusY > TileMap.mapHeight()-160)
			focusY = TileMap.mapHeight()-160;
		if(focusX < 120)
			focusX = 120;
		else if(focusX > TileMap.mapWidth()-240/2)
			focusX = TileMap.mapWidth()-240/2;
		// Maps no larger than 120 in a dimension are centered in that dimension instead.
		if(TileMap.mapWidth() <= 240/2) 
			focusX = TileMap.mapWidth()>>1;
		if(TileMap.mapHeight() <= 240/2) 
			focusY = TileMap.mapHeight()>>1;
		
		cameraX = focusX-120; 
		cameraY = focusY-160;
		// viewRect is the view rectangle, cullRect is twice its size for culling, and
		// nearRect is the view grown by two tiles per side. Example: focus (300,400) with
		// 16-pixel tiles gives view 180..420 × 240..560, wide 60..540 × 80..720 and near 148..452
		// × 208..592.
		viewRect[0] = (short)(focusX-120); 
		viewRect[1] = (short)(focusY-160);
		viewRect[2] = (short)(focusX+120); 
		viewRect[3] = (short)(focusY+160);
		cullRect[0] = (short)(focusX-240); 
		cullRect[1] = (short)(focusY-320);
		cullRect[2] = (short)(focusX+240); 
		cullRect[3] = (short)(focusY+320);
		nearRect[0] = (short)(viewRect[0] - (TileMap.tileWidth()<<1));
		nearRect[1] = (short)(viewRect[1] - (TileMap.tileHeight()<<1));
		nearRect[2] = (short)(viewRect[2] + (TileMap.tileWidth()<<1));
		nearRect[3] = (short)(viewRect[3] + (TileMap.tileHeight()<<1));
	}

	/**
	 * Reads the scene's action groups.
	 * stream is a stream to read from.
	 */
	private static void readGroups(DataInputStream stream) throws IOException
	{
		int i,j;
        // Each group is a short id and a byte size, then per member a short code, a byte n and 9n
        // bytes of data; n=2 reads 18 bytes.
        groupCount = stream.readByte();      
		groupIds = new short[groupCount];               
		groupSizes = new byte[groupCount];
		groupMembers = new short[groupCount][];
		groupData = new byte[groupCount][][];
        for(i = 0; i < groupCount; i++)
        {
            groupIds[i] = stream.readShort();       
            groupMembers[i] = new short[groupSizes[i] = stream.readByte()];
            groupData[i] = new byte[groupSizes[i]][];
            for(j = 0; j < groupMembers[i].length; j++)
            {
                groupMembers[i][j] = stream.readShort();
            	groupData[i][j] = new byte[stream.readByte()*9];
            	stream.readFully(groupData[i][j]);
            }
        }
        activeGroup = tourStep = -1;
        activeTile = null;
    }
	
	/**
	 * Finds a group index by action code.
	 * code Action code to search for.
	 */
	public static final int findGroup(int code)
	{
		int i,j;
		// Linear search that returns the first group containing the code, or -1.
		for(i = 0; i < groupCount; i++)
			for(j = 0; j < groupSizes[i]; j++)
				if(groupMembers[i][j] == code)
					return i;
		return -1;
	}
	
	/**
	 * Loads strings to the specified texts array.
	 */
	private static void loadStrings(int index)
	{
		DataInputStream stream = null;
		try 
		{
			int i;
			short tableCount;
			int[] tableOffsets;
			{  
				stream = openBinResource("string.bin");                               
				tableCount = stream.readShort();                                
				
				tableOffsets = new int[tableCount+1];
				for(i = 0; i < tableOffsets.length; i++)
					tableOffsets[i] = stream.readInt();           

				// A negative index skips nothing, so reading starts at table 0.
				if(index >= 0)                   
			    	stream.skip(tableOffsets[index]);
	
			    // Index 0 fills sharedStrings only once; every other case, including index 0 when
			    // sharedStrings is already loaded, replaces levelStrings.
			    if(index == 0 && sharedStrings == null)
				{
					sharedStrings = new String[stream.readShort()];        
					for(i = 0; i < sharedStrings.length; i++)
						sharedStrings[i] = stream.readUTF();
				} 
			   else
			   {
			     levelStrings = new String[stream.readShort()]; 
				  for(i = 0; i < levelStrings.length; i++)
				     levelStrings[i] = stream.readUTF();
			   }
				
			  stream.close();  
			}
		  
		  }
		  catch(Exception e){  e.printStackTrace(); }
    }
	
	/**
	 * Gets a string from one of the string tables.
	 * index of the string in sharedStrings followed by levelStrings.
	 * @return The string obj
	 */
	public static final String getString(int index)
	{
		// sharedStrings come first and levelStrings follow; with 30 in sharedStrings, index 32 returns
		// levelStrings[2].
		if(index < 0) return null;         
		int sharedCount = sharedStrings.length;                 	         
		if(index >= sharedCount)               
			return levelStrings[index-sharedCount];
		return sharedStrings[index];                 
	}
	
	/**
	 * Combines two bytes to make a short.
	 * b1 First byte.
	 * b2 Second byte.
	 */
	public static final short combineBytes(byte b1, byte b2)
	{
		// b2 is masked so that its sign does not spread into the high byte; 0x12 and 0xFF give
		// 0x12FF.
		return (short)((b1<<8)|(b2&0xff));
	}

	/**
	 * Collects the ids of the actors inside the culling rectangle; reactivates or drops
	 * inactive ones.
	 */
	private static void cullObjects()
    {
		visibleCount = 0;
		nearbyCount = 0;
		// Walks from the last slot down to 2, rebuilding both id buffers from zero.
		for(int i = sceneActors.length-1;i >= 2;i--)
		{
			Actor a;
			if((a = sceneActors[i]) == null) continue;
			// Flag 256 marks an inactive actor. The 20 run-time slots at the end are freed, and
			// scene actors are revived only when reviveEnabled is set and bit 2 of typeFlags
			// for their attributes[0] is set.
			if(a.hasFlag(256))
			{
				if(i >= sceneActors.length-20)          
				{
				  sceneActors[i] = null;                
					continue;
				}
				if(!reviveEnabled
						|| (typeFlags[a.attributes[0]] & 2) != 2) continue;
				// A revived actor is reset and gets flags 16 and 8; without flag 8, renderObjects
				// skips it.
				a.reset();                 
				a.clearFlag(256);
				a.setFlag(16);
				a.setFlag(8);
			}

			// Flag 4 forces collection regardless of where the actor is.
			if (a.hasFlag(4) ||
				GameUtil.pointInRect(a.attributes[8],
							a.attributes[9],
							cullRect[0],   
							cullRect[1],
							cullRect[2],
							cullRect[3])
				)
				collectVisible(a);                
		}
    }
	
	/**
	 * Adds a visible actor to the first array.
	 */
	private static void collectVisible(Actor actor)
	{
		// Stores attributes[1] as the id, which renderObjects uses to index sceneActors.
		if(visibleCount < visibleIds.length)
			visibleIds[visibleCount++] = actor.attributes[1];
		// The near check runs even when visibleIds is full.
		if(GameUtil.pointInRect(actor.attributes[8],
                             actor.attributes[9],
                             nearRect[0], nearRect[1], nearRect[2], nearRect[3]))
			collectNearby(actor);
	}

	/**
	 * Adds a nearby actor to the second array.
	 */
	private static void collectNearby(Actor actor)
	{
		if(nearbyCount < nearbyIds.length)
			nearbyIds[nearbyCount++] = actor.attributes[1];
	}
	
	/**
	 * Adds the pending actors that are not yet in the first array.
	 */
	private static final void processPending()
	{
		// Adds each of the first pendingCount ids in pendingIds that the cull pass did not already
		// put into visibleIds.
		for (int n = pendingCount, i;--n >= 0; )
		{
			for (i = visibleCount; --i >= 0;)                       
			{
				if (pendingIds[n] == visibleIds[i]) break;
			}
			if (i < 0) collectVisible(sceneActors[pendingIds[n]]);              
		}
	}

	/**
	 * Updates and draws the collected actors, then the player characters; stops early
	 * when the scene switches to 8.
	 */
	private static void renderObjects()
	{
		updateSlots();                     
		Sprite.moveAll();              
		Actor a;
		boolean linkedMode = tourStep >= 0 && activeGroup >= 0;

		// Resumes from the index saved when a previous call stopped on scene 8.
		for(int i = (resumeIndex < 0? 0 : resumeIndex);i < visibleCount;i++)
		{
			// While hero attributes[2] has bit 0x800 set, only actors whose attributes[3] is 6 or
			// 8 are updated and drawn.
			if((a = sceneActors[visibleIds[i]]) == null || !a.hasFlag(8)
			        || ((hero.attributes[2] & 0x800) == 0x800 && !(a.attributes[3] == 6 || a.attributes[3] == 8) ))
			    continue;
	        a.update();                                                          
			if(linkedMode && a.linkedIndex >= 0)                
    			a.applyLinkedFrame(); 
    		else
                a.applyFrame();

			if(8 == currentScene)                
			{	
				resumeIndex = i;                                   
				return;
			}
		}  

		resumeIndex = -1;                                      
		for(int i = 0;i < 1;i++)
		{                                   
			if(characterSlots[i].hasFlag(8))
			{
				characterSlots[i].update();
				// In linked mode, the character is drawn only if it has a link.
				if(linkedMode)         
				{
					if(characterSlots[i].linkedIndex >= 0)   
						characterSlots[i].applyLinkedFrame();
				}
				else
					characterSlots[i].applyFrame();
			}
		}
		// Flag 256 on the hero sets bit 0x20 of screenFlags and switches to scene 5.
		if(hero.hasFlag(256))
		{        
			screenFlags |= 0x20;
			setScene((byte) 5);        
		}
	}

	/*
	 * Holds the game's shared static state and moves it between memory and MIDP record stores.
	 * saveRecord turns the fields of a named store into bytes through serializeRecord and passes them
	 * to writeRecordStore, which writes them into record number `which`. loadRecord gets bytes through
	 * readRecord, and deserializeRecord assigns them back in the same order. Per-level unit snapshots
	 * and cell changes live in levelCache under packed integer keys; snapshotUnits fills it and
	 * restoreUnitSnapshots replays it. rebuildDepthBuckets stamps unit positions onto map layer 1 and
	 * groups units that share a cell into five-entry buckets.
	 */

    /**
     * Resets all buckets, then stamps each eligible unit's cell with minus its bucket index minus
     * two. A later unit on the same cell reads that stamp and joins the first unit's bucket.
     * Scene actors need flag 16 and a clear bit 16 in typeFlags for their attributes[0]; the
     * character slot needs flag 16 alone.
     */
    private static void rebuildDepthBuckets() {
        for (int i = 120; i >= 0; i--) {
            TileMap.bucketSizes[i] = 0;
        }
        // Passes every stamp recorded by the previous pass to restoreCell, newest first, before
        // the count resets. Otherwise marks left by units that have moved would steer this pass's
        // units into stale buckets.
        for (int i = TileMap.markCount - 1; i >= 0; i--) {
            TileMap.restoreCell((byte) 1, TileMap.markedCells[i], (byte) -1);
        }

        TileMap.markCount = 0;

        byte j = 0;
        for (; j < visibleCount; j++) {
            Actor actor = sceneActors[visibleIds[j]];
            if (actor != null) {
                if (actor.hasFlag(16) && (typeFlags[actor.attributes[0]] & 16) != 16) {
                    short cx = actor.attributes[8];
                    short cy = actor.attributes[9];
                    byte l;
                    // Out-of-range positions and cells whose layer-1 value is 0 or more are
                    // skipped, so only negative cell values let a unit in.
                    if (cx < 0 || cy < 0 || cx > TileMap.mapWidth() || cy > TileMap.mapHeight() || (l = TileMap.getCell((byte) 1, cx, cy)) > -1) {
                        continue;
                    }
                    int k;
                    // A value in -122..-2 is a stamp left earlier in this pass. Example: enemy j=3
                    // on a cell holding -1 stamps -5 and opens bucket 3. Enemy j=7 on that cell
                    // then reads -5, gets k = 5 - 2 = 3, and lands in buckets[3*5+1].
                    if (-123 < l && l <= -2) {
                        k = -l - 2;
                    } else {
                        TileMap.markedCells[TileMap.markCount++] = TileMap.markCell((byte) 1, cx, cy, (byte) (-j - 2));
                        k = j;
                    }
                    // A bucket has five places, so a sixth unit on the same cell is left out of
                    // the grouping.
                    if (TileMap.bucketSizes[k] < 5) {
                        TileMap.buckets[k * 5 + TileMap.bucketSizes[k]] = j;
                        TileMap.bucketSizes[k]++;
                    }
                }
            }
        }
        // Slot i uses bucket 120 + i and stamp -(120+i)-2, which is -122 for slot 0 and still
        // decodes in the range above. Unlike sceneActors, its position is not bounds-checked, and any
        // cell value outside that range is overwritten by the stamp.
        if (characterSlots != null) {
            for (int i = 0; i < 1; i++) {
                if (characterSlots[i] == null || !characterSlots[i].hasFlag(16)) {
                    continue;
                }
                byte l = (byte) (120 + i);
                short cx = characterSlots[i].attributes[8];
                short cy = characterSlots[i].attributes[9];
                byte m = TileMap.getCell((byte) 1, cx, cy);
                int k;
                if (-123 < m && m <= -2) {
                    k = -m - 2;
                } else {
                    TileMap.markedCells[TileMap.markCount++] = TileMap.markCell((byte) 1, cx, cy, (byte) (-l - 2));
                    k = l;
                }
                if (TileMap.bucketSizes[k] < 5) {
                    TileMap.buckets[k * 5 + TileMap.bucketSizes[k]] = l;
                    TileMap.bucketSizes[k]++;
                }
            }
        }
        // order each bucket by the type depth of its units; indices from 120 up are character slots
        int j2 = 0;
        for (int i = TileMap.bucketSizes.length - 1; i >= 0; i--) {
            for (int k = i * 5; k < i * 5 + TileMap.bucketSizes[i]; k++) {
                j2 = k;
                if (k > i * 5) {
                    short previousEntry = TileMap.buckets[j2 - 1];
                    Actor actor;
                    if (previousEntry < 120) {
                        actor = sceneActors[visibleIds[previousEntry]];
                    } else {
                        actor = characterSlots[previousEntry - 120];
                    }
                    short currentEntry = TileMap.buckets[j2];
                    Actor currentActor;
                    if (currentEntry < 120) {
                        currentActor = sceneActors[visibleIds[currentEntry]];
                    } else {
                        currentActor = characterSlots[currentEntry - 120];
                    }
                    // The entry moves back while its predecessor, read again after each swap, has the
                    // larger typeDepth value.
                    for (; j2 > i * 5 && typeDepth[actor.attributes[0]] > typeDepth[currentActor.attributes[0]]; j2--) {
                        GameUtil.swap(TileMap.buckets, j2, j2 - 1);
                        if (j2 - 1 > i * 5) {
                            previousEntry = TileMap.buckets[j2 - 2];
                            actor = previousEntry < 120 ? sceneActors[visibleIds[previousEntry]] : characterSlots[previousEntry - 120];
                        }
                    }
                }
            }
        }
    }

    // key layout: 2 bits record type, 6 bits level, 24 bits value
    private static final int packKey(int kind, int level, int value) {
        // Example: kind 0, level 5, value 12 gives 5<<24 | 12 = 83886092, stored under the key
        // "83886092". Kinds 2 and 3 set the sign bit, so their keys are negative decimal
        // strings, which Integer.parseInt still reads back. Levels above 63 and values above
        // 16777215 are masked and can collide with smaller ones.
        return (kind & 3) << 30 | (level & 63) << 24 | value & 16777215;
    }

    private static final void putPackedData(int kind, int level, int value, short[] data) {
        // Hashtable.put replaces an earlier entry with the same packed key, so each unit or cell
        // keeps only its latest snapshot per level.
        levelCache.put(String.valueOf(packKey(kind, level, value)), data);
    }

    /**
     * For each scene actor with flag 32 that reports save indices, stores the attributes picked by
     * getSaveIndices()[0], then the stats picked by [1]. The entry is kind 0, keyed by `level`
     * and array index i. A null index list adds nothing, and restoreUnitSnapshots reads
     * values back in this same order.
     */
    private static final void snapshotUnits(int level) {
        for (int i = sceneActors.length - 1; i >= 0; i--) {
            Actor actor = sceneActors[i];
            byte[][] saveIndices;
            if (actor != null && actor.hasFlag(32) && (saveIndices = actor.getSaveIndices()) != null) {
                int attributeCount = saveIndices[0] == null ? 0 : saveIndices[0].length;
                int statCount = saveIndices[1] == null ? 0 : saveIndices[1].length;
                short[] data = new short[attributeCount + statCount];
                int k = 0;
                if (saveIndices[0] != null) {
                    for (int j = 0; j < attributeCount; j++) {
                        data[k++] = actor.attributes[saveIndices[0][j]];
                    }
                }
                if (saveIndices[1] != null) {
                    for (int j = 0; j < statCount; j++) {
                        data[k++] = actor.stats[saveIndices[1][j]];
                    }
                }
                putPackedData(0, level, i, data);
            }
        }
    }

    private static final void restoreUnitSnapshots(int level) {
        // Replays every entry whose 6-bit level field equals level, so a level outside 0..63 matches
        // nothing. Hashtable enumeration order is unspecified, so no entry may depend on another
        // being applied first.
        Enumeration keys = levelCache.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int packedKey;
            if (level == ((packedKey = Integer.parseInt(key)) >> 24 & 63)) {
                int kind = packedKey >> 30 & 3;
                int value = packedKey & 16777215;
                short[] data = (short[]) levelCache.get(key);
                Actor actor;
                byte[][] saveIndices;
                int i = 0;
                switch (kind) {
                    case 0:
                        // Indexes data in the order snapshotUnits wrote it. If getSaveIndices now
                        // returns longer lists than at save time, data[i++] runs past the end and
                        // throws.
                        if ((actor = sceneActors[value]) != null && (saveIndices = actor.getSaveIndices()) != null) {
                            int j = 0;
                            if (saveIndices[0] != null) {
                                for (j = 0; j < saveIndices[0].length; j++) {
                                    actor.attributes[saveIndices[0][j]] = data[i++];
                                }
                            }
                            // Tested after attributes are restored, so the saved attributes decide
                            // it; such a unit leaves sceneActors and its stats are not restored.
                            if (actor.hasFlag(256)) {
                                sceneActors[value] = null;
                                break;
                            }
                            if (saveIndices[1] != null) {
                                for (j = 0; j < saveIndices[1].length; j++) {
                                    actor.stats[saveIndices[1][j]] = data[i++];
                                }
                            }
                        }
                        continue;
                    case 1:
                        // Kind 1 packs two 12-bit coordinates. For value 20487 = 5*4096 + 7 that
                        // gives 5 and 7. data[0] and data[1] supply the first and last setTile
                        // arguments.
                        TileMap.setTile((byte) data[0], value >> 12 & 4095, value & 4095, (byte) data[1]);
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
            dos.writeInt(playTime);
            dos.writeInt(currentLevel);
            GameUtil.writeShorts(curHero.stats, dos);
            GameUtil.writeShorts(curHero.attributes, dos);
            GameUtil.writeInts(curHero.buffTimers, dos);
            dos.writeInt(curHero.tickCount);
            GameUtil.writeInts(curHero.buffAmounts, dos);
            // The loop count comes from the array length, not from the stream, so loading relies
            // on a new PlayerCharacter having arrays of the same length.
            for (i = 0; i < curHero.statusFlags.length; i++) {
                dos.writeBoolean(curHero.statusFlags[i]);
                dos.writeInt(curHero.statusTimers[i]);
                dos.writeShort(curHero.statusValues[i]);
            }
            Item item = null;
            String key = null;
            // Entry count first, then for each entry: key, name, count, attrs, bonuses, level.
            dos.writeInt(curHero.items.size());
            Enumeration itemKeys = curHero.items.keys();
            while (itemKeys.hasMoreElements()) {
                key = String.valueOf(itemKeys.nextElement());
                dos.writeUTF(key);
                System.out.println("curHero.hsEquipList->key=" + key);
                item = (Item) curHero.items.get(key);
                dos.writeUTF(item.name);
                dos.writeShort(item.stats[18]);
                GameUtil.writeShorts(item.stats, dos);
                GameUtil.writeShorts(item.enhanceLevels, dos);
                dos.writeShort(item.level);
            }
            GameUtil.writeInts(curHero.consumableCounts, dos);
            GameUtil.writeInts(curHero.storyItemCounts, dos);
            GameUtil.writeShortMatrix(Item.skillProgress, dos);
            GameUtil.writeShorts(scriptFlags, dos);
            GameUtil.writeShorts(counters, dos);
            GameUtil.writeShorts(counterOrigins, dos);
            // Runs before levelCache is written so the current level's units are included
            // alongside snapshots kept from other levels.
            snapshotUnits(currentLevel);

            dos.writeInt(levelCache.size());
            Enumeration keys = levelCache.keys();
            while (keys.hasMoreElements()) {
                String cacheKey = (String) keys.nextElement();
                dos.writeUTF(cacheKey);
                GameUtil.writeShorts((short[]) levelCache.get(cacheKey), dos);
            }

            if (focusActor == null) {
                dos.writeBoolean(true);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeShort(savedFocusX);
            dos.writeShort(savedFocusY);
            System.out.println("-------write end--------");

            data = bos.toByteArray();
            // which is 1-based, so which 1 fills saveSlotBytes[0]. Exactly the row's length is copied,
            // so a serialized save shorter than the row throws, and nothing reaches the store.
            System.arraycopy(data, 0, saveSlotBytes[which - 1], 0, saveSlotBytes[which - 1].length);//保存到内存中
        } else if (name.equals("WULIN2_V1.0.0_RMS_CONFIG")) {
            // Item entries follow with no entry count and no item counts. deserializeRecord reads
            // only musicOn from this record.
            dos.writeBoolean(musicOn);
            dos.writeBoolean(assetsLoaded);
            Item item = null;
            String key = null;
            Enumeration keys = passGameItems.keys();
            while (keys.hasMoreElements()) {
                key = String.valueOf(keys.nextElement());
                dos.writeUTF(key);
                System.out.println("hsPassGetGoods->key=" + key);
                item = (Item) passGameItems.get(key);
                dos.writeUTF(item.name);
                GameUtil.writeShorts(item.stats, dos);
                GameUtil.writeShorts(item.enhanceLevels, dos);
                dos.writeShort(item.level);
            }
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_PASS_GAME")) {
            // Unlike CONFIG, writes the entry count and each item's count, which lets
            // deserializeRecord rebuild passGameItems.
            dos.writeBoolean(assetsLoaded);
            Item item = null;
            String key = null;
            dos.writeInt(passGameItems.size());
            Enumeration keys = passGameItems.keys();
            while (keys.hasMoreElements()) {
                key = String.valueOf(keys.nextElement());
                dos.writeUTF(key);
                item = (Item) passGameItems.get(key);
                dos.writeUTF(item.name);
                dos.writeShort(item.stats[18]);
                GameUtil.writeShorts(item.stats, dos);
                GameUtil.writeShorts(item.enhanceLevels, dos);
                dos.writeShort(item.level);
            }
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_JOIN")) {

            // Uses the GAME hero layout without playTime, level or the status arrays, and adds
            // animState after buffAmounts. No level snapshots or saved focus follow.
            GameUtil.writeShorts(curHero.stats, dos);
            GameUtil.writeShorts(curHero.attributes, dos);
            GameUtil.writeInts(curHero.buffTimers, dos);
            dos.writeInt(curHero.tickCount);
            GameUtil.writeInts(curHero.buffAmounts, dos);
            GameUtil.writeShorts(curHero.animState, dos);
            Item item = null;
            String key = null;
            dos.writeInt(curHero.items.size());
            Enumeration itemKeys = curHero.items.keys();
            while (itemKeys.hasMoreElements()) {
                key = String.valueOf(itemKeys.nextElement());
                dos.writeUTF(key);
                System.out.println("curHero.hsEquipList->key=" + key);
                item = (Item) curHero.items.get(key);
                dos.writeUTF(item.name);
                dos.writeShort(item.stats[18]);
                GameUtil.writeShorts(item.stats, dos);
                GameUtil.writeShorts(item.enhanceLevels, dos);
                dos.writeShort(item.level);
            }
            GameUtil.writeInts(curHero.consumableCounts, dos);
            GameUtil.writeInts(curHero.storyItemCounts, dos);
            GameUtil.writeShortMatrix(Item.skillProgress, dos);
            GameUtil.writeShorts(scriptFlags, dos);
            GameUtil.writeShorts(counters, dos);
            GameUtil.writeShorts(counterOrigins, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_CHALLENGE")) {
            GameUtil.writeInts(challengeUnlocked, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_MARK_LIST")) {
            GameUtil.writeIntMatrix(markList, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_SUPER_VARIABLE")) {
            GameUtil.writeShorts(globalFlags, dos);
            data = bos.toByteArray();
        } else if (name.equals("WULIN2_V1.0.0_RMS_SHOP_INFO")) {
            // Seven ints, three booleans, then three ints; deserializeRecord reads this layout by
            // position into its own field list.
            dos.writeInt(hero.getGold());
            dos.writeInt(hero.stats[0]);
            dos.writeInt(hero.stats[25]);
            dos.writeInt(cursorTargetY);
            dos.writeInt(animSpeed);
            dos.writeInt(hero.consumableCounts[1]);
            dos.writeInt(hero.consumableCounts[7]);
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
    private static boolean deserializeRecord(String name,int which,DataInputStream dis) throws Exception {
        // Assigns fields in the order serializeRecord wrote them. A stream that ends early raises
        // EOFException, which loadRecord catches. Returns true for every name, including unknown
        // ones that read nothing.
        int i = 0;
        PlayerCharacter curHero = loadedHero;

        if (name.equals("WULIN2_V1.0.0_RMS_GAME")) {
            System.out.println("-------read DB_NAME_GAME--------");
            playTime = dis.readInt();
            previousLevel = -1;
            currentLevel = dis.readInt();

            // The equipment entries go into this fresh object's items, so no earlier items
            // carry over.
            loadedHero = new PlayerCharacter();
            curHero = loadedHero;
            curHero.stats = GameUtil.readShorts(dis);
            curHero.attributes = GameUtil.readShorts(dis);
            curHero.buffTimers = GameUtil.readInts(dis);
            curHero.tickCount = dis.readInt();
            curHero.buffAmounts = GameUtil.readInts(dis);
            for (i = 0; i < curHero.statusFlags.length; i++) {
                curHero.statusFlags[i] = dis.readBoolean();
                curHero.statusTimers[i] = dis.readInt();
                curHero.statusValues[i] = dis.readShort();
            }
            i = dis.readInt();
            Item item = null;
            String key = null;
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                item = new Item();
                item.name = dis.readUTF();
                item.stats[18] = dis.readShort();
                item.stats = GameUtil.readShorts(dis);
                item.enhanceLevels = GameUtil.readShorts(dis);
                item.level = dis.readShort();
                curHero.items.put(key, item);
            }
            curHero.consumableCounts = GameUtil.readInts(dis);
            curHero.storyItemCounts = GameUtil.readInts(dis);
            Item.skillProgress = GameUtil.readShortMatrix(dis);
            scriptFlags = GameUtil.readShorts(dis);
            counters = GameUtil.readShorts(dis);
            counterOrigins = GameUtil.readShorts(dis);

            // Existing snapshots are dropped first, so levelCache holds exactly the saved entries.
            levelCache.clear();
            int j = dis.readInt();
            String cacheKey = null;
            for (i = 0; i < j; i++) {
                cacheKey = dis.readUTF();
                levelCache.put(cacheKey, GameUtil.readShorts(dis));
            }
            savedWithoutFocus = dis.readBoolean();
            savedFocusX = dis.readShort();
            savedFocusY = dis.readShort();
            System.out.println("-------read end--------");
        } else if (name.equals("WULIN2_V1.0.0_RMS_CONFIG")) {
            musicOn = dis.readBoolean();
        } else if (name.equals("WULIN2_V1.0.0_RMS_PASS_GAME")) {
            // Adds to passGameItems without clearing it. Keys absent from the record keep their current
            // items, and matching keys are replaced.
            assetsLoaded = dis.readBoolean();
            String key = null;
            Item item = null;
            i = dis.readInt();
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                item = new Item();
                item.name = dis.readUTF();
                item.stats[18] = dis.readShort();
                item.stats = GameUtil.readShorts(dis);
                item.enhanceLevels = GameUtil.readShorts(dis);
                item.level = dis.readShort();
                passGameItems.put(key, item);
            }
        } else if (name.equals("WULIN2_V1.0.0_RMS_JOIN")) {
            // Like GAME, builds a fresh PlayerCharacter into loadedHero. It leaves the status arrays
            // at their defaults and touches neither level state nor levelCache.
            curHero = new PlayerCharacter();
            loadedHero = curHero;
            curHero.stats = GameUtil.readShorts(dis);
            curHero.attributes = GameUtil.readShorts(dis);
            curHero.buffTimers = GameUtil.readInts(dis);
            curHero.tickCount = dis.readInt();
            curHero.buffAmounts = GameUtil.readInts(dis);
            curHero.animState = GameUtil.readShorts(dis);
            Item item = null;
            String key = null;
            i = dis.readInt();
            for (int j = 0; j < i; j++) {
                key = dis.readUTF();
                item = new Item();
                item.name = dis.readUTF();
                item.stats[18] = dis.readShort();
                item.stats = GameUtil.readShorts(dis);
                item.enhanceLevels = GameUtil.readShorts(dis);
                item.level = dis.readShort();
                curHero.items.put(key, item);
            }
            curHero.consumableCounts = GameUtil.readInts(dis);
            curHero.storyItemCounts = GameUtil.readInts(dis);
            Item.skillProgress = GameUtil.readShortMatrix(dis);
            scriptFlags = GameUtil.readShorts(dis);
            counters = GameUtil.readShorts(dis);
            counterOrigins = GameUtil.readShorts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_CHALLENGE")) {
            challengeUnlocked = GameUtil.readInts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_MARK_LIST")) {
            markList = GameUtil.readIntMatrix(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_SUPER_VARIABLE")) {
            globalFlags = GameUtil.readShorts(dis);
        } else if (name.equals("WULIN2_V1.0.0_RMS_SHOP_INFO")) {
            // Set whenever this record loads, before any field is read.
            shopInfoPending = true;
            savedGold = dis.readInt();
            savedLevel = dis.readInt();
            savedSkillPoints = dis.readInt();
            cursorTargetY = dis.readInt();
            animSpeed = dis.readInt();
            savedItemCount1 = dis.readInt();
            savedItemCount7 = dis.readInt();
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
    public final static boolean[] readSaveSlots() {
        // Probes records 1 and 2 of the GAME store, and a non-null result marks that slot and
        // caches saveSlotBytes[i].length bytes. The caller receives the static saveSlotFilled array itself.
        byte[] data = null;
        if ((data = readRecord("WULIN2_V1.0.0_RMS_GAME",1)) != null) {
            saveSlotFilled[0] = true;
            System.arraycopy(data, 0, saveSlotBytes[0], 0, saveSlotBytes[0].length);
        }
        if ((data = readRecord("WULIN2_V1.0.0_RMS_GAME",2)) != null) {
            saveSlotFilled[1] = true;
            System.arraycopy(data, 0, saveSlotBytes[1], 0, saveSlotBytes[1].length);
        }
        return saveSlotFilled;
    }

    /**
     * 保存Record
     *
     * @param name String
     * @param which int
     * @return boolean
     */
    public final static boolean saveRecord(String name,int which) {
        // Returns false when serialization, writing or closing fails.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            boolean written = writeRecordStore(name, which,  serializeRecord(name,which,bos,dos));
            bos.close();
            return written;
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
    public final static boolean loadRecord(String name,int which) {
        try {
            // A read that throws partway leaves every field assigned before the failure in place.
            byte[] data = readRecord(name, which);
            if (data == null) return false;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            deserializeRecord(name,which,dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    private final static boolean writeRecordStore(String name, int which, byte[] data) {
        RecordStore rs = null;
        try {
            // MIDP record IDs start at 1 and are issued in sequence. So padding with one-byte
            // records until there are `which` records makes ID `which` exist, as long as no record
            // was ever deleted from the store.
            rs = RecordStore.openRecordStore(name, true);
            if (rs == null) return false;
            while (rs.getNumRecords() < which) { // 不知道指定对象是否存在，所以要补齐
                rs.addRecord(new byte[]{0}, 0, 1);
            }
            // A null data, which serializeRecord returns for an unknown name, throws here, and the
            // method returns false.
            rs.setRecord(which, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeStore(rs);
        }
        return true;
    }

	/*
	 * Holds the game's shared state in static fields and provides helpers that work on it. It can read
	 * one record from a record store. It places actors in the last 20 entries of sceneActors, building
	 * each by type code. It draws rotated or mirrored image regions and manages a small pool of
	 * effectSlots slots. It also runs a three-cup shuffle minigame: resetCupGame positions the cups,
	 * updateCupGame advances the state in cupGameState once per tick, and drawCupGame renders whatever that same
	 * state shows. initDigitGame and clearDigitGame set up and release a randomly filled noteRows table for
	 * another board.
	 */

    /**
     * Opens the store, creating it if it does not exist. It returns null when the id is beyond the
     * record count or when any exception is thrown. Record ids in a MIDP record store start at 1,
     * so an id of 0 fails and also yields null.
     */
    private static byte[] readRecord(String name, int id) {
        RecordStore rs = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs == null) {
                return null;
            }
            if (rs.getNumRecords() < id) {
                return null;
            }
            record = rs.getRecord(id);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            closeStore(rs);
        }
        return record;
    }

    /** Closes a store that was opened; the store stays open until every opener has closed it. */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final int findFreeSlot() {
        // Scans only the tail, so sceneActors needs at least 20 entries. For example, with length 100
        // it checks indices 80 to 99 and returns the first null one.
        for (short i = (short)(GameContext.sceneActors.length - 20); i < GameContext.sceneActors.length; ++i) {
            if (GameContext.sceneActors[i] != null) continue;
            GameContext.lastFreeSlot = i;
            return GameContext.lastFreeSlot;
        }
        return -1;
    }

    public static final Actor spawnCopy(Actor template) {
        int slot = GameContext.findFreeSlot();
        if (slot == -1) {
            return null;
        }
        // params[0] of the spawning event selects the actor class.
        GameContext.sceneActors[slot] = GameContext.createUnit(template.attributes[0], slot);
        if (GameContext.sceneActors[slot] != null) {
            // Copies params so that the new actor does not share the event's array. It then
            // overwrites params[1] with the slot number, so the actor knows its own index.
            short[] data = new short[template.attributes.length];
            System.arraycopy(template.attributes, 0, data, 0, data.length);
            GameContext.sceneActors[slot].loadData(data);
            GameContext.sceneActors[slot].attributes[1] = (short)slot;
            GameContext.tileMasks[slot] = GameContext.computeTileMask(GameContext.sceneActors[slot].getCollisionData());
            // Copies into the actor's existing state array, which must be at least as long as
            // event.animState.
            System.arraycopy(template.animState, 0, GameContext.sceneActors[slot].animState, 0, template.animState.length);
        }
        return GameContext.sceneActors[slot];
    }

    /**
     * Maps a type code to an actor class, with several codes sharing one class and a different
     * constructor argument. Any code not listed, such as 5 or 46, yields a DefaultUnit, so this
     * never returns null.
     */
    public static final Actor createUnit(int type, int slot) {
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

    // Draws a region of img rotated or mirrored according to transform (0-7), then resets the clip
    public static final void drawRotated(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY, int anchor, int transform) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0: {
                // The clip limits drawing to the w by h destination box, and the whole image is
                // shifted so that the source region lands there. For example, with srcX 16 and
                // destX 100 the image is drawn at x 84.
                g.setClip(destX, destY, w, h);
                g.drawImage(img, destX - srcX, destY - srcY, anchor);
                break;
            }
            case 2: {
                g.setClip(destX, destY, w, h);
                // After a half turn, the region's offset is measured from the opposite corner. For
                // an image 64 wide with srcX 16 and w 16, that offset is 64-16-16 = 32, so the
                // image goes to destX-32.
                directGraphics.drawImage(img, destX - (img.getWidth() - srcX - w), destY - (img.getHeight() - srcY - h), anchor, 180);
                break;
            }
            case 1: {
                // Quarter turns produce an h-wide, w-tall result, so the clip swaps width and
                // height.
                g.setClip(destX, destY, h, w);
                directGraphics.drawImage(img, destX - srcY, destY - (img.getWidth() - srcX - w), anchor, 90);
                break;
            }
            case 3: {
                g.setClip(destX, destY, h, w);
                directGraphics.drawImage(img, destX - (img.getHeight() - srcY - h), destY - srcX, anchor, 270);
                break;
            }
            case 4: {
                g.setClip(destX, destY, w, h);
                directGraphics.drawImage(img, destX - (img.getWidth() - srcX - w), destY - srcY, anchor, 8192);
                break;
            }
            case 6: {
                g.setClip(destX, destY, h, w);
                directGraphics.drawImage(img, destX - (img.getHeight() - srcY - h), destY - (img.getWidth() - srcX - w), anchor, 8282);
                break;
            }
            case 5: {
                g.setClip(destX, destY, w, h);
                directGraphics.drawImage(img, destX - srcX, destY - (img.getHeight() - srcY - h), anchor, 16384);
                break;
            }
            case 7: {
                g.setClip(destX, destY, h, w);
                directGraphics.drawImage(img, destX - srcY, destY - srcX, anchor, 8462);
            }
        }
        // Restores a full 240 by 320 clip, so later drawing is not limited to the last region.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Claims the first free effectSlots slot by marking [0] as 1 and returns its index. It returns
     * -1 when every slot is taken.
     */
    public static final int claimEffectSlot() {
        int slot = -1;
        for (int i = 0; i < effectSlots.length; ++i) {
            if (effectSlots[i][0] != 0) continue;
            slot = i;
            effectSlots[i][0] = 1;
            break;
        }
        return slot;
    }

    /**
     * Releases a slot and zeroes both of its values, so a later claim starts from zero.
     */
    public static final void releaseEffectSlot(int slot) {
        GameContext.effectSlots[slot][0] = 0;
        GameContext.effectSlots[slot][1] = 0;
        GameContext.effectSlots[slot][2] = 0;
    }

    /**
     * Checks only the two values, so it also returns true for a slot that is free.
     */
    public static final boolean isEffectDone(int slot) {
        if (GameContext.effectSlots[slot][1] == 0 && GameContext.effectSlots[slot][2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * For each claimed slot, packs [1] and [2] into shorts and lets the template at typeSheets[56]
     * change them in place, then stores them back. Values outside the short range are truncated on
     * the way in.
     */
    public static final void updateSlots() {
        for (int i = 0; i < effectSlots.length; ++i) {
            if (GameContext.effectSlots[i][0] != 1) continue;
            short[] data = new short[]{(short)GameContext.effectSlots[i][1], (short)GameContext.effectSlots[i][2]};
            if (Actor.animations[GameContext.typeSheets[56]] != null) {
                Actor.animations[GameContext.typeSheets[56]].advance((short)0, data);
            }
            GameContext.effectSlots[i][1] = data[0];
            GameContext.effectSlots[i][2] = data[1];
        }
    }

    /**
     * Ignores an out-of-range index. It draws any slot whose flag is nonzero, using value [1] as
     * the template's second argument.
     */
    public static final void drawSlot(Graphics g, int slot, int x, int y) {
        if (slot < 0 || slot >= effectSlots.length) {
            return;
        }
        if (GameContext.effectSlots[slot][0] != 0) {
            Actor.animations[GameContext.typeSheets[56]].drawFrame(g, 0, GameContext.effectSlots[slot][1], x, y, false);
        }
    }

    /**
     * Columns sit 48 px apart, starting 48 px right of boardX. With boardX 24 that gives x values
     * of 72, 120 and 168, all at y 126. Every cup starts resting in its own column with its target
     * equal to its current column, so none moves. cupInColumn, columnRestSpots and cups must
     * already be allocated with the same length.
     */
    public static final void resetCupGame() {
        GameContext.cupGameState = 0;
        GameContext.boardX = 24;
        GameContext.boardY = 30;
        for (int i = 0; i < GameContext.cupInColumn.length; ++i) {
            cupInColumn[i] = i;
            columnRestSpots[i][0] = boardX + 48 * (1 + i);
            columnRestSpots[i][1] = boardY + 96;
            cups[i][0] = i;
            cups[i][1] = columnRestSpots[i][0];
            cups[i][2] = columnRestSpots[i][1];
            cups[i][3] = i;
            cups[i][4] = 1;
        }
        GameContext.swapping = false;
        GameContext.swapCount = 0;
        GameContext.chosenColumn = 0;
        GameContext.messageTimer = 0;
    }

    /**
     * A state machine in cupGameState with one call per tick. State 0 picks the hidden cup, 1 waits for
     * confirm, 2 plays ten swaps, 3 lets the player choose a column, and 4 waits to leave the
     * scene.
     */
    public static final void updateCupGame() {
        switch (cupGameState) {
            case 0: {
                diceCup = GameUtil.randomInt(3);
                cupGameState = 1;
                // messageTimer is the starting x of the scrolling text that drawCupGame shows in
                // state 1.
                messageTimer = 240;
                return;
            }
            case 1: {
                if (KeyInput.matchesPressed(20480)) {
                    GameContext.cupGameState = 2;
                    for (int i = 0; i < cups.length; ++i) {
                        // Clearing the rest flags makes drawCupGame place each cup at its live
                        // coordinates from here on.
                        cups[i][4] = 0;
                    }
                    // Waits 10 ticks before the first swap.
                    GameContext.sceneTimer = 10;
                    KeyInput.reset();
                }
                return;
            }
            case 2: {
                if (GameContext.sceneTimer > 0) {
                    --GameContext.sceneTimer;
                    return;
                }
                if (!GameContext.swapping) {
                    if (GameContext.swapCount < 10) {
                        int columnA = GameUtil.randomInt(3);
                        int columnB = GameUtil.randomInt(3);
                        // Redraws until the two columns differ, so each swap always moves two
                        // distinct cups.
                        while (columnA == columnB) {
                            columnB = GameUtil.randomInt(3);
                        }
                        // Each of the two cups takes the other's column as its target. Both
                        // columns are marked -1 until the cups arrive.
                        cups[cupInColumn[columnA]][3] = columnB;
                        cups[cupInColumn[columnB]][3] = columnA;
                        cupInColumn[columnA] = -1;
                        cupInColumn[columnB] = -1;
                        GameContext.swapping = true;
                        return;
                    }
                    // After 10 completed swaps, control moves to the choosing state.
                    GameContext.cupGameState = 3;
                    return;
                }
                // Cups travel up, across and down (or the reverse) towards their target column
                for (int i = 0; i < GameContext.cups.length; ++i) {
                    int fromColumn = GameContext.cups[i][0];
                    int toColumn = GameContext.cups[i][3];
                    // The cup moves left. It rises 16 per tick to 30 above its rest y, then x is
                    // nudged by 1 to leave this branch. It slides left 16 per tick, clamped to the
                    // target x, then drops to rest y and registers in its new column. From x 168
                    // and y 126 to column x 120, y goes 110 then 96 (clamped), x goes 167, 151,
                    // 135 and then 120 (clamped), and y goes 112 and then 126 (clamped).
                    if (fromColumn > toColumn) {
                        if (GameContext.cups[i][1] == GameContext.columnRestSpots[fromColumn][0]) {
                            GameContext.cups[i][2] -= 16;
                            if (GameContext.cups[i][2] < columnRestSpots[fromColumn][1] - 30) {
                                GameContext.cups[i][2] = columnRestSpots[fromColumn][1] - 30;
                                GameContext.cups[i][1] -= 1;
                            }
                        } else if (GameContext.cups[i][1] == GameContext.columnRestSpots[toColumn][0]) {
                            GameContext.cups[i][2] += 16;
                            if (GameContext.cups[i][2] > columnRestSpots[toColumn][1]) {
                                GameContext.cups[i][2] = columnRestSpots[toColumn][1];
                                GameContext.cupInColumn[toColumn] = i;
                                GameContext.cups[i][0] = toColumn;
                            }
                        } else {
                            GameContext.cups[i][1] -= 16;
                            if (GameContext.cups[i][1] < GameContext.columnRestSpots[toColumn][0]) {
                                GameContext.cups[i][1] = GameContext.columnRestSpots[toColumn][0];
                            }
                        }
                        continue;
                    }
                    // A cup whose target equals its current column is not part of this swap.
                    if (fromColumn >= toColumn) continue;
                    // The cup moves right, mirroring the leftward path but passing 30 px below its
                    // rest y instead of above it.
                    if (GameContext.cups[i][1] == GameContext.columnRestSpots[fromColumn][0]) {
                        GameContext.cups[i][2] += 16;
                        if (GameContext.cups[i][2] > columnRestSpots[fromColumn][1] + 30) {
                            GameContext.cups[i][2] = columnRestSpots[fromColumn][1] + 30;
                            GameContext.cups[i][1] += 1;
                        }
                        continue;
                    }
                    if (GameContext.cups[i][1] == GameContext.columnRestSpots[toColumn][0]) {
                        GameContext.cups[i][2] -= 16;
                        if (GameContext.cups[i][2] < columnRestSpots[toColumn][1]) {
                            GameContext.cups[i][2] = columnRestSpots[toColumn][1];
                            GameContext.cupInColumn[toColumn] = i;
                            GameContext.cups[i][0] = toColumn;
                        }
                        continue;
                    }
                    GameContext.cups[i][1] += 16;
                    if (GameContext.cups[i][1] <= GameContext.columnRestSpots[toColumn][0]) continue;
                    GameContext.cups[i][1] = GameContext.columnRestSpots[toColumn][0];
                }
                // The swap is finished only when no column is still marked -1. At that point
                // swapping is cleared, so the next tick picks a new pair and swapCount counts the swap.
                boolean swapDone = true;
                for (int column = 0; column < GameContext.cupInColumn.length; ++column) {
                    if (cupInColumn[column] != -1) continue;
                    swapDone = false;
                }
                GameContext.swapping = !swapDone;
                if (swapDone) {
                    ++GameContext.swapCount;
                }
                return;
            }
            case 3: {
                if (KeyInput.matchesPressed(4)) {
                    // chosenColumn is clamped to columns 0 to 2.
                    --GameContext.chosenColumn;
                    if (GameContext.chosenColumn < 0) {
                        GameContext.chosenColumn = 0;
                    }
                    KeyInput.reset();
                    return;
                }
                if (KeyInput.matchesPressed(8)) {
                    ++GameContext.chosenColumn;
                    if (GameContext.chosenColumn > 2) {
                        GameContext.chosenColumn = 2;
                    }
                    KeyInput.reset();
                    return;
                }
                if (KeyInput.matchesPressed(20480)) {
                    GameContext.cupGameState = 4;
                    // All cups return to resting, so drawCupGame shows them at their column's rest
                    // spot again.
                    for (int i = 0; i < cups.length; ++i) {
                        GameContext.cups[i][4] = 1;
                    }
                    // The guess is correct when the cup now resting in the chosen column is the
                    // one picked in state 0. scriptFlags[46] records the outcome, and guessedRight keeps it
                    // for drawCupGame.
                    if (GameContext.cupInColumn[GameContext.chosenColumn] == diceCup) {
                        GameContext.scriptFlags[46] = 4;
                        GameContext.guessedRight = true;
                    } else {
                        GameContext.scriptFlags[46] = 5;
                        GameContext.guessedRight = false;
                    }
                    KeyInput.reset();
                }
                return;
            }
            case 4: {
                if (KeyInput.matchesPressed(20480)) {
                    GameContext.setScene((byte)8);
                    KeyInput.reset();
                }
            }
        }
    }

    /**
     * Clears the screen, then draws the 192 by 192 board and the message bar at y 270.
     */
    public static final void drawCupGame(Graphics g) {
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
        for (int i = 0; i < columnRestSpots.length; ++i) {
            int column = cups[i][0];
            // A resting cup is drawn at its current column's rest spot, so sprite 393218 over the
            // hidden cup appears only while the cups rest. That means before the shuffle and after
            // the choice.
            if (cups[i][4] == 1) {
                GameScreens.drawFrame(g, 393217, columnRestSpots[column][0], columnRestSpots[column][1]);
                if (i == diceCup) {
                    GameScreens.drawFrame(g, 393218, columnRestSpots[column][0], columnRestSpots[column][1]);
                }
            } else {
                GameScreens.drawFrame(g, 393217, cups[i][1], cups[i][2]);
            }
            // The second sprite uses the current column's rest spot, 15 px higher, while the cup
            // rests. Otherwise it follows the cup's live coordinates.
            if (GameContext.cups[i][4] == 1) {
                GameScreens.drawFrame(g, 393216, columnRestSpots[column][0], columnRestSpots[column][1] - 15);
                continue;
            }
            GameScreens.drawFrame(g, 393216, cups[i][1], cups[i][2]);
        }
        switch (cupGameState) {
            case 0: {
                return;
            }
            case 1: {
                // The text is clipped to the message bar and drawn at x = messageTimer, which
                // drops 3 each frame.
                g.setClip(5, 270, 229, 20);
                GameUtil.drawOutlinedString(g, "\u8bb0\u4f4f\u7b5b\u5b50\u5728\u54ea\u4e2a\u7897\u4e2d\uff0c\u7897\u843d\u4e0b\u540e\u4f1a\u4e0d\u65ad\u4ea4\u6362\u5f7c\u6b64\u7684\u4f4d\u7f6e\uff0c\u51c6\u5907\u597d\u540e\u6309\u786e\u5b9a\u952e\u5f00\u59cb\u3002", GameContext.messageTimer, 280 - g.getFont().getHeight() / 2, 20, 16777215, 0);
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
                GameUtil.drawOutlinedString(g, "\u5f00\u59cb", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                return;
            }
            case 3: {
                // The pointer sprite sits 10 px below the rest spot of chosenColumn.
                GameScreens.drawFrame(g, 8, columnRestSpots[chosenColumn][0], columnRestSpots[chosenColumn][1] + 10);
                GameUtil.drawOutlinedString(g, "\u8bf7\u9009\u62e9\uff1f", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                return;
            }
            case 4: {
                if (GameContext.guessedRight) {
                    // Which result sprite and text appear depends on the outcome kept in guessedRight.
                    GameScreens.drawFrame(g, 131843, columnRestSpots[chosenColumn][0], columnRestSpots[chosenColumn][1] + 10);
                    GameUtil.drawOutlinedString(g, "\u9009\u62e9\u6b63\u786e\uff01", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
                    break;
                }
                GameScreens.drawFrame(g, 131842, columnRestSpots[chosenColumn][0], columnRestSpots[chosenColumn][1] + 10);
                GameUtil.drawOutlinedString(g, "\u9009\u9519\u4e86:(", 120, 280 - g.getFont().getHeight() / 2, 17, 16777215, 0);
            }
        }
    }

    public static final void initDigitGame() {
        GameContext.boardX = 24;
        GameContext.boardY = 30;
        GameContext.digitGamePhase = 0;
        // With boardX 24 and boardY 30, hitX becomes 69 and markerY becomes 126.
        hitX = boardX + 38 + 7;
        markerY = boardY + 96;
        GameContext.releasedRows = 0;
        // Every effect entry is reset to the same marker values: -10 and -10 for the first pair
        // and -1 and -1 for the second.
        for (int i = 0; i < GameContext.effects.length; ++i) {
            GameContext.effects[i][0] = -10;
            GameContext.effects[i][1] = -10;
            GameContext.effects[i][2] = -1;
            GameContext.effects[i][3] = -1;
        }
        GameContext.focusDigit = -1;
        GameContext.noteScore = 0;
        // Starts at the board's right edge, which is x 216.
        GameContext.messageTimer = boardX + 192;
        int rowCount = 0;
        // scriptFlags[51] chooses 30, 45 or 60 rows, and any other value falls back to 30.
        switch (GameContext.scriptFlags[51]) {
            case 0: {
                rowCount = 30;
                break;
            }
            case 1: {
                rowCount = 45;
                break;
            }
            case 2: {
                rowCount = 60;
                break;
            }
            default: {
                rowCount = 30;
            }
        }
        GameContext.noteRows = new byte[rowCount][2];
        // Retry an entry until the random chance succeeds
        for (int i = 0; i < GameContext.noteRows.length; ++i) {
            if (GameUtil.chance(40)) {
                GameContext.noteRows[i][0] = (byte)GameUtil.randomBetween(5, 30);
                GameContext.noteRows[i][1] = (byte)GameUtil.randomInt(10);
                continue;
            }
            // Decrementing i repeats the same row, so every row is filled. On average each row
            // takes about 2.5 attempts at a 40% chance. Column [0] is drawn from randomBetween(5,
            // 30) and column [1] from random(10).
            --i;
        }
        // noteRows always has at least 30 rows, so row 0 exists.
        GameContext.rowDelay = GameContext.noteRows[0][0];
    }

    /**
     * Drops the table, so initDigitGame must run again before noteRows is read.
     */
    public static final void clearDigitGame() {
        GameContext.noteRows = null;
    }

	/*
	 * Runs several mini games from one canvas class and keeps their state in shared static fields. In
	 * the digit-timing game, updateDigitGame feeds rows of noteRows into the effects slots and moves them
	 * left each frame. It scores key presses against the slot nearest hitX, then writes pass or fail
	 * into scriptFlags[46]; paintDigitGame draws the result from the same fields. The direction round
	 * (updateRound and paintRound) works the same way: roundPhase moves from intro to play to result,
	 * and confirm hands over to setScene(8). A particle system and a chase-distance monitor follow;
	 * the monitor writes scriptFlags[50] and flashes its bar with sceneTimer.
	 */

    /**
     * Updates the digit timing mini game.
     */
    public static final void updateDigitGame() {
        // Each call advances one frame. Phase 1 spawns, moves and scores markers, and the sceneTimer
        // countdown leads to phase 2.
        switch (digitGamePhase) {
            case 0:
                if (KeyInput.matchesPressed(20480)) {
                    digitGamePhase = 1;
                    KeyInput.reset();
                    messageTimer = 0;
                    if (musicOn) {
                        music = GameUtil.createPlayer(musicFileNames[16]);
                        GameUtil.play(music);
                        currentMusicIndex = 16;
                    }
                    return;
                }
                break;
            case 1:
                // Reloads and restarts track 16 on any frame where the player's state is not 400,
                // so the music keeps looping while the game is played.
                if (musicOn && music != null && music.getState() != 400) {
                    music = GameUtil.createPlayer(musicFileNames[16]);
                    GameUtil.play(music);
                    currentMusicIndex = 16;
                }
                // sceneTimer is only set once the last row's marker is resolved. Fifteen frames
                // later play stops, so the final message is still visible.
                if (sceneTimer > 0) {
                    sceneTimer--;
                    if (sceneTimer == 0) {
                        digitGamePhase = 2;
                    }
                }
                // A new row is released only when the delay set by the previous row has run out.
                // The delay for the row after it comes from that row's own noteRows entry.
                if (rowDelay == 0) {
                    if (releasedRows < noteRows.length) {
                        // The first slot whose digit is -1 is taken. If every slot is busy, the
                        // row is still counted below but never shown or scored.
                        for (int i = 0; i < effects.length; i++) {
                            if (effects[i][2] == -1) {
                                effects[i][2] = noteRows[releasedRows][1];//数字内容
                                // Markers start at the board's right edge and move left toward
                                // hitX.
                                effects[i][0] = (short) (boardX + 192);
                                effects[i][1] = (short) markerY;
                                effects[i][3] = (short) releasedRows;
                                break;
                            }
                        }
                        releasedRows++;
                        if (releasedRows < noteRows.length) {
                            rowDelay = noteRows[releasedRows][0];
                        }
                    }
                } else {
                    rowDelay--;
                    if (rowDelay < 0) {
                        rowDelay = 0;
                    }
                }
                // Reset every frame. When several markers lie within the window, the last slot
                // checked wins.
                hitDistance = -1;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i][2] >= 0) {
                        effects[i][0] = (short) (effects[i][0] - markerSpeed);
                        // A marker that leaves the screen unhit scores nothing. If it carried the
                        // last row, this decides the outcome with the score as it stands.
                        if (effects[i][0] < -10) {
                            if (effects[i][3] == noteRows.length - 1) {
                                sceneTimer = 15;
                                // Pass threshold is an average of 6 points per row. For example,
                                // 10 rows need noteScore of at least 60 out of a possible 100.
                                if (noteScore >= noteRows.length * 6) {
                                    //成功结束剧情
                                    scriptFlags[46] = 4;
                                } else {
                                    //失败结束剧情
                                    scriptFlags[46] = 5;
                                }
                            }
                            // Marks the slot free again so the spawner can reuse it.
                            effects[i][0] = -10;
                            effects[i][1] = -10;
                            effects[i][2] = -1;
                            effects[i][3] = -1;
                        } else {
                            int distance = Math.abs(effects[i][0] - hitX);
                            // The hit window is 9 pixels on either side of hitX.
                            if (distance < 10) {
                                focusDigit = effects[i][2];//焦点区域的数字
                                hitDistance = distance;//下落到目标位置的距离
                                hitMarker = i;//是几道雨点
                            }
                        }
                    }
                }
                // Each key mask maps to one digit from 0 to 9. Mask 20480 also counts as 5, so the
                // key that starts the game can be used during play.
                if (KeyInput.isPressed()) {
                    int digit = -1;
                    if (KeyInput.matchesPressed(32)) {
                        digit = 1;
                    } else if (KeyInput.matchesPressed(1)) {
                        digit = 2;
                    } else if (KeyInput.matchesPressed(64)) {
                        digit = 3;
                    } else if (KeyInput.matchesPressed(4)) {
                        digit = 4;
                    } else if (KeyInput.matchesPressed(128) || KeyInput.matchesPressed(20480)) {
                        digit = 5;
                    } else if (KeyInput.matchesPressed(8)) {
                        digit = 6;
                    } else if (KeyInput.matchesPressed(256)) {
                        digit = 7;
                    } else if (KeyInput.matchesPressed(2)) {
                        digit = 8;
                    } else if (KeyInput.matchesPressed(512)) {
                        digit = 9;
                    } else if (KeyInput.matchesPressed(16)) {
                        digit = 0;
                    }
                    // A wrong digit counts as a miss, even when no marker is in the window.
                    if (digit == focusDigit) {
                        if (hitDistance >= 0) {
                            if (hitDistance == 0) {
                                messageText = "完美";
                                noteScore += 10;
                                pointsText = "10分";
                                messageTimer = 10;
                            } else {
                                messageText = "不错，不过还可以做的更好";
                                // The score drops by one per pixel of distance. For example, a hit
                                // 3 pixels off adds 7 points.
                                noteScore += 10 - hitDistance;
                                pointsText = (10 - hitDistance) + "分";
                                messageTimer = 10;
                            }

                            // Scoring the last row's marker ends the game early in the same way as
                            // when it leaves the screen.
                            if (effects[hitMarker][3] == noteRows.length - 1) {
                                sceneTimer = 15;
                                if (noteScore >= noteRows.length * 6) {
                                    //成功结束剧情
                                    scriptFlags[46] = 4;
                                } else {
                                    //失败结束剧情
                                    scriptFlags[46] = 5;
                                }
                            }
                            effects[hitMarker][0] = -10;
                            effects[hitMarker][1] = -10;
                            effects[hitMarker][2] = -1;
                            effects[hitMarker][3] = -1;
                        } else {
                            messageText = "时机不对啊";
                            messageTimer = 10;
                        }
                    } else {
                        messageText = "失误";
                        messageTimer = 10;
                    }
                    // Clears the press so that one key press is scored only once.
                    KeyInput.reset();
                }
                // When the countdown ends, both the message and the score text are cleared
                // together.
                if (messageTimer > 0) {
                    messageTimer--;
                    if (messageTimer == 0) {
                        messageText = null;
                        pointsText = null;
                    }
                }
                break;
            case 2:
                // Confirm is only accepted once the result is shown. It stops the music and
                // returns to scene 8.
                if (KeyInput.matchesPressed(20480)) {
                    //演出时间结束可以继续剧情
                    setScene((byte) 8);
                    GameUtil.stopPlayer(music);
                    KeyInput.reset();
                }
                break;
        }
    }

    /**
     * Draws the digit timing game.
     */
    public static final void paintDigitGame(Graphics g) {
        // Draws the frame, the board, the message bar and the focus band. These are painted first
        // so that the markers and text appear on top.
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xF3D385);
        g.drawRect(3, 3, 233, 313);

        g.setColor(0x022257);
        g.fillRect(boardX, boardY, 192, 192);
        g.setColor(0xF3D385);
        g.drawRect(boardX, boardY, 192, 192);

        g.setColor(0x211401);
        g.fillRect(5, 270, 229, 20);
        g.setColor(0xF3D385);
        g.drawRect(5, 270, 229, 20);

        //焦点区域
        g.setColor(0x1F58B6);
        // The band is 20 pixels tall and centred on the board's middle row.
        g.fillRect(boardX + 1, boardY + 96 - 10, 190, 20);

        //焦点区域图示
        //图示0
        GameScreens.drawFrame(g, 0x60100, boardX + 96, boardY + 96 - 30);
        //图示1
        GameScreens.drawFrame(g, 0x60101, hitX, markerY);

        //进度条
        g.setColor(0x000000);
        g.fillRect(boardX + 3, boardY + 192 - 10, 185, 4);
        // The bar fills in proportion to the maximum score of 10 per row. For example, noteScore 60
        // with 10 rows gives 60*185/100 = 111 pixels, drawn green because it meets the pass
        // threshold.
        int barWidth = noteScore * 185 / (10 * noteRows.length);
        if (noteScore >= 6 * noteRows.length) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(0xFF0000);
        }
        g.fillRect(boardX + 3, boardY + 192 - 10, barWidth, 4);

        switch (digitGamePhase) {
            case 0:
                g.setClip(5, 270, 229, 20);
                // messageTimer serves as the x position here, so the text scrolls across a clip
                // that limits it to the message bar.
                GameUtil.drawOutlinedString(g, "当红色小圈到达白色标记处时，快速按下相应的数字键,准备好后按确定键开始", messageTimer, 280 - g.getFont().getHeight() / 2, 20, 0xFFFFFF, 0x000000);
                g.setClip(0, 0, 240, 320);
                // Moves the text 3 pixels left per frame. Once it has scrolled off, it restarts
                // from x = 250.
                messageTimer -= 3;
                if (messageTimer < -"记住筛子在哪个碗中，碗落下后会不断交换彼此的位置，准备好后按确定键开始。".length() * g.getFont().charWidth('W') - 10) {
                    messageTimer = 250;
                }
                break;
            case 1:
                // Free slots are skipped, and only markers inside the board are drawn. Markers
                // past the left edge stay hidden until their slot is freed.
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i][2] == -1) {
                        continue;
                    }
                    short x = effects[i][0];
                    short y = effects[i][1];
                    if (GameUtil.pointInRect(x, y, boardX, boardY, boardX + 192, boardY + 192)) {
                        GameScreens.drawFrame(g, 0x60103, x, y);
                        // The digit is drawn 15 pixels below its marker.
                        GameUtil.drawOutlinedString(g, effects[i][2] + "", effects[i][0], effects[i][1] + 15, 0x11, 0xFFFFFF, 0x000000);
                    }
                }
                g.setColor(0x000000);
                g.fillRect(10, 117, 14, 42);

                if (messageText != null) {
                    GameUtil.drawOutlinedString(g, messageText, 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                    g.setColor(0xFF0000);
                }

                if (pointsText != null) {
                    // pointsText holds the points text set by the last hit, and it is drawn 30
                    // pixels above the message.
                    g.drawString(pointsText, 120, 280 - g.getFont().getHeight() / 2 - 30, 0x11);
                }

                break;
            case 2:
                // The result text follows the outcome already written to scriptFlags[46].
                if (scriptFlags[46] == 4) {
                    GameUtil.drawOutlinedString(g, "通过，按确定键退出", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                } else {
                    GameUtil.drawOutlinedString(g, "未通过，按确定键退出", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
        }
    }
    //数字蒙眼比赛

    /**
     * Resets the round state.
     */
    public static final void resetRound() {
        // Sets up the direction round. messageTimer 240 is the starting x of the scrolling
        // instructions drawn by paintRound.
        roundPhase = 0;
        boardX = 24;
        boardY = 30;
        messageTimer = 240;
        // One life, so the first wrong answer ends the round.
        livesLeft = 1;
        selectedDirection = 0;
        solvedCount = 0;
    }

    public static final void updateRound() {
        switch (roundPhase) {
            case 0:
                if (KeyInput.matchesPressed(20480)) {
                    roundPhase = 1;
                    livesLeft = 1;
                    selectedDirection = 0;
                    solvedCount = 0;
                    KeyInput.reset();
                }
                break;
            case 1:
                if (KeyInput.matchesPressed(20480)) {
                    // The expected direction is the difference of the two answer columns, wrapped
                    // into 0 to 7. For example, 2 - 5 = -3 becomes 5. answers needs at least as
                    // many rows as trigramHints.
                    int expected = answers[solvedCount][0] - answers[solvedCount][1];
                    if (expected < 0) {
                        expected = 8 + expected;
                    }
                    if (selectedDirection == expected) {
                        solvedCount++;
                        // Clearing the last level goes straight to the result phase. solvedCount
                        // therefore never indexes trigramHints out of range in paintRound.
                        if (solvedCount >= trigramHints.length) {
                            roundPassed = 1;
                            roundPhase = 2;
                        } else {
                            roundMessage = "正确！下一关";
                            roundMessageTimer = 30;
                        }
                    } else {
                        livesLeft--;
                        if (livesLeft <= 0) {
                            roundPassed = 0;
                            roundPhase = 2;
                        } else {
                            roundMessage = "错误！还剩" + livesLeft + "次机会";
                            roundMessageTimer = 30;
                        }
                    }
                    KeyInput.reset();
                } else if (KeyInput.matchesPressed(8192)) {
                    roundPassed = 0;
                    roundPhase = 2;
                    KeyInput.reset();
                } else if (KeyInput.matchesPressed(4)) {
                    // Left and right step the selected direction around 8 positions, wrapping at
                    // both ends.
                    selectedDirection--;
                    if (selectedDirection < 0) {
                        selectedDirection = (8 - 1);
                    }
                    KeyInput.reset();
                } else if (KeyInput.matchesPressed(8)) {
                    selectedDirection++;
                    if (selectedDirection >= 8) {
                        selectedDirection = 0;
                    }
                    KeyInput.reset();
                }
                break;
            case 2:
                // The flag is written only when the result is confirmed. After that, the scene
                // changes to 8.
                if (KeyInput.matchesPressed(20480)) {
                    if (roundPassed == 1) {
                        //成功结束剧情
                        scriptFlags[46] = 4;
                    } else {
                        //失败结束剧情
                        scriptFlags[46] = 5;
                    }
                    setScene((byte) 8);
                }
                break;
        }
    }

    /**
     * Draws the round.
     */
    public static final void paintRound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xF3D385);
        g.drawRect(3, 3, 233, 313);

        g.setColor(0xFAEBD6);
        g.fillRect(boardX, boardY, 192, 192);
        g.setColor(0xF3D385);
        g.drawRect(boardX, boardY, 192, 192);

        g.setColor(0x211401);
        g.fillRect(5, 270, 229, 20);
        g.setColor(0xF3D385);
        g.drawRect(5, 270, 229, 20);

        //图示0
        GameScreens.drawFrame(g, 0x70000 + selectedDirection, boardX + 96, boardY + 96);
        //点
        for (int i = 0; i < trigramHints.length; i++) {
            if (i < solvedCount) {
                g.setColor(0x00DE00);
            } else {
                g.setColor(0xD4D0C8);
            }
            // Spreads one square per level evenly across the board. For example, 5 levels give a
            // 32 pixel step, and each square is shifted 5 pixels so it is centred. Solved levels
            // are drawn green.
            g.fillRect(boardX + 192 / (trigramHints.length + 1) * (i + 1) - 5, boardY + 192 - 30, 10, 10);
        }

        switch (roundPhase) {
            case 0:
                g.setClip(5, 270, 229, 20);
                GameUtil.drawOutlinedString(g, "根据提示将卦相调整到相应方位后按确定键，准备好后按确定键开始游戏。", messageTimer, 280 - g.getFont().getHeight() / 2, 20, 0xFFFFFF, 0x000000);
                g.setClip(0, 0, 240, 320);
                messageTimer -= 3;
                if (messageTimer < -"记住筛子在哪个碗中，碗落下后会不断交换彼此的位置，准备好后按确定键开始。".length() * g.getFont().charWidth('W') - 10) {
                    messageTimer = 250;
                }
                break;
            case 1:
                // Shows the hint name of the current level at the top of the board.
                GameUtil.drawOutlinedString(g, trigramHints[solvedCount], boardX + 96, boardY + 10, 0x11, 0xFFFFFF, 0x000000);
                // The feedback text is only shown for 30 paint calls, because the countdown is
                // done here while drawing.
                if (roundMessageTimer > 0) {
                    roundMessageTimer--;
                    GameUtil.drawOutlinedString(g, roundMessage, 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
            case 2:
                if (roundPassed == 1) {
                    GameUtil.drawOutlinedString(g, "通过", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                } else {
                    GameUtil.drawOutlinedString(g, "错误，未通过", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
        }

    }

    /**
     * Replaces any existing particles with eight new ones placed at random within the span x to x
     * + w, 10 pixels below the rectangle. The rectangle is stored so that particles can respawn
     * there later.
     */
    public static final void spawnParticles(int x, int y, int w, int h) {
        particles = new short[8][6];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = (short) GameUtil.randomBetween(x, x + w);
            particles[i][1] = (short) (y + h + 10);
            // The random start delay keeps particles from all rising at once.
            particles[i][2] = (short) GameUtil.randomInt(100);
            particles[i][3] = (short) (GameUtil.randomInt(5) + 1);
            particles[i][4] = (short) GameUtil.randomInt(2);
            particles[i][5] = (short) GameUtil.randomBetween(10, 30);
        }
        spawnX = (short) x;
        spawnY = (short) y;
        spawnW = (short) w;
        spawnH = (short) h;
    }

    public static final void clearParticles() {
        // After this, paintParticles and updateParticles must not run until spawnParticles is
        // called again, because both index the array directly.
        particles = null;
    }

    public static final void paintParticles(Graphics g) {
        int x = 0;
        int y = 0;
        for (int i = 0; i < particles.length; i++) {
            // Only particles whose start delay has run out are drawn, as a small red cross with a
            // yellow centre.
            if (particles[i][2] <= 0) {
                x = particles[i][0];
                y = particles[i][1];
                g.setColor(0xFF0000);
                g.drawLine(x, y - 1, x, y + 1);
                g.drawLine(x - 1, y, x + 1, y);
                g.setColor(0xFFFF00);
                g.drawLine(x, y, x, y);
            }
        }
    }

    public static final void updateParticles() {
        int x, y;
        for (int i = 0; i < particles.length; i++) {
            // A particle waiting on its delay does not move.
            if (particles[i][2] > 0) {
                particles[i][2]--;
                continue;
            }
            x = particles[i][0];
            // Particles rise by their speed each frame and drift one pixel left or right.
            y = particles[i][1] - particles[i][3];
            // The post-decrement compares the old value. The drift direction is rerolled after the
            // counter has dropped below zero, then reset to 10 to 30.
            if (particles[i][5]-- < 0) {
                particles[i][4] = (short) GameUtil.randomInt(2);
                particles[i][5] = (short) GameUtil.randomBetween(10, 30);
            }
            if (particles[i][4] == 0) {
                x++;
            } else {
                x--;
            }
            particles[i][0] = (short) x;
            particles[i][1] = (short) y;

            // A particle that passes the top of the screen respawns below the stored rectangle,
            // with a new delay of up to 30 frames and a speed of 1 to 5.
            if (y < 0) {
                particles[i][0] = (short) GameUtil.randomBetween(spawnX, spawnX + spawnW);
                particles[i][1] = (short) (spawnY + spawnH + 10);
                particles[i][2] = (short) GameUtil.randomInt(30);
                particles[i][3] = (short) (GameUtil.randomInt(5) + 1);

            }
        }
    }

    /**
     * Starts a mini game where the player has to run away from or chase another
     * actor.
     *
     * @param target	  target
     * @param minDistance  min distance
     * @param maxDistance  max distance
     */
    public static final void startChase(Actor target, int minDistance, int maxDistance) {
        chaseActive = true;
        chaseTimer = 0;
        chaseTarget = target;
        chaseDistance = 0;
        chaseMin = minDistance;
        chaseMax = maxDistance;
        // Clears the result flag so that an earlier chase's outcome does not carry over.
        scriptFlags[50] = 0;
    }

    /**
     * Stops the chase/escape.
     */
    public static final void stopChase() {
        chaseActive = false;
        // Clearing the target is what stops updateChase and paintChase. Both return early on null
        // and do not read chaseActive.
        chaseTarget = null;
    }

    /**
     * Updates the chase/escape counters and checks if it is over.
     */
    public static final void updateChase() {
        if (chaseTarget == null) {
            return;
        }
        // Distance comes from GameUtil.distance, applied to the absolute differences of attrs 8 and 9
        // between the hero and the target.
        chaseDistance = GameUtil.distance(Math.abs(hero.attributes[8] - chaseTarget.attributes[8]), Math.abs(hero.attributes[9] - chaseTarget.attributes[9]));
        if (chaseDistance > chaseMax || chaseDistance < chaseMin) {
            // Out of range for more than 10 consecutive updates sets scriptFlags[50] to 2 when too
            // far or 1 when too close. Going back into range resets the count but leaves the flag
            // as it is.
            if (++chaseTimer > 10) {
                if (chaseDistance > chaseMax) {
                    scriptFlags[50] = 2;
                } else if (chaseDistance < chaseMin) {
                    scriptFlags[50] = 1;
                }
            }
        } else {
            chaseTimer = 0;
        }
    }

    /**
     * Draws the distance counter.
     *
     * @param g  the graphics to draw into
     */
    public static final void paintChase(Graphics g) {
        if (chaseTarget == null) {
            return;
        }
        g.setColor(0x4C3B18);
        g.fillRect(225, 100, 10, 120);
        g.setColor(0xF6C766);
        g.drawRect(225, 100, 10, 120);

        // The bar rises as the actors get closer. For example, a distance of 60 gives 120*180/240
        // = 90 pixels, so the top of the fill is at y = 130.
        int height = 120 * (240 - chaseDistance) / 240;
        int y = 220 - height;

        // The clip keeps the fill inside the gauge, because the fill is always drawn 120 pixels
        // tall from y.
        g.setClip(225, 100, 10, 120);
        // Inside the allowed range the fill is blue. Outside it, sceneTimer cycles through yellow
        // and then red, three frames each, so the bar flashes.
        if (chaseDistance <= chaseMax && chaseDistance >= chaseMin) {
            g.setColor(0xFF);
        } else {
            sceneTimer++;
            if (sceneTimer < 3) {
                g.setColor(0xFFFF00);
            } else if (sceneTimer < 6) {
                g.setColor(0xFF0000);
            } else {
                sceneTimer = 0;
            }
        }
        g.fillRect(226, y, 9, 120);
        g.setClip(0, 0, 240, 320);
    }

    // Accessors for private state and helpers, used from other classes.
    static final int getLoadProgress() {
        return loadProgress;
    }

    static final byte getLoadState() {
        return loadType;
    }

    static final int advanceLoading() {
        return loadLevelStep();
    }

    static final void callLoadAnimations(int newLevel, int oldLevel) {
        loadAnimations(newLevel, oldLevel);
    }

    static final void callLoadScene(int level) {
        loadScene(level);
    }

    /**
     * Stores the value and returns it, so that callers can assign and use it in one expression.
     */
    static final int setLoadProgress(int progress) {
        GameContext.loadProgress = progress;
        return progress;
    }

    /**
     * Same pattern as setLoadProgress, for shownProgress.
     */
    static final int setShownProgress(int progress) {
        GameContext.shownProgress = progress;
        return progress;
    }

	/**
	 * Called from CMIDlet.destroyApp when the platform ends the MIDlet. Saves the settings, frees
	 * the map, stops the music and clears running, as exitGame does, but does not ask to be destroyed,
	 * because that is already happening.
	 */
	public static final void shutdown() {
		saveRecord("WULIN2_V1.0.0_RMS_CONFIG", 1);
		saveRecord("WULIN2_V1.0.0_RMS_SUPER_VARIABLE", 1);
		TileMap.close();
		GameUtil.stopPlayer(music);
		running = false;
	}

	/**
	 * Counts the enemies still standing: actors that can be hit (bit 1 of typeFlags for their
	 * type) and lack flag 256. Loot and props do not count, so a cleared wave reaches 0.
	 */
	private static int countLiveActors() {
		int count = 0;
		for (int i = sceneActors.length - 1; i >= 2; i--) {
			Actor a = sceneActors[i];
			if (a != null && !a.hasFlag(256) && (typeFlags[a.attributes[0]] & 1) == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Starts the next challenge wave: every fallen scene actor that may come back (bit 2 of
	 * typeFlags, as in cullObjects) is revived, and each cleared wave adds a tenth to its
	 * maximum HP and attack.
	 */
	private static void startNextWave() {
		for (int i = sceneActors.length - 21; i >= 2; i--) {
			Actor a = sceneActors[i];
			if (a == null || !a.hasFlag(256) || (typeFlags[a.attributes[0]] & 2) != 2) {
				continue;
			}
			a.reset();
			a.clearFlag(256);
			a.setFlag(16);
			a.setFlag(8);
			if (a.stats != null && a.stats.length > 8) {
				a.stats[5] += a.stats[5] * wavesCleared / 10;
				a.stats[8] += a.stats[8] * wavesCleared / 10;
				a.stats[4] = a.stats[5];
			}
		}
	}

	/**
	 * Script flag 52: makes challenge entry n playable and stores the CHALLENGE record. The record
	 * is read first, so entries unlocked in an earlier session are kept.
	 */
	private static void unlockChallenge(int entry) {
		loadRecord("WULIN2_V1.0.0_RMS_CHALLENGE", 1);
		if (entry < challengeUnlocked.length) {
			challengeUnlocked[entry] = 1;
		}
		saveRecord("WULIN2_V1.0.0_RMS_CHALLENGE", 1);
	}

	/**
	 * Plays sound effect id once (2 is "bedefence", 4 is "fallwater") when sound is on.
	 */
	private static void playSoundById(int id) {
		if (musicOn && sounds != null) {
			GameUtil.playSound(sounds[id], 1);
		}
	}

	// ------------------------------------------------------------------
	//  Scene 5: the hero has fallen
	// ------------------------------------------------------------------

	/**
	 * The world fades out and a banner opens in the middle of the screen. attackFlag records that
	 * the revive offer (service 500, scene 18) has been made: scene 18 always returns through
	 * scene 4, where the fallen hero brings the game back here.
	 */
	private static void enterDeathScene() {
		KeyInput.reset();
		bannerHeight = 0;
		bannerFullHeight = FontSet.lineHeight * deathBannerLines.length + 20;
		startFade(8, 1000);
	}

	/**
	 * Back from the offer, a bought revive (soundMuted is the purchase result) stands the hero up
	 * where it fell, and a declined one restarts the stage from the last save, or as a new game
	 * without one. Otherwise the banner grows 4 pixels a frame and, once open, fire goes on: to
	 * the revive offer, or in challenge mode, which has no revive, to the ranking.
	 */
	private static void updateRevive() {
		if (attackFlag) {
			attackFlag = false;
			if (soundMuted && repeatCount == 500) {
				hero.clearFlag(256);
				hero.setFlag(8);
				hero.changeState((short) 0);
				setScene((byte) 4);
			} else {
				readSaveSlots();
				if (saveSlotFilled[0]) {
					loadRecord("WULIN2_V1.0.0_RMS_GAME", 1);
					loadRecord("WULIN2_V1.0.0_RMS_SHOP_INFO", 1);
					continueSavedGame(0);
				} else {
					beginNewGame(0);
				}
			}
			return;
		}
		if (bannerHeight < bannerFullHeight) {
			bannerHeight += 4;
			if (bannerHeight > bannerFullHeight) {
				bannerHeight = bannerFullHeight;
			}
		} else if (KeyInput.matchesPressed(20480)) {
			KeyInput.reset();
			if (levelEntryMode == 4) {
				setScene((byte) 13);
			} else {
				attackFlag = true;
				soundMuted = false;
				openScreen(500);
			}
		}
	}

	private static void drawDeathBanner(Graphics g) {
		drawWorld(g);
		int top = 320 / 2 - bannerHeight / 2;
		g.setColor(0x211401);
		g.fillRect(0, top, 240, bannerHeight);
		g.setColor(0xF3D385);
		g.drawLine(0, top, 240, top);
		g.drawLine(0, top + bannerHeight, 240, top + bannerHeight);
		// The lines appear once the banner is fully open.
		if (bannerHeight >= bannerFullHeight) {
			g.setFont(FontSet.mainFont);
			for (int i = 0; i < deathBannerLines.length; i++) {
				GameUtil.drawOutlinedString(g, deathBannerLines[i], 240 / 2, top + 10 + FontSet.lineHeight * i, 17,
						0xF3D385, 0x5D5959);
			}
			GameUtil.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
		}
	}

	/**
	 * Clears the death mark, the fade and the banner on every way out of scene 5.
	 */
	private static void exitDeathScene() {
		screenFlags &= ~(0x20 | 8);
		fadeAlpha = 0;
		bannerHeight = 0;
	}

	// ------------------------------------------------------------------
	//  Scene 6: the ending, faded in line by line like the intro
	// ------------------------------------------------------------------

	/**
	 * endingLineIndex is the line shown, endingLineColor its colour (from black up to the intro's text
	 * colour and back), endingHoldTimer the frames the line is held at full colour, and endingFadingIn is
	 * set while the line fades in.
	 */
	private static void enterEnding() {
		KeyInput.reset();
		endingLineIndex = 0;
		endingLineColor = 0;
		endingHoldTimer = 0;
		endingFadingIn = true;
	}

	/**
	 * Any key, or the end of the last line, goes back to the title menu.
	 */
	private static void updateEnding() {
		if (KeyInput.isPressed()) {
			setScene((byte) 2);
			return;
		}
		if (endingHoldTimer > 0) {
			endingHoldTimer--;
			return;
		}
		int red = GameUtil.getRed(endingLineColor);
		int green = GameUtil.getGreen(endingLineColor);
		int blue = GameUtil.getBlue(endingLineColor);
		if (endingFadingIn) {
			red = Math.min(red + 8, GameUtil.getRed(0xF3D385));
			green = Math.min(green + 8, GameUtil.getGreen(0xF3D385));
			blue = Math.min(blue + 8, GameUtil.getBlue(0xF3D385));
		} else {
			red = Math.max(red - 8, 0);
			green = Math.max(green - 8, 0);
			blue = Math.max(blue - 8, 0);
		}
		endingLineColor = (red << 16) | (green << 8) | blue;
		if (endingLineColor == 0xF3D385) {
			endingFadingIn = false;
			endingHoldTimer = 20;
		} else if (endingLineColor == 0 && !endingFadingIn) {
			if (endingLineIndex + 1 >= endingLines.length) {
				setScene((byte) 2);
			} else {
				endingLineIndex++;
				endingFadingIn = true;
			}
		}
	}

	private static void drawEnding(Graphics g) {
		clearScreen(g, 0);
		g.setFont(FontSet.mainFont);
		g.setColor(endingLineColor);
		GameUtil.drawWrappedText(g,
				endingLines[endingLineIndex],
				0,
				new int[] { 0, 20, 320 / 2 - g.getFont().getHeight(), 200, g.getFont().getHeight() * 2 },
				17);
		g.setClip(0, 0, 240, 320);
		GameUtil.drawOutlinedString(g, "按任意键跳过", 240 - 6, 320 - 6, 40, 0xF3D385, 0x5D5959);
	}

	// ------------------------------------------------------------------
	//  Scene 7: the status tab menu (GameScreens screen 3, whose tabs open screens 4 to 8)
	// ------------------------------------------------------------------

	private static void openStatusMenu() {
		KeyInput.reset();
		GameScreens.setPlayer(hero);
		GameScreens.pushScreen(3);
	}

	private static void updateStatusMenu() {
		GameScreens.updateCurrentScreen();
	}

	private static void drawStatusMenu(Graphics g) {
		clearScreen(g, 0);
		GameScreens.drawScreenStack(g);
	}

	// ------------------------------------------------------------------
	//  Scene 9's hooks: the dialog of script effect 10
	// ------------------------------------------------------------------

	/**
	 * Turns the operands effect 10 stored into what updateDialogInput and paintDialog read. Text
	 * ids below the length of dialog table 0 read that table, higher ids the level's table; the
	 * key list of a text is its signs as (character, sign type, value) triples. A choice's options
	 * are the parts of the text between its new-line signs (type 0); part 0 is the question.
	 */
	private static void startDialog() {
		KeyInput.reset();
		speaker = getSprite(talkTargetId);
		if (dialogTextId < sharedDialogTexts.length) {
			dialogText = sharedDialogTexts[dialogTextId];
			textSigns = sharedDialogSigns[dialogTextId];
		} else {
			dialogText = levelDialogTexts[dialogTextId - sharedDialogTexts.length];
			textSigns = levelDialogSigns[dialogTextId - sharedDialogTexts.length];
		}
		dialogSignCount = textSigns.length / 3;
		pageStart = 0;
		pageEnd = dialogText.length();
		pageColor = 0xFFFFFF;
		pageEndColor = 0xFFFFFF;
		idleTicks = 0;
		// Frames 262144 and 262145 are the two portrait boxes, 262146 the plain box, 262147 the
		// choice box.
		if (dialogMode == 2) {
			dialogRects = GameScreens.lookupFrameRects(262147);
		} else if (dialogMode == 3) {
			dialogRects = GameScreens.lookupFrameRects(262146);
		} else {
			dialogRects = GameScreens.lookupFrameRects(portraitBox == 0 ? 262144 : 262145);
		}
		if (dialogMode == 2) {
			choiceCount = 1;
			for (int i = 0; i < dialogSignCount; i++) {
				if (textSigns[i * 3 + 1] == 0) {
					choiceCount++;
				}
			}
			choiceOffsets = new int[choiceCount + 1];
			for (int i = 0, n = 1; i < dialogSignCount; i++) {
				if (textSigns[i * 3 + 1] == 0) {
					choiceOffsets[n++] = textSigns[i * 3];
				}
			}
			choiceOffsets[choiceCount] = dialogText.length();
			choiceZeroAllowed = choiceOffsets[1] > 0;
			choiceIndex = 1;
		}
	}

	/**
	 * Puts the speaker's expression back and drops the dialog's text, signs and boxes.
	 */
	private static void endDialog() {
		if (speaker != null) {
			speaker.setExpression(-1);
		}
		speaker = null;
		dialogText = null;
		textSigns = null;
		dialogRects = null;
		choiceOffsets = null;
	}

	// ------------------------------------------------------------------
	//  Scene 12's draw: challenge mode
	// ------------------------------------------------------------------

	/**
	 * Before a challenge starts there is no hero yet, so the opening screen, the challenge list,
	 * the start confirmation and the locked notice are drawn on a cleared screen. During play the
	 * world is drawn with the score, the wave and the wait before the next wave.
	 */
	private static void drawChallenge(Graphics g) {
		g.setFont(FontSet.mainFont);
		if (challengeIntroOpen || challengeListOpen || challengeConfirmOpen || challengeLockedOpen) {
			clearScreen(g, 0);
			GameUtil.drawOutlinedString(g, "挑战模式", 240 / 2, 40, 17, 0xF3D385, 0x5D5959);
			if (challengeIntroOpen) {
				GameUtil.drawWrappedText(g, "每击败一波敌人&便会出现更强的一波", 0,
						new int[] { 0, 20, 320 / 2 - FontSet.lineHeight, 200, FontSet.lineHeight * 2 }, 17);
				g.setClip(0, 0, 240, 320);
				GameUtil.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
			} else if (challengeListOpen) {
				// Left and right move through the entries; locked ones are grey.
				GameUtil.drawOutlinedString(g, "< " + challengeHeroNames[challengeIndex] + " >", 240 / 2, 320 / 2, 33,
						challengeUnlocked[challengeIndex] == 1 ? 0xFFFFFF : 0x808080, 0x5D5959);
				GameUtil.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
				GameUtil.drawOutlinedString(g, "返回", 240, 320, 40, 0xFFFFFF, 0x000000);
			} else if (challengeConfirmOpen) {
				GameUtil.drawOutlinedString(g, "以" + challengeHeroNames[challengeIndex] + "开始挑战?", 240 / 2, 320 / 2, 33, 0xFFFFFF,
						0x5D5959);
				GameUtil.drawOutlinedString(g, "是", 0, 320, 36, 0xFFFFFF, 0x000000);
				GameUtil.drawOutlinedString(g, "否", 240, 320, 40, 0xFFFFFF, 0x000000);
			} else {
				GameUtil.drawOutlinedString(g, "尚未解锁", 240 / 2, 320 / 2, 33, 0xFFFFFF, 0x5D5959);
				GameUtil.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
			}
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 240, 320);
		g.setFont(FontSet.mainFont);
		GameUtil.drawOutlinedString(g, "杀敌 " + markKills, 240 - 4, 4, 24, 0xFFFFFF, 0x5D5959);
		GameUtil.drawOutlinedString(g, "第" + (wavesCleared + 1) + "波", 240 - 4, 4 + FontSet.lineHeight, 24, 0xFFFFFF,
				0x5D5959);
		// 140 frames at 70 ms make the ten-second wait; it is counted down in seconds.
		if (betweenWaves) {
			GameUtil.drawOutlinedString(g, "下一波 " + (nextWaveDelay * 70 / 1000 + 1), 240 / 2, 320 / 2, 33, 0xF3D385,
					0x5D5959);
		}
		GameUtil.drawOutlinedString(g, "暂停", 0, 320, 36, 0xFFFFFF, 0x000000);
		if (pauseMenuOpen) {
			drawPauseMenu(g);
		}
	}

	// ------------------------------------------------------------------
	//  Scene 13: the challenge ranking
	// ------------------------------------------------------------------

	/**
	 * Ranks the challenge just ended in markList, ten rows of {entry, score, frames} with the
	 * highest score first, and stores the MARK_LIST record when the score made the table; markRank
	 * is its row, or -1.
	 */
	private static void saveMarkList() {
		KeyInput.reset();
		loadRecord("WULIN2_V1.0.0_RMS_MARK_LIST", 1);
		markRank = -1;
		for (int i = 0; i < markList.length; i++) {
			if (markKills > markList[i][1]) {
				for (int j = markList.length - 1; j > i; j--) {
					markList[j] = markList[j - 1];
				}
				markList[i] = new int[] { challengeIndex, markKills, markTicks };
				markRank = i;
				break;
			}
		}
		if (markRank >= 0) {
			saveRecord("WULIN2_V1.0.0_RMS_MARK_LIST", 1);
		}
	}

	private static void handleBackKey() {
		if (KeyInput.matchesPressed(20480) || KeyInput.matchesPressed(8192)) {
			KeyInput.reset();
			setScene((byte) 2);
		}
	}

	private static void drawRankTable(Graphics g) {
		clearScreen(g, 0);
		g.setFont(FontSet.mainFont);
		GameUtil.drawOutlinedString(g, "挑战排行", 240 / 2, 20, 17, 0xF3D385, 0x5D5959);
		for (int i = 0; i < markList.length; i++) {
			int y = 50 + FontSet.lineHeight * i;
			// The new score's row is red; empty rows show dashes.
			g.setColor(i == markRank ? 0xFF0000 : 0xFFFFFF);
			g.drawString(String.valueOf(i + 1), 20, y, 20);
			if (markList[i][1] > 0 && markList[i][0] < challengeHeroNames.length) {
				g.drawString(challengeHeroNames[markList[i][0]], 50, y, 20);
				g.drawString(String.valueOf(markList[i][1]), 240 - 20, y, 24);
			} else {
				g.drawString("---", 50, y, 20);
			}
		}
		GameUtil.drawOutlinedString(g, "返回", 240, 320, 40, 0xFFFFFF, 0x000000);
	}

	// ------------------------------------------------------------------
	//  Scene 18: the paid store (GameScreens screen 10; fadeLevel is the shop type and
	//  cursorStep the service id, see openScreen)
	// ------------------------------------------------------------------

	private static void openPaidStore() {
		KeyInput.reset();
		GameScreens.setPlayer(hero);
		GameScreens.pushScreen(10);
	}

	private static void updatePaidStore() {
		GameScreens.updateCurrentScreen();
	}

	private static void drawPaidStore(Graphics g) {
		clearScreen(g, 0);
		GameScreens.drawScreenStack(g);
	}

	// ------------------------------------------------------------------
	//  Scene 41: the trigger-zone sequence of the active group (activeGroup), step tourStep
	// ------------------------------------------------------------------

	/**
	 * A sequence just started by an ActivatorTile (tourStep -1) links the actors named by the
	 * group's member codes, in member order, so renderObjects animates only them, and begins at
	 * the first member. Coming back from a script or a revive it goes on where it stopped.
	 */
	private static void enterGroupTour() {
		KeyInput.reset();
		if (activeGroup >= 0 && tourStep < 0) {
			// tourReturnScene keeps the scene to return to: 8 when script effect 3 fired the tile, so the
			// waiting script resumes, otherwise the play scene (4, or 12 in challenge mode).
			tourReturnScene = previousScene == 8 ? 8 : levelEntryMode == 4 ? 12 : 4;
			tourStep = 0;
			for (int j = 0; j < groupSizes[activeGroup]; j++) {
				Actor a = groupMember(j);
				if (a != null) {
					a.linkedIndex = j;
				}
			}
		}
	}

	/**
	 * The member of the active group at index j, or null when its code names no actor.
	 */
	private static Actor groupMember(int j) {
		int code = groupMembers[activeGroup][j];
		if (code == 1 || (code >= 0 && code < sceneActors.length)) {
			return getSprite(code);
		}
		return null;
	}

	/**
	 * Runs the world as scene 4 does while the camera visits the linked members one after
	 * another, 20 frames each, and after the last one returns to the scene kept in tourReturnScene.
	 */
	private static void updateGroupTour() {
		// A tile that was already the active one sets no group; there is nothing to show.
		if (activeGroup < 0) {
			setScene(previousScene);
			return;
		}
		sceneTimer++;
		processPending();
		renderObjects();
		if (currentScene != 41) {
			return;
		}
		cullObjects();
		Actor a = groupMember(tourStep);
		if (a != null) {
			setFocusObject(a);
		}
		updateFocusView();
		TileMap.scroll(cameraX, cameraY, false);
		rebuildDepthBuckets();
		if (sceneTimer >= 20) {
			sceneTimer = 0;
			tourStep++;
			if (tourStep >= groupSizes[activeGroup]) {
				setScene((byte) tourReturnScene);
			}
		}
	}

	private static void drawGroupTour(Graphics g) {
		drawWorld(g);
	}

	/**
	 * Once the last member has been shown, unlinks the members, ends linked mode and lets the
	 * camera follow the hero again. activeTile keeps the tile, so standing on it does not start
	 * the sequence again (ActivatorTile acts only while it is not the active tile). Left earlier,
	 * for a script or the hero's death, the sequence stays set and resumes on return.
	 */
	private static void exitGroupTour() {
		if (activeGroup < 0 || tourStep < groupSizes[activeGroup]) {
			return;
		}
		for (int j = 0; j < groupSizes[activeGroup]; j++) {
			Actor a = groupMember(j);
			if (a != null) {
				a.linkedIndex = -1;
			}
		}
		activeGroup = tourStep = -1;
		setFocusObject(hero);
	}
}
