/*
 * File chooser that starts a TransferThread with the chosen file's URL and size.
 */
package unnamed;

/** Sends a chosen file. */
final class TransferTask extends FileChooserScreen {

    final ChatWindow owner;

    TransferTask(ChatWindow owner, Widget parent) {
        super(parent);
        this.owner = owner;
    }

    /**
     * The transfer runs on its own thread, off the caller.
     */
    protected final void onFileChosen(String url, long fileSize) {
        new TransferThread(this, url, fileSize).start();
    }
}
