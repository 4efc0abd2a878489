/*
 * Form for sending one message to several groups: a message field and caption come first, then one
 * check box per group, with account ids held in a parallel array. Send posts the text to each
 * checked group, and both commands return to the screen stack.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ListEntry;
import shm.mobile.shmessenger.Main;

public final class GroupMessageForm extends Container implements ActionListener {

    private final Command2 sendCmd;
    private final Command2 cancelCmd;
    private TextField messageField;
    private RichTextPanel groupsCaption;
    private int[] accountIds;

    public GroupMessageForm(Widget owner) {
        super(owner, new LayoutManager());
        sendCmd = new Command2(this, LocaleStrings.get("imCmdSend"));
        cancelCmd = new Command2(this, LocaleStrings.get("shGUICmdCancel"));

        setTitle(LocaleStrings.get("grpMsgTitle"));
        messageField = new TextField(this, LocaleStrings.get("grpMsgMessage"), true);
        groupsCaption = new RichTextPanel(this);
        groupsCaption.setText(LocaleStrings.get("grpMsgGroups"));
        groupsCaption.disableScroll(false);

        add(messageField);
        add(groupsCaption);

        addCommand(sendCmd);
        addCommand(cancelCmd);
        setRightCommand(cancelCmd);
        setListener(this);
    }

    public final void setGroups(Vector groups) {
        // Keeps the first two children (field and caption) and drops check boxes left from an
        // earlier call.
        for (int i = getSize() - 1; i > 1; i--) {
            removeAt(i);
        }

        // Entry i of accountIds belongs to child i + 2.
        accountIds = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            ListEntry entry = (ListEntry) groups.elementAt(i);
            add(new CheckBox(this, entry.groupName));
            accountIds[i] = entry.accountId;
        }
    }

    /**
     * Called when a menu command is selected.
     */
    public final void onCommand(Command2 command) {
        if (command.equals(sendCmd)) {
            // An empty message sends nothing but still closes the form.
            if (!messageField.getText().equals("")) {
                Vector children = this.getChildren();

                // Starts at 2 to skip the field and caption, so child 3 uses accountIds[1].
                for (int i = 2; i < children.size(); i++) {
                    CheckBox box = (CheckBox) children.elementAt(i);

                    if (box.isChecked()) {
                        Main.connection.sendToGroup(accountIds[i - 2], messageField.getText(), box.getLabel());
                    }
                }
            }
            AppController.instance.showStack();
        } else if (command.equals(cancelCmd)) {
            AppController.instance.showStack();
        }
    }
}
