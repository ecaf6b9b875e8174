/*
 * Passes if Game.start() returns without throwing.
 */
package unnamed;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesMainMenu() {
        Game.start();
    }
}
