/*
 * Drives the game's paid store through key presses and checks that every purchase the billing
 * answers unpaid leaves the hero, the feature flags and the saved records untouched. Each test
 * starts from a fresh game in play via play(), then uses pick and buy to move through the store
 * list, and reads or sets game fields by name through Phone. Tests run in name order, so the one
 * that arms the activation offer, which keeps coming back, runs last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid store (藏经阁) with the billing stand-in, which answers every purchase unpaid. The
 * single-offer test runs last: once the activation offer is armed it comes back in play for good.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
	/**
	 * Record store name a paid purchase would save under; the first test checks that it never
	 * appears.
	 */
	static final String SHOP_INFO = "WULIN2_V1.0.0_RMS_SHOP_INFO";

	static int scene() {
		return Phone.num("GameContext", "currentScene");
	}

	static boolean shown(String box) {
		return Phone.num("GameScreens", box) == 1;
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	/** The store's rows: "id name", " ", description. */
	static String[][] rows() {
		return ((String[][][]) Phone.get("GameScreens", "shopRows"))[0];
	}

	/**
	 * A key press through the phone's display, as the device delivers it (Phone.key's reflective
	 * call fails once the JDK inflates its accessor under the MIDlet class loader).
	 */

	/** Moves to row n of the list (the store keeps its last row). */
	static void pick(int n) {
		// The current row is pager[1] * pager[3] + pager[0]; for example {2, 1, 0, 4} gives row 6,
		// so reaching row 4 takes two -1 presses and row 8 two -2 presses, one row per key.
		byte[] pager = ((byte[][]) Phone.get("GameScreens", "shopListState"))[0];
		for (int at = pager[1] * pager[3] + pager[0]; at != n; at += at < n ? 1 : -1) {
			Phone.key(at < n ? -2 : -1);
		}
	}

	/** Picks row n, opens it, asks and confirms. */
	static void buy(int n) {
		pick(n);
		// Key 53 is the MIDP keypad 5, used as fire: the first press opens the description, the
		// second asks, the third confirms; the three frames let the result box appear.
		Phone.key(53);
		Phone.key(53);
		Phone.key(53);
		Phone.frames(3);
	}

	/** A new game in play (scene 4). */
	@Before
	public void play() {
		Phone.start();
		// Scenes below 3 are taken here as the pre-game menus, so the main menu is opened and fire
		// starts a new game before waiting up to 10000 for scene 4.
		if (scene() < 3) {
			Phone.mainMenu();
			Phone.key(53);
		}
		assertEquals(4, Phone.waitScene(4, 10000));
	}

	@Test
	public void storeOpensOnZeroAndAnUnpaidPurchaseGrantsNothing() throws Exception {
		int gold = (Integer) Phone.call(hero(), "getGold");
		// Cloned because the hero's live array is read again after the purchase, and comparing it
		// with itself would always pass.
		int[] potions = ((int[]) Phone.get(hero(), "consumableCounts")).clone();
		Phone.key(48);
		assertEquals("0 opens the store", 18, scene());
		String[] offers = (String[]) Phone.get("Item", "serviceOffers");
		assertEquals(9, rows().length);
		for (int i = 0; i < 9; i++) {
			// serviceOffers holds name and description in pairs, so row i must show "i name" and
			// the text at 2i + 1.
			assertEquals(i + " " + offers[2 * i], rows()[i][0]);
			assertEquals(offers[2 * i + 1], rows()[i][2]);
		}
		pick(1);
		Phone.key(53);
		assertTrue("fire shows the description", shown("buyPanelOpen"));
		Phone.key(53);
		assertTrue("确定购买吗?", shown("buyConfirmOpen"));
		Phone.key(53);
		Phone.frames(3);
		assertTrue("the result box", shown("purchaseResultOpen"));
		// A soundMuted of 0 is what this test reads as the 购买失败！ result.
		assertEquals("购买失败！: the stand-in answered unpaid", 0, Phone.num("GameContext", "soundMuted"));
		assertEquals(gold, Phone.call(hero(), "getGold"));
		assertArrayEquals(potions, (int[]) Phone.get(hero(), "consumableCounts"));
		assertEquals(0, Phone.num("GameContext", "mapIndexB"));
		String[] stores = RecordStore.listRecordStores();
		assertFalse("nothing saved", stores != null && java.util.Arrays.asList(stores).contains(SHOP_INFO));
		Phone.key(53);
		Phone.key(-7);
		assertEquals("right soft leaves to play", 4, scene());
	}

	@Test
	public void featureOffersChangeNothingWhileUnpaid() {
		Phone.key(48);
		// Key 53 after each purchase closes the result box before the next offer is picked.
		int[] offers = { 3, 4, 5, 7, 8 }; // experience, regeneration, random drops, bag size
		for (int offer : offers) {
			buy(offer);
			assertEquals("购买失败！", 0, Phone.num("GameContext", "soundMuted"));
			Phone.key(53);
		}
		Phone.key(-7);
		assertEquals("experience rate", 1, Phone.num("GameContext", "cursorTargetY"));
		assertEquals("regeneration", 1, Phone.num("GameContext", "animSpeed"));
		assertEquals("random drops", 0, Phone.num("GameContext", "shopSoldOut"));
		assertEquals("bag size", 0, Phone.num("GameContext", "inputLocked"));
		assertEquals("no loot roll succeeds", false, Phone.call("GameUtil", "dropChance", 100));
		short[] stats = (short[]) Phone.get(hero(), "stats");
		Object enemy = null;
		for (Object e : (Object[]) Phone.get("GameContext", "sceneActors")) {
			// Keeps the first actor in the scene as the foe.
			enemy = enemy == null ? e : enemy;
		}
		((short[]) Phone.get(enemy, "stats"))[10] = 7; // what the foe is worth
		short exp = stats[10];
		Phone.call(hero(), "gainExpFrom", enemy);
		// The hero's stats array is read live, so a gain of exactly 7 shows no experience
		// multiplier was applied.
		assertEquals("plain experience", exp + 7, stats[10]);
	}

	@Test
	public void soldOutOffersAreRefused() {
		// hudAlpha 3 counts three level boosts already bought, so offer 0 should be refused before
		// any purchase is asked.
		Phone.set("GameContext", "hudAlpha", 3);
		Phone.key(48);
		buy(0);
		assertTrue("该商品已售完！ after three level boosts", shown("soldOutNotice"));
		assertFalse("no purchase was asked", shown("purchaseResultOpen"));
		Phone.key(53);
		Phone.key(-7);
		Phone.set("GameContext", "hudAlpha", 2);
		short[] stats = (short[]) Phone.get(hero(), "stats");
		short level = stats[0];
		stats[0] = 54;
		// Each limit is set, checked through canPurchase at the boundary and then undone: level 54
		// passes and 55 fails, gold 49999 passes and 50000 fails.
		assertTrue("54 + 15 stays below 70", canBuy(0));
		stats[0] = 55;
		assertFalse(canBuy(503));
		stats[0] = level;
		int gold = (Integer) Phone.call(hero(), "getGold");
		Phone.set("GameContext", "mapIndexB", 1);
		Phone.call(hero(), "setGold", 49999);
		assertTrue("10000 more makes 59999", canBuy(1));
		Phone.call(hero(), "setGold", 50000);
		assertFalse(canBuy(502));
		Phone.call(hero(), "setGold", gold);
		Phone.set("GameContext", "mapIndexC", 3);
		assertFalse("three skill point offers", canBuy(2));
		Phone.set("GameContext", "cursorTargetY", 2);
		assertTrue("double experience twice", canBuy(3));
		assertFalse("five-fold only from plain", canBuy(4));
		Phone.set("GameContext", "cursorTargetY", 5);
		assertFalse("not after five-fold", canBuy(3));
		Phone.set("GameContext", "animSpeed", 4);
		assertFalse("three regeneration offers", canBuy(5));
		Phone.set("GameContext", "shopSoldOut", true);
		Phone.set("GameContext", "inputLocked", true);
		assertFalse(canBuy(7));
		assertFalse(canBuy(501));
		assertTrue("potions, revive and activation have no limit", canBuy(505) && canBuy(500) && canBuy(506));
		// Restores the fields set above to their defaults, the values the other tests assert.
		Phone.set("GameContext", "hudAlpha", 0);
		Phone.set("GameContext", "mapIndexB", 0);
		Phone.set("GameContext", "mapIndexC", 0);
		Phone.set("GameContext", "cursorTargetY", 1);
		Phone.set("GameContext", "animSpeed", 1);
		Phone.set("GameContext", "shopSoldOut", false);
		Phone.set("GameContext", "inputLocked", false);
	}

	static boolean canBuy(int offer) {
		return (Boolean) Phone.call("GameScreens", "canPurchase", offer);
	}

	@Test
	public void unpaidSingleOffersFollowTheHeroAndTheGateStaysShut() {
		String[] texts = (String[]) Phone.get("Item", "storeOffers");
		int[] potions = (int[]) Phone.get(hero(), "consumableCounts");
		// Writing into the hero's live array empties both potion slots, so key 42 (star) raises
		// offer 505.
		potions[0] = 0;
		potions[1] = 0;
		Phone.key(42);
		assertEquals("no HP potion left: offer 505", 505, Phone.num("GameContext", "cursorStep"));
		assertTrue("its description at once", shown("buyPanelOpen"));
		assertEquals(texts[11], rows()[0][2]);
		// The description is already open, so a single fire press buys.
		Phone.key(53);
		Phone.frames(3);
		assertTrue(shown("purchaseResultOpen"));
		assertEquals("购买失败！", 0, Phone.num("GameContext", "soundMuted"));
		assertEquals(0, potions[1]);
		Phone.key(53);
		Phone.key(-7);
		assertEquals(4, scene());

		Phone.call(hero(), "setFlag", 256);
		assertEquals("the hero has fallen", 5, Phone.waitScene(5, 3000));
		// Presses fire at most five times until the store scene appears on the defeat banner.
		for (int i = 0; i < 5 && scene() != 18; i++) {
			Phone.key(53);
		}
		assertEquals("fire on the banner: offer 500", 500, Phone.num("GameContext", "cursorStep"));
		assertEquals(texts[1], rows()[0][2]);
		Phone.key(-7);
		assertEquals("declined: the stage starts again", 4, Phone.waitScene(4, 10000));

		short[] at = (short[]) Phone.get(hero(), "attributes");
		// Positions are in pixels: tile * 16 + 8 is the tile centre, here (88, 200) for tile
		// (5,12).
		at[8] = 5 * 16 + 8; // below the NPC at tile (5,11), whose script sets key 48 to 0
		at[9] = 12 * 16 + 8;
		Phone.frames(2);
		// Two fire presses talk to the NPC and run its script.
		Phone.key(53);
		Phone.key(53);
		assertEquals("the script armed the offer", 1, Phone.num("GameContext", "fadeActive"));
		Phone.waitScene(18, 3000);
		assertEquals("offer 506 is raised", 506, Phone.num("GameContext", "cursorStep"));
		Phone.key(53);
		Phone.frames(3);
		assertEquals("购买失败！", 0, Phone.num("GameContext", "soundMuted"));
		Phone.key(53);
		Phone.key(-7);
		// Once armed, offer 506 reopens within 1000 after leaving the store unpaid.
		assertEquals("back in play it comes again", 18, Phone.waitScene(18, 1000));
		assertTrue(shown("buyPanelOpen"));
		Phone.key(-7);
		assertEquals("declined: event 256 on the hero", true, Phone.call(hero(), "hasFlag", 256));
		Phone.frames(5);
		// After declining, five frames pass with the store still open and no restart asked, so the
		// gate stays shut.
		assertEquals("the gate stays shut", 506, Phone.num("GameContext", "cursorStep"));
		assertEquals(18, scene());
		assertEquals(0, Phone.num("GameContext", "restartFlag"));
	}
}
