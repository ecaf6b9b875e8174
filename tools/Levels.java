// The level files for ResourceGenerator: dani.bin, the 40 track segment types that
// GameState.loadSegmentTypes reads through loadSegmentType, and mapa0.lev .. mapa15.lev, read by
// GameState.loadTrackFile (slots 0..14 the circuits, 15 the tutorial).
//
// Every track is a straight road. RaceCar moves a car that is not steering along the screen angle
// curveLookup gives its heading, backwards (reverseSign -1): heading 90 goes right and up, 0 left
// and up, 270 left and down, each 26 degrees off the horizontal. The road is a chain of 7x7-tile
// segments along that line, each next one 224 pixels further in x, so every point of the road
// lies in a segment (a car with no corner on a segment crashes). Checkpoint lines are 640 pixels
// apart: a passed line blocks the next one for 35 frames, and the top speed is 15 pixels a frame.

import java.io.ByteArrayOutputStream;
import java.util.Map;

public final class Levels {
    /** Per slot: ScreenRenderer.angleTable, and GameState.costTableA[slot].length - 1 checkpoints. */
    static final int[] HEADING = {90, 90, 90, 90, 0, 0, 90, 0, 90, 90, 90, 0, 270, 270, 90, 90};
    /**
     * The finish lies at FIRST + n * GAP along the road, so slot 0, with one checkpoint, finishes
     * 1040 from the start.
     */
    static final int[] CHECKPOINTS = {1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4};
    /** Tile ids of ResourceGenerator's sheets; points outside every segment show fallbackTile 39. */
    static final int OFF = 0, ROAD = 1, START = 2;
    /** Segment types: the road rising to the right (headings 90, 270) or falling, then the same with the start line. */
    static final int RISING = 0, FALLING = 1, RISING_START = 2, FALLING_START = 3;
    /**
     * SEG is seven 32-pixel tiles. ROAD_HALF is the road's half-width and LINE_HALF half the
     * length of each road line.
     */
    static final int SEG = 224, ROAD_HALF = 72, LINE_HALF = 64, FIRST = 400, GAP = 640;
    /** Objects: an obstacle, the breakable 44, a ramp and a decoration that nothing hits. */
    static final int OBSTACLE = 28, BREAKABLE = 44, RAMP = 15, DECOR = 46;

