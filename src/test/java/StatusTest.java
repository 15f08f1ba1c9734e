/*
 * Tests the status screen the right soft key opens in play, and its five tabs. The tests share one
 * game and have no fixed order between them. inPlay starts a game the first time; otherwise it
 * closes a status screen left open and waits for play. openTab opens the screen and moves to a
 * tab. The tests set hero stats or counters directly, drive the screen with keys, and check fields
 * and, through green, drawn pixels. Several tests restore what they changed at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The right soft key's status screen in play and its tabs: equipment, items, skills, tasks, system. */
public class StatusTest {

	static int scene() {
		return Phone.num("GameContext", "currentScene");
	}

	/** A new game the first time, else back to play from whatever screen a test left open. */
	static void inPlay() {
		Phone.start();
		if (Phone.get("GameContext", "hero") == null) {
			Phone.mainMenu();
			Phone.key(53);
		}
		// Up to 8 tries: scene 7, a status screen left open, is closed with the right soft key,
		// anything else gets 10 frames.
		for (int i = 0; i < 8 && scene() != 4; i++) {
			if (scene() == 7) {
				Phone.key(-7);
			} else {
				Phone.frames(10);
			}
		}
		assertEquals("in play", 4, Phone.waitScene(4, 20000));
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	static short[] stats() {
		return (short[]) Phone.get(hero(), "stats");
	}

	/** Right soft key, then down to the tab and fire. */
	static void openTab(int tab) {
		Phone.key(-7);
		assertEquals("the status screen", 7, scene());
		byte[] tabs = (byte[]) Phone.get("GameScreens", "tabCursor");
		while (tabs[0] != tab) {
			Phone.key(-2);
		}
		Phone.key(53);
		// Tab screens count from 4, one past the tab menu's 3, so tab 0 is screen 4 and tab 4 is
		// screen 8.
		assertEquals("the tab's screen", 4 + tab, Phone.num("GameScreens", "currentScreen"));
	}

	static boolean green(int x, int y) {
		int rgb = Phone.screen().getRGB(x, y);
		// A pixel is green when its green channel is over 160 and red under 128, whatever its
		// blue.
		return (rgb >> 8 & 255) > 160 && (rgb >> 16 & 255) < 128;
	}

	@Test
	public void rightSoftKeyShowsTheHeroAndReturnsToPlay() {
		inPlay();
		stats()[11] = 1234;
		Phone.key(-7);
		assertEquals(7, scene());
		assertEquals("the tab menu", 3, Phone.num("GameScreens", "currentScreen"));
		String[] shown = (String[]) Phone.get("GameScreens", "statValues");
		assertEquals(stats()[0] + "级", shown[0]);
		assertEquals("1234两", shown[4]);
		Phone.key(-7);
		assertEquals("back in play", 4, scene());
	}

	@Test
	public void equipmentIsWornWithItsArrowsAndRefusedAboveTheHerosLevel() {
		inPlay();
		Hashtable<?, ?> bag = (Hashtable<?, ?>) Phone.get(hero(), "items");
		bag.clear();
		Phone.call(hero(), "addItem", Phone.call("Item", "createTemplate", (byte) 3));   // 烈焰宝刀: level 15, attack +160
		int key = Integer.parseInt((String) bag.keys().nextElement());
		short[] st = stats();
		short attack = st[8];
		// Level 10 is below the blade's requirement, so the first try to wear it must be refused.
		st[0] = 10;
		openTab(0);
		byte[] category = (byte[]) Phone.get("GameScreens", "equipCategoryCursor");
		while (category[0] != 0) {
			Phone.key(-3);
		}
		Phone.frames(2);
		int[][] rects = (int[][]) Phone.call("GameScreens", "getFrameRects", 131328);
		// Aims 6 px past the right edge of frame rect 5, at its vertical middle, reading indices 1
		// to 4 of a rect as x, y, width and height.
		int arrowX = rects[5][1] + rects[5][3] + 6, arrowY = rects[5][2] + rects[5][4] / 2;
		assertTrue("an up arrow beside 攻击: nothing is worn", green(arrowX, arrowY));
		Phone.key(53);
		Phone.key(53);
		assertEquals("等级不够！", 1, Phone.num("GameScreens", "equipWarningOpen"));
		// Stat 26 holds the bag key of the worn weapon, and -1 when none is worn.
		assertEquals("nothing worn", -1, st[26]);
		Phone.key(53);
		// Raising the level past the requirement lets the same two presses now wear it.
		st[0] = 30;
		Phone.key(53);
		Phone.key(53);
		assertEquals("worn", key, st[26]);
		assertEquals(attack + 160, st[8]);
		assertFalse("no arrow once it is the worn one", green(arrowX, arrowY));
		Phone.key(53);
		Phone.key(53);
		assertEquals("taken off", -1, st[26]);
		assertEquals(attack, st[8]);
		Phone.key(-7);
		assertEquals("back to the tabs", 3, Phone.num("GameScreens", "currentScreen"));
	}

	@Test
	public void potionsHealAndCureWhileQuestItemsAreOnlyViewed() {
		inPlay();
		short[] st = stats();
		int[] counts = (int[]) Phone.get(hero(), "consumableCounts");
		int[] quest = (int[]) Phone.get(hero(), "storyItemCounts");
		java.util.Arrays.fill(counts, 0);
		counts[0] = 2;   // 九转玉露丸: 1000 HP
		counts[2] = 1;   // 祛毒散: cures poison
		quest[1] = 1;
		((boolean[]) Phone.get(hero(), "statusFlags"))[1] = true;
		openTab(1);
		// HP is set after the tab opens. One pill adds 1000, so 100 becomes 1100 unless max HP
		// (stat 5) is lower.
		st[4] = 100;
		byte[] category = (byte[]) Phone.get("GameScreens", "itemCategoryCursor");
		while (category[0] != 0) {
			Phone.key(-3);
		}
		byte[] list = ((byte[][]) Phone.get("GameScreens", "itemListState"))[0];
		while (list[1] * list[3] + list[0] != 0) {
			Phone.key(-1);
		}
		Phone.key(53);
		Phone.key(53);
		assertEquals("healed", Math.min(1100, st[5]), st[4]);
		assertEquals(1, counts[0]);
		// Down moves to the next row, the poison cure, whose use must clear status flag 1.
		Phone.key(-2);
		Phone.key(53);
		Phone.key(53);
		assertFalse("poison cured", ((boolean[]) Phone.get(hero(), "statusFlags"))[1]);
		assertEquals(0, counts[2]);
		// Right switches to quest items, which only open a view and are not used up.
		Phone.key(-4);
		Phone.key(53);
		assertEquals("the quest item's view", 1, Phone.num("GameScreens", "storyItemActionOpen"));
		Phone.key(53);
		assertEquals("kept", 1, quest[1]);
		Phone.key(-7);
		assertEquals(0, Phone.num("GameScreens", "storyItemActionOpen"));
	}

	@Test
	public void skillsCostPointsUpToTheirPeak() {
		inPlay();
		short[] st = stats();
		short[][] skills = (short[][]) Phone.get("Item", "skillProgress");
		short peak = skills[2][0];
		openTab(2);
		byte[] cursor = (byte[]) Phone.get("GameScreens", "skillCursor");
		while (cursor[0] != 0) {
			Phone.key(-1);
		}
		Phone.key(-4);
		assertEquals("learn mode", 1, Phone.num("GameScreens", "skillLearnMode"));
		int level = skills[0][0];
		// One point buys one level; the second try, with none left, shows the shortage notice.
		st[25] = 1;
		Phone.key(53);
		assertEquals(level + 1, skills[0][0]);
		assertEquals("the point spent", 0, st[25]);
		Phone.key(53);
		assertEquals("没有足够的技能点", 1, Phone.num("GameScreens", "skillPointsLow"));
		Phone.key(53);
		st[25] = 1;
		// Marks skill 1 as not learned and sets skill 2 to 17, its peak, with a point in hand so
		// that only those rules can refuse. The end of the test restores both.
		skills[1][1] = 0;
		skills[2][0] = 17;
		Phone.key(-2);
		Phone.key(53);
		assertEquals("尚未习得该技能", 1, Phone.num("GameScreens", "skillNotLearned"));
		Phone.key(53);
		Phone.key(-2);
		Phone.key(53);
		assertEquals("技能等级已达到顶峰", 1, Phone.num("GameScreens", "skillMaxed"));
		Phone.key(53);
		assertEquals("no point spent", 1, st[25]);
		skills[1][1] = 1;
		skills[2][0] = peak;
	}

	@Test
	public void tasksListTheSetQuestsFiveAPageWithTheirDetails() {
		inPlay();
		short[] quests = (short[]) Phone.get("GameContext", "counters");
		java.util.Arrays.fill(quests, 0, 18, (short) 0);
		// Quests 0, 2, 4, 6, 8 and 10 at 1, plus quest 12 at 100, make seven. At five a page that
		// is two pages, and row 6 is the second row of page 2.
		for (int q = 0; q <= 10; q += 2) {
			quests[q] = 1;
		}
		quests[12] = 100;   // done
		openTab(3);
		byte[] pager = (byte[]) Phone.get("GameScreens", "taskCursor");
		assertEquals("7 quests on 2 pages", 2, pager[2]);
		while (pager[1] * 5 + pager[0] != 6) {
			Phone.key(-2);
		}
		assertEquals("the last row on page 2", 1, pager[1]);
		int[][] rects = (int[][]) Phone.call("GameScreens", "getFrameRects", 131840);
		// The done marker sits 10 px right of frame rect 3, at its vertical middle.
		assertTrue("done marker of quest 12", green(rects[3][1] + rects[3][3] + 10, rects[3][2] + rects[3][4] / 2));
		Phone.key(53);
		assertEquals(1, Phone.num("GameScreens", "taskDetailOpen"));
		String[][] rows = (String[][]) Phone.get("GameScreens", "taskRows");
		assertEquals(((String[]) Phone.get("Item", "questLog"))[25], rows[6][2]);
		Phone.key(-7);
		assertEquals(0, Phone.num("GameScreens", "taskDetailOpen"));
	}

	@Test
	public void systemSwitchesSoundAtOnceAndShowsTheSavedSlot() {
		inPlay();
		// 51429 frames of 70 ms make 3,600,030 ms, which the slot shows as 01:00:00.
		Phone.set("GameContext", "playTime", 51429);   // 70 ms frames: one hour
		Phone.call("GameContext", "saveRecord", "WULIN2_V1.0.0_RMS_GAME", 1);
		// Sound is off before the tab opens, so the left key's effect shows at once as 1.
		Phone.set("GameContext", "musicOn", false);
		openTab(4);
		String[] slot = ((String[][]) Phone.get("GameScreens", "saveSlotInfo"))[0];
		assertEquals(((String[]) Phone.get("GameContext", "mapNames"))[Phone.num("GameContext", "currentLevel")], slot[0]);
		assertEquals("级别:" + stats()[0], slot[1]);
		assertEquals("总时间:01:00:00", slot[2]);
		Phone.key(-3);
		assertEquals("on at once", 1, Phone.num("GameContext", "musicOn"));
		Phone.key(-4);
		assertEquals("off at once", 0, Phone.num("GameContext", "musicOn"));
		Phone.key(-3);
		Phone.key(-7);
		Phone.key(-7);
		assertEquals("back in play with sound on", 4, scene());
		Phone.set("GameContext", "musicOn", false);
	}

	@Test
	public void equippingInAFilledSlotSwapsAndTakingOffRestoresEveryStat() {
		inPlay();
		Object hero = hero();
		Hashtable<?, ?> bag = (Hashtable<?, ?>) Phone.get(hero, "items");
		bag.clear();
		Phone.call(hero, "addItem", Phone.call("Item", "createTemplate", (byte) 19));   // 清风戒: HP, MP, regen
		Phone.call(hero, "addItem", Phone.call("Item", "createTemplate", (byte) 15));   // 碧玉玉佩
		short[] st = stats();
		short[] before = st.clone();
		java.util.Enumeration<?> keys = bag.keys();
		int a = Integer.parseInt((String) keys.nextElement()), b = Integer.parseInt((String) keys.nextElement());
		assertEquals(Boolean.TRUE, Phone.call(hero, "equipItem", a));
		assertEquals(Boolean.TRUE, Phone.call(hero, "equipItem", b));
		// The second piece replaces the first in stat 29, so taking it off must leave every stat
		// as it was before either piece was worn.
		assertEquals("the second took the accessory slot", b, st[29]);
		Phone.call(hero, "unequipItem", b);
		assertEquals("stats as before", java.util.Arrays.toString(before), java.util.Arrays.toString(st));
		bag.clear();
	}
}
