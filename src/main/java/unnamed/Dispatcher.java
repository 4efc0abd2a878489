package unnamed;

final class Dispatcher extends Thread {
    private Command2 command;
    private boolean busy;

    public Dispatcher() {
        super();
        // The thread starts as soon as the dispatcher is built.
        start();
    }

    public final void dispatch(Command2 cmd) {
        if (busy) {
            // While a command is running, a new one gets its own worker thread instead of waiting.
            new DispatchWorker(this, cmd).start();
        } else {
            command = cmd;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                busy = false;
                try {
                    wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Set under the lock before running, so dispatch() sees the thread as busy.
                busy = true;
            }
            try {
                command.getOwner().dispatchCommand(command);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
