/*
 * Edits a user name and password kept in the settings under proxyUsername and proxyPassword.
 * show() loads the stored values into the two fields. The set command writes the fields back to
 * Main.settings. Either command then returns to the screen stack through AppController.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

/** The messaging service login: user name and password, kept in the settings. */
public final class AccountScreen extends Container implements ActionListener {
    private final Command2 setCmd = new Command2(this, LocaleStrings.get("settingsSet"));
    private final Command2 cancelCmd = new Command2(this, LocaleStrings.get("shGUICmdCancel"));
    private final TextField userField;
    private final PasswordField passwordField;

    public AccountScreen(ScreenManager display) {
        super(display, new LayoutManager());
        setTitle(LocaleStrings.get("accountTitle"));
        userField = new TextField(this, LocaleStrings.get("accountUsername"));
        passwordField = new PasswordField(this, LocaleStrings.get("accountPassword"));
        add(userField);
        add(passwordField);
        addCommand(setCmd);
        setRightCommand(cancelCmd);
        setListener(this);
    }

    /** Fills the fields from the settings. */
    public final void show() {
        userField.setText(SettingsScreen.setting("proxyUsername", ""));
        passwordField.setText(SettingsScreen.setting("proxyPassword", ""));
        focus(userField);
    }

    public final void onCommand(Command2 command) {
        // Cancel skips the write, so anything typed since show() is dropped.
        if (command == setCmd) {
            Main.settings.put("proxyUsername", userField.getText());
            Main.settings.put("proxyPassword", passwordField.getText());
        }
        // Reached for both commands, so the screen always closes after one choice.
        AppController.instance.showStack();
    }
}
