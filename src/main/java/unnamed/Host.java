/*
 * Lists the uploads in progress as Transfer rows. add creates a Transfer, links it back to this
 * screen through its host field and appends it as a row. remove clears that link and repaints only
 * when the row was listed. Each command is handled in onCommand: Cancel hands the selected
 * transfer to the connection, Send file opens a Downloader, Send photo starts the camera with an
 * ImageReceiver, and Back returns to the screen stack.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

/** The transfers screen: uploads in progress, with Cancel, Send file and Send photo. */
public final class Host extends ListScreen implements ActionListener {
    private final Command2 cancelCmd = new Command2(this, LocaleStrings.get("shGUICmdCancel"));
    private final Command2 sendFileCmd = new Command2(this, LocaleStrings.get("imCmdSendFile"));
    private final Command2 sendPhotoCmd = new Command2(this, LocaleStrings.get("transfersCmdSendPhoto"));
    private final Command2 backCmd = new Command2(this, LocaleStrings.get("shGUICmdBack"));

    public Host(ScreenManager display) {
        super(display);
        setTitle(LocaleStrings.get("transfersTitle"));
        setListener(this);
        addCommand(cancelCmd);
        // Send file and Send photo are offered only when the platform flags report the matching
        // support.
        if (Main.fileApiSupported) {
            addCommand(sendFileCmd);
        }
        if (Main.videoSnapshotSupported) {
            addCommand(sendPhotoCmd);
        }
        setRightCommand(backCmd);
    }

    public final Transfer add(String fileName, int length) {
        Transfer t = new Transfer(fileName, length);
        t.host = this;
        // Through ListScreen.addItem, the new row becomes the selection when nothing was selected
        // before.
        addItem(t, true);
        return t;
    }

    public final void remove(Transfer t) {
        // The link is cleared even when the transfer was not listed.
        t.host = null;
        if (removeItem(t)) {
            repaint();
        }
    }

    public final void onCommand(Command2 command) {
        if (command == cancelCmd) {
            Transfer t = selectedTransfer();
            // Cancel does nothing when no row is selected or when there is no connection.
            if (t != null && Main.connection != null) {
                Main.connection.cancelTransfer(t);
            }
        } else if (command == sendFileCmd) {
            new Downloader(this, display).show();
        } else if (command == sendPhotoCmd) {
            new CameraScreen(title).start(new ImageReceiver(this));
        } else if (command == backCmd) {
            AppController.instance.showStack();
        }
    }

    private Transfer selectedTransfer() {
        // The selection is read under the list's lock because ListScreen changes items and
        // selectedIndex under it. The bounds check returns null for -1, which means no selection.
        synchronized (lock) {
            int i = selectedIndex;
            return i >= 0 && i < items.size() ? (Transfer) items.elementAt(i) : null;
        }
    }
}
