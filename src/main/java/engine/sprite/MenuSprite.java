/*
 * A vertical menu whose items are child sprites, one of them selected and shown at alpha 32768
 * while the rest sit at 0x4000. Items are stacked by addToRow, and each selection change dims the
 * old item before showSelected brightens the new one.
 */
package engine.sprite;

public class MenuSprite extends Sprite {
	static int defaultColor;
	public static boolean stripPrefix;
	Sprite selected;

	/**
	 * The key is the label's first character; with stripPrefix, "A Start" becomes text "Start"
	 * keyed 'A'.
	 */
	public final TextRenderer addOption(String label) {
		int keyCode = label.charAt(0);
		return this.addItemWithKey(label, keyCode);
	}

	public final TextRenderer addItemWithKey(String label, int keyCode) {
		TextRenderer item = new TextRenderer();

		// Needs a label of at least two characters when stripPrefix is set, or charAt throws.
		if (stripPrefix && label.charAt(1) == ' ') {
			label = label.substring(2);
		}

		item.setText(label);
		item.setKey(keyCode);
		this.addMenuItem(item);
		return item;
	}

	public final void addMenuItem(Sprite child) {
		// The first item becomes the selection and keeps its alpha; later ones start dimmed.
		if (this.selected == null) {
			this.selected = child;
		} else {
			child.setAlpha(0x4000);
		}
		this.addToRow(child);
	}

	private final void dimSelected() {
		this.selected.setAlpha(0x4000);
	}

	/**
	 * Code 3 steps back, wrapping from the first item to the last, and code 4 steps forward,
	 * wrapping to the first; both return 0 and need a non-empty menu. Code 5 or newline returns
	 * the selected key, and other nonzero codes select a matching item.
	 */
	public final char handleInput(char keyCode, int x, int y) {
		Sprite child;
		Sprite prev;
		Sprite next;

		// A nonzero point within the horizontal span selects the row holding y, then falls through
		// to return that row's key.
		if (keyCode == 5 && (x != 0 || y != 0) && x >= this.left && x < this.right) {
			child = this.firstChild;
			prev = child;

			while ((child = prev) != null) {
				prev = child.nextSibling;
				if (y >= child.top && y < child.bottom) {
					this.dimSelected();
					this.selected = child;
					this.showSelected();
					break;
				}
			}
		}

		if (keyCode == 3) {
			this.dimSelected();
			prev = this.firstChild;
			next = prev.nextSibling;

			while (next != this.selected && next != null) {
				prev = next;
				next = next.nextSibling;
			}

			this.selected = prev;
			this.showSelected();
			return 0;
		} else if (keyCode == 4) {
			this.dimSelected();
			this.selected = this.selected.nextSibling;
			if (this.selected == null) {
				this.selected = this.firstChild;
			}

			this.showSelected();
			return 0;
		} else if (keyCode != 5 && keyCode != '\n') {
			if (keyCode != 0) {
				for (child = this.firstChild; child != null; child = child.nextSibling) {
					if (child.key == keyCode) {
						this.dimSelected();
						this.selected = child;
						this.showSelected();
						return keyCode;
					}
				}
			}

			return keyCode;
		} else {
			return (char) this.selected.key;
		}
	}

	public final void showSelected() {
		if (this.selected == null) {
			this.selected = this.firstChild;
		}
		this.selected.setAlpha(32768);
	}

	public final void selectKey(int key) {
		Sprite curr = this.firstChild;
		Sprite next = curr;

		// Each match not already selected becomes the selection, so the last matching item wins.
		while (true) {
			do {
				do {
					if ((curr = next) == null) {
						return;
					}

					next = curr.nextSibling;
				} while (curr.key != key);
			} while (curr == this.selected);

			if (this.selected != null) {
				this.dimSelected();
			}

			this.selected = curr;
			this.showSelected();
		}
	}

	public final void setSelectedIndex(int index) {
		if (this.selected != null) {
			this.dimSelected();
		}

		int count = 0;
		Sprite curr = this.firstChild;
		Sprite next = curr;

		// An index past the end leaves the selection unchanged but dimmed.
		while (true) {
			if ((curr = next) == null) {
				break;
			}

			next = curr.nextSibling;
			if (count == index) {
				this.selected = curr;
				this.showSelected();
				return;
			}

			++count;
		}
	}

	/**
	 * Returns the child count when the selection is not in the list.
	 */
	public final int getSelectedIndex() {
		int index = 0;
		Sprite curr = this.firstChild;
		Sprite next = curr;

		while (true) {
			if ((curr = next) == null) {
				break;
			}

			if (next == this.selected) {
				break;
			}

			next = curr.nextSibling;
			++index;
		}
		return index;
	}

	public static final void setDefaultBackground(int color) {
		defaultColor = color;
	}

	/**
	 * Takes the color set by setDefaultBackground before construction.
	 */
	public MenuSprite() {
		this.color = defaultColor;
	}
}
