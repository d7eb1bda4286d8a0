/*
 * Holds one packed sprite image and draws it into int pixel buffers whose low 24 bits are RGB and,
 * for the two scaled drawers, whose top byte is a depth value. The image is unpacked by
 * decodeSprite into an array of one int per pixel, with opacity 0–7 in the top 3 bits.
 * blendSpriteRows and drawAlphaSprite then sample the image array using coordinates with 15
 * fractional bits. decodeSpriteClipped instead unpacks straight into a destination buffer. Both
 * decoders share the static paletteCache and clear it at the start of every decode.
 */
package engine.sprite;

public class FrameInfo extends FixedMath {
   short width;
   short height;
   int rowStride;
   boolean compressed;
   short frameWidth;
   short frameCount;
   byte[] packedData;
   /**
    * Bit 1 draws the frame as a shadow with drawAlphaSprite.
    */
   byte flags;
   public short anchorX;
   public short anchorY;
   /**
    * True while image holds the unpacked pixels.
    */
   public boolean unpacked;
   /**
    * Row-major pixels that both scaled drawers index as row * width + column.
    */
   int[] image;
   /**
    * Ring of the last 106 colours decoded, static and shared by both decoders.
    */
   public static int[] paletteCache;

   // Draws the scaled sprite into a buffer whose top byte holds depth; returns how many pixels were hidden behind nearer ones.
   final int blendSpriteRows(int[] dest, int destStride, int destHeight, int left, int top, int right, int bottom, int originX, int originY, int scale, int depth, int alpha) {
      int hiddenCount = 0;
      if(scale == 0) {
         return 1;
      }
      int spriteWidth = this.width;
      int[] pixels = this.image;
      // 32768 stands for a scale of 1.0 and is used as the step unchanged. Any other scale becomes
      // the step 2^30 / scale, its reciprocal in the same format. For example, scale 65536 (2.0)
      // gives 16384, so each destination pixel advances half a source pixel and the sprite is
      // doubled.
      if(scale != 32768) {
         scale = 1073741824 / scale;
      }
      // The clip corner is moved into sprite space, relative to the origin, and divided by the
      // scale. u restarts from startU on every row.
      int startU = multiply((left << 15) - originX, scale);
      int v = multiply((top << 15) - originY, scale);
      int rowOffset = destStride * top;
      int depthBits = depth << 24;
      while(top < bottom) {
         // The integer row times width gives the row's first pixel, and the fraction bits of
         // startU carry along so that u >> 15 lands on the column.
         int u = ((v >> 15) * spriteWidth << 15) + startU;
         v += scale;

         for(int x = left; x < right; x++) {
            int pixel = pixels[u >> 15];
            u += scale;
            // The unsigned shift yields the 3 opacity bits as 0–7. Opacity 0 is transparent and
            // leaves both colour and depth untouched.
            int opacity = pixel >>> 29;
            if(opacity != 0) {
               int index = rowOffset + x;
               int background = dest[index];
               // When the stored depth is smaller than ours, the stored pixel wins and this one is
               // counted instead of drawn.
               if(depth > background >>> 24) {
                  ++hiddenCount;
               } else {
                  // Alpha, with 32768 as full, scales opacity down. For example, 7 * 16384 >> 15 =
                  // 3, which falls in the half-and-half band.
                  if(alpha != 32768) {
                     opacity = opacity * alpha >> 15;
                  }

                  // Opacity 7 copies the colour. The lower bands mix 1/4, 1/2 or 3/4 of the sprite
                  // colour with the rest taken from the background. Each term is masked after its
                  // shift so bits cannot spill into the next channel. Every written pixel takes
                  // this sprite's depth.
                  if(opacity == 7) {
                     dest[index] = depthBits | pixel & 16777215;
                  } else if(opacity <= 2) {
                     dest[index] = depthBits | (pixel >> 2 & 4144959) + (background >> 1 & 8355711) + (background >> 2 & 4144959);
                  } else if(opacity <= 4) {
                     dest[index] = depthBits | (pixel >> 1 & 8355711) + (background >> 1 & 8355711);
                  } else {
                     dest[index] = depthBits | (pixel >> 1 & 8355711) + (pixel >> 2 & 4144959) + (background >> 2 & 4144959);
                  }
               }
            }
         }

         rowOffset += destStride;
         ++top;
      }

      return hiddenCount;
   }

