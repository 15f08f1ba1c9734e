import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current level, and the drawing of the world in depth order.
 *
 * /bin/map.bin holds, for L levels (the count set by setLevelCount):
 * byte map[L] (the map each level uses), byte M (map count), int offset[M+1] (bytes from the
 * end of this table), then M maps, each: byte tile width, byte tile height, short columns,
 * short rows, byte tile set (image /bin/tiles<n>.png, tiles left to right, top to bottom),
 * then four layers of columns*rows bytes, row by row: ground tiles, objects (-1 = none),
 * upper tiles (-1 = none), terrain flags (1 = blocked, 4 = water).
 *
 * Cell layers: 0 ground, 1 objects (stamps -2..-122 from GameContext.rebuildDepthBuckets), 2 upper,
 * 3 projectile marks (0 = none, -127 + pool slot), 4 terrain flags.
 */
public final class TileMap {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private static final int LAYER_COUNT = 5;

    /** Entries per depth bucket; bucket k holds the units stamped -k-2 on layer 1. */
    public static byte[] bucketSizes = new byte[121];
    public static short[] buckets = new short[605];
    /** Layer-1 cells stamped in the last pass, restored to -1 before the next one. */
    public static int[] markedCells = new int[121];
    public static int markCount;
    /** Tile animation tick, advanced once per draw. */
    public static int counter;

    private static int levelCount;
    private static byte[] levelMaps;
    private static int[] mapOffsets;

    private static int loadedLevel = -1;
    private static int loadedMap = -1;
    private static int currentLevel = -1;
    private static int tileW = 16;
    private static int tileH = 16;
    private static int cols;
    private static int rows;
    private static byte[][] layers;

    private static int tileSetId = -1;
    private static Image tileSet;
    private static int tileSetCols;

    /** Background cache of the ground layer, starting at tile (cacheCol, cacheRow). */
    private static Image cache;
    private static int cacheCol;
    private static int cacheRow;
    private static boolean cacheDirty = true;

    public static void setLevelCount(int n) {
        levelCount = n;
        levelMaps = null;
        mapOffsets = null;
    }

    /** Reads the level-to-map table and the map offsets once. */
    private static DataInputStream openMaps() throws java.io.IOException {
        InputStream in = TileMap.class.getResourceAsStream("/bin/map.bin");
        if (in == null) {
            throw new java.io.IOException("/bin/map.bin missing");
        }
        DataInputStream dis = new DataInputStream(in);
        byte[] maps = new byte[levelCount];
        dis.readFully(maps);
        int[] offsets = new int[(dis.readByte() & 0xff) + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = dis.readInt();
        }
        levelMaps = maps;
        mapOffsets = offsets;
        return dis;
    }

