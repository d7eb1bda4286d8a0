/*
 * A three-component integer vector with component-wise arithmetic, built on the base class's
 * multiply, divide and sqrt. Most operations change the receiver in place through set or
 * addComponents.
 */
package engine.sprite;

public class Curve extends FixedMath {
   public int x;
   public int y;
   public int z;

   public final void add(Curve other) {
      this.addComponents(other.x, other.y, other.z);
   }

   public final void addComponents(int x, int y, int z) {
      this.x += x;
      this.y += y;
      this.z += z;
   }

   public final void cross(Curve a, Curve b) {
      int ay = a.y;
      int bz = b.z;
      int az = a.z;
      int by = b.y;
      int bx = b.x;
      int ax = a.x;
      // All inputs are read into locals first, so a or b may be this same object without the
      // result being corrupted partway through.
      this.set(multiply(ay, bz) - multiply(az, by), multiply(-ax, bz) + multiply(az, bx), multiply(ax, by) - multiply(ay, bx));
   }

   public final int dot(Curve other) {
      return multiply(this.x, other.x) + multiply(this.y, other.y) + multiply(this.z, other.z);
   }

   public final int length() {
      // Squares are summed as long so large components cannot overflow int before the shift and
      // square root.
      long value = this.x;
      long sumSquares = value * value;
      value = this.y;
      sumSquares += value * value;
      value = this.z;
      return sqrt(sumSquares + value * value >> 15);
   }

   // Cheap length estimate: largest + 11/32 middle + 1/4 smallest.
   public final int approxLength() {
      int value = this.x;
      int largest = value;
      if(value < 0) {
         largest = -value;
      }

      value = this.y;
      int middle = value;
      if(value < 0) {
         middle = -value;
      }

      value = this.z;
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

      if(largest < middle) {
         value = largest;
         largest = middle;
         middle = value;
      }

      return largest + (middle * 11 >> 5) + (smallest >> 2);
   }

   public final void addScaled(Curve other, int factor) {
      this.x += multiply(other.x, factor);
      this.y += multiply(other.y, factor);
      this.z += multiply(other.z, factor);
   }

   public final void scale(int factor) {
      this.set(multiply(factor, this.x), multiply(factor, this.y), multiply(factor, this.z));
   }

   public final void negate() {
      this.set(-this.x, -this.y, -this.z);
   }

   public final void normalize() {
      int length = this.length();
      // A length of 0 or 1 yields the zero vector instead of being divided by. Otherwise each
      // component is scaled by 32768 / length.
      if(length > 1) {
         this.scale(divide(32768, length));
      } else {
         this.set(0, 0, 0);
      }
   }

   public final void set(Curve other) {
      this.set(other.x, other.y, other.z);
   }

   public final void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void subtract(Curve other) {
      this.addComponents(-other.x, -other.y, -other.z);
   }
}
