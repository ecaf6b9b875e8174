package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Static helpers for integer trigonometry, CRC-32, PNG palette recolouring, and resource and
 * record-store access.
 */
public final class ResourceUtil {
    private static int[] crcTable = null;
    /**
     * Entries cover 0 to 90 degrees. Entry 90 is 1024, so sinDegrees returns values scaled by
     * 1024.
     */
    public static final int[] sinTable = new int[] {0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
                                                    178, 195, 213, 230, 248, 265, 282, 299, 316,
                                                    333, 350, 367, 384, 400, 416, 433, 449, 465,
                                                    481, 496, 512, 527, 543, 558, 573, 587, 602, 
                                                    616, 630, 644, 658, 672, 685, 698, 711, 724, 
                                                    737, 749, 761, 773, 784, 796, 807, 818, 828, 
                                                    839, 849, 859, 868, 878, 887, 896, 904, 912,
                                                    920, 928, 935, 943, 949, 956, 962, 968, 974,
                                                    979, 984, 989, 994, 998, 1002, 1005, 
                                                    1008, 1011, 1014, 1016, 1018, 
                                                    1020, 1022, 1023, 1023, 
                                                    1024, 1024
                                                    };

    /**
     * Folds each quadrant onto the 0..90 table. Angles beyond ±180 are shifted by 360 and retried:
     * 270 becomes -90 and gives -1024, and -200 becomes 160 and reads entry 20.
     */
    public static int sinDegrees(int degrees) {
        int ret;
        if (degrees >= 0 && degrees <= 90) {
            ret = sinTable[degrees];
        } else if (-90 <= degrees && degrees < 0) {
            ret = -sinTable[-degrees];
        } else if (90 < degrees && degrees <= 180) {
            ret = sinTable[180 - degrees];
        } else if (-180 <= degrees && degrees < -90) {
            ret = -sinTable[180 + degrees];
        } else {
            if (degrees > 180) {
                for (; degrees > 180; degrees -= 360) {
                    // do nothing
                }
            } else if (degrees < 180) {
                for (; degrees < 0; degrees += 360) {
                    // do nothing
                }
            } else {   // this should never happen
                System.out.println(new StringBuffer().append("CAN'T COMPUTE sin(").append(degrees).append(")").toString());
            }
            ret = sinDegrees(degrees);
        }
        return ret;
    }

    public static int cosDegrees(int degrees) {
        // cos 0 becomes sinDegrees(90), which is 1024.
        return sinDegrees(90 + degrees);
    }


