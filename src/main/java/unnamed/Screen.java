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
Left soft key state
*/
protected int leftSoftKey = 2;

/**
Right soft key state
*/
protected int rightSoftKey = 2;

/**
Set to true once layout() has run
*/
protected boolean needsLayout;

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
Reference to the menu associated with the screen
*/
protected ChatWindow menu;

/**
Depth of the screen in the hierarchy
*/
private int depth;

/**
Commands added to this screen
*/
private Vector children = new Vector();

/**
Command handed to the display when it has none set yet
*/
private Command2 commandOwner;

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
Parent widget must be a Screen object
*/
public Screen(Widget parent) {
	
	super();
	this.parent = parent;
	// The parent must be a Screen, or this cast throws ClassCastException. A root screen keeps
	// depth 0 and each child sits one level deeper.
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
		Screen.display.flushChildren();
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
protected void flushChildren() {
	
	// Appends this screen's commands in the order they were added; the display's list is not
	// cleared here.
	for(int i = 0; i < children.size(); i++) {
		Screen.display.leftCommands.addElement(children.elementAt(i));
	}
	// The command owner fills the right slot only when it is empty, so a right command already set
	// keeps its place.
	if(commandOwner != null && Screen.display.rightCommand == null) {
		Screen.display.rightCommand = commandOwner;
	}
}

/*
Updates the display's command bar
*/
public static void refresh() {
	
	Screen.display.flushChildren();
}

/*
Adds a command to the screen's command bar
*/
public final void addCommand(Command2 command) {

	// add the command
	children.addElement(command);

	// update the command bar if we're showing
	if(visible) {
		// Commands added while hidden reach the bar on the next setVisible(true).
		Screen.display.flushChildren();
	}
}

/*
Sets the command owner for the screen
*/
public final void setCommandOwner(Command2 commandOwner) {

	// set the command owner
	this.commandOwner = commandOwner;

	// update the command bar if we're showing
	if(visible) {
		Screen.display.flushChildren();
	}
}

/*
Gets the command owner for the screen
*/
public final Command2 getCommandOwner() {

	return(this.commandOwner);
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
Sets the menu for the screen
*/
public void setMenu(ChatWindow menu) {

	// set the menu
	this.menu = menu;
}

/**
 * Returns the laid-out width. CameraScreen uses this value to fit its preview.
 */
public final int getOriginX() {
	return(width);
}

/**
 * Returns the laid-out height.
 */
public final int getOriginY() {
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
	
public final void setLeftSoftKey(int id) {
	this.leftSoftKey = id;
}
	
public final void setRightSoftKey(int id) {
	this.rightSoftKey = id;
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