   // Darkens the buffer under the sprite's opaque pixels, squashed to half height and slanted, as a shadow.
   public final void drawAlphaSprite(int[] dest, int destStride, int destHeight, int left, int top, int right, int bottom, int originX, int originY, int scale, int depth, int alpha) {
      if(scale != 0) {
         int spriteWidth = this.width;
         int[] pixels = this.image;
         if(pixels != null) {
            int step;
            if(scale != 32768) {
               step = 1073741824 / scale;
            } else {
               step = scale;
            }

            // Doubling the row step makes each destination row move two source rows, so the shadow
            // is half as tall.
            int rowStep = step << 1;
            int v = multiply((top << 15) - originY, rowStep);
            // The horizontal shift starts at half the starting v row and grows by one per row,
            // which gives the lean.
            int slant = v >> 16;
            int rowOffset = destStride * top;
            int depthBits = depth << 24;

            while(top < bottom) {
               int rowStart = (v >> 15) * spriteWidth;
               v += rowStep;
               int u = multiply((left - slant << 15) - originX, step);

               for(int x = left; x < right; ++x) {
                  int column = u >> 15;
                  u += step;
                  // Columns before the sprite are skipped. For a positive scale, once a column
                  // passes the right edge the rest of the row lies further right, so the loop
                  // stops.
                  if(column < 0) {
                     continue;
                  }

                  if(column >= spriteWidth) {
                     break;
                  }

                  // Only the source pixel's opacity is used; its colour is ignored.
                  int opacity = pixels[rowStart + column] >> 29 & 7;
                  if(opacity != 0) {
                     int index = rowOffset + x;
                     int background = dest[index];
                     int depthDelta = (background >>> 24) - depth;
                     // Only pixels whose stored depth equals ours or lies up to 3 behind it are
                     // darkened.
                     if(depthDelta >= 0 && depthDelta <= 3) {
                        if(alpha != 32768) {
                           opacity = opacity * alpha >> 15;
                        }

                        // Higher opacity makes a darker shadow, keeping 3/4, 1/2 or 1/4 of the
                        // background's brightness.
                        if(opacity <= 2) {
                           dest[index] = depthBits | (background >> 1 & 8355711) + (background >> 2 & 4144959);
                        } else if(opacity <= 4) {
                           dest[index] = depthBits | background >> 1 & 8355711;
                        } else {
                           dest[index] = depthBits | background >> 2 & 4144959;
                        }
                     }
                  }
               }

               rowOffset += destStride;
               ++top;
               ++slant;
            }

         }
      }
   }

   // Unpacks the run-length and colour-cache encoded image; the top 3 bits of each pixel hold its opacity.
   final void decodeSprite(int[] dest) {
      byte[] data = this.packedData;
      int pos = 0;
      int out = 0;
      int[] cache = paletteCache;
      if(cache == null) {
         paletteCache = cache = new int[106];
      } else {
         for(int i = 0; i < 106; ++i) {
            cache[i] = 0;
         }
      }

      int cacheIndex = 0;
      // All ones in the top byte means opacity 7, fully opaque. Each opacity code changes this for
      // the next pixel written only.
      int alphaBits = -16777216;
      int length = data.length;

      while(pos < length) {
         int code = data[pos++] & 255;
         // Codes 150–255 repeat the colour in cache slot code − 150, which ranges 0–105.
         if(code >= 150) {
            dest[out++] = alphaBits | cache[code - 150];
            alphaBits = -16777216;
         } else if(code < 128) {
            int packed = code << 8 | data[pos++] & 255;
            int color = (packed & 31744) << 9 | (packed & 992) << 6 | (packed & 31) << 3;
            dest[out++] = alphaBits | color;
            alphaBits = -16777216;
            cache[cacheIndex++] = color;
            if(cacheIndex == 106) {
               cacheIndex = 0;
            }
         } else if(code >= 134) {
            int skip = code - 134;
            if(skip == 0) {
               int extra = data[pos++] & 255;
               if((extra & 7) != 7) {
                  alphaBits = extra << 29;
               }

               skip = extra >> 3;
               skip += 16;
            }

            out += skip;
         } else {
            // Codes 128–133 set opacity 1–6 for the next pixel.
            code -= 127;
            alphaBits = code << 29;
         }
      }

   }

