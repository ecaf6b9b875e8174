/*
 * Checks the more-games row. A temporary copy of the built JAD gets URL_ECAP_GMG appended, and
 * with it the row shows as the fifth main-menu item. Choosing it saves progress, passes the
 * address to MicroEmulator's platformRequest and ends the game loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** "More games": a game of its own, started with URL_ECAP_GMG in its JAD. */
public class MoreGamesTest {
    @Test
    public void rowSavesOpensTheAddressAndEndsTheGame() throws Exception {
        File jad = File.createTempFile("more", ".jad", new File("target"));
        jad.deleteOnExit();
        Files.copy(new File("target/racing.jad").toPath(), jad.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(jad.toPath(), "URL_ECAP_GMG: http://localhost/games\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // MicroEmulator's headless platformRequest reports the address as an info message
        List<String> messages = new Vector<>();
        Message.addListener((level, title, text, e) -> messages.add(text));

        Game.start(jad.getPath());
        // assertSame: the row holds the very texts[14] string object.
        assertSame(GameState.texts[14], ScreenRenderer.menuItems[4]);
        GameState.bestTimes[6] = 4321;
        Thread loop = MenuTest.gameLoop();
        MenuTest.choose(14);
        loop.join(20000);
        assertFalse(loop.isAlive() || GameState.midlet.running);
        Game.until(() -> messages.toString().contains("following URL: http://localhost/games"));
        // Slot 6's best time of 4321 must be the seventh '#'-separated field of the saved DANI
        // record, after six zeros.
        assertTrue(ResourceUtil.openRecordStream("DANI").readUTF().startsWith("0#0#0#0#0#0#4321#"));
    }
}
