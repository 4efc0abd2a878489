/*
 * Shows a fixed list of option rows, rebuilt on each call to show. onEntrySelected maps a row's
 * index straight to an AppController action, so the order of the add calls in show must stay in
 * step with the cases of the switch. The first row connects or disconnects. It first returns to
 * the stack, then does the work on a new thread, with run deciding the direction afresh. Both the
 * last row and the Back soft key return to the screen stack.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

/** The options list opened by the settings command: connection, screens and Back. */
public final class OptionsScreen extends ListScreen implements ActionListener, Runnable {
    private final Command2 backCmd = new Command2(this, LocaleStrings.get("shGUICmdBack"));

    public OptionsScreen(ScreenManager display) {
        super(display);
        setTitle(LocaleStrings.get("optionsTitle"));
        setListener(this);
        setRightCommand(backCmd);
    }

    /** Lists the entries (Connect or Disconnect by the connection state) and shows the list. */
    public final void show() {
        clearItems(false);
        // The label reflects the connection state at the moment the list is shown. run checks the
        // state again when it acts.
        add(Main.isConnected() ? "optDisconnect" : "optConnect");
        add("optAccounts");
        add("optStatus");
        add("optGroupMessage");
        add("optTransfers");
        add("optChats");
        add("optHistory");
        add("optAccount");
        add("optSettings");
        add("shGUICmdBack");
        display.setCurrent(this);
    }

    /**
     * Rows have no icon and use the default enabled state, so every row can be selected.
     */
    private void add(String key) {
        addItem(new IconLabelItem(LocaleStrings.get(key), null), false);
    }

    public final void onEntrySelected(int index) {
        AppController controller = AppController.instance;
        // Case numbers are positions in show. Inserting a row there means renumbering every case
        // below it.
        switch (index) {
            case 0:
                controller.showStack();
                // connecting and disconnecting wait on the network: not on the event thread
                new Thread(this).start();
                break;
            case 1: controller.showAccountList(); break;
            case 2: controller.showStatus(); break;
            case 3: controller.showGroups(controller.contactScreen.getGroups()); break;
            case 4: controller.showTransfers(); break;
            // The stack is shown first, then the chat is opened on top of it.
            case 5: controller.showStack(); controller.showChat(); break;
            case 6: controller.showHistory(); break;
            case 7: controller.showAccount(); break;
            case 8: controller.showSettings(); break;
            // Index 9, the Back row, lands here, along with any index not handled above.
            default: controller.showStack(); break;
        }
    }

    public final void run() {
        // The state is checked again here, not taken from the label, so the action matches the
        // connection as it stands when the thread runs.
        if (Main.isConnected()) {
            Main.instance.disconnect();
        } else {
            Main.connect();
        }
    }

    public final void onCommand(Command2 command) {
        AppController.instance.showStack();
    }
}