    /** Loads the map of the level, fresh from the file, so script edits start from the original. */
    public static void loadLevel(int level) {
        DataInputStream dis = null;
        try {
            dis = openMaps();
            int map = levelMaps[level];
            skipFully(dis, mapOffsets[map]);
            tileW = dis.readByte() & 0xff;
            tileH = dis.readByte() & 0xff;
            cols = dis.readShort();
            rows = dis.readShort();
            int set = dis.readByte();
            int n = cols * rows;
            layers = new byte[LAYER_COUNT][];
            for (int i = 0; i < LAYER_COUNT; i++) {
                layers[i] = new byte[n];
                if (i != 3) {
                    // Layer 3 is runtime only; the file's fourth layer is the flags (layer 4).
                    dis.readFully(layers[i]);
                }
            }
            if (set != tileSetId || tileSet == null) {
                tileSet = null;
                tileSetId = set;
                try {
                    tileSet = Image.createImage("/bin/tiles" + set + ".png");
                    tileSetCols = tileSet.getWidth() / tileW;
                } catch (Exception e) {
                    System.out.println("TileMap: no tile set " + set);
                }
            }
            loadedLevel = level;
            loadedMap = map;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
        cacheDirty = true;
    }

    private static void skipFully(DataInputStream dis, int n) throws java.io.IOException {
        while (n > 0) {
            int k = (int) dis.skip(n);
            if (k <= 0) {
                dis.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    /** Frees the previous level's map; its tile set stays when newLevel uses the same map. */
    public static void releaseLevel(int newLevel) {
        if (levelMaps == null || newLevel < 0 || newLevel >= levelMaps.length
                || levelMaps[newLevel] != loadedMap) {
            tileSet = null;
            tileSetId = -1;
        }
        layers = null;
        cache = null;
        loadedLevel = -1;
        loadedMap = -1;
        currentLevel = -1;
        markCount = 0;
    }

    /** Makes the loaded level current; -1 leaves no map (back to the menu) and frees it. */
    public static void enterLevel(int level) {
        if (level < 0) {
            releaseLevel(-1);
            return;
        }
        if (level != loadedLevel || layers == null) {
            loadLevel(level);
        }
        currentLevel = level;
        markCount = 0;
        for (int i = bucketSizes.length - 1; i >= 0; i--) {
            bucketSizes[i] = 0;
        }
        if (layers != null) {
            byte[] marks = layers[3];
            for (int i = marks.length - 1; i >= 0; i--) {
                marks[i] = 0;
            }
        }
        counter = 0;
        cacheDirty = true;
    }

    public static void close() {
        releaseLevel(-1);
        levelMaps = null;
        mapOffsets = null;
    }

    public static int tileWidth() {
        return tileW;
    }

    public static int tileHeight() {
        return tileH;
    }

    public static int mapWidth() {
        return cols * tileW;
    }

    public static int mapHeight() {
        return rows * tileH;
    }

    /** Index of the cell under pixel (x, y), or -1 outside the map. */
    private static int cellAt(int x, int y) {
        if (layers == null || x < 0 || y < 0) {
            return -1;
        }
        int c = x / tileW;
        int r = y / tileH;
        if (c >= cols || r >= rows) {
            return -1;
        }
        return r * cols + c;
    }

    public static byte getCell(byte layer, int x, int y) {
        int i = cellAt(x, y);
        return i < 0 ? 0 : layers[layer][i];
    }

    /** Terrain flags at pixel (x, y): 0 free, 1 blocked (also any object), 4 water. */
    public static int flagsAt(int x, int y) {
        int i = cellAt(x, y);
        if (i < 0) {
            return 1;
        }
        return layers[4][i] | (layers[1][i] >= 0 ? 1 : 0);
    }

    public static int markCell(byte layer, int x, int y, byte v) {
        int i = cellAt(x, y);
        if (i >= 0) {
            layers[layer][i] = v;
        }
        return i;
    }

    public static void restoreCell(byte layer, int cellIndex, byte v) {
        if (layers != null && cellIndex >= 0 && cellIndex < layers[layer].length) {
            layers[layer][cellIndex] = v;
        }
    }

    /** Script edit in tile coordinates; returns the cell index, or -1 when nothing changed. */
    public static int setTile(byte layer, int col, int row, byte v) {
        if (layers == null || layer < 0 || layer >= LAYER_COUNT || col < 0 || row < 0
                || col >= cols || row >= rows) {
            return -1;
        }
        int i = row * cols + col;
        if (layers[layer][i] == v) {
            return -1;
        }
        layers[layer][i] = v;
        if (layer == 0) {
            cacheDirty = true;
        }
        return i;
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** Moves the view; the ground cache is redrawn when its first tile changes or on force. */
    public static void scroll(int camX, int camY, boolean force) {
        if (layers == null) {
            return;
        }
        int c = floorDiv(camX, tileW);
        int r = floorDiv(camY, tileH);
        if (cache == null) {
            cache = Image.createImage((SCREEN_WIDTH / tileW + 2) * tileW, (SCREEN_HEIGHT / tileH + 2) * tileH);
            force = true;
        }
        if (!force && !cacheDirty && c == cacheCol && r == cacheRow) {
            return;
        }
        cacheCol = c;
        cacheRow = r;
        cacheDirty = false;
        Graphics cg = cache.getGraphics();
        cg.setColor(0);
        cg.fillRect(0, 0, cache.getWidth(), cache.getHeight());
        int w = cache.getWidth() / tileW;
        int h = cache.getHeight() / tileH;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int col = c + x;
                int row = r + y;
                if (col >= 0 && row >= 0 && col < cols && row < rows) {
                    drawTile(cg, layers[0][row * cols + col], x * tileW, y * tileH);
                }
            }
        }
    }

    private static void drawTile(Graphics g, int tile, int x, int y) {
        if (tile < 0 || tileSet == null || tileSetCols <= 0) {
            return;
        }
        g.drawRegion(tileSet, tile % tileSetCols * tileW, tile / tileSetCols * tileH, tileW, tileH,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the ground, then walks the cells row by row, drawing object tiles, the actors of each
     * cell's depth bucket (in bucket order) and the projectile marked there; the upper layer last.
     */
    public static void draw(Graphics g, int camX, int camY) {
        if (layers == null || currentLevel < 0) {
            return;
        }
        counter++;
        scroll(camX, camY, false);
        g.drawImage(cache, cacheCol * tileW - camX, cacheRow * tileH - camY, Graphics.TOP | Graphics.LEFT);

        // Two extra tiles on each side catch sprites standing just outside the view.
        int c0 = Math.max(0, floorDiv(camX, tileW) - 2);
        int r0 = Math.max(0, floorDiv(camY, tileH) - 2);
        int c1 = Math.min(cols - 1, (camX + SCREEN_WIDTH) / tileW + 2);
        int r1 = Math.min(rows - 1, (camY + SCREEN_HEIGHT) / tileH + 2);
        byte[] objects = layers[1];
        byte[] marks = layers[3];
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int i = r * cols + c;
                int v = objects[i];
                if (v >= 0) {
                    drawTile(g, v, c * tileW - camX, r * tileH - camY);
                } else if (v <= -2 && v >= -122) {
                    int k = -v - 2;
                    for (int e = k * 5; e < k * 5 + bucketSizes[k]; e++) {
                        int id = buckets[e];
                        Actor a = id < 120 ? GameContext.sceneActors[GameContext.visibleIds[id]]
                                : GameContext.characterSlots[id - 120];
                        if (a != null) {
                            a.draw(g, a.attributes[8] - camX, a.attributes[9] - camY);
                        }
                    }
                }
                int m = marks[i];
                if (m >= -127 && m <= -88) {
                    Sprite s = Sprite.pool[m + 127];
                    if (s.attributes[0] >= 0) {
                        s.draw(g, s.attributes[6] - camX, s.attributes[7] - camY);
                    }
                }
            }
        }
        byte[] upper = layers[2];
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                drawTile(g, upper[r * cols + c], c * tileW - camX, r * tileH - camY);
            }
        }
    }
}
