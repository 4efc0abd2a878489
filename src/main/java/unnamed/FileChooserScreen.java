/*
 * Lets a user pick a file by walking the device file system through a FileConnection, shown as a
 * ListScreen overlay whose rows are root names at depth 0 and directory contents below that. The
 * constructor starts a RootListThread, and the static accessors at the end let code outside the
 * class fill and read entries, entryCount, depth and fileConnection. Selecting a row either
 * reopens the connection on a deeper or shallower directory or, for a file, hands its URL and size
 * to the subclass's onFileChosen and pops the overlay. depth and fileConnection are shared between
 * these steps and outside code without any locking.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public abstract class FileChooserScreen extends ListScreen implements ActionListener {
	// command labels
	private static final String closeLabel = LocaleStrings.get("shGUICmdClose");

	// various info string
	private static final String chooserTitle = LocaleStrings.get("shGUIFileChooserTitle");
	private static final String accessDeniedMsg = LocaleStrings.get("shGUIMsgAccessDenied");
	private FileConnection fileConnection;
	/**
	 * 0 means the root listing; entering a directory adds one and following ".." takes one away,
	 * so at depth 1 the ".." row leads back to the roots instead of reopening a parent.
	 */
	private int depth = 0;
	/**
	 * Root names; only the first entryCount are shown, and the array has ten slots.
	 */
	private String[] entries = new String[10];
	private int entryCount = 0;
	private Command2 closeCommand = new Command2(this, closeLabel);

	public FileChooserScreen(Widget parentWidget)
	{
		super(parentWidget);
		
		// configure screen
		title = chooserTitle;
		// This screen is its own selection and command listener, so list picks arrive in
		// onEntrySelected and the close soft key in onCommand.
		selectionListener = this;
		listener = this;
		setRightCommand(closeCommand);

		// start directory retrieval
		new RootListThread(this).start();
	}

	/**
	 * Called with a file: URL and the size from fileSize() while the file's connection is still
	 * open; the connection is closed and the overlay popped right after it returns.
	 */
	protected abstract void onFileChosen(String uri, long length);

	private void showRootEntries()
	{
		// Clears before adding, so the roots replace whatever directory listing was on screen.
		this.clearItems(true);
		for (int i = 0; i < entryCount; i++) {
			IconLabelItem item = new IconLabelItem(entries[i], Theme.rootIcon);
			this.addItem(item, true);
		}
	}

	private void showDirectoryEntries() throws IOException
	{
		String fileName;
		IconLabelItem item;
		// list() runs before the items are cleared, so if it throws the previous listing stays on
		// screen.
		Enumeration enumeration = fileConnection.list();
		this.clearItems(true);
		// The parent row is always at index 0, which onEntrySelected relies on to tell ".." from a
		// real entry.
		item = new IconLabelItem("..", Theme.parentIcon);
		this.addItem(item, true);
		while (enumeration.hasMoreElements()) {
			fileName = (String) enumeration.nextElement();
			// Names returned by FileConnection.list end in "/" for directories, which picks the
			// folder icon here and the directory branch in onEntrySelected.
			Image image = fileName.endsWith("/") ? Theme.folderIcon : Theme.fileIcon;
			item = new IconLabelItem(fileName, image);
			this.addItem(item, true);
		}
	}

	public final void onEntrySelected(int index) 
	{		
		if (depth == 0) {
			// At the root level the index selects one of entries, and opening it runs on a
			// FileOpenThread rather than on this caller's thread.
			new FileOpenThread(this, index).start();
		}
		else {
			try {

				// the first entry at depth one goes back to the root listing
				if (depth == 1 && index == 0) {
					fileConnection.close();
					showRootEntries();
					depth = 0;
					return;
				}

				// parse directory file name
				String fileName = this.getItem(index).label;
				// a new connection rather than setFileConnection, which MicroEmulator leaves undone
				String dir = "file://" + fileConnection.getPath();
				String next = fileName.equals("..") ? dir : dir + fileConnection.getName() + fileName;
				// The old connection is closed before the open, so if the open fails the field
				// still refers to the closed connection and the catch below reports it.
				fileConnection.close();
				fileConnection = (FileConnection) Connector.open(next, Connector.READ);
				// Index 0 here is ".." at depth 2 or more (depth 1 returned above), so it lowers
				// depth while any other directory row raises it.
				if (fileName.endsWith("/") || fileName.equals("..")) {

					// list a directory, at the depth the connection now has
					if (index != 0) { depth++; }
					else { depth--; }
					showDirectoryEntries();
				}
				else {

					// pass file attributes and close screen
					String url = "file://" + fileConnection.getPath() + fileConnection.getName();
					// The size is read while the connection is still open; the close follows the
					// callback.
					onFileChosen(url, fileConnection.fileSize());
					fileConnection.close();
					Screen.display.popOverlay(this);
				}
			}
			catch (Exception e) {
				// Any failure in closing, opening, listing or reading the size ends here as the
				// access-denied message; depth only changes after a successful open, so a failed
				// open leaves it as it was.
				e.printStackTrace();
				ScreenManager.showError(accessDeniedMsg);
			}
		}
	}

	public final void onCommand(Command2 command)
	{
		if (command.equals(closeCommand)) 
		{
			// null at the root listing
			try { fileConnection.close(); } catch (Exception e) {}
			// Any exception from close is ignored, including one from a connection that is null or
			// already closed, so the overlay is popped either way.
			Screen.display.popOverlay(this);
		}
	}

	public final void show()
	{
		Screen.display.pushOverlay(this);
	}

	public final void dismiss()
	{
		Screen.display.popOverlay(this);
	}

	/**
	 * None of these accessors synchronize with onEntrySelected; they give outside code direct read
	 * and write access to the private listing state.
	 */
	static String[] getEntries(FileChooserScreen chooser) {
		return chooser.entries;
	}

	static int getEntryCount(FileChooserScreen chooser) {
		return chooser.entryCount;
	}

	static void setEntryCount(FileChooserScreen chooser, int value) {
		chooser.entryCount = value;
	}

	static void showRoots(FileChooserScreen chooser) {
		chooser.showRootEntries();
	}

	static String getAccessDeniedMsg() {
		return accessDeniedMsg;
	}

	static void setFileConnection(FileChooserScreen chooser, FileConnection connection) {
		chooser.fileConnection = connection;
	}

	static void showDirectory(FileChooserScreen chooser) throws IOException {
		chooser.showDirectoryEntries();
	}

	static int getDepth(FileChooserScreen chooser) {
		return chooser.depth;
	}

	static void setDepth(FileChooserScreen chooser, int value) {
		chooser.depth = value;
	}
}
