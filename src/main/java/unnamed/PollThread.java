/*
 * Sends a heartbeat on the owner transport on a timer until stopPolling is called: every 10
 * seconds for a tunnel, every 120 seconds otherwise.
 */
package unnamed;

final class PollThread extends Thread {
	private boolean stopped;
	private SocketTransport owner;

	PollThread(SocketTransport owner) {
		super();
		this.owner = owner;
		this.stopped = false;
	}

	public final void stopPolling() {
		this.stopped = true;

		// interrupt
		synchronized(this) {
			// Wakes the thread from its timed wait so it sees stopped and exits without another
			// heartbeat.
			this.notifyAll();
		}
	}

	public final void run() {
		while(!this.stopped) {
			if(!this.stopped) {
				synchronized(this) {
					try {
						if(SocketTransport.isTunnel(this.owner)) {
							this.wait(10000L);
						} else {
							this.wait(120000L);
						}
					} catch(Exception e) {}
				}
				if(this.stopped) {
					break;
				}

				try {
					SocketTransport.sendHeartbeat(this.owner, 240, null);
				} catch(Exception e) {
					// On failure, the listener is told and the transport torn down, but only if it
					// is still connected.
					ScreenManager.showError(e.toString());
					if(owner.connected) {
						SocketTransport.getListener(this.owner).onDisconnected();
						SocketTransport.teardown(this.owner);
					}
				}
			}
		}
	}
}
