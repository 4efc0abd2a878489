package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ImageItem;

/**
 * Lists the open chats of the stack, rebuilt each time it is shown; chats with unread lines are in
 * the accent colour. Fire shows the chat.
 */
public final class ChatListScreen extends ListScreen implements ActionListener {
	private final Command2 contactsCommand = new Command2(this, LocaleStrings.get("imCmdContacts"));
	private ScreenStack stack;
	private Vector chats = new Vector();

	public ChatListScreen(ScreenStack stack) {
		super(stack);
		this.stack = stack;
		this.title = LocaleStrings.get("chatsTitle");
		setRightCommand(contactsCommand);
		setListener(this);
	}

	protected final void setVisible(boolean visible) {
		if(visible) {
			clearItems(false);
			chats.removeAllElements();
			for(int i = 0; i < stack.size(); i++) {
				if(stack.getWidget(i) instanceof ChatWindow) {
					ChatWindow chat = (ChatWindow)stack.getWidget(i);
					ImageItem contact = chat.getItem();
					IconLabelItem item = new IconLabelItem(contact.label, contact.icon);
					if(stack.isHighlighted(chat)) {
						item.color = Theme.accentColor;
					}
					chats.addElement(chat);
					addItem(item, false);
				}
			}
		}
		super.setVisible(visible);
	}

	public final void onEntrySelected(int index) {
		stack.show((Screen)chats.elementAt(index));
	}

	public final void onCommand(Command2 command) {
		AppController.instance.showContacts();
	}
}
