package unnamed;

final class Dispatcher extends Thread {
    private Command2 command;
    private boolean busy;

    public Dispatcher() {
        super();
        // The thread starts as soon as the dispatcher is built.
        start();
    }

    public final synchronized void dispatch(Command2 cmd) {
        if (busy) {
            // While a command is running, a new one gets its own worker thread instead of waiting.
            new DispatchWorker(this, cmd).start();
        } else {
            command = cmd;
            // Busy from here on, so a second command before the thread wakes gets a worker.
            busy = true;
            notifyAll();
        }
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                try {
                    // a command dispatched before the wait is already set and busy
                    while (!busy) wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                command.getOwner().dispatchCommand(command);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            synchronized (this) {
                busy = false;
            }
        }
    }
}
