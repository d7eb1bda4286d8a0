/*
 * Draws a string, followed by a short reversed byte buffer, as a sprite in a bitmap font. setText,
 * setNumber and setBuffer store characters and then call measure, which sets the sprite's width,
 * height and a checksum that computeState adds to the sprite state. render fills the background
 * and draws the string line by line, and the buffer continues the last line. wrapText and loadText
 * break long text at spaces so it fits the current width.
 */
package engine.sprite;

import java.io.IOException;
import java.io.InputStream;

public class TextRenderer extends Sprite {
    Font font;

    public static int defaultColor;
    byte[] charBuf;
    int charCount;

    String text;
    /**
     * Copied when the instance is made, so later setDefaultColor calls leave existing renderers
     * unchanged.
     */
    int textColor = defaultColor;
    static Font defaultFont;
    int capacity;
    int checksum;

    public TextRenderer() {
    }

    public TextRenderer(String text) {
        setText(text);
    }

    protected final int computeState(int hintX, int hintY, int slot) {
        // Adding the checksum makes the returned value depend on the characters and their
        // positions as well as on the inherited fields.
        int hash = super.computeState(hintX, hintY, slot);
        return hash + checksum;
    }

    final void render(int[] frame, int frameW, int frameH, int clipX0, int clipY0, int clipX1, int clipY1) {
        fillRectBlended(frame, frameW, frameH, clipX0, clipY0, clipX1, clipY1, color);

        int textLen = text.length();
        // pen position is kept in fixed point with 15 fraction bits
        int cursorX = offsetX;
        int cursorY = offsetY;
        int charSz = font.lineHeight << 15;

        // A line is drawn only if its top lies less than one line height above the clip, so a line
        // that is partly visible still draws.
        int topLimit = (clipY0 << 15) - charSz;
        for (int ti = 0; ti < textLen; ti++) {
            char ch = text.charAt(ti);
            if (ch == '\n') {
                cursorY += charSz;
                cursorX = offsetX;
                if ((cursorY >> 15) > clipY1) break;
            } else {
                // charWidth gives whole pixels, and the cursor adds that value shifted into fixed
                // point.
                int advFixed = font.charWidth(ch);
                if (advFixed != 0) {
                    if (ch != ' ') {
                        int pxL = cursorX >> 15;
                        int pxR = pxL + advFixed;
                        if (pxL < clipX0) pxL = clipX0;
                        if (pxR > clipX1) pxR = clipX1;
                        // A glyph whose horizontal span misses the clip is skipped, but it still
                        // advances the cursor.
                        if (pxL < pxR && cursorY > topLimit) {
                            font.drawChar(ch, frame, frameW, frameH, clipX0, clipY0, clipX1, clipY1, cursorX, cursorY, textColor, opacity);
                        }
                    }
                    cursorX += advFixed << 15;
                }
            }
        }

        // the character buffer is stored in reverse order
        for (int bi = charCount - 1; bi >= 0; bi--) {
            char ch = (char) charBuf[bi];
            int adv = font.charWidth(ch) << 15;
            if (adv != 0 && ch != ' ') {
                font.drawChar(ch, frame, frameW, frameH, clipX0, clipY0, clipX1, clipY1, cursorX, cursorY, textColor, opacity);
            }
            cursorX += adv;
        }
    }

    public static final Font getDefaultFont() {
        return defaultFont;
    }

