import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A new game on level 0: the HUD, walking, the attack keys, the skills and the quick potions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/** Holds a key for about n frames, as the phone's display reports it. */
	static void hold(int code, int n) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Phone.frames(n);
		display.keyReleased(code);
		Phone.frames(1);
	}

	static void tap(int code) {
		hold(code, 2);
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	static short[] at(Object actor) {
		return (short[]) Phone.get(actor, "attributes");
	}

	static short[] stats(Object actor) {
		return (short[]) Phone.get(actor, "stats");
	}

	/** Waits up to ms for the hero to enter the state; true when it did. */
	static boolean heroEnters(int state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (at(hero())[3] != state && System.currentTimeMillis() < end) {
			Phone.frames(1);
		}
		return at(hero())[3] == state;
	}

	/** From the logo through the sound question and the main menu's first item to level 0. */
	static void newGame() {
		Phone.start();
		Phone.waitScene(1, 10000);
		tap(-7);
		tap(53);
		Phone.waitScene(2, 3000);
		for (int i = 0; i < 40 && Phone.num("GameContext", "currentScene") == 2; i++) {
			tap(53);
		}
	}

	/** Puts the hero, standing, at (x, y) with the facing, and gives it time to settle. */
	static void place(int x, int y, int facing) {
		heroEnters(0, 3000);
		short[] a = at(hero());
		a[8] = (short) x;
		a[9] = (short) y;
		a[14] = (short) facing;
		Phone.frames(2);
	}

	static int count(BufferedImage img, int x, int y, int w, int h, int rgb) {
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				n += (img.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	/** Waits up to 60 frames for the screen to show at least min pixels of the colour there. */
	static boolean shows(int x, int y, int w, int h, int rgb, int min) {
		for (int i = 0; i < 60; i++) {
			if (count(Phone.screen(), x, y, w, h, rgb) >= min) {
				return true;
			}
			Phone.frames(1);
		}
		return false;
	}

	static int light(BufferedImage img, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				int c = img.getRGB(i, j);
				n += (c >> 16 & 0xFF) > 0x90 && (c >> 8 & 0xFF) > 0x90 && (c & 0xFF) > 0x90 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void a_newGameFillsTheLoadingBarAndShowsLevelZeroWithTheHud() {
		newGame();
		assertEquals("踏入江湖 opens the loading screen", 3, Phone.waitScene(3, 5000));
		assertEquals("then level 0 is played", 4, Phone.waitScene(4, 10000));
		assertTrue("the bar was filled", Phone.num("GameContext", "shownProgress") >= 100);
		assertEquals(0, Phone.num("GameContext", "currentLevel"));
		assertEquals("the hero stands on its start cell", 248, at(hero())[8]);
		assertTrue("HP bar", shows(12, 12, 80, 6, 0xC02020, 400));
		assertTrue("MP bar", shows(12, 26, 80, 6, 0x2040C0, 400));
		boolean labels = false;
		for (int i = 0; i < 20 && !labels; i++) {
			BufferedImage img = Phone.screen();
			labels = light(img, 0, 304, 30, 16) > 0 && light(img, 210, 304, 30, 16) > 0;
			Phone.frames(1);
		}
		assertTrue("soft-key labels", labels);
		// the mini map is off at first; the in-game menu's third item slides it in
		tap(-6);
		tap(-2);
		tap(-2);
		tap(53);
		tap(-7);
		assertTrue("hero marker", shows(170, 10, 60, 60, 0xFFFF33, 1));
		assertTrue("enemy and chest crosses", shows(170, 10, 60, 60, 0xFF0000, 15));
	}

	@Test
	public void b_heroWalksIsStoppedByRocksAndDashesOnADoubleTap() {
		place(248, 296, 1);
		hold(54, 8);
		assertTrue("'6' walks right", at(hero())[8] > 260);
		// the rocks fill row 1 from column 10 to 20
		place(248, 48, 2);
		hold(-1, 10);
		assertEquals("the rocks stop the walk up", 32, at(hero())[9]);
		int x = at(hero())[8];
		tap(-3);
		Phone.frames(1);
		tap(-3);
		assertEquals("a double tap dashes", 12, at(hero())[3]);
		heroEnters(0, 2000);
		assertTrue("8 pixels a frame for 5 frames", at(hero())[8] < x - 36);
	}

	@Test
	public void c_fiveAttacksAndASecondFiveFollowsUp() {
		place(248, 296, 1);
		tap(53);
		assertEquals(5, at(hero())[3]);
		short[] anim = (short[]) Phone.get(hero(), "animState");
		long end = System.currentTimeMillis() + 2000;
		while (anim[0] < 3 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		tap(53);
		assertTrue("the follow-up swing", heroEnters(14, 1000));
	}

	@Test
	public void d_keysOneThreeSevenNineAndTheSkillsTheirMpPays() {
		place(248, 296, 1);
		int[][] keyState = { { 49, 11 }, { 51, 9 }, { 55, 17 }, { 57, 20 } };
		for (int[] ks : keyState) {
			heroEnters(0, 3000);
			int mp = stats(hero())[6];
			tap(ks[0]);
			assertTrue("key " + (char) ks[0], heroEnters(ks[1], 1000));
			if (ks[0] == 57) {
				assertTrue("9 costs MP", stats(hero())[6] <= mp - 30);
			}
		}
		// '3' leaps; 5 during the leap is the skill follow-up
		heroEnters(0, 3000);
		int mp = stats(hero())[6];
		tap(51);
		tap(53);
		assertTrue(heroEnters(18, 1000));
		assertTrue("the follow-up costs MP", stats(hero())[6] < mp - 20);
		// too little MP: nothing happens but the MP bar flashes white
		heroEnters(0, 3000);
		stats(hero())[6] = 5;
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(57);
		boolean flash = false;
		for (long end = System.currentTimeMillis() + 600; !flash && System.currentTimeMillis() < end;) {
			flash = count(Phone.screen(), 10, 24, 6, 10, 0xFFFFFF) > 0;
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(57);
		assertTrue("the MP bar flashes", flash);
		assertEquals(0, at(hero())[3]);
		assertTrue("no MP taken", stats(hero())[6] >= 5);
	}

	@Test
	public void e_starAndHashDrinkPotionsAndNoneLeftOpensTheUnpaidPotionOffer() {
		place(248, 296, 1);
		int[] counts = (int[]) Phone.get(hero(), "consumableCounts");
		counts[0] = 1;
		counts[6] = 1;
		stats(hero())[4] = 100;
		stats(hero())[6] = 5;
		tap(42);
		tap(35);
		assertTrue("'*' heals", stats(hero())[4] > 500);
		assertTrue("'#' restores MP", stats(hero())[6] > 50);
		assertEquals(0, counts[0] + counts[6]);
		tap(42);
		assertEquals("none left: the potion offer", 18, Phone.waitScene(18, 2000));
		assertEquals(505, Phone.num("GameContext", "cursorStep"));
		tap(53);
		Phone.frames(3);
		assertEquals("the purchase result shows", 1, Phone.num("GameScreens", "purchaseResultOpen"));
		assertEquals("billing answered unpaid", 0, Phone.num("GameContext", "soundMuted"));
		assertEquals(0, counts[0]);
		tap(53);
		tap(-7);
		assertEquals(4, Phone.waitScene(4, 2000));
	}
}
