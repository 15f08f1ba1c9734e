/*
 * Plays the story scripts of level 0 on a running phone by pressing keys, walking the hero and
 * reading game fields by name through Phone. The tests share one game and each relies on the state
 * the one before left. For example, the first talk sets flag 20 and counter 0, which the second
 * talk reads. SaveTest reuses the static helpers. key waits until a game frame has seen each edge
 * of a press, walk holds a direction until the hero reaches a coordinate, and talkTo combines
 * walks to stand by an NPC and press 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The story scripts of level 0, played in one game in name order: talking to NPCs, dialogs and
 * choices, the queued action and the camera, gifts, flags and a tile change, a level change, the
 * trigger zone, and last the ending, which leaves the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	@BeforeClass
	public static void newGame() {
		Phone.start();
		Phone.waitScene(1, 10000);
		key(-7);
		key(53);
		menu();
		key(53);
		assertEquals("踏入江湖 reaches level 0", 4, Phone.waitScene(4, 15000));
	}

	/** Waits for the main menu and the end of its title animation, before which it takes no key. */
	static void menu() {
		assertEquals(2, Phone.waitScene(2, 5000));
		// Steps one frame at a time until the intro reaches frame 6, giving up after 10 s without
		// failing.
		for (long end = System.currentTimeMillis() + 10000; Phone.num("GameScreens", "introFrame") != 6
				&& System.currentTimeMillis() < end;) {
			Phone.frames(1);
		}
	}

	static void hold(int code, boolean down) {
		// Sends the raw press or release straight to the emulator's display with no wait; key adds
		// the waits around it.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) {
			display.keyPressed(code);
		} else {
			display.keyReleased(code);
		}
	}

	/** Presses and releases a key, each until a frame of the game has read it (also under load). */
	static void key(int code) {
		// Maps the code to the game's key bit: 5 is bit 14, left soft bit 12 and right soft bit
		// 13. A direction code -n takes bit n-1, so up (-1) gives mask 1, down 2, left 4 and right
		// 8.
		int mask = code == 53 ? 16384 : code == -6 ? 4096 : code == -7 ? 8192 : 1 << (-code - 1);
		hold(code, true);
		waitKeys(mask, true);
		Phone.frames(1);
		hold(code, false);
		waitKeys(mask, false);
		Phone.frames(2);
	}

	/** A reset by the game (the key taken) counts as read too. */
	private static void waitKeys(int mask, boolean down) {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			int read = Phone.num("KeyInput", "lastKeys") & mask;
			// A press counts as seen once lastKeys holds the bit, or once currentKeys has lost it
			// because the game cleared it. A release counts once lastKeys no longer has it. After
			// 3 s the loop returns without failing, so a missed key shows up in the caller's next
			// assertion.
			if (down ? read != 0 || (Phone.num("KeyInput", "currentKeys") & mask) == 0 : read == 0) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static int num(String field) {
		return Phone.num("GameContext", field);
	}

	static short[] at(Object actor) {
		return (short[]) Phone.get(actor, "attributes");
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	static Object actor(int id) {
		return ((Object[]) Phone.get("GameContext", "sceneActors"))[id];
	}

	/** Holds a direction key until the hero reaches the goal on that axis (8 x, 9 y) or stops. */
	static void walk(int axis, int goal) {
		short[] a = at(hero());
		// On axis 8 it walks left (-3) if x is past the goal, else right (-4). On axis 9 it walks
		// up (-1) if y is past the goal, else down (-2).
		int code = axis == 8 ? (a[8] > goal ? -3 : -4) : (a[9] > goal ? -1 : -2);
		hold(code, true);
		// Runs until the coordinate reaches or passes the goal in the walking direction, or stays
		// unchanged for 10 frames in a row, as when the hero is blocked. last starts at -1, so the
		// first frame never counts as still.
		for (int last = -1, still = 0; still < 10 && (code == -1 || code == -3 ? a[axis] > goal : a[axis] < goal);) {
			Phone.frames(1);
			still = a[axis] == last ? still + 1 : 0;
			last = a[axis];
		}
		hold(code, false);
		Phone.frames(3);
	}

	/** Walks along the free row y 144 to stand 28 px from the NPC on tile (col, row) and presses 5. */
	static void talkTo(int col, int row) {
		// Tile (5,6) gives the centre x 88, y 104. The hero goes to y 144, then along it to x 88,
		// then to y 132, which is 28 px below the NPC because 104 lies above 144. An NPC on row 11
		// (y 184) is approached from above, at y 156.
		int x = col * 16 + 8, y = row * 16 + 8;
		walk(9, 144);
		walk(8, x);
		walk(9, y < 144 ? y + 28 : y - 28);
		key(53);
	}

	static short flag(int i) {
		return ((short[]) Phone.get("GameContext", "scriptFlags"))[i];
	}

	static int cell(int col, int row) {
		return ((Number) Phone.call("TileMap", "getCell", (byte) 0, col * 16 + 8, row * 16 + 8)).intValue();
	}

	@Test
	public void a1TalkShowsNameAndMarkedTextThenGives() {
		talkTo(5, 6);
		assertEquals("5 next to the villager opens his dialog", 9, Phone.waitScene(9, 2000));
		// Name and text are read while the dialog is still open, before the 5 below closes it. The
		// name is the game string at the index held in the speaker's attribute 19.
		Object name = Phone.call("GameContext", "getString", at(Phone.get("GameContext", "speaker"))[19]);
		Object text = Phone.get("GameContext", "dialogText");
		// Captures the 240 by 320 screen row by row while the dialog shows, so pixel (x, y) is at
		// index y * 240 + x.
		int[] screen = Phone.screen().getRGB(0, 0, 240, 320, null, 0, 240);
		key(53);
		assertEquals("confirm on the last page closes it", 4, Phone.waitScene(4, 2000));
		assertEquals("村民", name);
		assertEquals("少侠，这瓶丹药送你。", text);
		int green = 0, yellow = 0;
		for (int y = 170; y < 250; y++) {
			for (int x = 54; x < 234; x++) {
				int c = screen[y * 240 + x];
				// Counts green pixels (green over 200, red under 80) below y 220 for the marked
				// words. It counts yellow pixels (red over 200, green over 180, blue under 100)
				// above y 210 and from x 180 on for the portrait.
				green += y > 220 && (c >> 8 & 0xFF) > 200 && (c >> 16 & 0xFF) < 80 ? 1 : 0;
				yellow += y < 210 && x >= 180 && (c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 180 && (c & 0xFF) < 100 ? 1 : 0;
			}
		}
		assertTrue("the colour mark draws 这瓶丹药 green", green > 20);
		assertTrue("the NPC's portrait above the box", yellow > 100);
		assertEquals("a potion", 1, ((int[]) Phone.get(hero(), "consumableCounts"))[0]);
		assertEquals(1, flag(20));
		assertEquals(1, ((short[]) Phone.get("GameContext", "counters"))[0]);
	}

	@Test
	public void a2SecondTalkReadsFlagAndCounterGivesArmsAndChangesTile() {
		talkTo(5, 6);
		Phone.waitScene(9, 2000);
		assertEquals("flag 20 = 1 and counter 0 >= 1 pick the second script", "再送你一件兵器。",
				Phone.get("GameContext", "dialogText"));
		assertEquals("state 1 closes by itself", 4, Phone.waitScene(4, 3000));
		assertEquals("one weapon", 1, ((Hashtable<?, ?>) Phone.get(hero(), "items")).size());
		assertEquals(2, flag(20));
		assertEquals("rock at (15,20)", 1, cell(15, 20));
	}

	@Test
	public void a3FullBagRefusesTheArms() {
		((short[]) Phone.get("GameContext", "scriptFlags"))[20] = 1;
		@SuppressWarnings("unchecked")
		Hashtable<Object, Object> items = (Hashtable<Object, Object>) Phone.get(hero(), "items");
		Object weapon = items.elements().nextElement();
		for (int i = 100; items.size() < 26; i++) {
			items.put(String.valueOf(i), weapon);
		}
		talkTo(5, 6);
		assertEquals(4, Phone.waitScene(4, 3000));
		assertEquals("装备栏已满！", Phone.get(hero(), "messageText"));
		assertEquals(26, items.size());
	}

	@Test
	public void a4ConfirmPagesOnThroughALongTextThenCloses() {
		talkTo(5, 6);
		assertEquals(9, Phone.waitScene(9, 2000));
		assertEquals("three lines of 15 fit a page", 0, num("pageStart"));
		key(53);
		assertEquals("the second page", 45, num("pageStart"));
		assertEquals(9, num("currentScene"));
		key(53);
		assertEquals(4, Phone.waitScene(4, 2000));
	}

	@Test
	public void b1ChoiceMovesWithUpDownAndSteersTheScript() {
		talkTo(10, 6);
		assertEquals(9, Phone.waitScene(9, 2000));
		assertEquals("the first option after the question", 1, num("choiceIndex"));
		key(-1);
		assertEquals("up from the first wraps to the last", 3, num("choiceIndex"));
		key(-2);
		assertEquals("down from the last wraps to the first", 1, num("choiceIndex"));
		// Up from option 1 wraps to option 3, the choice the next assertion expects to open scene
		// 16.
		key(-1);
		key(53);
		assertEquals("condition 9 picks 八卦: key 46 = 3 opens scene 16", 16, Phone.waitScene(16, 2000));
		assertEquals("the matched choice is used up", -1, num("choiceIndex"));
		key(53);
		key(-7);
		key(53);
		assertEquals("the script goes on with the result", 9, Phone.waitScene(9, 2000));
		key(53);
		assertEquals(4, Phone.waitScene(4, 2000));
	}

	@Test
	public void b2QueuedActionPlaysThenCameraPansToTheTileAndBack() {
		Object npc = actor(4);
		talkTo(15, 6);
		int maxY = 0;
		// Samples cameraY only while scene 11 shows, so the peak records how far the camera panned
		// before it came back. The loop ends on scene 4 or after 30 s.
		for (long end = System.currentTimeMillis() + 30000; num("currentScene") != 4 && System.currentTimeMillis() < end;) {
			maxY = num("currentScene") == 11 ? Math.max(maxY, num("cameraY")) : maxY;
			Phone.frames(1);
		}
		assertEquals(4, num("currentScene"));
		assertEquals("the action queue ran and emptied", 0, ((Vector<?>) Phone.get("GameContext", "waitingActors")).size());
		assertEquals("its end holds the action's last frame (state 2)", 2, at(npc)[3]);
		assertEquals("the camera reached tile (15,34) at the map's bottom", 320, maxY);
		assertEquals("and came back to the hero", 0, num("cameraY"));
	}

	@Test
	public void c1DoorLoadsAnotherLevelAndTheTileChangeStays() {
		talkTo(25, 11);
		assertEquals("the loading screen", 3, Phone.waitScene(3, 2000));
		assertEquals(4, Phone.waitScene(4, 15000));
		assertEquals(3, num("currentLevel"));
		// Level 3 places the hero at y 296. Walking up to y 228 brings it to the way back, where 5
		// returns to level 0.
		assertEquals(296, at(hero())[9]);
		walk(9, 228);
		key(53);
		Phone.waitScene(3, 2000);
		assertEquals("back on level 0", 4, Phone.waitScene(4, 15000));
		assertEquals(0, num("currentLevel"));
		assertEquals("the rock is still there", 1, cell(15, 20));
	}

	@Test
	public void c2SteppingOnTheTriggerTileShowsTheZoneGroup() {
		// Goes to y 296 and x 392, the centre of column 24 (24 * 16 + 8). It then holds up until
		// scene 41 starts as the hero enters tile (24,15).
		walk(9, 296);
		walk(8, 392);
		hold(-1, true);
		Phone.waitScene(41, 3000);
		hold(-1, false);
		assertEquals("the hero on tile (24,15) starts the sequence", 41, num("currentScene"));
		int maxY = 0;
		for (long end = System.currentTimeMillis() + 30000; num("currentScene") == 41 && System.currentTimeMillis() < end;) {
			maxY = Math.max(maxY, num("cameraY"));
			Phone.frames(1);
		}
		assertEquals("the camera visited the monster in the south", 320, maxY);
		assertEquals(4, num("currentScene"));
		assertEquals("the group is done", -1, num("activeGroup"));
	}

	@Test
	public void zEndingShowsItsLinesAndLeavesToTheMainMenu() {
		talkTo(15, 11);
		Phone.waitScene(9, 2000);
		assertEquals("后会有期。", Phone.get("GameContext", "dialogText"));
		key(53);
		assertEquals("op 14 ends the script in scene 6", 6, Phone.waitScene(6, 2000));
		for (long end = System.currentTimeMillis() + 30000; num("endingLineIndex") == 0 && System.currentTimeMillis() < end;) {
			Phone.frames(1);
		}
		assertEquals("the first line faded out, the second comes", 1, num("endingLineIndex"));
		key(53);
		assertEquals("any key leaves to the main menu", 2, Phone.waitScene(2, 2000));
	}
}
