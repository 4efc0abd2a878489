package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		fieldBorder, fieldBoxColor, textFieldFrame, textFieldFrameFocused;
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
	public static void saveFile(String name) throws IOException {
		ScreenManager.showNotification(LocaleStrings.get("shGUIMsgLoadingTheme"));
		new StartupThread(name).start();
	}

	/** Reads a pack: the default resource for null, else the file URL. Nothing changes on failure. */
	public static void loadData(String name) throws IOException {
		InputConnection con = (name == null) ? null : (InputConnection) Connector.open(name, Connector.READ);
		InputStream in = (con == null) ? Theme.class.getResourceAsStream(DEFAULT_PACK) : con.openInputStream();
		Image[] img = new Image[IMAGES];
		int[] c = new int[13];
		try {
			ImageReader reader = new ImageReader(in);
			for (int i = 0; i < IMAGES; i++) {
				// only the first four may be missing
				if ((img[i] = reader.read()) == null && i > 3) {
					throw new IOException("Bad theme pack");
				}
			}
			img[25].getRGB(c, 0, 13, 0, 0, 13, 1);
		} finally {
			in.close();
			if (con != null) {
				con.close();
			}
		}
		backgroundImage = img[0]; commandBarImage = img[1]; leftIcon = img[2]; rightIcon = img[3];
		borderImage = img[4]; overlayImage = img[5]; statusBarImage = img[6]; dialogFrame = img[7];
		boxImage = img[8]; boxBackground = img[9]; fieldBorder = img[10]; fieldBoxColor = img[11];
		textFieldFrame = img[12]; textFieldFrameFocused = img[13];
		onIcon = img[14]; offIcon = img[15]; defaultIcon = img[16]; errorIcon = img[17];
		questionIcon = img[18]; rootIcon = img[19]; parentIcon = img[20]; folderIcon = img[21];
		fileIcon = img[22]; iconBackground = img[23];
		animation.setStrip(img[24]);
		for (int i = 0; i < 13; i++) {
			c[i] &= 0xFFFFFF;
		}
		backgroundColor = c[0]; titleBarColor = c[1]; textColor = c[2]; statusTextColor = c[3];
		commandTextColor = c[4]; labelColor = c[5]; fieldLabelColor = c[6]; fieldTextColor = c[7];
		cursorColor = c[8]; caretColor = c[9]; accentColor = c[10]; gridColor = c[11];
		highlightColor = c[12];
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
			g.drawRegion(strip, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
