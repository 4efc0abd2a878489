package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A {@link TextField} variant that masks input with asterisks and passes the
 * PASSWORD constraint to opened text boxes.
 */
public final class PasswordField extends TextField {
	/** Text box constraints; 65536 is the MIDP PASSWORD constraint. */
	private int constraints = 65536;

	/** @param label field label shown above the input box */
	public PasswordField(Widget parent, String label) {
		super(parent, label);
		constraints = 65536;
	}

	/** @param parent the widget containing this field */
	public PasswordField(Widget parent) {
		super(parent);
		constraints = 65536;
	}

	final void openMenu() {
		TextBoxScreen.show(this, label == null ? "" : label, getText(), constraints);
	}

	protected final void paint(Graphics g, boolean compact) {
		if (!needsLayout) return;
		g.clipRect(originX + 2, originY, width - 4, height);
		int rx = originX + 4 + leftSoftKey;
		int ry = originY + 4 + rightSoftKey;
		int rw = width  - (2 * (4 + leftSoftKey));
		int rh = height - (2 * (4 + rightSoftKey));
		if (label != null) {
			if (compact) {
				g.setColor(Theme.labelColor);
				g.setFont(textFont);
				g.drawString(label, originX + 4, originY + 3, Graphics.TOP | Graphics.LEFT);
			}
			// The label takes one text line from the input box even when it is not drawn.
			ry += textFont.getHeight();
			rh -= textFont.getHeight();
		}
		ScreenManager.drawBorderedBox(g, Theme.fieldBorder, originX + 4, ry - rightSoftKey, width - 8, rh + 2 * rightSoftKey);
		g.setFont(labelFont);
		g.setColor(Theme.textColor);
		// Every character is masked except the one at the cursor while a character is being
		// composed, so the pending key stays visible.
		char[] chars = new char[buffer.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = '*';
			if (i == cursorPos && composingChar != '\0') chars[i] = buffer.charAt(cursorPos);
		}
		// The caret position is measured on masked widths and shifted by scrollOffset.
		int curX = rx + labelFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		// Scroll left so the caret plus the composing character fit inside the right edge.
		if (curX + labelFont.charWidth(composingChar) > rx + rw) {
			scrollOffset -= (curX - rx - rw) + labelFont.charWidth(composingChar);
			curX = rx + labelFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		} else if (curX < rx) {
			// Scroll right when the caret has moved past the left edge.
			scrollOffset += rx - curX;
			curX = rx + labelFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		}
		if (cursorVisible) {
			g.setColor(Theme.caretColor);
			g.drawLine(curX, ry, curX, ry + labelFont.getHeight());
		}
		// Narrowed to the input area so scrolled text does not spill over the border.
		g.clipRect(rx, originY, rw, height);
		g.drawString(new String(chars), rx + scrollOffset, ry, Graphics.TOP | Graphics.LEFT);
	}
}
