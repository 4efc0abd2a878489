package unnamed;

/** The settings screen's theme row: selecting it opens a file chooser for a theme pack. */
final class SaveAction extends Label {

    SaveAction(SettingsScreen owner, Widget parent, String text) {
        super(parent, text);
    }

    protected final void onSelect() {
        new SaveFileTask(this, Screen.display).show();
    }
}
