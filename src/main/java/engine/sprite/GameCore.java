/*
 * A top-level drawable surface that owns an RGB pixel buffer, a list of dirty rectangles, keyboard
 * state and frame timing. Child sprites report changes through propagateDirtyRect, which forwards
 * up to the root and merges rectangles there. repaint, repaintColumns or repaintRows later
 * render into pixels and push regions to the GameHost host. The host supplies time, sleep
 * and screen updates, so activate must come before sleep or any repaint that reaches it.
 */
package engine.sprite;

public class GameCore extends Sprite {
   /**
    * Ring buffer that is empty when keyReadPos == keyWritePos, so it holds at most nine keys.
    */
   char[] keyBuffer;
   int lastTime;
   int keyReadPos;
   /**
    * 64 bits of held-key state for char codes up to '9'.
    */
   int[] keyBits;
   /**
    * Up to eight rectangles of four ints each (x1, y1, x2, y2). dirtyCount counts ints, not
    * rectangles.
    */
   int[] dirtyRects;
   public int[] pixels;
   public int frameTime;
   public int pointerX;
   int dirtyCount;
   int keyWritePos;
   public int pointerY;
   public boolean frozen;
   public boolean suspended;
   public GameHost host;

   public GameCore() {
      this.keyBits = new int[2];
      this.keyBuffer = new char[10];
      this.dirtyRects = new int[32];
   }

   public final void flushPixels() {
      if(this.pixels != null) {
         releaseInts(this.pixels);
         this.pixels = null;
      }

   }

   void render(int[] dest, int destStride, int destHeight, int x1, int y1, int x2, int y2) {
      int sourceStride = this.getWidth();
      int destIndex = y1 * destStride + x1;
      // Source coordinates are taken relative to this sprite's top-left corner, so the region must
      // lie inside the sprite.
      int sourceIndex = (y1 - super.top) * sourceStride + (x1 - super.left);
      int rowLength = x2 - x1;

      while(y1 < y2) {
         System.arraycopy(this.pixels, sourceIndex, dest, destIndex, rowLength);
         sourceIndex += sourceStride;
         destIndex += destStride;
         ++y1;
      }

   }

   public void activate(GameHost host) {
      this.host = host;
      // Timing starts from this moment, so the first sleep measures from here.
      this.lastTime = host.currentMillis();
   }

   public final boolean isRunning() {
      return !this.suspended;
   }

   public final void keyDown(char key) {
      if(key <= '9') {
         this.keyBits[key >> 5] |= 1 << (key & 31);
      }

      // Key 5 is queued only while keys 0–4 are all up; every other key is always offered to the
      // queue.
      if(key != 5 || (this.keyBits[0] & 31) == 0) {
         int next = this.keyWritePos;
         if(++next == 10) {
            next = 0;
         }

         // drop the key when the ring buffer is full
         if(next != this.keyReadPos) {
            this.keyBuffer[this.keyWritePos] = key;
            this.keyWritePos = next;
         }
      }

   }

   public final char readKey() {
      int index = this.keyReadPos;
      if(index == this.keyWritePos) {
         return 0;
      } else {
         char key = this.keyBuffer[index];
         if(++index == 10) {
            index = 0;
         }

         this.keyReadPos = index;
         return key;
      }
   }

   public final void keyUp(char key) {
      if(key <= '9') {
         this.keyBits[key >> 5] &= ~(1 << (key & 31));
      }

   }

   // Adds a rectangle to the dirty list, merging it with every rectangle it touches.
   final void propagateDirtyRect(int x1, int y1, int x2, int y2) {
      if(super.parent != null) {
         super.parent.propagateDirtyRect(x1, y1, x2, y2);
      } else {
         // Rectangles are widened to at least 8 by 8 and then clipped to this surface. One that
         // ends up empty is ignored.
         if(x2 - x1 < 8) {
            x2 = x1 + 8;
         }

         if(y2 - y1 < 8) {
            y2 = y1 + 8;
         }

         if(x1 < super.left) {
            x1 = super.left;
         }

         if(x2 > super.right) {
            x2 = super.right;
         }

         if(y1 < super.top) {
            y1 = super.top;
         }

         if(y2 > super.bottom) {
            y2 = super.bottom;
         }

         if(x1 < x2 && y1 < y2) {
            int[] rects = this.dirtyRects;
            int count = this.dirtyCount;
            int index = 0;

            while(index < count) {
               int rectX1 = rects[index++];
               int rectY1 = rects[index++];
               int rectX2 = rects[index++];
               int rectY2 = rects[index++];
               int clipX1 = rectX1;
               int clipY1 = rectY1;
               int clipX2 = rectX2;
               int clipY2 = rectY2;
               if(clipX1 < x1) {
                  clipX1 = x1;
               }

               if(clipY1 < y1) {
                  clipY1 = y1;
               }

               if(clipX2 > x2) {
                  clipX2 = x2;
               }

               if(clipY2 > y2) {
                  clipY2 = y2;
               }

               // Overlap needs a positive width but allows zero height, so rectangles that share
               // only a horizontal edge are merged too.
               if(clipX1 < clipX2 && clipY1 <= clipY2) {
                  // A rectangle already covered adds nothing, and the list stays as it was.
                  if(x1 >= rectX1 && x2 <= rectX2 && y1 >= rectY1 && y2 <= rectY2) {
                     this.dirtyCount = count;
                     return;
                  }

                  // Grow to the union. For example, (0, 0, 10, 10) merged with (5, 5, 20, 20)
                  // becomes (0, 0, 20, 20).
                  if(x1 > rectX1) {
                     x1 = rectX1;
                  }

                  if(y1 > rectY1) {
                     y1 = rectY1;
                  }

                  if(x2 < rectX2) {
                     x2 = rectX2;
                  }

                  if(y2 < rectY2) {
                     y2 = rectY2;
                  }

                  // remove the merged rectangle and rescan with the grown one
                  if(index < count) {
                     System.arraycopy(rects, index, rects, index - 4, count - index);
                  }

                  count -= 4;
                  index = 0;
               }
            }

            // When all eight slots are in use, the new rectangle is not recorded.
            if(count <= rects.length - 4) {
               rects[count++] = x1;
               rects[count++] = y1;
               rects[count++] = x2;
               rects[count++] = y2;
            }

            this.dirtyCount = count;
         }

      }
   }

