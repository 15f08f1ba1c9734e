/**
 * 输入处理器。
 *
 * 这个类对按键状态做三件事：
 * 1. 记录当前哪些键处于按住状态
 * 2. 识别哪些键是“刚按下”
 * 3. 识别哪些键在短时间内被连续按了两次
 */
public final class KeyInput {

    // 上一帧按住的键掩码，用来和当前状态做差分。
    private static int lastKeys;

    // 本帧新按下的键。
    private static int pressedKeys;

    // 当前被认定为“双击”的键。
    private static int tappedKeys;

    // 等待第二次按下以完成双击判定的键。
    private static int pendingKeys;

    // 双击窗口计时，单位是帧。
    private static int framesSincePress;

    // 按键队列为空时使用的键位快照。
    public static int currentKeys;

    // 容量为 6 的环形按键队列。
    private static int[] keyQueue = new int[6];
    /**
     * queueHead is the next slot pollQueue reads; the queue is empty when it equals queueTail.
     */
    private static int queueTail;
    private static int queueHead;

    /**
     * Because lastKeys is cleared too, a key still held at the next update counts as newly pressed
     * then.
     */
    public static final void reset() {
        // 重置所有键位状态，同时清空内部按键队列。
        lastKeys = 0;
        pressedKeys = 0;
        tappedKeys = 0;
        pendingKeys = 0;
        framesSincePress = 0;
        currentKeys = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    private static int pollQueue() {
        // 从队列中取出下一段输入键位；没有新数据时返回当前键位快照。
        if (queueTail == queueHead) {
            return currentKeys;
        }
        int key = keyQueue[queueHead];
        // Wraps at 6, so head 5 moves to 0.
        queueHead = (queueHead + 1) % 6;
        return key;
    }

    public static final void update() {
        // 每帧把新键位和上一帧做差分，得到“本帧刚按下”的按键集合。
        int key = pollQueue();
        // A bit counts as pressed only if it is set now and was clear last frame. For example,
        // last 0b0110 and now 0b0011 give 0b0001.
        pressedKeys = ~lastKeys & key;
        lastKeys = key;

        // 记录双击窗口计数。
        framesSincePress++;
        if (pressedKeys != 0) {
            // 有新按下的键：如果落在双击窗口内并且键位一致，就把这次输入判成双击。
            if (pendingKeys != 0 && framesSincePress < 6 && pendingKeys == pressedKeys) {
                tappedKeys = pressedKeys;
                pendingKeys = 0;
                return;
            }
            // 否则开启新的双击观察窗口。
            framesSincePress = 0;
            tappedKeys = 0;
            pendingKeys = pressedKeys;
            return;
        }

        // 本帧没有新按键时，双击结果只维持当前这一帧。
        if (tappedKeys != 0) {
            // This makes isTapped true for a single update only.
            tappedKeys = 0;
        }
    }

    public static final boolean isHeld(int mask) {
        // 查询某个键当前是否持续按住。
        if ((lastKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed() {
        // 查询本帧是否出现了任意新按键。
        if (pressedKeys == 0) {
            return false;
        }
        return true;
    }

    public static final boolean isTapped(int mask) {
        // 查询本帧是否把某个键识别成双击。
        if ((tappedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean matchesPressed(int mask) {
        // 判断给定键位是否在本帧刚按下；传 0 表示查询本帧是否没有新按键。
        if (mask == 0 && pressedKeys == 0) {
            return true;
        }
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int keyToMask(int key) {
        // 把 MIDP 的原始键值映射成内部统一的位掩码。
        return switch (key) {
            // Several raw codes share a mask: 56 and 2 both give 2, and 50 and 1 both give 1.
            // Unlisted codes give 0, which no non-zero mask test matches.
            case -1 -> 32768;
            case 50 -> 1;
            case 56, 2 -> 2;
            case 52, 3 -> 4;
            case 54, 4 -> 8;
            case 49 -> 32;
            case 53, 5 -> 16384;
            case 48 -> 16;
            case 51 -> 64;
            case 6 -> 4096;
            case 7 -> 8192;
            case 1 -> 1;
            case 35 -> 2048;
            case 55 -> 256;
            case 57 -> 512;
            case 42 -> 1024;
            default -> 0;
        };
    }

    public static final int toIndex(int key) {
        // 把几个特殊键值映射成小整数，其余键返回 0。
        return switch (key) {
            // Codes -5 to -7 map to 5 to 7, and 48 stays 48.
            case -7 -> 7;
            case -6 -> 6;
            case -5 -> 5;
            case 48 -> 48;
            default -> 0;
        };
    }
}
