/*
 * A node in a tree of rectangles drawn into an int pixel buffer, with positions and scale in
 * 15-bit fixed point. Children form a singly linked list under firstChild, sorted by zOrder
 * through addChild or kept in order by the layout helpers. applyTransform pushes position and
 * scale down the tree and recomputes pixel bounds only when computeState changes, reporting old
 * and new bounds up the parent chain; render then fills or draws an effect frame and recurses into
 * children clipped to their bounds.
 */
package engine.sprite;

public class Sprite extends FixedMath {
	/**
	 * Static, so this pixel margin applies to every sprite's addToRow layout.
	 */
	public static int horizontalGap;
	int opacity = 0x8000;
	Sprite firstChild;
	Sprite parent;
	Sprite nextSibling;
	int color;
	int gradient;
	/**
	 * Last computeState value; applyTransform skips bounds work while it matches, and markDirty
	 * bumps it to force a recompute.
	 */
	int stateHash;
	int key;
	SpriteEffect effect;
	int effectIndex;
	public boolean snapToPixels;
	int scale = 0x8000;
	/**
	 * Scale after clamping to minZoom and maxZoom, handed to the effect when drawing.
	 */
	int zoom;
	int minZoom = 1;
	int maxZoom = 0x7fffffff;
	public boolean centered;
	public int left;
	public int top;
	public int right;
	public int bottom;
	/**
	 * Fixed-point top-left after subtracting the scaled anchor; the effect draws from here.
	 */
	int offsetX;
	int offsetY;
	int posX;
	int posY;
	int zOrder;
	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
	public int worldX;
	public int worldY;
	public int worldZ;
	public int groundOffset;
	/**
	 * Set by the course view: 0 when the sprite was projected in front of the camera.
	 */
	public int clipState;
	/**
	 * Drawn over the terrain whatever its depth.
	 */
	public boolean onTop;
	/**
	 * Keeps its own scale instead of taking its parent's.
	 */
	public boolean unscaled;
	int angle;

	/**
	 * Children stay sorted from highest zOrder to lowest, and a new child goes after every equal
	 * or higher one, so ties keep insertion order and lower zOrder is drawn later, on top. A child
	 * that already has a parent is ignored.
	 */
	public final void addChild(Sprite child) {
		if (child.parent != null) {
			return;
		}

		int order = child.zOrder;
		Sprite prev = null;
		Sprite curr = this.firstChild;

		while (curr != null && order <= curr.zOrder) {
			prev = curr;
			curr = curr.nextSibling;
		}

		child.nextSibling = curr;
		if (prev == null) {
			this.firstChild = child;
		} else {
			prev.nextSibling = child;
		}

		child.parent = this;
	}

	public final TextRenderer addLabel(String text) {
		TextRenderer renderer = new TextRenderer(text);
		addToRow(renderer);
		return renderer;
	}

	public final TextRenderer addField(String text, int capacity) {
		TextRenderer renderer = new TextRenderer(text);
		renderer.setCapacity(capacity);
		addToRow(renderer);
		return renderer;
	}

	/**
	 * Widens this sprite to the child width plus a gap each side and grows height by the child
	 * height: gap 4, height 20 and a 30x10 child put it at (4, 20), width at least 38, height 30.
	 */
	public final void addToRow(Sprite child) {
		appendChild(child);

		Sprite curr = child;
		int width = curr.getWidth() + (horizontalGap << 1);
		if (width > this.width) {
			this.width = width;
		}

		curr.setLocation(horizontalGap, this.height);
		this.height += curr.getHeight();
	}

	/**
	 * Centers on the current size in whole pixels without growing this sprite.
	 */
	public final void showCentered(Sprite child) {
		appendChild(child);
		child.setLocation((this.width - child.getWidth()) >> 1, (this.height - child.getHeight()) >> 1);
	}

	public final TextRenderer addLine(String text) {
		TextRenderer renderer = new TextRenderer(text);
		addRowCentered(renderer);
		return renderer;
	}

	public final void addRowCentered(Sprite child) {
		addToRow(child);
		// (width - childWidth) << 14 is half the spare width already in fixed point: 100 and 60
		// give 20 pixels.
		child.moveTo(this.width - child.getWidth() << 14, child.getPosY());
	}

	/**
	 * Adds at the tail whatever the zOrder and does not check for an existing parent.
	 */
	public final void appendChild(Sprite child) {
		Sprite curr = this.firstChild;
		Sprite next = curr;

		while ((curr = next) != null) {
			next = curr.nextSibling;
			if (next == null) {
				break;
			}
		}

		if (curr == null) {
			this.firstChild = child;
		} else {
			curr.nextSibling = child;
		}

		child.parent = this;
	}

