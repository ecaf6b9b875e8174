/*
 * Plays races on the first circuit through the running emulator. They cover a time trial that
 * saves a best time and its moves, a ghost race that replays those moves, the pause menu, running
 * out of time, and a jump followed by refuelling. The tests run in name order on one game, each
 * starting at the main menu through startRace and returning through quitRace or
 * backFromCircuitChoice. Car x positions are fixed point with 10 fraction bits, so pixels are
 * shifted by 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race jobs on the first circuit (tools/Levels.java: a straight road, a checkpoint at 400 px,
 * a ramp at 850 px, the finish at 1040 px). Each test starts and ends at the main menu; the names
 * keep the time trial first, as the ghost race replays the best time it stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void a_timeTrialStoresTheBestTime() throws Exception {
        startRace(1, false);   // Expert
        // On Expert the clock starts at costTableB[0][0].
        assertEquals(GameState.costTableB[0][0], GameState.timeRemaining);
        drive();
        Game.waitFor(20);
        int time = GameState.tick;
        Game.press(Game.FIRE);
        // State 62 follows a new best time, and the right soft key there leads back to the circuit
        // choice, state 16.
        Game.waitFor(62);   // a new best, offered to the online ranking
        assertEquals(time, GameState.bestTimes[0]);
        String saved = ResourceUtil.openRecordStream("DANI").readUTF();
        // The saved record starts with circuit 0's best time, before its first '#'.
        assertEquals(time, Integer.parseInt(saved.substring(0, saved.indexOf('#'))));
        assertNotNull(ResourceUtil.openRecordStream("DANI_CIRCUIT0"));   // the run's moves
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(16);
        backFromCircuitChoice();
    }

    @Test
    public void b_ghostReplaysTheStoredMoves() {
        startRace(0, true);
        // The ghost drives as rivalCar; 200 << 10 is 200 px in fixed point.
        RaceCar ghost = GameState.rivalCar;
        int startX = ghost.posX;
        // the player stays still; the ghost raises its throttle twice, as the best run did
        Game.until(() -> GameState.ghostMoveIndex == 2 && ghost.throttle == 2);
        Game.until(() -> ghost.posX > startX + (200 << 10));
        // The player pressed no key, so only the ghost moved.
        assertEquals(0, GameState.playerCar.speed);
        quitRace();
    }

    @Test
    public void c_pauseMenu() {
        startRace(0, false);
        RaceCar car = GameState.playerCar;
        int startX = car.posX;
        drive();
        Game.until(() -> car.speed > 1000);

        pause(0);   // continue
        Game.waitFor(8);
        // The clock moving on after continue shows that the race resumed.
        short tick = GameState.tick;
        Game.until(() -> GameState.tick > tick);

        pause(1);   // back to the last checkpoint: the car stops there
        Game.waitFor(8);
        // Back at the checkpoint the car is marked crashed, with no throttle and no speed.
        Game.until(() -> car.crashed && car.throttle == 0 && car.speed == 0);

        pause(3);   // options, then their "back" row
        Game.waitFor(19);
        // In the options list two downs reach its back row, which returns to the pause menu, state
        // 18.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(18);

        pick(2);    // restart, confirmed: a new car on the start line, the clock at 0
        Game.waitFor(28);
        Game.press(Game.FIRE);
        Game.waitFor(8);
        assertNotSame(car, GameState.playerCar);
        // The new car starts at the first car's x.
        assertEquals(startX, GameState.playerCar.posX);
        assertEquals(0, GameState.tick);
        quitRace();
    }

    @Test
    public void d_timeRunsOut() {
        startRace(0, false);
        GameState.timeRemaining = 20;   // set in the countdown, before the clock runs
        // State 27 is the time-out screen, titled texts[80].
        Game.waitFor(27);
        assertEquals(GameState.texts[80], ScreenRenderer.title);
        int best = GameState.bestTimes[0];
        Game.press(Game.FIRE);
        Game.waitFor(16);   // back to the circuit choice, the best time kept
        assertEquals(best, GameState.bestTimes[0]);
        backFromCircuitChoice();
    }

    @Test
    public void e_refuelAfterAJump() {
        startRace(0, true);   // a ghost race left from the pause menu: its car must not stay for the next race
        quitRace();
        startRace(0, false);
        RaceCar car = GameState.playerCar;
        drive();
        // posX >> 10 turns fixed point into pixels.
        Game.until(() -> car.posX >> 10 > 1080);   // just before the ramp: steering on it makes a jump
        Game.canvas().keyPressed(Game.LEFT);
        Game.until(() -> car.phase == RaceCar.PHASE_JUMP);
        Game.canvas().keyReleased(Game.LEFT);
        Game.waitFor(10);
        Game.until(() -> GameState.now >= GameState.effectStart + 1200);   // 5 counts from then on
        int before = GameState.fuel - GameState.tick;   // both count the frames
        // Presses '5' on every poll of until, 20 ms apart, until phase leaves 0.
        Game.until(() -> {
            Game.press('5');
            return GameState.phase != 0;   // full
        });
        // Subtracting tick removes the frame count both values share, so the difference shows a
        // gain of at least 10 from refuelling.
        assertTrue(GameState.fuel - GameState.tick >= before + 10);
        Game.waitFor(8);
        short tick = GameState.tick;
        Game.until(() -> GameState.tick > tick);
        // The game loop is still running after the refuel.
        assertTrue(GameState.midlet.running);
        quitRace();
    }

    /** Main menu, play, time trial, the difficulty row, the first circuit, ghost on or off, the first car and tyres. */
    private static void startRace(int difficulty, boolean ghost) {
        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(26);
        // The difficulty row is reached by pressing down that many times from the first row.
        for (int i = 0; i < difficulty; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(16);
        assertEquals(difficulty, GameState.difficulty);
        Game.press(Game.FIRE);
        Game.waitFor(21);
        // In state 21 fire is pressed only when no ghost is wanted; the race then starts in state
        // 8, and with a ghost in state 11.
        if (!ghost) {
            Game.press(Game.FIRE);
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(17);
        Game.press(Game.FIRE);
        Game.waitFor(15);
        Game.press(Game.FIRE);
        Game.waitFor(ghost ? 11 : 8);
    }

    /** From the circuit choice (16) back through the play menu to the main menu. */
    private static void backFromCircuitChoice() {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(13);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
    }

    /** Full throttle once the clock runs (a move made before would be kept at tick 0). */
    private static void drive() {
        Game.until(() -> GameState.tick > 0);
        Game.press(Game.UP, Game.UP);
    }

    /** The pause menu's row. */
    private static void pause(int row) {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(18);
        pick(row);
    }

    private static void pick(int row) {
        // Five ups first put the focus on the top row however it was left, then down is pressed
        // row times.
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** From the race through the pause menu's "main menu", confirmed. */
    private static void quitRace() {
        // Row 4 of the pause menu leads to a confirmation, state 29, which fire accepts.
        pause(4);
        Game.waitFor(29);
        Game.press(Game.FIRE);
        Game.waitFor(5);
    }
}
