package unnamed;

/**
 * A screen that shows Theme.animation; while it runs, a FrameThread steps the frames and redraws
 * it.
 */
public abstract class Animator extends Screen {
	private boolean running;
	private FrameThread thread;

	protected Animator(Widget parent) {
		super(parent);
	}

	static boolean isRunning(Animator animator) {
		return animator.running;
	}

	/** The FrameThread ends with null; one is started again if the animation restarted meanwhile. */
	static void setThread(Animator animator, FrameThread thread) {
		synchronized (animator) {
			animator.thread = thread;
			if (thread == null && animator.running) {
				animator.start();
			}
		}
	}

	protected final synchronized void start() {
		running = true;
		if (thread == null) {
			thread = new FrameThread(this);
			thread.start();
		}
	}

	protected final synchronized void stop() {
		running = false;
	}

	/** Repaints the screen with the next frame, unless another screen covers it. */
	protected void redraw() {
		if (visible) repaintIfDirty();
	}
}
