/*
 * Acts as the root widget of the user interface: it holds one current screen plus a stack of
 * overlay screens whose top entry is overlayScreen, places each in a content area between an
 * optional title bar and a soft-key command bar, and paints them onto the one MainCanvas. Key and
 * pointer events go to the overlay when one is open, otherwise to the current screen, with the two
 * soft keys and command-bar taps mapped to the collected commands. Repaints are requested through
 * repaintIfDirty for a whole frame or repaintScreen for one screen, and paint redraws either just
 * repaintTarget or the full stack from background to top overlay. Screen.display points at the
 * single instance, and static helpers reach status text, dialogs and the nine-slice box drawing
 * used across the interface.
 */
package unnamed;

import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager extends Widget 
{
	/**
	 * Starts false, so repaintIfDirty and repaintScreen request nothing until other code sets it.
	 */
	public static boolean repaintAllowed = false;
	public static boolean soundEnabled = true;
	static Display midletDisplay;
	
	static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	// command label strings
	private static final String optionsLabel = LocaleStrings.get("shGUICmdOptions");

	// command bar properties
	private static final Font commandFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font centerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Font height plus 2, but at least 16: a 13-pixel font gives 16, an 18-pixel one 20.
	 */
	private static final int commandBarHeight = (commandFont.getHeight() + 2 > 16) ? commandFont.getHeight() + 2 : 16;
	/**
	 * The width of eight capital O glyphs sizes both soft-key button boxes and their tap zones in
	 * pointerPressed.
	 */
	private static final int commandButtonWidth = commandFont.stringWidth("OOOOOOOO");
	private static final int titleBarHeight = titleFont.getHeight() + 2;

	// singleton instances
	private static MenuScreen menuManager;
	private static Notifier notifier;

	/**
	 * Refreshed by every key and pointer handler below.
	 */
	public long lastActivityTime = System.currentTimeMillis();
	Vector leftCommands = new Vector();
	Command2 rightCommand;
	RepeatThread repeatThread;
	/**
	 * this asks for a full frame, another screen for that screen alone, and null means nothing is
	 * pending; paint resets it to null on each pass.
	 */
	Screen repaintTarget = this;
	protected static MainCanvas canvas = null;
	private boolean statusShown = false;
	private String statusText = "";
	private String centerText = "";
	private IdleTimer idleTimer;
	private Screen currentScreen;
	/**
	 * Kept equal to the top of screenStack by pushOverlay and popOverlay, and null when the stack
	 * is empty.
	 */
	private Screen overlayScreen;
	private int clipRight;
	private int bottomY;
	private Stack screenStack = new Stack();
	private MIDlet midlet;
	/**
	 * Content rectangle for whichever screen layoutScreen saw last; paintChild clips to it when no
	 * overlay is open.
	 */
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Only one instance may exist. The static canvas is the guard, and a second construction
	 * throws after midletDisplay and midlet have already been reassigned.
	 */
	public ScreenManager(MIDlet midlet)
	{
		midletDisplay = Display.getDisplay(midlet);
		this.midlet = midlet;

		if (canvas != null) 
		{
			// don't allow a second screen manager
			throw new RuntimeException("Can't create more instances of class Screen.");
		}
	
		// Set before MainCanvas and MenuScreen are built, so Screen.display already refers to this
		// manager while they are constructed.
		Screen.display = this;
	
		// init GUI classes
		canvas = new MainCanvas(midletDisplay, this);
		menuManager = new MenuScreen(this);
		
		MultiTapInput.init();
		new TextBoxScreen();
		
		// start threads
		idleTimer = new IdleTimer(this);
		idleTimer.start();
		repeatThread = new RepeatThread(this);
		repeatThread.start();
		notifier = new Notifier();
		new ClockThread(this).start();
	}

	private void layoutScreen(Screen widget)
	{
		// The content area is the whole manager less the command bar, and less the title bar when
		// the screen has a title: with height 320, command bar 16 and title bar 20, content starts
		// at y 20 and is 284 high.
		contentX = originX;
		contentY = originY;
		contentWidth = width;
		contentHeight = height - commandBarHeight;
		if (widget.title != null) { 
			contentY += titleBarHeight; contentHeight -= titleBarHeight; 
		}
	}
	/**
	 * The manager always sits at 0,0. The current screen and every stacked overlay are laid out
	 * again, and laidOut must be set before setCurrent, pushOverlay or the repaint checks will
	 * lay out or repaint.
	 */
	protected final synchronized void layout(int maxWidth, int maxHeight)
	{
		originX = 0; originY = 0;
		width = maxWidth; height = maxHeight;
		// bottomY and clipRight are the bottom and right edges that the command bar, soft-key
		// zones and drawBorderedBox work from.
		bottomY = originY + height;
		clipRight = originX + maxWidth;
		if (currentScreen != null) 
		{
			// Screens placed earlier are laid out again at the new size; each gets layout before
			// setOrigin.
			positionCurrent(currentScreen);
		}
		for (int i = 0; i < screenStack.size(); i++)
		{
			positionStacked((Screen) screenStack.elementAt(i));
		}
		laidOut = true;
	}
	private void positionStacked(Screen widget)
	{
		this.layoutScreen(widget);
		widget.layout(this.contentWidth, this.contentHeight);
		widget.setOrigin(this.contentX, this.contentY);
	}
	private void positionCurrent(Screen widget)
	{
		this.layoutScreen(widget);
		widget.layout(this.contentWidth, this.contentHeight);
		widget.setOrigin(this.contentX, this.contentY);
	}
	protected final synchronized void setVisible(boolean visible)
	{
		// Only the topmost screen follows the manager's visibility; screens under an overlay keep
		// whatever state push or pop left them in.
		super.setVisible(visible);
		if (overlayScreen != null) 
		{
			overlayScreen.setVisible(visible);
		}
		else if (currentScreen != null) 
		{
			currentScreen.setVisible(visible);
		}
	}
	protected final synchronized void setDirty(boolean dirty)
	{
		// Unlike setVisible, the dirty flag reaches every stacked screen, the overlay and the
		// current screen.
		super.setDirty(dirty);
		for (int i = 0; i < screenStack.size(); i++)
		{
			((Screen) screenStack.elementAt(i)).setDirty(dirty);
		}
		if (overlayScreen != null) 
		{
			overlayScreen.setDirty(dirty);
		}
		if (currentScreen != null) 
		{
			currentScreen.setDirty(dirty);
		}
	}
	public final synchronized void setCurrent(Screen screen)
	{
		// The outgoing screen is hidden and cleaned, and an open menu closed, before the new one
		// is placed.
		if (currentScreen != null) 
		{
			currentScreen.setVisible(false);
			currentScreen.setDirty(false);
		}
		if (menuManager.isOpen()) 
		{
			menuManager.close();
		}
		currentScreen = screen;
		if (currentScreen != null) 
		{
			// Before the first layout the new screen is not placed; layout places it later.
			if (laidOut) 
			{
				this.positionCurrent(currentScreen);
			}
			this.collectCommands();
			if (dirty) 
			{
				currentScreen.setDirty(true);
			}
			// Under an open overlay the new current screen stays hidden until the last overlay is
			// popped.
			if (overlayScreen == null) 
			{
				currentScreen.setVisible(true);
			}
		}
		this.repaintIfDirty();
	}
	/**
	 * Locks this, as paint does. A null widget is rejected before any state changes. The
	 * previous overlay is hidden but stays in the stack, under the new one.
	 */
	public final void pushOverlay(Screen widget)
	{
		synchronized (this)
		{
			if (widget == null) { throw new NullPointerException(); }
			// Screens beneath are hidden but keep their dirty flag, and full frames in paint still
			// draw them behind the overlay.
			if (currentScreen != null && currentScreen.visible) 
			{
				currentScreen.setVisible(false);
			}
			if (overlayScreen != null) 
			{
				overlayScreen.setVisible(false);
			}
			overlayScreen = widget;
			// Pushed as well as stored, keeping overlayScreen equal to the stack top.
			screenStack.push(overlayScreen);
			if (laidOut) 
			{
				positionStacked(overlayScreen);
			}
			if (dirty) 
			{
				overlayScreen.setDirty(true);
			}
			if (visible) 
			{
				overlayScreen.setVisible(true);
			}
		}
		this.repaintIfDirty();
	}
	public final void popOverlay(Screen widget)
	{
		synchronized (this)
		{
			// removeElement drops the first match wherever it sits, so a screen below the top can
			// be popped too; a screen not in the stack is still hidden and cleaned.
			screenStack.removeElement(widget);
			widget.setVisible(false);
			widget.setDirty(false);
			if (screenStack.size() > 0) 
			{
				overlayScreen = (Screen) screenStack.peek();
				// layoutScreen only recomputes the content rectangle for the new top; the screen
				// itself is not laid out or moved again.
				this.layoutScreen(overlayScreen);
				if (visible) 
				{
					overlayScreen.setVisible(true);
				}
			}
			else 
			{
				overlayScreen = null;
				if (currentScreen != null) 
				{
					this.layoutScreen(currentScreen);
					if (visible) 
					{
						currentScreen.setVisible(true);
					}
				}
			}
		}
		this.repaintIfDirty();
	}
	protected final void paintChild(Graphics g, Screen widget)
	{
		if (overlayScreen != null) 
		{
			// The overlay gets the whole manager area as clip; any other widget is handed to the
			// overlay's own paintChild, and without an overlay the current screen is clipped to
			// the content area.
			if (widget == overlayScreen) 
			{
				g.setClip(originX, originY, width, height);
				widget.paint(g, false);
				return;
			}
			if (overlayScreen instanceof Widget) 
			{
				((Widget) overlayScreen).paintChild(g, widget);
				return;
			}
		}
		else 
		{
			g.setClip(contentX, contentY, contentWidth, contentHeight);
			if (widget == currentScreen) 
			{
				currentScreen.paint(g, false);
				return;
			}
			if (currentScreen instanceof Widget) 
			{
				((Widget) currentScreen).paintChild(g, widget);
			}
		}
	}
	public final void paint(Graphics g, boolean clear)
	{
		if (repaintTarget != null && repaintTarget != this) 
		{
			// A pending single-screen repaint draws only that screen and then the status box on
			// top, skipping background, title and command bar.
			paintChild(g, repaintTarget);
			if (statusShown && statusText != null) 
			{
				paintStatus(g);
			}
			repaintTarget = null;
			return;
		}
		// Full frame, back to front: background, the current screen's title and body, the status
		// box, and then, with an overlay open, its title, the command bar, the stacked screens
		// below it, the overlay frame over the whole area and the overlay last.
		paintBackground(g);
		if (currentScreen != null) 
		{
			if (currentScreen.title != null) 
			{
				paintTitle(g, currentScreen.title);
			}
			currentScreen.paint(g, true);
		}
		if (statusShown && statusText != null) 
		{
			paintStatus(g);
		}
		// Locked because pushOverlay and popOverlay change the stack and overlayScreen under the
		// same monitor.
		synchronized (this) 
		{
			if (overlayScreen != null) 
			{
				if (overlayScreen.title != null) 
				{
					paintTitle(g, overlayScreen.title);
				}
				paintCommands(g, clear);
				g.setClip(originX, originY, width, height);
				// The loop stops one short of the top because the top is overlayScreen, painted
				// last above the frame.
				if (screenStack.size() > 0) 
				{
					// stacked screens below the top one
					for (int i = 0; i < screenStack.size() - 1; i++) 
					{
						((Screen) screenStack.elementAt(i)).paint(g, true);
					}
				}
				g.setClip(originX, originY, width, height);
				drawBorderedBox(g, Theme.overlayImage, originX, originY, width, height);
				overlayScreen.paint(g, true);
				repaintTarget = null;
				return;
			}
		}
		paintCommands(g, clear);
		repaintTarget = null;
	}
	public final void repaintIfDirty()
	{
		synchronized (this.lock)
		{
			// Only a dirty, laid-out manager with repaintAllowed set asks the canvas for a full
			// frame.
			if (dirty && laidOut && repaintAllowed) 
			{
				repaintTarget = this;
				canvas.repaint();
			}
		}
	}
	protected final void repaintScreen(Screen widget)
	{
		synchronized (this.lock)
		{
			// discard invisible screen repaints
			if (!widget.visible && overlayScreen != null && widget != overlayScreen) 
			{ 
				// A hidden screen under an open overlay is not painted alone; the request becomes
				// a full-frame one instead.
				this.repaintIfDirty();
				return; 
			}
			if (repaintTarget != null) 
			{
				// If the same screen is already pending the canvas is simply asked again; a
				// different pending target is widened to a full frame, since only one target can
				// be held.
				if (repaintTarget == widget) 
				{			
					canvas.repaint();
				}
				else 
				{
					this.repaintIfDirty();
				}
			}
			else if (dirty && laidOut && repaintAllowed) 
			{
				repaintTarget = widget;
				canvas.repaint();
			}
		}
	}
	protected final void paintBackground(Graphics g)
	{
		if (Theme.backgroundImage != null) 
		{
			// The image is centered at its own size, not scaled; the plain fill is used only
			// without one.
			g.drawImage(Theme.backgroundImage, originX + width / 2, originY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		else 
		{
			g.setColor(Theme.backgroundColor);
			g.fillRect(originX, originY, width, height);
		}
	}
	private void paintTitle(Graphics g, String text)
	{
		g.setClip(originX, originY, width, height);
		g.setFont(titleFont);
		g.setColor(Theme.titleBarColor);
		g.fillRect(originX, originY, width, titleBarHeight);
		g.setColor(Theme.textColor);
		g.drawString(text, originX + width / 2, originY + titleBarHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(Theme.textColor);
		// The divider sits at font height + 1, which is titleBarHeight - 1, the last row of the
		// bar.
		g.drawLine(originX, originY + titleFont.getHeight() + 1, originX + width, originY + titleFont.getHeight() + 1);
	}
	private void paintStatus(Graphics g)
	{
		g.setClip(0, 0, this.width, this.height);
		// The box hugs the top-right corner, 16 pixels wider than the text and 4 taller than the
		// font, with the text inset 8 from its left.
		int statusHeight = infoFont.getHeight() + 4;
		int statusWidth = infoFont.stringWidth(statusText) + 16;
		drawBorderedBox(g, Theme.statusBarImage, this.width - statusWidth, 0, statusWidth, statusHeight);
		g.setColor(Theme.statusTextColor);
		g.setFont(infoFont);
		g.drawString(statusText, this.width - statusWidth + 8, 2, 0);
	}
	public final void paintCommands(Graphics g, boolean clear)
	{
		g.setClip(originX, originY, width, height);
		String leftText = null;
		String rightText = null;
		if (leftCommands.size() > 0) 
		{
			// One left command shows its own label; two or more collapse to the options label, and
			// keyPressed opens them as a menu.
			if (leftCommands.size() == 1) 
			{
				Command2 command = (Command2) leftCommands.elementAt(0);
				leftText = command.label;
			}
			else 
			{
				leftText = optionsLabel;
			}
		}
		if (rightCommand != null) 
		{
			rightText = rightCommand.label;
		}
		this.paintCommandBar(g, leftText, rightText);
	}
	public final void paintCommandBar(Graphics g, String leftText, String rightText)
	{
		g.setClip(originX, bottomY - commandBarHeight, width, commandBarHeight);
		g.setColor(Theme.backgroundColor);
		g.fillRect(originX, bottomY - commandBarHeight, width, commandBarHeight);
		if (Theme.commandBarImage != null) 
		{		
			int imageWidth = Theme.commandBarImage.getWidth();
			int imageHeight;
			// The image is cut to the bar height, and width / imageWidth + 1 copies are laid side
			// by side so the last one reaches the right edge: a 240-wide bar with a 50-wide image
			// takes 5 copies covering 250.
			if (Theme.commandBarImage.getHeight() > commandBarHeight) 
			{
				imageHeight = commandBarHeight;
			}
			else 
			{
				imageHeight = Theme.commandBarImage.getHeight();
			}
			for (int i = 0; 
				i < width / Theme.commandBarImage.getWidth() + 1; 
				i++) 
			{
				g.drawRegion(Theme.commandBarImage, 0, 0, imageWidth, imageHeight, 
					Sprite.TRANS_NONE, imageWidth * i, bottomY - commandBarHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (Theme.leftIcon != null) 
		{
			drawBorderedBox(g, Theme.leftIcon, originX, bottomY - commandBarHeight, commandButtonWidth, commandBarHeight);
		}
		if (Theme.rightIcon != null) 
		{
			drawBorderedBox(g, Theme.rightIcon, clipRight - commandButtonWidth, bottomY - commandBarHeight, commandButtonWidth, commandBarHeight);
		}
		g.setColor(Theme.commandTextColor);
		g.setFont(commandFont);
		if (leftText != null) 
		{
			g.drawString(leftText, originX + 2, bottomY - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightText != null) 
		{
			g.drawString(rightText, clipRight - 2, bottomY - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.setColor(Theme.textColor);
		g.setFont(centerFont);
		g.drawString(this.centerText, this.originX + this.width / 2, this.bottomY, Graphics.BOTTOM | Graphics.HCENTER);
	}
	protected final boolean stopKeyRepeat()
	{
		this.lastActivityTime = System.currentTimeMillis();
		this.repeatThread.cancel();
		// Always returns false.
		return false;
	}
	/**
	 * Handlers are tried in order: overlay, key handler, current screen, which an open overlay
	 * hides from keys. The first to return true consumes the key, and the soft keys act only if
	 * none did. Codes 65..122 are the ASCII range 'A'..'z'.
	 */
	protected final boolean keyPressed(int keyCode)
	{
		// update activity stamp
		this.lastActivityTime = System.currentTimeMillis();

		// a letter key switches text input to the full keyboard
		if (keyCode >= 65 && keyCode <= 122) 
		{
			// Any code from 65 to 122 sets the flag; nothing here clears it.
			MultiTapInput.fullKeyboard = true;
		}

		if (this.overlayScreen != null) 
		{
			if (this.overlayScreen.keyPressed(keyCode)) { return true; }
		}

		if (keyHandler != null) 
		{
			if (keyHandler.handleKey(keyCode)) { return true; }
		}

		if (currentScreen != null && overlayScreen == null) 
		{
			if (currentScreen.keyPressed(keyCode)) { return true; }
		}
		switch (keyCode)
		{
			// The soft keys are reached only after every handler declined, and false is returned
			// even when a command ran.
			case -7:
				if (rightCommand != null) { MenuScreen.executeCommand(rightCommand); }
				break;
			case -6:
				// With several left commands a menu is opened over them; with exactly one it runs
				// at once.
				if (leftCommands.size() > 1) 
				{
					menuManager.showCommands(leftCommands, 0, -1);
				}
				else if (leftCommands.size() == 1) 
				{
					MenuScreen.executeCommand((Command2) leftCommands.elementAt(0));
				}
				break;
			default:
				break;
		}
		return false;
	}
	protected final void startKeyRepeat(int keyCode)
	{
		this.lastActivityTime = System.currentTimeMillis();
		this.repeatThread.schedule(keyCode);
	}
	protected final void pointerReleased(int pointerX, int pointerY)
	{
		this.lastActivityTime = System.currentTimeMillis();
		if (this.overlayScreen != null) 
		{
			// Release and drag have no command-bar test, unlike pointerPressed.
			this.overlayScreen.pointerReleased(pointerX, pointerY);
		}
		else if (this.currentScreen != null) 
		{
			this.currentScreen.pointerReleased(pointerX, pointerY);
		}
	}
	protected final void pointerPressed(int pointerX, int pointerY)
	{
		this.lastActivityTime = System.currentTimeMillis();
		// Taps inside the command bar never reach a screen: the left button zone acts as
		// keyPressed(-6), the right as keyPressed(-7), and the middle does nothing.
		if (pointerY > bottomY - commandBarHeight) 
		{
			if (pointerX < originX + commandButtonWidth) 
			{
				this.keyPressed(-6);
			}
			else if (pointerX > clipRight - commandButtonWidth) 
			{
				this.keyPressed(-7);
			}
		}
		else if (this.overlayScreen != null) 
		{
			this.overlayScreen.pointerPressed(pointerX, pointerY);
		}
		else if (this.currentScreen != null) 
		{
			this.currentScreen.pointerPressed(pointerX, pointerY);
		}
	}
	protected final void pointerDragged(int pointerX, int pointerY)
	{
		this.lastActivityTime = System.currentTimeMillis();
		if (this.overlayScreen != null) 
		{
			this.overlayScreen.pointerDragged(pointerX, pointerY);
		}
		else if (this.currentScreen != null) 
		{
			this.currentScreen.pointerDragged(pointerX, pointerY);
		}
	}
	protected final void collectCommands()
	{
		// The command lists are kept while a MenuScreen is the overlay, so the commands gathered
		// before it opened stay in place and the menu adds none of its own.
		if (overlayScreen == null || !(overlayScreen instanceof MenuScreen)) 
		{
			leftCommands.removeAllElements();
			rightCommand = null;
		}
		if (overlayScreen != null) 
		{
			if (!(overlayScreen instanceof MenuScreen))
			{
				overlayScreen.collectCommands();
			}
		}
		else if (currentScreen != null) 
		{
			currentScreen.collectCommands();
		}
		super.collectCommands();
	}
	static void closeMenu()
	{
		menuManager.close();
	}
	public static ScreenManager getInstance()
	{
		return Screen.display;
	}
	public final void setKeyHandler(ChatWindow keyHandler)
	{
		this.keyHandler = keyHandler;
	}
	public static void showCanvas()
	{
		canvas.flush();
	}
	/**
	 * A null text throws. With a status already showing, the timer's restart is called.
	 * Otherwise the flag is raised and the waiting timer is woken.
	 */
	public static synchronized void showStatus(String text, int timeout) 
	{		
		Screen.display.statusText = text.toString();
		// The timeout is stored before the timer is restarted or woken, so it already sees the new
		// value.
		Screen.display.idleTimer.timeoutMs = timeout;
		if (Screen.display.statusShown) 
		{
			Screen.display.idleTimer.restart();
		}
		else 
		{
			// wake the status timer
			Screen.display.statusShown = true;
			IdleTimer timer = Screen.display.idleTimer;
			try 
			{
				synchronized (timer) 
				{
					// notify needs the timer's own monitor, hence the inner lock; the method's own
					// lock is on the class.
					timer.notify();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		Screen.display.repaintIfDirty();
	}
	public static synchronized void showNotification(String text) 
	{
		notifier.show(text);
	}
	public static synchronized void hideNotification() 
	{
		notifier.hide();
	}
	public static synchronized void showError(String text)
	{
		new ErrorSoundScreen().showForm(text);
	}
	public static synchronized void showDialog(String text)
	{
		new FormScreen().showForm(text);
	}
	public static int askYesNo(String text)
	{
		// Returns whatever the alert's showForm returns.
		return new YesNoAlert().showForm(text);
	}
	public static Canvas getCanvas()
	{
		return canvas;
	}
	public final Screen getCurrent()
	{
		return currentScreen;
	}
	public static void setSoundEnabled(boolean value)
	{
		soundEnabled = value;
	}
	public final void openUrl(String url)
	{
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://" + url;
		}
		try 
		{
			midlet.platformRequest(url);
		}
		catch (Exception e) 
		{
			showError(e.toString());
		}
	}
	public final String getCenterText()
	{
		return this.centerText;
	}
	public static void vibrate(int millisec) 
	{
		midletDisplay.vibrate(millisec);
	}
	public static void flashBacklight(int ms) 
	{
		midletDisplay.flashBacklight(ms);
	}
	public static void drawFrame(Graphics g, int x, int y, int width, int height) 
	{
		drawBorderedBox(g, Theme.borderImage, x, y, width, height);
	}
	public static void drawBorderedBox(Graphics g, Image image, int x, int y, int width, int height)
	{
		// Nine-slice drawing from a source image at least 96 by 24: 8-pixel corners at x 0 and 88,
		// y 0 and 16, and an 80 by 8 middle tile at (8, 8) repeated across the inside. Nothing is
		// drawn when the box lies wholly above originY or below bottomY.
		if (y <= Screen.display.bottomY && y + height >= Screen.display.originY) 
		{
			// corners
			g.drawRegion(image, 0, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(image, 88, 0, 8, 8, Sprite.TRANS_NONE, x + width - 8, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(image, 0, 16, 8, 8, Sprite.TRANS_NONE, x, y + height - 8, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(image, 88, 16, 8, 8, Sprite.TRANS_NONE, x + width - 8, y + height - 8, Graphics.TOP | Graphics.LEFT);

			// center rows, clipped to the visible area
			int rowY = y + 8;
			int rowsLeft = height - 16;
			// Center rows fill between the 8-pixel top and bottom borders; a box reaching above
			// originY starts its rows there, and rowsLeft becomes the distance from originY to the
			// bottom border.
			if (rowY < Screen.display.originY) 
			{
				rowY = Screen.display.originY;
				rowsLeft = height - Screen.display.originY + y - 8;
			}
			// Rows are also cut off at bottomY, so nothing below the manager is drawn.
			if (rowY + rowsLeft > Screen.display.bottomY) 
			{
				rowsLeft = Screen.display.bottomY - rowY;
			}
			while (rowsLeft > 0) 
			{
				int rowHeight = (rowsLeft > 8) ? 8 : rowsLeft;
				int tileX = x + 8;
				int covered = 16;
				int remaining;
				// The first pass skips 16 pixels for the two corners and later passes draw up to
				// 80 at a time: width 200 draws 80, 80 and 24, filling the 184 pixels between the
				// corners.
				for (int span = width; (remaining = span - covered) > 0; span = remaining, covered = (remaining > 80) ? 80 : remaining) 
				{
					g.drawRegion(image, 8, 8, (remaining > 80) ? 80 : remaining, rowHeight, 
						Sprite.TRANS_NONE, tileX, rowY, Graphics.TOP | Graphics.LEFT);
					tileX += (remaining > 80) ? 80 : remaining;
				}
				rowY += rowHeight;
				rowsLeft -= rowHeight;
			}

			// top and bottom edges
			int edgeX = x + 8;
			int edgeCovered = 16;
			int edgeRemaining;
			// Same stepping as the center rows, drawing the top and bottom edge strips together.
			for (int span = width; (edgeRemaining = span - edgeCovered) > 0; span = edgeRemaining, edgeCovered = (edgeRemaining > 80) ? 80 : edgeRemaining) 
			{
				g.drawRegion(image, 8, 0, (edgeRemaining > 80) ? 80 : edgeRemaining, 8, Sprite.TRANS_NONE, edgeX, y, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(image, 8, 16, (edgeRemaining > 80) ? 80 : edgeRemaining, 8, Sprite.TRANS_NONE, edgeX, y + height - 8, Graphics.TOP | Graphics.LEFT);
				edgeX += (edgeRemaining > 80) ? 80 : edgeRemaining;
			}

			// left and right edges
			int edgeY = y + 8;
			int sideCovered = 16;
			int sideRemaining;
			// Sides work down in 8-pixel pieces after skipping 16 for the corners, so height 40
			// draws three pieces of 8; pieces outside originY..bottomY are skipped.
			for (int span = height; (sideRemaining = span - sideCovered) > 0; span = sideRemaining, sideCovered = (sideRemaining > 8) ? 8 : sideRemaining) 
			{
				if (edgeY + 8 > Screen.display.originY && edgeY < Screen.display.bottomY) 
				{
					g.drawRegion(image, 0, 8, 8, 
						(sideRemaining > 8) ? 8 : sideRemaining, Sprite.TRANS_NONE, x, edgeY, 
						Graphics.TOP | Graphics.LEFT);
					g.drawRegion(image, 88, 8, 8, 
						(sideRemaining > 8) ? 8 : sideRemaining, Sprite.TRANS_NONE, x + width - 8, edgeY, 
						Graphics.TOP | Graphics.LEFT);
				}
				edgeY += (sideRemaining > 8) ? 8 : sideRemaining;
			}
		}
	}
	/**
	 * These accessors give outside code access to private state; clearStatusShown clears the flag
	 * whatever value is passed, so the next showStatus wakes the timer instead of restarting it.
	 */
	static boolean isStatusShown(ScreenManager manager)
	{
		return manager.statusShown;
	}
	static void clearStatusShown(ScreenManager manager, boolean value)
	{
		manager.statusShown = false;
	}
	static Calendar getCalendar(ScreenManager manager)
	{
		return manager.calendar;
	}
	/**
	 * The text is drawn centered in the command bar each time the bar is painted.
	 */
	static void setCenterText(ScreenManager manager, String value)
	{
		manager.centerText = value;
	}
}
