public final class GameFlags {
	/**
	 * Global toggles shared across the game; both start off. They are the debug switches
	 * MIG-Hero-Invincible (heroInvincible) and MIG-Hero-No-Collision (heroNoCollision) that GameScreens.initGame
	 * reads.
	 */
	public static boolean heroInvincible = false;
	public static boolean heroNoCollision  = false;
}
