package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
A message box with an icon, shown as an overlay.
It extends the Widget class and plays a sound when opened.
*/
public class FormScreen extends Widget {
	private final static String okLabel = LocaleStrings.get("shGUICmdOK");
	private static Player infoSound;

	protected RichTextPanel textPanel;
	private Font font;
	protected Player player;
	protected Image icon;
	protected int bottomBarHeight;

	static {
		// One sound player shared by all forms; if creation fails, forms open silently.
		try {
			infoSound = Manager.createPlayer(new Object().getClass().getResourceAsStream(
			"/shm/mobile/shgui/res/snd/sndInfo.wav"), "audio/x-wav");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public FormScreen() {
		super(display);
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.icon = Theme.defaultIcon;
		this.player = infoSound;
	}

	protected final void layout(int width, int height) {
		synchronized(lock) {
			this.width = width;
			this.height = height;

			// recompute form dims
			textPanel.layout(this.width - 44, this.height - 2*4);

			// at least 48 pixels tall
			bottomBarHeight = textPanel.height > 32 ? textPanel.height + (2*8) : 48;
			laidOut = true;
		}
	}
	protected final void setOrigin(int x, int y) {
		synchronized(lock) {
			// Aligns the box to the bottom of the given area.
			y = y + this.height - bottomBarHeight;
			super.setOrigin(x, y);
			textPanel.setOrigin(x + 40, y + 8);
		}
	}

	protected void paint(Graphics g, boolean force) {
		synchronized(lock) {
			g.setClip(display.originX, display.originY, display.width, display.height);
			// paint bottom bar
			ScreenManager.drawBorderedBox(g, Theme.borderImage, originX, originY, this.width, this.bottomBarHeight);

			// icon
			g.drawImage(icon, originX + 8, originY + 8, Graphics.TOP | Graphics.LEFT);

			// text
			textPanel.paint(g, true);
		}

		// repaint commands
		display.paintCommandBar(g, "", okLabel);

	}

	/** Opens the form */
	public int showForm(String message) {
		// A new panel is built on each call. layout and setOrigin use textPanel, so showForm must run
		// first.
		textPanel = new RichTextPanel(this);
		textPanel.setFont(font);
		textPanel.append(message, 0x333333);

		textPanel.setDirty(true);
		textPanel.setVisible(true);

		// Play sound
		if(ScreenManager.soundEnabled) {
			try {
				if(player != null) {
					player.start();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		display.pushOverlay(this);
		return(0);
	}

	public final void close() {
		display.popOverlay(this);
	}

	protected boolean keyPressed(int keyCode) {
		// -7 closes the form; other keys go to the text panel. All keys are consumed.
		if(keyCode == -7) {
			// close form
			display.popOverlay(this);
		} else {
			// pass to the text panel
			textPanel.keyPressed(keyCode);
		}
		return(true);
	}

	protected void pointerPressed(int x, int y) {
		// close form
		display.popOverlay(this);
	}
}
