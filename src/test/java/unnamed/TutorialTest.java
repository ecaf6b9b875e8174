/*
 * Plays the tutorial by pressing keys through Game and waiting, each wait with a timeout, on
 * GameState conditions. At each step it checks which text objects the renderer shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.junit.Test;

/** Job 5: the tutorial's four opening messages over the race, then the first sign's message. */
public class TutorialTest {
    @Test
    public void openingMessagesThenSignMessage() {
        Game.start();
        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.DOWN, Game.DOWN);
        // Waiting for focusIndex 2 keeps FIRE from being pressed before both DOWN presses have
        // taken effect.
        Game.until(() -> ScreenRenderer.focusIndex == 2, 2000);
        Game.press(Game.FIRE);          // tutorial
        for (int i = 0; i < 4; i++) {
            final int shown = i + 1;
            // Each FIRE press dismisses one message, and the next must appear with stagesDone one
            // higher.
            Game.until(() -> GameState.state == 12 && GameState.stagesDone == shown, 20000);
            assertEquals(2, GameState.mode);
            assertEquals(8, GameState.previousState);
            assertSame(GameState.texts[52], ScreenRenderer.title);
            // assertSame: the renderer must show the very string objects from GameState.texts, not
            // copies.
            assertSame(GameState.texts[151 + i], ScreenRenderer.lastMessage);
            Game.press(Game.FIRE);
        }
        Game.waitFor(8);
        // Waits until 1500 ms before the countdown ends.
        Game.until(() -> GameState.now > GameState.countdownStart + GameState.countdownLen - 1500, 10000);
        assertEquals(4, GameState.stagesDone);  // no sign passed before the car moves
        Game.press(Game.UP);
        Game.until(() -> GameState.state == 12, 20000);  // the sign at 200 px
        assertEquals(5, GameState.stagesDone);
        assertSame(GameState.texts[155], ScreenRenderer.lastMessage);
        Game.press(Game.FIRE);
        Game.waitFor(8);
    }
}
