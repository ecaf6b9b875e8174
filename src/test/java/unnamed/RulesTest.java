/*
 * Checks self-contained routines of ResourceUtil, FixedMath, ScreenRenderer, BitmapFont, Sprite
 * and ResourceTable against values worked out by hand or by the JDK. emulator() runs once before
 * the tests. It builds a two-entry index in res0 and installs proxies for the emulator and the
 * device. Resource reads then come from res0 and res1, and image creation only records its bytes
 * in imageBytes for the ResourceTable check.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** The rules the jobs rest on: text, trigonometry, PNG palettes, square roots, fonts, sprites, resources. */
public class RulesTest {
    /** Resource bank files served by the emulator stand-in: an index of two names, and their bank. */
    private static byte[] res0, res1 = {1, 2, 7, 8, 9};

    @BeforeClass
    public static void emulator() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(bytes);
        index.writeShort(0);
        index.writeByte(2);
        for (int i = 0; i < 2; i++) {   // "a.bin" is bytes 0..1 of /res1, "b.bin" bytes 2..4
            index.writeByte(5);
            index.writeBytes(i == 0 ? "a.bin" : "b.bin");
            index.writeByte(1);
            index.writeShort(2 + i);
            index.writeInt(2 * i);
        }
        res0 = bytes.toByteArray();
        MIDletBridge.setMicroEmulator((MicroEmulator) stub(MicroEmulator.class, null));
        // images decode to null: the fonts and sprites here are measured and timed, not seen
        DeviceFactory.setDevice((Device) stub(Device.class, stub(DeviceDisplay.class, null)));
    }

    /** The bytes last handed to the display to decode as an image. */
    private static byte[] imageBytes;

    /** Answers every call with result, except the emulator's resource look-ups; /res1 gives one byte a read. */
    private static Object stub(Class<?> type, Object result) {
        // createImage is checked before the answer is chosen, so its bytes are captured even
        // though the call still returns null.
        return Proxy.newProxyInstance(RulesTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getName().equals("createImage") && args[0] instanceof byte[]) {
                imageBytes = (byte[]) args[0];
            }
            // /res1 comes through a read(byte[], int, int) that yields at most one byte per call.
            // A reader that trusts one call to fill its buffer would get only the first byte, and
            // the createImage check needs all three of b.bin's. Names other than /res0 and /res1
            // give null.
            return !m.getName().equals("getResourceAsStream") ? result : args[0].equals("/res0") ? stream(res0)
                    : args[0].equals("/res1") ? new DataInputStream(new ByteArrayInputStream(res1) {
                        public int read(byte[] b, int off, int len) {
                            return super.read(b, off, Math.min(len, 1));
                        }
                    }) : null;
        });
    }

    private static DataInputStream stream(byte[] b) {
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void replaceSubstringReplacesEveryMatch() {
        // Adjacent matches and matches at both ends are each replaced. An empty pattern leaves the
        // text as it is instead of matching everywhere.
        assertEquals("\nab\n\ncd\n", ResourceUtil.replaceSubstring("¬ab¬¬cd¬", "¬", "\n"));
        assertEquals("x=<1>", ResourceUtil.replaceSubstring("x=%V%", "%V%", "<1>"));
        assertEquals("abc", ResourceUtil.replaceSubstring("abc", "", "-"));
        assertEquals("abc", ResourceUtil.replaceSubstring("abc", "d", "-"));
        assertEquals("", ResourceUtil.replaceSubstring("", "a", "-"));
    }

    @Test
    public void sinAndCosFollowTheCurveInEveryQuadrantAndTurn() {
        // Three full turns each way. Results are scaled by 1024 and may be off by one, so d = 30
        // must give 512 ± 1 for sine.
        for (int d = -1080; d <= 1080; d++) {
            double r = Math.toRadians(d);
            assertEquals("sin " + d, 1024 * Math.sin(r), ResourceUtil.sinDegrees(d), 1.0);
            assertEquals("cos " + d, 1024 * Math.cos(r), ResourceUtil.cosDegrees(d), 1.0);
        }
    }

    @Test
    public void recolorPngSetsThePaletteEntryAndItsCrc() throws IOException {
        // Palette of four greys: entry 1 is white, and entries 0, 2 and 3 are black.
        byte[] rgb = {0, (byte) 255, 0, 0};
        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 4, rgb, rgb, rgb));
        // Pixel 0 keeps index 0 and pixel 1 uses index 2; both start black.
        indexed.getRaster().setSample(1, 0, 0, 2);
        byte[] png = png(indexed);

        // recolorPng edits the array in place. The top byte of 0x02FF0000 picks palette entry 2
        // and the low 24 bits give its colour, so pixel 1 must read back red while pixel 0 stays
        // black.
        assertTrue(ResourceUtil.recolorPng(png, new int[] {0x02FF0000}));
        DataInputStream plte = stream(png);
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the chunk
        // type; stepping back 4 lands on its length field.
        plte.skip(new String(png, "ISO-8859-1").indexOf("PLTE") - 4);
        int length = plte.readInt();
        byte[] chunk = new byte[4 + length];
        plte.readFully(chunk);
        // A PNG chunk's CRC covers its type and data but not its length, hence the 4 + length
        // bytes. The stored CRC is unsigned, hence the mask.
        CRC32 crc = new CRC32();
        crc.update(chunk);
        assertEquals(crc.getValue(), plte.readInt() & 0xFFFFFFFFL);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(0xFF000000, read.getRGB(0, 0));
        assertEquals(0xFFFF0000, read.getRGB(1, 0));

        // A truecolor image has no palette entry to set, so recolorPng must return false and leave
        // every byte as it was.
        byte[] truecolor = png(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB));
        byte[] before = truecolor.clone();
        assertFalse(ResourceUtil.recolorPng(truecolor, new int[] {0x02FF0000}));
        assertArrayEquals(before, truecolor);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Fixed point with 10 fraction bits: the root is floor(sqrt(x * 1024)). */
    @Test
    public void fixedSqrtIsTheFixedPointRoot() {
        for (long x = 0; x < 200000; x++) {
            // In 10-bit fixed point 4096 is 4.0, so its root must be 2048 (2.0); x = 1 must give
            // 32.
            assertEquals("sqrt " + x, (long) Math.sqrt(x * 1024.0), FixedMath.fixedSqrt(x));
        }
    }

    /** x << 20 = k * k - 1 here, where Newton's integer steps alternate between k - 1 and k. */
    @Test(timeout = 2000)
    public void fixedSqrtEndsWhereNewtonStepsAlternate() {
        // 262143 * 1024 lies just under 16384 squared and 262145 * 1024 just over, so the floors
        // are 16383 and 16384. The 2-second timeout fails the test if the iteration keeps swinging
        // between two candidates.
        assertEquals(16383, FixedMath.fixedSqrt(262143));
        assertEquals(16384, FixedMath.fixedSqrt(262145));
    }

    /** 20 ticks a second; the last field is the twentieth in steps of 3. */
    @Test
    public void formatTimePadsEachField() {
        assertEquals("00:00:00", ScreenRenderer.formatTime(0));
        // 2513 ticks are 125 whole seconds (2 minutes 5 seconds) plus 13 ticks, shown as 13 * 3 =
        // 39. 120000 ticks are 100 minutes, so the minutes grow past two digits.
        assertEquals("02:05:39", ScreenRenderer.formatTime(2513));
        assertEquals("12:34:57", ScreenRenderer.formatTime(15099));
        assertEquals("100:00:00", ScreenRenderer.formatTime(120000));
    }

    /** Lines as {first, last, width}: 'W' is 5 wide, letters 1 apart, a space 3 wide. */
    @Test
    public void wrapBreaksAtSpacesAndNewlines() {
        byte[] font = {0, 1, 0, 0, 5, 8, 0, 0, 8, 1, 2, 3, 1, 0, 'W', 1, 0};
        BitmapFont f = new BitmapFont(stream(font), null);
        // a word carried whole, a break at a space, a newline, an empty line, the last character
        short[][] lines = f.wrap("WW WWW WW\n\nW".toCharArray(), 20);
        // At width 20, 'WW' takes 5 + 1 + 5 = 11, and a space plus 'WWW' would pass 20, so the
        // line breaks at the space at 2. 'WWW' (3..5) takes 17, and 'WW' (7..8) ends at the
        // newline. The second newline gives an empty line stored as {0, 0, 0}, and 'W' at 11 is 5
        // wide.
        assertArrayEquals(new short[][] {{0, 1, 11}, {3, 5, 17}, {7, 8, 11}, {0, 0, 0}, {11, 11, 5}}, lines);
        // Empty text gives no lines at all, not one empty line.
        assertEquals(0, f.wrap(new char[0], 30).length);
        // empty text with a scroll bar: no lines, so no bar, and nothing to scroll
        assertEquals(0, f.drawScrollable(null, new char[0], 0, 0, 60, 40, 20, 3, 6, 0));
    }

    /** A sequence of frames 2, 0, 1 shown 100, 50 and 30 ms; each frame's region has its own width. */
    @Test
    public void spriteShowsTheFrameOfTheTime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        for (int i = 0; i < 3; i++) {   // region i: at (0, 0), 7 + i wide
            out.writeInt(0);
            out.writeByte(7 + i);
            out.writeByte(4);
        }
        out.writeByte(3);
        for (int i = 0; i < 3; i++) {   // frame i: region i
            out.writeByte(1);
            out.writeByte(i);
            out.writeInt(0);
        }
        // One sequence of three steps, each a frame byte and a duration short.
        out.writeByte(1);
        out.writeByte(3);
        int[] sequence = {2, 100, 0, 50, 1, 30};
        for (int i = 0; i < 6; i += 2) {
            out.writeByte(sequence[i]);
            out.writeShort(sequence[i + 1]);
        }
        Sprite sprite = new Sprite(stream(bytes.toByteArray()));

        final StringBuffer shown = new StringBuffer();
        Graphics g = new Graphics() {
            // Region i is 7 + i wide, so width - 7 records which frame was drawn.
            public void setClip(int x, int y, int width, int height) {
                shown.append(width - 7);
            }

            public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
            }
        };
        // Not looping, the 180 ms sequence shows frame 2 for 0..99, frame 0 for 100..149 and frame
        // 1 for 150..179, then stays on frame 1, as at 1000.
        for (long t : new long[] {0, 99, 100, 149, 150, 179, 1000}) {
            sprite.playSequence(g, 0, t, 0, 0, false, Sprite.TRANS_NONE);
        }
        shown.append('|');
        // Looping, time wraps every 180 ms. 180 is frame 2 again, 300 falls at 120 (frame 0) and
        // 340 at 160 (frame 1). The negative time must still land inside the sequence, here on
        // frame 0.
        for (long t : new long[] {180, 300, 340, -1000}) {
            sprite.playSequence(g, 0, t, 0, 0, true, Sprite.TRANS_NONE);
        }
        assertEquals("2200111|2010", shown.toString());
    }

    /** Two frames, and two sequences: frames 0 then 1, and frame 0 alone. */
    @Test
    public void sequenceEndsAtItsOwnLastFrame() {
        Sprite sprite = new Sprite(stream(new byte[] {1, 0, 0, 0, 0, 7, 4, 2, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                2, 2, 0, 0, 100, 1, 0, 50, 1, 0, 0, 100}));
        // drawSequence reports whether a sequence is on its own last frame. Sequence 0 is not
        // there at time 0 but is by 120, while the one-frame sequence 1 is from the start.
        assertFalse(sprite.drawSequence(null, 0, 0, 0, 0, false));
        assertTrue(sprite.drawSequence(null, 0, 120, 0, 0, false));
        assertTrue(sprite.drawSequence(null, 1, 0, 0, 0, false));
    }

    @Test
    public void resourceTableFindsNamesAndNotMissingOnes() throws IOException {
        ResourceTable table = new ResourceTable();
        // b.bin starts at offset 2 of /res1, whose byte there is 7.
        assertEquals(7, table.openResource("b.bin").readByte());
        assertNull(table.openResource("c.bin"));
        // Only whole names match; "b", a prefix of "b.bin", finds nothing.
        assertNull(table.openResource("b"));
        // All three of b.bin's bytes must reach the display although /res1 gives one per read, so
        // the table has to read until the entry's length is filled.
        table.createImage("b.bin");
        assertArrayEquals(new byte[] {7, 8, 9}, imageBytes);
    }
}
