/*
 * Runs KeyInput the way the canvas feeds it: press and release set or clear the mask bits of a key
 * in currentKeys, and each update() is one frame, after which matchesPressed, isHeld and isTapped
 * describe that frame. reset() runs before each case, so no bits carry over from one case to the
 * next.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Key input as the canvas feeds it: raw key codes become masks, read frame by frame. */
public class KeyInputTest {

	@Before
	public void clear() {
		KeyInput.reset();
	}

	private static void press(int key) {
		// Negative game codes go in as their absolute value, so -1 reaches keyToMask as 1.
		KeyInput.currentKeys |= KeyInput.keyToMask(Math.abs(key));
	}

	private static void release(int key) {
		KeyInput.currentKeys &= ~KeyInput.keyToMask(Math.abs(key));
	}

	@Test
	public void aKeyIsNewOnlyOnTheFrameItGoesDown() {
		press(53);
		KeyInput.update();
		assertTrue(KeyInput.matchesPressed(16384));
		assertTrue(KeyInput.isHeld(16384));
		KeyInput.update();
		assertFalse(KeyInput.matchesPressed(16384));
		assertTrue(KeyInput.isHeld(16384));
		release(53);
		KeyInput.update();
		assertFalse(KeyInput.isHeld(16384));
		// matchesPressed(0) holds on a frame with no newly pressed key.
		assertTrue("no new key this frame", KeyInput.matchesPressed(0));
	}

	@Test
	public void keypadDigitAndGameKeyShareOneMask() {
		press(-1);
		KeyInput.update();
		assertTrue(KeyInput.matchesPressed(1));
		release(-1);
		KeyInput.update();
		press(50);
		KeyInput.update();
		assertTrue(KeyInput.matchesPressed(1));
		assertFalse(KeyInput.matchesPressed(2));
	}

	@Test
	public void secondPressWithinSixFramesIsADoubleTap() {
		press(54);
		KeyInput.update();
		release(54);
		KeyInput.update();
		press(54);
		KeyInput.update();
		assertTrue(KeyInput.isTapped(8));
		KeyInput.update();
		assertFalse("a tap lasts one frame", KeyInput.isTapped(8));
	}

	@Test
	public void slowSecondPressIsNoDoubleTap() {
		press(54);
		KeyInput.update();
		release(54);
		// Six frames pass before the second press, which lands on the eighth frame: outside the
		// window, unlike frame 3 in the case above.
		for (int i = 0; i < 6; i++) {
			KeyInput.update();
		}
		press(54);
		KeyInput.update();
		assertFalse(KeyInput.isTapped(8));
	}
}
