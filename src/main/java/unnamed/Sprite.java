/*
 * Loads an animated sprite from a stream and draws it from a single atlas image. The stream holds
 * atlas regions, frames built from regions placed at offsets, and sequences of (frame, duration)
 * pairs, then optionally palettes, then the encoded image, which is read to the stream's end.
 * Drawing picks a frame for a given time and draws each of its parts by clipping to the part's
 * rectangle and drawing the atlas, plain or mirrored. The measure methods also leave the last
 * measured extents in the public min/max fields, and computeBounds caches a width and height per
 * frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   private Image image;  // Atlas image of this sprite
   /**
    * Four shorts per region: atlas x, atlas y, width and height, with width and height in the
    * range 0 to 255.
    */
   private short[] regions;

   private int regionCount;
   /**
    * Three shorts per part: region index, x offset and y offset.
    */
   private short[][] frames;
   private int frameCount;
   /**
    * Slot 0 holds the total duration, followed from slot 1 by (frame index, duration) pairs.
    */
   private short[][] timelines;
   private int sequenceCount;
   private short[] frameWidths;
   private short[] frameHeights;
   private int paletteCount;

   /**
    * These are overwritten by every measureWidth or measureHeight call, including the ones made
    * during construction.
    */
   public int maxX;
   public int minX;
   public int maxY;
   public int minY;

   /**
    * Image-only constructor: reads the data and image of a file.
    */
   public Sprite(DataInputStream in) {
      try {
         // Reading must follow stream order: data first, then the image, which consumes and closes
         // the stream.
         readData(in);
         readImage(in, null);
         this.computeBounds();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Recolorization constructor: reads the data, palette, and palette image of a file.
    */
   public Sprite(DataInputStream in, int paletteIndex) {
      try {
         this.readData(in);

         int[] newIntColors = this.readPalettes(in, paletteIndex);

         // Palette 0 keeps the image's own colors, so no recoloring is done.
         if (paletteIndex == 0) this.readImage(in, null);
         else				  this.readImage(in, newIntColors);

         this.computeBounds();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final int getFrameWidth(int frameIndex) {
      return this.frameWidths[frameIndex];
   }

   /**
    * For example, parts with dx 0 and width 10 and with dx -4 and width 6 give min -4 and max 10,
    * so the width is 14. Mirrored, the spans become -10..0 and -2..4, which also gives 14.
    */
   public final int measureWidth(int frameIndex, int transform) {
      short[] frameData = this.frames[frameIndex];

      this.minX = Integer.MAX_VALUE;
      this.maxX = Integer.MIN_VALUE;

      for (int i = 0; i < frameData.length / 3; i++) {
         int index = frameData[i * 3 + 0];

         int dx = frameData[i * 3 + 1];

         // Must be done because this.regions contains uint8s ranging up to 255.  0xFF allows us to recast the bits to an unsigned Java int.
         int width = this.regions[(index << 2) + 2] & 0xFF;

         // A mirrored part spans from -dx-width to -dx, matching where drawFrameFlipped and
         // drawRegionFlipped place it.
         if (transform == Sprite.TRANS_MIRROR) {
            this.minX = Math.min(this.minX, -dx - width);
            this.maxX = Math.max(this.maxX, -dx);
         }
         else {
            this.minX = Math.min(this.minX, dx);
            this.maxX = Math.max(this.maxX, dx + width);
         }
      }

      return Math.abs(this.maxX - this.minX);
   }

   public final int getFrameHeight(int frameIndex) {
      return this.frameHeights[frameIndex];
   }

   /**
    * There is no transform parameter, because mirroring only flips the horizontal axis.
    */
   public final int measureHeight(int frameIndex) {
      short[] frameData = this.frames[frameIndex];

      this.minY = Integer.MAX_VALUE;
      this.maxY = Integer.MIN_VALUE;

      for (int i = 0; i < frameData.length / 3; i++) {
         int index = frameData[i * 3 + 0];

         int dy = frameData[i * 3 + 2];

         // Must be done because this.regions contains uint8s ranging up to 255.  0xFF allows us to recast the bits to an unsigned Java int.
         int height = this.regions[(index << 2) + 3] & 0xFF;

         this.minY = Math.min(this.minY, dy);
         this.maxY = Math.max(this.maxY, dy + height);
      }

      return Math.abs(this.maxY - this.minY);
   }

   public final int getFirstPartY(int frameIndex) {
      // Reads the dy of part 0, so the frame must have at least one part.
      return this.frames[frameIndex][2];
   }

   private int getEndFrame(int sequenceIndex) {
      // The frame of the sequence's last (frame, duration) pair.
      return this.timelines[sequenceIndex][this.timelines[sequenceIndex].length - 2];
   }

   private int findFrame(int sequenceIndex, long time, boolean cycle) {
      // Wraps time by the cached total; with a total of 30, time 45 becomes 15.
      if (cycle) time = time % this.timelines[sequenceIndex][0];

      // Walk the timeline until the accumulated duration passes the given time
      int entryCount = this.timelines[sequenceIndex].length - 1 >> 1;
      int entry = 0;
      // Each step adds the duration of the entry just passed, so the loop stops one past the pair
      // whose span contains time. For the timeline [30, 5,10, 6,20] and time 15, t goes 0, 10, 30,
      // entry ends at 2, and frame 6 is chosen. Without cycling, a time past the total stays on
      // the last pair.
      for (long t = 0L; t <= time && entry < entryCount; t += this.timelines[sequenceIndex][(entry++ << 1) + 1 + 1]) { }

      return this.timelines[sequenceIndex][(entry - 1 << 1) + 1];
   }

   private void computeBounds() {
      this.frameWidths = new short[this.frameCount];
      this.frameHeights = new short[this.frameCount];

      for (int i = 0; i < this.frameCount; ++i) {
         // Runs after readData because it reads frames and regions; each result is narrowed to a
         // short.
         this.frameWidths[i] = (short)this.measureWidth(i, TRANS_NONE);
         this.frameHeights[i] = (short)this.measureHeight(i);
      }
   }

   private void readData(DataInputStream in) throws Exception {
      // Read regions
      this.regionCount = in.readUnsignedByte();
      // Region, part and sequence counts are each one unsigned byte, so none can exceed 255.
      this.regions = new short[this.regionCount << 2];

      for (int i = 0; i < this.regionCount; i++) {
         short x = in.readShort();
         short y = in.readShort();
         short width = (short)in.readUnsignedByte();
         short height = (short)in.readUnsignedByte();

         this.regions[(i << 2) + 0] = x;
         this.regions[(i << 2) + 1] = y;
         this.regions[(i << 2) + 2] = width;
         this.regions[(i << 2) + 3] = height;
      }

      // Read frames
      this.frameCount = in.readUnsignedByte();
      this.frames = new short[this.frameCount][];

      for (int i = 0; i < this.frameCount; i++) {
         int partCount = in.readUnsignedByte();

         this.frames[i] = new short[partCount * 3];

         for (int j = 0; j < partCount; j++) {
            short regionIndex = (short)in.readUnsignedByte();
            short dx = in.readShort();
            short dy = in.readShort();

            this.frames[i][(j * 3) + 0] = regionIndex;
            this.frames[i][(j * 3) + 1] = dx;
            this.frames[i][(j * 3) + 2] = dy;
         }
      }

      // Read timeline
      this.sequenceCount = in.readUnsignedByte();
      this.timelines = new short[this.sequenceCount][];

      for (int i = 0; i < this.sequenceCount; i++) {
         int seqLength = in.readUnsignedByte();
         // One slot for the total plus two per pair.
         this.timelines[i] = new short[(seqLength << 1) + 1];

         short totalT = 0;
         for (int j = 0; j < seqLength; j++) {
            short frameIndex = (short)in.readUnsignedByte();
            short frameDuration = in.readShort();

            this.timelines[i][(j << 1) + 1 + 0] = frameIndex;
            this.timelines[i][(j << 1) + 1 + 1] = frameDuration;
            totalT += frameDuration;
         }

         // Cache the sum of all frame durations
         this.timelines[i][0] = totalT;
      }
   }

   private void readImage(DataInputStream in, int[] newIntColors) throws Exception {
      ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
      byte[] buffer = new byte[128];

      // Copies everything left in the stream, so the image must be the stream's final section.
      for (int numRead = in.read(buffer); numRead != -1; numRead = in.read(buffer)) {
         imageOut.write(buffer, 0, numRead);
      }

      byte[] imageBytes = imageOut.toByteArray();

      // Recoloring works on the encoded bytes before decoding.
      if (newIntColors != null) ResourceUtil.recolorPng(imageBytes, newIntColors);

      this.image = Image.createImage(imageBytes, 0, imageBytes.length);

      imageOut.close();
      in.close();
   }

   private void drawFrame(Graphics g, int frameIndex, int x, int y) {
      short[] frameData = this.frames[frameIndex];

      // Parts are drawn in stored order, so later parts cover earlier ones where they overlap.
      for (int i = 0; i < frameData.length / 3; i++) {
         int index = frameData[i * 3 + 0];
         int dx = frameData[i * 3 + 1];
         int dy = frameData[i * 3 + 2];

         this.drawRegion(g, index, x + dx, y + dy);
      }
   }

   private void drawFrameFlipped(Graphics g, int frameIndex, int x, int y, int mirroring) {
      short[] frameData = this.frames[frameIndex];

      for (int i = 0; i < frameData.length / 3; i++) {
         int index = frameData[i * 3 + 0];

         int dx = frameData[i * 3 + 1];
         int dy = frameData[i * 3 + 2];

         // When mirrored, the part's offset is reflected about x.
         if (mirroring == TRANS_MIRROR) this.drawRegionFlipped(g, index, x - dx, y + dy, mirroring);
         else this.drawRegionFlipped(g, index, x + dx, y + dy, mirroring);
      }
   }

   private int[] readPalettes(DataInputStream in, int paletteIndex) throws Exception {
      // Layout is a count byte and a color-count int, then count times size ints. Only the
      // requested palette is kept, and the others are read only to advance the stream. If
      // paletteIndex is not below the count, the array stays all zeros.
      this.paletteCount = in.readUnsignedByte();

      int pSize = in.readInt();
      int[] newIntColors = new int[pSize];

      for (int i = 0; i < this.paletteCount; i++)
         for (int j = 0; j < pSize; j++) {
            // The top byte holds the color's position j and the low 24 bits its RGB, so j 3 with
            // 0xAA112233 becomes 0x03112233.
            if (i == paletteIndex) newIntColors[j] = (j << 24) | (in.readInt() & 0xFFFFFF);

            // If this isn't the palette we're reading, still advance the stream pointer.
            else {
               in.readInt();
            }
         }

      return newIntColors;
   }

   private void drawRegion(Graphics g, int regionIndex, int x, int y) {
      // Set up intermediary vars used for reading the current set of region data
      final int regionX = this.regions[(regionIndex << 2) + 0];
      final int regionY = this.regions[(regionIndex << 2) + 1];
      final int regionWidth = this.regions[(regionIndex << 2) + 2] & 0xFF;
      final int regionHeight = this.regions[(regionIndex << 2) + 3] & 0xFF;

      // Lock the clip to be within the region we're about to draw
      g.setClip(x, y, regionWidth, regionHeight);

      // Draw the atlas shifted so that the region lands inside the clip
      g.drawImage(this.image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
   }

   private void drawRegionFlipped(Graphics g, int regionIndex, int x, int y, int mirroring) {
      // Set up intermediary vars used for reading the current set of region data
      final int regionX = this.regions[(regionIndex << 2) + 0];
      final int regionY = this.regions[(regionIndex << 2) + 1];
      final int regionWidth = this.regions[(regionIndex << 2) + 2] & 0xFF;
      final int regionHeight = this.regions[(regionIndex << 2) + 3] & 0xFF;

      // Shifting left by the width makes the mirrored region end at x, giving the -dx-width to -dx
      // span that measureWidth uses.
      if (mirroring == TRANS_MIRROR) x -= regionWidth;

      // Lock the clip to be within the region we're about to draw
      g.setClip(x, y, regionWidth, regionHeight);

      // Draw the region with the given transform
      g.drawRegion(this.image, regionX, regionY, regionWidth, regionHeight, mirroring, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void playSequence(Graphics g, int sequenceIndex, long time, int x, int y, boolean cycle, int mirroring) {
      try {
         // Time is made non-negative first; on any exception the time is printed and nothing more
         // is drawn.
         this.drawFrameFlipped(g, this.findFrame(sequenceIndex, Math.abs(time), cycle), x, y, mirroring);
      }
      catch (Exception e) {
         System.out.println("Time = " + time);
      }
   }

   public final boolean drawSequence(Graphics g, int sequenceIndex, long time, int x, int y, boolean cycle) {
      int lastFrameIndex = -1;

      try {
         lastFrameIndex = this.findFrame(sequenceIndex, Math.abs(time), cycle);
         this.drawFrame(g, lastFrameIndex, x, y);
      }
      catch (Exception e) {
         System.out.println("Time = " + time);
      }

      // Compares frame index numbers, not positions, so this is true when the chosen frame's index
      // is at least that of the last pair. It is false if frame lookup threw and the sequence ends
      // on frame 0 or above.
      return lastFrameIndex >= this.getEndFrame(sequenceIndex);
   }

   // ---------------------------
   // Sprite-relevant constants
   // ---------------------------
   public static final int TRANS_NONE = 0;
   /**
    * These values are passed unchanged as the transform argument of Graphics.drawRegion, where 0
    * means no transform and 2 means a horizontal mirror.
    */
   public static final int TRANS_MIRROR = 2;
}
