// Writes every resource file the game opens into the folder given as the only argument:
// the index res0, one bank file res1, res2, ... per resource (ResourceTable's layout, each
// resource at offset 0 of its own bank) and the six .amr clips SoundPlayer opens from the jar root.
// Art is placeholder: flat colours, glyphs drawn from the host's sans-serif font, silent sound.
// The level files come from Levels.addTo (tools/Levels.java).
//
// Build and run from the project root:
//   javac -d target/tools tools/*.java && java -Djava.awt.headless=true -cp target/tools ResourceGenerator src/main/resources

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Holds only static helpers: main gathers every resource into one ordered map, numbers the entries
 * into banks and writes the index. The texts, fonts, sprites and images sections build the byte
 * contents, and the encoders at the end turn drawn images and byte tables into PNG and MIDI data.
 */
public final class ResourceGenerator {
    /** Sheet tiles: 1 is road, 2 the start line; every other id (0, fallback 39, ...) is off-road. */
    static final int ROAD = 1, START = 2;

    /**
     * args[0] must be given, or the first line throws. The order of the puts below fixes the bank
     * numbers: texts.dat becomes res1, the fonts follow, and so on.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // Deletes the res files left by an earlier run, so a smaller resource set leaves no extra
        // banks behind. listFiles gives null when dir cannot be listed, and the loop then throws a
        // NullPointerException.
        File[] old = dir.listFiles((d, n) -> n.matches("res\\d+"));
        for (File f : old) f.delete();

        // LinkedHashMap keeps insertion order, and that order becomes bank order. A repeated name
        // replaces the earlier bytes but keeps the earlier position.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("texts.dat", texts());
        addFonts(files);
        addSprites(files);
        addImages(files);
        // Each call returns a new array, so the four music names get equal but separate silent
        // tracks.
        for (String m : new String[] {"main", "win", "lose", "options"}) files.put(m + ".mid", midi());
        // Called after the art, so the level files take the highest bank numbers.
        Levels.addTo(files);

        // The bank number is read into a signed byte and the count is a u8.
        if (files.size() > 127) throw new IllegalStateException("more than 127 banks");
        // The index is built in memory first, because its count byte has to come before the
        // entries.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // A zero short opens the index, and then the entry count follows as one byte.
        out.writeShort(0);
        out.writeByte(files.size());
        // Starts at 1 because res0 is the index itself.
        int bank = 1;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            byte[] data = e.getValue();
            // Only names ending in .png are checked against the largest value a signed short can
            // hold.
            if (e.getKey().endsWith(".png") && data.length > 32767) throw new IllegalStateException(e.getKey() + " too big");
            // The name length is written as one byte, and writeBytes keeps only the low byte of
            // each char, so names must be ASCII and shorter than 256 characters.
            out.writeByte(e.getKey().length());
            out.writeBytes(e.getKey());
            // The entry's bank number, its size as a short, and offset 0, since each resource sits
            // alone at the start of its bank.
            out.writeByte(bank);
            out.writeShort(data.length);
            out.writeInt(0);
            // The post-increment makes the file name match the number just written. For example,
            // the first entry, texts.dat, records bank 1 and lands in res1, and bank is then 2.
            write(dir, "res" + bank++, data);
        }
        // Written last, after every bank, from the bytes gathered in the loop.
        write(dir, "res0", index.toByteArray());
        // The six clips are not part of the bank scheme. Each one holds only the AMR header text
        // and no audio frames.
        for (String c : new String[] {"start", "end", "crash1", "crash2", "slide_grave", "check"})
            write(dir, c + ".amr", "#!AMR\n".getBytes("US-ASCII"));
    }

    /**
     * Replaces any existing file of that name. try-with-resources closes the stream even when the
     * write fails.
     */
    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    // ---------------------------------------------------------------- texts

