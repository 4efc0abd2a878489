package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the ScreenManager draws on; it passes the events to the manager.
 */
final class MainCanvas extends Canvas {
	private Display display;
	private ScreenManager manager;

	MainCanvas(Display display, ScreenManager manager) {
		this.display = display;
		this.manager = manager;
		setFullScreenMode(true);
	}

	/** Makes the canvas current and lays the manager out on it. */
	final void flush() {
		display.setCurrent(this);
		manager.layout(getWidth(), getHeight());
	}

	protected final void paint(Graphics g) {
		// nothing is drawn before the theme has loaded
		if (ScreenManager.repaintAllowed) {
			manager.paint(g, true);
		}
	}

	/** The press goes to the manager, then the auto-repeat is scheduled. */
	protected final void keyPressed(int keyCode) {
		manager.keyPressed(keyCode);
		manager.startKeyRepeat(keyCode);
	}

	/** Cancels the auto-repeat. */
	protected final void keyReleased(int keyCode) {
		manager.stopKeyRepeat();
	}

	protected final void pointerPressed(int x, int y) {
		manager.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		manager.pointerReleased(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		manager.pointerDragged(x, y);
	}

	protected final void sizeChanged(int w, int h) {
		manager.layout(w, h);
		manager.repaintIfDirty();
	}

	protected final void showNotify() {
		manager.setDirty(true);
		manager.setVisible(true);
		manager.repaintIfDirty();
		// the controller's screens may still be under construction
		if (AppController.instance != null && AppController.instance.contactScreen != null) {
			AppController.instance.resume();
		}
	}

	protected final void hideNotify() {
		// a hidden canvas gets no key release, so the auto-repeat stops here
		manager.stopKeyRepeat();
		manager.setVisible(false);
		manager.setDirty(false);
		if (AppController.instance != null && AppController.instance.contactScreen != null) {
			AppController.instance.pause();
		}
	}
}
