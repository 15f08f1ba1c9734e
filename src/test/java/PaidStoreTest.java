import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a paid offer grants. This class's JVM alone starts the phone with a test-only billing
 * platform, compiled here from PAID and put ahead of the game's classes through MicroEmulator's
 * --appclasspath, so the game's uc.payment.PayPlatform is this one: it answers paid and keeps what
 * it was asked. Every other start keeps the stand-in, which answers unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidStoreTest {
	static final String PAID = "package uc.payment; public class PayPlatform {"
			+ " public static String asked, confirmed;"
			+ " public static boolean a(javax.microedition.midlet.MIDlet m, javax.microedition.lcdui.Displayable d,"
			+ " String message, String app, String channel, String code, String item, int price) {"
			+ " asked = message + ' ' + code + ' ' + price; return true; }"
			+ " public static void a(String code, int flag) { confirmed = code + ' ' + flag; } }";

	/** Phone.start with the paid platform's directory as the MIDlet's first class path entry. */
	@BeforeClass
	public static void startWithPaidBilling() throws Exception {
		File dir = Files.createTempDirectory("paid").toFile();
		File src = new File(dir, "PayPlatform.java");
		Files.write(src.toPath(), PAID.getBytes(StandardCharsets.UTF_8));
		String midp = new File(MIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", midp,
				"-d", dir.getPath(), src.getPath()));
		Phone.start("--appclasspath", dir.getPath());
	}

	/** The saved SHOP_INFO record. */
	static DataInputStream shopInfo() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(StoreTest.SHOP_INFO, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		return in;
	}

	@Test
	public void paidOfferIsGrantedAndSavedInShopInfo() throws Exception {
		new StoreTest().play();
		Phone.key(48);
		StoreTest.buy(4);
		assertEquals("五倍经验 costs 4 yuan: the platform gets 40 and code 05", "仅需花费4元。 05 40",
				Phone.get("uc.payment.PayPlatform", "asked"));
		assertEquals("05 0", Phone.get("uc.payment.PayPlatform", "confirmed"));
		assertTrue(StoreTest.shown("purchaseResultOpen"));
		assertEquals("购买成功！", 1, Phone.num("GameContext", "soundMuted"));
		assertEquals("five-fold experience", 5, Phone.num("GameContext", "cursorTargetY"));
		DataInputStream in = shopInfo();
		assertEquals("gold", Phone.call(StoreTest.hero(), "getGold"), in.readInt());
		in.readInt();
		in.readInt();
		assertEquals("the saved multiplier", 5, in.readInt());
		Phone.key(53);
		Phone.key(-7);
		assertEquals(4, StoreTest.scene());
	}

	@Test
	public void repeatedOffersGrantMoreEachTime() {
		short[] stats = (short[]) Phone.get(StoreTest.hero(), "stats");
		int[] levels = { 5, 10, 15 };
		int[] golds = { 5000, 10000, 20000 };
		int[] points = { 10, 20, 40 };
		for (int k = 0; k < 3; k++) {
			int level = stats[0];
			int exp = stats[10];
			int gold = (Integer) Phone.call(StoreTest.hero(), "getGold");
			int skill = stats[25];
			int hp = stats[5];
			Phone.call("GameScreens", "applyPurchasedEffect", 2);
			assertEquals("融汇贯通", skill + points[k], stats[25]);
			Phone.call("GameScreens", "applyPurchasedEffect", 1);
			assertEquals("生财有道's experience", exp + 1000 * (k + 1), stats[10]);
			Phone.call("GameScreens", "applyPurchasedEffect", 0);
			assertEquals("闭关修炼", level + levels[k], stats[0]);
			assertEquals("40 more HP a level", hp + 40 * levels[k], stats[5]);
			assertEquals("生财有道 and 融汇贯通", gold + golds[k] + golds[k] / 10, Phone.call(StoreTest.hero(), "getGold"));
		}
	}

	@Test
	public void singleOffersGrantAndTheActivationGateOpens() throws Exception {
		new StoreTest().play();
		Object hero = StoreTest.hero();
		int[] potions = (int[]) Phone.get(hero, "consumableCounts");
		potions[0] = 0;
		potions[1] = 0;
		int mp = potions[7];
		Phone.key(42);
		Phone.key(53);
		Phone.frames(3);
		assertEquals("仅需花费2元。 13 20", Phone.get("uc.payment.PayPlatform", "asked"));
		assertEquals("30 HP and 30 MP potions", 30, potions[1]);
		assertEquals(mp + 30, potions[7]);
		Phone.key(53);
		assertEquals("a bought single offer goes straight back to play", 4, StoreTest.scene());

		Phone.call(hero, "setHp", 1);
		Phone.call(hero, "setFlag", 256);
		Phone.waitScene(5, 3000);
		for (int i = 0; i < 5 && StoreTest.scene() != 18; i++) {
			Phone.key(53);
		}
		Phone.key(53);
		Phone.frames(3);
		assertEquals("仅需花费2元。 10 20", Phone.get("uc.payment.PayPlatform", "asked"));
		Phone.key(53);
		assertEquals("revived where it fell", 4, Phone.waitScene(4, 3000));
		Phone.frames(5);
		assertEquals(hero, StoreTest.hero());
		assertEquals(false, Phone.call(hero, "hasFlag", 256));
		short[] stats = (short[]) Phone.get(hero, "stats");
		assertEquals("full HP", stats[5], stats[4]);
		assertEquals("and 10 more potions", 40, potions[1]);

		short[] at = (short[]) Phone.get(hero, "attributes");
		at[8] = 5 * 16 + 8;
		at[9] = 12 * 16 + 8;
		Phone.frames(2);
		Phone.key(53);
		Phone.key(53);
		Phone.waitScene(18, 3000);
		assertEquals(506, Phone.num("GameContext", "cursorStep"));
		Phone.key(53);
		Phone.frames(3);
		assertEquals("激活游戏 costs 4 yuan", "仅需花费4元。 11 40", Phone.get("uc.payment.PayPlatform", "asked"));
		Phone.key(53);
		Phone.frames(10);
		assertEquals("bought: play goes on", 4, StoreTest.scene());
		assertEquals(1, Phone.num("GameContext", "restartFlag"));
		DataInputStream in = shopInfo();
		in.skipBytes(7 * 4 + 2);
		assertTrue("the licence is saved", in.readBoolean());
	}
}