   // Unpacks the image straight into a larger buffer, blending translucent pixels with what is already there.
   final void decodeSpriteClipped(int[] dest, int offset, int destStride) {
      // Added after each full sprite row to reach the start of the next row in dest.
      int rowSkip = destStride - this.width;
      byte[] data = this.packedData;
      int pos = 0;
      int[] cache = paletteCache;
      if(cache == null) {
         paletteCache = cache = new int[106];
      } else {
         for(int i = 0; i < 106; ++i) {
            cache[i] = 0;
         }
      }

      int cacheIndex = 0;
      // Level 7 is an opaque copy. Other levels use the same three mixing bands as blendSpriteRows
      // and last for one pixel only.
      int blend = 7;
      // Pixels left in the current row; every write or skip counts it down and wraps it to the
      // next row.
      int remaining = this.width;
      int length = data.length;

      while(pos < length) {
         int code = data[pos++] & 255;
         if(code >= 150) {
            int color = cache[code - 150];
            if(blend == 7) {
               dest[offset] = color;
            } else {
               int background = dest[offset];
               if(blend <= 2) {
                  dest[offset] = (color >> 2 & 4144959) + (background >> 1 & 8355711) + (background >> 2 & 4144959);
               } else if(blend <= 4) {
                  dest[offset] = (color >> 1 & 8355711) + (background >> 1 & 8355711);
               } else {
                  dest[offset] = (color >> 1 & 8355711) + (color >> 2 & 4144959) + (background >> 2 & 4144959);
               }

               blend = 7;
            }

            ++offset;
            if(--remaining == 0) {
               offset += rowSkip;
               remaining = this.width;
            }
         } else if(code < 128) {
            int packed = code << 8 | data[pos++] & 255;
            int color = (packed & 31744) << 9 | (packed & 992) << 6 | (packed & 31) << 3;
            if(blend == 7) {
               dest[offset] = color;
            } else {
               int background = dest[offset];
               if(blend <= 2) {
                  dest[offset] = (color >> 2 & 4144959) + (background >> 1 & 8355711) + (background >> 2 & 4144959);
               } else if(blend <= 4) {
                  dest[offset] = (color >> 1 & 8355711) + (background >> 1 & 8355711);
               } else {
                  dest[offset] = (color >> 1 & 8355711) + (color >> 2 & 4144959) + (background >> 2 & 4144959);
               }

               blend = 7;
            }

            ++offset;
            cache[cacheIndex++] = color;
            if(cacheIndex == 106) {
               cacheIndex = 0;
            }

            if(--remaining == 0) {
               offset += rowSkip;
               remaining = this.width;
            }
         } else if(code >= 134) {
            int skip = code - 134;
            if(skip == 0) {
               int extra = data[pos++] & 255;
               if((extra & 7) != 7) {
                  blend = extra & 7;
               }

               skip = extra >> 3;
               skip += 16;
            }

            offset += skip;

            // A long skip may cross several rows, and each crossing adds rowSkip once.
            for(remaining -= skip; remaining <= 0; remaining += this.width) {
               offset += rowSkip;
            }
         } else {
            blend = code - 127;
         }
      }

   }
}