    /** One line per entry: index, a space, the text; '|' is written as the line break readStrings knows. */
    static final String[] TEXTS = {
        "0 Menu", "1 Enable sound?", "2 Yes", "3 No", "4 Loading...",
        "5 Play", "7 Championship", "8 Time trial", "9 Achievements", "10 Sound",
        "11 Help", "12 About", "13 Exit", "14 More games", "15 Continue", "16 New championship",
        "17 Start a new championship? Your current one will be lost.",
        "21 Next race", "23 Terrain", "24 Asphalt", "25 Desert", "26 Dirt", "27 Snow",
        "28 Tyres", "29 Medium tyres", "30 Soft tyres", "31 Hard tyres", "32 Weather",
        "33 Sunny", "34 Night", "35 Rain", "38 Automatic", "39 Manual",
        "40 My best", "41 Online", "45 Best time", "52 Tutorial",
        "62 OK", "64 Back", "65 Select", "76 Checkpoint",
        "79 You ran out of time.", "80 Time up", "81 Time",
        "89 New best time! Send it to the online ranking?", "96 Ghost",
        "150 Up: accelerate|Down: brake and reverse|Left, Right: steer|Reach each checkpoint "
            + "before the time runs out.|Right soft key: pause menu",
        "151 Welcome to the tutorial.", "152 Hold Up to accelerate.",
        "153 Steer with Left and Right.", "154 Press Down to brake.",
        "155 Pass the checkpoints to gain time.", "156 A jump is coming. Keep your speed.",
        "157 Well done. Now cross the finish line.", "158 Keep to the road.",
        "159 Watch out for obstacles.", "160 Almost at the finish.",
        "161 Cross the finish line.", "162 That is all. Good luck!",
        "182 Racing game|Version $VERSION$|Serial $SERIAL$||Placeholder art and sound.",
        "243 Desert", "244 Settings", "245 Are you sure?", "246 Vibration", "248 Close",
        "249 On", "250 Off", "251 Left and Right to change", "253 Car",
        "256 Gearbox", "257 Standard car", "258 Pro car", "259 Win the championship to unlock",
        "260 Sunny", "261 Snow", "262 Rain", "263 Race",
        "266 Achievements", "267 Details", "268 Unlocked", "269 Unlocked", "270 Points",
        "272 Achievement", "273 Locked", "274 Your progress", "275 Attempts",
        "276 Connect to the online ranking?", "277 Next", "279 Connection failed. Try again?",
        "280 Championship", "281 Standings", "282 Driver", "283 Time", "284 Pos", "285 Points",
        "286 Race results", "287 You finished %%POSITION%%", "288 Enter your phone number",
        "289 Enter your name", "290 Reset car", "291 Restart", "292 Main menu",
        "293 Save ghost", "294 Race ghost", "295 Your time was sent.", "296 Ghost downloaded.",
        "297 Could not download the ghost.", "298 Round", "299 You have completed the championship!",
        "316 Normal", "317 Expert", "318 Well done!", "319 Please wait",
    };
    /**
     * texts() stores these 15 names at text ids 99..113. Index i matches circuito<i>.png, whose
     * label shows i + 1.
     */
    static final String[] CIRCUITS = {"Green Hills", "Pine Loop", "Old Quarry", "Red Canyon",
        "Dune Run", "Oasis", "Mud Flats", "Forest Ring", "Lakeside", "Frost Bend", "Glacier",
        "Summit", "Harbour", "Sunset Strip", "Grand Final"};
    /**
     * texts() stores these names at ids 130..144, so "You" has id 130.
     */
    static final String[] DRIVERS = {"You", "Anna", "Bruno", "Carla", "Dario", "Elena", "Felix",
        "Gina", "Hugo", "Iris", "Jonas", "Katia", "Leo", "Marta", "Nico"};
    /**
     * Title and description pairs, 30 achievements and 60 strings, stored from id 183. Achievement
     * k has its title at 183 + 2k and its description at 184 + 2k.
     */
    static final String[] ACHIEVEMENTS = {
        "Champion", "Win the Normal championship.", "Expert champion", "Win the Expert championship.",
        "Pro champion", "Win the championship with the pro car.", "First win", "Win a championship race.",
        "Hat trick", "Win 3 Normal races.", "Winner", "Win 8 Normal races.", "Veteran", "Win 15 Normal races.",
        "Expert win", "Win an Expert race.", "Expert hat trick", "Win 3 Expert races.",
        "Expert winner", "Win 8 Expert races.", "Expert veteran", "Win 15 Expert races.",
        "Record", "Set a Normal time trial record.", "Record hunter", "Set 5 Normal records.",
        "Record master", "Set 10 Normal records.", "Expert record", "Set an Expert time trial record.",
        "Expert hunter", "Set 5 Expert records.", "Expert master", "Set 10 Expert records.",
        "Regular", "Play 10 races.", "Keen", "Play 25 races.", "Devoted", "Play 50 races.",
        "Addict", "Play 100 races.", "Legend", "Play 200 races.",
        "Steady", "Pass 2 checkpoints in a row.", "Perfect run", "Pass every checkpoint in a race.",
        "Clean race", "Finish a race without crashing.", "Flawless", "Finish a race with no crash or jump.",
        "Airborne", "Jump twice in one race.", "Record breaker", "Beat a circuit record.",
        "Twice", "Beat a circuit record twice.", "Obsessed", "Beat one circuit record 5 times.",
    };
    /**
     * Positions 1 to 3 only. texts() builds "4th" to "15th" itself and puts them at ids 303..314.
     */
    static final String[] ORDINALS = {"1st", "2nd", "3rd"};

