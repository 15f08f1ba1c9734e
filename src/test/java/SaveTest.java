/*
 * Drives the game's save and continue flow on one running phone, and the two tests run in name
 * order. The class setup reaches the main menu once. The first test checks that continuing with no
 * save shows a notice, then leaves the cursor for the second. The second test saves at an NPC,
 * goes on to another level, returns to the main menu and continues. It then compares the hero and
 * the world with a snapshot taken right after saving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save NPC (script op 16 key 42) and 再续征程, in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	@BeforeClass
	public static void mainMenu() {
		Phone.start();
		Phone.waitScene(1, 10000);
		ScriptTest.key(-7);
		ScriptTest.key(53);
		ScriptTest.menu();
	}

	/**
	 * Returns a clone, so a snapshot taken after saving cannot change as play goes on.
	 */
	static short[] copy(String field) {
		return ((short[]) Phone.get(ScriptTest.hero(), field)).clone();
	}

	@Test
	public void aContinueWithoutASaveShowsTheNotice() {
		ScriptTest.key(-2);
		ScriptTest.key(53);
		assertEquals(2, ScriptTest.num("currentScene"));
		assertEquals("没有有效的存档!", 1, Phone.num("GameScreens", "noSaveNotice"));
		ScriptTest.key(-7);
		assertEquals("right soft closes it", 0, Phone.num("GameScreens", "noSaveNotice"));
		// Moves the menu cursor back up, so the next test's first 5 starts a new game rather than
		// continuing.
		ScriptTest.key(-1);
	}

	@Test
	public void bSavedGameContinuesOnItsLevelWhereItWasSaved() {
		ScriptTest.key(53);
		assertEquals(4, Phone.waitScene(4, 15000));
		ScriptTest.talkTo(5, 6);
		ScriptTest.key(53);
		ScriptTest.talkTo(5, 6);
		Phone.waitScene(4, 3000);
		ScriptTest.talkTo(10, 16);
		Phone.waitScene(9, 2000);
		assertEquals("进度已保存。", Phone.get("GameContext", "dialogText"));
		ScriptTest.key(53);
		assertEquals(4, Phone.waitScene(4, 2000));
		// The snapshot is taken right after the save and before the door changes the level.
		short[] attributes = copy("attributes");
		short[] stats = copy("stats");
		ScriptTest.talkTo(25, 11);
		assertEquals("the hero goes on to level 3", 4, Phone.waitScene(4, 15000));
		assertEquals(3, ScriptTest.num("currentLevel"));
		// The left soft key, four downs and 5, then the left soft key again, lead back to the main
		// menu, which menu() waits for.
		ScriptTest.key(-6);
		for (int i = 0; i < 4; i++) {
			ScriptTest.key(-2);
		}
		ScriptTest.key(53);
		ScriptTest.key(-6);
		ScriptTest.menu();
		ScriptTest.key(-2);
		ScriptTest.key(53);
		assertEquals("再续征程", 4, Phone.waitScene(4, 15000));
		assertEquals("the saved level", 0, ScriptTest.num("currentLevel"));
		assertEquals("x", attributes[8], copy("attributes")[8]);
		assertEquals("y", attributes[9], copy("attributes")[9]);
		assertArrayEquals("level and stats", stats, copy("stats"));
		assertEquals("the weapon", 1, ((Hashtable<?, ?>) Phone.get(ScriptTest.hero(), "items")).size());
		assertEquals("the potion", 1, ((int[]) Phone.get(ScriptTest.hero(), "consumableCounts"))[0]);
		assertEquals("flag 20", 2, ScriptTest.flag(20));
		assertEquals("counter 0", 1, ((short[]) Phone.get("GameContext", "counters"))[0]);
		assertEquals("the tile change", 1, ScriptTest.cell(15, 20));
	}
}
