/*
 * Maps resource names to byte ranges inside numbered bank streams. The constructor reads the name
 * index from bank "/res0" once. Each lookup then opens the bank named by the entry and skips to
 * the entry's offset, and either returns that positioned stream or reads exactly the entry's size
 * into an array.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public final class ResourceTable {
    // Resource index info
    private int resourceCount;
    private String[] resourceNames;
    private byte[] resourceBanks;
    private short[] resourceSizes;
    private int[] resourceOffsets;

    public ResourceTable() {
        this.loadIndex();
    }

    private int indexOf(String resourceName) {
        int resourceIndex = -1;

        // The scan is linear and the first match wins, so a duplicate name resolves to its
        // earliest entry; -1 makes the later array reads throw.
        for (int i = 0; i < this.resourceCount; i++)
            if (this.resourceNames[i].equals(resourceName)) {
                resourceIndex = i;
                break;
            }

        return resourceIndex;
    }

    private void loadIndex() {
        try {
            DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/res0"));
            byte[] buffer = new byte[256];

            // The leading short is read and discarded; the entry count is one unsigned byte, so
            // the index holds at most 255 entries.
            in.readShort();
            this.resourceCount = in.readUnsignedByte();
            this.resourceNames = new String[this.resourceCount];
            this.resourceBanks = new byte[this.resourceCount];
            this.resourceSizes = new short[this.resourceCount];
            this.resourceOffsets = new int[this.resourceCount];

            // Each entry is a name-length byte, that many name bytes, a bank byte, a size short
            // and an offset int; a 256-byte buffer fits the longest possible name.
            for (int i = 0; i < this.resourceCount; i++) {
                int nameLen = in.readUnsignedByte();
                in.readFully(buffer, 0, nameLen);
                this.resourceNames[i] = new String(buffer, 0, nameLen);
                this.resourceBanks[i] = (byte) in.readUnsignedByte();
                this.resourceSizes[i] = in.readShort();
                this.resourceOffsets[i] = in.readInt();
            }

            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on any failure. GameState.collectGarbage is reached only after a successful read.
     */
    private byte[] readResourceBytes(String resourceName) {
        try {
            int resourceIndex = this.indexOf(resourceName);

            // The bank byte is appended to the path, so bank 2 opens "/res2".
            DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/res" + this.resourceBanks[resourceIndex]));

            in.skip(this.resourceOffsets[resourceIndex]);

            byte[] resourceBytes = new byte[this.resourceSizes[resourceIndex]];
            in.readFully(resourceBytes);
            in.close();

            GameState.collectGarbage();

            return resourceBytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on failure; otherwise the caller owns the returned stream and must close it.
     */
    public final DataInputStream openResource(String resourceName) {
        try {
            int resourceIndex = this.indexOf(resourceName);

            DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/res" + this.resourceBanks[resourceIndex]));
            in.skip(this.resourceOffsets[resourceIndex]);

            return in;
        } catch (Exception e) {
        }

        return null;
    }

    public final Image createImage(String resourceName) {
        byte[] imageBytes = this.readResourceBytes(resourceName);
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }
}