    /**
     * Reflected CRC-32 as used by PNG chunks. The 256-entry table is built on the first call, and
     * the result is returned unsigned in a long.
     */
    private static long crc32(byte[] base, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            int n = 0;
            while (n < 256) {
                int c = n;
                int k = 8;
                while (--k >= 0) {
                    if ((c & 1) != 0) {
                        c = (c >>> 1) ^ 0xedb88320;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n++] = c;
            }
        }
        int crc = 0xffffffff;
        while (--length >= 0) {
            crc = crcTable[(crc ^ base[offset++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffffL;
    }


    /**
     * Open a resource stream
     *
     * @param name file to open
     * @return stream if success otherwise null
     */
    public static DataInputStream openResource(String name) {
        DataInputStream src = null;
        try {
            // A leading slash is prepended, so name is given without one.
            src = new DataInputStream(MIDletBridge.getResourceAsStream(name.getClass(), new StringBuffer().append("/").append(name).toString()));

        } catch (Exception e) {
        }
        // Null only when opening throws.
        return src;
    }


    /**
     * Replace every occurrence of substr in original with newStr.
     * @param original to modify
     * @param substr to look for
     * @param newStr what to replace the substr with
     * @return the string with substr replaced
     */
    public static String replaceSubstring(String original, String substr, String newStr) {
        String replaced;
        if (original.length() == 0) // nothing to do
        {
            replaced = original;
        } else {
            int subLen = substr.length();
            // An empty substr would match everywhere, so the original is returned.
            if (subLen == 0) {
                replaced = original;
            } else {
                StringBuffer ret = new StringBuffer();
                int offset = original.indexOf(substr);
                String target = original;
                while (offset != -1) {
                    if (offset != 0)   // copy the text before the match
                    {
                        // lim always equals offset, so exactly the text before the match is
                        // copied. ("a-b-c", "-", "+") gives "a+b+c".
                        int lim = (offset - subLen) + substr.length();
                        ret.append(new StringBuffer().append(target.substring(0, lim)).append(newStr).toString());
                    } else   // match at the start, nothing to copy before it
                    {
                        ret.append(newStr);
                    }
                    target = target.substring(offset + subLen);
                    offset = target.indexOf(substr);
                }
                ret.append(target);
                replaced = ret.toString();
            }
        }
        return replaced;
    }

    /**
     * Replace all records of a record store with the given data
     *
     * @param name record store name
     * @param dos data to store
     */
    public static void saveRecord(String name, ByteArrayOutputStream dos) {
        RecordStore rs = null;
        try {
            // All existing records are deleted first, so after success the store holds only this
            // one record. dos is closed only on success; the store is closed either way.
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            byte[] outb = dos.toByteArray();
            rs.addRecord(outb, 0, outb.length);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Each colour packs the palette index in its top byte with red, green and blue below it, so
     * 0x02FF0000 sets entry 2 to pure red. png is changed in place. Returns false when no PLTE
     * chunk is found.
     */
    public static boolean recolorPng(byte[] png, int[] colors) {
        int[] argbSize = {colors.length, 4};
        short[][] argb = new short[argbSize[0]] [argbSize[1]];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            argb[i][0] = (short) ((c >> 24) & 0xFF);
            argb[i][1] = (short) ((c >> 16) & 0xFF);
            argb[i][2] = (short) ((c >> 8) & 0xFF);
            argb[i][3] = (short) ((c) & 0xFF);
        }
        return (recolorPngChunk(png, argb));
    }

    private static boolean recolorPngChunk(byte[] png, short[][] argb) {
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. The first chunk
        // follows the 8-byte signature.
        int idx = 8;
        // walk the chunks after the PNG signature until the PLTE chunk
        while (idx < png.length) {
            int chunkLen = ((png[(idx + 0)] << 24) + (png[(idx + 1)] << 16) + (png[(idx + 2)] << 8) + (png[(idx + 3)] & 255));
            // Bytes 80 76 84 69 are the ASCII type "PLTE".
            if ((png[(idx + 4)] == 80) && (png[(idx + 5)] == 76) && (png[(idx + 6)] == 84) && (png[(idx + 7)] == 69)) {
                int offset = idx + 8;   //skip to data
                for (int i = 0; i < argb.length; i++) {
                    // Each palette entry is 3 bytes of RGB.
                    int index = offset + 3 * argb[i][0];
                    png[index] = (byte) (argb[i][1] & 255);
                    png[(index + 1)] = (byte) (argb[i][2] & 255);
                    png[(index + 2)] = (byte) (argb[i][3] & 255);
                }
                // The CRC covers type and data but not the length field. It must be recomputed
                // after the palette bytes change.
                long crc = crc32(png, idx + 4, chunkLen + 4);
                idx += 8;
                int cOff = idx + chunkLen;   // jump to crc
                png[(cOff + 0)] = (byte) ((crc & 0xFF000000) >> 24);
                png[(cOff + 1)] = (byte) ((crc & 0xFF0000) >> 16);
                png[(cOff + 2)] = (byte) ((crc & 0xFF00) >> 8);
                png[(cOff + 3)] = (byte) (crc & 0xFF);
                return true;
            }
            // Skips length, type, data and CRC to reach the next chunk.
            idx += 8;
            idx = (idx + chunkLen + 4);
        }

        return (false);
    }

    public static DataInputStream openRecordStream(String name) {
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            // The store must already exist; otherwise, or when it has no records, null is
            // returned. Only the first enumerated record is read, into memory, so the store is
            // closed either way.
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
            dis = new DataInputStream(bais);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return (dis);
    }

    /**
     * Reads num UTF strings, turning each '¬' into a newline, and closes the stream.
     *
     * @param stream stream to read from
     * @param num number of strings to read
     * @return returns the array of read strings
     */
    public static final String[] readStrings(DataInputStream stream, int num) {
        // On an IOException the remaining entries stay null and the stream is left open.
        String[] ret = new String[num];
        try {
            for (int num1 = 0; num1 < num; num1++) {
                String s = stream.readUTF();
                ret[num1] = ResourceUtil.replaceSubstring(s, "¬", "\n");
                }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
