/*
 * Edits the values in Main.settings through a form of check boxes, a connection-type choice, proxy
 * host and port fields and a language choice. The constructor builds the widgets and calls load(),
 * which fills them from the stored values. onCommand either writes them back (Set) or reloads them
 * (any other command), then returns to the screen stack. A changed language is stored only after
 * its pack downloads.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

/** The settings form; Set stores the values into Main.settings, Cancel drops the changes. */
public final class SettingsScreen extends Container implements ActionListener {
    /**
     * flags, flagLabels and boxes are parallel by index; load and onCommand also read boxes[0]
     * (sound) and boxes[5] (fullKeyb) by position, so reordering these arrays changes what those
     * lines touch.
     */
    private static final String[] flags = {"sound", "vibration", "backlight", "confirmExit", "imAvatars", "fullKeyb"};
    private static final String[] flagLabels = {"settingsSound", "settingsVibration", "settingsBacklight",
        "settingsConfirmExit", "settingsAvatars", "settingsFullKeyb"};

    private final Command2 setCmd = new Command2(this, LocaleStrings.get("settingsSet"));
    private final Command2 cancelCmd = new Command2(this, LocaleStrings.get("shGUICmdCancel"));
    private final CheckBox[] boxes = new CheckBox[flags.length];
    private final ChoiceBox connType;
    private final TextField proxyHost;
    private final TextField proxyPort;
    private final ChoiceBox language;

    public SettingsScreen(ScreenManager display) {
        super(display, new LayoutManager());
        setTitle(LocaleStrings.get("settingsTitle"));
        for (int i = 0; i < flags.length; i++) {
            boxes[i] = new CheckBox(this, LocaleStrings.get(flagLabels[i]));
            add(boxes[i]);
        }
        connType = new ChoiceBox(this, LocaleStrings.get("settingsConnType"));
        connType.append(LocaleStrings.get("settingsConnDirect"));
        connType.append(LocaleStrings.get("settingsConnHttp"));
        connType.append(LocaleStrings.get("settingsConnHttps"));
        add(connType);
        proxyHost = new TextField(this, LocaleStrings.get("settingsProxyHost"));
        proxyPort = new TextField(this, LocaleStrings.get("settingsProxyPort"));
        add(proxyHost);
        add(proxyPort);
        // the entries follow Main's language pack order
        language = new ChoiceBox(this, LocaleStrings.get("settingsLanguage"));
        language.append(LocaleStrings.get("settingsLangEN"));
        language.append(LocaleStrings.get("settingsLangRO"));
        add(language);
        add(new SaveAction(this, this, LocaleStrings.get("settingsTheme")));
        addCommand(setCmd);
        setRightCommand(cancelCmd);
        setListener(this);
        load();
    }

    /**
     * Returns the stored value's toString(), or byDefault when the key is absent; the integer
     * settings are parsed from this text, so they must be stored as decimal strings such as "1".
     */
    static String setting(String key, String byDefault) {
        Object value = Main.settings.get(key);
        return value == null ? byDefault : value.toString();
    }

    /** Fills the form from the settings. */
    private void load() {
        for (int i = 0; i < flags.length; i++) {
            // Only the exact string "true" checks a box; an absent or other value leaves it
            // unchecked.
            boxes[i].setChecked(setting(flags[i], "false").equals("true"));
        }
        // full keyboard mode also turns on by itself when a text key is typed
        boxes[5].setChecked(MultiTapInput.fullKeyboard);
        // Absent indices fall back to 0, the first entry of each choice.
        connType.setSelectedIndex(Integer.parseInt(setting("connType", "0")));
        proxyHost.setText(setting("proxyHost", ""));
        proxyPort.setText(setting("proxyPort", ""));
        language.setSelectedIndex(Integer.parseInt(setting("language", "0")));
        focus(boxes[0]);
    }

    public final void onCommand(Command2 command) {
        if (command == setCmd) {
            for (int i = 0; i < flags.length; i++) {
                Main.settings.put(flags[i], boxes[i].isChecked() ? "true" : "false");
            }
            // Sound and full keyboard mode are applied directly here as well as stored.
            ScreenManager.setSoundEnabled(boxes[0].isChecked());
            MultiTapInput.fullKeyboard = boxes[5].isChecked();
            Main.settings.put("proxyHost", proxyHost.getText());
            Main.settings.put("proxyPort", proxyPort.getText());
            Main.instance.setConnectionType(connType.getSelectedIndex());
            int lang = language.getSelectedIndex();
            // Compared with the stored language, not with what the form showed, so picking the
            // current entry again downloads nothing.
            if (lang != Integer.parseInt(setting("language", "0"))) {
                ScreenManager.showNotification(LocaleStrings.get("shGUIMsgWait"));
                try {
                    Main.downloadLanguagePack(lang);
                    // Stored only after the download returns, so a failed download keeps the old
                    // language.
                    Main.settings.put("language", lang + "");
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the choice goes back to the stored language and the method
                    // returns before showStack, leaving the form open under the error; the values
                    // written above stay saved.
                    language.setSelectedIndex(Integer.parseInt(setting("language", "0")));
                    ScreenManager.hideNotification();
                    ScreenManager.showError(LocaleStrings.get("settingsLangError"));
                    return;
                }
                ScreenManager.hideNotification();
            }
        } else {
            // Any command other than Set drops the edits by refilling the form from the settings.
            load();
        }
        AppController.instance.showStack();
    }
}
