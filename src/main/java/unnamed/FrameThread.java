/*
 * Advances the shared theme animation about every 150 ms and redraws the owner while the animator
 * runs, then clears its thread.
 */
package unnamed;

final class FrameThread extends Thread {
    private Animator owner;
    FrameThread(Animator owner) { this.owner = owner; }

    public final void run() {
        while (Animator.isRunning(owner)) {
            try { Thread.sleep(150); } catch (Exception ex) {}
            Theme.animation.nextFrame();
            owner.redraw();
        }
        Animator.setThread(owner, null);
    }
}
