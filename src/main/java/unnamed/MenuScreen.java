package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The commands of the left soft key, listed in a box above it as an overlay. A command with
 * children opens them as a sub-menu (left goes back); a chosen command closes the menu and runs on
 * the Dispatcher's thread.
 */
public final class MenuScreen extends ListScreen {
	private static final String selectLabel = LocaleStrings.get("shGUICmdSelect");
	private static final String cancelLabel = LocaleStrings.get("shGUICmdCancel");

	/** Runs the chosen commands off the event thread. */
	private static final Dispatcher dispatcher = new Dispatcher();
	private static MenuScreen instance;

	/** The command lists of the open levels, and the row each was opened from. */
	private Vector levels = new Vector();
	private Vector parents = new Vector();
	private boolean open;
	private boolean outside;

	// the area the manager gives the overlay; the list sits in a box at its bottom left
	private int areaX, areaY, areaWidth, areaHeight;

	public MenuScreen(ScreenManager manager) {
		super(manager);
		instance = this;
	}

	/** Closes the menu and runs the command's owner's listener on the Dispatcher's thread. */
	public static void executeCommand(Command2 command) {
		if (instance != null) instance.close();
		dispatcher.dispatch(command);
	}

	/**
	 * Lists the commands at the given level (0 for the top); parent is the row of the level below
	 * that opened them, -1 for none.
	 */
	public final void showCommands(Vector commands, int level, int parent) {
		boolean wasOpen;
		synchronized (lock) {
			while (levels.size() > level) {
				levels.removeElementAt(levels.size() - 1);
				parents.removeElementAt(parents.size() - 1);
			}
			Vector copy = new Vector();
			for (int i = 0; i < commands.size(); i++) {
				copy.addElement(commands.elementAt(i));
			}
			levels.addElement(copy);
			parents.addElement(new Integer(parent));
			list(copy, -1);
			wasOpen = open;
			open = true;
		}
		if (!wasOpen) {
			display.pushOverlay(this);
		}
	}

	/** Shows the list with the given row selected (-1 for the first enabled one). */
	private void list(Vector commands, int selected) {
		clearItems(false);
		for (int i = 0; i < commands.size(); i++) {
			addItem((Command2) commands.elementAt(i), false);
		}
		if (selected >= 0) selectedIndex = selected;
		if (open && laidOut) {
			layout(areaWidth, areaHeight);
			setOrigin(areaX, areaY);
			// the box changed size
			display.repaintIfDirty();
		}
	}

	public final boolean isOpen() {
		return open;
	}

	public final void close() {
		boolean wasOpen;
		synchronized (lock) {
			wasOpen = open;
			open = false;
			levels.removeAllElements();
			parents.removeAllElements();
		}
		if (wasOpen) {
			display.popOverlay(this);
		}
	}

	/** Returns to the level below, with the row that opened this one selected. */
	private void back() {
		synchronized (lock) {
			int last = levels.size() - 1;
			int parent = ((Integer) parents.elementAt(last)).intValue();
			levels.removeElementAt(last);
			parents.removeElementAt(last);
			list((Vector) levels.elementAt(last - 1), parent);
		}
	}

	public final void onEntrySelected(int index) {
		Command2 command = (Command2) getItem(index);
		Vector children = command.getChildren();
		if (children != null && children.size() > 0) {
			showCommands(children, levels.size(), index);
		} else {
			executeCommand(command);
		}
	}

	/** The box fits the widest label, at most the whole area less its 4-pixel frame. */
	protected final void layout(int w, int h) {
		synchronized (lock) {
			areaWidth = w;
			areaHeight = h;
			int listWidth = 0;
			int listHeight = 0;
			for (int i = 0; i < items.size(); i++) {
				IconLabelItem item = (IconLabelItem) items.elementAt(i);
				int rowWidth = IconLabelItem.font.stringWidth(item.label) + 20 + (item.icon != null ? item.icon.getWidth() + 4 : 0);
				if (rowWidth > listWidth) listWidth = rowWidth;
				listHeight += item.height;
			}
			super.layout(Math.min(listWidth, w - 8), Math.min(listHeight, h - 8));
		}
	}

	protected final void setOrigin(int x, int y) {
		areaX = x;
		areaY = y;
		super.setOrigin(x + 4, y + areaHeight - height - 4);
	}

	/** The box's inside, behind the rows. */
	protected final void paintBackground(Graphics g) {
		ScreenManager.drawBorderedBox(g, Theme.boxBackground, originX - 4, originY - 4, width + 8, height + 8);
	}

	protected final void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		paintBackground(g);
		super.paint(g, force);
		display.paintCommandBar(g, selectLabel, cancelLabel);
	}

	/** A command with children shows a mark at the right. */
	protected final void paintItem(Graphics g, IconLabelItem item, int y, int w) {
		super.paintItem(g, item, y, w);
		Vector children = ((Command2) item).getChildren();
		if (children != null && children.size() > 0) {
			g.setFont(IconLabelItem.font);
			g.drawString(">", originX + w - 4, y + item.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** Fire or the left soft key chooses, right opens a sub-menu, left goes back, -7 closes. */
	protected final boolean keyPressed(int key) {
		if (key == -7) {
			close();
		} else if (key == -3) {
			if (levels.size() > 1) back();
		} else if (key == -6 || key == -5) {
			super.keyPressed(-5);
		} else if (key == -4) {
			if (selectedIndex >= 0) {
				Vector children = ((Command2) getItem(selectedIndex)).getChildren();
				if (children != null && children.size() > 0) super.keyPressed(-5);
			}
		} else {
			super.keyPressed(key);
		}
		// the menu takes every key while open
		return true;
	}

	/** A tap outside the box closes the menu. */
	protected final void pointerPressed(int x, int y) {
		outside = x < originX - 4 || x >= originX + width + 4 || y < originY - 4 || y >= originY + height + 4;
		if (!outside) super.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		if (outside) {
			close();
		} else {
			super.pointerReleased(x, y);
		}
	}
}
