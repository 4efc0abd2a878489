/*
 * Shows a bordered text field as an overlay and blocks the calling thread until the user closes
 * it. askText builds a new field, pushes the overlay and waits on this object; key code -6 or any
 * pointer press pops the overlay and calls notify, after which askText returns the field's text.
 * layout and setOrigin read textField, so askText must run before the overlay is laid out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputScreen extends Widget {
	private final static String okLabel = LocaleStrings.get("shGUICmdOK");
	private final static String clearLabel = LocaleStrings.get("shGUICmdClear");
	private TextField textField;
	private int bottomBarHeight;

	public InputScreen() {
		super(display);
	}

	protected final void layout(int width, int height) {
		synchronized(lock) {
			this.width = width;
			this.height = height;
			textField.layout(this.width - 2 * 8, this.height - (2 * 4));
			// The bar is at least 48 pixels; a field taller than 32 gets 16 pixels of margin, so a
			// 40-pixel field gives 56.
			bottomBarHeight = textField.height > 32 ? textField.height + (2 * 8) : 48;
			laidOut = true;
		}
	}

	protected final void setOrigin(int x, int y) {
		synchronized (lock) {
			// Moves the box to the bottom of the area: its top sits bottomBarHeight above the
			// lower edge.
			y = y + this.height - bottomBarHeight;
			super.setOrigin(x, y);
			textField.setOrigin(x + 8, y + 8);
		}
	}

	protected final void setVisible(boolean visible) {
		textField.setVisible(visible);
	}

	protected final void setDirty(boolean dirty) {
		textField.setDirty(dirty);
	}

	protected final void paintChild(Graphics g, Screen child) {
		if(child == textField) {
			textField.paint(g, false);
		}
	}

	protected final void paint(Graphics g, boolean force) {
		synchronized(lock) {
			g.setClip(display.originX, display.originY, display.width, display.height);
			ScreenManager.drawBorderedBox(g, Theme.borderImage, originX, originY, this.width, this.bottomBarHeight);
			textField.paint(g, force);
		}
		display.paintCommandBar(g, okLabel, clearLabel);
	}

	public final String askText(String prompt, String initialValue) {
		textField = new TextField(this, prompt);
		textField.setText(initialValue);
		display.pushOverlay(this);
		try {
			synchronized(this) {
				// Blocks until keyPressed or pointerPressed calls notify; an interrupt also ends
				// the wait and returns the current text.
				this.wait();
			}
		} catch(Exception e) {}
		return(this.textField.getText());
	}

	protected final boolean keyPressed(int keyCode) {
		// let the text field handle the key first
		if(textField.keyPressed(keyCode)) {
			return(true);
		}
		if(keyCode == -6) {
			// close and wake up the waiting caller
			display.popOverlay(this);
			synchronized(this) {
				notify();
			}
		}
		return(true);
	}

	protected final void pointerPressed(int x, int y) {
		display.popOverlay(this);
		synchronized(this) {
			notify();
		}
	}
}
