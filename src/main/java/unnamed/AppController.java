/*
 * Acts as the single application controller: init builds it once, and it stores itself in
 * instance, wires the ScreenManager and the two global commands, and builds the top-level screens.
 * Navigation methods either hand a screen to the display or push and show it on the shared
 * ScreenStack, which also holds the open ChatWindow entries. openChat, findChat, setConnected and
 * cacheAvatar all walk that stack, so chats are found by screen name plus account id. Exit and
 * settings commands reach onCommand because the controller is the display's listener.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;

public final class AppController implements ActionListener {
	public final static String sendFileError = LocaleStrings.get("mainErrSendFile");
	public final static String signingInMsg = LocaleStrings.get("msgSigningIn");
	public final static String authenticatingMsg = LocaleStrings.get("msgAuthenticating");
	public final static String loggedOutErr = LocaleStrings.get("mainLoggedOutErr");
	public final static String addRequestReceivedMsg = LocaleStrings.get("addRequestReceived");
	public final static String addRequestSendMsg = LocaleStrings.get("addRequestSend");

	/**
	 * Keyed by the decimal string of the account id, for example "7" for account 7; a new image
	 * for the same account replaces the old one.
	 */
	public Hashtable avatarCache = new Hashtable();
	public ScreenStack screenStack;
	public ContactListScreen contactScreen;
	public ChatListScreen chatListScreen;
	private StatusScreen statusScreen;
	public Alerts accountListScreen;
	private GroupMessageForm groupMessageForm;
	private OptionsScreen optionsScreen;
	private HistoryScreen historyScreen;
	public SettingsScreen settingsScreen;
	private AccountScreen accountScreen;
	public Host transfers;

	public ScreenManager display;
	static Command2 exitCommand, settingsCommand;
	public static AppController instance;

	private static final String confirmExitText = LocaleStrings.get("mainConfirmExit");

	private AppController() {
		
		super();
		// Set before any screen is built, so code run from the screen constructors below can
		// already reach the controller through instance.
		AppController.instance = this;
		this.display = new ScreenManager(Main.instance);
		ScreenManager.showCanvas();
		// Both commands are static, so a second controller would replace them; init creates the
		// controller only when instance is still null.
		exitCommand = new Command2(display, LocaleStrings.get("mainCmdExit"));
		settingsCommand = new Command2(display, LocaleStrings.get("mainCmdSettings"));
		display.setListener(this);

		// the screens
		this.accountListScreen = new Alerts(display);
		this.optionsScreen = new OptionsScreen(display);
		this.groupMessageForm = new GroupMessageForm(display);
		this.settingsScreen = new SettingsScreen(display);
		this.statusScreen = new StatusScreen(display);
		this.screenStack = new ScreenStack(display);
		this.screenStack.setPaddingX(0);
		this.screenStack.setPaddingY(0);
		this.contactScreen = new ContactListScreen(this, screenStack);
		this.chatListScreen = new ChatListScreen(screenStack);
		// The contact list is the first entry on the stack, so it sits below every chat window
		// pushed later.
		screenStack.push(contactScreen);
		contactScreen.addCommand(settingsCommand);
		contactScreen.addCommand(exitCommand);
		this.transfers = new Host(display);
	}

	public static void init() {
		if(AppController.instance == null) {
			AppController.instance = new AppController();
		}
	}

	public final void showContacts() {
		this.screenStack.show(contactScreen);
	}

	public final void showStatus() {
		display.setCurrent(statusScreen);
	}

	public final void showAccountList() {
		this.display.setCurrent(accountListScreen);
	}

	public final void showTransfers() {
		display.setCurrent(transfers);
	}

	/**
	 * Adds userId to the group as a pending (offline) entry and asks the contact to accept.
	 */
	public final void addContact(int groupIndex, String userId, int accountId) {
		// The group name is resolved first; addGroup then returns the group under which the
		// contact is added with presence 1, the value openChat treats as offline.
		String group = contactScreen.getGroupName(groupIndex, accountId);
		contactScreen.addContact(accountId, contactScreen.addGroup(accountId, group), userId, userId, 1, true);
		Main.connection.sendAddRequest(accountId, userId, group);
	}

	public final void showStack() {
		this.display.setCurrent(this.screenStack);
	}

	public final void sendFile(Vector chunks, String fileName, int length) {
		new FileSender(display).sendFile(chunks, fileName, length);
	}

	public final void showGroups(Vector groups) {
		this.groupMessageForm.setGroups(groups);
		this.display.setCurrent(this.groupMessageForm);
	}

	public final void showHistory() {
		if(this.historyScreen == null) {
			this.historyScreen = new HistoryScreen(display);
		}
		this.historyScreen.show();
		this.display.setCurrent(this.historyScreen);
	}

	public final void showAccount() {
		if(this.accountScreen == null) {
			this.accountScreen = new AccountScreen(display);
		}
		this.accountScreen.show();
		this.display.setCurrent(this.accountScreen);
	}

	public final void showSettings() {
		display.setCurrent(this.settingsScreen);
	}

	public final void showChat() {
		// The chat list is pushed at most once; later calls only show the entry already on the
		// stack.
		if(!screenStack.contains(chatListScreen)) {
			screenStack.push(chatListScreen);
		}
		screenStack.show(chatListScreen);
	}

	public final void setConnected(boolean connected) {
		// go through the stack
		for(int i = 0; i < screenStack.size(); i++) {
			Widget w;
			if((w = screenStack.getWidget(i)) instanceof ChatWindow) {
				ChatWindow contact = (ChatWindow)w;
				contact.setOnline(connected);
				// An avatar is requested only when connecting and only for chats that still have
				// none, always at 32 by 32.
				if(connected && contact.avatar == null) {
					ImageItem item = contact.getItem();
					Main.connection.requestAvatar(item.id, item.userId, 32, 32);
				}
			}
		}
	}

	public final void cacheAvatar(int accountId, Image img) {
		this.avatarCache.put("" + accountId, img);
		// The image is cached whatever the setting; open chats are refreshed only when the
		// imAvatars setting is the string true.
		if(Main.settings.get("imAvatars").equals("true")) {
			// update the corresponding chat (if any)
			for(int i = 0; i < screenStack.size(); i++) {
				Widget w;
				if((w = screenStack.getWidget(i)) instanceof ChatWindow) {
					ChatWindow contact = (ChatWindow)w;
					// Matches on the item's account id alone, so every open chat with that id gets
					// the new avatar.
					if(contact.getItem().id == accountId) {
						contact.updateAvatar();
					}
				}
			}
		}
	}

	/**
	 * Returns an existing chat when findChat finds one; otherwise builds a ChatWindow from the
	 * contact list entry, or from a temporary entry when the name is unknown, pushes it on the
	 * stack and sends a request chosen by the entry's presence.
	 */
	public final ChatWindow openChat(int accountId, String screenName) {
		ChatWindow contact = null;
		// check if there's an active chat
		if((contact = findChat(accountId, screenName)) != null) {
			return(contact);
		}
		// check the contact list
		ImageItem item = contactScreen.lookup(accountId, screenName);
		// if not found, just create a temporary entry
		if(item == null) {
			item = new ImageItem(accountId, screenName, null);
			// A temporary entry is offline (presence 1). It is checked below to show the chat as
			// offline.
			item.presence = 1;
		}
		// add the entry to the chat stack
		contact = new ChatWindow(screenStack, item, Main.findAccount(accountId));
		contact.setTitle(screenName);
		screenStack.push(contact);

		// set contact status
		if(item.presence == 1) {
			contact.setStatus("Offline");
			// Presence 1 takes the sendRemove path; any other presence value sends sendDelete
			// instead.
			Main.connection.sendRemove(accountId, item.userId);
		} else {
			Main.connection.sendDelete(accountId, item.userId);
		}

		// load icon (if enabled)
		if(Main.settings.get("imAvatars").equals("true")) {
			Main.connection.requestAvatar(accountId, item.userId, 32, 32);
		}
		return(contact);
	}

	public final ChatWindow findChat(int accountId, String screenName) {
		// Starts at -1 because the index is pre-incremented, so the first lookup uses 0. Each pass
		// asks for the next entry with this screen name until one with the account id appears; a
		// null from getNamed ends the search. Example: two chats of that name with ids 3 and 5,
		// searching for 5: index 0 gives 3, index 1 gives 5 and is returned.
		int i = -1;
		ChatWindow w;
		do {
			if((w = (ChatWindow)screenStack.getNamed(screenName, ++i)) == null) {
				return null;
			}
		} while(w.getItem().id != accountId);
		return(w);
	}

	public static void applyTheme(String themeName) {
		try {
			Theme.apply(themeName);
		} catch(IOException e) {
			// A theme that fails to load is only logged; the caller gets no error.
			e.printStackTrace();
		}
	}

	public final void resume() {
		// Only the contact list and the account list screen take part in pause and resume.
		contactScreen.resume();
		accountListScreen.resume();
	}

	public final void pause() {
		contactScreen.pause();
		accountListScreen.pause();
	}

	public final void onCommand(Command2 command) {
		if(command.equals(AppController.exitCommand)) {
			// The app exits only while answer stays 0: confirmation is off or the user answers
			// Yes.
			int answer = 0;

			if(Main.settings.get("confirmExit").equals("true")) {
				answer = ScreenManager.askYesNo(AppController.confirmExitText);
			}
			if(answer == 0) {
				try {
					Main.instance.destroyApp(true);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Returning here keeps the exit command from reaching the settings check below.
			return;
		}
		if(command.equals(AppController.settingsCommand)) {
			optionsScreen.show();
		}
	}
}