	public final void moveBy(int dx, int dy) {
		this.posX += dx;
		this.posY += dy;
	}

	/**
	 * Centers this sprite in the rectangle, then pulls it up if it would pass the bottom, so one
	 * taller than the rectangle ends above top.
	 */
	public final void setBounds(int left, int top, int right, int bottom) {
		int offsetX = left + ((right - left - this.width) >> 1);
		int offsetY = top + ((bottom - top - this.height) >> 1);

		if (offsetY + this.height > bottom) {
			offsetY = bottom - this.height;
		}

		setLocation(offsetX, offsetY);
	}

	protected int computeState(int x, int y, int c) {
		return x + (y << 10) + c + this.width + (this.height << 10) + this.effectIndex + this.color + this.opacity;
	}

	/**
	 * Any failure, such as an unknown class, one that is not a Sprite, or one without an
	 * accessible no-argument constructor, returns null.
	 */
	public static final Sprite createFromClassName(String className) {
		try {
			Class clazz = Class.forName(className);

			if (clazz == null) {
				throw new Exception("null forName " + className);
			}

			return (Sprite) clazz.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	void render(int[] pixels, int stride, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		if (this.effect != null) {
			this.effect.renderFrame(this.effectIndex, pixels, stride, destHeight, clipLeft, clipTop, clipRight, clipBottom, this.offsetX, this.offsetY,
				this.zoom, this.zOrder >> 15, this.opacity);
		} else if (this.gradient != 0) {
			// vertical gradient from color to gradient, one row at a time
			int curr = 0x8000 / this.height;

			// Each row's factor grows by 0x8000/height from 0 at top; with height 4, row top+2
			// gets 16384, halfway.
			for (int curry = clipTop; curry < clipBottom; curry++) {
				this.fillRectBlended(pixels, stride, destHeight, clipLeft, curry, clipRight, curry + 1,
					blendColor(this.color, this.gradient, (curry - this.top) * curr));
			}
		} else {
			// The fill takes its opacity from the color's top byte.
			this.fillRectBlended(pixels, stride, destHeight, clipLeft, clipTop, clipRight, clipBottom, this.color);
		}

		this.renderChildren(pixels, stride, destHeight, clipLeft, clipTop, clipRight, clipBottom);
	}

	/**
	 * Draws the children in list order, each clipped to its own bounds.
	 */
	final void renderChildren(int[] pixels, int stride, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		Sprite curr1 = this.firstChild;
		Sprite next = curr1;

		while (next != null) {
			curr1 = next;
			next = curr1.nextSibling;
			
			// A zero-width child has no bounds of its own and draws within this clip, acting as a
			// group.
			if (curr1.width == 0) {
				curr1.render(pixels, stride, destHeight, clipLeft, clipTop, clipRight, clipBottom);
			} else {
				int childLeft = curr1.left;
				int childTop = curr1.top;
				int childRight = curr1.right;
				int childBottom = curr1.bottom;

				if (childLeft < clipLeft) {
					childLeft = clipLeft;
				}

				if (childTop < clipTop) {
					childTop = clipTop;
				}

				if (childRight > clipRight) {
					childRight = clipRight;
				}

				if (childBottom > clipBottom) {
					childBottom = clipBottom;
				}

				if (childLeft < childRight && childTop < childBottom) {
					curr1.render(pixels, stride, destHeight, childLeft, childTop, childRight, childBottom);
				}
			}
		}
	}

	/**
	 * Blends one ARGB color over a rectangle, taking alpha from the top byte and starting at
	 * clipTop*pitch+clipLeft.
	 */
	final void fillRectBlended(int[] buffer, int pitch, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom, int argb) {
		int count = shiftRightUnsigned(argb, 24);
		if (count == 0) {
			return;
		}
		
		int currentIndex = clipTop * pitch + clipLeft;
		int horizontalRun = clipRight - clipLeft;
		int verticalRun = clipBottom - clipTop;

		// Opaque: write one row, then copy it down with arraycopy.
		if (count == 255) {
			for (int ix = 0; ix < horizontalRun; ix++) {
				buffer[currentIndex + ix] = argb;
			}

			int prevIndex = currentIndex;

			for (int ix = 1; ix < verticalRun; ix++) {
				prevIndex += pitch;
				System.arraycopy(buffer, currentIndex, buffer, prevIndex, horizontalRun);
			}
		} else if (count == 128) {
			// Halving each channel and masking with 0x7F7F7F stops a low bit spilling into the
			// next channel, so the two halves add to an average.
			int color = argb >> 1 & 8355711;

			for (int ix = 0; ix < verticalRun; ix++) {
				for (int j = 0; j < horizontalRun; j++) {
					int index1 = currentIndex + j;
					int oldColor = buffer[index1];
					oldColor = (oldColor >> 1 & 8355711) + color;
					buffer[index1] = oldColor;
				}

				currentIndex += pitch;
			}
		} else {
			// Weights each channel by alpha and keeps the high byte, about a divide by 256: alpha
			// 64, red 200 over red 100 gives 50 plus 74, so 124.
			int newColor1 = (argb >> 16 & 0xFF) * count;
			int newColor2 = (argb >> 8 & 0xFF) * count;
			int newColor3 = (argb & 0xFF) * count;
			int newColor = (newColor1 & 0xFF00) << 8 | newColor2 & 0xFF00 | (newColor3 & 0xFF00) >> 8;
			int oldFactor = 255 - count;

			for (int ix = 0; ix < verticalRun; ix++) {
				for (int j = 0; j < horizontalRun; j++) {
					int index2 = currentIndex + j;
					int oldColor = buffer[index2];
					int oldColor1 = (oldColor >> 16 & 0xFF) * oldFactor;
					int oldColor2 = (oldColor >> 8 & 0xFF) * oldFactor;
					int oldColor3 = (oldColor & 0xFF) * oldFactor;
					int newOldColor = (oldColor1 & 0xFF00) << 8 | oldColor2 & 0xFF00 | (oldColor3 & 0xFF00) >> 8;
					buffer[index2] = newColor + newOldColor;
				}

				currentIndex += pitch;
			}
		}
	}

	/**
	 * Reports current bounds while still attached and bumps stateHash so the next applyTransform
	 * recomputes bounds, for this sprite and all descendants.
	 */
	private void markDirty() {
		this.invalidateBounds();
		this.stateHash++;
		Sprite curr = this.firstChild;

		while (curr != null) {
			curr.markDirty();
			curr = curr.nextSibling;
		}
	}

	public final int getAlpha() {
		return this.opacity;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getScale() {
		return this.scale;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getAuxA() {
		return this.worldX;
	}

	public final int getAuxB() {
		return this.worldY;
	}

	public final int getAuxC() {
		return this.worldZ;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	/**
	 * True for any sprite with a parent, whether or not its ancestors are attached.
	 */
	public final boolean isVisible() {
		return this.parent != null;
	}

	public final void hide() {
		if (this.parent != null) {
			this.parent.removeSprite(this);
		}
	}

	/**
	 * A centered sprite's left edge moves in by half its height, matching the shift computeBounds
	 * gives it; a hit on any descendant counts even outside this sprite.
	 */
	public final boolean hitTest(int x, int y) {
		int px = this.left;
		int py = this.top;
		int pr = this.right;
		int pb = this.bottom;

		if (this.centered) {
			px += pb - py >> 1;
		}

		if (x >= px && x < pr && y >= py && y < pb) {
			return true;
		} else {
			Sprite child = this.firstChild;
			Sprite next = child;

			while (true) {
				while (next != null) {
					child = next;
					next = child.nextSibling;

					if (child.hitTest(x, y)) {
						return true;
					}
				}

				return false;
			}
		}
	}

	final void invalidateBounds() {
		this.propagateDirtyRect(this.left, this.top, this.right, this.bottom);
	}

	/**
	 * Only forwards to the parent; a rectangle whose right is not past left stops, and the chain
	 * ends at a sprite with no parent.
	 */
	void propagateDirtyRect(int left, int top, int right, int bottom) {
		if (this.parent != null && right > left) {
			this.parent.propagateDirtyRect(left, top, right, bottom);
		}
	}

	/**
	 * Requires an effect; clears the frame's unpacked flag and makes it the effect's current
	 * frame.
	 */
	public final void resetAnimation() {
		this.effect.getFrame(this.effectIndex).unpacked = false;
		this.effect.currentFrame = this.effectIndex;
	}

	public final void removeSprite(Sprite child) {
		if (child == null || !child.isVisible()) {
			return;
		}

		// Runs before unlinking so dirty rectangles can still climb through the parent.
		child.markDirty();
		Sprite curr = null;
		Sprite next = this.firstChild;

		while (next != null) {
			if (next == child) {
				Sprite temp = next.nextSibling;
				if (curr == null) {
					this.firstChild = temp;
				} else {
					curr.nextSibling = temp;
				}

				// Clearing both links lets the child be added again, since addChild ignores
				// sprites with a parent.
				child.parent = null;
				child.nextSibling = null;
				return;
			}

			curr = next;
			next = next.nextSibling;
		}
	}

	public final void clear() {
		while (this.firstChild != null) {
			this.removeSprite(this.firstChild);
		}
	}

	/**
	 * x, y and scale are the parent's fixed-point position and effective scale: parent at 10 px,
	 * scale 0x4000 and posX 20 px give 10 + 10 = 20 px.
	 */
	void applyTransform(int x, int y, int scale) {
		int value = scale;
		int posX;
		int posY;

		if (scale == 0x8000) {
			posX = x + this.posX;
			posY = y + this.posY;
			value = this.scale;
		} else {
			posX = x + multiply(this.posX, scale);
			posY = y + multiply(this.posY, scale);
			value = multiply(scale, this.scale);
		}

		if (this.unscaled) {
			value = this.scale;
		}

		// Zero-width sprites keep no bounds but still pass the transform on; a changed state
		// reports the old bounds, recomputes, then reports the new ones.
		if (this.width != 0) {
			int state = this.computeState(posX, posY, value);
			if (state != this.stateHash) {
				this.stateHash = state;
				this.invalidateBounds();
				this.computeBounds(posX, posY, value);
				this.invalidateBounds();
			}
		}

		this.transformChildren(posX, posY, value);
	}

	/**
	 * Places each child relative to this sprite's pixel position and scale.
	 */
	void transformChildren(int posX, int posY, int value) {
		Sprite child = this.firstChild;
		Sprite next = child;

		while (next != null) {
			child = next;
			next = child.nextSibling;
			child.applyTransform(posX, posY, value);
		}
	}

	/**
	 * Adding 32767 before shifting rounds edges up to whole pixels: x at 10.5 px with width 20 at
	 * 1.0 gives left 11 and right 31.
	 */
	public final void computeBounds(int x, int y, int scale) {
		if (this.snapToPixels) {
			// Masking the 15 fraction bits floors to a whole pixel.
			x &= -32768;
			y &= -32768;
		}

		if (scale < this.minZoom) {
			scale = this.minZoom;
		}

		if (scale > this.maxZoom) {
			scale = this.maxZoom;
		}

		int scaledWidth = scale * this.width;
		this.zoom = scale;
		int scaledAnchorX = scale * this.anchorX;
		int scaledAnchorY = scale * this.anchorY;
		int scaledHeight = scale * this.height;
		x -= scaledAnchorX;
		y -= scaledAnchorY;
		this.offsetX = x;
		this.offsetY = y;
		x += 32767;
		y += 32767;
		this.left = x >> 15;
		this.top = y >> 15;
		this.right = x + scaledWidth >> 15;
		this.bottom = y + scaledHeight >> 15;
		if (this.centered) {
			// The >>16 turns half the fixed-point height into pixels.
			this.left -= scaledHeight >> 16;
		}
	}

	public final void setAlpha(int alpha) {
		this.opacity = alpha;
	}

	public final void setBackground(int color) {
		this.color = color;
	}

	public final void setBottomColor(int gradient) {
		this.gradient = gradient;
	}

	public final void setKey(int key) {
		this.key = key;
	}

	public final void setFrame(int index) {
		this.setImage(this.effect, index);
	}

	/**
	 * Unchanged effect and index do nothing; otherwise size and anchor come from the frame, while
	 * a null effect keeps the old size.
	 */
	public final void setImage(SpriteEffect effect, int index) {
		if (effect != this.effect || index != this.effectIndex) {
			this.effect = effect;
			this.effectIndex = index;
			if (effect != null) {
				FrameInfo frame = this.effect.getFrame(index);
				this.setSize(frame.width, frame.height);
				this.anchorX = frame.anchorX;
				this.anchorY = frame.anchorY;
			}
		}
	}

	public final void setScale(int scale) {
		this.scale = scale;
	}

	public final void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	/**
	 * How far, in world units, the course view brings the sprite forward so that the ground it
	 * stands on does not hide it.
	 */
	public final void setGroundOffset(int offset) {
		this.groundOffset = offset;
	}

	public final void setAngle(int angle) {
		this.angle = angle;
	}

	public final void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setPosition(int x, int y, int z) {
		this.worldX = x;
		this.worldY = y;
		this.worldZ = z;
	}

	public final void setLocation(int x, int y) {
		// Takes whole pixels. moveTo takes fixed point.
		this.posX = x << 15;
		this.posY = y << 15;
	}

	public final void moveTo(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void setMaxDepth(int zOrder) {
		this.zOrder = zOrder;
	}

	public String toString() {
		return "Sprite image " + this.effectIndex;
	}

	public Sprite() {
	}

	/**
	 * Position and size are whole pixels.
	 */
	public Sprite(int x, int y, int width, int height, int color) {
		this.setLocation(x, y);
		this.setSize(width, height);
		this.setBackground(color);
	}
}
