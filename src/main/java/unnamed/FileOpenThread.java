/*
 * Opens the chosen entry read-only on a background thread, lists it as the chooser's current
 * directory, and counts one level deeper.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Opens the selected entry on a background thread. */
final class FileOpenThread extends Thread {

    private FileChooserScreen owner;
    private final int index;

    FileOpenThread(FileChooserScreen owner, final int index) {
        this.owner = owner;
        this.index = index;
    }

    public final void run() {
        try {
            FileChooserScreen.setFileConnection(owner, (FileConnection) Connector.open("file:///" + owner.getItem(index).label, Connector.READ));
            FileChooserScreen.showDirectory(owner);
            // Depth rises only after the listing succeeds; any failure skips it and shows the
            // access-denied message.
            FileChooserScreen.setDepth(owner, FileChooserScreen.getDepth(owner) + 1);
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(FileChooserScreen.getAccessDeniedMsg());
        }
    }
}
