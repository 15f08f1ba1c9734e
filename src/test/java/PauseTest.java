import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hidden and shown again (another screen takes the display), and 更多游戏, which ends the run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	/** Another screen takes the phone's display for a while, as a call would. */
	private static void hideAndShow() {
		Display display = Display.getDisplay((MIDlet) Phone.get("CMIDlet", "instance"));
		display.setCurrent(new Form("call"));
		Phone.frames(5);
		assertTrue(MenuTest.on("GameContext", "paused"));
		assertFalse("silent while hidden", MenuTest.musicPlaying());
		display.setCurrent((Displayable) Phone.get("CMIDlet", "gameCanvas"));
		Phone.frames(5);
	}

	@Test
	public void a_hiddenMenuShowsTheCardAndZeroResumes() {
		MenuTest.toMainMenu();
		Phone.frames(5);
		assertTrue(MenuTest.musicPlaying());
		hideAndShow();
		BufferedImage screen = Phone.screen();
		assertEquals("black card", 0, screen.getRGB(5, 5) & 0xFFFFFF);
		int light = 0;
		for (int x = 90; x < 150; x++) {
			for (int y = 160; y < 180; y++) {
				light += (screen.getRGB(x, y) & 0xFF) > 128 ? 1 : 0;
			}
		}
		assertTrue("按0键返回", light > 20);
		Phone.key(53);
		assertTrue("only 0 resumes", MenuTest.on("GameContext", "paused"));
		Phone.key(48);
		assertFalse(MenuTest.on("GameContext", "paused"));
		Phone.frames(3);
		assertTrue("the music as it was", MenuTest.musicPlaying());
	}

	@Test
	public void b_hiddenPlayOpensTheInGameMenu() {
		MenuTest.choose(0);
		Phone.waitScene(4, 20000);
		Phone.frames(5);
		assertTrue(MenuTest.musicPlaying());
		hideAndShow();
		assertTrue(MenuTest.on("GameContext", "pauseMenuOpen"));
		assertFalse(MenuTest.on("GameContext", "paused"));
		assertFalse(MenuTest.musicPlaying());
		Phone.key(53);
		Phone.frames(3);
		assertTrue("继续游戏 brings the music back", MenuTest.musicPlaying());
	}

	@Test
	public void c_moreGamesAsksThenOpensTheAddressAndExits() {
		MenuTest.toMainMenu();
		MenuTest.choose(3);
		assertTrue("更多游戏 asks", MenuTest.on("GameScreens", "confirmBrowserExit"));
		Phone.key(-7);
		assertFalse(MenuTest.on("GameScreens", "confirmBrowserExit"));
		// The address comes from the JAD's Glu-More-Games-URL, which the start does not set.
		Phone.set("GameContext", "moreGamesUrl", "http://games.example/more");
		MenuTest.choose(3);
		Phone.key(53);
		assertEquals(Collections.singletonList("http://games.example/more"), Phone.requests);
		assertFalse(MenuTest.on("GameContext", "running"));
		assertEquals(Boolean.TRUE, Phone.get(Phone.get("CMIDlet", "instance"), "destroyed"));
	}
}