    /**
     * Width is the widest line in pixels, and buffer characters count toward the last line. Height
     * is one line height per line, so "a\nb" gives two. With no text or no font, the method
     * returns after zeroing the checksum and keeps the old size.
     */
    private void measure() {
        int lineW;
        int maxW;
        checksum = 0;
        if (text == null || font == null) return;
        maxW = 0;
        lineW = 0;
        int lineH = font.lineHeight;
        int totalH = lineH;
        if (text != null) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                // Each char is shifted by its index mod 16: 'A' at index 1 adds 65 << 1 = 130.
                checksum += ch << (i & 15);
                if (ch == '\n') {
                    totalH += lineH;
                    if (lineW > maxW) maxW = lineW;
                    lineW = 0;
                } else {
                    lineW += font.charWidth(ch);
                }
            }
        }
        for (int ii = charCount - 1; ii >= 0; ii--) {
            char ch = (char) charBuf[ii];
            checksum += ch << (ii & 15);
            lineW += font.charWidth(ch);
        }
        if (lineW > maxW) maxW = lineW;
        width = maxW;
        height = totalH;
    }

    /**
     * Keeps the last capacity characters of sb, last one first, each cut to one byte. With
     * capacity 3, "hello" stores 'o','l','l' and draws "llo". setCapacity must come first.
     */
    public final void setBuffer(StringBuffer sb) {
        charCount = 0;
        for (int i = sb.length() - 1; i >= 0; i--) {
            charBuf[charCount++] = (byte) sb.charAt(i);
            if (charCount == capacity) break;
        }
        measure();
    }

    public static final void setDefaultFont(Font f) {
        defaultFont = f;
    }

    /**
     * Needs setCapacity first. With capacity 3, 12345 keeps '5','4','3', which draw as "345". A
     * '-' counts toward capacity: with capacity 3, -12345 draws as "-45".
     */
    public final void setNumber(int num) {
        charCount = 0;
        int sign = 0;
        if (num < 0) {
            sign = 1;
            num = -num;
        }
        // digits are written least significant first, the '-' last so that it draws first
        do {
            charBuf[charCount++] = (byte) ('0' + (num % 10));
            num /= 10;
        } while (num != 0 && charCount < capacity - sign);
        if (sign != 0 && charCount < capacity) charBuf[charCount++] = '-';
        measure();
    }

    /**
     * font must already be set. The added width reserves room for cap digits before any number is
     * measured.
     */
    public final void setCapacity(int cap) {
        capacity = cap;
        charBuf = new byte[cap];
        width += cap * font.charWidth('0');
    }

    /**
     * A missing resource leaves the renderer unchanged, and a read error keeps the bytes read so
     * far. Each byte becomes one char.
     */
    public final void loadText(String path) {
        InputStream is;
        StringBuffer sb = new StringBuffer("/");
        sb.append(path);
        String fullPath = sb.toString();
        is = getClass().getResourceAsStream(fullPath);
        if (is == null) return;
        StringBuffer sb2 = new StringBuffer(2500);
        try {
            while (true) {
                int b = is.read();
                if (b == -1) break;
                sb2.append((char) b);
            }
            is.close();
        } catch (IOException e) {
        }
        wrapText(sb2);
    }

    public final void setText(String s) {
        if (font == null) font = defaultFont;
        text = s;
        measure();
    }

    /**
     * Wraps to the current width, so width must be set first. For example, with width 20 and each
     * char 4 wide, the second space in "ab cd ef" brings the line to 24, so it becomes a newline,
     * giving "ab cd\nef". A line without spaces is left unbroken.
     */
    public final void wrapText(StringBuffer sb) {
        int wordW;
        int wordStart;
        int lineW;
        if (font == null) font = defaultFont;
        lineW = 0;
        wordStart = -1;
        wordW = 0;
        int fitW = width;
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            if (c == '\n') {
                lineW = 0;
                wordStart = -1;
                wordW = 0;
                continue;
            }
            lineW += font.charWidth(c);
            if (c == ' ') {
                wordStart = i;
                wordW = lineW;
            }
            // line too wide: break at the last space seen
            if (lineW > fitW) {
                // Removing the width up to the last space leaves only the word carried over to the
                // next line.
                lineW -= wordW;
                wordW = 0;
                if (wordStart != -1) {
                    sb.setCharAt(wordStart, '\n');
                }
                wordStart = -1;
            }
        }
        setText(sb.toString());
    }

    public static final void setDefaultColor(int c) {
        defaultColor = c;
    }

    public final String toString() {
        return text;
    }
}
