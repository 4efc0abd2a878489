package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ListEntry;
import shm.mobile.shmessenger.Main;

public final class GroupMessageForm extends Container implements ActionListener {

    private final Command2 sendCmd;
    private final Command2 cancelCmd;
    private TextField messageField;
    private RichTextPanel groupList;
    private int[] groupIds;

    public GroupMessageForm(Widget owner) {
        super(owner, new LayoutManager());
        sendCmd = new Command2(this, LocaleStrings.get("imCmdSend"));
        cancelCmd = new Command2(this, LocaleStrings.get("shGUICmdCancel"));

        setTitle(LocaleStrings.get("grpMsgTitle"));
        messageField = new TextField(this, LocaleStrings.get("grpMsgMessage"), true);
        groupList = new RichTextPanel(this);
        groupList.setText(LocaleStrings.get("grpMsgGroups"));
        groupList.disableScroll(false);

        add((Screen) messageField);
        add(groupList);

        addCommand(sendCmd);
        addCommand(cancelCmd);
        setRightCommand(cancelCmd);
        setListener(this);
    }

    public final void setGroups(Vector groups) {
        for (int i = getSize() - 1; i > 1; i--) {
            removeAt(i);
        }

        groupIds = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            ListEntry entry = (ListEntry) groups.elementAt(i);
            add(new CheckBox(this, entry.label2));
            groupIds[i] = entry.count;
        }
    }

    /**
     * Called when a menu command is selected.
     */
    public final void onCommand(Command2 command) {
        if (command.equals(sendCmd)) {
            if (!messageField.getText().equals("")) {
                Vector labels = this.getChildren();

                for (int i = 2; i < labels.size(); i++) {
                    CheckBox cb = (CheckBox) labels.elementAt(i);

                    if (cb.isChecked()) {
                        Main.connection.sendReversePair(groupIds[i - 2], messageField.getText(), cb.getLabel());
                    }
                }
            }
            AppController.instance.showStack();
        } else if (command.equals(cancelCmd)) {
            AppController.instance.showStack();
        }
    }
}
