package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A labelled text panel with an optional icon; its text can be copied. */
public final class CopyableTextField extends Widget {

    /** Text panel. */
    private RichTextPanel textPanel;

    /** Icon drawn to the left of the text. */
    private Image icon;

    /** Label font. */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Icon width, or 0 if hidden. */
    private int iconWidth = 0;

    /** Space between the icon and label. */
    private int gap = 0;

    /** Left position of the input field. */
    private int textX;

    /** Icon visibility flag; false to hide the icon. */
    private boolean showIcon = true;

    /** Field ID. */
    private int id;

    /** Command label that copies the contents of the field to the clipboard. */
    private static final String copyLabel = LocaleStrings.get("shGUICmdCopy");

    public CopyableTextField(Widget owner, String label, int id) {
        super(owner);
        this.title = label;
        this.id = id;

        textPanel = new RichTextPanel(this);
        textPanel.setPaddingX(0);
        textPanel.setPaddingY(0);

        this.paddingX = 4;
        this.paddingY = 2;
        this.setRightCommand(new Command2(this, copyLabel));
    }

    /**
     * Called to compute the widget's children's layout.
     * @param availableWidth usable width of the widget
     * @param availableHeight usable height of the widget
     */
    protected final void layout(int availableWidth, int availableHeight) {
        synchronized (lock) {

            // the text fills the widget's width, minus the space for the icon
            width = availableWidth;
            textPanel.layout(width - (iconWidth + gap) - 2 * paddingX, availableHeight - font.getHeight() - 3 * paddingY);

            updateHeight();
            laidOut = true;
        }
    }

    /**
     * Measures the widget's height based on its content.
     */
    private void updateHeight() {
        synchronized (lock) {
            this.height = font.getHeight() + textPanel.height + 2 * paddingY + 2;

            // make sure there is room for the icon
            if (height < 32)
                height = 32;
        }
    }

    /**
     * Sets the position of the component's top-left corner and notifies child widgets.
     * @param originX horizontal position
     * @param originY vertical position */
    protected final void setOrigin(int originX, int originY) {
        synchronized (lock) {
            super.setOrigin(originX, originY);
            // leave room for the icon
            textX = originX + iconWidth + gap;
            textPanel.setOrigin(textX + paddingX, originY + 2 * paddingY + font.getHeight());
        }
    }

    /**
     * Called when a widget becomes visible.
     */
    protected final void onActivate() {
        updateHeight();

        // notify the parent of the new height
        this.parent.update();
    }

    /**
     * Sets the visible flag.
     * @param isVisible true to show the widget and false to hide it
     */
    protected final void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        textPanel.setVisible(isVisible);
    }

    /**
     * Sets the "dirty" flag.
     * @param isDirty flag value.
     */
    protected final void setDirty(boolean isDirty) {
        super.setDirty(isDirty);
        textPanel.setDirty(isDirty);
    }

    /**
     * Paints an individual child widget.
     * @param g drawing context
     * @param child widget to paint
     */
    protected final void paintChild(Graphics g, Screen child) {
        if (child == this.textPanel) {
            this.textPanel.paint(g, false);
        }
    }

    /**
     * Draws the widget.
     * @param g drawing context
     * @param needsRepaint repaint flag
     */
    protected final void paint(Graphics g, boolean needsRepaint) {
        g.clipRect(originX, originY, width, height);

        synchronized (lock) {
            // draw the text box's frame
            ScreenManager.drawBorderedBox(g, Theme.textFieldFrame, textX, originY, width - (iconWidth + gap), height);
            if (visible)
                ScreenManager.drawBorderedBox(g, Theme.textFieldFrameFocused, textX, originY, width - (iconWidth + gap), height);

            // draw the field's icon
            if (icon != null && showIcon) {
                g.drawImage(Theme.iconBackground, textX + 1, originY + 8, Graphics.TOP|Graphics.RIGHT);
                g.drawImage(icon, originX, originY, Graphics.TOP|Graphics.LEFT);
            }

            // draw the field label
            g.clipRect(originX, originY, width - textPanel.paddingX - 2, height);
            g.setColor(Theme.textColor);
            g.setFont(font);
            g.drawString(title, textX + paddingX + 2, originY + paddingY + 2, Graphics.TOP|Graphics.LEFT);

            // draw the text
            textPanel.paint(g, true);
        }
    }

    /**
     * Asks the parent to recalculate its height.
     */
    public final void repaintIfDirty() {
        this.parent.recalculateHeight();
    }

    /**
     * Called when a key is pressed or held down.
     * @param keyCode scan code of the key
     */
    protected final boolean keyPressed(int keyCode) {
        // copy the text to the clipboard
        if (keyCode == -7 || (MultiTapInput.fullKeyboard && keyCode == 3)) {
            Clipboard.lastInput = textPanel.getText();
            return true;
        }
        return textPanel.keyPressed(keyCode);
    }

    /**
     * Called when the user drags the pointer over the widget.
     * @param x horizontal pointer position
     * @param y vertical pointer position
     */
    protected final void pointerDragged(int x, int y) {
        this.textPanel.pointerDragged(x, y);
    }

    /**
     * Called when the user releases the pointer.
     * @param x horizontal pointer position
     * @param y vertical pointer position
     */
    protected final void pointerReleased(int x, int y) {
        this.textPanel.pointerReleased(x, y);
    }

    public final int getLineHeight() {
        return this.textPanel.getLineHeight();
    }

    public final boolean hasText() {
        return !this.textPanel.isEmpty();
    }

    public final void setMaxLength(int aMaxWidth) {
        this.textPanel.setLineHeight(19);
    }

    public final void addImage(Image i) {
        this.textPanel.addImage(i);
    }

    public final void append(String newText, int color) {
        this.textPanel.append(newText, color);
    }

    /** Changes the widget's icon. */
    public final void setIcon(Image icon) {
        this.icon = icon;
        if (showIcon) {
            if (this.iconWidth == 0) {
                setIconVisible(true);
            } else {
                this.parent.recalculateHeight();
            }
        }
    }

    /** Controls whether the icon should be drawn (true by default). */
    public final void setIconVisible(boolean value) {
        synchronized (lock) {
            if (value && icon != null) {
                iconWidth = icon.getWidth();
                gap = 8;
                if (laidOut) {
                    textPanel.layout(width - (iconWidth + gap) - 2 * paddingX, height);
                }
            } else {
                iconWidth = 0;
                gap = 0;
            }
            showIcon = value;
        }
        if (laidOut) {
            updateHeight();
            this.parent.update();
            this.parent.recalculateHeight();
        }
    }

    /** Returns the user field's numeric ID. */
    public final int getId() {
        return id;
    }
}
