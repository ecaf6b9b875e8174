/*
 * Routes RecordStore through one in-memory MemoryRecordStoreManager by answering every
 * MicroEmulator call with it. The test saves an all-zero state, fills every progress field with
 * distinct values and saves again over it. It then snapshots the fields as text, clears them,
 * loads and compares the result with the snapshot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The progress record "DANI" written and read back as the game does on exit and at the next start.
 * saveProgress and loadProgress are private and reached only from the running MIDlet's states,
 * so they are called here by reflection.
 */
public class SaveTest {
    @Test
    public void everyProgressFieldSurvivesASaveOverAnOlderOne() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // A new manager each run, so the store starts empty and the record count below depends
        // only on these two saves.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, args) -> rms));
        clear();
        call("saveProgress");   // the older record, all zero

        for (int i = 0; i < 16; i++) {
            // A different value per slot (1000, 1007, ... and 0, 1, 2 repeating), so a value
            // loaded into the wrong slot changes the snapshot.
            GameState.bestTimes[i] = 1000 + 7 * i;
            GameState.wonCounts[i] = i % 3;
        }
        for (int i = 0; i < 15; i++) {
            // Each of the 15 rows differs in all three columns; row 2, for example, is {12, 1202,
            // 6}.
            GameState.totals[i] = new int[] {14 - i, 1200 + i, 3 * i};
        }
        for (int i = 0; i < 30; i++) {
            GameState.achieved[i] = i % 4 == 1;
        }
        ScreenRenderer.playerName = "ANA 2";
        ScreenRenderer.playerPhone = "600123456";
        GameState.selectedCar = 2;
        GameState.difficulty = 1;
        GameState.roundIndex = 4;
        GameState.slot = 4;   // loading resumes the championship at the saved round
        GameState.winsA = 3;
        GameState.winsB = 5;
        GameState.recordsA = 7;
        GameState.recordsB = 9;
        GameState.checkpointsPassed = 11;
        call("saveProgress");
        String saved = progress();   // after the achievements the save itself awards
        // Two saves leave one record, so the second replaced the first rather than adding to it.
        assertEquals(1, RecordStore.openRecordStore("DANI", false).getNumRecords());

        clear();
        call("loadProgress");
        assertEquals(saved, progress());
    }

    private static void call(String name) throws Exception {
        // The methods are private static and take the record store's name, so they are found by
        // that single String parameter and opened with setAccessible.
        Method m = GameState.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        m.invoke(null, "DANI");
    }

    private static void clear() {
        // Fresh arrays of the saved lengths (16, 16, 15 by 3, 30), so any field the load leaves
        // out stays zero and fails the comparison.
        GameState.bestTimes = new int[16];
        GameState.wonCounts = new int[16];
        GameState.totals = new int[15][3];
        GameState.achieved = new boolean[30];
        ScreenRenderer.playerName = ScreenRenderer.playerPhone = "";
        GameState.selectedCar = GameState.roundIndex = GameState.slot = GameState.checkpointsPassed = 0;
        GameState.winsA = GameState.winsB = GameState.recordsA = GameState.recordsB = 0;
        GameState.difficulty = 0;
    }

    private static String progress() {
        return Arrays.toString(GameState.bestTimes) + Arrays.toString(GameState.wonCounts)
                + Arrays.deepToString(GameState.totals) + Arrays.toString(GameState.achieved) + " "
                + ScreenRenderer.playerName + "/" + ScreenRenderer.playerPhone + " " + GameState.selectedCar + " "
                + GameState.difficulty + " " + GameState.roundIndex + " " + GameState.slot + " " + GameState.winsA + " "
                + GameState.winsB + " " + GameState.recordsA + " " + GameState.recordsB + " " + GameState.checkpointsPassed;
    }
}
