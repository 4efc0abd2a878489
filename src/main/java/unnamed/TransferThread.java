/*
 * Runs one upload on its own thread: it opens the file URL for reading, streams it through
 * Main.sendFile for the chat's contact with the given size, and shows a localized error naming the
 * file when any step throws.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import shm.mobile.shmessenger.Main;

/** Uploads the file chosen in a chat and sends its link to the chat's contact. */
final class TransferThread extends Thread {
    private final TransferTask owner;
    private final String url;
    private final long size;

    TransferThread(TransferTask owner, String url, long size) {
        this.owner = owner;
        this.url = url;
        this.size = size;
    }

    public final void run() {
        InputConnection ic = null;
        InputStream in = null;
        // the file name is the text after the last '/'
        String name = url.substring(url.lastIndexOf('/') + 1);
        try {
            ic = (InputConnection) Connector.open(url, Connector.READ);
            in = ic.openInputStream();
            // The long size is narrowed to int for sendFile.
            Main.sendFile(owner.owner.getItem(), name, in, (int) size);
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(LocaleStrings.format(AppController.sendFileError, new String[]{name}));
        } finally {
            // Each close has its own catch, which also absorbs the case where opening failed and
            // in or ic is still null, so the second close still runs.
            try {
                in.close();
            } catch (Exception ignored) {
            }
            try {
                ic.close();
            } catch (Exception ignored) {
            }
        }
    }
}
