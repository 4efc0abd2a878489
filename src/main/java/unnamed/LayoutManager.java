package unnamed;

/**
 * A simple vertical-stack {@link Panel} that lays out all children in a single
 * column with a fixed gap between them.
 */
public final class LayoutManager extends Panel {
	private int gap = 2;

	/** Creates a LayoutManager with the default 2-pixel gap. */
	public LayoutManager() {
		this(2);
	}

	/**
	 * @param gap vertical gap in pixels between adjacent children
	 */
	public LayoutManager(int gap) {
		this.gap = gap;
	}

	/** {@inheritDoc} */
	protected final void setParent(Container parent) {
		owner = parent;
	}

	/**
	 * Assigns {@code width}/{@code height} to the owner and immediately lays
	 * out all children.
	 */
	public final void setSize(int width, int height) {
		// selectedIndex and focusIndex, when not -1, override the offered width and height.
		owner.width  = owner.selectedIndex == -1 ? width  : owner.selectedIndex;
		owner.height = owner.focusIndex    == -1 ? height : owner.focusIndex;
		owner.contentWidth = owner.width;
		// Four pixels are held back for the scroll bar.
		if (owner.hasScrollBar) owner.contentWidth -= 4;
		int w = owner.contentWidth;
		int h = owner.height;
		// Each child gets the content size minus both margins on each axis.
		for (int i = 0; i < owner.children.size(); i++) {
			((Screen) owner.children.elementAt(i)).layout(w - 2 * owner.paddingX, h - 2 * owner.paddingY);
		}
		recalculateHeight();
	}

	/** Re-computes the total content height after a child has been updated. */
	public final void update() {
		recalculateHeight();
	}

	private void recalculateHeight() {
		// Both vertical margins plus every child's height, with gap only between children. For
		// example, heights 20 and 30 with margin 1 and gap 2 give 54.
		owner.contentHeight = 2 * owner.paddingY;
		for (int i = 0; i < owner.children.size(); i++) {
			owner.contentHeight += ((Screen) owner.children.elementAt(i)).height;
			if (i < owner.children.size() - 1) owner.contentHeight += gap;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Children are placed in a single column starting at {@code y} with
	 * {@link #gap} pixels between each row.</p>
	 */
	public final void setPosition(int x, int y) {
		for (int i = 0; i < owner.children.size(); i++) {
			Screen child = (Screen) owner.children.elementAt(i);
			child.setOrigin(x, y);
			// Children stack in list order with the same gap used by recalculateHeight.
			y += child.height + gap;
		}
	}
}
