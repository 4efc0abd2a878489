package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import shm.mobile.shmessenger.Main;

/** Uploads data held in memory as byte[] chunks, as one file, on its own thread. */
public final class FileSender implements Runnable {
    private byte[] data;
    private String fileName;

    public FileSender(ScreenManager display) {
    }

    public final void sendFile(Vector chunks, String fileName, int length) {
        data = new byte[length];
        int offset = 0;
        for (int i = 0; i < chunks.size() && offset < length; i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            int n = Math.min(chunk.length, length - offset);
            System.arraycopy(chunk, 0, data, offset, n);
            offset += n;
        }
        this.fileName = fileName;
        new Thread(this).start();
    }

    public final void run() {
        try {
            // Main.sendFile lists the upload and shows the transfers
            Main.sendFile(null, fileName, new ByteArrayInputStream(data), data.length);
        } catch (Exception e) {
            // an interrupted upload (a cancel) is not an error
            e.printStackTrace();
            if (!(e instanceof InterruptedIOException)) {
                ScreenManager.showError(LocaleStrings.format(AppController.sendFileError, new String[]{fileName}));
            }
        }
        data = null;
    }
}
