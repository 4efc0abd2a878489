/*
 * Shows a live camera preview on the shared canvas and hands a captured image to a DataCallback.
 * start records the screen to return to, opens a player through initCamera and sizes the preview
 * to fit; keys or commands then capture, swap cameras or cancel. Capture runs on a separate
 * ConnectionThread. Accept calls stop, which restores the previous screen, then passes imageData
 * to the callback. The player, preview size and running flag are shared by start, switchCamera,
 * snapshot and stop, and the static accessors at the end expose private state to the rest of the
 * package.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends Screen implements ActionListener {
	private final static String backLabel = LocaleStrings.get("shGUICmdBack");
	private final static String waitText = LocaleStrings.get("shGUIMsgWait");
	private final static String captureLabel = LocaleStrings.get("shGUICmdCapture");
	private final static String swapLabel = LocaleStrings.get("shGUICmdSwapCameras");
	private final static String cancelLabel = LocaleStrings.get("shGUICmdCancel");
	private final static String acceptLabel = LocaleStrings.get("shGUICmdAccept");
	private CameraScreen self;
	private Command2 captureCommand = new Command2(this, captureLabel);
	private Command2 swapCommand = new Command2(this, swapLabel);
	private Command2 cancelCommand = new Command2(this, cancelLabel);
	private Command2 backCommand = new Command2(this, backLabel);
	private Command2 acceptCommand = new Command2(this, acceptLabel);
	private VideoControl videoControl;
	private Player player;
	private DataCallback callback;
	private CaptureForm captureForm;
	private byte[] imageData;
	private Image previewImage;
	private int cameraIndex;
	/**
	 * Cleared by stop; switchCamera does nothing while it is false.
	 */
	private boolean running = false;
	private Screen previousScreen;
	/** Dimensions of the video displays */
	int previewWidth, previewHeight;
	/**
	 * Zero until the first swap, so the first swap is allowed at once; each swap sets it to the
	 * current time.
	 */
	private long lastSwitchTime;

	public CameraScreen(String title) {
		super(display);
		self = this;
		this.title = title;
		this.captureForm = new CaptureForm(this);
		// Cancel sits on the right soft key while capture joins this screen's command list.
		setRightCommand(cancelCommand);
		addCommand(captureCommand);
		// Commands from this screen's command bar are dispatched back to onCommand here.
		listener = this;
	}

	protected final void layout(int width, int height) {
		this.width = width;
		this.height = height;
		laidOut = true;
	}

	public final void paint(Graphics g, boolean force) {
		g.setColor(Theme.backgroundColor);
		g.fillRect(originX, originY, width, height);
		display.paintCommands(g, force);
	}

	/**
	 * Tries three locators in turn, the numbered device camera, then plain image capture, then
	 * video capture, and keeps the first that creates a player. Only the last attempt can throw to
	 * the outer handler, which stops the screen, shows an error and returns false.
	 */
	private boolean initCamera(int cameraIndex) {
		try {
			// try the numbered device camera
			try {
				player = Manager.createPlayer("capture://devcam" + cameraIndex);
			} catch(Exception e) {}

			// try plain image type
			if(player == null) {
				try {
					player = Manager.createPlayer("capture://image");
				} catch(Exception e) {}
			}
			// fall back to video capture
			if(player == null) {
				player = Manager.createPlayer("capture://video");
			}

			// realize the player
			player.realize();

			// set up video control
			this.videoControl = (VideoControl)player.getControl("VideoControl");
			// Direct video draws onto the app's own canvas, so the preview shares it with this
			// screen's background and command bar.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ScreenManager.getCanvas());
			videoControl.setDisplayFullScreen(false);
			videoControl.setVisible(true);
			return(true);

			// catch all exceptions
		} catch(Exception e) {
			e.printStackTrace();
			this.stop();
			ScreenManager.showError("initCamera: " + e.toString());
			return(false);
		}
	}

	/** Prepare for capturing */
	public final synchronized void start(DataCallback callback) {
		// Remembered so stop can switch back to whatever was showing before the camera opened.
		previousScreen = display.getCurrent();
		this.callback = callback;
		this.running = true;
		try {
			this.callback = callback;
			initCamera(0);
			display.setCurrent(this);
			player.start();
			int sourceWidth = videoControl.getSourceWidth();
			int sourceHeight = videoControl.getSourceHeight();

			// fit to screen
			previewHeight = this.getHeight();
			// Fits by height first, keeping the source aspect ratio, and falls back to fitting by
			// width when that is too wide. Example: a 640 by 480 source on a 240 by 300 screen
			// gives 300 high by 400 wide, too wide, so width 240 and height 240*480/640 = 180.
			previewWidth = this.getHeight() * sourceWidth / sourceHeight;
			if(previewWidth > this.getWidth() || previewHeight > this.getHeight()) {
				previewWidth = this.getWidth();
				previewHeight = this.getWidth() * sourceHeight / sourceWidth;
			}
			// draw the preview
			videoControl.setDisplaySize(previewWidth, previewHeight);
			// Centres the preview inside this screen using the size the control reports back.
			videoControl.setDisplayLocation(originX + (this.width - videoControl.getDisplayWidth()) / 2, originY + (this.height - videoControl.getDisplayHeight()) / 2);
			videoControl.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
			// On failure the screen returns to the previous one and the callback is not called.
			this.stop();
			this.running = false;
		}
	}

	/**
	Switch to another camera if available
	At minimum 3 seconds must pass between each switch
	*/
	private synchronized void switchCamera() {
		// Returns at once when the camera is not running or when less than 3000 ms have passed
		// since the last swap.
		if(!running || lastSwitchTime + 3000 > System.currentTimeMillis()) {
			return;
		}

		try {
			// close the camera
			try {
				player.close();
			} catch(Exception e) {}

			// wait until the camera is closed
			while(player.getState() != Player.CLOSED) {
				Thread.sleep(100);
			}
			player = null;
			videoControl = null;
			System.gc();

			// init new camera
			lastSwitchTime = System.currentTimeMillis();
			// Toggles between indexes 0 and 1, so only two numbered cameras are tried.
			cameraIndex = (cameraIndex == 1) ? 0 : 1;
			initCamera(cameraIndex);
			player.start();
			// Reuses the size computed in start.
			videoControl.setDisplaySize(previewWidth, previewHeight);
			videoControl.setDisplayLocation(originX + (width - videoControl.getDisplayWidth()) / 2, originY + (height - videoControl.getDisplayHeight()) / 2);
			videoControl.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized byte[] snapshot() throws MediaException {
		final String VIDEO_SNAPSHOT_ENCODINGS_KEY = "video.snapshot.encodings";
		// get supported encodings
		String encodings;
		// Returns null when the platform lists no snapshot encodings.
		if((encodings = System.getProperty(VIDEO_SNAPSHOT_ENCODINGS_KEY)) == null) {
			return(null);
		}
		byte[] data = null;

		// suggest size
		try {
			// The sized JPEG request comes first; if it throws or gives null, a plain JPEG request
			// follows, and its exceptions reach the caller.
			data = videoControl.getSnapshot("encoding=jpeg&width=320&contentYSize=240");
		} catch(Exception e) {}
		// try again
		if(data == null)
			data = videoControl.getSnapshot("encoding=jpeg");

		return(data);
	}

	/** Close the player and release resources */
	public final void stop() {
		// Clearing running first turns any later switchCamera call into a no-op.
		running = false;
		if(player != null) {
			try {
				player.close();
			} catch(Exception e) {}
			player = null;
			System.gc();
		}
		// show old screen
		if(previousScreen != null) {
			// previousScreen is kept after this, so a later stop switches back to the same screen.
			display.setCurrent(previousScreen);
		}
	}

	private void capture() {
		// Capture runs on its own thread, so the key or command handler returns without waiting
		// for the snapshot.
		new ConnectionThread(this).start();
	}

	public final boolean keyPressed(int keyCode) {
		// Key codes -5 and 13 capture and star swaps cameras; every other key is reported
		// unhandled so the caller can use it.
		if((keyCode == -5 || keyCode == 13)) {
			capture();
			return(true);
		}

		// toggle cameras
		if(keyCode == '*') {
			this.switchCamera();
			return(true);
		}
		// event not handled
		return(false);
	}

	public final void onCommand(Command2 command) {
		if(command.equals(this.cancelCommand)) {
			// Cancel drops any captured data before stop returns to the previous screen, so the
			// callback is not called.
			this.imageData = null;
			this.previewImage = null;
			this.stop();
			return;
		}
		if(command.equals(captureCommand)) {
			this.capture();
			return;
		}
		if(command.equals(swapCommand)) {
			this.switchCamera();
			return;
		}
		if(command.equals(backCommand)) {
			// Back discards the captured image and restarts the same player, returning to the live
			// preview without reopening the camera.
			display.setCurrent(self);
			previewImage = null;
			imageData = null;
			System.gc();
			try {
				player.start();
			} catch(Exception e) {
				e.printStackTrace();
				this.stop();
				ScreenManager.showError(e.toString());
			}
			return;
		}
		if(command.equals(this.acceptCommand)) {
			previewImage = null;
			// Accept stops the camera and returns to the previous screen before the callback runs,
			// then drops the screen's reference to the data.
			this.stop();
			System.gc();
			this.callback.onData(this.imageData);
			this.imageData = null;
		}
	}

	/**
	 * These package-level static accessors give other classes in the package the private commands,
	 * fields and snapshot.
	 */
	static Command2 getAcceptCommand(CameraScreen screen) {
		return screen.acceptCommand;
	}

	static Command2 getBackCommand(CameraScreen screen) {
		return screen.backCommand;
	}

	static CameraScreen getSelf(CameraScreen screen) {
		return screen.self;
	}

	static void setPreviewImage(CameraScreen screen, Image image) {
		screen.previewImage = image;
	}

	static byte[] getImageData(CameraScreen screen) {
		return screen.imageData;
	}

	static Image getPreviewImage(CameraScreen screen) {
		return screen.previewImage;
	}

	static String getWaitText() {
		return waitText;
	}

	static byte[] takeSnapshot(CameraScreen screen) throws MediaException {
		return screen.snapshot();
	}

	static void setImageData(CameraScreen screen, byte[] data) {
		screen.imageData = data;
	}

	static Player getPlayer(CameraScreen screen) {
		return screen.player;
	}

	static CaptureForm getCaptureForm(CameraScreen screen) {
		return screen.captureForm;
	}
}
