package unnamed;

/** Runs in the background and performs pending repaints after a delay. */
final class IdleTimer extends Thread {

    /** Delay before a pending repaint, in milliseconds. */
    int timeoutMs;

    /** Indicates whether to cancel the pending repaint. */
    private volatile boolean stopFlag;

    /** Screen manager that owns this object. */
    private ScreenManager owner;

    /** Constructor. */
    IdleTimer(ScreenManager owner) {
        this.owner = owner;

        // default delay is 2 seconds
        this.timeoutMs = 2000;
    }

    /** Cancels the pending repaint. */
    public final synchronized void requestStop() {
        stopFlag = true;
    }

    public final void run() {
        while (true) {
            try {

                // wait when there is no pending repaint request
                if (!ScreenManager.isRepaintPending(owner)) {
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch (Exception e) { }
                }

                // schedule a repaint after the specified time interval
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
                    // do repaint
                    ScreenManager.clearRepaintPending(owner, false);
                    owner.repaintIfDirty();
                }

            } catch (Exception e) { }
        }
    }
}
