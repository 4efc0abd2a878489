/*
 * Overlays a grid of 60 smileys drawn from one image and inserts the chosen one into a ChatWindow.
 * open sets the target chat and pushes the overlay; keys or pointer presses move the selection,
 * and selecting or cancelling hides it. Indexes run down columns of 8: the column is index / 8,
 * the row is index % 8, and each cell is 20 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileyScreen extends Screen {
	private ScreenManager manager;
	private static Image smileyImage;
	private ChatWindow chat;
	private int selectedSmiley;
	private int offsetX, offsetY;
	private int boxWidth, boxHeight;

	public SmileyScreen(ScreenManager display) {
		super(display);
		// default
		this.selectedSmiley = 0;
		this.manager = display;

		// load smiley image
		try {
			// don't load multiple times
			if(smileyImage != null) {
				return;
			}
			// The image is static, so every selector shares the first successful load.
			smileyImage = Image.createImage(getClass().getResourceAsStream("/res/img/smileySelector.png"));
		} catch(Exception e) {
		}
	}

	protected final void layout(int width, int height) {
		this.width = width;
		this.height = height;
		// The box is the image plus 4 pixels of margin on each side.
		this.boxWidth = smileyImage.getWidth() + 8;
		this.boxHeight = smileyImage.getHeight() + 8;
		laidOut = true;
	}

	protected final void setOrigin(int x, int y) {
		// align to the bottom
		if(this.boxHeight < this.height) {
			y += this.height - this.boxHeight;
		}
		super.setOrigin(x, y);
	}

	public final void paint(Graphics g, boolean force) {
		// hide() clears laidOut, so a hidden selector paints nothing.
		if(!laidOut) {
			return;
		}

		// paint clipped
		g.clipRect(originX, originY, width, height);

		// check bounding box
		int selX = originX + offsetX + 4 + (selectedSmiley / 8) * 20;
		int selY = originY + 4 + offsetY + (selectedSmiley % 8) * 20;
		if(selX + 24 > originX + width) {
			offsetX -= selX + 24 - originX - width;
		}
		if(selX - 4 < originX) {
			offsetX += originX - selX + 4;
		}
		if(selY + 24 > originY + height) {
			offsetY -= selY + 24 - originY - height;
		}
		if(selY - 4 < originY) {
			offsetY += originY - selY + 4;
		}

		// recompute
		selX = originX + offsetX + 4 + (selectedSmiley / 8) * 20;
		selY = originY + 4 + offsetY + (selectedSmiley % 8) * 20;

		// paint shaded
		ScreenManager.drawBorderedBox(g, Theme.borderImage, originX + offsetX, originY + offsetY, this.boxWidth, this.boxHeight);

		// paint smileys
		g.drawImage(smileyImage, originX + 4 + offsetX, originY + 4 + offsetY, Graphics.TOP | Graphics.LEFT);

		// draw selected
		g.setColor(Theme.accentColor);
		g.drawRect(selX, selY, 20, 20);

		// commands
		manager.paintCommandBar(g, LocaleStrings.get("shGUICmdSelect"), LocaleStrings.get("shGUICmdCancel"));
	}

	protected final boolean keyPressed(int keyCode) {
		// navigation keys and keypad digits
		switch(keyCode) {
			case -7:
				// cancel
				this.hide();
				return(true);

			// Keypad '5' (KEY_NUM5) selects as well as the fire keys.
			case -6:
			case -5:
			case 13:
			case Canvas.KEY_NUM5:
				// select
				chat.insertSmiley(selectedSmiley);
				this.hide();
				return(true);

			case -4: // right
			case Canvas.KEY_NUM6:
				// Right and left jump a whole column of 8; up and down step by one, so moving down
				// from row 7 lands on row 0 of the next column.
				selectedSmiley += 8;
				break;

			case -3: // left
			case Canvas.KEY_NUM4:
				selectedSmiley -= 8;
				break;

			case -2: // down
			case Canvas.KEY_NUM8:
				selectedSmiley++;
				break;

			case -1: // up
			case Canvas.KEY_NUM2:
				selectedSmiley--;
				break;

			default:
				break;
		}

		// loop seamlessly
		if(selectedSmiley < 0) {
			// Out-of-range indexes wrap: below 0 becomes 59 and 60 or more becomes 0, so left from
			// index 3 (giving -5) lands on 59, not on the same row.
			selectedSmiley = 59;
		}
		if(selectedSmiley >= 60) {
			selectedSmiley = 0;
		}
		this.repaintIfDirty();
		return(true);
	}

	/**
	 * Tapping the selected cell selects it through the same path as key -5; tapping another cell
	 * in range only moves the highlight. The index follows paint's column-of-8 layout: a tap 50
	 * across and 30 down from the grid corner gives (50/20)<<3 + 30/20 = 17.
	 */
	protected final void pointerPressed(int x, int y) {
		// index of the smiley under the pointer
		int index = (((x - originX - offsetX - 4) / 20) << 3) + (y - originY - offsetY - 4) / 20;

		// select smiley
		if(index == selectedSmiley) {
			this.keyPressed(-5);
		} else {
			// move selection
			if(index >= 0 && index < 60) {
				selectedSmiley = index;
			}
		}
		this.repaintIfDirty();
	}

	public final void open(ChatWindow chat) {
		this.chat = chat;
		manager.pushOverlay(this);
	}

	private void hide() {
		laidOut = false;
		manager.popOverlay(this);
	}
}
