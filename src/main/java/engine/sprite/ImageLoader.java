/*
 * Reads PNG resources (name + ".png" from the class-path root), decoded by the GameHost that
 * loaded the sprite set, into a sprite's pixels.
 */
package engine.sprite;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoader extends FixedMath {

   /**
    * Decodes the image into a width by height array, or returns null.
    */
   final int[] decode(String name, int width, int height) {
      try {
         InputStream in = this.getClass().getResourceAsStream(new StringBuffer("/").append(name).append(".png").toString());
         byte[] data = new byte[1024];
         int length = 0;
         int count;
         while((count = in.read(data, length, data.length - length)) != -1) {
            length += count;
            if(length == data.length) {
               byte[] grown = new byte[length << 1];
               System.arraycopy(data, 0, grown, 0, length);
               data = grown;
            }
         }

         in.close();
         int[] pixels = new int[width * height];
         if(memoryListener.host.decodeImage(data, 0, length, pixels, 0)) {
            return pixels;
         }
      } catch (IOException e) {
      }

      return null;
   }

   /**
    * Samples a source image of sourceSize square every step pixels into the destination, turned
    * clockwise by angle (a full turn is 32768) about the centres.
    */
   final void sample(int[] source, int sourceSize, int step, int angle, int[] dest, int width, int height) {
      int sin = sin(angle);
      int cos = cos(angle);
      int index = 0;

      for(int y = 0; y < height; ++y) {
         // Pixel centres relative to the destination centre, in source pixels with 15 fraction bits.
         int dy = (y << 1) + 1 - height << 14;
         dy *= step;

         for(int x = 0; x < width; ++x) {
            int dx = ((x << 1) + 1 - width << 14) * step;
            int sx = (multiply(dx, cos) + multiply(dy, sin) >> 15) + (sourceSize >> 1);
            int sy = (multiply(dy, cos) - multiply(dx, sin) >> 15) + (sourceSize >> 1);
            if(sx >= 0 && sy >= 0 && sx < sourceSize && sy < sourceSize) {
               dest[index] = source[sy * sourceSize + sx];
            } else {
               dest[index] = 0;
            }

            ++index;
         }
      }
   }

   /**
    * Fills the table's pixels with the width by height map image, and sets the height scale and
    * base its cells are built with.
    */
   public final void loadTerrain(Table table, String name, int width, int height, int heightScale, int heightBase, int angle) {
      table.setSize(width, height);
      table.heightScale = heightScale;
      table.heightBase = heightBase;
      int[] source = this.decode(name, width, height);
      if(source != null) {
         this.sample(source, width, 1, angle, table.pixels, width, height);
      }
   }

   /**
    * Fills the sprite's pixels with the image turned by angle, sampled from a square source of
    * sourceSize every step pixels.
    */
   public final void loadRotated(ImageSprite sprite, String name, int width, int height, int sourceSize, int step, int angle) {
      int[] source = this.decode(name, sourceSize, sourceSize);
      if(source != null) {
         this.sample(source, sourceSize, step, angle, sprite.pixels, width, height);
         sprite.invalidateBounds();
      }
   }
}
