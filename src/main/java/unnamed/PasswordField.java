/*
 * A text field that paints every character as an asterisk and opens the text box editor with the
 * PASSWORD constraint. While a character is being composed at the cursor, that one character is
 * shown as typed. Painting keeps the caret inside the box by shifting the text with scrollOffset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A {@link TextField} variant that masks input with asterisks and hands the
 * PASSWORD constraint to TextBoxScreen.
 */
public final class PasswordField extends TextField {
	/** Text box constraints: the MIDP PASSWORD constraint. */
	private int constraints = javax.microedition.lcdui.TextField.PASSWORD;

	/** @param label field label shown above the input box */
	public PasswordField(Widget parent, String label) {
		super(parent, label);
		// Set again after the superclass constructor runs, so the field holds PASSWORD whatever
		// the superclass did during construction.
		constraints = javax.microedition.lcdui.TextField.PASSWORD;
	}

	/** @param parent the widget containing this field */
	public PasswordField(Widget parent) {
		super(parent);
		constraints = javax.microedition.lcdui.TextField.PASSWORD;
	}

	final void openEditor() {
		TextBoxScreen.show(this, label == null ? "" : label, getText(), constraints);
	}

	protected final void paint(Graphics g, boolean drawBg) {
		// Nothing is drawn before the first layout, since the sizes are not set yet.
		if (!laidOut) return;
		g.clipRect(originX + 2, originY, width - 4, height);
		int textX = originX + 4 + paddingX;
		int textY = originY + 4 + paddingY;
		// Inner width after border and padding: with width 100 and paddingX 2, this gives 100 - 12
		// = 88.
		int textWidth = width  - (2 * (4 + paddingX));
		int textHeight = height - (2 * (4 + paddingY));
		if (label != null) {
			if (drawBg) {
				g.setColor(Theme.labelColor);
				g.setFont(labelFont);
				g.drawString(label, originX + 4, originY + 3, Graphics.TOP | Graphics.LEFT);
			}
			// A label pushes the input box down by one label-font line.
			textY += labelFont.getHeight();
			textHeight -= labelFont.getHeight();
		}
		ScreenManager.drawBorderedBox(g, Theme.fieldBorder, originX + 4, textY - paddingY, width - 8, textHeight + 2 * paddingY);
		g.setFont(inputFont);
		g.setColor(Theme.textColor);
		char[] chars = new char[buffer.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = '*';
			// Only the composing character at the cursor is shown unmasked.
			if (i == cursorPos && composingChar != '\0') chars[i] = buffer.charAt(cursorPos);
		}
		int curX = textX + inputFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		// If the caret would pass the right edge, the text shifts left by the overflow. If it
		// falls left of the start, the text shifts right. In both cases the caret x is then
		// recomputed.
		if (curX + inputFont.charWidth(composingChar) > textX + textWidth) {
			scrollOffset -= (curX - textX - textWidth) + inputFont.charWidth(composingChar);
			curX = textX + inputFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		} else if (curX < textX) {
			scrollOffset += textX - curX;
			curX = textX + inputFont.charsWidth(chars, 0, cursorPos) + scrollOffset;
		}
		if (cursorVisible) {
			g.setColor(Theme.caretColor);
			g.drawLine(curX, textY, curX, textY + inputFont.getHeight());
		}
		// Narrows the clip so the scrolled text can't paint over the border.
		g.clipRect(textX, originY, textWidth, height);
		g.drawString(new String(chars), textX + scrollOffset, textY, Graphics.TOP | Graphics.LEFT);
	}
}
