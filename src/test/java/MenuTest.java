/*
 * Goes through the main menu's entries, the in-game menu, continuing from a save and quitting, all
 * through Phone. Each case first reaches the main menu with toMainMenu, which works from the boot
 * screens or from level play. The cases run in name order: c continues the save it wrote itself. d
 * ends the MIDlet and starts a new instance with its statics reset, to show that sound and
 * globalFlags come back from the records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, the in-game menu, continuing a save, and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static boolean on(String cls, String field) {
		return Phone.num(cls, field) == 1;
	}

	/**
	 * 400 is the STARTED state of a Mobile Media API Player.
	 */
	static boolean musicPlaying() {
		Object music = Phone.get("GameContext", "music");
		return music != null && ((Integer) Phone.call(music, "getState")).intValue() == 400;
	}

	/** From the start (sound on) or from play, to the main menu. */
	static void toMainMenu() {
		Phone.start();
		// From play, the pause menu is opened and its index is set straight to 4, then 5 and the
		// left soft key answer 是. From the boot screen, the left soft key and then 5 pass it.
		if (Phone.num("GameContext", "currentScene") == 4) {
			Phone.key(-6);
			// 返回主菜单, then 是
			Phone.set("GameContext", "pauseMenuIndex", Integer.valueOf(4));
			Phone.key(53);
			Phone.key(-6);
		} else if (Phone.waitScene(1, 10000) == 1) {
			Phone.key(-6);
			Phone.key(53);
		}
		assertEquals(2, Phone.waitScene(2, 3000));
	}

	/** Waits out the title animation, moves down to the entry and confirms it with 5. */
	static void choose(int entry) {
		// Waits up to 50 frames for the title animation, then presses down at most eight times.
		// The assertion catches a cursor that never reached the entry.
		for (int i = 0; i < 50 && Phone.num("GameScreens", "introFrame") != 6; i++) {
			Phone.frames(1);
		}
		for (int i = 0; i < 8 && ((byte[]) Phone.get("GameScreens", "menuCursor"))[0] != entry; i++) {
			Phone.key(-2);
		}
		assertEquals("cursor at the entry", entry, ((byte[]) Phone.get("GameScreens", "menuCursor"))[0]);
		Phone.key(53);
	}

	@Test
	public void a_mainMenuEntries() {
		toMainMenu();
		choose(1);
		assertTrue("再续征程 without a save", on("GameScreens", "noSaveNotice"));
		Phone.key(53);
		assertTrue("only the right soft key closes the notice", on("GameScreens", "noSaveNotice"));
		Phone.key(-7);
		assertFalse(on("GameScreens", "noSaveNotice"));
		for (int entry = 4; entry <= 5; entry++) {
			choose(entry);
			// Entry 4 opens screen 1 and entry 5 opens screen 2.
			assertEquals("江湖宝典 / 关于我们", entry - 3, Phone.num("GameScreens", "currentScreen"));
			int scroll = Phone.num("GameScreens", "scrollPos");
			Phone.frames(5);
			assertTrue("the text scrolls", Phone.num("GameScreens", "scrollPos") > scroll);
			Phone.key(-7);
			assertEquals("right soft returns", 0, Phone.num("GameScreens", "currentScreen"));
		}
		// Entry 6 toggles the music: the first pick turns it off and the second turns it back on.
		choose(6);
		assertFalse(on("GameContext", "musicOn"));
		assertFalse(musicPlaying());
		choose(6);
		assertTrue(on("GameContext", "musicOn"));
		assertTrue(musicPlaying());
		choose(2);
		assertEquals("挑战模式", 12, Phone.waitScene(12, 20000));
		// 5 leaves its opening card; right soft goes back from the choice of challenges.
		Phone.key(53);
		Phone.key(-7);
		assertEquals(2, Phone.waitScene(2, 3000));
	}

	@Test
	public void b_inGameMenu() {
		toMainMenu();
		choose(0);
		assertEquals("踏入江湖", 4, Phone.waitScene(4, 20000));
		// The left soft key opens the pause menu, and 5 on its first entry closes it again.
		Phone.key(-6);
		assertTrue(on("GameContext", "pauseMenuOpen"));
		Phone.frames(3);
		assertFalse("silent while the menu is open", musicPlaying());
		Phone.key(53);
		assertFalse("继续游戏", on("GameContext", "pauseMenuOpen"));
		Phone.frames(3);
		assertTrue(musicPlaying());
		// Down reaches the sound entry, where each 5 toggles musicOn. The next down reaches the
		// mini map entry, where 5 slides the map in (offset 0) or out (offset 50) over 30 frames.
		Phone.key(-6);
		Phone.key(-2);
		Phone.key(53);
		assertFalse("声音", on("GameContext", "musicOn"));
		Phone.key(53);
		assertTrue(on("GameContext", "musicOn"));
		Phone.key(-2);
		Phone.key(53);
		assertTrue("小地图 开", on("GameContext", "miniMapLabelOn"));
		Phone.frames(30);
		assertEquals("the HUD's mini map slid in", 0, Phone.num("GameContext", "miniMapOffsetX"));
		Phone.key(53);
		Phone.frames(30);
		assertEquals("and out again", 50, Phone.num("GameContext", "miniMapOffsetX"));
		Phone.key(-2);
		Phone.key(53);
		assertTrue("帮助", on("GameContext", "helpOpen"));
		assertEquals(1, Phone.num("GameScreens", "currentScreen"));
		Phone.key(-7);
		assertFalse(on("GameContext", "helpOpen"));
		assertEquals("nothing left beneath the status screens", -1, Phone.num("GameScreens", "currentScreen"));
		Phone.key(-2);
		Phone.key(53);
		assertTrue("返回主菜单 asks", on("GameScreens", "confirmMenuReturn"));
		Phone.key(-7);
		assertEquals("否 stays", 4, Phone.num("GameContext", "currentScene"));
		Phone.key(53);
		Phone.key(-6);
		assertEquals("是 returns", 2, Phone.waitScene(2, 3000));
	}

	@Test
	public void c_continueLoadsTheSave() {
		toMainMenu();
		choose(0);
		Phone.waitScene(4, 20000);
		// Saves gold 1234 into the game and shop records and then sets gold to 1, so 1234 can only
		// come back through the load.
		Phone.call(Phone.get("GameContext", "hero"), "setGold", Integer.valueOf(1234));
		Phone.call("GameContext", "saveRecord", "WULIN2_V1.0.0_RMS_GAME", Integer.valueOf(1));
		Phone.call("GameContext", "saveRecord", "WULIN2_V1.0.0_RMS_SHOP_INFO", Integer.valueOf(1));
		Phone.call(Phone.get("GameContext", "hero"), "setGold", Integer.valueOf(1));
		toMainMenu();
		choose(1);
		assertFalse(on("GameScreens", "noSaveNotice"));
		assertEquals("再续征程 with a save", 4, Phone.waitScene(4, 20000));
		assertEquals(1234, Phone.call(Phone.get("GameContext", "hero"), "getGold"));
	}

	@Test
	public void d_quitSavesSoundAndScriptVariablesForTheNextStart() throws Exception {
		toMainMenu();
		choose(6);
		((short[]) Phone.get("GameContext", "globalFlags"))[5] = 7;
		choose(7);
		assertTrue("归隐山林 asks", on("GameScreens", "confirmQuit"));
		Phone.key(-7);
		assertFalse(on("GameScreens", "confirmQuit"));
		choose(7);
		Phone.key(53);
		assertFalse("the loop ends", on("GameContext", "running"));
		assertEquals("the MIDlet has ended", Boolean.TRUE, Phone.get(Phone.get("CMIDlet", "instance"), "destroyed"));
		// The next start, with the statics as a fresh run has them.
		Phone.set("GameContext", "musicOn", Boolean.TRUE);
		Phone.set("GameContext", "globalFlags", new short[10]);
		Phone.set("CMIDlet", "gameCanvas", null);
		Phone.call(Phone.type("CMIDlet").newInstance(), "startApp");
		assertFalse("CONFIG gives sound off", on("GameContext", "musicOn"));
		assertEquals("SUPER_VARIABLE", 7, ((short[]) Phone.get("GameContext", "globalFlags"))[5]);
		// The platform ending the MIDlet saves through destroyApp and GameContext.shutdown.
		Phone.set("GameContext", "musicOn", Boolean.TRUE);
		Phone.call(Phone.get("CMIDlet", "instance"), "destroyApp", Boolean.TRUE);
		assertNull(Phone.get("CMIDlet", "instance"));
		assertFalse(on("GameContext", "running"));
		// Clears musicOn before loading CONFIG, so reading true proves that destroyApp saved it.
		Phone.set("GameContext", "musicOn", Boolean.FALSE);
		Phone.call("GameContext", "loadRecord", "WULIN2_V1.0.0_RMS_CONFIG", Integer.valueOf(1));
		assertTrue(on("GameContext", "musicOn"));
	}
}
