package unnamed;

/** Runs in the background and hides the status text a delay after it is shown. */
final class IdleTimer extends Thread {

    /** Delay before the status text is hidden, in milliseconds. */
    int timeoutMs;

    /** Indicates whether to start the delay over. */
    private volatile boolean stopFlag;

    /** Screen manager that owns this object. */
    private ScreenManager owner;

    /** Constructor. */
    IdleTimer(ScreenManager owner) {
        this.owner = owner;

        // default delay is 2 seconds
        this.timeoutMs = 2000;
    }

    /** Starts the delay over, so a new status text gets its full time. */
    public final synchronized void restart() {
        stopFlag = true;
    }

    public final void run() {
        while (true) {
            try {

                // wait while no status text is shown
                if (!ScreenManager.isStatusShown(owner)) {
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch (Exception e) { }
                }

                // hide it after the specified time interval
                int timeout = this.timeoutMs;
                long now = System.currentTimeMillis();

                while (System.currentTimeMillis() - now < timeout) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) { }
                    if (stopFlag)
                        break;
                }

                if (stopFlag) {
                    stopFlag = false;

                } else {
                    // hide the status text and repaint
                    ScreenManager.clearStatusShown(owner, false);
                    owner.repaintIfDirty();
                }

            } catch (Exception e) { }
        }
    }
}
