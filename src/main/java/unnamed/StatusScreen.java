/*
 * Lets the user pick a presence status and send it over the connection. At first the form shows
 * only the status choice. Choosing the custom entry, index 6, adds a text field and a busy-icon
 * checkbox, and choosing another entry removes them. On Set, the selected index is turned into a
 * status flag, or the typed text for the custom entry, and sent with the checkbox state. The
 * custom text is saved in settings. Set and Cancel both return to the screen stack.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class StatusScreen extends Container implements ValueListener, ActionListener {
    private final Command2 setCommand = new Command2(this, LocaleStrings.get("settingsSet"));
    private final Command2 cancelCommand = new Command2(this, LocaleStrings.get("shGUICmdCancel"));

    private ChoiceBox statusCombo;
    private TextField customStatus;
    private CheckBox busyIcon;

    public StatusScreen(ScreenManager screenManager) {
        super(screenManager, new LayoutManager());
        this.setTitle(LocaleStrings.get("statusTitle"));
        this.setListener(this);
        this.addCommand(this.setCommand);
        this.setRightCommand(this.cancelCommand);
        this.statusCombo = new ChoiceBox(this, LocaleStrings.get("statusComboCaption"));
        this.statusCombo.append(LocaleStrings.get("statusAvailable"));
        this.statusCombo.append(LocaleStrings.get("statusBusy"));
        this.statusCombo.append(LocaleStrings.get("statusSteppedOut"));
        this.statusCombo.append(LocaleStrings.get("statusBeRightBack"));
        this.statusCombo.append(LocaleStrings.get("statusNotAtDesk"));
        this.statusCombo.append(LocaleStrings.get("statusOnThePhone"));
        this.statusCombo.append(LocaleStrings.get("statusComboCustom"));
        this.statusCombo.append(LocaleStrings.get("statusComboInvisible"));
        this.statusCombo.setValueListener(this);
        // The last saved custom text fills this field. The field and the checkbox are built now
        // but added to the form only when the custom entry is chosen.
        this.customStatus = new TextField(this, LocaleStrings.get("statusCustomCaption"), true);
        String custom;
        if ((custom = (String) Main.settings.get("customStatus")) != null) {
            this.customStatus.setText(custom);
        }

        this.busyIcon = new CheckBox(this, LocaleStrings.get("statusCbBusyIcon"));
        this.add(this.statusCombo);
    }

    public final void onCommand(Command2 cmd) {
        // Cancel falls through to showStack without sending. A command that is neither Cancel nor
        // Set returns without leaving the screen.
        if (!cmd.equals(this.cancelCommand)) {
            if (!cmd.equals(this.setCommand)) {
                return;
            }
            if (Main.connection != null) {
                String flagName = null;
                // The indexes follow the order of the append calls in the constructor, so adding
                // or reordering entries there must change this switch as well.
                switch (this.statusCombo.getSelectedIndex()) {
                    case 0:
                        flagName = "AVAILABLE";
                        break;
                    case 1:
                        flagName = "BUSY";
                        break;
                    case 2:
                        flagName = "STEPPEDOUT";
                        break;
                    case 3:
                        flagName = "BRB";
                        break;
                    case 4:
                        flagName = "NOTATDESK";
                        break;
                    case 5:
                        flagName = "ONPHONE";
                        break;
                    case 6:
                        // For the custom entry, the typed text itself is sent in place of a fixed
                        // flag name.
                        flagName = this.customStatus.getText();
                        break;
                    case 7:
                        flagName = "INVISIBLE";
                }

                // The checkbox state is sent for every status, even though the checkbox is visible
                // only in custom mode.
                Main.connection.sendStatus(flagName, this.busyIcon.isChecked());
            }

            // The custom text is saved even when there is no connection and nothing was sent.
            if (this.customStatus.getText() != null) {
                Main.settings.put("customStatus", this.customStatus.getText());
            }

        }
        AppController.instance.showStack();
    }

    public final void onValueChanged(int value) {
        if (value == 6) {
            // Adds the two fields only while the form holds just the combo, so selecting the
            // custom entry again does not add them twice.
            if (this.getSize() == 1) {
                this.add(this.customStatus);
                this.add(this.busyIcon);
            }
        } else if (this.getSize() > 1) {
            // Removes index 2 before index 1, because removing 1 first would shift the checkbox
            // down to index 1.
            this.removeAt(2);
            this.removeAt(1);
        }
    }
}
