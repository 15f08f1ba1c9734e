/*
 * Plays level 0 of a new game and checks its units by their sceneActors slot: how they move, hit
 * and die, the experience they give, chests and drops, and drowning. The cases run in name order
 * on one game: b's restart gives c and d a fresh level, and d counts on the hero still being level
 * 30. Positions are attributes[8] and [9], state is [3] and facing is [14]. Facings go 0 left, 1
 * right, 2 down, 3 up. PlayTest.place sets the hero's x, y and facing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's units: their own moves, fights, experience, chests and drops, death and water. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	/**
	 * The game starts once for the whole class, and the class waits until level play (scene 4) is
	 * up.
	 */
	@BeforeClass
	public static void newGame() {
		PlayTest.newGame();
		Phone.waitScene(4, 10000);
	}

	static Object unit(int id) {
		return ((Object[]) Phone.get("GameContext", "sceneActors"))[id];
	}

	static short[] at(Object actor) {
		return PlayTest.at(actor);
	}

	static short[] stats(Object actor) {
		return PlayTest.stats(actor);
	}

	static Object hero() {
		return PlayTest.hero();
	}

	/** Stands the hero dx pixels beside the unit, facing it. */
	static void besides(Object unit, int dx) {
		PlayTest.place(at(unit)[8] + dx, at(unit)[9], dx > 0 ? 0 : 1);
	}

	/** Keeps stepping the hero in front of the unit, facing it, until the unit hits it. */
	static boolean hitBy(Object unit, long ms) {
		// Each row is indexed by the unit's facing and gives the hero's x and y offset plus the
		// facing that looks back at the unit. For example, a unit facing 0 (left) gets the hero 20
		// pixels to its left, facing 1. The loop replaces the hero until it enters state 6 or the
		// time runs out.
		int[][] ahead = { { -20, 0, 1 }, { 20, 0, 0 }, { 0, -20, 3 }, { 0, 20, 2 } };
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			int[] a = ahead[at(unit)[14]];
			PlayTest.place(at(unit)[8] + a[0], at(unit)[9] + a[1], a[2]);
			if (PlayTest.heroEnters(6, 1000)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the Effect instances in the scene, which covers both drops and splashes.
	 */
	static int effects() {
		int n = 0;
		for (Object o : (Object[]) Phone.get("GameContext", "sceneActors")) {
			n += o != null && o.getClass().getName().equals("Effect") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void a_everyUnitClassMovesByItsOwnAi() {
		// 20 MeleeUnit, 23 PlatformUnit, 24 TrailingUnit, 25 RangedUnit, 26 MonsterActor, 27 ChargingUnit
		int[] ids = { 20, 24, 25, 26, 27 };
		// Packs each position as x·1000 + y, so a change in either coordinate changes the number.
		int[] start = new int[ids.length];
		boolean[] moved = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			start[i] = at(unit(ids[i]))[8] * 1000 + at(unit(ids[i]))[9];
		}
		// Checks the units before each of 80 frames and marks any unit seen away from where it
		// started.
		for (int t = 0; t < 80; t++) {
			for (int i = 0; i < ids.length; i++) {
				moved[i] |= at(unit(ids[i]))[8] * 1000 + at(unit(ids[i]))[9] != start[i];
			}
			Phone.frames(1);
		}
		for (int i = 0; i < ids.length; i++) {
			assertTrue(unit(ids[i]).getClass().getName() + " moved", moved[i]);
		}
		// the platform waits for the hero to step into its zone
		Object platform = unit(23);
		// The platform stays in state 0 until the hero stands on it, then moves in state 5.
		assertEquals(0, at(platform)[3]);
		int x = at(platform)[8];
		int y = at(platform)[9];
		besides(platform, 0);
		Phone.frames(5);
		assertEquals(5, at(platform)[3]);
		assertTrue(at(platform)[8] != x || at(platform)[9] != y);
	}

	@Test
	public void b_heroAtNoHpDiesTheReviveOfferFailsUnpaidAndTheStageRestarts() {
		// Sets HP to 1 and zeroes stats[30] so that the unit's first hit fells the hero.
		stats(hero())[4] = 1;
		stats(hero())[30] = 0;
		hitBy(unit(24), 10000);
		assertEquals("the unit's hit fells the hero", 5, Phone.waitScene(5, 3000));
		// the banner opens 4 pixels a frame; 5 goes on once it is open
		for (int i = 0; i < 60 && Phone.num("GameContext", "bannerHeight") < Phone.num("GameContext", "bannerFullHeight"); i++) {
			Phone.frames(1);
		}
		assertTrue("the banner", PlayTest.shows(0, 120, 240, 80, 0x211401, 5000));
		PlayTest.tap(53);
		assertEquals("the revive offer", 18, Phone.waitScene(18, 2000));
		assertEquals(500, Phone.num("GameContext", "cursorStep"));
		PlayTest.tap(53);
		Phone.frames(3);
		assertEquals(1, Phone.num("GameScreens", "purchaseResultOpen"));
		assertEquals("billing answered unpaid", 0, Phone.num("GameContext", "soundMuted"));
		PlayTest.tap(53);
		// Leaving the offer with the right soft key declines it, so the level restarts with the
		// hero at x 248 and full HP.
		PlayTest.tap(-7);
		assertEquals("declined: level 0 starts again", 4, Phone.waitScene(4, 10000));
		assertEquals(248, at(hero())[8]);
		assertEquals(stats(hero())[5], stats(hero())[4]);
		assertEquals("alive again", 0, at(hero())[2] & 256);
	}

	@Test
	public void c_aHurtUnitTurnsToTheHeroSoTheDashSkillThrowsItAwayIntoTheWater() {
		Object u = unit(24);
		at(u)[8] = 420; // by the water at column 27, facing it, away from the hero
		at(u)[9] = 296;
		at(u)[14] = 1;
		stats(u)[4] = 3000; // it outlasts the blows
		stats(u)[5] = 3000;
		// The hero stands 44 pixels left of the unit, facing it. Two right-key taps a frame apart
		// fall within the double-tap window, and 5 then starts state 19.
		PlayTest.place(376, 296, 1);
		PlayTest.tap(-4);
		Phone.frames(1);
		PlayTest.tap(-4);
		PlayTest.tap(53);
		assertEquals("the dash skill", 19, at(hero())[3]);
		// Gives the unit up to 40 frames to reach the water.
		for (int i = 0; i < 40 && (at(u)[2] & 256) == 0; i++) {
			Phone.frames(1);
		}
		assertEquals("drowned", 256, at(u)[2] & 256);
		// x 432 is column 27 × 16, where the water begins.
		assertTrue(at(u)[8] >= 432);
		// 2300 experience, which matches the 2300 per kill used in d.
		assertEquals(2300, stats(hero())[10]);
		assertEquals("its splash is over and freed", -1, ((Integer) Phone.get(u, "effectSlot")).intValue());
		assertEquals(0, at(u)[2] & 16);
	}

	@Test
	public void c_bAHurtRangedUnitFacingRightShowsItsFirstHurtFrames() {
		Object u = unit(25);
		assertEquals("a plain blow", 0, ((Byte) Phone.get(u, "subMode")).intValue());
		at(u)[14] = 1;
		Phone.call(u, "changeState", (short) 6);
		assertEquals("the group of sub mode 0", 12, at(u)[7]);
	}

	@Test
	public void c_cAFlyingUnitTakesOffTowardTheHero() {
		Object template = unit(27);
		short type = at(template)[0];
		at(template)[0] = 41; // the ChargingUnit of kind 3
		Object u = Phone.call("GameContext", "spawnCopy", template);
		// The template's type is restored at once, so only the copy is of type 41.
		at(template)[0] = type;
		// the copy takes the template's state, which its own AI may have moved on: start it
		// idle and facing left, so that the direction checked is the one the take-off chose
		at(u)[3] = 0;
		at(u)[14] = 0;
		// Puts the hero 2 pixels to the copy's right, inside its zone, so that taking off toward
		// the hero means turning from 0 to 1.
		PlayTest.place(at(u)[8] + 2, at(u)[9], 0);
		for (int i = 0; i < 20 && at(u)[3] == 0; i++) {
			Phone.frames(1);
		}
		assertEquals("in its zone it takes off", 1, at(u)[3]);
		assertEquals("rightward, to the hero", 1, at(u)[14]);
	}

	@Test
	public void d_unitsHitTheHeroTakeShownDamageDieAndTwoKillsLevelTheHeroUp() {
		// Stops once the hero's level (stats[0]) leaves 30.
		for (int id = 24; id <= 26 && stats(hero())[0] == 30; id++) {
			Object u = unit(id);
			if ((at(u)[2] & 256) != 0) {
				continue; // felled by a swing at its neighbour
			}
			assertTrue(unit(id).getClass().getName() + " hits", hitBy(u, 10000));
			// messageText holds the shown damage as digits.
			assertTrue("the hero's loss is shown", Integer.parseInt((String) Phone.get(hero(), "messageText")) > 0);
			// Swings from 20 pixels to the right, at most ten times.
			for (int i = 0; i < 10 && stats(u)[4] > 0; i++) {
				besides(u, 20);
				PlayTest.tap(53);
			}
			assertEquals(0, stats(u)[4]);
			assertTrue("the damage number", Integer.parseInt((String) Phone.get(u, "messageText")) >= 100);
			Phone.frames(8);
			assertEquals("dead", 256, at(u)[2] & 256);
		}
		// 2300 a kill; 4550 take level 30 to 31 and what is over the threshold is kept (a swing
		// may also fell the MonsterActor nearby)
		int kills = 0;
		for (int id = 24; id <= 26; id++) {
			kills += (at(unit(id))[2] & 256) >> 8;
		}
		assertEquals(31, stats(hero())[0]);
		// Two kills, for example, give 4600 − 4550 = 50 left over after the level-up.
		assertEquals(2300 * kills - 4550, stats(hero())[10]);
		assertEquals(1540, stats(hero())[5]);
		assertEquals("升至31级", Phone.get(hero(), "messageText"));
	}

	@Test
	public void e_chestsOpenOnFiveOrAHitAndDropOnlyWithRandomDropsBought() {
		Object chest = unit(22);
		// The hero faces up (3), away from the chest, and then down (2), toward it.
		PlayTest.place(360, 456, 3);
		PlayTest.tap(53);
		assertEquals("facing away, 5 leaves it shut", 0, at(chest)[3]);
		PlayTest.place(360, 456, 2);
		PlayTest.tap(53);
		assertEquals("opened", 2, at(chest)[3]);
		assertEquals("请开启随机掉宝", Phone.get(hero(), "messageText"));
		assertEquals("nothing drops", 0, effects());
		// As if random drops (product 7) were bought: the billing stand-in only answers unpaid.
		Phone.set("GameContext", "shopSoldOut", Boolean.TRUE);
		int gold = stats(hero())[11];
		int[] counts = (int[]) Phone.get(hero(), "consumableCounts");
		int potions = counts[0];
		PlayTest.place(136, 456, 2);
		PlayTest.tap(53);
		Phone.frames(3);
		assertEquals("the jar broke", 256, at(unit(21))[2] & 256);
		// Holding up for four frames walks the hero over the drops. Picking them up adds the gold
		// and the potion and leaves no Effect behind.
		PlayTest.hold(-1, 4);
		Phone.frames(3);
		assertEquals("the gold reached the hero", gold + 50, stats(hero())[11]);
		assertEquals("and the potion", potions + 1, counts[0]);
		assertEquals(0, effects());
	}

	@Test
	public void f_aLeapIntoTheWaterSplashesAndDrowns() {
		// Next to the water and facing right, key 3 leaps. The first loop waits up to 2 s for the
		// splash to take a slot, and the second waits up to 1 s for its colour to show in the top
		// 300 rows.
		PlayTest.place(428, 296, 1);
		PlayTest.tap(51);
		int slot = -1;
		for (long end = System.currentTimeMillis() + 2000; slot < 0 && System.currentTimeMillis() < end;) {
			slot = ((Integer) Phone.get(hero(), "effectSlot")).intValue();
		}
		assertTrue("the splash takes an effect slot", slot >= 0);
		boolean drawn = false;
		for (long end = System.currentTimeMillis() + 1000; !drawn && System.currentTimeMillis() < end;) {
			drawn = PlayTest.count(Phone.screen(), 0, 0, 240, 300, 0xE6E6FF) > 0;
		}
		assertTrue("and is drawn", drawn);
		assertEquals("fallen in", 8, at(hero())[3]);
		assertEquals(5, Phone.waitScene(5, 3000));
	}

	@Test
	public void g_atLevelSeventyExperienceRaisesNothing() {
		Object h = hero();
		short[] s = stats(h);
		// s is the hero's live stats array, so the reads after gainExpFrom see the updated values.
		// The point is that max HP, max MP and skill points stay as they were at level 70.
		Phone.call(h, "setLevel", (short) 70, false);
		int hp = s[5], sp = s[7], points = s[25];
		Object u = unit(27);
		stats(u)[10] = s[24];
		Phone.call(h, "gainExpFrom", u);
		assertEquals("已升至最高70等级", Phone.get(h, "messageText"));
		assertEquals(70, s[0]);
		assertEquals("max HP", hp, s[5]);
		assertEquals("max MP", sp, s[7]);
		assertEquals("skill points", points, s[25]);
	}
}