    /**
     * Builds a table of 320 slots in which the slot number is the text id. Ids that are never
     * assigned stay null and are written as empty strings, so each string's place in the file
     * still equals its id.
     */
    static byte[] texts() throws IOException {
        String[] t = new String[320];
        for (String line : TEXTS) {
            // Splits at the first space, so the text itself may contain spaces. An id of 320 or
            // more would throw ArrayIndexOutOfBoundsException.
            int sp = line.indexOf(' ');
            t[Integer.parseInt(line.substring(0, sp))] = line.substring(sp + 1);
        }
        // These three ranges (99..113, 130..144, 300..314) and the achievement range 183..242 hold
        // no ids from TEXTS, so nothing is overwritten.
        for (int i = 0; i < 15; i++) {
            t[99 + i] = CIRCUITS[i];
            t[130 + i] = DRIVERS[i];
            // For example, i = 3 gives "4th" at id 303.
            t[300 + i] = i < 3 ? ORDINALS[i] : (i + 1) + "th";
        }
        for (int i = 0; i < ACHIEVEMENTS.length; i++) t[183 + i] = ACHIEVEMENTS[i];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (String s : t) out.writeUTF(s == null ? "" : s.replace('|', '\u00AC'));
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    static void addFonts(Map<String, byte[]> files) throws IOException {
        // The five fonts share one generator and differ only in pixel size, weight and fill
        // colour.
        files.put("fontMenu.ssf", font(14, true, 0xFFFFFF));
        files.put("fontSmall.ssf", font(12, false, 0xFFFFFF));
        files.put("fontSmall2.ssf", font(11, false, 0xA0E0FF));
        files.put("numbers.ssf", font(13, true, 0xFFFFFF));
        files.put("fontGame.ssf", font(12, true, 0xFFD800));
    }

    /**
     * BitmapFont's layout: a skipped byte, u8 glyph count, per glyph u8 x, y, w, h and s8 x, y
     * offsets, then u8 ascent, s8 letter spacing, u8 line spacing, u8 space width, u8 char
     * count, per char (ascending) a char, u8 part count 1 and the glyph index, then the PNG.
     * Glyphs '!'..'~' carry a one pixel black outline; the space is drawn from spaceWidth.
     */
    static byte[] font(int size, boolean bold, int color) throws IOException {
        // The host's logical sans-serif font is used, so glyph widths, and with them the sheet
        // layout, depend on the machine that runs the tool.
        Font f = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        // Measuring needs a Graphics, and the sheet's size is not known yet, so a 1x1 image
        // supplies one.
        FontMetrics fm = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
        // Each cell is the ascent plus the descent plus 2 rows, one row of outline above and one
        // below. n is 94, the count of chars '!'..'~'.
        int asc = fm.getAscent(), h = asc + fm.getDescent() + 2, n = 126 - 33 + 1;
        int[] gx = new int[n], gy = new int[n], gw = new int[n];
        int x = 0, y = 0;
        for (int i = 0; i < n; i++) {
            // Each glyph is 2 pixels wider than its advance, one outline pixel on each side.
            gw[i] = fm.charWidth((char) (33 + i)) + 2;
            // The packer fills rows 256 pixels wide and wraps when the next glyph would overflow.
            // For example, x = 250 with a glyph 9 wide gives 259, so the glyph starts the next row
            // at x = 0.
            if (x + gw[i] > 256) {
                x = 0;
                y += h;
            }
            gx[i] = x;
            gy[i] = y;
            x += gw[i];
        }
        // y + h covers the last row, which the loop above never closes.
        BufferedImage img = new BufferedImage(256, y + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        g.setFont(f);
        // The +1 keeps the outline's top-left pixel inside the cell, and the baseline sits asc
        // pixels below that row.
        for (int i = 0; i < n; i++) outlined(g, String.valueOf((char) (33 + i)), gx[i] + 1, gy[i] + 1 + asc, color);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(0);
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            // Every glyph reports the full cell height h, an x offset of 1 and a y offset of asc +
            // 1. gx always fits a byte because x stays below 256.
            out.write(new byte[] {(byte) gx[i], (byte) gy[i], (byte) gw[i], (byte) h, 1, (byte) (asc + 1)});
        }
        // The ascent includes the one row of outline above the glyph.
        out.writeByte(asc + 1);
        // -1 is written as the byte 0xFF, which reads back as -1 when read as s8.
        out.writeByte(-1);
        out.writeByte(fm.getDescent() + 1);
        // The space has no glyph, so only its advance from the metrics is stored.
        out.writeByte(fm.charWidth(' '));
        out.writeByte(n);
        // The chars are written in ascending order because 33 + i increases. Each maps to one
        // part, glyph i.
        for (int i = 0; i < n; i++) {
            out.writeChar(33 + i);
            out.writeByte(1);
            out.writeByte(i);
        }
        out.write(png(img));
        return b.toByteArray();
    }

    /**
     * Eight black copies, offset by one pixel in every direction, form a ring that the coloured
     * copy then covers in the middle. With text antialiasing off in gfx, only the two colours
     * reach the PNG palette.
     */
    static void outlined(Graphics2D g, String s, int x, int y, int color) {
        g.setColor(Color.BLACK);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) g.drawString(s, x + dx, y + dy);
        g.setColor(new Color(color));
        g.drawString(s, x, y);
    }

