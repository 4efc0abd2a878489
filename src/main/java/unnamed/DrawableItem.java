package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base class for objects that can be painted on the screen. */
public abstract class DrawableItem {

    protected int height;

    public int width;

    protected boolean enabled = true;

    /**
     * Draws the object.
     * @param g drawing context
     * @param x leftmost position to draw at
     * @param y topmost position to draw at
     */
    public abstract void paint(Graphics g, int x, int y);
}
