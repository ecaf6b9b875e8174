/*
 * Renders text with a bitmap font read from one stream: glyph rectangles, per-character glyph
 * lists, spacing metrics, then a PNG decoded once as is and once per recoloured palette. Each
 * glyph is drawn by clipping to its screen box and drawing the whole page image shifted so only
 * that glyph shows. Characters are found by binary search, so the stream must list them in
 * ascending order. wrap splits text into {first, last, width} triples that drawLineBlock and
 * drawLines align and step down by ascent plus lineSpacing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private int glyphCount;
    private short[][] glyphs;
    public int ascent;
    public int letterSpacing;
    public int lineSpacing;
    private int spaceWidth;
    private int charCount;
    private char[] chars;
    /**
     * Parallel to chars: for each character, the glyphs drawn at one pen position; only the first
     * entry is used for measuring.
     */
    private short[][] charGlyphs;
    /**
     * Index 0 is the image as read; index n holds it recoloured with palettes[n - 1].
     */
    private Image[] pages;
    /**
     * Selects the page every glyph is drawn from; this class only ever sets it to 0.
     */
    private int currentPage;
    
    /**
     * Any read or decode exception is caught and ignored, so a bad stream leaves the font partly
     * loaded.
     */
    public BitmapFont(DataInputStream src, int[][] palettes) {
        try {
            src.readByte();
            glyphCount = src.readUnsignedByte();
            glyphs = new short[glyphCount][6];
            for (int i = 0; i < glyphCount; i++) {
                glyphs[i][0] = (short) src.readUnsignedByte(); // source x
                glyphs[i][1] = (short) src.readUnsignedByte(); // source y
                glyphs[i][2] = (short) src.readUnsignedByte(); // width
                glyphs[i][3] = (short) src.readUnsignedByte(); // height
                glyphs[i][4] = src.readByte(); // x offset
                glyphs[i][5] = src.readByte(); // y offset
            }

            ascent = src.readUnsignedByte();
            letterSpacing = src.readByte();
            lineSpacing = src.readUnsignedByte();
            spaceWidth = src.readUnsignedByte();
            charCount = src.readUnsignedByte();

            chars = new char[charCount];
            charGlyphs = new short[charCount][];

            for (int i = 0; i < charCount; i++) {
                chars[i] = src.readChar();
                int partCount = src.readUnsignedByte();
                charGlyphs[i] = new short[partCount];
                for (int j = 0; j < partCount; j++) {
                    charGlyphs[i][j] = (short) src.readUnsignedByte();
                }
            }

            // the rest of the stream is the glyph image
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            for (int read = src.read(buffer); read != -1; read = src.read(buffer)) {
                baos.write(buffer, 0, read);
            }
            byte[] imgBytes = baos.toByteArray();
            pages = new Image[palettes == null ? 1 : (palettes.length + 1)];
            pages[0] = Image.createImage(imgBytes, 0, imgBytes.length);
            // one recoloured copy of the image per palette
            int pic = 1;
            // recolorPng patches imgBytes in place, so each palette is applied on top of the
            // earlier ones before that page is decoded.
            for (int i = palettes == null ? 0 : palettes.length; i > 0;) {
                ResourceUtil.recolorPng(imgBytes, palettes[pic - 1]);
                pages[pic] = Image.createImage(imgBytes, 0, imgBytes.length);
                pic++;
                i--;
            }
            currentPage = 0;
            baos.close();
            src.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns the first glyph's width; a space with no glyph measures spaceWidth, and any other
     * missing character measures 0 after a console message.
     */
    private int advanceOf(char c) {
        short[] glyph = glyphFor(c, 0);
        int w;
        if (glyph == null) {
            if (c == ' ') {
                w = spaceWidth;
            } else {
                System.out.println(new StringBuffer().append("Character ").append(c).append(" not found").toString());
                w = 0;
            }
        } else {
            w = glyph[2];
        }
        return w;
    }
    
    /**
     * Lower-bound binary search over chars[low..high]: it narrows to the first index whose char is
     * not below chr and returns it only on an exact match. With {'A','B','D'} and 'C', mid 1 holds
     * 'B', so low becomes 2 and 'D' differs, giving -1.
     */
    private int indexOf(char chr, int low, int high) {
        while (low < high) {
            int mid = (low + high) / 2;
            if (chars[mid] < chr) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return chars[low] == chr ? low : -1;
    }
    
    /**
     * Draws every glyph listed for the character at the same pen position and advances by the
     * widest; a space always advances spaceWidth, and an unknown character draws nothing and
     * advances 0.
     */
    private int drawChar(Graphics gfx, char chr, int x, int y) {
        int dx;
        if (chr == ' ') {
            dx = spaceWidth;
        } else {
            int index = indexOf(chr, 0, chars.length - 1);
            if (index == -1) {
                dx = 0;
            } else {
                short[] glyphSet = charGlyphs[index];
                dx = drawGlyph(gfx, glyphs[glyphSet[0]], x, y);
                for (int i = 1; i < glyphSet.length; i++) {
                    int adv = drawGlyph(gfx, glyphs[glyphSet[i]], x, y);
                    dx = Math.max(dx, adv);
                }
            }
        }
        return dx;
    }
    
    private int drawGlyph(Graphics gfx, short[] glyph, int x, int y) {
        x -= glyph[4];
        y -= glyph[5];
        // The clip is the glyph's screen box and the page is drawn shifted by the source corner,
        // so only that glyph's pixels land inside; the clip stays set afterwards.
        gfx.setClip(x, y, glyph[2], glyph[3]);
        gfx.drawImage(pages[currentPage], x - glyph[0], y - glyph[1], Graphics.TOP | Graphics.LEFT);
        return glyph[2];
    }
    
    private void drawLine(Graphics gfx, char[] text, int x, int y, int align, short[] wrap) {
        // x is the caller's anchor: RIGHT starts the line its full width (wrap[2]) to the left,
        // HCENTER half of it; the loop draws wrap[0] through wrap[1] inclusive.
        int drawX = (align & Graphics.RIGHT) != 0 ? (x - wrap[2]) : ((align & Graphics.HCENTER) != 0 ? x - wrap[2] / 2 : x);
        for (int i = wrap[0]; i < wrap[1] + 1; i++) {
            int adv = drawChar(gfx, text[i], drawX, y);
            drawX += adv + letterSpacing;
        }
    }

    private void drawLines(Graphics gfx, char[] text, short[][] wrapped, int x, int y, int width, int align, int start, int end) {
        // end is a count: lines start to start + end - 1 are drawn, capped at the number of
        // wrapped lines, each aligned against the box's right edge, centre or left edge.
        int finish = start + end;
        finish = finish > wrapped.length ? wrapped.length : finish;
        y += ascent;
        int drawX = (align & Graphics.RIGHT) != 0 ? (x + width) : ((align & Graphics.HCENTER) != 0 ? width / 2 + x : x);
        for (int i = start; i < finish; i++) {
            if (wrapped[i][2] != 0) {
                drawLine(gfx, text, drawX, y, align, wrapped[i]);
            }
            y += lineSpacing + ascent;
        }
    }
    
    /**
     * fallback picks an entry in the character's glyph list, and this class only passes 0; returns
     * null when the character is absent.
     */
    private short[] glyphFor(char c, int fallback) {
        int index = indexOf(c, 0, chars.length - 1);
        short[] result;
        if (index == -1) {
            result = null;
        } else {
            result = glyphs[charGlyphs[index][fallback]];
        }
        return result;
    }


    private short[][] drawLineBlock(Graphics gfx, char[] text, int x, int y, int width, int height, int align, short[][] wrapped) {
        // Rows that fit, at least one, at most the lines available: height 40, ascent 10,
        // lineSpacing 2 gives 3.
        int maxLines = height / (ascent + lineSpacing);
        maxLines = maxLines < 1 ? 1 : maxLines;
        maxLines = wrapped.length < maxLines ? wrapped.length : maxLines;
        int blockHeight;
        if (maxLines == 1) {
            blockHeight = ascent * maxLines;
        } else {
            blockHeight = (lineSpacing + ascent) * maxLines;
        }

        if ((align & Graphics.BOTTOM) != 0) {
            y = y - blockHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            // The shift applies to the difference: with those numbers the block is 36 high, so y
            // moves down 2 plus ascent 10 to the first baseline.
            y += (height - blockHeight >> 1) + ascent;
        } else {
            y += ascent;
        }


        int drawX = (align & Graphics.RIGHT) != 0 ? (x + width) : ((align & Graphics.HCENTER) != 0 ? width / 2 + x : x);
        for (int i = 0; i < maxLines; i++) {
            if (wrapped[i][2] != 0) {
                drawLine(gfx, text, drawX, y, align, wrapped[i]);
            }
            y += lineSpacing + ascent;
        }
        return wrapped;
    }
    
    public final int drawText(Graphics gfx, char[] text, int x, int y, int align) {
        int d_width = 0;
        // TOP moves y down to the baseline by ascent, BOTTOM up by lineSpacing, VCENTER down by
        // half the ascent; with none of these y is used as the baseline.
        if ((align & Graphics.TOP) != 0) {
            y = ascent + y;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y = y - lineSpacing;
        } else if ((align & Graphics.VCENTER) != 0) {
            y += ascent / 2;
        }

        if ((align & Graphics.RIGHT) != 0) {
            d_width = textWidth(text);
            x -= d_width;
        } else if ((align & Graphics.HCENTER) != 0) {
            d_width = textWidth(text);
            x -= d_width / 2;
        }

        // RIGHT or HCENTER measure first and return that width; otherwise the width is summed
        // while drawing and so includes a trailing letterSpacing.
        int preview = d_width;
        if (preview == 0) {
            for (int i = 0; i < text.length; i++) {
                int adv = drawChar(gfx, text[i], x + preview, y);
                preview += adv + letterSpacing;
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                int adv = drawChar(gfx, text[i], x, y);
                x += adv + letterSpacing;
            }
        }
        return preview;
    }
    
    public final int drawScrollable(Graphics gfx, char[] text, int x, int y, int w, int h, int align, int scroll, int barW, int barC) {
        // Text wraps in the width left of the bar and a 5-pixel gap; scroll is capped so the last
        // screen is full, and the capped value is returned.
        int wrapW = (w - barW) - 5;
        short[][] wrapped = wrap(text, wrapW);
        int visibleLines = Math.min(h / (ascent + lineSpacing), wrapped.length);
        scroll = Math.min(scroll, wrapped.length - visibleLines);
        drawPagedText(gfx, text, x, y, wrapW, h, align, scroll, visibleLines);
        if (barW > 0 && wrapped.length > 0) {
            // Thumb height is h scaled by visible over total lines and its top is scroll's share
            // of h: h 60, 20 lines, 5 visible, scroll 10 gives a thumb 15 high at y + 30.
            int scrollW = (visibleLines * h) / wrapped.length;
            int scrollY = ((scroll * h) / wrapped.length) + y;
            if (scrollW <= 0) {
                scrollW = 1;
            }
            gfx.setClip(((x + w) - barW) - 1, y, barW, h);
            gfx.setColor(barC);
            gfx.fillRect(((x + w) - barW) + 1, scrollY, barW - 4, scrollW);
            gfx.drawRect(((x + w) - barW) - 1, y, barW - 1, h - 1);
        }
        return scroll;
    }
    
    public final int textWidth(char[] text) {
        int d_width;
        // letterSpacing goes only between characters: widths 5 and 6 with spacing 1 give 12; empty
        // text gives 0.
        if (text.length < 1) {
            d_width = 0;
        } else {
            d_width = advanceOf(text[0]);
            for (int i = 1; i < text.length; i++) {
                d_width += advanceOf(text[i]) + letterSpacing;
            }
        }
        return d_width;
    }


    // Wrapping & font rendering
    public final short[][] drawWrappedText(Graphics gfx, char[] text, int x, int y, int width, int height, int align) {
        short[][] wrapped = wrap(text, width);
        drawLineBlock(gfx, text, x, y, width, height, align, wrapped);
        return wrapped;
    }

    public final short[][] drawPagedText(Graphics gfx, char[] text, int x, int y, int width, int height, int align, int start, int length) {
        short[][] wrapped = wrap(text, width);
        // The block height uses the smaller of length and the rows that fit, but drawLines draws
        // length lines from start, bounded only by the wrapped count.
        int h = height / (ascent + lineSpacing);
        h = length < h ? length : h;
        int blockHeight;
        if (h == 1) {
            blockHeight = h * ascent;
        } else {
            blockHeight = h * (lineSpacing + ascent);
        }
        
        if ((align & Graphics.BOTTOM) != 0) {
            y = y - blockHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y += (height - blockHeight >> 1);
        } else {
            y += ascent;
        }
        drawLines(gfx, text, wrapped, x, y, width, align, start, length);
        return wrapped;
    }

    /**
     * Splits text into lines no wider than width. Each line is
     * {first char index, last char index, pixel width}; an empty line is all zero.
     */
    public final short[][] wrap(char[] text, int width) {
        Vector lineContainer = new Vector();
        int drawWidth = 0;
        int drawX = 0;
        // 48 = start, 67 = inside a word, 83 = after a space, 78 = line break
        int state = 48;
        int wordStart = 0;
        int lineStart = 0;
        int lineEnd = 0;
        // True until a visible character starts the current line; a line emitted while it is still
        // true is all zero, as for blank lines between newlines.
        boolean newLn = true;

        for (int i = 0; i < text.length; i++) {
            char chr = text[i];
            switch (chr) {
            case ' ':
                if (state == 67) {
                    // A space after a word records a possible break: the line ends at the previous
                    // character and its width drops the trailing letterSpacing.
                    drawWidth = drawX - letterSpacing;
                    lineEnd = i - 1;
                }
                drawX += spaceWidth + letterSpacing;
                state = 83;
                break;
            case '\n':
                drawWidth = drawX - letterSpacing;
                lineEnd = i - 1;
                state = 78;
                break;
            default:
                if (newLn) {
                    newLn = false;
                    lineStart = i;
                }
                if (state == 83) {
                    wordStart = i;
                } else if (state == 78) {
                    wordStart = i;
                }
                drawX += advanceOf(chr) + letterSpacing;
                state = 67;
                break;
            }
            // The last character always closes a final line ending at itself; empty text yields an
            // empty array.
            if (i == text.length - 1) {
                drawWidth = drawX - letterSpacing;
                lineEnd = i;
                state = 78;
            }
            // A line is emitted when the pen reaches width, at a newline, or at the end of text.
            if (drawX >= width || state == 78) {
                short[] wrap = new short[3];
                if (!newLn) {
                    wrap[0] = (short) lineStart;
                    wrap[1] = (short) lineEnd;
                    wrap[2] = (short) drawWidth;
                }
                lineContainer.addElement(wrap);
                // If no word started after the recorded break, the next visible character opens a
                // fresh line and drawX ends at 0; otherwise the unfinished word is carried over
                // from wordStart, and the gap spaces and finished line's width are taken off
                // drawX.
                if (wordStart <= lineEnd) {
                    newLn = true;
                    drawX = drawWidth + letterSpacing;
                } else {
                    drawX -= (wordStart - lineEnd) * spaceWidth - 2;
                    lineStart = wordStart;
                }
                drawX -= drawWidth + letterSpacing;
            }
        }
        short[][] wrapped = new short[lineContainer.size()][];
        Enumeration enumeration = lineContainer.elements();
        for (int l = 0; l < wrapped.length; l++) {
            wrapped[l] = (short[]) enumeration.nextElement();
        }
        return wrapped;
    }
}