    // ---------------------------------------------------------------- sprites

    /**
     * Sprite's layout: u8 region count, per region short x, short y, u8 w, u8 h; u8 frame count,
     * per frame u8 part count and per part u8 region, short dx, short dy; u8 sequence count, per
     * sequence u8 length and per entry u8 frame, short duration; then the optional palette block
     * and the PNG. frames[i] lists region, dx, dy per part; seqs[i] lists frame, duration.
     */
    static byte[] sprite(int[][] regions, int[][] frames, int[][] seqs, byte[] palettes, byte[] png) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Every count below is one byte, so no list may have more than 255 entries. simple(84,
        // ...) makes 85 frames, which fits.
        out.writeByte(regions.length);
        for (int[] r : regions) {
            // x and y are shorts, but w and h are single bytes, so a region may be at most 255
            // wide or high. The 240-wide selector bar fits.
            out.writeShort(r[0]);
            out.writeShort(r[1]);
            out.writeByte(r[2]);
            out.writeByte(r[3]);
        }
        out.writeByte(frames.length);
        for (int[] fr : frames) {
            // A frame is a flat list of triples (region, dx, dy), so its length divided by 3 gives
            // the part count.
            out.writeByte(fr.length / 3);
            for (int i = 0; i < fr.length; i += 3) {
                out.writeByte(fr[i]);
                out.writeShort(fr[i + 1]);
                out.writeShort(fr[i + 2]);
            }
        }
        out.writeByte(seqs.length);
        for (int[] s : seqs) {
            // A sequence is a flat list of pairs (frame, duration), so its length divided by 2
            // gives its entry count.
            out.writeByte(s.length / 2);
            for (int i = 0; i < s.length; i += 2) {
                out.writeByte(s[i]);
                out.writeShort(s[i + 1]);
            }
        }
        // The palette block, when present, comes between the sequences and the PNG. Only the car
        // sprite passes one.
        if (palettes != null) out.write(palettes);
        out.write(png);
        return b.toByteArray();
    }

    /**
     * Sequences 0..n-1, sequence i showing frame i for 200 ms; frame i is one part of region
     * regionOf(i) at dx, dy. One frame more than sequences, the last a copy of
     * frame n - 1.
     */
    static byte[] simple(int n, int[][] regions, IntUnaryOperator regionOf, int dx, int dy, byte[] palettes, byte[] png) throws IOException {
        // Makes n + 1 frames for n sequences. The last frame is never named by any sequence.
        int[][] frames = new int[n + 1][], seqs = new int[n][];
        // Math.min keeps regionOf from seeing n. For example, with n = 3 the frames use
        // regionOf(0), regionOf(1), regionOf(2) and regionOf(2) again.
        for (int i = 0; i <= n; i++) frames[i] = new int[] {regionOf.applyAsInt(Math.min(i, n - 1)), dx, dy};
        // Each sequence is a one-entry loop that holds frame i for 200 ms.
        for (int i = 0; i < n; i++) seqs[i] = new int[] {i, 200};
        return sprite(regions, frames, seqs, palettes, png);
    }

    /** count regions of w x h side by side. */
    static int[][] row(int count, int w, int h) {
        int[][] r = new int[count][];
        // All regions sit on the top row. For example, row(3, 16, 16) starts them at x 0, 16 and
        // 32.
        for (int i = 0; i < count; i++) r[i] = new int[] {i * w, 0, w, h};
        return r;
    }

    /**
     * Shared by the car drawing, its palettes, its PNG seeds and the car-select images, so the
     * sprite palettes line up with the drawn pixels.
     */
    static final int CAR_RED = 0xD02020, CAR_BLUE = 0x2050D0, CAR_GLASS = 0x203040;

