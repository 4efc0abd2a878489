package unnamed;

final class ImageReceiver implements DataCallback {
    ImageReceiver(Host outer) { super(); }

    /**
     * Each buffer is sent on its own thread so this callback returns at once.
     */
    public final void onData(byte[] data) {
        new ImageSaveThread(this, data).start();
    }
}
