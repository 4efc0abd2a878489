package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;

/**
 * A chat with one contact: a header with the contact's status and avatar, the conversation (one
 * CopyableTextField per run of lines from one sender) and the input field at the bottom.
 */
public final class ChatWindow extends Container implements ActionListener {
	// text codes of the smileys, in the order of the selector's cells (8 per column)
	private static final String[] smileyCodes = {
		":)", ":(", ";)", ":D", ";;)", ":-/", ":x", ":\">",
		":P", ":-*", "=((", ":O", "X(", ":>", "B-)", ":-S",
		">:)", ":((", ":))", ":|", "/:)", "=))", "O:)", ":-B",
		"=;", ":-c", ":)]", "~X(", ":-h", ":-t", "8->", "I-)",
		"8-|", "L-)", ":-&", ":-$", "[-(", ":O)", "8-}", "<:-P",
		"(:|", "=P~", ":-?", "#-o", "=D>", ":-SS", "@-)", ":^o",
		":-w", ":-<", ">:P", "<):)", "X_X", ":!!", "\\m/", ":-q",
		":-bd", "^#(^", ":ar!", ":-L"
	};

	private final Command2 sendCommand = new Command2(this, LocaleStrings.get("imCmdSend"));
	private final Command2 buzzCommand = new Command2(this, LocaleStrings.get("imCmdBuzz"));
	private final Command2 smileysCommand = new Command2(this, LocaleStrings.get("imCmdSmileys"));
	private final Command2 sendFileCommand = new Command2(this, LocaleStrings.get("imCmdSendFile"));
	private final Command2 contactsCommand = new Command2(this, LocaleStrings.get("imCmdContacts"));

	/** The contact's avatar, null until one arrives. */
	public Image avatar;
	/** The conversation as text, one line per message "name: text". */
	StringBuffer history = new StringBuffer();

	private ImageItem contact;
	private ContactInfo account;
	private LinkTextItem header;
	private TextField input;
	private CopyableTextField lastField; // the run that new lines of lastWho go to
	private int lastWho = -1;
	private String status = "";
	private String statusMessage = "";
	private boolean online = true;
	private SmileyScreen smileys;

	public ChatWindow(ScreenStack stack, ImageItem contact, ContactInfo account) {
		super(stack, new LayoutManager());
		this.contact = contact;
		this.account = account;
		this.title = contact.userId;
		header = new LinkTextItem(this);
		input = new TextField(this, null, true);
		// the chat sees the input's keys first (handleKey)
		input.setKeyHandler(this);
		add(header);
		add(input);
		focus(input);
		addCommand(sendCommand);
		addCommand(buzzCommand);
		addCommand(smileysCommand);
		if(Main.fileApiSupported) {
			addCommand(sendFileCommand);
		}
		addCommand(contactsCommand);
		setListener(this);
		updateHeader();
	}

	public final ImageItem getItem() {
		return(contact);
	}

	/**
	 * Adds a line from the contact (who 0) or from this account (who 1); time is in milliseconds,
	 * -1 for now; a line with its own time starts a new field. toEnd moves the focus to the input below the new line.
	 */
	public final void addMessage(String text, int who, int color, long time, boolean toEnd) {
		String name = who == 0 ? contact.label : account.userId;
		synchronized(history) {
			history.append(name).append(": ").append(text).append('\n');
			if(lastField != null && who == lastWho && time == -1) {
				lastField.append("\n" + text, color);
			} else {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(time == -1 ? System.currentTimeMillis() : time));
				int minute = calendar.get(Calendar.MINUTE);
				lastField = new CopyableTextField(this, name + " (" + calendar.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute + ")", who);
				lastField.append(text, color);
				Image icon = iconFor(who);
				if(icon != null) {
					lastField.setIcon(icon);
				}
				lastWho = who;
				// inserted above the input, which stays the last child and keeps the focus
				children.insertElementAt(lastField, children.size() - 1);
				if(dirty) {
					lastField.setDirty(true);
				}
				recalculateHeight();
			}
		}
		if(toEnd) {
			focus(input);
		}
	}

	/** A buzz from the contact (0) or sent by this account (1). */
	public final void buzz(int who) {
		addMessage("BUZZ!!!", who, 0xCC0000, -1, who == 1);
	}

	/** Scrolls the focused child (the input, unless moved) into view when the chat is shown. */
	protected final void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			focus(getFocused());
		}
	}

	/** True while the chat is the shown tab of the displayed stack. */
	public final boolean isFocused() {
		return(isVisible());
	}

	public final void setAvatar(Image avatar) {
		this.avatar = avatar;
		header.setImage(avatar);
		updateAvatar();
	}

	/** Sets the conversation's icons again (the avatars of both sides may have changed). */
	public final void updateAvatar() {
		Vector fields = getChildren();
		for(int i = 0; i < fields.size(); i++) {
			if(fields.elementAt(i) instanceof CopyableTextField) {
				CopyableTextField field = (CopyableTextField)fields.elementAt(i);
				Image icon = iconFor(field.getId());
				if(icon != null) {
					field.setIcon(icon);
				}
			}
		}
	}

	public final void setStatus(String status) {
		this.status = status;
		updateHeader();
	}

	public final void setStatusMessage(String message) {
		this.statusMessage = message;
		updateHeader();
	}

	/** Tells the chat whether the connection is up. */
	public final void setOnline(boolean online) {
		this.online = online;
		updateHeader();
	}

	/** Inserts the text code of the smiley chosen in the SmileyScreen into the input. */
	public final void insertSmiley(int smiley) {
		if(smiley >= 0 && smiley < smileyCodes.length) {
			input.commitChar();
			input.insertText(smileyCodes[smiley]);
		}
	}

	/** Sees the input's keys first: Enter sends a typed line. */
	public final boolean handleKey(int key) {
		if((key == 13 || key == 10) && input.getText().length() > 0) {
			MenuScreen.executeCommand(sendCommand);
			return(true);
		}
		return(false);
	}

	public final void onCommand(Command2 command) {
		if(command == sendCommand) {
			String text = input.getText();
			if(text.length() > 0 && Main.isAccountActive(contact.id)) {
				Main.connection.sendText(contact.id, contact.userId, text);
				input.setText("");
				addMessage(text, 1, 0x101010, -1, true);
			}
		} else if(command == buzzCommand) {
			if(Main.isAccountActive(contact.id)) {
				Main.connection.sendBuzz(contact.id, contact.userId);
				buzz(1);
			}
		} else if(command == smileysCommand) {
			if(smileys == null) {
				smileys = new SmileyScreen(Screen.display);
			}
			smileys.open(this);
		} else if(command == sendFileCommand) {
			new TransferTask(this, Screen.display).show();
		} else if(command == contactsCommand) {
			AppController.instance.showContacts();
		}
	}

	private Image iconFor(int who) {
		if(!"true".equals(Main.settings.get("imAvatars"))) {
			return(null);
		}
		return(who == 0 ? avatar : (Image)AppController.instance.avatarCache.get("" + account.id));
	}

	private void updateHeader() {
		String text = !online ? "Offline" : status.length() > 0 ? status : contact.label;
		if(online && statusMessage.length() > 0) {
			text += " - " + statusMessage;
		}
		header.setText(text);
	}
}
