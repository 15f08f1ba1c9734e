/*
 * Drives the running game through Phone's reflective reads and writes: the static helpers read
 * GameContext fields, walk the main menu, start a challenge, stand the fighter beside an enemy and
 * read saved records. The cases run in name order and share one phone, so each leans on the one
 * before: c goes on with b's fight if scene 12 is still up, e first leaves the fight d started,
 * and f checks that d's unlock survives in the record. Both records are read as record 1, a series
 * of ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 挑战模式 (J19): the fighter list, a fight in waves, the ranking, and unlocking fighters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
	/**
	 * Record stores read by record(): this one holds an int count followed by one unlock flag per
	 * fighter, and MARK_LIST holds the ranking.
	 */
	static final String CHALLENGE = "WULIN2_V1.0.0_RMS_CHALLENGE";
	static final String MARK_LIST = "WULIN2_V1.0.0_RMS_MARK_LIST";
	/**
	 * Set by the first mainMenu call so that later cases reuse the phone that is already running
	 * instead of starting it again.
	 */
	private static boolean started;

	/**
	 * The scene numbers as these cases use them are 2 main menu, 3 loading, 4 level play, 5
	 * fallen, 12 challenge fight and 13 ranking.
	 */
	static int scene() {
		return Phone.num("GameContext", "currentScene");
	}

	static int num(String name) {
		return Phone.num("GameContext", name);
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	static short[] attr(Object actor) {
		return (short[]) Phone.get(actor, "attributes");
	}

	static short[] stats(Object actor) {
		return (short[]) Phone.get(actor, "stats");
	}

	/** Picks main menu entry n (0 踏入江湖, 2 挑战模式), starting the phone on the first call. */
	static void mainMenu(int n) throws Exception {
		// Only the first call boots the phone: it waits for scene 1, passes it with the right soft
		// key and then 5, and waits for the main menu.
		if (!started) {
			started = true;
			Phone.start();
			Phone.waitScene(1, 10000);
			Phone.key(-7);
			Phone.key(53);
			Phone.waitScene(2, 3000);
		}
		assertEquals("at the main menu", 2, scene());
		// Lets the menu run 30 frames before the cursor is read; after that, each down key (-2)
		// moves the cursor one entry until it reaches entry n.
		Phone.frames(30);
		while (((byte[]) Phone.get("GameScreens", "menuCursor"))[0] != n) {
			Phone.key(-2);
		}
		Phone.key(53);
	}

	/** Starts a challenge with fighter n from the main menu. */
	static void startFight(int n) throws Exception {
		// After the intro card is closed with 5, each right key (-4) moves challengeIndex up by
		// one. The first 5 picks the fighter and the second answers the confirmation that case a
		// shows.
		mainMenu(2);
		Phone.waitScene(12, 10000);
		Phone.key(53);
		for (int i = 0; i < n; i++) {
			Phone.key(-4);
		}
		Phone.key(53);
		Phone.key(53);
	}

	/** The first enemy still standing, or null. */
	static Object standing() {
		// Slots 0 and 1 are skipped. Bit 256 of attributes[2] marks an actor that has fallen.
		Object[] enemies = (Object[]) Phone.get("GameContext", "sceneActors");
		for (int k = 2; k < enemies.length; k++) {
			if (enemies[k] != null && (attr(enemies[k])[2] & 256) == 0) {
				return enemies[k];
			}
		}
		return null;
	}

	/** Puts the fighter 20 pixels right of an enemy. */
	static void besides(Object enemy) {
		// attributes[8] and [9] are the x and y position. The fighter is placed 20 pixels to the
		// right on the same row, so the left key in strike() turns it toward the enemy.
		short[] h = attr(hero());
		h[8] = (short) (attr(enemy)[8] + 20);
		h[9] = attr(enemy)[9];
	}

	/** Strikes the first enemy standing, facing it. */
	static void strike() throws Exception {
		Object enemy = standing();
		// With no enemy standing, three frames still pass, so the caller's loop keeps time moving
		// through the gap between waves.
		if (enemy == null) {
			Phone.frames(3);
			return;
		}
		besides(enemy);
		Phone.key(-3);
		Phone.key(53);
	}

	/**
	 * The store is opened without creating it and record 1 is copied into memory. The store can
	 * then be closed and the stream still read.
	 */
	static DataInputStream record(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		return in;
	}

	@Test
	public void a_menuOpensTheListWithOnlyTheFirstFighterFree() throws Exception {
		mainMenu(2);
		assertEquals("加载挑战模式", 3, scene());
		// The challenge loads as level 28.
		assertEquals(28, num("currentLevel"));
		assertEquals(12, Phone.waitScene(12, 10000));
		assertEquals("the intro card", 1, num("challengeIntroOpen"));
		Phone.key(53);
		assertEquals("the fighters", 1, num("challengeListOpen"));
		Phone.key(-4);
		assertEquals("小强", 1, num("challengeIndex"));
		Phone.key(53);
		assertEquals("locked: the notice", 1, num("challengeLockedOpen"));
		Phone.key(53);
		Phone.key(-3);
		Phone.key(-3);
		// From index 1, two left keys go 1 → 0 → 9, so the list holds ten fighters and wraps
		// around.
		assertEquals("left from the first wraps to the last", 9, num("challengeIndex"));
		Phone.key(-4);
		Phone.key(53);
		assertEquals("聂凡 asks to confirm", 1, num("challengeConfirmOpen"));
		Phone.key(-7);
		assertEquals("no: back to the list", 1, num("challengeListOpen"));
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (int[]) Phone.get("GameContext", "challengeUnlocked"));
		Phone.key(-7);
		assertEquals("back to the main menu", 2, scene());
	}

	@Test
	public void b_fightCountsKillsAndBringsAStrongerWave() throws Exception {
		startFight(0);
		assertEquals(12, scene());
		assertEquals("PlayerCharacter", hero().getClass().getName());
		assertEquals("the wave size", 4, num("waveSize"));
		Phone.key(48);
		Phone.key(42);
		Phone.key(35);
		assertEquals("0, * and # offer nothing here", -1, Phone.num("GameScreens", "currentScreen"));
		// Strikes at most 60 times and stops once betweenWaves becomes 1.
		for (int i = 0; i < 60 && num("betweenWaves") == 0; i++) {
			strike();
		}
		assertEquals("the wave is down", 1, num("betweenWaves"));
		assertEquals("four kills, not counted twice while the field is empty", 4, num("markKills"));
		int ticks = num("markTicks");
		assertTrue("time counts", ticks > 0);
		// The pause menu can open while the field is empty, and markTicks is compared across five
		// frames to show that time stops while it is open.
		Phone.key(-6);
		assertEquals("left soft: the in-game menu", 1, num("pauseMenuOpen"));
		ticks = num("markTicks");
		Phone.frames(5);
		assertEquals("time stands while it is open", ticks, num("markTicks"));
		Phone.key(53);
		assertEquals(0, num("pauseMenuOpen"));
		// Waits up to 200 frames for the next wave to appear.
		for (int i = 0; i < 200 && num("betweenWaves") == 1; i++) {
			Phone.frames(1);
		}
		assertEquals("a new wave", 4, num("liveActorCount"));
		assertEquals(1, num("wavesCleared"));
		assertEquals(4, num("markKills"));
		Object[] enemies = (Object[]) Phone.get("GameContext", "sceneActors");
		assertEquals("a tenth more HP", 110, stats(enemies[2])[5]);
	}

	@Test
	public void c_theFallenFighterIsRankedInMarkList() throws Exception {
		if (scene() != 12) {
			startFight(0);
		}
		strike();
		// With stats[30] zeroed and HP (stats[4]) at 1, one enemy hit should fell the fighter. The
		// loop keeps it beside an enemy until the scene leaves 12.
		stats(hero())[30] = 0;
		stats(hero())[4] = 1;
		for (int i = 0; i < 100 && scene() == 12; i++) {
			besides(standing());
			Phone.frames(2);
		}
		assertEquals("the fighter fell", 5, Phone.waitScene(5, 3000));
		Phone.frames(20);
		Phone.key(53);
		assertEquals("the ranking", 13, scene());
		assertEquals("first row", 0, num("markRank"));
		// Layout: the row count, then four ints per row. The second int of a row is the fighter
		// index and the third is the score.
		DataInputStream in = record(MARK_LIST);
		assertEquals("ten rows", 10, in.readInt());
		in.readInt();
		assertEquals("fighter 0", 0, in.readInt());
		assertEquals("the score", num("markKills"), in.readInt());
		assertTrue(num("markKills") > 0);
		Phone.key(-7);
		assertEquals("back to the main menu", 2, scene());
	}

	@Test
	public void d_anNpcUnlocksAFighterKeptInTheChallengeRecord() throws Exception {
		// Entry 0 leads to level play. The hero is set to tile (3, 31) on 16-pixel tiles, +8 for
		// the tile's centre, which is x 56 and y 504. Then up and 5 talk, and further presses of 5
		// page the talk until play resumes.
		mainMenu(0);
		assertEquals(4, Phone.waitScene(4, 10000));
		short[] h = attr(hero());
		h[8] = 3 * 16 + 8;
		h[9] = 31 * 16 + 8;
		Phone.key(-1);
		Phone.key(53);
		for (int i = 0; i < 5 && scene() != 4; i++) {
			Phone.key(53);
		}
		DataInputStream in = record(CHALLENGE);
		in.readInt();
		assertEquals(1, in.readInt());
		assertEquals("小强 is free", 1, in.readInt());
		// Leaves the level through its menu: left soft opens it, up moves to 返回主菜单, 5 picks it and
		// left soft answers 是.
		Phone.key(-6);
		Phone.key(-1);
		Phone.key(53);
		Phone.key(-6);
		assertEquals(2, scene());
		// A new session: only the record remembers the unlock.
		Phone.set("GameContext", "challengeUnlocked", new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Fighter 1 is picked here, although challengeUnlocked was just reset, because challenge
		// mode reads the record.
		startFight(1);
		assertEquals("TypedActor", hero().getClass().getName());
		short[] s = stats(hero());
		assertEquals("HP from challengeItems", 2500, s[5]);
		assertEquals(2500, s[4]);
		assertEquals("attack", 500, s[8]);
		assertEquals("defence", 250, s[9]);
	}

	/** Ranks a challenge that ended with this score, as the fall does, and returns its row. */
	static int rank(int score) throws Exception {
		// Mimics the end of a fight: it sets the score and forces scene 13. Two frames let the
		// ranking run, and markRank is -1 when the score gets no row.
		Phone.set("GameContext", "markKills", score);
		Phone.call("GameContext", "setScene", (byte) 13);
		Phone.frames(2);
		return num("markRank");
	}

	@Test
	public void e_rankingKeepsTheTenBestHighestFirst() throws Exception {
		// Leaves case d's fight by its menu (返回主菜单, 是) first: a frame of the fight would rewrite markKills
		// between rank() setting it and ranking it.
		Phone.key(-6);
		Phone.key(-1);
		Phone.key(53);
		Phone.key(-6);
		Phone.waitScene(2, 3000);
		// Column 1 of the first row is taken as the best score before these ranks.
		int[][] list = (int[][]) Phone.get("GameContext", "markList");
		int best = list[0][1];
		// best + 10 takes row 0. Then another best lands below the earlier best, which now sits in
		// row 1, so it goes to row 2.
		assertEquals("a higher score goes first", 0, rank(best + 10));
		assertEquals("an equal score goes below", 2, rank(best));
		assertEquals("no score, no row", -1, rank(0));
		// Seven more rows, each above best, push lower rows out of the ten.
		for (int i = 1; i <= 7; i++) {
			rank(best + i);
		}
		// Uses best − 1, or 1 if that would be 0, so the score stays positive, since a zero score
		// never gets a row.
		assertEquals("the table is full: a lower score is not kept", -1, rank(best - 1 > 0 ? best - 1 : 1));
		DataInputStream in = record(MARK_LIST);
		assertEquals(10, in.readInt());
		// Each score read must be no higher than the one before it and no lower than best.
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			in.readInt();
			in.readInt();
			int score = in.readInt();
			in.readInt();
			assertTrue("highest first", score <= last && score >= best);
			last = score;
		}
		Phone.key(-7);
		assertEquals(2, scene());
	}

	@Test
	public void f_anUnlockKeepsTheEarlierOnesInTheRecord() throws Exception {
		// A new session, before challenge mode has read the record.
		Phone.set("GameContext", "challengeUnlocked", new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Flag 2 is added on top of the flag d saved, and 10 lies beyond the ten fighters, so the
		// record reads {1, 1, 1, 0, …}.
		Phone.call("GameContext", "unlockChallenge", 2);
		Phone.call("GameContext", "unlockChallenge", 10);
		DataInputStream in = record(CHALLENGE);
		int[] flags = new int[in.readInt()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = in.readInt();
		}
		assertArrayEquals("小强 kept, 令狐虫 added, no eleventh", new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 }, flags);
	}
}
