package unnamed;

/**
 * Runs one command on its own thread while the Dispatcher's thread is still busy with another
 * (one waiting for a YesNoAlert, say).
 */
final class DispatchWorker extends Thread {
    private Command2 command;

    DispatchWorker(Dispatcher dispatcher, Command2 command) {
        this.command = command;
    }

    public final void run() {
        try {
            command.getOwner().dispatchCommand(command);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
