/*
 * Animates a ProgressBar toward zero. The value is scaled by 100 and cut by 10/12 every 70 ms. For
 * example, n = 3 goes 300, 250, 208, which shows 3, 2, 2. The thread waits while the value is
 * zero.
 */
package unnamed;

final class ProgressThread extends Thread {
	private ProgressBar target;
	private int         value;

	public final synchronized void setProgress(ProgressBar bar, int n) {
		target = bar;
		value  = n * 100;
		this.notifyAll();
	}

	public final void run() {
		while (true) {
			synchronized (this) {
				// Once integer decay reaches 0 the thread sleeps until setProgress notifies it.
				if (value < 1 && value > -1) {
					try { this.wait(); } catch (Exception e) {}
				}
			}
			target.setValue(value / 100);
			synchronized (this) {
				value = (value * 10) / 12;
			}
			try { sleep(70L); } catch (Exception e) {}
		}
	}
}
