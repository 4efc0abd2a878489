/*
 * Repeats a held key by calling owner.keyPressed. Repeating starts 500 ms after schedule, and the
 * interval shrinks from 100 ms by 3 each time until it reaches 58.
 */
package unnamed;

final class RepeatThread extends Thread {
	private int          keyCode;
	private int          delay;
	private boolean      pending;
	private long         pressTime;
	private ScreenManager owner;

	RepeatThread(ScreenManager owner) {
		this.owner = owner;
	}

	public final synchronized void schedule(int keyCode) {
		// A schedule call made while a key is already pending is ignored, so the first key and its
		// press time are kept.
		if (!pending) {
			pending = true;
			pressTime = System.currentTimeMillis();
			this.keyCode = keyCode;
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
				// With nothing pending, the thread waits until schedule notifies it; cancel only
				// clears the flag.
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
				// A key repeats only once held for 500 ms, so a tap is one press.
				if (pending && System.currentTimeMillis() - pressTime >= 500) {
					owner.keyPressed(keyCode);
					if (delay > 60) delay -= 3;
				}
			}
		} catch (Exception e) {}
	}
}
