import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The old man's three mini-games (NPC 3 on level 0: cups, digit timing, trigram directions) and the
 * chase NPC 6 starts and NPC 7 stops. Stopping the chase arms the licence offer, so that test
 * comes last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	@BeforeClass
	public static void newGame() {
		Phone.start();
		Phone.waitScene(1, 10000);
		Phone.key(-7);
		Phone.key(53);
		Phone.waitScene(2, 3000);
		Phone.frames(30);
		Phone.key(53);
		assertEquals("踏入江湖 reaches level 0", 4, Phone.waitScene(4, 15000));
	}

	/** Presses or releases a key through the phone's display, as Phone.key does. */
	private static void hold(int code, boolean down) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) {
			display.keyPressed(code);
		} else {
			display.keyReleased(code);
		}
	}

	private static int num(String field) {
		return Phone.num("GameContext", field);
	}

	private static short flag(int i) {
		return ((short[]) Phone.get("GameContext", "scriptFlags"))[i];
	}

	private static short[] at(Object actor) {
		return (short[]) Phone.get(actor, "attributes");
	}

	/** Holds a direction key until the hero passes the goal on that axis (8 x, 9 y) or stops. */
	private static void walk(int key, int axis, int goal) {
		short[] a = at(Phone.get("GameContext", "hero"));
		hold(key, true);
		for (int last = -1, still = 0; still < 5 && (key == -1 || key == -3 ? a[axis] > goal : a[axis] < goal);) {
			Phone.frames(1);
			still = a[axis] == last ? still + 1 : 0;
			last = a[axis];
		}
		hold(key, false);
		Phone.frames(3);
	}

	/** Walks along the free row y 144 between the NPC rows to the NPC on tile (col, row) and talks. */
	private static void talkTo(int col, int row) {
		int x = col * 16 + 8, y = row * 16 + 8;
		walk(at(Phone.get("GameContext", "hero"))[9] > 144 ? -1 : -2, 9, 144);
		walk(at(Phone.get("GameContext", "hero"))[8] > x ? -3 : -4, 8, x);
		walk(y < 144 ? -1 : -2, 9, y < 144 ? y + 28 : y - 28);
		Phone.key(53);
		assertEquals("the NPC's script opens a dialog", 9, Phone.waitScene(9, 3000));
	}

	/** Talks to the old man and picks game 1, 2 or 3 of his choice. */
	private static void choose(int game, int scene) {
		talkTo(10, 6);
		for (int i = 1; i < game; i++) {
			Phone.key(-2);
		}
		Phone.key(53);
		assertEquals(scene, Phone.waitScene(scene, 3000));
	}

	/** Confirms the result: the script goes on and the old man answers by flag 46. */
	private static void leave(String answer) {
		Phone.key(53);
		assertEquals(9, Phone.waitScene(9, 3000));
		assertEquals(answer, Phone.get("GameContext", "dialogText"));
		assertEquals("the answer clears flag 46", 0, flag(46));
		Phone.key(53);
		assertEquals(4, Phone.waitScene(4, 3000));
	}

	private static void waitFor(String field, int value, long ms) {
		for (long end = System.currentTimeMillis() + ms; num(field) != value && System.currentTimeMillis() < end;) {
			Phone.frames(1);
		}
		assertEquals(field, value, num(field));
	}

	/** Starts the cups (scene 14) and waits for the ten swaps; the bowl column holding the dice. */
	private static int shuffleCups() {
		choose(1, 14);
		Phone.key(53);
		waitFor("cupGameState", 3, 30000);
		assertEquals("ten swaps", 10, num("swapCount"));
		int[] bowls = (int[]) Phone.get("GameContext", "cupInColumn");
		int col = 0;
		while (bowls[col] != num("diceCup")) {
			col++;
		}
		return col;
	}

	@Test
	public void cupsGameRightBowlWins() {
		int col = shuffleCups();
		for (int i = 0; i < col; i++) {
			Phone.key(-4);
		}
		Phone.key(53);
		assertEquals("result shown", 4, num("cupGameState"));
		assertEquals("选择正确！", 1, num("guessedRight"));
		assertEquals(4, flag(46));
		leave("过关了！");
	}

	@Test
	public void cupsGameCursorStaysOnTheBowlsAndAWrongOneLoses() {
		int col = shuffleCups();
		Phone.key(-3);
		assertEquals("left stops at the first bowl", 0, num("chosenColumn"));
		Phone.key(-4);
		Phone.key(-4);
		Phone.key(-4);
		assertEquals("right stops at the last bowl", 2, num("chosenColumn"));
		if (col == 2) {
			Phone.key(-3);
		}
		Phone.key(53);
		assertEquals("选错了:(", 0, num("guessedRight"));
		assertEquals(5, flag(46));
		leave("没有过关。");
	}

	/** Presses each note's digit as its marker reaches the white mark (or none), until the result shows. */
	private static void playNotes(boolean hit) {
		short[][] notes = (short[][]) Phone.get("GameContext", "effects");
		int endX = num("hitX");
		for (long end = System.currentTimeMillis() + 120000; num("digitGamePhase") == 1 && System.currentTimeMillis() < end;) {
			for (short[] n : notes) {
				if (hit && n[2] >= 0 && n[0] - endX > 0 && n[0] - endX <= 4) {
					hold(48 + n[2], true);
					Phone.frames(1);
					hold(48 + n[2], false);
				}
			}
			Phone.frames(0);
		}
		assertEquals("result phase", 2, num("digitGamePhase"));
	}

	/**
	 * Waits for the moment when the one marker within 30 px of the white mark stands dx (to dx-2)
	 * px right of it and returns its digit; dx = 0 waits for no marker near the mark at all and
	 * returns the last digit seen on the mark.
	 */
	private static int moment(int dx) {
		short[][] notes = (short[][]) Phone.get("GameContext", "effects");
		int endX = num("hitX");
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Phone.frames(0)) {
			int near = 0, digit = -1;
			for (short[] n : notes) {
				int d = n[0] - endX;
				near += n[2] >= 0 && d <= 30 && d >= -10 ? 1 : 0;
				digit = n[2] >= 0 && d <= dx && d > dx - 3 ? n[2] : digit;
			}
			if (dx == 0 ? near == 0 && num("focusDigit") >= 0 : near == 1 && digit >= 0) {
				return dx == 0 ? num("focusDigit") : digit;
			}
		}
		throw new AssertionError("no such moment");
	}

	/** Presses a digit key and returns the message the press brings. */
	private static Object score(int digit) {
		hold(48 + (digit + 10) % 10, true);
		Phone.frames(2);
		Object message = Phone.get("GameContext", "messageText");
		hold(48 + (digit + 10) % 10, false);
		Phone.frames(1);
		return message;
	}

	@Test
	public void digitGameOnTimeDigitsPass() {
		choose(2, 15);
		assertEquals("flag 51 = 0: 30 notes", 30, ((byte[][]) Phone.get("GameContext", "noteRows")).length);
		Phone.key(53);
		assertEquals(1, num("digitGamePhase"));
		playNotes(true);
		assertTrue("average of 6 or more", num("noteScore") >= 180);
		assertEquals(4, flag(46));
		leave("过关了！");
	}

	@Test
	public void digitGameScoresEachPressAndFailsBelowTheAverage() {
		((short[]) Phone.get("GameContext", "scriptFlags"))[51] = 1;
		choose(2, 15);
		assertEquals("flag 51 = 1: 45 notes", 45, ((byte[][]) Phone.get("GameContext", "noteRows")).length);
		Phone.key(53);
		assertEquals("a wrong digit", "失误", score(moment(14) + 1));
		assertEquals("the last digit seen, off the mark", "时机不对啊", score(moment(0)));
		assertEquals("a hit beside the mark", "不错，不过还可以做的更好", score(moment(12)));
		int score = num("noteScore");
		assertTrue("10 less the distance", score > 0 && score < 10);
		playNotes(false);
		assertEquals(5, flag(46));
		leave("没有过关。");
	}

	@Test
	public void trigramGameFiveDirectionsPass() {
		choose(3, 16);
		Phone.key(53);
		int[] turns = { 0, 7, 2, 6, 5 }; // 乾正北 坤东南 震西北 艮东北 离东南
		for (int i = 0; i < turns.length; i++) {
			assertEquals("hint " + i, i, num("solvedCount"));
			while (num("selectedDirection") != turns[i]) {
				Phone.key(-3);
			}
			Phone.key(53);
		}
		assertEquals("通过", 1, num("roundPassed"));
		assertEquals(2, num("roundPhase"));
		leave("过关了！");
	}

	@Test
	public void trigramGameWrongTurnOrRightSoftKeyFails() {
		choose(3, 16);
		Phone.key(53);
		Phone.key(-4);
		Phone.key(53);
		assertEquals("one life: 错误，未通过", 2, num("roundPhase"));
		assertEquals(0, num("roundPassed"));
		assertEquals("the flag waits for confirm", 0, flag(46));
		leave("没有过关。");
		choose(3, 16);
		Phone.key(53);
		Phone.key(-7);
		assertEquals("right soft key gives up", 2, num("roundPhase"));
		assertEquals(0, num("roundPassed"));
		leave("没有过关。");
	}

	private static void startChase() {
		talkTo(25, 6);
		Phone.key(53);
		assertEquals(4, Phone.waitScene(4, 3000));
		assertEquals("chasing the MeleeUnit", 1, num("chaseActive"));
		assertEquals(40, num("chaseMin"));
		assertEquals(160, num("chaseMax"));
	}

	@Test
	public void chaseTooCloseIsSeen() {
		startChase();
		Object chaser = Phone.get("GameContext", "chaseTarget");
		short[] h = at(Phone.get("GameContext", "hero"));
		for (long end = System.currentTimeMillis() + 30000; num("currentScene") == 4 && System.currentTimeMillis() < end;) {
			int dx = at(chaser)[8] - h[8], dy = at(chaser)[9] - h[9];
			int k = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
			hold(k, true);
			Phone.frames(2);
			hold(k, false);
		}
		assertEquals("the chaser's script tests flag 50", 9, Phone.waitScene(9, 3000));
		assertEquals(1, flag(50));
		assertEquals("你跟得太近，被他发现了。", Phone.get("GameContext", "dialogText"));
		Phone.key(53);
		assertEquals(4, Phone.waitScene(4, 3000));
	}

	@Test
	public void zChaseShowsTheGaugeTooFarIsLostNpc7EndsIt() {
		startChase();
		boolean inRange = false, blue = true;
		for (int i = 0; i < 10 && blue != inRange; i++) {
			Phone.frames(1);
			int d = num("chaseDistance");
			inRange = d >= num("chaseMin") && d <= num("chaseMax");
			blue = (Phone.screen().getRGB(230, 215) & 0xFFFFFF) == 0xFF;
		}
		assertEquals("the gauge stands at the right edge", 0xF6C766, Phone.screen().getRGB(225, 100) & 0xFFFFFF);
		assertEquals("its fill is blue in range and only then", inRange, blue);
		walk(-3, 8, 40);
		assertEquals("the chaser's script tests flag 50", 9, Phone.waitScene(9, 5000));
		assertEquals(2, flag(50));
		assertEquals("你跟丢了。", Phone.get("GameContext", "dialogText"));
		Phone.key(53);
		talkTo(5, 11);
		Phone.key(53);
		Phone.frames(5);
		assertEquals("key 48 = 0 ends the chase", 0, num("chaseActive"));
		assertEquals(null, Phone.get("GameContext", "chaseTarget"));
	}
}
