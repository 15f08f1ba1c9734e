/*
 * Holds the game's shared state as static fields on a full-screen canvas that also runs as its own
 * thread. The constructor marks the context busy, puts level, scene and speed at -2, calls
 * initState, Resources.init and setScene(0), and reads payment settings from application
 * properties. Only then does it start the thread, so the thread sees those fields already filled.
 * Purchases go through isInRange, which turns an item id into a two-digit code with paymentCode
 * and calls PayPlatform with the configured app id, channel and item. Sounds are created on first
 * use by loadSounds, and openScreen moves to scene 18.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import uc.payment.PayPlatform;

/**
 * Every field is static, so all instances and the started thread share one copy of this state.
 */
final public class GameContext extends Canvas implements Runnable {
	public static long frameDelay = 70;
	public static long sceneMode = 70;
	public static int cursorIndex;
	public static long frameTime;
	public static boolean paused = false;
	public static byte mode;
	public static int[] pendingRects;
	public static byte actionCode;
	public static byte direction;
	public static long[] flagMasks;
	public static byte codeTable[];
	public static byte[] tileData;
	public static byte[] spriteData;
	public static String[] hintTexts;
	public static String[] extraStrings;
	public static short heroHp;
	private static short pendingShort;
	public static long[] frameTimes;
	/**
	 * Holds a single slot at class load; anything that needs more slots must put in a larger
	 * array.
	 */
	public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];
	public static short[][] animFrames = new short[1][];
	public static PlayerCharacter hero;
	public static short lastFreeSlot;
	public static Actor[] enemies;
	public static short pendingId;
	/**
	 * 120 shorts, written as 60 * 2; 60 is also flagArray's length.
	 */
	public static short[] buffer2 = new short[60 * 2];
	public static short nearbyCount;
	/**
	 * 120 shorts, written as 24 * 5; 24 is also the length of counters and counterValues.
	 */
	public static short[] bufferB = new short[24 * 5];
	private static int animFrame;
	private static short[] animBuffer = new short[24 * 5];
	public static boolean busy;
	public static byte gameSpeed;
	public static byte currentScene;
	public static byte gameLevel;
	public static int animTick;
	public static int previousLevel;
	public static int currentLevel;
	public static int flagBits;
	public static Image bgImage;
	public static Image bgImage2;
	public static Image splashImage;
	public static boolean musicOn;
	public static boolean busyFlag;
	public static boolean flagAlternate;
	public static Player sounds[];
	/**
	 * The order here fixes the order of sounds: sounds[i] is created from soundFileNames[i], so
	 * reordering names changes which Player each index plays.
	 */
	public static final String[] soundFileNames = { "attack.amr", "step.amr", "bedefence.amr", "jump.amr",
			"fallwater.amr", "run.amr", "hit.amr" };
	public static Player music;
	public static Player musicAlt;
	/**
	 * Starts at -1, which is outside the index range of both file-name arrays.
	 */
	public static int currentSoundIndex = -1;
	public static int currentLoopIndex = -1;
	public static final String[] musicFileNames = { "start.mid", "start1.mid", "battle1.mid", "battle2.mid",
			"defeat1.mid", "kongju.mid", "fail.mid", "environs.mid", "hole.mid", "hole2.mid", "suzhou.mid",
			"village1.mid", "village2.mid", "xiyu.mid", "shaolin.mid", "end.mid", "gao.mid", "soundon.mid" };
	public static int gameMode;
	public static boolean assetsLoaded;
	public static Hashtable cache = new Hashtable();
	public static byte difficulty;
	public static boolean canSkip;
	public static boolean dirty;
	public static int selectedRole;
	public static int gameTimer;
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
	public static boolean bgmPlaying = false;
	public static int animSpeed = 1;
	public static int cursorTargetY = 1;
	public static boolean shopSoldOut = false;
	public static boolean inputLocked = false;
	public static boolean restartFlag = false;
	public static int lastMusic = -1;
	public static int animTick2 = -1;
	public static int alphaStep = -1;
	public static int fadeStep = -1;
	public static int hudHeight = -1;
	public static int hudAlpha = 0;
	public static int mapIndexB = 0;
	public static int mapIndexC = 0;
	public static String aboutText;
	public static String helpText;
	public static String homeUrl;
	static boolean initDone = false;
	static boolean fadeDone = false;
	static boolean exitFlag;
	private static int lastSkillA;
	private static int lastSkillB;
	private static int lastSkillC;
	private static boolean blinkFlag;
	private static boolean fadeFlag;
	private static boolean introFlash;
	private static Image iconImage;
	private static int curtainX;
	private static int curtainY;
	private static int cellSize;
	private static int cellOffset;
	private static int cellCount;
	private static final String[] introLines = {
			"天杀是江湖上最神秘的一个杀手组织。",
			"他们以极高的代价去为别人杀人。",
			"近几年来，已经连续刺死众多知名武林人士。",
			"一时间，江湖上又掀起了一阵血雨腥风。",
			".......", };
	public static byte chapterIndex;
	public static final String[] mapNames = { "河畔", "渔村", "西山", "杭州", "杭州别院", "杭州郊外", "民居", "金香玉宅", "落沙酒店",
			"杂货店", "醉仙楼", "华山山脚", "华山山腰", "华山派", "柴房", "华山后山", "后山山洞一层", "后山山洞二层", "落沙村", "海盗巢穴一层", "海盗巢穴三层",
			"销金岛", "洞窟密道一层", "洞窟密道二层", "洞窟大厅", "水下密道前段", "水下密道后段", "海盗巢穴二层", "死亡皇后岛" };
	/**
	 * Has 29 rows, one per mapNames entry. Each row lists the map indices grouped with that map
	 * and always includes the map itself. For example, rows 3, 6, 9 and 10 all hold {3, 6, 9, 10},
	 * and rows 8 and 18 both hold {8, 18}.
	 */
	public static final byte[][] levelLayers = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 3, 6, 9, 10 }, { 4, 7 },
			{ 5 }, { 3, 6, 9, 10 }, { 4, 7 }, { 8, 18 }, { 3, 6, 9, 10 }, { 3, 6, 9, 10 }, { 11, 12 }, { 11, 12 },
			{ 13, 14, 15 }, { 13, 14, 15 }, { 13, 14, 15 }, { 16, 17 }, { 16, 17 }, { 8, 18 }, { 19, 20, 27 },
			{ 19, 20, 27 }, { 21 }, { 22, 23, 24 }, { 22, 23, 24 }, { 22, 23, 24 }, { 25, 26 }, { 25, 26 },
			{ 19, 20, 27 }, { 28 } };
	private static byte loadType;
	private static int lastCursor;
	private static boolean hasSaved = false;
	/**
	 * Has ten pairs, matching the ten entries of npcNames and challengeFlags; only the first pair
	 * starts with -1.
	 */
	private static final int[][] challengeConfig = { { -1, 5 }, { 0, 6 }, { 1, 9 }, { 2, 11 }, { 3, 12 }, { 4, 7 },
			{ 5, 8 }, { 6, 14 }, { 8, 16 }, { 7, 15 } };
	public static final String[] npcNames = { "聂凡", "小强", "令狐虫", "斗笠男", "屎天王", "佑佑木大次郎", "小黑", "清风", "服部整藏", "高傲" };
	/**
	 * Only entry 0 starts at 1; the other nine entries start at 0.
	 */
	public static int[] challengeFlags = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final String[] menuItems = { "继续游戏", "声音", "小地图", "帮助", "返回主菜单", };
	public static int menuSel;
	private static boolean inBattle;
	private static boolean charSelectOpen;
	public static boolean inGameMenuOpen;
	private static boolean inDialog;
	private static boolean inQuest;
	private static boolean inMenu;
	private static int hpRegen;
	private static long lastSaveTime;
	private static int gold;
	private static int exp;
	private static int deathCount;
	/**
	 * Has nine entries, the same count as the rows of challengeItems.
	 */
	private static final int[] expTable = { 5, 8, 9, 30, 2, 18, 12, 13, 14 };
	/**
	 * Nine rows of nine shorts each; in every row, exactly one of the last three columns is 50 and
	 * the other two are 0.
	 */
	public static final short[][] challengeItems = { { 2500, 500, 250, 5, 5, 2, 0, 0, 50 },
			{ 3000, 550, 200, 5, 6, 2, 50, 0, 0 }, { 3500, 600, 250, 5, 6, 2, 0, 50, 0 },
			{ 4500, 800, 300, 5, 4, 3, 0, 0, 50 }, { 4000, 650, 300, 5, 6, 3, 50, 0, 0 },
			{ 3000, 600, 250, 8, 10, 3, 0, 50, 0 }, { 5000, 850, 450, 8, 6, 3, 0, 0, 50 },
			{ 6000, 900, 500, 8, 12, 3, 0, 50, 0 }, { 7000, 1000, 550, 10, 8, 3, 50, 0, 0 }, };
	public static boolean attrOpen = false;
	private static int markKills;
	private static int markTicks;
	private static int markRank;
	private static int[][] markList = new int[10][3];
	private static boolean attackFlag;
	private static boolean defendFlag;
	private static final String[] deathBannerLines = { "胜败乃兵家常事", "大侠请重新来过", };
	private static int bannerHeightA;
	private static int bannerHeightB;
	private static final String[] endingLines = { "虽然揭露了高傲的阴谋", "但幕后的黑手仍然没有出现", "聂凡不知道", "他即将被卷入一个更大的阴谋之中", "......", };
	private static int eventIndex;
	private static int eventStep;
	private static int eventTimer;
	/**
	 * Colors are 24-bit RGB values with no alpha byte.
	 */
	private static final int[] colorTable = { 0xFFFFFF, 0x00FF33, 0x00CCFF, 0xCC9900, 0xFFCC00, 0xFAFD02 };
	/**
	 * Built when the class loads from FontSet's static fonts, so FontSet must already give
	 * non-null fonts at that point.
	 */
	private static final Font[] fontTable = new Font[] { FontSet.large, FontSet.medium, FontSet.small };
	private static final int[] fontIndexTable = new int[] { 0, 1, 2 };
	private static short dialogState;
	private static short endingActorId;
	private static short dialogKind;
	private static short dialogFrame;
	private static short endingTextIndex;
	public static Actor talkTarget;
	private static String dialogText;
	private static int endingFrameCount;
	private static short[] endingFrames;
	private static int endingColor;
	private static int mapWidth;
	private static int endingCharIndex;
	private static int endingTextLength;
	private static int[][] dialogRects;
	private static int blinkCounter;
	private static int choiceCount;
	private static int choiceIndex;
	private static int[] choiceOffsets;
	private static boolean choiceZeroAllowed;
	private static short[][] frameOffsets;
	private static byte pendingMode;
	private static int cameraX2;
	private static int cameraY2;
	private static int cursorX;
	private static int cursorY;
	private static int hudX;
	private static int deathTimer;
	private static int fadeStep2;
	private static int paceA = 5;
	private static int paceB = 0;
	private static boolean isBoss = false;
	public static boolean scriptRunning;
	public static int[] scriptArgs;
	private static int scriptIndex;
	/**
	 * Has eleven rows, and each row holds one value per argument. The first five rows hold a
	 * single 0, and the others use widths of 1 or 2.
	 */
	private static final byte[][] conditionArgSizes = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 1, 2 }, { 2, 1, 2 },
			{ 2, 1, 2 }, { 2, 1, 2 }, { 2 }, { 1, 1 } };
	/**
	 * Has 27 rows with one value per argument, each 1 or 2. Row lengths range from one entry to
	 * five, for example {1, 2, 1, 2, 2}.
	 */
	private static final byte[][] commandArgSizes = { { 2, 1, 1 }, { 2, 2, 2, 1 }, { 1, 2, 2, 1 }, { 2, 2, 2, 1 },
			{ 2 }, { 2, 1 }, { 2, 2, 1 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 }, { 2, 2, 1, 2 },
			{ 2, 2, 1 }, { 2, 1 }, { 1 }, { 2, 1, 2 }, { 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 },
			{ 1, 2 }, { 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 } };
	public static short[] flagArray = new short[60];
	public static short[] counters = new short[24];
	public static short[] counterValues = new short[24];
	public static short[] poolD = new short[10];
	private static short blockCount;
	private static byte[][][] frameTableA;
	private static byte[][][] frameTableB;
	private static String[] dialogTextA;
	private static short[][] dialogIdsA;
	private static byte[][][] frameTableC;
	private static byte[][][] frameTableD;
	private static String[] dialogTextB;
	private static short[][] dialogIdsB;
	private static byte[] itemFlags;
	private static int gameTick;
	private static byte gameState;
	private static Actor callerSprite;
	private static byte[] buffer;
	private static Vector msgQueue = new Vector();
	private static Vector effectQueue = new Vector();
	private static int effectCount;
	private static int eventPos;
	private static int eventLength;
	private static int fillX;
	private static int fillY;
	static byte[][] chunkHeaders;
	static byte[][] chunkBodies;
	public static int cameraX;
	public static int cameraY;
	public static short[] itemCounts = new short[4];
	public static short[] itemValues = new short[4];
	public static short[] itemCosts = new short[4];
	public static Actor hostQT;
	public static boolean pendingSync = false;
	public static short hp;
	public static short mp;
	public static short atk;
	public static int def;
	public static int hitSubIndex;
	public static int luck;
	public static int crit;
	public static short[] groupIds;
	public static byte[] groupSizes;
	public static short[][] groupMembers;
	public static byte[][][] groupData;
	public static Actor mapObject;
	private static boolean collisionEnabled = false;
	private static int currentLevelId = -1;
	private static Hashtable levelCache = new Hashtable();
	public static byte[][] flagBytes = new byte[2][16];
	public static boolean[] flags = new boolean[2];
	private static PlayerCharacter mainHero;
	public static int[][] levelStats = new int[10][5];
	public static short boardX;
	public static short boardY;
	public static int bonusA;
	public static int[] bonusList = new int[3];
	public static int[][] bonusTable = new int[3][2];
	public static int answerIndex;
	public static int[][] bonusSlots = new int[3][5];
	public static boolean bonusOn;
	public static int round;
	public static int cursor;
	public static boolean alarm;
	public static int messageTimer;
	public static short[][] effects = new short[12][4];
	public static int phase;
	public static byte[][] gridData;
	public static int progress;
	public static int rowDelay;
	public static int endX;
	public static int dropY;
	public static int dropSpeed = 3;
	public static int focusIndex;
	public static String playerName;
	public static String messageText;
	public static int hitDistance;
	public static int hitSlot;
	public static int rankC;
	public static int rankD;
	public static final String[] cityNames = new String[] { "乾正北", "坤东南", "震西北", "艮东北", "离东南" };
	public static final int answers[][] = new int[][] { { 0, 0 }, { 4, 5 }, { 3, 1 }, { 5, 7 }, { 2, 5 } };
	public static int cityIndex;
	public static int cityCount;
	public static int roundResult;
	public static int livesLeft;
	public static String roundMessage;
	public static int roundMessageTimer;
	public static short[][] particles;
	private static short spawnX;
	private static short spawnY;
	private static short spawnW;
	private static short spawnH;
	public static boolean chaseActive;
	public static Actor chaseTarget;
	public static int chaseTimer;
	public static int chaseDistance;
	public static int chaseMin;
	public static int chaseMax;

	static {
		int[] sizesA = { 32, 64, 256, 512, 1024 };
		int[] sizesB = { 32, 64, 256, 512, 1024 };
		String[] mainMenuLabels = { "新游戏", "继续游戏", "帮助", "关于", "退出" };
		String[] resumeMenuLabels = { "继续游戏", "返回主菜单" };
		int[] indexA = { 0, 1, 2 };
		int[] indexB = { 0, 1, 2 };
		String[] flagNames = { "/N", "/C", "/F", "/A", "/S", "/B", "/R" };
		int[] orderTable = { 0, 6, 3, 5, 2, 1, 7, 4 };
		int[] angleTable = { 0, 90, 180, 270, 8192, 16384, 8282, 8462 };
	}

	/**
	 * Creates the players only while sounds is null, so later calls do nothing and return the
	 * existing array. If one call to createPlayer throws, sounds is left half filled but not null,
	 * so later calls do not try again.
	 */
	public static final void loadSounds() {
		if (sounds == null) {
			sounds = new Player[soundFileNames.length];
			for (int index = 0; index < soundFileNames.length; index++) {
				sounds[index] = SoundFactory.createPlayer(soundFileNames[index]);
			}
		}
	}

	/**
	 * The order matters: readPayConfig needs CMIDlet.instance to be set, and the thread starts
	 * last so it never runs against fields that are not yet set.
	 */
	public GameContext() {
		busy = true;
		// These three start at -2 before initState and setScene run.
		gameLevel = -2;
		currentScene = -2;
		gameSpeed = -2;
		initState();
		Resources.init();
		// Enters scene 0 before full-screen mode is set and before the payment config is read.
		setScene((byte) 0);
		((Canvas) this).setFullScreenMode(true);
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
}
