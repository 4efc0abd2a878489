package unnamed;

/** Opens a file chooser for saving a file. */
final class SaveAction extends Label {

    SaveAction(SettingsScreen owner, Widget mode, String xml) {
        super(mode, xml);
    }

    protected final void onSelect() {
        SaveFileTask sft = new SaveFileTask(this, Screen.display);
        sft.onShow();
    }
}
