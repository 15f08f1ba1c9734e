/*
 * The start-up step GameContext's constructor runs after initState: loads the UI frame data and
 * images, the text table and the global configuration, which nothing else loads.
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
		try {
			GameContext.loadConfig();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
