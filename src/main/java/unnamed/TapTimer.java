package unnamed;

/**
 * Commits MultiTapInput's pending character 700 ms after the last key, and blinks the cursor of
 * the bound text field every 500 ms. restart() shows the cursor at once.
 */
final class TapTimer extends Thread {
	private static final int BLINK = 500;
	private static final int COMMIT = 700;
	private boolean restarted;

	final synchronized void restart() {
		restarted = true;
		notify();
	}

	public final void run() {
		boolean on = false;
		long blinkAt = 0;
		while (true) {
			synchronized (this) {
				if (restarted) {
					restarted = false;
					on = false;
					blinkAt = 0;
				}
			}
			TextField field = MultiTapInput.textField;
			long now = System.currentTimeMillis();
			// 0 waits for the next restart
			long wait = 0;
			if (field != null) {
				long commitAt = MultiTapInput.lastKeyTime + COMMIT;
				// under MultiTapInput's lock, so a tap cannot land between the test and the commit
				synchronized (MultiTapInput.class) {
					if (field.composingChar != 0 && now >= commitAt) {
						field.commitChar();
						on = false;
						blinkAt = 0;
					}
				}
				if (now >= blinkAt) {
					on = !on;
					field.setCursorVisible(on);
					blinkAt = now + BLINK;
				}
				wait = blinkAt - now;
				if (field.composingChar != 0 && commitAt > now && commitAt - now < wait) {
					wait = commitAt - now;
				}
			}
			synchronized (this) {
				if (!restarted) {
					try {
						wait(wait);
					} catch (InterruptedException e) { }
				}
			}
		}
	}
}
