/*
 * The course map: one cell per map pixel (one yard), each with a terrain type, a height and the
 * ball's friction and bounce there. It draws as an ImageSprite whose pixels, after build, hold the
 * map colours that the course view uses too.
 */
package engine.sprite;

public class Table extends ImageSprite {
   public int cellCount;
   int[] heights;
   byte[] terrain;
   public int[] friction;
   public int[] bounce;
   /**
    * A cell height of h stands h * heightScale - (heightBase << 15) high; ImageLoader.loadTerrain
    * sets both.
    */
   int heightScale;
   int heightBase;
   SpriteEffect set;

   public void setSize(int width, int height) {
      super.setSize(width, height);
      this.cellCount = width * height;
      this.heights = new int[this.cellCount];
      this.terrain = new byte[this.cellCount];
      this.friction = new int[this.cellCount];
      this.bounce = new int[this.cellCount];
   }

   public final void setCellImage(int index, SpriteEffect set, int terrain) {
      this.set = set;
      this.terrain[index] = (byte)terrain;
   }

   public final void setCellHeight(int index, int height) {
      this.heights[index] = height * this.heightScale - (this.heightBase << 15);
   }

   public final void setCellPhysics(int index, int friction, int bounce) {
      this.friction[index] = friction;
      this.bounce[index] = bounce;
   }

   /**
    * Colours each cell from its terrain's frame, tiled over the map, lit from the upper left by
    * the slope.
    */
   public final void build() {
      int[][] textures = new int[8][];
      int w = this.width;

      for(int z = 0; z < this.height; ++z) {
         for(int x = 0; x < w; ++x) {
            int index = z * w + x;
            int type = this.terrain[index];
            FrameInfo frame = this.set.getFrame(type);
            if(textures[type] == null) {
               textures[type] = this.set.unpack(type);
            }

            int color = textures[type][z % frame.height * frame.width + x % frame.width] & 16777215;
            int light = this.heights[z > 0 && x > 0 ? index - w - 1 : index] - this.heights[z < this.height - 1 && x < w - 1 ? index + w + 1 : index] >> 2;
            if(light > 16384) {
               light = 16384;
            } else if(light < -16384) {
               light = -16384;
            }

            if(light > 0) {
               color = blendColor(color, 16777215, light);
            } else if(light < 0) {
               color = blendColor(color, 0, -light);
            }

            this.pixels[index] = -16777216 | color;
         }
      }
   }

   public final int indexAt(int x, int z) {
      int column = x >> 15;
      int row = z >> 15;
      if(column < 0) {
         column = 0;
      } else if(column >= this.width) {
         column = this.width - 1;
      }

      if(row < 0) {
         row = 0;
      } else if(row >= this.height) {
         row = this.height - 1;
      }

      return row * this.width + column;
   }

   public final int terrainAt(int x, int z) {
      return this.terrain[this.indexAt(x, z)];
   }

   /**
    * The height at a point between cells, interpolated from the four cells around it.
    */
   public final int heightAt(int x, int z) {
      int column = x >> 15;
      int row = z >> 15;
      int fractionX = x & 32767;
      int fractionZ = z & 32767;
      if(column < 0) {
         column = 0;
         fractionX = 0;
      } else if(column >= this.width - 1) {
         column = this.width - 2;
         fractionX = 32767;
      }

      if(row < 0) {
         row = 0;
         fractionZ = 0;
      } else if(row >= this.height - 1) {
         row = this.height - 2;
         fractionZ = 32767;
      }

      int index = row * this.width + column;
      int[] h = this.heights;
      int top = h[index] + multiply(h[index + 1] - h[index], fractionX);
      int below = h[index + this.width] + multiply(h[index + this.width + 1] - h[index + this.width], fractionX);
      return top + multiply(below - top, fractionZ);
   }
}
