/*
 * Runs the RankingServer source in a second JVM on a free port, reads the address it prints and
 * stores it as RANKING_URL in the emulator's JAD properties, where HttpClient finds the server.
 * Both tests share that one process and properties object. nothingListening swaps the URL and
 * restores it in a finally block, so the other test reaches the server whichever test runs first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemonquest.GameFramework.GameMIDlet2010082712103646;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.jar.Attributes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.app.Common;

/** The online jobs through HttpClient, as the game calls it, against stubs/RankingServer.java. */
public class RankingTest {
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(60);

    private static Process server;
    /** The JAD's properties, as MicroEmulator hands them to the MIDlet. */
    private static Attributes properties;
    private final HttpClient client = new HttpClient(null, null);

    @BeforeClass
    public static void start() throws Exception {
        // Port argument 0 lets the server bind any free port. Its stdout stays piped so the
        // address line can be read, while stderr goes to this console.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankingServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // the stand-in prints its address once it listens
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        new Common(null) { {   // the emulator: answers getAppProperty from its JAD, routes Connector.open
            // The instance initializer runs after Common's constructor, so jad is already set when
            // it is read here.
            properties = jad.getMainAttributes();
            properties.putValue("RANKING_URL", line.substring(line.indexOf("http")));
        } };
        GameState.midlet = new GameMIDlet2010082712103646();
        GameState.bestTimes = new int[16];
        GameState.slotLevel = new byte[16];
        // 500 entries, the length ghostTypes and ghostTicks build, so a fetched ghost can be
        // compared element for element.
        GameState.ghostMoves = new byte[500];
        GameState.ghostTicks = new short[500];
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test
    public void sentRecordIsListedAndItsGhostComesBack() {
        // The slower record is sent first, but the server orders by time, so FAST (1400) must be
        // row 0 and SLOW (1500) row 1.
        send(3, "SLOW", 1500, 1);
        send(3, "FAST", 1400, 7);
        GameState.slot = 3;
        assertTrue(client.fetchTop10());
        assertEquals(2, GameState.rowCounts[3]);
        assertEquals(2, GameState.attempts[3]);
        String[] best = GameState.rankings[3][0];
        assertEquals("FAST", best[1]);
        assertEquals("1400", best[2]);
        // Fields 3 and 4 are the 2 and 1 that send stored in slotLevel and selectedVariant.
        assertEquals("2", best[3]);
        assertEquals("1", best[4]);
        assertEquals("SLOW", GameState.rankings[3][1][1]);

        // Field 0 is the id the server issued; it picks which ghost fetchKeys and fetchFrames
        // load, here FAST's, built from seed 7.
        GameState.ghostRecordId = Long.parseLong(best[0]);
        assertTrue(client.fetchKeys());
        assertTrue(client.fetchFrames());
        assertArrayEquals(ghostTypes(7), GameState.ghostMoves);
        assertArrayEquals(ghostTicks(7), GameState.ghostTicks);

        // No record has id 999, so the server answers status 400 and fetchKeys must report false.
        GameState.ghostRecordId = 999;
        assertFalse(client.fetchKeys());
    }

    @Test
    public void nothingListening() throws Exception {
        String url = properties.getValue("RANKING_URL");
        // Port 0 yields a free port, which the try closes again, so most likely nothing listens
        // there.
        try (ServerSocket free = new ServerSocket(0)) {
            properties.putValue("RANKING_URL", "http://localhost:" + free.getLocalPort() + "/");
        }
        try {
            assertFalse(client.sendKeys());
            assertFalse(client.sendFrames());
            assertFalse(client.fetchTop10());
            assertFalse(client.fetchKeys());
            assertFalse(client.fetchFrames());
        } finally {
            properties.putValue("RANKING_URL", url);
        }
    }

    /** What the game does on state 24: a record for circuit slot, then its ghost. */
    private void send(int slot, String name, int time, int ghost) {
        GameState.slot = slot;
        ScreenRenderer.playerName = name;
        ScreenRenderer.playerPhone = "600123456";
        GameState.bestTimes[slot] = time;
        GameState.slotLevel[slot] = 2;
        GameState.selectedVariant = 1;
        GameState.ghostMoves = ghostTypes(ghost);
        GameState.ghostTicks = ghostTicks(ghost);
        // The server lists a record only once its ghost has arrived, so both posts must succeed
        // before fetchTop10 counts it.
        assertTrue(client.sendKeys());
        assertTrue(client.sendFrames());
    }

    private static byte[] ghostTypes(int seed) {
        byte[] b = new byte[500];
        for (int i = 0; i < b.length; ++i) {
            // Values cycle through 0..4 from the seed: seed 7 gives 2, 3, 4, 0, 1, ...
            b[i] = (byte)((i + seed) % 5);
        }
        return b;
    }

    private static short[] ghostTicks(int seed) {
        short[] s = new short[500];
        for (int i = 0; i < s.length; ++i) {
            // Rises by 4 from the seed: seed 7 gives 7, 11, 15, ... up to 2003, well within a
            // short.
            s[i] = (short)(i * 4 + seed);
        }
        return s;
    }
}
