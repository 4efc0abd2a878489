package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box with a label that fire or a tap checks and unchecks while it is enabled. Drawn highlighted
 * while focused (visible).
 */
public final class CheckBox extends Screen {
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int GREY = 0x999999;
	private static final int BOX = 12;

	private String label;
	private boolean checked;
	private boolean enabled = true;
	private ValueListener valueListener;

	public CheckBox(Widget parent, String label) {
		super(parent);
		this.label = label;
	}

	public final boolean isChecked() {
		return checked;
	}

	/** Sets the state without telling the listener. */
	public final void setChecked(boolean checked) {
		this.checked = checked;
		repaintIfDirty();
	}

	public final String getLabel() {
		return label;
	}

	public final void setText(String text) {
		label = text;
		repaintIfDirty();
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		repaintIfDirty();
	}

	/** The listener is told 1 when the box gets checked and 0 when unchecked. */
	public final void setValueListener(ValueListener listener) {
		valueListener = listener;
	}

	protected final void layout(int w, int h) {
		width = w;
		height = (font.getHeight() > BOX ? font.getHeight() : BOX) + 8;
		laidOut = true;
	}

	protected final void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		g.clipRect(originX, originY, width, height);
		if (visible) {
			g.setColor(Theme.highlightColor);
			g.fillRect(originX + 2, originY, width - 4, height);
		}
		int x = originX + 6;
		int y = originY + (height - BOX) / 2;
		g.setColor(enabled ? Theme.textColor : GREY);
		g.drawRect(x, y, BOX - 1, BOX - 1);
		if (checked) {
			// a tick, two pixels thick
			g.setColor(enabled ? Theme.accentColor : GREY);
			for (int i = 0; i < 2; i++) {
				g.drawLine(x + 2, y + 5 + i, x + 4, y + 8 + i);
				g.drawLine(x + 4, y + 8 + i, x + 9, y + 2 + i);
			}
		}
		g.setColor(enabled ? Theme.labelColor : GREY);
		g.setFont(font);
		g.drawString(label, x + BOX + 6, originY + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	private void toggle() {
		checked = !checked;
		repaintIfDirty();
		if (valueListener != null) valueListener.onValueChanged(checked ? 1 : 0);
	}

	/** Fire toggles an enabled box; a disabled one leaves the key. */
	protected final boolean keyPressed(int key) {
		if (key == -5 && enabled) {
			toggle();
			return true;
		}
		return false;
	}

	protected final void pointerPressed(int x, int y) {
		if (enabled) toggle();
	}
}
