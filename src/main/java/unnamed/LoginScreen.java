package unnamed;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * Account login form with id, password and an invisible-login option.
 *
 * <p>The id is kept in the account's {@code userId} and the password in
 * its {@code password}.  Confirming stores the values back into the
 * {@link ContactInfo} and starts the connection when {@link Main} is in
 * state 4.</p>
 */
public final class LoginScreen extends Container implements ActionListener, Services {
	private TextField     idField;
	private PasswordField passwordField;
	private CheckBox      invisibleCheck;
	private ContactInfo   account;

	private final Command2 loginCommand  = new Command2(this, LocaleStrings.get("loginCmdSet"));
	private final Command2 cancelCommand = new Command2(this, LocaleStrings.get("shGUICmdCancel"));

	public LoginScreen(Alerts alerts) {
		super(alerts, new LayoutManager());
		setPaddingY(5);
		setPaddingX(5);
		idField        = new TextField(this);
		passwordField  = new PasswordField(this);
		invisibleCheck = new CheckBox(this, LocaleStrings.get("loginInvisible"));
		add(idField);
		add(passwordField);
		add(invisibleCheck);
		addCommand(loginCommand);
		addCommand(cancelCommand);
		setListener(this);
	}

	protected final void setOrigin(int originX, int originY) {
		// Children are shifted down by the spare height, so the form sits at the bottom of its
		// area.
		super.setOrigin(originX, originY + height - contentHeight);
	}

	/** Populates the form from {@code ci} and pushes this screen as an overlay. */
	public final void loadAccount(ContactInfo ci) {
		account = ci;
		// The bits above the low four of id select the service. 0, 1 and 2 set the labels; other
		// values keep the previous labels.
		switch (ci.id >> 4) {
			case 0: idField.setLabel(LocaleStrings.get("loginYmsgId"));    passwordField.setLabel(LocaleStrings.get("loginYmsgPasswd")); break;
			case 1: idField.setLabel(LocaleStrings.get("loginMSNId"));     passwordField.setLabel(LocaleStrings.get("loginMSNPasswd"));  break;
			case 2: idField.setLabel(LocaleStrings.get("loginGTalkId"));   passwordField.setLabel(LocaleStrings.get("loginGTalkPasswd")); break;
			default: break;
		}
		idField.setText(ci.userId);
		passwordField.setText(ci.password);
		focus(idField);
		invisibleCheck.setChecked(ci.invisible);
		display.pushOverlay(this);
	}

	protected final void paintBody(Graphics g) {
		ScreenManager.drawBorderedBox(g, Theme.borderImage, originX, originY, width, contentHeight);
	}

	public final void paint(Graphics g, boolean focused) {
		super.paint(g, focused);
		display.paintCommands(g, focused);
	}

	public final void onCommand(Command2 cmd) {
		// The overlay is removed for both commands; only login writes values back.
		display.popOverlay(this);
		if (cmd == loginCommand) {
			account.userId = idField.getText();
			account.password = passwordField.getText();
			account.invisible = invisibleCheck.isChecked();
			// The text is the service name, plus the id in parentheses when it is not empty. id >>
			// 4 must be a valid index into serviceNames.
			account.checkBox.setText(
				new StringBuffer().append(serviceNames[account.id >> 4])
					.append(account.userId.length() > 0
						? new StringBuffer().append(" (").append(account.userId).append(")").toString()
						: "").toString());
			account.checkBox.setEnabled(true);
			account.enabled = true;
			account.checkBox.setChecked(true);
			// Other connection states only store the values without connecting.
			if (Main.getConnectionState() == 4) Main.connect();
		}
	}
}