    static void addSprites(Map<String, byte[]> files) throws IOException {
        // Car: 24 headings of 15 degrees, 60x32 cells 4 a row, centred on the car's position.
        // Each cell is RaceCar's corner box (15 ahead, 20 behind, 10 to each side of the
        // position, turned by the heading and projected like RaceCar.projectX/projectY); the car
        // drives towards the -20 end, where the windscreen is. Sequences 4..27, 28..51 and 52..75
        // are the three banks of headings; the other sequences up to 83 show heading 0. Two
        // palettes over indices 0..2: red and blue.
        int[][] cells = new int[24][];
        // Both sheets are 4 cells across and 6 down: 4 x 60 = 240 by 6 x 32 = 192.
        BufferedImage car = new BufferedImage(240, 192, BufferedImage.TYPE_INT_ARGB);
        BufferedImage shadow = new BufferedImage(240, 192, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < 24; k++) {
            // For example, cell k = 5 starts at (60, 32), and its centre is at (90, 48).
            int cx = k % 4 * 60, cy = k / 4 * 32;
            cells[k] = new int[] {cx, cy, 60, 32};
            double a = Math.toRadians(k * 15);
            // Each quad call gets its own Graphics. The glass quad from -9 to -17, 8 to each side,
            // is drawn over the body at its -20 end.
            quad(gfx(car), cx + 30, cy + 16, a, 15, -20, 10, CAR_RED);
            quad(gfx(car), cx + 30, cy + 16, a, -9, -17, 8, CAR_GLASS);
            // The shadow uses the same body box in dark grey, on its own sheet.
            quad(gfx(shadow), cx + 30, cy + 16, a, 15, -20, 10, 0x202020);
        }
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pal);
        // Two palettes of three ints each: first transparent, red and glass, then transparent,
        // blue and glass.
        p.writeByte(2);
        p.writeInt(3);
        for (int c : new int[] {0, CAR_RED, CAR_GLASS, 0, CAR_BLUE, CAR_GLASS}) p.writeInt(c);
        // Seeding the PNG with CAR_RED and CAR_GLASS gives them indices 1 and 2 after transparent
        // 0, matching the palette slots. In regionOf, sequence 30 uses cell (30 - 4) % 24 = 2, at
        // 30 degrees, and sequences outside 4..75 use cell 0. The offsets -30, -16 centre the
        // 60x32 cell.
        files.put("coche.lqa", simple(84, cells, i -> i >= 4 && i < 76 ? (i - 4) % 24 : 0, -30, -16, pal.toByteArray(), png(car, CAR_RED, CAR_GLASS)));
        // Compared with the car's -30, -16, the offsets -28, -13 place the shadow 2 pixels right
        // of and 3 pixels below the car.
        files.put("sombra.lqa", simple(24, cells, i -> i, -28, -13, null, png(shadow)));

        // Objects by id: sprites[2] holds ids 0..26, obj_comunes ids 27..51, publico ids 52..71
        // (GameState.randomByte gives 55..71), efectos2 the broken objects 52 and 53. Each frame
        // is a 64x64 block at the object's position: the box RaceCar collides with is
        // getObjectWidth by getTileExtent, the frame's width by its height plus its first dy.
        String[] theme = {"obj_bosque", "obj_desierto", "obj_nieve"};
        int[] obstacle = {0x1F4A1F, 0x3F7F2F, 0x1F4F3F};
        // The category picks the colour column: ids 15..20 use 1, ids 12..14 use 2, id 6 and ids
        // 21..26 use 3, and the rest use the theme's obstacle colour. For example, id 13 is drawn
        // in 0x5070A0.
        for (int t = 0; t < 3; t++)
            files.put(theme[t] + ".lqa", objects(27, id -> id >= 15 && id <= 20 ? 1 : id >= 12 && id <= 14 ? 2
                : id == 6 || id >= 21 ? 3 : 0, obstacle[t], 0xE0C020, 0x5070A0, 0x909060));
        // Ids 17 and 18 use column 1, ids 1..16 use column 0, and ids 0 and 19..24 use column 2.
        files.put("obj_comunes.lqa", objects(25, i -> i == 17 || i == 18 ? 1 : i >= 1 && i <= 16 ? 0 : 2,
            0x707070, 0xE07020, 0x909060));
        // With a single colour, every id shows the same block.
        files.put("publico.lqa", objects(20, i -> 0, 0xA050A0));
        files.put("efectos2.lqa", objects(2, i -> 0, 0x805030));

