package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A caption over one entry of a list; left and right (or fire, or a tap on either half) step
 * through the entries and tell the listener the new index.
 */
public final class ChoiceBox extends Screen {
	private static final Font captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private String caption;
	private Vector entries = new Vector();
	private int index;
	private ValueListener valueListener;

	public ChoiceBox(Widget parent, String caption) {
		super(parent);
		this.caption = caption;
	}

	public final void append(Object entry) {
		entries.addElement(entry);
		repaintIfDirty();
	}

	public final int getSelectedIndex() {
		return index;
	}

	/** Selects an entry without telling the listener. */
	public final void setSelectedIndex(int index) {
		this.index = index;
		repaintIfDirty();
	}

	public final void setValueListener(ValueListener listener) {
		valueListener = listener;
	}

	protected final void layout(int w, int h) {
		width = w;
		// caption line, then the box with 4 pixels above and below the text
		height = captionFont.getHeight() + 3 + font.getHeight() + 10;
		laidOut = true;
	}

	protected final void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		g.clipRect(originX, originY, width, height);
		g.setFont(captionFont);
		g.setColor(Theme.fieldLabelColor);
		g.drawString(caption, originX + 4, originY + 3, Graphics.TOP | Graphics.LEFT);
		int y = originY + captionFont.getHeight() + 3;
		int h = font.getHeight() + 8;
		ScreenManager.drawBorderedBox(g, Theme.fieldBoxImage, originX + 4, y, width - 8, h);
		g.setFont(font);
		if (visible) {
			// focused: arrows at both ends
			g.setColor(Theme.accentColor);
			g.drawString("<", originX + 10, y + 4, Graphics.TOP | Graphics.LEFT);
			g.drawString(">", originX + width - 10, y + 4, Graphics.TOP | Graphics.RIGHT);
		}
		if (index >= 0 && index < entries.size()) {
			g.clipRect(originX + 20, y, width - 40, h);
			g.setColor(Theme.fieldTextColor);
			g.drawString(entries.elementAt(index).toString(), originX + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void step(int d) {
		int n = entries.size();
		if (n == 0) return;
		index = (index + d + n) % n;
		repaintIfDirty();
		if (valueListener != null) valueListener.onValueChanged(index);
	}

	protected final boolean keyPressed(int key) {
		if (key == -3) {
			step(-1);
		} else if (key == -4 || key == -5) {
			step(1);
		} else {
			return false;
		}
		return true;
	}

	protected final void pointerPressed(int x, int y) {
		step(x < originX + width / 2 ? -1 : 1);
	}
}
