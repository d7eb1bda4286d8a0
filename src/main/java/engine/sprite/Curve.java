/*
 * A three-component integer vector with component-wise arithmetic, built on the base class's
 * multiply, divide and sqrt. Most operations change the receiver in place through setComponents or
 * addComponents.
 */
package engine.sprite;

public class Curve extends FixedMath {
   public int xComponent;
   public int yComponent;
   public int zComponent;

   public final void add(Curve other) {
      this.addComponents(other.xComponent, other.yComponent, other.zComponent);
   }

   public final void addComponents(int x, int y, int z) {
      this.xComponent += x;
      this.yComponent += y;
      this.zComponent += z;
   }

   public final void cross(Curve a, Curve b) {
      int ay = a.yComponent;
      int bz = b.zComponent;
      int az = a.zComponent;
      int by = b.yComponent;
      int bx = b.xComponent;
      int ax = a.xComponent;
      // All inputs are read into locals first, so a or b may be this same object without the
      // result being corrupted partway through.
      this.setComponents(multiply(ay, bz) - multiply(az, by), multiply(-ax, bz) + multiply(az, bx), multiply(ax, by) - multiply(ay, bx));
   }

   public final int dot(Curve other) {
      return multiply(this.xComponent, other.xComponent) + multiply(this.yComponent, other.yComponent) + multiply(this.zComponent, other.zComponent);
   }

   public final int length() {
      // Squares are summed as long so large components cannot overflow int before the shift and
      // square root.
      long value = this.xComponent;
      long sumSquares = value * value;
      value = this.yComponent;
      sumSquares += value * value;
      value = this.zComponent;
      return sqrt(sumSquares + value * value >> 15);
   }

   // Cheap length estimate: largest + 11/32 middle + 1/4 smallest.
   public final int approxLength() {
      int value = this.xComponent;
      int largest = value;
      if(value < 0) {
         largest = -value;
      }

      value = this.yComponent;
      int middle = value;
      if(value < 0) {
         middle = -value;
      }

      value = this.zComponent;
      int smallest = value;
      if(value < 0) {
         smallest = -value;
      }

      // Three compare-and-swap steps order the pairs. With 3, 4, 0 the first swap gives largest 4
      // and middle 3, so the result is 4 + (33 >> 5) + 0 = 5.
      if(largest < middle) {
         value = largest;
         largest = middle;
         middle = value;
      }

      if(middle < smallest) {
         value = middle;
         middle = smallest;
         smallest = value;
      }

      if(largest < smallest) {
         value = largest;
         largest = smallest;
         smallest = value;
      }

      return largest + (middle * 11 >> 5) + (smallest >> 2);
   }

   public final void addScaled(Curve other, int factor) {
      this.xComponent += multiply(other.xComponent, factor);
      this.yComponent += multiply(other.yComponent, factor);
      this.zComponent += multiply(other.zComponent, factor);
   }

   public final void scale(int factor) {
      this.setComponents(multiply(factor, this.xComponent), multiply(factor, this.yComponent), multiply(factor, this.zComponent));
   }

   public final void negate() {
      this.setComponents(-this.xComponent, -this.yComponent, -this.zComponent);
   }

   public final void normalize() {
      int length = this.length();
      // A length of 0 or 1 yields the zero vector instead of being divided by. Otherwise each
      // component is scaled by 32768 / length.
      if(length > 1) {
         this.scale(divide(32768, length));
      } else {
         this.setComponents(0, 0, 0);
      }
   }

   public final void set(Curve other) {
      this.setComponents(other.xComponent, other.yComponent, other.zComponent);
   }

   public final void setComponents(int x, int y, int z) {
      this.xComponent = x;
      this.yComponent = y;
      this.zComponent = z;
   }

   public final void subtract(Curve other) {
      this.addComponents(-other.xComponent, -other.yComponent, -other.zComponent);
   }
}
