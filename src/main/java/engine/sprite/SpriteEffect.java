/*
 * A set of packed sprite frames loaded from the class-path resource name + ".bin". The file is
 * big-endian: the frame count as a short, then for each frame its width, height, anchorX and
 * anchorY as shorts, its flags byte, the length of its packed data as an int and the data itself
 * in FrameInfo's format. Frames are unpacked when first drawn; when memoryBudget runs out the
 * unpacked images of frames other than the current one are freed and unpacked again later.
 */
package engine.sprite;

import java.io.DataInputStream;
import java.io.IOException;

public class SpriteEffect extends FixedMath {
   FrameInfo[] frames;
   /**
    * Frame numbers start here, so getFrame(first) is the file's first frame.
    */
   int first;
   /**
    * The last frame drawn or reset; reportMemory keeps it.
    */
   public int currentFrame;
   /**
    * The host that loaded the set, which also decodes ImageLoader's images.
    */
   GameHost host;

   public SpriteEffect(GameHost host, String name, int first) {
      this.host = host;
      this.first = first;
      memoryListener = this;
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/").append(name).append(".bin").toString()));
         int count = in.readShort();
         this.frames = new FrameInfo[count];

         for(int i = 0; i < count; ++i) {
            FrameInfo frame = new FrameInfo();
            frame.width = in.readShort();
            frame.height = in.readShort();
            frame.anchorX = in.readShort();
            frame.anchorY = in.readShort();
            frame.flags = in.readByte();
            frame.packedData = new byte[in.readInt()];
            in.readFully(frame.packedData);
            this.frames[i] = frame;
         }

         in.close();
      } catch (IOException e) {
         this.frames = new FrameInfo[0];
      }
   }

   public final FrameInfo getFrame(int index) {
      return this.frames[index - this.first];
   }

   /**
    * The frame's unpacked pixels, unpacking them when they are not current. One spare row keeps
    * the scaled drawers' rounding inside the array.
    */
   final int[] unpack(int index) {
      FrameInfo frame = this.getFrame(index);
      this.currentFrame = index;
      if(!frame.unpacked) {
         if(frame.image != null) {
            releaseInts(frame.image);
         }

         frame.image = allocInts(frame.width * (frame.height + 1) + 1);
         frame.decodeSprite(frame.image);
         frame.unpacked = true;
      }

      return frame.image;
   }

   final void renderFrame(int index, int[] dest, int destStride, int destHeight, int left, int top, int right, int bottom, int originX, int originY, int scale, int depth, int alpha) {
      this.unpack(index);
      FrameInfo frame = this.getFrame(index);
      if((frame.flags & 1) != 0) {
         // The shadow is half as tall as the frame, so it covers only the upper half of the bounds.
         int half = originY + (frame.height * scale >> 1) + 32767 >> 15;
         if(bottom > half) {
            bottom = half;
         }

         frame.drawAlphaSprite(dest, destStride, destHeight, left, top, right, bottom, originX, originY, scale, depth, alpha);
      } else {
         frame.blendSpriteRows(dest, destStride, destHeight, left, top, right, bottom, originX, originY, scale, depth, alpha);
      }
   }

   /**
    * Called with the overdraft while memoryBudget is negative.
    */
   public final void reportMemory(int bytes) {
      for(int i = 0; i < this.frames.length && memoryBudget < 0; ++i) {
         FrameInfo frame = this.frames[i];
         if(frame.image != null && i + this.first != this.currentFrame) {
            releaseInts(frame.image);
            frame.image = null;
            frame.unpacked = false;
         }
      }
   }
}
