package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of tabs (the contact list, the chat list, the chats), shown one at a time under the
 * title of the shown one. Keys, pointer, paint and commands go to the shown tab; left and right,
 * when the tab leaves them, step to the previous or next tab.
 */
public final class ScreenStack extends Widget {
	private Vector tabs = new Vector();
	private Vector highlighted = new Vector(); // tabs that got a message since last shown
	private Screen shown;

	public ScreenStack(ScreenManager display) {
		super(display);
		// never null, so the manager always keeps room for the title bar
		this.title = "";
	}

	public final void push(Screen tab) {
		tabs.addElement(tab);
		if(shown == null) {
			show(tab);
		}
	}

	public final void show(Screen tab) {
		if(tab != shown) {
			if(shown != null) {
				shown.setVisible(false);
				shown.setDirty(false);
			}
			shown = tab;
			if(laidOut) {
				tab.layout(width, height);
				tab.setOrigin(originX, originY);
			}
			if(dirty) {
				tab.setDirty(true);
			}
			if(visible) {
				tab.setVisible(true);
			}
		}
		highlighted.removeElement(tab);
		updateTitle();
		// the title changed too, so repaint the whole display
		Screen.display.repaintIfDirty();
	}

	public final boolean contains(Screen tab) {
		return(tabs.contains(tab));
	}

	public final int size() {
		return(tabs.size());
	}

	public final Widget getWidget(int index) {
		return((Widget)tabs.elementAt(index));
	}

	/**
	 * Returns the n-th tab (from 0) whose title equals the given one, or null.
	 */
	public final Screen getNamed(String title, int n) {
		for(int i = 0; i < tabs.size(); i++) {
			Screen tab = (Screen)tabs.elementAt(i);
			if(title.equals(tab.getTitle()) && n-- == 0) {
				return(tab);
			}
		}
		return(null);
	}

	/**
	 * Marks a tab that is not shown until it is shown; the title shows " *" while any is marked.
	 */
	public final void highlight(Screen tab) {
		if(tab != shown && !highlighted.contains(tab)) {
			highlighted.addElement(tab);
			updateTitle();
			Screen.display.repaintIfDirty();
		}
	}

	final boolean isHighlighted(Screen tab) {
		return(highlighted.contains(tab));
	}

	public final Screen getShown() {
		return(shown);
	}

	private void updateTitle() {
		String t = shown.getTitle();
		this.title = (t == null ? "" : t) + (highlighted.size() > 0 ? " *" : "");
	}

	protected final void layout(int width, int height) {
		synchronized(lock) {
			this.width = width;
			this.height = height;
			if(shown != null) {
				shown.layout(width, height);
			}
			laidOut = true;
		}
	}

	protected final void setOrigin(int x, int y) {
		synchronized(lock) {
			super.setOrigin(x, y);
			if(shown != null) {
				shown.setOrigin(x, y);
			}
		}
	}

	protected final void setVisible(boolean visible) {
		super.setVisible(visible);
		if(shown != null) {
			shown.setVisible(visible);
		}
	}

	protected final void setDirty(boolean dirty) {
		super.setDirty(dirty);
		if(shown != null) {
			shown.setDirty(dirty);
		}
	}

	protected final void collectCommands() {
		if(shown != null) {
			shown.collectCommands();
		}
		super.collectCommands();
	}

	protected final void paint(Graphics g, boolean force) {
		if(shown != null) {
			shown.paint(g, force);
		}
	}

	protected final void paintChild(Graphics g, Screen child) {
		if(child == shown) {
			shown.paint(g, false);
		} else if(shown instanceof Widget) {
			((Widget)shown).paintChild(g, child);
		}
	}

	protected final boolean keyPressed(int key) {
		if(shown == null) {
			return(false);
		}
		if(shown.keyPressed(key)) {
			return(true);
		}
		if((key == -3 || key == -4) && tabs.size() > 1) {
			int i = tabs.indexOf(shown) + (key == -3 ? tabs.size() - 1 : 1);
			show((Screen)tabs.elementAt(i % tabs.size()));
			return(true);
		}
		return(false);
	}

	protected final void pointerPressed(int x, int y) {
		if(shown != null) {
			shown.pointerPressed(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		if(shown != null) {
			shown.pointerReleased(x, y);
		}
	}

	protected final void pointerDragged(int x, int y) {
		if(shown != null) {
			shown.pointerDragged(x, y);
		}
	}
}
