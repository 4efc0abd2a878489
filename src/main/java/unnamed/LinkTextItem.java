/*
 * Shows one line of text, with an optional icon, inside a bordered box and lets it scroll sideways
 * when it is wider than the box. setText flattens the text to one line, picks out a URL from it
 * and caches the text width; a URL switches drawing to the underlined font and makes select keys
 * or a tap open it through the screen manager. Scrolling moves scrollX in 16-pixel steps through
 * scrollTowardStart and scrollTowardEnd. The item enqueues itself on a single MessageQueue thread
 * shared by every instance when it is marked dirty and dequeues itself when cleaned.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkTextItem extends Screen {
	private static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	private Image image; // image to paint for the label
	private String text; // text for the label
	private String url; // url found in the text
	/**
	 * Zero or negative; the text is drawn scrollX pixels from its resting place, so a negative
	 * value shifts it left.
	 */
	private int scrollX; // offset to the label text

	private int textWidth; // cached metric
	/**
	 * Static, so one queue thread serves every LinkTextItem; the static block starts it when the
	 * class loads.
	 */
	private static MessageQueue scroller;
	/**
	 * Set to 1 whenever the scroll resets, in setDirty and in setText.
	 */
	int scrollState;

	static {
		// init the scroller
		(scroller = new MessageQueue()).start();
	}

	public LinkTextItem(Widget parentWidget) {
		super(parentWidget);
		paddingX = 2;
		paddingY = 4;
	}

	protected final void layout(int maxWidth, int maxHeight) {
		this.width = maxWidth;
		// Tall enough for the small font but never under 14 pixels, plus padding above and below:
		// a 12-pixel font gives 14 + 8 = 22.
		this.height = ( (textFont.getHeight() > 14) ? textFont.getHeight() : 14 ) + 2 * paddingY;
		laidOut = true;
	}

	protected final void setDirty(boolean value) 
	{
		super.setDirty(value);
		if (value) {

			// reset scrolling and start scrolling label text
			scrollX = 0;
			this.scrollState = 1;
			scroller.enqueue(this);
		}
		else {

			// stop scrolling
			scroller.dequeue(this);
		}
	}

	protected final void setVisible(boolean value) {
		super.setVisible(value);
		if (value) {
			scroller.dequeue(this);
		}
		else {
			scroller.enqueue(this);
		}
	}

	protected final void paint(Graphics g, boolean force) {
		g.clipRect(originX, originY, width, height);
		// The box starts 2 pixels above the top padding and is 4 pixels taller than the padded
		// area.
		ScreenManager.drawBorderedBox(g, Theme.boxImage, originX + paddingX,
			originY + paddingY - 2, width - 2 * paddingX,
			height - 2 * paddingY + 4);
		if (image != null) {
			g.drawImage(image, originX + 5, originY + height / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		if (text != null) {
			int imageWidth = (image != null) ? image.getWidth() : 0;
			// clipRect intersects with the clip set above, so the text is confined to the box,
			// starting 10 pixels after the icon.
			g.clipRect(originX + paddingX + imageWidth + 10, originY + paddingY, width - 12 - 2 * paddingX - imageWidth, originY + height);
			g.setFont(this.url == null ? textFont : linkFont);
			g.setColor(Theme.textColor);
			g.drawString(text,
				originX + paddingX + scrollX + 10 +
				((image != null) ? image.getWidth() : 0),
				originY + height - paddingY, Graphics.LEFT |
				Graphics.BOTTOM);
		}
	}

	final boolean scrollTowardStart() {
		// Moves 16 pixels back toward the start and clamps at 0: from -40 it goes -24, -8, then 0
		// instead of 8, and the next call returns false.
		if (scrollX < 0) {

			// scroll
			scrollX += 16;

			// stop scrolling at first letter
			if (scrollX > 0) {
				scrollX = 0;
			}

			// delegate repaint
			this.repaintIfDirty();
			return true;
		}
		return false;
	}

	final boolean scrollTowardEnd() {
		// Steps left while the text's right end is past the visible width (item width minus icon,
		// 12 pixels and both paddings). With width 100, no icon, padding 2 and textWidth 120 the
		// visible width is 84: 0 goes to -16, -32, -48, then 72 is not past 84 and it returns
		// false.
		if (scrollX + textWidth > width - ((image != null) ? image.getWidth() : 0) - 12 - 2 * paddingX) {

			// scroll
			scrollX -= 16;

			// delegate repaint
			this.repaintIfDirty();
			return true;
		}
		return false;
	}

	protected final boolean keyPressed(int keyCode) 
	{
		// These two codes are consumed even when no scroll step happens.
		if (keyCode == -3) {
			scrollTowardStart();
			return true;
		}
		else if (keyCode == -4) {
			scrollTowardEnd();
			return true;
		}
		else if (keyCode == -5 || keyCode == -42) 
		{
			if (this.url != null) {
				Screen.display.openUrl(this.url);
				return true;
			}
		}
		// A select code with no URL falls through here unconsumed.
		return false;
	}

	protected final void pointerPressed(int pointerX, int pointerY) {
		if (this.url != null) 
		{
			Screen.display.openUrl(this.url);
		}
	}

	public final void setText(String value) 
	{
		// clear url
		this.url = null;

		// replace control characters
		String processedValue = value.replace('\n', ' ');
		// Line breaks become spaces so the label stays on one line.
		processedValue = processedValue.replace('\r', ' ');

		// find the redirect url and fall back to www
		int urlIndex = processedValue.indexOf("http://redirect.example/c/http/");
		if (urlIndex == -1) { urlIndex = processedValue.indexOf("www."); }
		if (urlIndex != -1) 
		{
			
			// url runs up to the next space
			int substringEnd = processedValue.indexOf(' ', urlIndex);
			if (substringEnd == -1) 
			{
				this.url = processedValue.substring(urlIndex);
			}
			else 
			{
				this.url = processedValue.substring(urlIndex, substringEnd);
			}
		}

		// assign text and carriage width
		this.text = processedValue;
		// Measured with the plain font even when the underlined one draws the text;
		// scrollTowardEnd uses it to know when to stop.
		this.textWidth = textFont.stringWidth(processedValue);
		this.scrollX = 0;
		this.scrollState = 1;
		this.repaintIfDirty();
	}

	public final void setImage(Image value) {
		this.image = value;
		this.repaintIfDirty();
	}
}
