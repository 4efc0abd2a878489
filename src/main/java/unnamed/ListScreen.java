package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of items with one selected row (selectedIndex, -1 for none). Fire, or a tap on
 * the selected row, tells selectionListener; disabled items are grey and cannot be selected. After
 * a drag the shared ProgressThread lets the scroll run on and slow down.
 */
public class ListScreen extends Widget implements ProgressBar {

	/** Colour of disabled items. */
	private static final int GREY = 0x999999;

	/** Finishes the scroll after a drag; one for all lists. */
	private static final ProgressThread scroller = new ProgressThread();

	static {
		scroller.start();
	}

	/** The rows, IconLabelItems; changed under lock. */
	protected Vector items = new Vector();

	/** Told when the selected row is chosen; the list itself unless set otherwise. */
	protected ListScreen selectionListener;

	/** Pixels scrolled from the top. */
	private int scrollY;

	// pointer state
	private int pressY, lastY, step;
	private boolean dragged;

	public ListScreen(Widget parent) {
		super(parent);
		selectionListener = this;
	}

	/** Called with the index of the chosen row. */
	public void onEntrySelected(int index) { }

	public void addItem(IconLabelItem item, boolean repaint) {
		synchronized (lock) {
			item.width = width;
			items.addElement(item);
			if (selectedIndex < 0 && item.enabled) selectedIndex = items.size() - 1;
		}
		if (repaint) repaintIfDirty();
	}

	public void clearItems(boolean repaint) {
		synchronized (lock) {
			items.removeAllElements();
			selectedIndex = -1;
			scrollY = 0;
		}
		if (repaint) repaintIfDirty();
	}

	/**
	 * Removes the item's row; false when it is not listed. A selection below the row, or past the
	 * new end, moves up one.
	 */
	protected boolean removeItem(Object item) {
		synchronized (lock) {
			int i = items.indexOf(item);
			if (i < 0) return false;
			items.removeElementAt(i);
			if (selectedIndex > i || selectedIndex >= items.size()) selectedIndex--;
			return true;
		}
	}

	public IconLabelItem getItem(int index) {
		return (IconLabelItem) items.elementAt(index);
	}

	protected void layout(int w, int h) {
		synchronized (lock) {
			width = w;
			height = h;
			for (int i = 0; i < items.size(); i++) {
				((DrawableItem) items.elementAt(i)).width = w;
			}
			clamp();
			laidOut = true;
		}
	}

	/** Top of a row within the content; with the row count, the content height. */
	private int rowTop(int index) {
		int y = 0;
		for (int i = 0; i < index && i < items.size(); i++) {
			y += ((DrawableItem) items.elementAt(i)).height;
		}
		return y;
	}

	private void clamp() {
		int max = rowTop(items.size()) - height;
		if (scrollY > max) scrollY = max;
		if (scrollY < 0) scrollY = 0;
	}

	/** Scrolls by the given number of pixels. */
	public void setValue(int value) {
		int old;
		synchronized (lock) {
			old = scrollY;
			scrollY += value;
			clamp();
		}
		if (scrollY != old) repaintIfDirty();
	}

	/**
	 * Moves the selection to the next enabled row up or down and scrolls it into view; past the
	 * last one, scrolls on over the rows that cannot be selected. False when nothing moved.
	 */
	private boolean moveSelection(int dir) {
		int old;
		boolean moved = false;
		synchronized (lock) {
			old = scrollY;
			for (int i = selectedIndex + dir; i >= 0 && i < items.size(); i += dir) {
				DrawableItem item = (DrawableItem) items.elementAt(i);
				if (item.enabled) {
					selectedIndex = i;
					int top = rowTop(i);
					if (top < scrollY) {
						scrollY = top;
					} else if (top + item.height > scrollY + height) {
						scrollY = top + item.height - height;
					}
					moved = true;
					break;
				}
			}
			if (!moved) scrollY += dir * height / 4;
			clamp();
		}
		if (!moved && scrollY == old) return false;
		repaintIfDirty();
		return true;
	}

	protected boolean keyPressed(int key) {
		switch (key) {
		case -1:
			return moveSelection(-1);
		case -2:
			return moveSelection(1);
		case -5:
			int i = selectedIndex;
			if (i >= 0 && i < items.size() && ((DrawableItem) items.elementAt(i)).enabled && selectionListener != null) {
				selectionListener.onEntrySelected(i);
				return true;
			}
			break;
		}
		return false;
	}

	protected void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		synchronized (lock) {
			g.clipRect(originX, originY, width, height);
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			paintBackground(g);
			clamp();
			int total = rowTop(items.size());
			int w = total > height ? width - 4 : width;
			int y = originY - scrollY;
			for (int i = 0; i < items.size() && y < originY + height; i++) {
				IconLabelItem item = (IconLabelItem) items.elementAt(i);
				if (y + item.height > originY) {
					g.setClip(cx, cy, cw, ch);
					if (i == selectedIndex) {
						g.setColor(Theme.highlightColor);
						g.fillRect(originX, y, w, item.height);
					}
					paintItem(g, item, y, w);
				}
				y += item.height;
			}
			g.setClip(cx, cy, cw, ch);
			if (total > height) {
				g.setColor(Theme.gridColor);
				g.fillRect(originX + width - 3, originY + scrollY * height / total, 3, height * height / total);
			}
		}
	}

	/** Paints one row, grey when disabled. */
	protected void paintItem(Graphics g, IconLabelItem item, int y, int w) {
		if (item.enabled) {
			item.paint(g, originX, y);
		} else {
			int color = item.color;
			item.color = GREY;
			item.paint(g, originX, y);
			item.color = color;
		}
	}

	protected void pointerPressed(int x, int y) {
		pressY = lastY = y;
		dragged = false;
		step = 0;
		// stops a scroll still running
		scroller.setProgress(this, 0);
	}

	protected void pointerDragged(int x, int y) {
		if (y - pressY > 4 || pressY - y > 4) dragged = true;
		if (dragged) {
			step = lastY - y;
			lastY = y;
			setValue(step);
		}
	}

	/** After a drag the last step runs on; a tap selects a row, or chooses the selected one. */
	protected void pointerReleased(int x, int y) {
		if (dragged) {
			scroller.setProgress(this, step);
			return;
		}
		if (y < originY || y >= originY + height) return;
		int index = -1;
		synchronized (lock) {
			int top = originY - scrollY;
			for (int i = 0; i < items.size(); i++) {
				DrawableItem item = (DrawableItem) items.elementAt(i);
				if (y >= top && y < top + item.height) {
					if (item.enabled) index = i;
					break;
				}
				top += item.height;
			}
		}
		if (index < 0) return;
		if (index == selectedIndex) {
			if (selectionListener != null) selectionListener.onEntrySelected(index);
		} else {
			selectedIndex = index;
			repaintIfDirty();
		}
	}
}
