import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: one slot of /bin/animation.bin.
 *
 * Slot layout (big-endian):
 * int png length, png bytes (0 = no image);
 * short F images, F x {short sx, sy, w, h, ax, ay} (region in the png and its anchor point);
 * byte K box kinds, F x K x {short x1, y1, x2, y2} (relative to the anchor);
 * short A actions, A x {byte n frames, n x {short info0, short info1}}.
 * info0: bits 0-9 image, bits 10-14 duration in ticks; info1: bits 0-7 signed step, bits 8-15 kind.
 */
public final class Sprite2 {
    /** Number of actions. */
    public int actionCount;
    /** Frames per action. */
    public byte[] frameCounts;
    /** Index into frameInfo of each action's first frame. */
    public short[] actionStarts;
    /** Two entries per frame, see the class comment. */
    public short[] frameInfo;

    private Image image;
    private short[] regions;
    private int boxKinds;
    private short[] boxes;

    public static Sprite2 load(DataInputStream in) throws IOException {
        Sprite2 s = new Sprite2();
        int len = in.readInt();
        if (len > 0) {
            byte[] png = new byte[len];
            in.readFully(png);
            try {
                s.image = Image.createImage(png, 0, len);
            } catch (Exception e) {
                System.out.println("Sprite2: bad image");
            }
        }
        int images = in.readShort();
        s.regions = new short[images * 6];
        for (int i = 0; i < s.regions.length; i++) {
            s.regions[i] = in.readShort();
        }
        s.boxKinds = in.readByte();
        s.boxes = new short[images * s.boxKinds * 4];
        for (int i = 0; i < s.boxes.length; i++) {
            s.boxes[i] = in.readShort();
        }
        s.actionCount = in.readShort();
        s.frameCounts = new byte[s.actionCount];
        s.actionStarts = new short[s.actionCount];
        short[] info = new short[64];
        int used = 0;
        for (int a = 0; a < s.actionCount; a++) {
            int n = in.readByte();
            s.frameCounts[a] = (byte) n;
            s.actionStarts[a] = (short) used;
            if (used + n * 2 > info.length) {
                short[] grown = new short[Math.max(info.length * 2, used + n * 2)];
                System.arraycopy(info, 0, grown, 0, used);
                info = grown;
            }
            for (int f = 0; f < n * 2; f++) {
                info[used++] = in.readShort();
            }
        }
        s.frameInfo = new short[used];
        System.arraycopy(info, 0, s.frameInfo, 0, used);
        return s;
    }

    public void release() {
        image = null;
    }

    /** Index into frameInfo of the frame, or -1 when the action or frame does not exist. */
    private int infoIndex(int action, int frame) {
        if (action < 0 || action >= actionCount || frame < 0 || frame >= frameCounts[action]) {
            return -1;
        }
        return actionStarts[action] + (frame << 1);
    }

    /**
     * Advances animState = {frame, tick} by one tick. After the last tick of the last frame it wraps
     * to {0, 0}, which callers read as finished.
     */
    public void advance(int action, short[] state) {
        int i = infoIndex(action, state[0]);
        if (i < 0) {
            state[0] = 0;
            state[1] = 0;
            return;
        }
        int duration = frameInfo[i] >> 10 & 0x1f;
        state[1]++;
        if (state[1] >= duration) {
            state[1] = 0;
            state[0]++;
            if (state[0] >= frameCounts[action]) {
                state[0] = 0;
            }
        }
    }

    /** Draws the frame with its anchor at screen (x, y), mirrored when flipH is set. */
    public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flipH) {
        int i = infoIndex(action, frame);
        if (i < 0 || image == null) {
            return;
        }
        int r = (frameInfo[i] & 0x3ff) * 6;
        if (r >= regions.length) {
            return;
        }
        int w = regions[r + 2];
        int h = regions[r + 3];
        int left = flipH ? x - (w - regions[r + 4]) : x - regions[r + 4];
        g.drawRegion(image, regions[r], regions[r + 1], w, h,
                flipH ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                        : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                left, y - regions[r + 5], Graphics.TOP | Graphics.LEFT);
    }

    /** A fresh copy of the frame's box of that kind {x1, y1, x2, y2}, or null. */
    public short[] getBox(int kind, int action, int frame) {
        int i = infoIndex(action, frame);
        if (i < 0 || kind < 0 || kind >= boxKinds) {
            return null;
        }
        int b = ((frameInfo[i] & 0x3ff) * boxKinds + kind) * 4;
        if (b + 4 > boxes.length) {
            return null;
        }
        short[] box = new short[4];
        System.arraycopy(boxes, b, box, 0, 4);
        return box;
    }

    /** The frame's own movement step. */
    public int getStep(int action, int frame) {
        int i = infoIndex(action, frame);
        return i < 0 ? 0 : (byte) frameInfo[i + 1];
    }

    /** The frame's kind tag; 2 marks a frame where a counter-attack may start. */
    public int getKind(int action, int frame) {
        int i = infoIndex(action, frame);
        return i < 0 ? 0 : frameInfo[i + 1] >> 8 & 0xff;
    }
}
