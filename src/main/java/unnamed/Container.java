package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A form: children placed by its Panel and scrolled vertically. The focused child is the one whose
 * setVisible(true) was called; up and down move the focus when the focused child leaves them, and
 * a tap focuses the child under it.
 */
public class Container extends Widget {

	/** Children in layout order; read by the Panel. */
	protected Vector children = new Vector();

	/** Width left to the children (less the scroll bar), and height of all of them with margins. */
	protected int contentWidth;
	protected int contentHeight;

	/** Set while the content is taller than the container; the bar takes 4 pixels of width. */
	protected boolean hasScrollBar;

	private Panel layout;
	private Screen focusChild;
	private int scrollY;

	// pointer state: the child pressed, and whether the pointer has moved enough to scroll
	private Screen pressed;
	private int pressY, lastY;
	private boolean dragged;

	public Container(Widget owner, Panel layout) {
		super(owner);
		this.layout = layout;
		layout.setParent(this);
	}

	protected void layout(int w, int h) {
		synchronized (lock) {
			layout.setSize(w, h);
			// the bar takes width from the children, so lay out again when its need changes
			if ((contentHeight > height) != hasScrollBar) {
				hasScrollBar = !hasScrollBar;
				layout.setSize(w, h);
			}
			laidOut = true;
		}
	}

	protected void setOrigin(int x, int y) {
		synchronized (lock) {
			super.setOrigin(x, y);
			place();
		}
	}

	/** Clamps the scroll offset and places the children below the top margin. */
	private void place() {
		if (scrollY > contentHeight - height) scrollY = contentHeight - height;
		if (scrollY < 0) scrollY = 0;
		layout.setPosition(originX + paddingX, originY + paddingY - scrollY);
	}

	/** A child's size changed: the children are placed again. */
	public void update() {
		synchronized (lock) {
			layout.update();
			if (!laidOut) return;
			if ((contentHeight > height) != hasScrollBar) {
				layout(width, height);
			}
			place();
			reveal(focusChild);
		}
	}

	/** Measures and places the children again, then repaints. */
	public void recalculateHeight() {
		synchronized (lock) {
			if (laidOut) {
				layout(width, height);
				place();
				reveal(focusChild);
			}
		}
		repaint();
	}

	/** Scrolls the least needed to show as much of the child as fits. */
	private void reveal(Screen c) {
		if (c == null || !laidOut) return;
		int top = c.originY - originY;
		int bottom = top + c.height;
		int d = 0;
		if (bottom > height && top > 0) {
			d = Math.min(bottom - height, top);
		} else if (top < 0 && bottom < height) {
			d = Math.max(top, bottom - height);
		}
		if (d != 0) {
			scrollY += d;
			place();
		}
	}

	private void scroll(int d) {
		synchronized (lock) {
			scrollY += d;
			place();
		}
		repaint();
	}

	public void add(Screen child) {
		children.addElement(child);
		if (dirty) child.setDirty(true);
		recalculateHeight();
		// the first child takes the focus
		if (focusChild == null) focus(child);
	}

	public void removeAt(int index) {
		Screen child = (Screen) children.elementAt(index);
		children.removeElementAt(index);
		child.setDirty(false);
		if (child == focusChild) {
			if (visible) child.setVisible(false);
			focusChild = null;
			int n = children.size();
			if (n > 0) focus((Screen) children.elementAt(index < n ? index : n - 1));
		}
		recalculateHeight();
	}

	public int getSize() {
		return children.size();
	}

	public Vector getChildren() {
		return children;
	}

	public Screen getFocused() {
		return focusChild;
	}

	/** Moves the focus to the child and scrolls it into view. */
	public void focus(Screen child) {
		Screen old = focusChild;
		synchronized (lock) {
			focusChild = child;
			reveal(child);
		}
		if (old != child && child != null && visible) {
			// hidden first: a text field's hiding unbinds the multi-tap input
			if (old != null) old.setVisible(false);
			child.setVisible(true);
			// the command bar follows the focus
			Screen.display.repaintIfDirty();
		} else {
			repaint();
		}
	}

