/*
 * The course seen from behind the ball: a sky gradient, the table's terrain cast column by column
 * in perspective (near hides far), and the child sprites projected from their world positions.
 * Every pixel's top byte is its depth in yards, 255 for the sky, so FrameInfo's drawers hide the
 * sprites behind hills. The camera's place is the sprite's world position (setPosition); the eye
 * stands BACK behind it and EYE above it. With its own buffer the terrain is cast once after
 * each resetView and copied; a frozen view casts straight into its parent's buffer.
 */
package engine.sprite;

public class TerrainView extends GameCore {
   static final int BACK = 131072;
   static final int EYE = 65536;
   static final int NEAR = 16384;
   public Table terrain;
   public SpriteEffect sprites;
   /**
    * The lowest camera height, the ground under the place lookAt was last called from.
    */
   public int minHeight;
   int heading;
   /**
    * Shifts the horizon by pitch >> 15 rows; negative looks down.
    */
   int pitch;
   int focus;
   int horizon;
   boolean moved;
   int eyeX;
   int eyeY;
   int eyeZ;

   public TerrainView(int width, int height, boolean ownBuffer) {
      this.frozen = !ownBuffer;
      this.setSize(width, height);
   }

   public void setSize(int width, int height) {
      super.setSize(width, height);
      this.moved = true;
   }

   public final int getHeading() {
      return this.heading;
   }

   public final void setHeading(int heading) {
      this.heading = heading & 32767;
   }

   /**
    * Turns the camera towards the map point and levels it.
    */
   public final void lookAt(int x, int z) {
      this.setHeading(atan2(x - this.worldX, this.worldZ - z));
      this.pitch = 0;
      this.minHeight = this.terrain.heightAt(this.worldX, this.worldZ);
   }

   public final void pitch(int delta) {
      this.pitch += delta;
   }

   /**
    * The focal length: focus / 640 pixels.
    */
   public final void setFocus(int focus) {
      this.focus = focus;
   }

   /**
    * The horizon's row on a level view.
    */
   public final void setHorizon(int rows) {
      this.horizon = rows;
   }

   public final void setSkyColors(int top, int bottom) {
      this.setBackground(top);
      this.setBottomColor(bottom);
   }

   /**
    * World x of an offset given across (dx, right positive) and along (dz, ahead negative) the
    * view.
    */
   public final int offsetX(int dx, int dz) {
      return multiply(dx, cos(this.heading)) - multiply(dz, sin(this.heading));
   }

   public final int offsetZ(int dx, int dz) {
      return multiply(dx, sin(this.heading)) + multiply(dz, cos(this.heading));
   }

   /**
    * The whole view is drawn anew from the camera's place on the next repaint.
    */
   public final void resetView() {
      this.moved = true;
      this.invalidateBounds();
   }

   final void placeEye() {
      this.eyeX = this.worldX - multiply(sin(this.heading), BACK);
      this.eyeZ = this.worldZ + multiply(cos(this.heading), BACK);
      int ground = this.terrain.heightAt(this.eyeX, this.eyeZ);
      this.eyeY = (this.worldY > ground ? this.worldY : ground) + EYE;
   }

   /**
    * Projects each child: its depth, less its ground offset, becomes its zOrder (0 when onTop),
    * and its size shrinks with distance, down to two pixels, unless it is unscaled. Only onTop
    * sprites show beyond the view's depth.
    */
   void transformChildren(int x, int y, int scale) {
      if(this.terrain == null) {
         return;
      }

      this.placeEye();
      int focal = this.focus / 640;
      int forwardX = sin(this.heading);
      int forwardZ = -cos(this.heading);

      for(Sprite child = this.firstChild; child != null; child = child.nextSibling) {
         int dx = child.worldX - this.eyeX;
         int dz = child.worldZ - this.eyeZ;
         int depth = multiply(dx, forwardX) + multiply(dz, forwardZ);
         if(depth < NEAR || depth > this.zOrder && !child.onTop) {
            child.clipState = depth < NEAR ? 1 : 2;
            if(child.left < child.right) {
               child.invalidateBounds();
               child.right = child.left;
               child.stateHash = 0;
            }
            continue;
         }

         child.clipState = 0;
         int across = multiply(dx, -forwardZ) + multiply(dz, forwardX);
         int perUnit = divide(focal << 15, depth);
         int screenX = x + (this.width << 14) + multiply(across, perUnit);
         int screenY = y + (this.horizon + (this.pitch >> 15) << 15) - multiply(child.worldY - this.eyeY, perUnit);
         int zoom = child.unscaled ? 32768 : multiply(perUnit, child.scale);
         // Nothing shrinks below two pixels high, so a ball far off can still be followed.
         if(zoom < 65536 / child.height) {
            zoom = 65536 / child.height;
         }

         int order = depth - child.groundOffset;
         child.zOrder = child.onTop || order < 0 ? 0 : order;
         int state = child.computeState(screenX, screenY, zoom) + child.zOrder;
         if(state != child.stateHash) {
            child.stateHash = state;
            child.invalidateBounds();
            child.computeBounds(screenX, screenY, zoom);
            child.invalidateBounds();
         }
      }
   }

   void render(int[] dest, int destStride, int destHeight, int x1, int y1, int x2, int y2) {
      if(this.pixels == null) {
         this.drawView(dest, destStride, x1, y1, x2, y2);
      } else {
         if(this.moved) {
            this.moved = false;
            this.drawView(this.pixels, this.width, 0, 0, this.width, this.height);
         }

         super.render(dest, destStride, destHeight, x1, y1, x2, y2);
      }

      this.renderChildren(dest, destStride, destHeight, x1, y1, x2, y2);
   }

   /**
    * Casts one ray a column, front to back: each sample that shows above the nearer ones fills
    * the rows down to them with its cell's colour, fogged towards the sky by distance. The rows
    * left over are sky.
    */
   final void drawView(int[] dest, int stride, int x1, int y1, int x2, int y2) {
      Table table = this.terrain;
      if(table == null) {
         return;
      }

      this.placeEye();
      int focal = this.focus / 640;
      int horizonRow = this.horizon + (this.pitch >> 15);
      int forwardX = sin(this.heading);
      int forwardZ = -cos(this.heading);

      for(int x = x1; x < x2; ++x) {
         int across = ((x << 1) + 1 - this.width << 14) / focal;
         int dirX = forwardX - multiply(forwardZ, across);
         int dirZ = forwardZ + multiply(forwardX, across);
         int covered = this.height;

         for(int d = NEAR; d < this.zOrder && covered > y1; d += (d >> 5) + 4096) {
            int px = this.eyeX + multiply(dirX, d);
            int pz = this.eyeZ + multiply(dirZ, d);
            int index = table.indexAt(px, pz);
            int h = d < 524288 ? table.heightAt(px, pz) : table.heights[index];
            int row = horizonRow + (int)((long)(this.eyeY - h) * focal / d);
            if(row < covered) {
               int color = blendColor(table.pixels[index] & 16777215, this.gradient, d >> 9) & 16777215 | (d >> 15) << 24;
               int end = covered < y2 ? covered : y2;

               for(int r = row < y1 ? y1 : row; r < end; ++r) {
                  dest[r * stride + x] = color;
               }

               covered = row;
            }
         }

         for(int r = y1; r < covered && r < y2; ++r) {
            int sky = r < horizonRow ? blendColor(this.color, this.gradient, divide(r, horizonRow)) : this.gradient;
            dest[r * stride + x] = sky | -16777216;
         }
      }
   }
}
