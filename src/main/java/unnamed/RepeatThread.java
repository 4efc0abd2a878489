package unnamed;

final class RepeatThread extends Thread {
	private int          value;
	private int          delay;
	private boolean      pending;
	private ScreenManager owner;

	RepeatThread(ScreenManager owner) {
		this.owner = owner;
	}

	/**
	 * Ignored while a repeat is pending, so the first value and delay are kept.
	 */
	public final synchronized void schedule(int value) {
		if (!pending) {
			pending = true;
			this.value = value;
			delay = 100;
			synchronized (this) { notify(); }
		}
	}

	public final synchronized void cancel() {
		pending = false;
	}

	public final void run() {
		try {
			while (true) {
				if (!pending) {
					synchronized (this) {
						pending = false;
						this.wait();
					}
				} else {
					synchronized (this) {
						this.wait(delay);
					}
				}
				if (pending) owner.keyPressed(value);
				// Each repeat shortens the wait by 3 ms, from 100 until it drops to 58.
				if (delay > 60) delay -= 3;
			}
		} catch (Exception e) {}
	}
}
