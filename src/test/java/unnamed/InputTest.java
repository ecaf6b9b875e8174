package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class InputTest {
    @Test
    public void keyQueueKeepsOrderAndKinds() {
        KeyQueue keys = new KeyQueue();
        keys.keyPressed(-6);
        keys.keyPressed(-1);
        keys.keyReleased(-1);
        keys.keyPressed(-99); // no game key: dropped
        keys.keyPressed('#');

        StringBuffer seen = new StringBuffer();
        while (keys.hasKeys) {
            char c = keys.poll();
            seen.append(c).append(keys.lastKind == 0 ? '+' : '-');
        }
        assertEquals("\u0000+\u0005+\u0005-#+", seen.toString());

        keys.keyPressed('5');
        keys.clear();
        assertFalse(keys.hasKeys);
    }

    /** A font with one glyph, 'W', and no image: enough to measure the box. */
    private static MultiTapTextBox box(int maxLength) {
        byte[] font = {0, 1, 0, 0, 5, 8, 0, 0, 8, 1, 2, 4, 1, 0, 'W', 1, 0};
        return new MultiTapTextBox(new BitmapFont(new DataInputStream(new ByteArrayInputStream(font)), null), maxLength);
    }

    @Test
    public void multiTapCyclesWithinTheTimeAndMovesOnAfterAPauseOrAnotherKey() {
        MultiTapTextBox box = box(6);
        GameState.now = 10000;
        box.pressKey('2');
        GameState.now += 500;
        box.pressKey('2');
        assertEquals("B", box.getText());

        GameState.now += 1500;
        box.pressKey('2');
        box.pressKey('3');
        box.pressKey('#');
        box.pressKey('3');
        assertEquals("BADD", box.getText());

        box.pressKey('\u0003');
        assertEquals("BAD", box.getText());
    }

    @Test
    public void keyTableAndMaxLength() {
        MultiTapTextBox box = box(3);
        box.setKeyTable("0+", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        box.setText("");
        box.pressKey('1');
        box.pressKey('1');
        box.pressKey('0');
        box.pressKey('0');
        assertEquals("11+", box.getText());
        box.pressKey('9');
        assertEquals("11+", box.getText());
    }
}
