/*
 * Lists the history of each chat window open on the screen stack as one copyable text field,
 * titled with the chat's title. Each call to show discards the old fields and builds new ones, so
 * the screen reflects the stack as it is at that moment. The Back command returns to the stack.
 */
package unnamed;

/** The conversations of the open chats, one copyable field per chat. */
public final class HistoryScreen extends Container implements ActionListener {
    private final Command2 backCmd = new Command2(this, LocaleStrings.get("shGUICmdBack"));

    public HistoryScreen(ScreenManager display) {
        super(display, new LayoutManager());
        setTitle(LocaleStrings.get("historyTitle"));
        addCommand(backCmd);
        setListener(this);
    }

    /** Rebuilds the fields from the chats now open on the stack. */
    public final void show() {
        // Removes from the last index down to zero, so the lower indices are still in place when
        // they are reached.
        for (int i = getSize() - 1; i >= 0; i--) {
            removeAt(i);
        }
        ScreenStack stack = AppController.instance.screenStack;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.getWidget(i) instanceof ChatWindow) {
                ChatWindow chat = (ChatWindow) stack.getWidget(i);
                // The field is given the chat's position on the stack, not its count among the
                // chats.
                CopyableTextField field = new CopyableTextField(this, chat.getTitle(), i);
                field.append(chat.history.toString(), Theme.textColor);
                add(field);
            }
        }
        // Focuses the first field only when at least one chat was found.
        if (getSize() > 0) {
            focus((Screen) getChildren().elementAt(0));
        }
    }

    public final void onCommand(Command2 command) {
        AppController.instance.showStack();
    }
}
