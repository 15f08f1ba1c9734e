import javax.microedition.lcdui.Font;

/*
 * The fonts the game draws with, fixed when the class loads (GameContext's font table reads the
 * three sizes in its own static initialiser).
 */
public final class FontSet {

	/** Dialog and menu sizes. */
	public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Default font set on every paint. */
	public static final Font font = medium;
	/** Intro and loading-screen text. */
	public static final Font mainFont = medium;
	/** Level name on the loading screen. */
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** Every GameScreens menu. */
	public static final Font menuFont = medium;

	/** Row pitch of menus and dialog lines; taller than any dialog font. */
	public static final int lineHeight = Math.max(large.getHeight(), font.getHeight()) + 2;
	/** Width of one CJK character of the menu font. */
	public static final int charWidth = menuFont.charWidth('\u56fd');

	private FontSet() {
	}
}
