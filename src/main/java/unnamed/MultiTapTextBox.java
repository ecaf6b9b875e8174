package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One-line text entry with phone-style multi-tap. A digit key adds the first char of its key
 * string; the same key again within TAP_TIME ms (GameState.now) swaps that char for the next one
 * of the string. Another key, or a longer pause, moves on to a new char. Left ('\u0003') deletes
 * the last char.
 */
public final class MultiTapTextBox {
    private static final int TAP_TIME = 1000;
    private final BitmapFont font;
    private final int maxLength;
    private final int height;
    private String[] keyTable = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private StringBuffer text = new StringBuffer();
    private int back;
    private int fore;
    /** Key of the char that a repeated press changes, or 0 when the next press adds a char. */
    private char tapKey;
    private int tapIndex;
    private long tapTime;
    /** Box width: maxLength chars as wide as 'W', plus a margin of 4 on each side. */
    public int width;

    public MultiTapTextBox(BitmapFont font, int maxLength) {
        this.font = font;
        this.maxLength = maxLength;
        width = maxLength * (font.textWidth(new char[] {'W'}) + font.letterSpacing) + 8;
        height = font.ascent + 8;
    }

    /** back fills the box, fore draws its border. */
    public void setColors(int back, int fore) {
        this.back = back;
        this.fore = fore;
    }

    public void setText(String s) {
        text = new StringBuffer(s);
        tapKey = 0;
    }

    public String getText() {
        return text.toString();
    }

    /** The strings of keys '0' to '9'. */
    public void setKeyTable(String... table) {
        keyTable = table;
    }

    public void pressKey(char key) {
        int len = text.length();
        if (key == '\u0003') {
            if (len > 0) {
                text.setLength(len - 1);
            }
            tapKey = 0;
        } else if (key < '0' || key > '9') {
            tapKey = 0;
        } else {
            String chars = keyTable[key - '0'];
            if (key == tapKey && GameState.now - tapTime < TAP_TIME && chars.length() > 1) {
                tapIndex = (tapIndex + 1) % chars.length();
                text.setCharAt(len - 1, chars.charAt(tapIndex));
            } else if (len < maxLength) {
                tapIndex = 0;
                text.append(chars.charAt(0));
            } else {
                key = 0;
            }
            tapKey = key;
            tapTime = GameState.now;
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setClip(x, y, width, height);
        g.setColor(back);
        g.fillRect(x, y, width, height);
        g.setColor(fore);
        g.drawRect(x, y, width - 1, height - 1);
        font.drawText(g, text.toString().toCharArray(), x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
    }
}
