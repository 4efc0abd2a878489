package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.ListEntry;
import shm.mobile.shmessenger.Main;

/**
 * The contact list: each group (ListEntry: groupName, accountId) is followed by its contacts
 * (ImageItem: id account id, userId, label shown name, presence 0 online, 1 offline, 2 busy).
 * Fire on a contact opens its chat.
 */
public final class ContactListScreen extends ListScreen implements ActionListener {
	private final Command2 addCommand = new Command2(this, LocaleStrings.get("clCmdAddContact"));
	private final Command2 chatsCommand = new Command2(this, LocaleStrings.get("clCmdChats"));
	private AppController controller;
	private ScreenStack stack;
	private boolean paused;

	public ContactListScreen(AppController controller, ScreenStack stack) {
		super(stack);
		this.controller = controller;
		this.stack = stack;
		this.title = LocaleStrings.get("clTitle");
		addCommand(addCommand);
		addCommand(chatsCommand);
		setListener(this);
	}

	/** Returns the index of the account's group of that name, adding the group if needed. */
	public final int addGroup(int accountId, String name) {
		int index;
		synchronized(lock) {
			for(int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if(o instanceof ListEntry && ((ListEntry)o).accountId == accountId && ((ListEntry)o).groupName.equals(name)) {
					return(i);
				}
			}
			ListEntry group = new ListEntry(name);
			group.accountId = accountId;
			addItem(group, false);
			index = items.size() - 1;
		}
		repaint();
		return(index);
	}

	/**
	 * Adds the contact at the end of the group, replacing an entry of the same user; select moves
	 * the selection to it.
	 */
	public final void addContact(int accountId, int groupIndex, String userId, String name, int presence, boolean select) {
		synchronized(lock) {
			ImageItem old = lookup(accountId, userId);
			if(old != null) {
				if(items.indexOf(old) < groupIndex) {
					groupIndex--;
				}
				removeContact(old, false);
			}
			ImageItem item = new ImageItem(accountId, userId, null);
			item.label = name;
			item.width = width;
			setIcon(item, presence);
			int i = groupIndex + 1;
			while(i < items.size() && !(items.elementAt(i) instanceof ListEntry)) {
				i++;
			}
			items.insertElementAt(item, i);
			if(select || selectedIndex >= i) {
				selectedIndex = select ? i : selectedIndex + 1;
			}
		}
		repaint();
	}

	public final ImageItem lookup(int accountId, String userId) {
		synchronized(lock) {
			for(int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if(o instanceof ImageItem && ((ImageItem)o).id == accountId && ((ImageItem)o).userId.equals(userId)) {
					return((ImageItem)o);
				}
			}
			return(null);
		}
	}

	/** The contact's presence, or -1 when it is not listed. */
	public final int getPresence(int accountId, String userId) {
		ImageItem item = lookup(accountId, userId);
		return(item == null ? -1 : item.presence);
	}

	public final void setPresence(int accountId, String userId, int presence) {
		ImageItem item = lookup(accountId, userId);
		if(item != null) {
			setIcon(item, presence);
			repaint();
		}
	}

	public final void removeContact(ImageItem item, boolean repaint) {
		if(removeItem(item) && repaint) {
			repaint();
		}
	}

	/** Removes the account's groups and contacts. */
	public final void removeAccount(int accountId) {
		synchronized(lock) {
			for(int i = items.size() - 1; i >= 0; i--) {
				Object o = items.elementAt(i);
				if((o instanceof ListEntry && ((ListEntry)o).accountId == accountId) || (o instanceof ImageItem && ((ImageItem)o).id == accountId)) {
					removeItem(o);
				}
			}
		}
		repaint();
	}

	/** Index of the group the selected row belongs to, or -1. */
	public final int getSelectedGroup() {
		synchronized(lock) {
			for(int i = selectedIndex; i >= 0 && i < items.size(); i--) {
				if(items.elementAt(i) instanceof ListEntry) {
					return(i);
				}
			}
			return(-1);
		}
	}

	/** The groups (ListEntry) in list order. */
	public final Vector getGroups() {
		Vector groups = new Vector();
		synchronized(lock) {
			for(int i = 0; i < items.size(); i++) {
				if(items.elementAt(i) instanceof ListEntry) {
					groups.addElement(items.elementAt(i));
				}
			}
		}
		return(groups);
	}

	/**
	 * Name of the group at index when it is the account's; else the account's first group, else
	 * the default group name.
	 */
	final String getGroupName(int index, int accountId) {
		synchronized(lock) {
			if(index >= 0 && index < items.size() && items.elementAt(index) instanceof ListEntry && ((ListEntry)items.elementAt(index)).accountId == accountId) {
				return(((ListEntry)items.elementAt(index)).groupName);
			}
			for(int i = 0; i < items.size(); i++) {
				if(items.elementAt(i) instanceof ListEntry && ((ListEntry)items.elementAt(i)).accountId == accountId) {
					return(((ListEntry)items.elementAt(i)).groupName);
				}
			}
		}
		return(LocaleStrings.get("clDefaultGroup"));
	}

	/** No repaints while the application is hidden. */
	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		repaintIfDirty();
	}

	public final void onEntrySelected(int index) {
		Object o = getItem(index);
		if(o instanceof ImageItem) {
			ImageItem item = (ImageItem)o;
			stack.show(controller.openChat(item.id, item.userId));
		}
	}

	public final void onCommand(Command2 command) {
		if(command == addCommand) {
			// the selected group's account, or else the first signed-in one
			int group = getSelectedGroup();
			int accountId = -1;
			if(group >= 0) {
				accountId = ((ListEntry)getItem(group)).accountId;
			}
			for(int i = 0; accountId == -1 && i < Main.accounts.size(); i++) {
				if(((ContactInfo)Main.accounts.elementAt(i)).active) {
					accountId = ((ContactInfo)Main.accounts.elementAt(i)).id;
				}
			}
			if(accountId == -1) {
				ScreenManager.showError(LocaleStrings.get("msgAccountInactive"));
				return;
			}
			String userId = new InputScreen().askText(LocaleStrings.get("clAddContactPrompt"), "").trim();
			if(userId.length() > 0 && Main.isAccountActive(accountId) && lookup(accountId, userId) == null) {
				controller.addContact(group, userId, accountId);
			}
		} else if(command == chatsCommand) {
			controller.showChat();
		}
	}

	/** Online and busy contacts get the on icon, offline ones the off icon. */
	private static void setIcon(ImageItem item, int presence) {
		item.presence = presence;
		item.icon = presence == 1 ? Theme.offIcon : Theme.onIcon;
	}

	public final void repaint() {
		if(!paused) {
			repaintIfDirty();
		}
	}
}
