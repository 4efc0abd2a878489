package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;

final class DownloadThread extends Thread {
    private final String url;
    private final long size;

    DownloadThread(Downloader self, String u, long s) {
        url = u;
        size = s;
    }

    public final void run() {
        StreamConnection sc = null;
        DataInputStream dis = null;
        // The file name is the text after the last '/', or the whole URL if there is none.
        String sourcePath = this.url.substring(this.url.lastIndexOf('/') + 1);

        try {
            sc = (StreamConnection)Connector.open(this.url, 1);
            dis = ((InputConnection)sc).openDataInputStream();
            // The size is narrowed to int, so sizes above 2^31 - 1 wrap.
            Main.sendFile((ImageItem)null, sourcePath, (DataInputStream)dis, (int)this.size);
            Main.connection.sendSubscribe(sourcePath);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(LocaleStrings.format(AppController.sendFileError, new String[]{sourcePath}));
        } finally {
            // If opening failed, dis or sc is still null and the close throws, which these catches
            // absorb.
            try {
                dis.close();
            } catch (Exception ignored) {
            }

            try {
                sc.close();
            } catch (Exception ignored) {
            }
        }
    }
}
