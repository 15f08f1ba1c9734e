/*
 * The start-up step GameContext's constructor runs after loadConfig: sets up the screens and the
 * UI frame data (initGame, which also loads the text table), loads the UI images and loads the
 * text table once more.
 */
public final class Resources {

	private Resources() {
	}

	public static void init() {
		try {
			GameScreens.initGame();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			GameScreens.loadUiImages();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			GameContext.loadTexts();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
