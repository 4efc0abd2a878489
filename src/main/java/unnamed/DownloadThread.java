/*
 * Downloads a URL on its own thread and forwards the stream to Main.sendFile under the URL's last
 * path segment, then sends a subscribe for that name. A failure shows a localized error naming the
 * file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.Main;

final class DownloadThread extends Thread {
    private final String url;
    private final long size;

    DownloadThread(Downloader owner, String url, long size) {
        this.url = url;
        this.size = size;
    }

    public final void run() {
        StreamConnection connection = null;
        DataInputStream input = null;
        String fileName = this.url.substring(this.url.lastIndexOf('/') + 1);

        try {
            connection = (StreamConnection)Connector.open(this.url, Connector.READ);
            input = connection.openDataInputStream();
            // The size is narrowed to int, so a length above Integer.MAX_VALUE would not pass
            // through unchanged.
            Main.sendFile(null, fileName, input, (int)this.size);
            Main.connection.sendSubscribe(fileName);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(LocaleStrings.format(AppController.sendFileError, new String[]{fileName}));
        } finally {
            // If opening failed, input or connection is still null and the close throws, which
            // these catches absorb.
            try {
                input.close();
            } catch (Exception ignored) {
            }

            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }
}
