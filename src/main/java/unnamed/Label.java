/*
 * Shows one line of text in the small bold system font and calls the overridable onSelect hook
 * when activated by a key or a tap. Layout and paint read size and position under the shared lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label extends Screen {
	
	private Font font;
	
	private String text;
	
	
	public Label(Widget parent, final String value) { 
		super(parent);  
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);		
		text = value.toString();
	}
	
	protected final void layout(final int width, final int height) {    
		synchronized (lock) {
			this.width = width;
			// The height is at least 20 px, or the font height plus 4 for taller fonts: a 14 px
			// font gives 20 and an 18 px font gives 22.
			this.height = (font.getHeight() > 16 ? font.getHeight() + 4 : 20);
			laidOut = true;
		}
	}
	
	protected final void paint(final Graphics g, final boolean drawBackground) {    
		if (!laidOut) return;   
		g.setColor(Theme.labelColor);
		g.setFont(font);
		synchronized (lock) {
			// Bottom-anchored 2 px above the bottom edge and indented 4 px.
			g.drawString(text, originX + 4, originY + height - 2, Graphics.LEFT | Graphics.BOTTOM);  
		}
	}
	
	/**
	 * An empty hook that subclasses override to react to selection.
	 */
	protected void onSelect() {}	
	
	protected final boolean keyPressed(final int keyCode) {
		if (keyHandler != null && keyHandler.handleKey(keyCode)) return true;
		// Fire (-5), -42 or the 5 key selects the label. The key handler gets first refusal.
		if (keyCode == -5 || keyCode == -42 || keyCode == Canvas.KEY_NUM5) {
			onSelect();
			return true;
		}
		return false;    
	}
	
	/**
	 * Any tap anywhere selects the label.
	 */
	protected final void pointerPressed(final int x, final int y) {
		onSelect();
	}		
	
}
