package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static look of the GUI. A theme pack is a run of images read with ImageReader in a fixed order
 * (see loadData): four optional ones (length 0 = none), the nine-slice frames (96x24), the icons,
 * the animation strip (square frames side by side) and a one-row palette whose pixels are the
 * colours. The default pack is a resource; another is a file.
 */
public final class Theme {
	private static final String DEFAULT_PACK = "/res/img/default.thm";
	private static final int IMAGES = 26;
	private static String currentName;

	public static Image backgroundImage, commandBarImage, leftIcon, rightIcon;
	public static Image borderImage, overlayImage, statusBarImage, dialogFrame, boxImage, boxBackground,
		fieldBorder, fieldBoxImage, textFieldFrame, textFieldFrameFocused;
	public static Image onIcon, offIcon, defaultIcon, errorIcon, questionIcon, rootIcon, parentIcon,
		folderIcon, fileIcon, iconBackground;
	public static int backgroundColor, titleBarColor, textColor, statusTextColor, commandTextColor,
		labelColor, fieldLabelColor, fieldTextColor, cursorColor, caretColor, accentColor, gridColor,
		highlightColor;
	static final Animation animation = new Animation();

	static {
		// Screens built before StartupThread runs already read icons and colours.
		try {
			resetData();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Name of the applied pack, null for the default. */
	public static String current() {
		return currentName;
	}

	/** Applies a pack (null = the default) on a StartupThread, with a notification meanwhile. */
	public static void apply(String name) throws IOException {
		ScreenManager.showNotification(LocaleStrings.get("shGUIMsgLoadingTheme"));
		new StartupThread(name).start();
	}

	/** Reads a pack: the default resource for null, else the file URL. Nothing changes on failure. */
	public static void loadData(String name) throws IOException {
		InputConnection con = (name == null) ? null : (InputConnection) Connector.open(name, Connector.READ);
		InputStream in = (con == null) ? Theme.class.getResourceAsStream(DEFAULT_PACK) : con.openInputStream();
		Image[] images = new Image[IMAGES];
		int[] colors = new int[13];
		try {
			ImageReader reader = new ImageReader(in);
			for (int i = 0; i < IMAGES; i++) {
				// only the first four may be missing
				if ((images[i] = reader.read()) == null && i > 3) {
					throw new IOException("Bad theme pack");
				}
			}
			images[25].getRGB(colors, 0, 13, 0, 0, 13, 1);
		} finally {
			in.close();
			if (con != null) {
				con.close();
			}
		}
		backgroundImage = images[0]; commandBarImage = images[1]; leftIcon = images[2]; rightIcon = images[3];
		borderImage = images[4]; overlayImage = images[5]; statusBarImage = images[6]; dialogFrame = images[7];
		boxImage = images[8]; boxBackground = images[9]; fieldBorder = images[10]; fieldBoxImage = images[11];
		textFieldFrame = images[12]; textFieldFrameFocused = images[13];
		onIcon = images[14]; offIcon = images[15]; defaultIcon = images[16]; errorIcon = images[17];
		questionIcon = images[18]; rootIcon = images[19]; parentIcon = images[20]; folderIcon = images[21];
		fileIcon = images[22]; iconBackground = images[23];
		animation.setStrip(images[24]);
		for (int i = 0; i < 13; i++) {
			colors[i] &= 0xFFFFFF;
		}
		backgroundColor = colors[0]; titleBarColor = colors[1]; textColor = colors[2]; statusTextColor = colors[3];
		commandTextColor = colors[4]; labelColor = colors[5]; fieldLabelColor = colors[6]; fieldTextColor = colors[7];
		cursorColor = colors[8]; caretColor = colors[9]; accentColor = colors[10]; gridColor = colors[11];
		highlightColor = colors[12];
	}

	/** Makes the loaded pack current and repaints everything. */
	public static void initData(String name) {
		currentName = name;
		if (ScreenManager.getInstance() != null) {
			ScreenManager.getInstance().repaintIfDirty();
		}
	}

	/** Loads the default pack and makes it current. */
	public static void resetData() throws IOException {
		loadData(null);
		currentName = null;
	}

	public static String getErrorMessage() {
		return LocaleStrings.get("shGUIMsgThemeError");
	}

	/** Square frames cut from one horizontal strip; FrameThread steps them. */
	static final class Animation extends DrawableItem {
		private Image strip;
		private int frame;

		final synchronized void setStrip(Image image) {
			strip = image;
			width = height = image.getHeight();
			frame = 0;
		}

		final synchronized void nextFrame() {
			frame = (frame + 1) % (strip.getWidth() / width);
		}

		public final synchronized void paint(Graphics g, int x, int y) {
			g.drawRegion(strip, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
