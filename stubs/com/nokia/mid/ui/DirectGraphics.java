package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone supplied and no registry serves.
 * It draws the whole image through MIDP 2's Graphics.drawRegion, turning the Nokia manipulation
 * (a counter-clockwise rotation of 90, 180 or 270, then the flips 0x2000 horizontal and 0x4000
 * vertical) into the matching Sprite transform.
 */
public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	// Counter-clockwise turns are MIDP's clockwise ones the other way round; a horizontal flip after
	// the turn is the mirrored transform, and a vertical flip is a horizontal flip plus a half turn.
	private static int transform(int manipulation) {
		int turn = manipulation & 0x1FFF;
		boolean flipH = (manipulation & 0x2000) != 0;
		boolean flipV = (manipulation & 0x4000) != 0;
		if (flipV) {
			flipH = !flipH;
			turn = (turn + 180) % 360;
		}
		if (!flipH) {
			return turn == 90 ? Sprite.TRANS_ROT270 : turn == 180 ? Sprite.TRANS_ROT180
					: turn == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
		}
		return turn == 90 ? Sprite.TRANS_MIRROR_ROT90 : turn == 180 ? Sprite.TRANS_MIRROR_ROT180
				: turn == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR;
	}
}
