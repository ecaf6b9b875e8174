/*
 * Holds a table of sine values and computes a fixed-point square root by integer Newton steps; for
 * inputs with 10 fraction bits the result keeps that format.
 */
package unnamed;

public final class FixedMath {
    private static final long[] sinTable = new long[] {0,     18,     36,     54,  71,      89,     107,    125,    143,
                        160,    178,    195,    213,    230,    248,    265,     282,    299,    316,
                        333,    350,    367,    384,    400,    416,    433,     449,    465,    481, 
                         496,    512,    527,    543,    558,    573,    587,    602,    616,    630,    644,  
                         658,    672,    685,    698,    711,    724,    737,    749,    761,    773,    784,  
                         796,    807,    818,    828,    839,    849,    859,    868,    878,    887,    896,   
                         904,    912,    920,    928,    935,    943,    949,    956,    962,    968,    974,  
                         979,    984,    989,    994,    998,    1002,    1005,    1008,    1011,    1014,     
                         1016,    1018,    1020,    1022,    1023,   1023,       1024, 1024};
                    
    /**
     * Compute the Squareroot of a fixed point number.
     */
    public static long fixedSqrt(long x) {
        long original;
        long root;
        // Zero returns at once, since the loop divides by root.
        if (x == 0) {
            original = 0;
            root = 0;
        } else {
            // This shift and the one inside the division make the loop find the root of x times
            // 2^20, and the final shift by 5 leaves sqrt(x) times 32: x = 4096 (4.0) converges to
            // 65536 and returns 2048 (2.0).
            original = x << 10;
            root = original;
            long oldroot = 0;
            while (oldroot != root) {
                long next = (root + (original << 10) / root) >> 1;
                oldroot = root;
                // From above the steps fall to the floor of the root, then may swing between it and one more.
                root = Math.min(next, root);
            }
            root = root >> 5;
        }
        return root;
    }
}
