package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
Base class for user interface screens.
Holds the screen bounds, state flags and commands, and declares
the layout, paint and input handlers that subclasses implement.
*/
public abstract class Screen {

/**
Display manager instance used for screen management.
It is shared across all Screen instances.
*/
protected static ScreenManager display;

/**
X coordinate of the screen origin
*/
protected int originX;

/**
Y coordinate of the screen origin
*/
protected int originY;

/**
Width of the screen in pixels
This value is set during layout
*/
protected int width;

/**
Height of the screen in pixels
This value is set during layout
*/
protected int height;

/**
Index of the currently selected item, -1 by default
*/
protected int selectedIndex = -1;

/**
Index of the currently focused item, -1 by default
*/
protected int focusIndex = -1;

/**
Horizontal padding inside the screen
*/
protected int paddingX = 2;

/**
Vertical padding inside the screen
*/
protected int paddingY = 2;

/**
Set to true once layout() has run
*/
protected boolean laidOut;

/**
Flag indicating whether the screen is visible
*/
protected boolean visible;

/**
Flag indicating whether the screen needs to be redrawn
*/
protected boolean dirty;

/**
Flag indicating whether the screen is scrollable
*/
protected boolean scrollable = true;

/**
Reference to the parent widget
*/
protected Widget parent;

/**
Title of the screen
*/
protected String title;

/**
Chat window given first refusal on the screen's keys
*/
protected ChatWindow keyHandler;

/**
Depth of the screen in the hierarchy
*/
private int depth;

/**
Commands added to this screen
*/
private Vector commands = new Vector();

/**
Command for the right soft key, handed to the display when it has none set yet
*/
private Command2 rightCommand;

/**
Object used for synchronization
*/
protected Object lock = new Object();

/**
The listener notified when a command is executed
*/
ActionListener listener = null;

/**
Registers an action listener for UI events
*/
public final void setListener(ActionListener listener) {
	this.listener = listener;
}

/**
Passes the specified command to the listener, if any
*/
final void dispatchCommand(Command2 command) {
	// With no listener set, the command is dropped without any notice.
	if(this.listener != null) {
		this.listener.onCommand(command);
	}
}

/**
 * Leaves parent null and depth 0, as for a root screen.
 */
Screen() {
	
	super();
}

/**
Creates a screen one level deeper than its parent
*/
public Screen(Widget parent) {
	
	super();
	this.parent = parent;
	// The cast reaches the parent's private depth. A root screen keeps depth 0 and each child
	// sits one level deeper.
	this.depth = ((Screen)parent).depth + 1;
}

/**
Computes screen layout based on the available width and height
*/
abstract protected void layout(int width, int height);

/**
Sets the visibility flag
*/
protected void setVisible(boolean visible) {
	
	// update the command bar if we're showing
	if(visible) {
		// Only showing a screen rebuilds the display's command bar; hiding leaves it unchanged.
		// The rebuild runs before the visible flag changes.
		Screen.display.collectCommands();
	}
	this.visible = visible;
}

/**
Updates the dirty flag
Used to determine if the screen needs to be redrawn
*/
protected void setDirty(boolean dirty) {
	
	this.dirty = dirty;
}

/**
Sets the screen origin coordinates
*/
protected void setOrigin(int x, int y) {
	
	// Both coordinates are written under the lock, so a paint that holds the same lock never sees
	// a half-updated origin.
	synchronized (lock) {
		this.originX = x;
		this.originY = y;
	}
}

/**
Paints the screen on the specified graphics object
*/
abstract protected void paint(Graphics g, boolean force);

/**
Asks the display to repaint the screen if it is marked as dirty
*/
public void repaintIfDirty() {
	
	if(dirty) {
		// A screen that is not dirty gets no repaint request.
		Screen.display.repaintScreen(this);
	}
}

/**
Adds this screen's commands to the display's command bar
*/
protected void collectCommands() {
	
	// Appends this screen's commands in the order they were added; the display's list is not
	// cleared here.
	for(int i = 0; i < commands.size(); i++) {
		Screen.display.leftCommands.addElement(commands.elementAt(i));
	}
	// The right command fills the right slot only when it is empty, so a right command already set
	// keeps its place.
	if(rightCommand != null && Screen.display.rightCommand == null) {
		Screen.display.rightCommand = rightCommand;
	}
}

/*
Updates the display's command bar
*/
public static void refresh() {
	
	Screen.display.collectCommands();
}

/*
Adds a command to the screen's command bar
*/
public final void addCommand(Command2 command) {

	// add the command
	commands.addElement(command);

	// update the command bar if we're showing
	if(visible) {
		// Commands added while hidden reach the bar on the next setVisible(true).
		Screen.display.collectCommands();
	}
}

/*
Sets the command for the right soft key
*/
public final void setRightCommand(Command2 rightCommand) {

	// set the right command
	this.rightCommand = rightCommand;

	// update the command bar if we're showing
	if(visible) {
		Screen.display.collectCommands();
	}
}

/*
Gets the command for the right soft key
*/
public final Command2 getRightCommand() {

	return(this.rightCommand);
}

/*
Handles key press events
Returns true if the key was handled
*/
protected boolean keyPressed(int key) {

	// By default no key is handled, so the caller can process it.
	return(false);
}

/*
Handles pointer release events
*/
protected void pointerReleased(int x, int y) {
}

/*
Handles pointer press events
*/
protected void pointerPressed(int x, int y) {
}

/*
Handles pointer drag events
*/
protected void pointerDragged(int x, int y) {
}

/*
Sets the chat window that gets first refusal on the screen's keys
*/
public void setKeyHandler(ChatWindow keyHandler) {

	// set the key handler
	this.keyHandler = keyHandler;
}

/**
 * Returns the laid-out width. CameraScreen uses this value to fit its preview.
 */
public final int getWidth() {
	return(width);
}

/**
 * Returns the laid-out height.
 */
public final int getHeight() {
	return(height);
}

/**
 * Repaints only if the screen is already dirty; setting the title does not mark it dirty.
 */
public void setTitle(String title) {
	
	this.title = title;

	// update screen
	repaintIfDirty();
}

public String getTitle() {
	return(this.title);
}
	
public final void setPaddingX(int padding) {
	this.paddingX = padding;
}
	
public final void setPaddingY(int padding) {
	this.paddingY = padding;
}

/**
 * Always clears scrollable; the argument is not read.
 */
public final void disableScroll(boolean enabled) {
	this.scrollable = false;
}

public final boolean isDirty() {
	return(this.dirty);
}

public final boolean isVisible() {
	return(this.visible);
}

}
