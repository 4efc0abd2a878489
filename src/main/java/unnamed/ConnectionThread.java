/*
 * Captures a camera snapshot off the calling thread: the bytes are stored on the owning
 * CameraScreen, its player is stopped, and the capture form then shows the image for review.
 */
package unnamed;

/** Takes a snapshot on a background thread and shows it for review. */
final class ConnectionThread extends Thread {

    private CameraScreen owner;

    ConnectionThread(CameraScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            CameraScreen.setImageData(owner, CameraScreen.takeSnapshot(owner));
            CameraScreen.getPlayer(owner).stop();
        } catch (Exception e) {
            e.printStackTrace();
            owner.stop();
            ScreenManager.showError(e.toString());
        }

        // Reached after a failure too, so the review form opens only when image data is set.
        if (CameraScreen.getImageData(owner) != null) {
            CameraScreen.getCaptureForm(owner).showSnapshot();
        }
    }
}
