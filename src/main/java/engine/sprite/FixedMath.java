/*
 * Fixed-point arithmetic with 15 fractional bits, so 0x8000 is 1.0, plus a static memory budget
 * that the alloc helpers draw down and the release methods refill. Angles use a full turn of
 * 32768: sin mirrors quarter periods of 8192 and negates the half from 16384, and cos shifts by a
 * quarter turn. multiply and divide widen to long before shifting, and magnitude builds on sqrt.
 */
package engine.sprite;

public class FixedMath {
	public static int memoryBudget = 229376;
	public static SpriteEffect memoryListener;

	/**
	 * The budget is static, so all instances share one pool; while it stays negative each call
	 * reports the whole deficit, not just this request.
	 */
	final void consumeMemory(int bytes) {
		memoryBudget -= bytes;
		if (memoryBudget < 0 && memoryListener != null) {
			memoryListener.reportMemory(-memoryBudget);
		}
	}

	final byte[] allocBytes(int size) {
		this.consumeMemory(size);
		return new byte[size];
	}

	final short[] allocShorts(int count) {
		// Charges two bytes per element; allocInts charges four, the same amount releaseInts gives
		// back.
		this.consumeMemory(count << 1);
		return new short[count];
	}

	final int[] allocInts(int count) {
		this.consumeMemory(count << 2);
		return new int[count];
	}

	/**
	 * blendFactor runs from 0 (color1) to 0x8000 (color2) and a blended result is forced opaque;
	 * red 0 to red 200 at 0x4000 gives (200*16384)>>15 = 100.
	 */
	static final int blendColor(int color1, int color2, int blendFactor) {
		if (color1 == color2) {
			return color1;
		} else {
			int red1 = color1 >> 16 & 0xFF;
			int green1 = color1 >> 8 & 0xFF;
			int blue1 = color1 & 0xFF;
			int red2 = color2 >> 16 & 0xFF;
			int green2 = color2 >> 8 & 0xFF;
			int blue2 = color2 & 0xFF;
			int blendedRed1 = (red2 - red1) * blendFactor >> 15;
			int blendedGreen1 = (green2 - green1) * blendFactor >> 15;
			int blendedBlue1 = (blue2 - blue1) * blendFactor >> 15;
			int finalRed1 = red1 + blendedRed1;
			int finalGreen1 = green1 + blendedGreen1;
			int finalBlue1 = blue1 + blendedBlue1;
			int finalColor1 = -16777216;
			return finalColor1 + (finalRed1 << 16) + (finalGreen1 << 8) + finalBlue1;
		}
	}

	public final void releaseBytes(byte[] array) {
		memoryBudget += array.length;
	}

	public final void releaseInts(int[] array) {
		memoryBudget += array.length << 2;
	}

	public static final void debugLog(String message) {
	}

	public static final int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Traced: x=0 with y>0 gives 1023-5119+4096 = 0, and x>0 with y=0 gives n=-0x8000, so
	 * -1023+5119+4096 = 8192, a quarter turn; a negative x negates the result.
	 */
	public final int atan2(int x, int y) {
		int xAbs = x >= 0 ? x : -x;
		int yAbs = y >= 0 ? y : -y;
		int magnitude = xAbs + yAbs;
		// Both inputs zero would divide by zero; forcing 1 makes the ratio 0 instead.
		if (magnitude == 0) {
			magnitude = 1;
		}

		int normalizedX;
		int angle;
		if (y >= 0) {
			normalizedX = divide(y - xAbs, magnitude);
			angle = 4096;
		} else {
			normalizedX = divide(y + xAbs, magnitude);
			angle = 12288;
		}

		// cubic approximation of the arctangent
		int result = multiply(1023, multiply(normalizedX, multiply(normalizedX, normalizedX))) - multiply(5119, normalizedX) + angle;
		return x < 0 ? -result : result;
	}

	public static final int cos(int angle) {
		return sin(angle + 8192);
	}

	public static final int magnitude(int x, int y) {
		return sqrt((long) x * (long) x + (long) y * (long) y >> 15);
	}

	/**
	 * A zero y throws ArithmeticException.
	 */
	public static final int divide(int x, int y) {
		return (int) (((long) x << 15) / (long) y);
	}

	/**
	 * Zero and exact 1.0 operands return without a multiply, so 0x8000 times y is exactly y.
	 */
	public static final int multiply(int x, int y) {
		if (x != 0 && y != 0) {
			if (x == 0x8000) {
				return y;
			} else {
				return y == 0x8000 ? x : (int) ((long) x * (long) y >> 15);
			}
		} else {
			return 0;
		}
	}

	/**
	 * Index 0 yields -1 and index 8192 yields 32767, close to 0 and 1.0.
	 */
	public static final int sin(int angle) {
		int index = angle & 8191;
		if ((angle & 8192) != 0) {
			index = 8192 - index;
		}

		// parabolic approximation over a quarter period
		int value = (index << 2) - 16384;
		value = multiply(-27861, multiply(value, value)) + 23349 + value;
		value = (angle & 16384) != 0 ? -value : value;
		return value;
	}

	/**
	 * Newton's method on value<<15 gives the fixed-point root, so 131072 (4.0) yields 65536 (2.0);
	 * a negative input is treated as its absolute value.
	 */
	public static final int sqrt(long value) {
		if (value == 0L) {
			return 0;
		} else {
			if (value < 0L) {
				value = -value;
			}

			long estimate = value + 32768L >> 1;
			long scaled = value << 15;

			// Newton iteration until the estimate settles
			while (true) {
				long next = estimate + scaled / estimate >> 1;
				// Also stops when the estimate rises, since the difference is then negative.
				if (estimate - next < 4L) {
					return (int) next;
				}

				estimate = next;
			}
		}
	}

	final int shiftRightUnsigned(int value, int shift) {
		return value >>> shift;
	}
}
