package unnamed;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * The IM accounts screen: one check box per account (its ContactInfo.checkBox). A checked account
 * (enabled == true) is signed in on connect; checking or unchecking while connected signs it in
 * or out. Fire on an account with no id yet, or Edit, opens its LoginScreen.
 */
public final class Alerts extends Container implements ActionListener, ValueListener, Runnable, Services {
    private final Command2 editCmd = new Command2(this, LocaleStrings.get("accountsCmdEdit"));
    private final Command2 backCmd = new Command2(this, LocaleStrings.get("shGUICmdBack"));
    private LoginScreen loginScreen;
    private boolean paused;

    public Alerts(ScreenManager display) {
        super(display, new LayoutManager());
        setTitle(LocaleStrings.get("accountsTitle"));
        // one account per service; the index in the list is the low four bits of the id
        for (int service = 0; service < serviceNames.length; service++) {
            int i = 0;
            while (i < Main.accounts.size() && ((ContactInfo) Main.accounts.elementAt(i)).id >> 4 != service) {
                i++;
            }
            if (i == Main.accounts.size()) {
                ContactInfo account = new ContactInfo();
                account.id = service << 4 | Main.accounts.size();
                Main.accounts.addElement(account);
            }
        }
        for (int i = 0; i < Main.accounts.size(); i++) {
            ContactInfo account = (ContactInfo) Main.accounts.elementAt(i);
            account.checkBox = new CheckBox(this, serviceNames[account.id >> 4]
                + (account.userId.length() > 0 ? " (" + account.userId + ")" : ""));
            account.checkBox.setEnabled(account.userId.length() > 0);
            account.checkBox.setChecked(account.enabled);
            account.checkBox.setValueListener(this);
            add(account.checkBox);
        }
        addCommand(editCmd);
        setRightCommand(backCmd);
        setListener(this);
    }

    /** Unchecks the account so it is not signed in again. */
    public static void clearAccount(int id) {
        ContactInfo account = Main.findAccount(id);
        if (account != null) {
            account.enabled = false;
            if (account.checkBox != null) {
                account.checkBox.setChecked(false);
            }
        }
    }

    /** The account whose box has the focus. */
    private ContactInfo focused() {
        for (int i = 0; i < Main.accounts.size(); i++) {
            ContactInfo account = (ContactInfo) Main.accounts.elementAt(i);
            if (account.checkBox == getFocused()) {
                return account;
            }
        }
        return null;
    }

    private void edit(ContactInfo account) {
        if (loginScreen == null) {
            loginScreen = new LoginScreen(this);
        }
        loginScreen.loadAccount(account);
    }

    protected final boolean keyPressed(int key) {
        ContactInfo account = focused();
        // an account without an id cannot be checked: fire asks for its login
        if (key == -5 && account != null && account.userId.length() == 0) {
            edit(account);
            return true;
        }
        return super.keyPressed(key);
    }

    /** A box was checked or unchecked: the accounts follow their boxes. */
    public final void onValueChanged(int value) {
        boolean changed = false;
        for (int i = 0; i < Main.accounts.size(); i++) {
            ContactInfo account = (ContactInfo) Main.accounts.elementAt(i);
            if (account.checkBox.isChecked() != account.enabled) {
                account.enabled = account.checkBox.isChecked();
                changed = true;
            }
        }
        if (changed && Main.isConnected()) {
            // signing in or out waits on the network: not on the event thread
            new Thread(this).start();
        }
    }

    /** Signs out the unchecked active accounts and signs in the checked inactive ones. */
    public final void run() {
        boolean signIn = false;
        for (int i = 0; i < Main.accounts.size() && Main.isConnected(); i++) {
            ContactInfo account = (ContactInfo) Main.accounts.elementAt(i);
            if (!account.enabled && account.active) {
                Main.disconnectAccount(account.id);
            }
            signIn |= account.enabled && !account.active;
        }
        if (signIn && Main.isConnected()) {
            Main.connect();
        }
    }

    public final void onCommand(Command2 command) {
        if (command == editCmd) {
            ContactInfo account = focused();
            if (account != null) {
                edit(account);
            }
        } else if (command == backCmd) {
            AppController.instance.showStack();
        }
    }

    /** No repaints while the application is hidden. */
    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        repaintIfDirty();
    }

    public final void repaintIfDirty() {
        if (!paused) {
            super.repaintIfDirty();
        }
    }
}
