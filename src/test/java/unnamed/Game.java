/*
 * Runs the game's MIDlet headless in MicroEmulator and gives tests key presses and bounded waits
 * on the game's static state. The JUnit thread polls GameState statics while the game thread
 * changes them. Every wait therefore loops until a deadline and then asserts, so a stuck screen
 * fails the test instead of hanging it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** The game started as its MIDlet in MicroEmulator's headless mode (RMS in memory), and keys for it. */
final class Game {
    /**
     * Negative codes are the phone's arrow, fire and soft keys; KeyQueue maps -1 to -7 onto the
     * game's chars.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Game() {
    }

    /** Starts the MIDlet with the built JAD and waits for the main menu, answering the sound question. */
    static void start(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad,
                "com.lemonquest.GameFramework.GameMIDlet2010082712103646"});
        // State 3 asks about sound; the right soft key answers it, leaving sound off as MenuTest's
        // toggle test expects, and leads to the main menu, state 5.
        waitFor(3);
        press(RIGHT_SOFT);
        waitFor(5);
    }

    static void start() {
        start("target/racing.jad");
    }

    /** A key pressed and released, as the phone sends it. */
    static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameState.display.getCurrent();
            canvas().keyPressed(codes[i]);
            canvas().keyReleased(codes[i]);
            pause(60);
        }
    }

    static GameState canvas() {
        return (GameState) GameState.display.getCurrent();
    }

    /** Waits, with a bound, until the game shows the state. */
    static void waitFor(int state) {
        until(() -> GameState.state == state, 20000);
        assertEquals(state, GameState.state);
    }

    static void until(BooleanSupplier condition) {
        until(condition, 20000);
    }

    /** Waits until the condition holds, at most ms; fails the test if it never does. */
    static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; the assert checks once more, so a condition met right at the deadline
        // still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
