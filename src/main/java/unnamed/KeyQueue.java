package unnamed;

/**
 * Key events from the canvas thread, read by the game thread. Key codes become the chars the game
 * reads: '\u0000' left soft key, '\u0001' right soft key, '\u0002' fire, '\u0003' left,
 * '\u0004' right, '\u0005' up, '\u0006' down, and '0'..'9', '*', '#' as themselves. Other keys
 * are dropped, and so are events that find the queue full.
 */
public final class KeyQueue {
    /** Chars for the key codes -1 (up) to -7 (right soft key). */
    private static final String SPECIAL = "\u0005\u0006\u0003\u0004\u0002\u0000\u0001";
    private final char[] chars = new char[32];
    private final byte[] kinds = new byte[32];
    private int head;
    private int count;
    /** True while events are waiting. */
    public volatile boolean hasKeys;
    /** Kind of the event poll returned last: 0 a press, 1 a release. */
    public int lastKind;

    public void keyPressed(int key) {
        add(key, 0);
    }

    public void keyReleased(int key) {
        add(key, 1);
    }

    private synchronized void add(int key, int kind) {
        char c;
        if (key < 0 && key >= -7) {
            c = SPECIAL.charAt(-key - 1);
        } else if (key >= '0' && key <= '9' || key == '*' || key == '#') {
            c = (char) key;
        } else {
            return;
        }
        if (count < chars.length) {
            int i = (head + count) % chars.length;
            chars[i] = c;
            kinds[i] = (byte) kind;
            count++;
            hasKeys = true;
        }
    }

    /** Takes the oldest event and sets lastKind to its kind. Only call it while hasKeys. */
    public synchronized char poll() {
        char c = chars[head];
        lastKind = kinds[head];
        head = (head + 1) % chars.length;
        count--;
        hasKeys = count > 0;
        return c;
    }

    public synchronized void clear() {
        count = 0;
        hasKeys = false;
    }
}
