public final class GameFlags {
	/**
	 * Global toggles shared across the game; both start off. They are the debug switches
	 * MIG-Hero-Invincible (isPaused) and MIG-Hero-No-Collision (isMuted) that GameScreens.initGame
	 * reads.
	 */
	public static boolean isPaused = false;
	public static boolean isMuted  = false;
}