   public final void repaint() {
      if(!this.isRunning()) {
         return;
      }

      this.applyTransform(0, 0, 32768);
      int[] rects = this.dirtyRects;
      int index = 0;
      int count = this.dirtyCount;

      while(index < count) {
         int x1 = rects[index++];
         int y1 = rects[index++];
         int x2 = rects[index++];
         int y2 = rects[index++];
         if(x1 < x2 && y1 < y2) {
            // Sprite's own render, not this class's override, draws the region into pixels.
            super.render(this.pixels, super.width, super.height, x1, y1, x2, y2);
            if(this.host != null) {
               this.host.repaintRegion(x1, y1, x2, y2);
            } else if(super.parent != null) {
               // Without a host, the region goes to the parent in the parent's coordinates.
               super.parent.propagateDirtyRect(super.left + x1, super.top + y1, super.left + x2, super.top + y2);
            }
         }
      }

      // A suspended surface returns early above and keeps its list for later.
      this.dirtyCount = 0;
   }

   public void run() {
   }

   public void setSize(int newWidth, int newHeight) {
      if(newWidth != super.width || newHeight != super.height) {
         this.flushPixels();
         // A frozen surface gets no new buffer, so pixels stays null after the flush.
         if(!this.frozen) {
            this.pixels = allocInts(newWidth * newHeight);
         }

         super.width = newWidth;
         super.height = newHeight;
         super.left = 0;
         super.top = 0;
         super.right = newWidth;
         super.bottom = newHeight;
         // Old rectangles are dropped, and the whole new area becomes the only dirty one.
         this.dirtyCount = 0;
         this.propagateDirtyRect(0, 0, newWidth, newHeight);
      }
   }

   public final boolean isOnScreen(Sprite other) {
      int otherLeft = other.left;
      int otherRight = other.right;
      // other must have left < right, and edges that merely touch do not count as overlap.
      return otherLeft < otherRight && otherRight > super.left && otherLeft < super.right && other.bottom > super.top && other.top < super.bottom;
   }

   // Sleeps until the given number of milliseconds has passed since the last sleep.
   public final void sleep(int frameMillis) {
      if(this.isRunning()) {
         int target = this.lastTime + frameMillis;
         // For example, with lastTime 1000, frameMillis 40 and now 1025, it sleeps 15 ms. frameTime
         // then includes the sleep and comes to about 40.
         int now = this.host.currentMillis();
         int wait = target - now;
         if(wait > 0) {
            this.host.sleep(wait);
            now = this.host.currentMillis();
         }

         this.frameTime = now - this.lastTime;
         this.lastTime = now;
      }
   }

   final void renderRegion(int x1, int y1, int x2, int y2) {
      // Bands at the right or bottom edge are cut to the surface size.
      int right = x2;
      if(x2 > super.width) {
         right = super.width;
      }

      int bottom = y2;
      if(y2 > super.height) {
         bottom = super.height;
      }

      super.render(this.pixels, super.width, super.height, x1, y1, right, bottom);
      this.host.repaintRegion(x1, y1, right, bottom);
      // Waits until 10 ms after the previous sleep, which paces the bands.
      this.sleep(10);
   }

   public final void repaintColumns() {
      int step = 16;
      this.applyTransform(0, 0, 32768);
      if(this.dirtyCount != 0) {
         // Redraws the whole surface in 16-pixel columns, whichever rectangles are dirty, and
         // stops if the surface becomes suspended meanwhile.
         for(int x = 0; x < super.width && this.isRunning(); x += step) {
            this.renderRegion(x, 0, x + step, super.height);
         }

         // The list is cleared only when every column was drawn.
         if(this.isRunning()) {
            this.dirtyCount = 0;
         }
      }

   }

   public final void repaintRows() {
      this.applyTransform(0, 0, 32768);
      if(this.dirtyCount != 0) {
         int y = 0;

         // Works the same as repaintColumns, but in 16-pixel rows.
         while(y < super.height && this.isRunning()) {
            this.renderRegion(0, y, super.width, y + 16);
            y += 16;
         }

         if(this.isRunning()) {
            this.dirtyCount = 0;
         }
      }

   }
}