    public static void addTo(Map<String, byte[]> files) {
        Out seg = new Out();
        for (int t = 0; t < 40; t++) {
            // Each type is a 7 by 7 grid. Only types 0..3 draw a sloped road through it; the other
            // 36 are road everywhere.
            seg.b(7);
            seg.b(7);
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 7; c++) seg.b(t > FALLING_START ? ROAD : tile(t, 32 * c - 96, 32 * r - 96));
            seg.b(0);   // no edge points in routesA, routesB, routesC
            seg.b(0);
            seg.b(0);
        }
        files.put("dani.bin", seg.toByteArray());
        for (int slot = 0; slot < 16; slot++) files.put("mapa" + slot + ".lev", level(slot));
    }

    /** The tile of a cell whose centre is (x, y) from the segment's centre. */
    static int tile(int type, int x, int y) {
        // Unit vector along the road at 26 degrees. Even types negate y, since screen y grows
        // downward, so their road rises to the right.
        double ux = Math.cos(Math.toRadians(26)), uy = Math.sin(Math.toRadians(26)) * (type % 2 == 0 ? -1 : 1);
        // The cross product is the distance from the centre line: in a rising type the cell (0,
        // 96) is about 86 away, at least 72, so it is off the road.
        if (Math.abs(x * uy - y * ux) >= ROAD_HALF) return OFF;
        // Start tiles appear only in types 2 and 3, in cells less than 16 along the road from the
        // centre, a band one tile wide across the road.
        return type >= RISING_START && Math.abs(x * ux + y * uy) < 16 ? START : ROAD;
    }

    static byte[] level(int slot) {
        // For heading 90, c = 154 degrees gives dx ≈ 0.90 and dy ≈ -0.44 after the negation, which
        // is right and up.
        double c = Math.toRadians(HEADING[slot] == 0 ? 26 : HEADING[slot] == 90 ? 154 : 334);   // RaceCar.curveLookup
        double dx = -Math.cos(c), dy = -Math.sin(c);   // the way the car moves
        double nx = -dy, ny = dx;                      // across the road, to the car's right
        // With these starts every segment stays at positive coordinates, including the one behind
        // the start; slot 15, for example, ends near y 359.
        double sx = dx > 0 ? 400 : 3800, sy = dy < 0 ? 2000 : 400;
        int n = CHECKPOINTS[slot], finish = FIRST + n * GAP;
        // Opposite signs mean x grows while y shrinks or the reverse, so the road rises on screen.
        int type = dx * dy < 0 ? RISING : FALLING;
        Out out = new Out();
        out.b(2);   // axisMode, which the loader overwrites with 2

        // The distance along the road between segment centres, chosen so their x differs by
        // exactly SEG: 224 / 0.899 ≈ 249. Slot 0 needs ceil(1340 / 249) = 6, so it has segments
        // -1..6, eight in all, running past the finish.
        double step = SEG / Math.abs(dx);
        int last = (int) Math.ceil((finish + 300) / step);
        out.s(last + 2);
        for (int k = -1; k <= last; k++) {
            // Segment 0, centred on the start, uses the start-line variant of its type.
            out.b(k == 0 ? type + 2 : type);
            // The segment's top-left corner, half a SEG before its centre on the line.
            out.s((int) Math.round(sx + k * step * dx) - SEG / 2);
            out.s((int) Math.round(sy + k * step * dy) - SEG / 2);
        }
        out.b(-1);

        // {type, distance along the road, offset to the right}. A car tests the objects between
        // two searches of the y-sorted list, and the one with the largest y there is left out, so
        // each object that can be hit has a decoration beside it further down the screen.
        int[][] objects = slot != 0 ? new int[][] {{DECOR, 0, 120}, {DECOR, 0, -120}}
            : new int[][] {{DECOR, 0, -120}, {BREAKABLE, 200, 0}, {DECOR, 200, 120}, {OBSTACLE, 550, 64},
                {DECOR, 550, 120}, {OBSTACLE, 700, -64}, {DECOR, 700, 120}, {RAMP, 850, 0}, {DECOR, 850, 120}};
        out.s(objects.length);
        for (int[] o : objects) {
            out.b(o[0]);
            out.s((int) Math.round(sx + o[1] * dx + o[2] * nx) - 32);   // centre of the 64x64 box
            out.s((int) Math.round(sy + o[1] * dy + o[2] * ny) - 32);
        }
        out.b(-1);

        // Road lines: the start (where the cars are put), the checkpoints, the finish.
        out.s(n + 2);
        line(out, sx, sy, dx, dy, 0);
        for (int i = 0; i <= n; i++) line(out, sx, sy, dx, dy, FIRST + i * GAP);
        out.b(-1);

        // Signs {type, distance}. RaceCar never tests the first and the last record.
        int[][] signs = slot == 0 ? new int[][] {{0, 0}, {0, 100}, {1, 320}, {0, 0}}
            : slot == 15 ? new int[][] {{0, 0}, {72, 200}, {72, 720}, {73, 1300}, {72, 1900}, {0, 0}}
            : new int[0][];
        // Slots 1..14 write a count of 0 and no signs.
        out.s(signs.length);
        for (int[] s : signs) {
            out.b(s[0]);
            line(out, sx, sy, dx, dy, s[1]);
        }
        out.b(-1);
        out.b(-2);
        return out.toByteArray();
    }

    /** A line across the road at a distance along it. */
    static void line(Out out, double sx, double sy, double dx, double dy, int at) {
        double x = sx + at * dx, y = sy + at * dy;
        out.s((int) Math.round(x + LINE_HALF * dy));
        out.s((int) Math.round(y - LINE_HALF * dx));
        out.s((int) Math.round(x - LINE_HALF * dy));
        out.s((int) Math.round(y + LINE_HALF * dx));
    }

    /** Big-endian bytes and shorts, as DataInputStream reads them. */
    static final class Out extends ByteArrayOutputStream {
        void b(int v) {
            // write keeps only the low 8 bits, so -1 is written as 0xFF.
            write(v);
        }

        void s(int v) {
            // High byte first; values must fit in 16 bits, as every coordinate here does.
            write(v >> 8);
            write(v);
        }
    }
}
