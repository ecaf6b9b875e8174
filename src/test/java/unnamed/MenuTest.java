/*
 * Exercises main-menu jobs on one game started once for the class: achievements, the sound and
 * vibration toggles, help and about, exit with the progress read back on the next start, and the
 * cheat code. The tests share the live game's statics, so each returns to the main menu (state 5)
 * for the next one. choose finds a row by its visible text rather than a fixed index, so rows that
 * come and go do not break it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The main menu's jobs on one running game: each test starts and ends on the main menu, but the
 * cheat code test ends in a race, so the tests run in name order. MoreGamesTest uses the helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void job10AchievementsListAndDetail() {
        GameState.winsA = 1;   // a championship race won: achievement 3
        choose(9);
        Game.waitFor(50);
        assertTrue(GameState.achieved[3]);
        assertEquals(1, GameState.achievedCount);
        // Down, down, up leaves menuIndex at 1, the second achievement.
        Game.press(Game.DOWN, Game.DOWN, Game.UP);
        Game.until(() -> GameState.menuIndex == 1);
        Game.press(Game.FIRE);
        Game.waitFor(51);
        assertEquals(1, GameState.menuIndex);
        assertEquals("Expert champion", GameState.achievementNames[GameState.menuIndex]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(50);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
        // The main menu keeps its focus on the row that was chosen, here row 1.
        assertEquals(1, ScreenRenderer.focusIndex);
    }

    @Test
    public void job11SoundAndVibrationToggleWithTheirLabels() {
        String sound = GameState.texts[10] + ": ", vibration = GameState.texts[246] + ": ";
        String on = GameState.texts[249], off = GameState.texts[250];
        choose(244);
        Game.waitFor(14);
        // Each label is a text, ': ' and on or off; sound starts off and vibration on.
        assertEquals(Arrays.asList(sound + off, vibration + on), Arrays.asList(ScreenRenderer.menuItems));
        Game.press(Game.FIRE);
        Game.until(() -> GameState.soundOn);
        assertEquals(sound + on, ScreenRenderer.menuItems[0]);
        Game.press(Game.FIRE);
        Game.until(() -> !GameState.soundOn);
        // Down then fire toggles the second row, vibration.
        Game.press(Game.DOWN, Game.FIRE);
        Game.until(() -> !GameState.vibrationOn);
        assertEquals(Arrays.asList(sound + off, vibration + off), Arrays.asList(ScreenRenderer.menuItems));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
        assertEquals(2, ScreenRenderer.focusIndex);
    }

    @Test
    public void job12HelpAndAboutWithSerialAndVersion() {
        choose(11);
        Game.waitFor(12);
        assertEquals(GameState.texts[150], ScreenRenderer.lastMessage);
        Game.press(Game.FIRE);
        Game.waitFor(5);
        choose(12);
        Game.waitFor(12);
        assertEquals(GameState.texts[12], ScreenRenderer.title);
        assertTrue(ScreenRenderer.lastMessage, ScreenRenderer.lastMessage.contains("Version 1.0.0\nSerial LQNS63002"));
        Game.press(Game.FIRE);
        Game.waitFor(5);
    }

    @Test
    public void job13ExitAfterConfirmingAndTheNextStartReadsTheProgressBack() throws Exception {
        // Progress is set straight in the statics so the exit's save has known values to write.
        GameState.bestTimes[2] = 1234;
        ScreenRenderer.playerName = "ANA";
        GameState.winsA = 3;
        choose(13);
        Game.waitFor(9);
        Game.press(Game.RIGHT_SOFT);   // no: the game goes on
        Game.waitFor(5);
        choose(13);
        Game.waitFor(9);
        // The loop thread is found before confirming, because confirming ends runLoop and with it
        // the thread.
        Thread loop = gameLoop();
        Game.press(Game.FIRE);
        loop.join(20000);
        // Requires both that the thread is gone and that running was cleared, since join also
        // returns on its timeout.
        assertFalse(loop.isAlive() || GameState.midlet.running);
        // After the exit the DANI store holds exactly one record.
        assertEquals(1, RecordStore.openRecordStore("DANI", false).getNumRecords());

        // the next start, in the same emulator and so with the same record stores; what the game
        // itself does not reset is reset here as a new JVM would have it
        ScreenRenderer.playerName = "";
        GameState.winsA = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Game.waitFor(3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
        assertEquals(1234, GameState.bestTimes[2]);
        assertEquals("ANA", ScreenRenderer.playerName);
        assertEquals(3, GameState.winsA);
        // With three wins read back, achievement 4 counts as reached.
        assertTrue(GameState.achieved[4]);
    }

    @Test
    public void job15CheatCodeUnlocksTheDebugKeys() {
        // The digits go in as raw key codes, which KeyQueue passes through as the same chars.
        Game.press('0', '2', '0', '7', '8', '3');
        Game.until(() -> GameState.cheatUnlocked);
        // Then through the play menu into a race, with state 21 left by the left soft key as in
        // RaceTest.startRace.
        choose(5);
        Game.waitFor(13);
        choose(8);
        Game.waitFor(26);
        Game.press(Game.FIRE);
        Game.waitFor(16);
        Game.press(Game.FIRE);
        Game.waitFor(21);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(17);
        Game.press(Game.FIRE);
        Game.waitFor(15);
        Game.press(Game.FIRE);
        Game.waitFor(8);
        Game.until(() -> GameState.now > GameState.countdownStart + GameState.countdownLen - 1500);   // the countdown
        assertFalse(GameState.debugMode);
        // After the unlock, '*' turns debug mode on during the race, and '9' then ends it at the
        // result, state 20.
        Game.press('*');
        Game.until(() -> GameState.debugMode);
        Game.press('9');   // finishes the race at once
        Game.waitFor(20);
    }

    /** Moves the menu's focus to the row showing texts[text] and chooses it. */
    static void choose(int text) {
        int row = Arrays.asList(ScreenRenderer.menuItems).indexOf(GameState.texts[text]);
        assertTrue(row >= 0);
        // Each step waits for the focus to change before the next press, and the loop stops after
        // eight steps; fire is pressed after the loop.
        for (int i = 0; i < 8 && ScreenRenderer.focusIndex != row; i++) {
            int from = ScreenRenderer.focusIndex;
            Game.press(from < row ? Game.DOWN : Game.UP);
            Game.until(() -> ScreenRenderer.focusIndex != from);
        }
        Game.press(Game.FIRE);
    }

    /** The thread running the game's loop; it ends when the game does. */
    static Thread gameLoop() {
        // Takes the first thread whose stack has a runLoop frame at this moment.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getMethodName().equals("runLoop")) {
                    return t.getKey();
                }
            }
        }
        throw new AssertionError("no game loop");
    }
}
