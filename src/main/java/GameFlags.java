public final class GameFlags {
	/**
	 * Global toggles shared across the game; both start off.
	 */
	public static boolean isPaused = false;
	public static boolean isMuted  = false;
}
