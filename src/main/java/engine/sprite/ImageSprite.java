/*
 * A sprite that shows its own ARGB pixels, scaled by its zoom. Pixels with alpha 0 are left out,
 * and the others are written with a depth of 0 in the top byte.
 */
package engine.sprite;

public class ImageSprite extends Sprite {
   public int[] pixels;
   /**
    * The angle the pixels were last turned to by ImageLoader.loadRotated.
    */
   public int rotation;

   public void setSize(int width, int height) {
      super.setSize(width, height);
      this.pixels = new int[width * height];
   }

   void render(int[] dest, int destStride, int destHeight, int left, int top, int right, int bottom) {
      // One destination pixel steps 1 / zoom source pixels, as in FrameInfo.blendSpriteRows.
      int step = 1073741824 / this.zoom;
      int startU = multiply((left << 15) - this.offsetX, step);
      int v = multiply((top << 15) - this.offsetY, step);
      int rowOffset = top * destStride;

      for(int y = top; y < bottom; ++y) {
         int row = v >> 15;
         v += step;
         if(row >= this.height) {
            row = this.height - 1;
         }

         int rowStart = row * this.width;
         int u = startU;

         for(int x = left; x < right; ++x) {
            int column = u >> 15;
            u += step;
            if(column >= this.width) {
               column = this.width - 1;
            }

            int pixel = this.pixels[rowStart + column];
            if(pixel >>> 24 != 0) {
               dest[rowOffset + x] = pixel & 16777215;
            }
         }

         rowOffset += destStride;
      }
   }
}
