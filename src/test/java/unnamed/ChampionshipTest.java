/*
 * Drives one championship round through the running emulator. It opens a new championship and
 * forces the player into second place by seeding the fastest rival's time. After the race it
 * checks the stored time, the placement points and the order of the standings. It then saves,
 * leaves and checks that continue resumes at the next round with the points kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 4: a championship round from the start to the result and standings, then "continue". */
public class ChampionshipTest {
    @Test
    public void roundScoresAndContinueResumesAtNextRound() {
        Game.start();
        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.FIRE);          // championship
        Game.waitFor(40);
        assertArrayEquals(new String[] {GameState.texts[16]}, ScreenRenderer.menuItems);
        Game.press(Game.FIRE);          // new championship
        Game.waitFor(26);
        Game.press(Game.FIRE);          // first difficulty
        Game.waitFor(17);
        Game.press(Game.FIRE);          // first car
        Game.waitFor(45);
        Game.press(Game.FIRE);          // round 1
        Game.waitFor(43);
        Game.press(Game.FIRE);
        Game.waitFor(15);
        Game.press(Game.FIRE);          // tyres and gearbox as they are
        Game.waitFor(8);
        assertEquals(1, GameState.mode);
        assertEquals(0, points());
        int wins = GameState.winsA;
        GameState.roundStats[1][1] = 1;     // the fastest rival beats any finish, as after a slow drive

        // Waits until 1.5 s before the countdown ends, then raises the throttle three times.
        Game.until(() -> GameState.now > GameState.countdownStart + GameState.countdownLen - 1500, 10000);
        Game.press(Game.UP, Game.UP, Game.UP);
        Game.until(() -> GameState.state == 20, 40000);     // finished: the race result
        Game.press(Game.FIRE);
        Game.waitFor(46);
        // The player's row is the first whose column 0 is zero; its column 1 must equal the clock
        // at the result, and being second it sits at index 1.
        int time = GameState.tick, place = 0;
        while (GameState.roundStats[place][0] != 0) {
            place++;
        }
        assertEquals(time, GameState.roundStats[place][1]);
        assertEquals(1, place);
        assertEquals("second place is no win", wins, GameState.winsA);
        int row = 0;
        while (GameState.totals[row][0] != 0) {
            row++;
        }
        assertEquals(time, GameState.totals[row][1]);
        assertEquals(GameState.multipliers[place], GameState.totals[row][2]);
        // The round hands out 5+3+2+2+1 = 13 points in all over the totals rows, and the loop
        // below checks that column 2 never rises down the table.
        assertEquals(5 + 3 + 2 + 2 + 1, points());
        for (int i = 1; i < 15; i++) {
            assertTrue(GameState.totals[i - 1][2] >= GameState.totals[i][2]);
        }

        Game.press(Game.FIRE);
        Game.waitFor(47);               // standings
        Game.press(Game.FIRE);
        Game.waitFor(45);               // round 2 offered
        assertEquals(1, GameState.roundIndex);
        // From the round 2 offer the right soft key leads to the choice that fire confirms as save
        // and leave.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(25);
        Game.press(Game.FIRE);          // save and leave
        Game.waitFor(5);

        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.FIRE);
        Game.waitFor(40);
        // A saved championship adds the continue row, texts[15], after new championship.
        assertArrayEquals(new String[] {GameState.texts[16], GameState.texts[15]}, ScreenRenderer.menuItems);
        Game.press(Game.DOWN);
        Game.until(() -> ScreenRenderer.focusIndex == 1, 2000);
        Game.press(Game.FIRE);          // continue
        Game.waitFor(45);
        // Continue lands on slot 1, the second round's circuit, with the 13 points restored.
        assertEquals(1, GameState.slot);
        assertEquals(5 + 3 + 2 + 2 + 1, points());
    }

    private static int points() {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += GameState.totals[i][2];
        }
        return sum;
    }
}
