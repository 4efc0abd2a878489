/*
 * Paints a labelled item whose icon and colour are picked from the theme at paint time by the
 * online flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StatusItem extends IconLabelItem {
	int originX;
	int originY;
	public int width2;
	boolean online = false;

	public StatusItem(String name) {
		super(name, null);
	}

	public final void paint(Graphics g, int x, int y) {
		this.icon = online ? Theme.onIcon : Theme.offIcon;
		this.color = Theme.accentColor;
		super.paint(g, x, y);
	}
}
