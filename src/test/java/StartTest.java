import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: logo, the sound question, the intro lines, then the main menu. */
public class StartTest {

	@Test
	public void startReachesTheMainMenuThroughTheSoundQuestion() {
		Phone.start();
		assertEquals("the logo hands over to the intro", 1, Phone.waitScene(1, 10000));
		Phone.key(-6);
		assertEquals("the left soft key turns sound on", 1, Phone.num("GameContext", "musicOn"));
		Phone.key(53);
		assertEquals("any key skips to the main menu", 2, Phone.waitScene(2, 3000));
	}
}