	protected void setVisible(boolean visible) {
		// showing rebuilds the command bar
		super.setVisible(visible);
		Screen c = focusChild;
		if (c != null) c.setVisible(visible);
	}

	protected void setDirty(boolean dirty) {
		super.setDirty(dirty);
		for (int i = 0; i < children.size(); i++) {
			((Screen) children.elementAt(i)).setDirty(dirty);
		}
	}

	/** The focused child's commands come first, so its own command owns the right soft key. */
	protected void collectCommands() {
		Screen c = focusChild;
		if (c != null) c.collectCommands();
		super.collectCommands();
	}

	/** Paints what lies behind the children. */
	protected void paintBody(Graphics g) {
		paintBackground(g);
	}

	protected void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		synchronized (lock) {
			g.clipRect(originX, originY, width, height);
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			paintBody(g);
			for (int i = 0; i < children.size(); i++) {
				Screen c = (Screen) children.elementAt(i);
				if (c.originY + c.height > cy && c.originY < cy + ch) {
					// children narrow the clip as they paint
					g.setClip(cx, cy, cw, ch);
					paintFocus(g, c);
					c.paint(g, true);
				}
			}
			g.setClip(cx, cy, cw, ch);
			if (hasScrollBar && contentHeight > 0) {
				g.setColor(Theme.gridColor);
				g.fillRect(originX + width - 3, originY + scrollY * height / contentHeight, 3, height * height / contentHeight);
			}
		}
	}

	/** Repaints one child over the body, within the visible area. */
	protected void paintChild(Graphics g, Screen child) {
		if (!laidOut || !children.contains(child)) return;
		synchronized (lock) {
			g.clipRect(originX, originY, width, height);
			// the scroll bar is left as it is
			g.clipRect(originX, child.originY, hasScrollBar ? width - 4 : width, child.height);
			paintBody(g);
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			paintFocus(g, child);
			child.paint(g, true);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/** A focused label draws no focus of its own: it gets a highlight behind it. */
	private void paintFocus(Graphics g, Screen c) {
		if (c == focusChild && c.visible && c instanceof Label) {
			g.setColor(Theme.highlightColor);
			g.fillRect(c.originX + 2, c.originY, c.width - 4, c.height);
		}
	}

	protected boolean keyPressed(int key) {
		Screen c = focusChild;
		if (c != null && c.keyPressed(key)) return true;
		if (key != -1 && key != -2) return false;
		int dir = (key == -2) ? 1 : -1;
		if (c != null) {
			// a child taller than the view is scrolled through before the focus leaves it
			int top = c.originY - originY;
			int bottom = top + c.height;
			int step = height / 4;
			if (dir > 0 && bottom > height) {
				scroll(Math.min(step, bottom - height));
				return true;
			}
			if (dir < 0 && top < 0) {
				scroll(Math.max(-step, top));
				return true;
			}
		}
		int i = children.indexOf(c) + dir;
		if (i < 0 || i >= children.size()) return false;
		focus((Screen) children.elementAt(i));
		return true;
	}

	protected void pointerPressed(int x, int y) {
		pressY = lastY = y;
		dragged = false;
		pressed = null;
		if (y < originY || y >= originY + height) return;
		for (int i = 0; i < children.size(); i++) {
			Screen c = (Screen) children.elementAt(i);
			if (y >= c.originY && y < c.originY + c.height) {
				pressed = c;
				focus(c);
				break;
			}
		}
	}

	protected void pointerDragged(int x, int y) {
		if (y - pressY > 4 || pressY - y > 4) dragged = true;
		if (dragged) {
			scroll(lastY - y);
			lastY = y;
		}
	}

	/** A tap without a drag acts on the child pressed. */
	protected void pointerReleased(int x, int y) {
		Screen c = pressed;
		pressed = null;
		if (c != null && !dragged) c.pointerPressed(x, y);
	}
}