        // HUD: the speedometer's frame 0 size sets the dial centre ((w + 55) >> 2, h + 280).
        BufferedImage dial = new BufferedImage(56, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(dial);
        g.setColor(new Color(0x303030));
        // The upper half of a 56x60 ellipse fills the 56x30 image, so the dial is a half disc with
        // its flat edge at the bottom.
        g.fillArc(0, 0, 56, 60, 0, 180);
        // The y offset of -30 puts the image's bottom edge on the anchor point.
        files.put("speedometer.lqa", simple(8, row(1, 56, 30), i -> 0, -27, -30, null, png(dial)));
        files.put("timeclock.lqa", simple(3, row(3, 16, 16), i -> i, 0, 0, null, png(discs(16, 0xFFFFFF, 0xFFD800, 0xFF3030))));
        // efectos: 3 splash, 6 and 7 skid smoke, 9 hit sparks.
        files.put("efectos.lqa", simple(10, row(2, 12, 12), i -> i == 9 ? 1 : 0, -6, -6, null, png(discs(12, 0xC0C0C0, 0xFFE040))));
        // arrows: one sequence per sign type, 0..75; 75 is drawn over the car while refuelling.
        BufferedImage sign = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        g = gfx(sign);
        g.setColor(Color.BLACK);
        // A black square with a yellow inner square 2 pixels in, then a black bar and a black dot
        // below it.
        g.fillRect(0, 0, 32, 32);
        g.setColor(new Color(0xFFD000));
        g.fillRect(2, 2, 28, 28);
        g.setColor(Color.BLACK);
        g.fillRect(14, 6, 4, 13);
        g.fillRect(14, 22, 4, 4);
        // All 76 sign types show the same image.
        files.put("arrows.lqa", simple(76, row(1, 32, 32), i -> 0, -16, -16, null, png(sign)));
        // Menu icons 0..5, 6..11 the same selected (white border).
        int[] icon = {0x808080, 0x40A0E0, 0xE08040, 0xE0C020, 0x40C040, 0xC060C0};
        BufferedImage icons = new BufferedImage(192, 16, BufferedImage.TYPE_INT_ARGB);
        g = gfx(icons);
        // Icons 0..5 get a black border and icons 6..11 a white one. Because of i % 6, icon 7 has
        // the same fill as icon 1.
        for (int i = 0; i < 12; i++) {
            g.setColor(i < 6 ? Color.BLACK : Color.WHITE);
            g.fillRect(i * 16 + 1, 1, 14, 14);
            g.setColor(new Color(icon[i % 6]));
            g.fillRect(i * 16 + 3, 3, 10, 10);
        }
        files.put("iconos_menu.lqa", simple(12, row(12, 16, 16), i -> i, -8, -4, null, png(icons)));
        files.put("selector_animado.lqa", simple(2, row(1, 240, 20), i -> 0, 0, -6, null, png(flat(240, 20, 0x803030))));
        BufferedImage tyres = new BufferedImage(216, 72, BufferedImage.TYPE_INT_ARGB);
        g = gfx(tyres);
        for (int i = 0; i < 3; i++) {
            g.setColor(new Color(0x181818));
            // A dark tyre disc with a hub of its own colour for each compound, centred in each
            // 72-pixel cell.
            g.fillOval(i * 72, 0, 72, 72);
            g.setColor(new Color(new int[] {0xA0A0A0, 0xD0D0E0, 0xC0A060}[i]));
            g.fillOval(i * 72 + 22, 22, 28, 28);
        }
        files.put("tires.lqa", simple(3, row(3, 72, 72), i -> i, -36, 0, null, png(tyres)));
        files.put("money.lqa", simple(2, row(2, 12, 12), i -> i, -6, -6, null, png(discs(12, 0xC09000, 0xFFD800))));

        // 3, 2, 1, GO for 1500 ms each: the controls open 4500 ms into the 6000 ms countdown.
        String[] count = {"3", "2", "1", "GO"};
        Font big = new Font(Font.SANS_SERIF, Font.BOLD, 40);
        // Any Graphics can measure the font, so the dial's is reused.
        FontMetrics fm = gfx(dial).getFontMetrics(big);
        int h = fm.getAscent() + fm.getDescent(), x = 0;
        int[][] regions = new int[4][], frames = new int[5][];
        for (int i = 0; i < 4; i++) {
            // 4 extra pixels leave 2 on each side of the text, which covers the one-pixel outline
            // drawn at region x + 2.
            int w = fm.stringWidth(count[i]) + 4;
            regions[i] = new int[] {x, 0, w, h};
            // Negative half sizes centre each word on the anchor.
            frames[i] = new int[] {i, -w / 2, -h / 2};
            x += w;
        }
        // Frame 4 is the same array as frame 3, so the extra frame shows GO.
        frames[4] = frames[3];
        BufferedImage digits = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
        g = gfx(digits);
        g.setFont(big);
        for (int i = 0; i < 4; i++) outlined(g, count[i], regions[i][0] + 2, fm.getAscent(), 0xFFD800);
        // A single sequence of 4 x 1500 = 6000 ms.
        files.put("321go.lqa", sprite(regions, frames, new int[][] {{0, 1500, 1, 1500, 2, 1500, 3, 1500}}, null, png(digits)));

        BufferedImage logo = flat(200, 80, 0x183060);
        g = gfx(logo);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        // Centred on x = 100 of the 200-wide logo, with the baseline at y = 54.
        outlined(g, "RACING", 100 - g.getFontMetrics().stringWidth("RACING") / 2, 54, 0xFFFFFF);
        files.put("logo.lqa", simple(1, row(1, 200, 80), i -> 0, -100, -40, null, png(logo)));
    }

