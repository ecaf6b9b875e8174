/*
 * Checks that constructing SoundPlayer asks the emulator for the six AMR clips, and that stopAll
 * resets currentMidi to -1 even though no clip could be loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class SoundPlayerTest {
    /**
     * The emulator stand-in records the resources asked for and has none, so every clip player
     * stays empty, as under MicroEmulator, which has no AMR decoder.
     */
    @Test
    public void loadsAllSixClipsAndStopAllRunsThroughWithoutThem() {
        final List<Object> asked = new Vector<Object>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    asked.add(args[0]);
                    return null;
                }));
        ScreenRenderer.strings = new ResourceTable();

        new SoundPlayer();
        // containsAll ignores order and any other requests; the failure message lists everything
        // asked for.
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList("/start.amr", "/end.amr",
                "/crash1.amr", "/crash2.amr", "/slide_grave.amr", "/check.amr")));

        // Set to 0 first, so the -1 afterwards shows that stopAll reset it.
        SoundPlayer.currentMidi = 0;
        SoundPlayer.stopAll();
        assertEquals(-1, SoundPlayer.currentMidi);
    }
}
