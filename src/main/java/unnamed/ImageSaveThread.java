/*
 * Sends one image buffer as a file named after the current time, then subscribes to it. Any
 * failure except an interrupt shows a localized error.
 */
package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class ImageSaveThread extends Thread {
    private final byte[] data;

    ImageSaveThread(ImageReceiver owner, byte[] data) {
        this.data = data;
    }

    public final void run() {
        // A clock value of 1700 gives "1700.jpg". Two images saved in the same millisecond would
        // get the same name.
        String imageName = System.currentTimeMillis() + ".jpg";
        try {
            Main.instance.sendFile(null, imageName, data);
            Main.connection.sendSubscribe(imageName);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(LocaleStrings.format(AppController.sendFileError, new String[]{imageName}));
        }
    }
}
