/*
 * Loads every circuit slot's level data through ScreenRenderer's loaders without a running
 * emulator. For each slot it checks that there is one more road line than the slot has costTableA
 * entries. It also checks that a track tile lies under the midpoint of the first road line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LevelsTest {
    /** Every slot loads through the game's loaders, with its road lines, and a track segment lies under its start. */
    @Test
    public void everySlotLoadsWithATrackUnderItsStart() throws Exception {
        // ResourceTable reads the banks through MIDletBridge: answer from the test classpath.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(LevelsTest.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> LevelsTest.class.getResourceAsStream((String) args[0])));
        // loadSegmentTypes is an instance method reading only statics; Canvas's constructor needs a device.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        // allocateInstance makes a GameState without running any constructor, so no Canvas device
        // is needed.
        field.setAccessible(true);
        Object unsafe = field.get(null);
        new ScreenRenderer((GameState) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameState.class));

        ScreenRenderer.loadResource((byte) 1, (byte) 4);   // dani.bin
        // Slots 0 to 15; each loadResource call reads the level of the GameState.slot set just
        // before it.
        for (int slot = 0; slot < 16; slot++) {
            GameState.slot = slot;
            ScreenRenderer.loadResource((byte) 0, (byte) 4);   // mapa<slot>.lev
            short[] lines = ScreenRenderer.roadLines;
            // Four shorts per road line.
            assertEquals("road lines of slot " + slot, GameState.costTableA[slot].length + 1, lines.length / 4);
            int x = (lines[0] + lines[2]) / 2, y = (lines[1] + lines[3]) / 2;
            // The search starts at the index lowerBound returns for y in pathData, and findTrack
            // must return something other than noTile there.
            int from = GameState.lowerBound(ScreenRenderer.pathData, ScreenRenderer.yIndexOffset, ScreenRenderer.stride, y);
            assertNotEquals("track under the start of slot " + slot, ScreenRenderer.noTile, GameState.findTrack(ScreenRenderer.pathData, from, x, y));
        }
    }
}
