package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for graphical controls on the UI.
 */
public abstract class Widget extends Screen {

    /** Background image. */
    protected Image background = null;

    /** Visibility flag. */
    protected boolean visible2 = true;

    /** Focus flag. */
    protected boolean focused;

    Widget() { }

    protected Widget(Widget owner) {
        super(owner);
    }

    /**
     * Called to repaint the widget's background.
     * @param g drawing context
     */
    protected void paintBackground(Graphics g) {

        // draw background image
        if (Theme.backgroundImage != null) {
            g.drawImage(Theme.backgroundImage, originX + width / 2, originY + height / 2, Graphics.HCENTER|Graphics.VCENTER);

        // paint plain screen background
        } else {
            g.setColor(Theme.backgroundColor);
            g.fillRect(originX, originY, width, height);
        }
    }

    /**
     * Called to compute the widget's children's layout.
     * @param availableWidth usable width of the widget
     * @param availableHeight usable height of the widget
     */
    protected void layout(int availableWidth, int availableHeight) { }

    /**
     * Called when a widget becomes visible.
     */
    protected void onActivate() { }

    /**
     * Marks the widget as hidden.
     */
    public final void hide(boolean bottomLeftVisible, boolean bottomRightVisible) {
        this.visible2 = false;
    }

    /**
     * Paints an individual child widget.
     * @param g drawing context
     * @param child widget to paint
     */
    protected void paintChild(Graphics g, Screen child) { }

    /**
     * Draws the widget.
     * @param g drawing context
     * @param needsRepaint repaint flag
     */
    protected void paint(Graphics g, boolean needsRepaint) { }

    /**
     * Called when a child's size changed; Container re-places its children.
     */
    public void update() { }

    /**
     * Re-measures and re-places the children; Container overrides it.
     */
    public void recalculateHeight() { }

    /**
     * Repaints the widget.
     */
    public void repaint() {
        repaintIfDirty();
    }
}
