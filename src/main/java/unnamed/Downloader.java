package unnamed;

final class Downloader extends FileChooserScreen {
    Downloader(Host outer, Widget parent) { super(parent); }

    /**
     * Each chosen file is sent on a new thread, and the chooser does not wait.
     */
    protected final void onFileChosen(String url, long size) {
        new DownloadThread(this, url, size).start();
    }
}
