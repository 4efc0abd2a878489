package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A notice shown as an overlay while work runs: the animation beside a line of text. It takes
 * every key until hidden.
 */
public final class Notifier extends Animator {
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String text = "";
	private boolean shown;
	private int boxHeight;

	public Notifier() {
		super(Screen.display);
	}

	/** Shows the text, or replaces the text already shown. */
	public final void show(String text) {
		this.text = text;
		boolean push;
		synchronized (this) {
			push = !shown;
			shown = true;
		}
		start();
		if (push) {
			display.pushOverlay(this);
		} else {
			repaintIfDirty();
		}
	}

	public final void hide() {
		boolean pop;
		synchronized (this) {
			pop = shown;
			shown = false;
		}
		stop();
		if (pop) {
			display.popOverlay(this);
		}
	}

	protected final void layout(int w, int h) {
		width = w;
		height = h;
		int animationHeight = Theme.animation.height;
		boxHeight = (animationHeight > font.getHeight() ? animationHeight : font.getHeight()) + 16;
		laidOut = true;
	}

	/** The box sits in the middle of the area. */
	protected final void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		int x = originX + 8;
		int y = originY + (height - boxHeight) / 2;
		int w = width - 16;
		g.setClip(x, y, w, boxHeight);
		ScreenManager.drawBorderedBox(g, Theme.dialogFrame, x, y, w, boxHeight);
		Theme.animation.paint(g, x + 8, y + (boxHeight - Theme.animation.height) / 2);
		g.clipRect(x + 8, y, w - 16, boxHeight);
		g.setFont(font);
		g.setColor(Theme.textColor);
		g.drawString(text, x + Theme.animation.width + 16, y + (boxHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	protected final boolean keyPressed(int key) {
		return true;
	}
}
