package unnamed;

/** Starts the camera preview on a background thread. */
final class ConnectionThread extends Thread {

    private CameraScreen owner;

    ConnectionThread(CameraScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            CameraScreen.startPreview(owner, CameraScreen.createPlayer(owner));
            CameraScreen.getPlayer(owner).stop();
        } catch (Exception e) {
            e.printStackTrace();
            owner.stop();
            ScreenManager.showError(e.toString());
        }

        if (CameraScreen.getStream(owner) != null) {
            CameraScreen.getStopper(owner).requestStop();
        }
    }
}
