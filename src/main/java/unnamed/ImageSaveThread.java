package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class ImageSaveThread extends Thread {
    private final byte[] data;

    ImageSaveThread(ImageReceiver self, byte[] d) {
        data = d;
    }

    /**
     * The file is named from the current time in milliseconds.
     */
    public final void run() {
        String imageName = System.currentTimeMillis() + ".jpg";
        try {
            Main.instance.sendFile((String)null, imageName, data);
            Main.session.sendSubscribe(imageName);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(LocaleStrings.get(AppController.SAVE_ERROR, new String[]{imageName}));
        }
    }
}