    /** Fills the rectangle front..back by -hw..hw turned by a and projected at 26 degrees. */
    static void quad(Graphics2D g, int cx, int cy, double a, int front, int back, int hw, int color) {
        // pc and ps are cos 26 and sin 26, about 0.899 and 0.438.
        double c = Math.cos(a), s = Math.sin(a), pc = Math.cos(Math.toRadians(26)), ps = Math.sin(Math.toRadians(26));
        Path2D.Double p = new Path2D.Double();
        int[][] pts = {{front, -hw}, {front, hw}, {back, hw}, {back, -hw}};
        for (int i = 0; i < 4; i++) {
            // Turns each corner by the heading a.
            double rx = pts[i][0] * c - pts[i][1] * s, ry = pts[i][0] * s + pts[i][1] * c;
            // Screen x comes from (rx - ry) * cos 26 and y from (rx + ry) * sin 26. At heading 0
            // the corner (15, -10) lands at (cx + 22.5, cy + 2.2). A corner is at most 22.4 from
            // the centre, so it stays within about 28.4 across and 13.9 down, inside the 60x32
            // cell.
            double x = cx + (rx - ry) * pc, y = cy + (rx + ry) * ps;
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        g.setColor(new Color(color));
        g.fill(p);
    }

    /** Object sheet: n ids, id i drawn as a 64x64 block in colours[category(i)]. */
    static byte[] objects(int n, IntUnaryOperator category, int... colours) throws IOException {
        // One 64-pixel column per colour, not per id. Ids share columns through the category
        // function.
        BufferedImage img = new BufferedImage(64 * colours.length, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        for (int c = 0; c < colours.length; c++) {
            g.setColor(Color.BLACK);
            // A black square with the colour 2 pixels in, which leaves a 2-pixel border.
            g.fillRect(c * 64, 0, 64, 64);
            g.setColor(new Color(colours[c]));
            g.fillRect(c * 64 + 2, 2, 60, 60);
        }
        // The category is used directly as the region function, so id i shows column category(i).
        return simple(n, row(colours.length, 64, 64), category, 0, 0, null, png(img));
    }

    /** Discs of diameter d side by side, one per colour. */
    static BufferedImage discs(int d, int... colours) {
        BufferedImage img = new BufferedImage(d * colours.length, d, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            // For example, discs(12, a, b) puts a at x 0 and b at x 12.
            g.fillOval(i * d, 0, d, d);
        }
        return img;
    }

    // ---------------------------------------------------------------- images

    static void addImages(Map<String, byte[]> files) throws IOException {
        files.put("splash.png", png(flat(240, 320, 0x000000)));
        files.put("cover.png", png(flat(240, 320, 0x183060)));
        files.put("menu_bg.png", png(flat(240, 320, 0x102040)));
        files.put("menu2_bg.png", png(flat(240, 320, 0x203050)));
        files.put("night.png", png(flat(240, 320, 0x181828)));   // popup window background
        files.put("popup.png", png(framed(200, 140, 0x204060)));
        files.put("ranking_header.png", png(flat(240, 62, 0x402020)));

        // Tile sheets, 8 tiles of 32x32 a row, 40 tiles; images[2] by world type.
        String[] sheet = {"mockup5", "mockup3", "mockup4", "mockup"};   // asphalt, desert, dirt, snow
        // For each terrain, entry 0 is the off-road colour and entry 1 the road colour.
        int[][] ground = {{0x3C8C3C, 0x606060}, {0xE0C080, 0xB08850}, {0x4E7A30, 0x8A6A40}, {0xE8F0F8, 0xA8B0B8}};
        String[] terrain = {"asphalt", "desert", "dirt", "snow"};
        for (int t = 0; t < 4; t++) {
            BufferedImage img = new BufferedImage(256, 160, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = gfx(img);
            for (int i = 0; i < 40; i++) {
                // The 40 tiles fill 5 rows of 8. Only tiles 1 and 2 take the road colour, and
                // every other id is drawn off-road.
                int x = i % 8 * 32, y = i / 8 * 32, c = ground[t][i == ROAD || i == START ? 1 : 0];
                g.setColor(new Color(c));
                g.fillRect(x, y, 32, 32);
                g.setColor(new Color(c).darker());
                // Two darker 3x3 dots, so repeated tiles do not look completely flat.
                g.fillRect(x + 7, y + 7, 3, 3);
                g.fillRect(x + 23, y + 21, 3, 3);
                if (i == START)
                    for (int k = 0; k < 4; k++) {
                        g.setColor(Color.WHITE);
                        g.fillRect(x + k * 8, y + (k % 2) * 8, 8, 8);
                        g.fillRect(x + k * 8, y + 16 + (k % 2) * 8, 8, 8);
                    }
            }
            files.put(sheet[t] + ".png", png(img));
            // The terrain icon uses the road colour.
            files.put("terrain_" + terrain[t] + ".png", png(framed(80, 48, ground[t][1])));
        }
        String[] weather = {"sunny", "night", "rainy", "snowy"};
        int[] sky = {0xF0D020, 0x202050, 0x6080A0, 0xF0F0FF};
        for (int i = 0; i < 4; i++) files.put("time_" + weather[i] + ".png", png(framed(40, 32, sky[i])));
        files.put("trans_auto.png", png(framed(64, 34, 0x707070)));
        files.put("trans_manual.png", png(framed(64, 34, 0xA0A0A0)));
        files.put("select_car.png", png(framed(120, 100, CAR_RED)));
        files.put("select_car2.png", png(framed(120, 100, CAR_BLUE)));
        for (int i = 0; i < 15; i++) {
            // The hue steps by 1/15 per circuit, so each of the 15 thumbnails has its own colour.
            BufferedImage img = framed(100, 54, Color.HSBtoRGB(i / 15f, 0.5f, 0.6f));
            Graphics2D g = gfx(img);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            String s = String.valueOf(i + 1);
            // The number i + 1 is centred on x = 50, with its baseline at 37.
            outlined(g, s, 50 - g.getFontMetrics().stringWidth(s) / 2, 37, 0xFFFFFF);
            files.put("circuito" + i + ".png", png(img));
        }
        files.put("niveles.png", png(framed(32, 24, 0x6080A0)));
        files.put("icono_ranking1.png", png(flat(8, 14, 0xFFD800)));
        files.put("icono_ranking2.png", png(flat(8, 14, 0xC0C0C0)));
        // flechas: the up arrow in rows 0..4, the down arrow in rows 5..9 (ScreenRenderer iconW 7, iconH 5).
        BufferedImage arrows = new BufferedImage(7, 10, BufferedImage.TYPE_INT_ARGB);
        // Row r is 2r + 1 pixels wide and centred on column 3: row 0 has 1 pixel and row 3 has 7.
        // Row 9 - r mirrors it for the down arrow, and rows 4 and 5 stay transparent.
        for (int r = 0; r < 4; r++)
            for (int x = 3 - r; x <= 3 + r; x++) {
                arrows.setRGB(x, r, 0xFFFFFFFF);
                arrows.setRGB(x, 9 - r, 0xFFFFFFFF);
            }
        files.put("flechas.png", png(arrows));
    }

    static BufferedImage flat(int w, int h, int color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** A flat image with a white one pixel border. */
    static BufferedImage framed(int w, int h, int color) {
        BufferedImage img = flat(w, h, color);
        Graphics2D g = gfx(img);
        g.setColor(Color.WHITE);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border inside the
        // image.
        g.drawRect(0, 0, w - 1, h - 1);
        return img;
    }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // With antialiasing off, every pixel keeps an exact drawn colour, which keeps the palette
        // png builds within its limit.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    // ---------------------------------------------------------------- encoders

    /**
     * Indexed 8-bit PNG. Index 0 is transparent (tRNS) and takes every pixel with alpha below
     * 128; the seed colours take indices 1, 2, ..., the others follow in order of first use.
     */
    static byte[] png(BufferedImage img, int... seed) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        Map<Integer, Integer> index = new HashMap<>();
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        // Three zero bytes fill palette entry 0, the transparent index.
        plte.write(new byte[3]);
        for (int c : seed) {
            // Alpha is stripped from the key. The first seed gets index 1 and the next gets 2.
            index.put(c & 0xFFFFFF, index.size() + 1);
            plte.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0 (None), as PNG requires.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                // Pixels with alpha below 128 become index 0 whatever their colour.
                if (c >>> 24 < 128) {
                    raw.write(0);
                    continue;
                }
                // Pixels that differ only in alpha share one palette entry.
                Integer i = index.get(c & 0xFFFFFF);
                if (i == null) {
                    i = index.size() + 1;
                    index.put(c & 0xFFFFFF, i);
                    plte.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                }
                raw.write(i);
            }
        }
        if (index.size() > 255) throw new IllegalStateException("more than 256 colours");
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format, with header and checksum, which is what
        // IDAT holds. Closing the stream flushes the last block before z is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The fixed 8-byte PNG signature.
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods 0.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", plte.toByteArray());
        // A single tRNS byte of 0 makes index 0 fully transparent. PNG treats every later index as
        // opaque.
        chunk(out, "tRNS", new byte[1]);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as PNG defines.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Format 0, one track, 96 ticks a beat: a tempo event, four silent beats, end of track. */
    static byte[] midi() {
        // The track length field 12 equals the count of event bytes that follow it, so adding an
        // event means raising that count.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }
}
