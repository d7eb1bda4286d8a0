/*
 * Loads a bitmap font from a class-path resource and draws or measures text with it. load
 * reads the header, the per-glyph sizes and advances, and the run-coded glyph bytes through
 * readPacked. drawChar walks one glyph's runs into an RGB int buffer, while charWidth and
 * stringWidth give horizontal spacing. Characters outside firstChar..lastChar, other than space,
 * take no width and draw nothing.
 */
package engine.sprite;

import java.io.IOException;
import java.io.InputStream;

public class Font extends FixedMath {
   int lastChar;
   int firstChar;
   int spaceWidth;
   int lineHeight;
   /**
    * Start of each glyph's bytes in glyphData, with one extra entry so that glyph g ends at entry
    * g + 1.
    */
   int[] glyphOffsets;
   short[] advances;
   byte[] glyphData;
   int baseline;
   InputStream stream;

   final int charWidth(char ch) {
      // Space always uses spaceWidth, whatever its glyph entry holds.
      if(ch == ' ') {
         return this.spaceWidth;
      }

      if(ch >= this.firstChar && ch <= this.lastChar) {
         int glyph = ch - this.firstChar;
         return this.advances[glyph];
      }

      return 0;
   }

   // Glyph data is a run list: high nibble is the run length (0 means 16), low nibble the coverage.
   final void drawChar(int ch, int[] dest, int destStride, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom, int x, int y, int color, int alpha) {
      if(ch >= this.firstChar && ch <= this.lastChar) {
         int glyph = ch - this.firstChar;
         int dataPos = this.glyphOffsets[glyph];
         int dataEnd = this.glyphOffsets[glyph + 1];
         // Glyphs stored with no bytes draw nothing.
         if(dataPos == dataEnd) {
            return;
         }

         int shadowRight = clipRight - 1;
         int shadowBottom = clipBottom - 1;
         int red = color >> 16 & 255;
         int green = color >> 8 & 255;
         int blue = color & 255;
         // Half of the colour in each channel, used for coverage 7–8.
         int halfColor = color >> 1 & 8355711;
         int advance = this.advances[glyph];
         byte[] data = this.glyphData;
         // x and y carry 15 fractional bits, and drawing starts at their integer parts.
         int startX = x >> 15;
         int endX = startX + advance;
         int px = startX;
         int py = y >> 15;

         while(dataPos < dataEnd) {
            int code = data[dataPos++] & 255;
            int run = code >> 4;
            if(run == 0) {
               run = 16;
            }

            int coverage = code & 15;
            // Alpha, with 32768 as full, scales coverage down. For example, 15 * 16384 >> 15 = 7
            // takes the half-blend path, and a result of 0 skips the run.
            if(coverage != 0 && alpha != 32768) {
               coverage = coverage * alpha >> 15;
            }

            if(coverage == 0) {
               px += run;
               // A run may span rows of the glyph box; each full advance width wraps to the next
               // row.
               while(px >= endX) {
                  px -= advance;
                  ++py;
               }
               continue;
            }

            while(run-- != 0) {
               // Each pixel is tested against the clip rectangle on its own, so a run crossing the
               // edge is cut pixel by pixel.
               if(px >= clipLeft && px < clipRight && py >= clipTop && py < clipBottom) {
                  int index = py * destStride + px;
                  if(coverage == 15) {
                     dest[index] = color;
                  } else if(coverage >= 7 && coverage <= 8) {
                     dest[index] = (dest[index] >> 1 & 8355711) + halfColor;
                  } else {
                     int background = dest[index];
                     int bgRed = background >> 16 & 255;
                     int bgGreen = background >> 8 & 255;
                     int bgBlue = background & 255;
                     dest[index] = (bgRed + ((red - bgRed) * coverage >> 4)) << 16
                           | (bgGreen + ((green - bgGreen) * coverage >> 4)) << 8
                           | (bgBlue + ((blue - bgBlue) * coverage >> 4));
                  }

                  // drop shadow one pixel down and right, only when drawn fully opaque
                  if(alpha == 32768 && px < shadowRight && py < shadowBottom) {
                     int shadowIndex = index + destStride + 1;
                     int shadowed = dest[shadowIndex];
                     // Strong coverage halves the pixel below and to the right, while weak
                     // coverage takes a quarter off it. Later glyph pixels can overwrite these
                     // shadow pixels.
                     if(coverage > 7) {
                        dest[shadowIndex] = shadowed >> 1 & 8355711;
                     } else {
                        dest[shadowIndex] = (shadowed & 16777215) - (shadowed >> 2 & 4144959);
                     }
                  }
               }

               // The glyph box is advance pixels wide, starting at startX.
               if(++px == endX) {
                  ++py;
                  px = startX;
               }
            }
         }

      }
   }

   public final int getLineHeight() {
      return this.lineHeight;
   }

   public final boolean load(String name) {
      try {
         // Resource names are looked up from the class-path root.
         StringBuffer path = new StringBuffer("/");
         path.append(name);
         this.stream = this.getClass().getResourceAsStream(path.toString());
         if(this.stream == null) {
            return false;
         }

         // The header order is fixed: space width, height, baseline, then first and last char
         // code.
         this.spaceWidth = this.readPacked();
         this.lineHeight = this.readPacked();
         this.baseline = this.readPacked();
         this.firstChar = this.readPacked();
         this.lastChar = this.readPacked();
         int glyphCount = this.lastChar - this.firstChar + 1;
         this.glyphOffsets = allocInts(glyphCount + 1);
         this.advances = allocShorts(glyphCount);
         int offset = 0;

         // Offsets are a running sum of sizes, so sizes 3, 0, 5 give offsets 0, 3, 3, 8. Glyphs of
         // size 0 store no advance and keep 0.
         for(int glyph = 0; glyph < glyphCount; ++glyph) {
            this.glyphOffsets[glyph] = offset;
            int size = this.readPacked();
            offset += size;
            if(size != 0) {
               this.advances[glyph] = (short)this.readPacked();
            }
         }

         this.glyphOffsets[glyphCount] = offset;
         int remaining = this.readPacked();
         this.glyphData = allocBytes(remaining);
         int filled = 0;

         // read may return fewer bytes than asked, so it repeats until the declared count is
         // filled. An early end of stream makes load return false.
         do {
            int count = this.stream.read(this.glyphData, filled, remaining);
            if(count == -1) {
               throw new IOException("eof");
            }

            filled += count;
            remaining -= count;
         } while(remaining != 0);

         this.stream.close();
         this.stream = null;
         return true;
      } catch (IOException e) {
         try {
            this.stream.close();
         } catch (IOException closeError) {
         }

         this.stream = null;
         return false;
      }
   }

   private final int readByte() throws IOException {
      int value = this.stream.read();
      if(value == -1) {
         throw new IOException("eof");
      } else {
         return value;
      }
   }

   // Variable-length number: 7 bits per byte, high bit set while more bytes follow.
   private final int readPacked() throws IOException {
      int value = this.readByte();
      if(value >= 128) {
         value &= 127;
         int next;
         do {
            next = this.readByte();
            // Numbers are stored as big-endian 7-bit groups, so bytes 0x81 then 0x05 give 1 << 7 |
            // 5 = 133.
            value = value << 7 | next & 127;
         } while(next >= 128);
      }

      return value;
   }

   public final int stringWidth(String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += this.charWidth(text.charAt(i));
      }

      return width;
   }
}
