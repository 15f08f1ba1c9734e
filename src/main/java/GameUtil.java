import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Static helpers shared by the whole game: random numbers, box geometry, text and panel drawing,
 * image and sound loading, operand decoding and the record-store array formats.
 * Boxes are short[4] {left, top, right, bottom}; facing codes are 0 left, 1 right, 2 up, 3 down.
 * Angles are degrees 0..359 measured from +x towards +y (screen y points down).
 */
public final class GameUtil {

	private static final Random random = new Random();

	/** sin(k / 2 degrees) * 16384 for k = 0..180. */
	private static final int[] SIN = new int[181];

	/** Marquee state of drawScrollingText. */
	private static String scrollText;
	private static int scrollPos;

	static {
		for (int k = 0; k <= 180; k++) {
			SIN[k] = (int) (Math.sin(Math.toRadians(k * 0.5)) * 16384 + 0.5);
		}
	}

	private GameUtil() {
	}

	// =====================   random numbers   =====================

	/** A number in [0, n); 0 when n is not positive. */
	public static int randomInt(int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/** A number in [a, b], both ends included. */
	public static int randomBetween(int a, int b) {
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		return a + randomInt(b - a + 1);
	}

	/** True pct times out of a hundred. */
	public static boolean chance(int pct) {
		return randomInt(100) < pct;
	}

	/** True num times out of den. */
	public static boolean chance(int num, int den) {
		return randomInt(den) < num;
	}

	/** A loot roll: monsters drop only once random drops (product 7) are bought. */
	public static boolean dropChance(int pct) {
		return GameContext.shopSoldOut && chance(pct);
	}

	// =====================   geometry   =====================

	public static boolean pointInRect(int px, int py, int l, int t, int r, int b) {
		return px >= l && px <= r && py >= t && py <= b;
	}

	public static boolean boxesOverlap(short[] a, short[] b) {
		if (a == null || b == null) {
			return false;
		}
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** True when both points lie in the same map tile. */
	public static boolean inSameTile(int ax, int ay, int bx, int by) {
		int tw = TileMap.tileWidth();
		int th = TileMap.tileHeight();
		if (tw <= 0 || th <= 0) {
			return ax == bx && ay == by;
		}
		return ax / tw == bx / tw && ay / th == by / th;
	}

	/** Shifts a box by (x, y) in place. */
	public static void translateBox(short[] box, int x, int y) {
		box[0] = (short) (box[0] + x);
		box[1] = (short) (box[1] + y);
		box[2] = (short) (box[2] + x);
		box[3] = (short) (box[3] + y);
	}

	/**
	 * Is (px, py) inside the box in front of (x, y) along facing dir, width wide across the
	 * facing (centred) and depth deep along it?
	 */
	public static boolean inFacingBox(int dir, int x, int y, int width, int depth, int px, int py) {
		int l, t;
		int w = width;
		int h = depth;
		switch (dir) {
		case 0:
			l = x - depth;
			t = y - (width >> 1);
			w = depth;
			h = width;
			break;
		case 1:
			l = x;
			t = y - (width >> 1);
			w = depth;
			h = width;
			break;
		case 2:
			l = x - (width >> 1);
			t = y - depth;
			break;
		default:
			l = x - (width >> 1);
			t = y;
			break;
		}
		return pointInRect(px, py, l, t, l + w, t + h);
	}

	/** Heading of (dx, dy) in degrees 0..359. */
	public static int angle(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// smallest half-degree k in 0..180 with tan(k/2) >= ay/ax; k/2 rounds to the nearest degree
		int lo = 0;
		int hi = 180;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			if (ax * SIN[mid] >= ay * SIN[180 - mid]) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		int d = lo >> 1;
		if (dx >= 0) {
			return dy >= 0 ? d : (360 - d) % 360;
		}
		return dy >= 0 ? 180 - d : 180 + d;
	}

	private static int sin(int deg) {
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 90) {
			return SIN[deg * 2];
		}
		if (deg <= 180) {
			return SIN[(180 - deg) * 2];
		}
		if (deg <= 270) {
			return -SIN[(deg - 180) * 2];
		}
		return -SIN[(360 - deg) * 2];
	}

	private static int scale(int magnitude, int s) {
		long v = (long) magnitude * s;
		return (int) (v >= 0 ? (v + 8192) >> 14 : -((-v + 8192) >> 14));
	}

	public static int deltaX(int magnitude, int angle) {
		return scale(magnitude, sin(angle + 90));
	}

	public static int deltaY(int magnitude, int angle) {
		return scale(magnitude, sin(angle));
	}

	/** Integer length of (dx, dy). */
	public static int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	// =====================   drawing   =====================

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color,
			int outlineColor) {
		if (s == null) {
			return;
		}
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Fills a rectangle with an ARGB colour, blending by its alpha. */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/**
	 * Draws text broken into lines inside rect {_, x, y, w, h}: '&' and '\n' end a line, and a line
	 * is broken before the character that would pass the width. The first line is at y + yOff.
	 * Returns the height of the whole text.
	 */
	public static int drawWrappedText(Graphics g, String text, int yOff, int[] rect, int anchor) {
		if (text == null || rect == null) {
			return 0;
		}
		Font f = g.getFont();
		int lineH = f.getHeight();
		int x = rect[1];
		int y = rect[2];
		int w = rect[3];
		int h = rect[4];
		int ax;
		int hAnchor;
		if ((anchor & Graphics.HCENTER) != 0) {
			ax = x + w / 2;
			hAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			ax = x + w;
			hAnchor = Graphics.RIGHT;
		} else {
			ax = x;
			hAnchor = Graphics.LEFT;
		}
		g.setClip(x, y, w, h);
		int lines = 0;
		int len = text.length();
		int start = 0;
		int lineW = 0;
		int i = 0;
		while (i <= len) {
			char c = i < len ? text.charAt(i) : '\n';
			if (c == '&' || c == '\n') {
				drawLine(g, text.substring(start, i), ax, y + yOff + lines * lineH, hAnchor, y, h, lineH);
				lines++;
				i++;
				start = i;
				lineW = 0;
				continue;
			}
			int cw = f.charWidth(c);
			if (lineW + cw > w && i > start) {
				drawLine(g, text.substring(start, i), ax, y + yOff + lines * lineH, hAnchor, y, h, lineH);
				lines++;
				start = i;
				lineW = 0;
				continue;
			}
			lineW += cw;
			i++;
		}
		g.setClip(0, 0, 240, 320);
		return lines * lineH;
	}

	private static void drawLine(Graphics g, String s, int x, int y, int hAnchor, int top, int h,
			int lineH) {
		if (y + lineH < top || y > top + h || s.length() == 0) {
			return;
		}
		g.drawString(s, x, y, hAnchor | Graphics.TOP);
	}

	/** Draws one line of text scrolling leftwards through the box (x, y, w, h). */
	public static void drawScrollingText(Graphics g, String s, int x, int y, int w, int h) {
		if (s == null) {
			return;
		}
		if (!s.equals(scrollText)) {
			scrollText = s;
			scrollPos = 0;
		}
		int textW = g.getFont().stringWidth(s);
		g.setClip(x, y, w, h);
		g.drawString(s, x - scrollPos, y, Graphics.TOP | Graphics.LEFT);
		if (x - scrollPos + textW + 20 < x + w) {
			g.drawString(s, x - scrollPos + textW + 20, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
		scrollPos += 2;
		if (scrollPos >= textW + 20) {
			scrollPos = 0;
		}
	}

	/**
	 * Fills rect {_, x, y, w, h} with a vertical blend from colorA at the top to colorB at the
	 * bottom; framed adds a one-pixel border in colorB.
	 */
	public static void drawPanel(Graphics g, int[] rect, int colorA, int colorB, boolean framed) {
		int x = rect[1];
		int y = rect[2];
		int w = rect[3];
		int h = rect[4];
		if (w <= 0 || h <= 0) {
			return;
		}
		int bands = h < 32 ? h : 32;
		for (int i = 0; i < bands; i++) {
			int r = getRed(colorA) + (getRed(colorB) - getRed(colorA)) * i / bands;
			int gr = getGreen(colorA) + (getGreen(colorB) - getGreen(colorA)) * i / bands;
			int b = getBlue(colorA) + (getBlue(colorB) - getBlue(colorA)) * i / bands;
			int y0 = y + h * i / bands;
			int y1 = y + h * (i + 1) / bands;
			g.setColor(r, gr, b);
			g.fillRect(x, y0, w, y1 - y0);
		}
		if (framed) {
			g.setColor(colorB);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** Integer.toString(v, radix) left-padded with pad to width characters. */
	public static String padNumber(int v, int radix, int width, char pad) {
		StringBuffer sb = new StringBuffer(Integer.toString(v, radix));
		while (sb.length() < width) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	public static int getRed(int rgb) {
		return (rgb >> 16) & 0xFF;
	}

	public static int getGreen(int rgb) {
		return (rgb >> 8) & 0xFF;
	}

	public static int getBlue(int rgb) {
		return rgb & 0xFF;
	}

	// =====================   images and sound   =====================

	/** Loads /bin/name.png; null when it is missing or broken. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/bin/" + name + ".png");
		} catch (Throwable e) {
			return null;
		}
	}

	/** A realized, prefetched player for /bin/file; null on any failure. */
	public static Player createPlayer(String file) {
		try {
			InputStream in = GameUtil.class.getResourceAsStream("/bin/" + file);
			if (in == null) {
				return null;
			}
			String type;
			String lower = file.toLowerCase();
			if (lower.endsWith(".mid") || lower.endsWith(".midi")) {
				type = "audio/midi";
			} else if (lower.endsWith(".amr")) {
				type = "audio/amr";
			} else if (lower.endsWith(".wav")) {
				type = "audio/x-wav";
			} else if (lower.endsWith(".mp3")) {
				type = "audio/mpeg";
			} else {
				type = "audio/basic";
			}
			Player p = Manager.createPlayer(in, type);
			if (p != null) {
				p.realize();
				p.prefetch();
			}
			return p;
		} catch (Throwable e) {
			return null;
		}
	}

	/** Starts the player once. */
	public static void play(Player p) {
		if (p == null) {
			return;
		}
		try {
			p.start();
		} catch (Throwable e) {
		}
	}

	/** Plays loops times (-1 for ever; 0 counts as 1). */
	public static void playLooped(Player p, int loops) {
		if (p == null) {
			return;
		}
		try {
			p.setLoopCount(loops == 0 ? 1 : loops);
			p.start();
		} catch (Throwable e) {
		}
	}

	public static void stopPlayer(Player p) {
		if (p == null) {
			return;
		}
		try {
			p.stop();
		} catch (Throwable e) {
		}
	}

	/** Plays a sound effect from its start, loops times. */
	public static void playSound(Player p, int loops) {
		if (p == null) {
			return;
		}
		try {
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			p.setMediaTime(0);
		} catch (Throwable e) {
		}
		playLooped(p, loops);
	}

	// =====================   bytes and record stores   =====================

	/** Reads len bytes at pos big-endian, sign-extended from the top byte. */
	public static int readInt(byte[] buf, int pos, int len) {
		int v = buf[pos];
		for (int i = 1; i < len; i++) {
			v = (v << 8) | (buf[pos + i] & 0xFF);
		}
		return v;
	}

	public static void writeShorts(short[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeShort(-1);
			return;
		}
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n < 0) {
			return null;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public static void writeInts(int[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	public static void writeIntMatrix(int[][] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			writeInts(a[i], out);
		}
	}

	public static int[][] readIntMatrix(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		int[][] a = new int[n][];
		for (int i = 0; i < n; i++) {
			a[i] = readInts(in);
		}
		return a;
	}

	public static void writeShortMatrix(short[][] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			writeShorts(a[i], out);
		}
	}

	public static short[][] readShortMatrix(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		short[][] a = new short[n][];
		for (int i = 0; i < n; i++) {
			a[i] = readShorts(in);
		}
		return a;
	}

	public static void swap(short[] a, int i, int j) {
		short t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
