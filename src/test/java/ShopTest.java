/*
 * Tests the merchant's gold shop on a running phone. It covers buying and selling in two goods
 * groups, refusals for too little gold or a full bag, and keeping a worn piece off the sell list.
 * Each visit goes through talkToMerchant, which starts a game once, gets back to play, sets flag
 * 22 to the goods group, puts the hero by the merchant and presses 5. select then moves the tab
 * and list cursors with keys, and the tests read prices as changes in gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The gold shop a merchant's script opens (opcode 16 key 40): buy and sell per goods group. */
public class ShopTest {

	static int scene() {
		return Phone.num("GameContext", "currentScene");
	}

	static Object hero() {
		return Phone.get("GameContext", "hero");
	}

	/** A new game the first time; then the hero steps up to the merchant (NPC 5 at tile 20,6) and talks. */
	static void talkToMerchant(int group) {
		Phone.start();
		if (hero() == null) {
			Phone.mainMenu();
			Phone.key(53);
		}
		// Up to 8 tries: a shop a previous visit left open (scene 10) is closed with the right
		// soft key, anything else gets 10 frames.
		for (int i = 0; i < 8 && scene() != 4; i++) {
			if (scene() == 10) {
				Phone.key(-7);
			} else {
				Phone.frames(10);
			}
		}
		assertEquals("in play", 4, Phone.waitScene(4, 20000));
		((short[]) Phone.get("GameContext", "scriptFlags"))[22] = (short) group;
		short[] place = (short[]) Phone.get(hero(), "attributes");
		// Centre of tile (20,8), x 328 and y 136, two rows below the merchant.
		place[8] = 20 * 16 + 8;
		place[9] = 8 * 16 + 8;
		Phone.frames(3);
		Phone.key(53);
		assertEquals("the shop", 10, scene());
	}

	static int gold() {
		// Masks to 16 bits so gold reads unsigned: a stored -1 reads as 65535.
		return ((short[]) Phone.get(hero(), "stats"))[11] & 65535;
	}

	/** Picks the buy (0) or sell (1) list and its row. */
	static void select(int side, int row) {
		byte[] tab = (byte[]) Phone.get("GameScreens", "shopCursor");
		while (tab[0] != side) {
			Phone.key(side == 0 ? -3 : -4);
		}
		byte[] list = ((byte[][]) Phone.get("GameScreens", "shopListState"))[side];
		// The absolute row is list[1] times list[3] plus list[0], the page times the page size
		// plus the row on the page. Down is pressed until it matches.
		while (list[1] * list[3] + list[0] != row) {
			Phone.key(-2);
		}
	}

	@Test
	public void goldBuysAndSellsGoodsOfEachGroupAndTheScriptGoesOn() {
		talkToMerchant(0);
		int[] counts = (int[]) Phone.get(hero(), "consumableCounts");
		assertEquals("group 0: three remedies", 3, ((String[][][]) Phone.get("GameScreens", "shopRows"))[0].length);
		((short[]) Phone.get(hero(), "stats"))[11] = 2000;
		int had = counts[0];
		select(0, 0);
		Phone.key(53);
		Phone.key(53);
		assertEquals("确定购买吗?", 1, Phone.num("GameScreens", "buyConfirmOpen"));
		Phone.key(53);
		assertEquals("九转玉露丸 costs 500", 1500, gold());
		assertEquals(had + 1, counts[0]);
		select(1, 0);
		Phone.key(53);
		Phone.key(53);
		assertEquals("确定卖出吗?", 1, Phone.num("GameScreens", "sellConfirmOpen"));
		Phone.key(53);
		assertEquals("sold for half", 1750, gold());
		assertEquals(had, counts[0]);
		Phone.key(-7);
		assertEquals("the script goes on", 4, Phone.waitScene(4, 3000));
		assertEquals("and marks the next group", 1, ((short[]) Phone.get("GameContext", "scriptFlags"))[22]);

		talkToMerchant(1);
		Hashtable<?, ?> bag = (Hashtable<?, ?>) Phone.get(hero(), "items");
		bag.clear();
		assertEquals("group 1: five pieces", 5, ((String[][][]) Phone.get("GameScreens", "shopRows"))[0].length);
		// From 1750, the 230 blade leaves 1520, and selling it back at half adds 115, giving 1635.
		select(0, 1);
		Phone.key(53);
		Phone.key(53);
		Phone.key(53);
		assertEquals("烈焰短刃 costs 230", 1520, gold());
		assertEquals(1, bag.size());
		assertEquals("烈焰短刃", Phone.get(bag.elements().nextElement(), "name"));
		select(1, 0);
		Phone.key(53);
		Phone.key(53);
		Phone.key(53);
		assertEquals(0, bag.size());
		assertEquals(1520 + 115, gold());
		// Leaves the buy cursor on row 3, which group 0 with three rows does not have, so the next
		// visit shows it reset.
		select(0, 3);
		Phone.key(-7);
		assertEquals(4, Phone.waitScene(4, 3000));

		talkToMerchant(0);
		byte[] list = ((byte[][]) Phone.get("GameScreens", "shopListState"))[0];
		assertEquals("row 3 of 5 lies past the three remedies: back to the first", 0, list[1] * list[3] + list[0]);
		Phone.key(-7);
		assertEquals(4, Phone.waitScene(4, 3000));
	}

	@Test
	public void refusedPurchasesCostNothingAndWornGearIsNotForSale() {
		talkToMerchant(1);
		Object hero = hero();
		short[] stats = (short[]) Phone.get(hero, "stats");
		Hashtable<?, ?> bag = (Hashtable<?, ?>) Phone.get(hero, "items");
		bag.clear();
		stats[11] = 100;
		select(0, 0);
		Phone.key(53);
		Phone.key(53);
		assertEquals("金钱不足!请到藏经阁购买", 1, Phone.num("GameScreens", "notEnoughMoney"));
		assertEquals("no confirmation", 0, Phone.num("GameScreens", "buyConfirmOpen"));
		Phone.key(53);
		assertEquals(100, gold());

		Phone.call(hero, "addItem", Phone.call("Item", "createTemplate", (byte) 0));
		String worn = (String) bag.keys().nextElement();
		Phone.call(hero, "equipItem", Integer.parseInt(worn));
		Object piece = bag.get(worn);
		assertTrue("its description", piece.toString().startsWith(Phone.get(piece, "name") + ":"));
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> full = (Hashtable<String, Object>) bag;
		// The worn item plus 25 copies under keys "100" to "124" make 26 entries, which the
		// purchase below finds full.
		for (int i = 0; i < 25; i++) {
			full.put(String.valueOf(100 + i), piece);
		}
		stats[11] = 2000;
		select(0, 0);
		Phone.key(53);
		Phone.key(53);
		Phone.key(53);
		assertEquals("装备栏已满!请到藏经阁扩容", 1, Phone.num("GameScreens", "bagFullNotice"));
		assertEquals("no gold taken", 2000, gold());
		assertEquals(26, bag.size());
		Phone.key(53);
		Phone.key(-4);
		// Sell rows begin with an item's bag key and a space, so no row may begin with the worn
		// key.
		for (String[] row : ((String[][][]) Phone.get("GameScreens", "shopRows"))[1]) {
			assertFalse("the worn piece is not offered", row[0].startsWith(worn + " "));
		}
		Phone.call(hero, "unequipItem", Integer.parseInt(worn));
		bag.clear();
	}
}
