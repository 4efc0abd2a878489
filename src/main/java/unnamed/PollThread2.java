package unnamed;

/**
 * Background thread that calls
 * {@link SocketTransport#readFrame} in a tight loop.
 */
final class PollThread2 extends Thread {
	private boolean stopRequested;
	private SocketTransport owner;

	PollThread2(SocketTransport owner) {
		this.owner = owner;
		stopRequested = false;
	}

	/** Signals the loop to exit after the current {@code readFrame()} returns. */
	public final void requestStop() { stopRequested = true; }

	public final void run() {
		try {
			while (!stopRequested) SocketTransport.readFrame(owner);
		} catch (Exception e) {
			// Any exception ends the loop. Teardown and telling the listener happen only while
			// still connected.
			if (owner.connected) {
				SocketTransport.teardown(owner);
				if (SocketTransport.getListener(owner) != null) SocketTransport.getListener(owner).onDisconnected();
			}
		}
	}
}
