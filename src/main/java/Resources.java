/*
 * The start-up step GameContext's constructor runs after loadConfig: loads the UI frame data and
 * images and the text table, which nothing else loads.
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
