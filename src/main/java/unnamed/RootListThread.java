/*
 * Loads file system roots into the owner's entry array on a background thread, then shows them. On
 * failure the chooser is dismissed and an access-denied error is shown.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/** Loads the file browser's root entries on a background thread. */
final class RootListThread extends Thread {

    private FileChooserScreen owner;

    RootListThread(FileChooserScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Enumeration enumeration = FileSystemRegistry.listRoots();
            while (enumeration.hasMoreElements()) {
                // The count is raised before the root is stored at the old count, so the array
                // needs room for every root.
                String[] entries = FileChooserScreen.getEntries(owner);
                int count = FileChooserScreen.getEntryCount(owner);
                FileChooserScreen.setEntryCount(owner, count + 1);
                entries[count] = (String) enumeration.nextElement();
            }
            FileChooserScreen.showRoots(owner);
        } catch (Exception e) {
            e.printStackTrace();
            owner.dismiss();
            ScreenManager.showError(FileChooserScreen.getAccessDeniedMsg());
        }
    }
}
