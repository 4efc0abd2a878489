/*
 * Acts as the MIDlet's entry point and hub between the user interface and the messaging
 * connection. At startup it reads device properties and stored settings, fills in missing
 * defaults, initialises the controller and shows the screen stack. At exit it saves settings and
 * accounts. Handler methods such as onPresenceChanged, onMessage, onBuzz and onAddRequest update
 * the contact and chat screens and trigger sound, vibration and backlight alerts. Settings,
 * accounts, connection and controller are shared statics, so loadSettings has to run before
 * anything reads settings. Each account id holds a service index in bit 4 and up and the account's
 * position in accounts in the low four bits.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.Alerts;
import unnamed.ChatWindow;
import unnamed.AppController;
import unnamed.LocaleStrings;
import unnamed.Theme;
import unnamed.MultiTapInput;
import unnamed.PrefsStore;
import unnamed.ScreenManager;
import unnamed.Transfer;
import unnamed.Widget;

/*
 * Handles the user's interaction with the UI and the network.
 */
public final class Main extends MIDlet implements PlayerListener, Services, HandlerUIIFace {

    public static Main instance;
    /**
     * Stays null whenever no session exists; isConnected, getConnectionState and connect all test
     * it against null.
     */
    public static MessengerClient connection;
    public static boolean fileApiSupported = false;
    public static boolean videoSnapshotSupported = false;
    public static String versionInfo = "";
    public static String deviceInfo = "";
    /**
     * Filled by loadSettings with a default for every key read elsewhere, so later calls like
     * settings.get("sound").equals(...) never see null.
     */
    public static Hashtable settings;
    /**
     * Holds ContactInfo entries whose position must match the low four bits of their id, because
     * onPresenceChanged and onBuzz index it with accountId & 0xf.
     */
    public static Vector accounts = new Vector();
    private static AppController controller;
    /**
     * Indexed by the langIndex passed to downloadLanguagePack, so only 0 and 1 are valid.
     */
    private static final String[] languages = new String[]{"EN", "RO"};
    private Player player;
    private boolean soundPlaying;
    /**
     * Names the resource loaded into player; playSound compares against it to decide whether the
     * player can be reused.
     */
    private String currentSound = "";
    /**
     * Makes a second startPoint call a no-op, so the settings and the controller are built only
     * once.
     */
    private boolean started;
    /**
     * Starts at 0, so the first vibrate call after launch always passes the ten-second check.
     */
    private long lastVibrateTime;
    HandlerUI handler;

    public final void startPoint() {
        instance = this;
        if (!started) {
            String jadVersion;
            // The version is later compared with the stored language pack's "version" entry and
            // used in the language pack URL.
            if ((jadVersion = getAppProperty("MIDlet-Version")) != null) {
                versionInfo = jadVersion;
            }
            String platform = System.getProperty("microedition.platform");
            String imei;
            // Tries a chain of vendor-specific property names until one is non-null; if none
            // exists, imei stays null and deviceInfo becomes the platform followed by "/null".
            if ((imei = System.getProperty("phone.imei")) == null) {
                imei = System.getProperty("com.sonyericsson.imei");
            }
            if (imei == null) {
                imei = System.getProperty("com.siemens.IMEI");
            }
            if (imei == null) {
                imei = System.getProperty("com.nokia.mid.imei");
            }
            if (imei == null) {
                imei = System.getProperty("com.nokia.IMEI");
            }
            if (imei == null) {
                imei = System.getProperty("IMEI");
            }
            if (imei == null) {
                imei = System.getProperty("com.samsung.imei");
            }
            if (imei == null) {
                imei = System.getProperty("com.motorola.IMEI");
            }
            deviceInfo = platform + '/' + imei;
            fileApiSupported = System.getProperty("microedition.io.file.FileConnection.version") != null;
            videoSnapshotSupported = System.getProperty("video.snapshot.encodings") != null;
            // Must come before the settings reads below, because it supplies the defaults they
            // depend on.
            this.loadSettings();
            // Reloads the bundled English labels when the stored pack has no version or was saved
            // by a different application version.
            if (LocaleStrings.strings.get("version") == null || !LocaleStrings.strings.get("version").equals(versionInfo)) {
                try {
                    LocaleStrings.load(getClass().getResourceAsStream("/res/l10n/labels_EN.pak"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MultiTapInput.fullKeyboard = settings.get("fullKeyb").equals("true");
            // init has to run before instance is read on the next line.
            AppController.init();
            controller = AppController.instance;
            ScreenManager.setSoundEnabled(settings.get("sound").equals("true"));
            String themeName = (String) settings.get("theme");
            AppController.applyTheme(themeName);
            controller.showStack();
            started = true;
        }
    }

/*    
*   Disconnects and saves the settings and the accounts before exiting.
*/
    public final void destroyApp(boolean unconditional) {
        if (connection != null) {
            ScreenManager.showNotification(LocaleStrings.get("msgDisconnecting"));
            connection.close();
            connection = null;
        }
        ScreenManager.showNotification(LocaleStrings.get("msgSavingSettings"));
        String theme = Theme.current();
        if (theme == null) {
            settings.remove("theme");
        } else {
            settings.put("theme", theme);
        }
        settings.put("fullKeyb", MultiTapInput.fullKeyboard ? "true" : "false");
        PrefsStore.save("shmessenger.settings", settings);
        Hashtable storeAccounts = new Hashtable();
        for (int i = 0; i < accounts.size(); ++i) {
            ContactInfo account = (ContactInfo) accounts.elementAt(i);
            // Writes each account as service index, NUL, enabled flag, NUL, invisible flag, NUL,
            // userId, NUL, password. For example, service 1, enabled and not invisible, becomes
            // "1\0" + "1\0" + "0\0" + userId + "\0" + password. loadSettings parses exactly this
            // layout, so both must change together.
            storeAccounts.put(i + "", (account.id >> 4) + "\0" + (account.enabled ? '1' : '0') + '\0' + (account.invisible ? '1' : '0') + '\0' + account.userId + '\0' + account.password);
        }
        PrefsStore.save("shmessenger.accounts", storeAccounts);
        ScreenManager.hideNotification();
        notifyDestroyed();
    }

    public final void pauseApp() {
        System.gc();
        notifyPaused();
    }

/*
* - plays a sound unless one is already playing; currentSound is the last sound loaded
* - the player is reused when the same sound is played again
*/
    public final synchronized void playSound(final String sound) {
        // The soundPlaying flag blocks overlapping sounds; playerUpdate clears it when playback
        // ends, fails or the player closes.
        if (soundPlaying || settings.get("sound").equals("false")) {
            return;
        }
        soundPlaying = true;
        try {
            // A different sound closes the old player and creates a new WAV player from the
            // resource; the same sound simply restarts the existing player.
            if (!sound.equals(currentSound)) {
                currentSound = sound;
                if (player != null) {
                    player.close();
                }
                player = Manager.createPlayer(getClass().getResourceAsStream(sound), "audio/x-wav");
                player.addPlayerListener(this);
            }
            player.start();
        } catch (Exception e) {
            // Clearing currentSound forces a fresh player on the next call instead of reusing one
            // that failed.
            currentSound = "";
            soundPlaying = false;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.CLOSED)) {
            soundPlaying = false;
        }
    }

/*
* Vibrates the phone, at most once every 10 seconds
*/
    private void vibrate() {
        if (settings.get("vibration").equals("false")) {
            return;
        }
        // For example, with lastVibrateTime at 0 the first call vibrates for 500 ms; another call
        // 4 seconds later is skipped, and one 11 seconds later vibrates again.
        if (System.currentTimeMillis() - lastVibrateTime > 10000) {
            lastVibrateTime = System.currentTimeMillis();
            ScreenManager.vibrate(500);
        }
    }

    private static void lightBacklight() {
        if (settings.get("backlight").equals("false")) {
            return;
        }
        ScreenManager.flashBacklight(5000);
    }

    /**
     * Returns null when no account has this id, including when accounts is empty.
     */
    public static ContactInfo findAccount(int accountId) {
        ContactInfo account = null;
        int i;
        // The empty loop stops at the first matching id; if the index reaches size, nothing
        // matched.
        for (i = 0; i < accounts.size() && (account = (ContactInfo) accounts.elementAt(i)).id != accountId; i++) {
        }
        if (i == accounts.size()) {
            return null;
        }
        return account;
    }

    private void loadSettings() {
        // Restores the language pack last saved by downloadLanguagePack before settings are read.
        LocaleStrings.strings = PrefsStore.load("shmessenger.lang");
        settings = PrefsStore.load("shmessenger.settings");
        if (settings.get("vibration") == null) {
            settings.put("vibration", "true");
        }
        if (settings.get("sound") == null) {
            settings.put("sound", "true");
        }
        if (settings.get("backlight") == null) {
            settings.put("backlight", "false");
        }
        if (settings.get("connType") == null) {
            settings.put("connType", "0");
        }
        if (settings.get("fullKeyb") == null) {
            settings.put("fullKeyb", "false");
        }
        if (settings.get("confirmExit") == null) {
            settings.put("confirmExit", "true");
        }
        if (settings.get("imAvatars") == null) {
            settings.put("imAvatars", "true");
        }
        if (settings.get("proxyUsername") == null) {
            settings.put("proxyUsername", "");
        }
        if (settings.get("proxyPassword") == null) {
            settings.put("proxyPassword", "");
        }
        Hashtable storedAccounts = PrefsStore.load("shmessenger.accounts");

        int i = 0;
        Object o;
        // The key is read before the bound check, and i is already incremented, so only keys "0"
        // to "15" are accepted. Loading stops at sixteen accounts or at the first missing key.
        while ((o = storedAccounts.get((i++) + "")) != null && i <= 16) {
            String serialized = o.toString();
            ContactInfo account = new ContactInfo();
            int j = serialized.indexOf('\0');
            // Rebuilds the packed id from the stored service index and the account's slot. For
            // example, service 1 loaded as the third account gives (1 << 4) | 2 = 18.
            account.id = (Integer.parseInt(serialized.substring(0, j)) << 4) | (accounts.size() & 0x0f);
            serialized = serialized.substring(j + 1);
            account.enabled = serialized.charAt(0) == '1';
            // After the first NUL, the flags sit at offsets 0 and 2 with a NUL between them, so
            // the userId starts at offset 4.
            account.invisible = serialized.charAt(2) == '1';
            serialized = serialized.substring(4);
            j = serialized.indexOf('\0');
            account.userId = serialized.substring(0, j);
            // The password is everything after the NUL that follows the userId.
            account.password = serialized.substring(j + 1);
            accounts.addElement(account);
        }
    }

    public static boolean isAccountActive(int accountId) {
        // Expects accountId to exist, since findAccount returns null otherwise; shows an error as
        // a side effect when the account is inactive.
        boolean active = findAccount(accountId).active;
        if (!active) {
            ScreenManager.showError(LocaleStrings.get("msgAccountInactive"));
        }
        return active;
    }

    public final void setConnectionType(final int connType) {
        settings.put("connType", connType + "");
        // Only a change of type drops an open connection; connect reads the stored type the next
        // time a client is created.
        if (connection != null && connection.getType() != connType) {
            disconnect();
        }
    }

    public static boolean isConnected() {
        return connection == null ? false : true;
    }

    public static int getConnectionState() {
        // Reports 0 when no connection exists; otherwise it returns the client's own state value.
        return connection == null ? 0 : connection.getState();
    }

    public static void connect() {
        if (connection == null) {
            // Creates and logs in a client only if none exists; on a login error the reference is
            // cleared so that a later call retries from scratch.
            int connType = Integer.parseInt((String) settings.get("connType"));
            connection = new MessengerClient(connType);
            String err = connection.login((String) settings.get("proxyUsername"), (String) settings.get("proxyPassword"));
            if (err != null) {
                connection = null;
                ScreenManager.hideNotification();
                ScreenManager.showError(err);
                System.gc();
                return;
            }
        }
        controller.showContacts();
        boolean success = true;
        for (int i = 0; i < accounts.size(); ++i) {
            ContactInfo account = (ContactInfo) accounts.elementAt(i);
            if (!account.enabled) {
                continue;
            }
            // Signs in every enabled account that is not yet active. A failure clears that
            // account's alerts and shows the error, and any single failure makes success false.
            if (!account.active) {
                ScreenManager.showNotification(LocaleStrings.format(AppController.signingInMsg, new String[]{serviceNames[account.id >> 4]}));
                String err = connection.signIn(account.id, account.userId, account.password, account.invisible);
                if (err != null) {
                    Alerts.clearAccount(account.id);
                    ScreenManager.showError(err);
                } else {
                    account.active = true;
                    // Requests the account's own 32×32 avatar; setAvatar caches images of that
                    // size for the account owner.
                    connection.requestAvatar(account.id, account.userId, 32, 32);
                }
                success &= account.active;
            }
        }
        controller.contactScreen.refresh();
        // Only when every attempted sign-in succeeded does it notify the open chat windows of
        // active accounts, mark the controller connected and show the stack.
        if (success) {
            for (int i = 0; i < controller.screenStack.size(); ++i) {
                Widget tab = controller.screenStack.getWidget(i);
                if (tab instanceof ChatWindow) {
                    ImageItem contact = ((ChatWindow) tab).getItem();
                    if (findAccount(contact.id).active) {
                        connection.sendDelete(contact.id, contact.userId);
                    }
                }
            }
            controller.setConnected(true);
            controller.showStack();
        }
        ScreenManager.hideNotification();
    }

    public static void disconnectAccount(int accountId) {
        // Assumes a live connection and a known accountId; it then removes that account's contacts
        // from the contact list.
        connection.signOut(accountId);
        findAccount(accountId).active = false;
        controller.contactScreen.removeAccount(accountId);
    }

/*
* - sends a disconnect request if it's connected
*/
    public final void disconnect() {
        try {
            if (connection == null) { // it's already disconnected
                return;
            }
            // Closes the client, then resetSession clears the reference and every account's active
            // flag; any exception is shown as an error instead of being thrown.
            ScreenManager.showNotification(LocaleStrings.get("msgDisconnecting"));
            connection.close();
            resetSession();
            ScreenManager.hideNotification();
        } catch (Exception e) {
            ScreenManager.showError(e.toString());
        }
    }

/*
* - uploads a file and, when a contact is given, sends them its link
*/
    public final void sendFile(final ImageItem contact, final String fileName, final byte[] fileData) throws IOException {
        // Wraps the byte array in a stream so the upload shares the same code path as stream
        // sources.
        sendFile(contact, fileName, new ByteArrayInputStream(fileData), fileData.length);
    }

    public static void sendFile(final ImageItem contact, final String fileName, final InputStream source, final int fileLength) {
        Transfer transfer = null;
        try {
            // The transfer entry is removed in the finally block, so it disappears whether the
            // upload succeeds or throws.
            transfer = controller.transfers.add(fileName, fileLength);
            StringBuffer encodedName = new StringBuffer(fileName);
            // Replaces spaces before upload; for example "my photo.jpg" is sent as "my_photo.jpg".
            for (int i = 0; i < encodedName.length(); ++i) {
                if (encodedName.charAt(i) == ' ') {
                    encodedName.setCharAt(i, '_');
                }
            }
            controller.showTransfers();
            String fileUrl = connection.sendStream(transfer, encodedName.toString(), source, fileLength);
            // A null contact only uploads the file; otherwise the returned URL is sent as text and
            // echoed into an open chat window.
            if (contact != null) {
                connection.sendText(contact.id, contact.userId, fileUrl);
                ChatWindow cWin = controller.findChat(contact.id, contact.userId);
                if (cWin != null) {
                    cWin.addMessage(fileUrl, 1, 0x101010, -1, true);
                }
            }
        } finally {
            if (transfer != null) {
                controller.transfers.remove(transfer);
            }
        }
    }

    public static void downloadLanguagePack(final int langIndex) {
        try {
            // The path includes the running version and the language code from
            // languages[langIndex].
            HttpConnection hc = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(
                    "http://chat.example/files/langPacks/v" + versionInfo + "/labels_" + languages[langIndex] + ".pak"));

            hc.setRequestMethod(HttpConnection.GET);
            HandlerUI.Request(hc);

            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                hc.close();
                throw new RuntimeException("Download failed.");
            }

            // getLength is -1 when the server sends no length, and the truncation check below is
            // then skipped.
            final long declaredLength = hc.getLength();
            final InputStream in = hc.openInputStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            // A body shorter than the declared length is treated as a failed download, and nothing
            // is loaded or saved.
            if (declaredLength >= 0 && buffer.size() < declaredLength) {
                hc.close();
                throw new RuntimeException("Download failed.");
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(buffer.toByteArray());
            LocaleStrings.load(stream);
            stream.close();
            hc.close();

            // save the current language for future use
            PrefsStore.save("shmessenger.lang", LocaleStrings.strings);
        } catch (Throwable t) {
            // Passes every failure to the caller unchanged and unchecked, including the
            // RuntimeExceptions thrown above.
            throw sneakyThrow(t);
        }
    }

/*
* - marks all accounts inactive and drops their contacts once the connection is gone
*/
    private static void resetSession() {
        // Clearing the reference first makes isConnected report false from here on.
        connection = null;
        for (int i = 0; i < accounts.size(); ++i) {
            ContactInfo account = (ContactInfo) accounts.elementAt(i);
            account.active = false;
            controller.contactScreen.removeAccount(account.id);
        }
        controller.setConnected(false);
        System.gc();
    }

/*
* - marks an account inactive and reports it
*/
    public static void onSignedOut(int accountId) {
        findAccount(accountId).active = false;
        // Looks the account up a second time only to put its userId into the localized sign-out
        // message.
        ScreenManager.showError(LocaleStrings.format(AppController.loggedOutErr, new String[]{findAccount(accountId).userId}));
        controller.contactScreen.removeAccount(accountId);
        Alerts.clearAccount(accountId);
    }

    public final void disconnectWithReason(final String reason) {
        // Unlike disconnect, it does not call close on the client; it resets the session state and
        // then shows the reason.
        resetSession();
        ScreenManager.showError(reason);
    }

/*
* - adds a group of contacts; entries come in triples starting at index 2
*/
    public static void addContacts(int accountId, String groupName, String[] contacts) {
        int groupIndex = controller.contactScreen.addGroup(accountId, groupName);
        // Reads the array as triples from index 2: userId, display name, presence. The i++
        // arguments evaluate left to right. For example, a length of 8 gives one triple at 2–4 and
        // one at 5–7; any length other than 2 + 3k runs past the end of the array.
        for (int i = 2; i < contacts.length;) {
            controller.contactScreen.addContact(accountId, groupIndex, contacts[i++], contacts[i++], Integer.parseInt(contacts[i++]), false);
        }
    }

/*
* - handles a contact's presence change and signals going online or offline
*/
    public final void onPresenceChanged(final int accountId, final String userId, final int presence) {
        // The low four bits of accountId select the account's position in accounts.
        ContactInfo account = (ContactInfo) accounts.elementAt(accountId & 0xf);
        if (account.active) {
            // Presence value 1 is treated as offline. Moving from 1 to another value plays the
            // online sound, and moving to 1 plays the offline sound; alerts happen only for active
            // accounts.
            if (controller.contactScreen.getPresence(accountId, userId) == 1 && presence != 1) {
                playSound("/res/snd/online.wav");
                ScreenManager.showStatus(userId + " - online.", 2000);
            } else if (controller.contactScreen.getPresence(accountId, userId) != 1 && presence == 1) {
                playSound("/res/snd/offline.wav");
                ScreenManager.showStatus(userId + " - offline.", 2000);
            }
        }
        controller.contactScreen.setPresence(accountId, userId, presence);
        ChatWindow cWin = controller.findChat(accountId, userId);
        if (cWin != null) {
            // For an open chat, going offline sets its status and calls sendRemove; any other
            // presence calls sendDelete.
            if (presence == 1) {
                cWin.setStatus("Offline");
                connection.sendRemove(accountId, userId);
            } else {
                connection.sendDelete(accountId, userId);
            }
        }
    }

    public final void onMessage(final int accountId, final String userId, final String msgText, final long time) {
        // Opens or reuses the chat and adds the message before deciding whether to alert.
        ChatWindow cWin = controller.openChat(accountId, userId);
        cWin.addMessage(msgText, 0, 0x101010, time, false);
        controller.screenStack.highlight(cWin);
        if (!cWin.isFocused() && time == -1) {
            // a live message (not offline history) for a chat that isn't in focus
            ScreenManager.showStatus("Msg. from " + userId, 2000);
            vibrate();
            lightBacklight();
            playSound("/res/snd/message.wav");
        }
    }

/*
* - handles a BUZZ from a contact
*/
    public final void onBuzz(final int accountId, final String from) {
        ChatWindow cWin = controller.openChat(accountId, from);
        // Vibration and backlight fire even if the chat is focused, though vibrate still keeps its
        // ten-second limit; the status line appears only for an unfocused chat on an active
        // account.
        cWin.buzz(0);
        vibrate();
        lightBacklight();
        boolean active = ((ContactInfo) accounts.elementAt(accountId & 0xf)).active;
        if (!cWin.isFocused() && active) {
            ScreenManager.showStatus("BUZZ from " + from, 2000);
        }
    }

    public static void onAddRequest(final int accountId, final String userId,
            final String name, final String authMessage) {
        // Shows "name (userId)" when the name differs from the userId; otherwise it shows the
        // userId alone.
        String friendlyId = userId.equals(name) ? userId : name + " (" + userId + ")";
        int answer = ScreenManager.askYesNo(LocaleStrings.format(AppController.addRequestReceivedMsg, new String[]{friendlyId, authMessage}));
        // The answer is sent whatever it is; 0 means accept, and any other value ends the handling
        // here.
        connection.sendAddAnswer(accountId, userId, answer);
        if (answer != 0) {
            return; // reject
        }
        // A presence of -1 means the requester is not in the list yet, so the user is asked
        // whether to add them back into the selected group.
        if (controller.contactScreen.getPresence(accountId, userId) == -1) {
            int addBackAnswer = ScreenManager.askYesNo(LocaleStrings.format(AppController.addRequestSendMsg, new String[]{friendlyId}));
            int groupIndex;
            if (addBackAnswer == 0) {
                groupIndex = controller.contactScreen.getSelectedGroup();
                controller.addContact(groupIndex, userId, accountId);
            }
        }
    }

    public static void addContact(int accountId, String group, String userId, int presence) {
        int groupIndex = controller.contactScreen.addGroup(accountId, group);
        // Uses the userId as the display name as well.
        controller.contactScreen.addContact(accountId, groupIndex, userId, userId, presence, true);
    }

    public static void onAddRejected(int accountId, String userId) {
        ImageItem contact = controller.contactScreen.lookup(accountId, userId);
        controller.contactScreen.removeContact(contact, true);
        ScreenManager.showDialog(userId + " has rejected your add request.");
    }

/*
* - packet 13: a contact was removed from the account's list
*/
    public static void removeContact(int accountId, String group, String userId) {
        // The group argument is not used; the contact is found by account and userId alone.
        controller.contactScreen.removeContact(controller.contactScreen.lookup(accountId, userId), true);
    }

/*
* Set status
*/
    public static void setStatus(final int accountId, final String userId, final String status) {
        ChatWindow cWin = controller.findChat(accountId, userId);
        if (cWin != null) {
            cWin.setStatus(status);
        }
    }

    public static void setAwayMessage(final int accountId, final String from, final String message) {
        ChatWindow cWin = controller.findChat(accountId, from);
        if (cWin != null) {
            cWin.setStatusMessage(message);
        }
    }

/*
* Set avatar image
*/
    public static void setAvatar(int accountId, String name, Image icon) {
        // Caches the image only when it is the account owner's own 32-pixel-wide avatar; an open
        // chat with that name gets the image either way.
        if (name.equals(findAccount(accountId).userId) && icon.getWidth() == 32) {
            controller.cacheAvatar(accountId, icon);
        }
        ChatWindow cWin = controller.findChat(accountId, name);
        if (cWin != null) {
            cWin.setAvatar(icon);
        }
    }

    public static void refreshAvatar(int accountId, String userId) {
        ChatWindow cWin = controller.findChat(accountId, userId);
        if (cWin != null) {
            if (cWin.avatar != null) {
                // Asks for the large avatar only when the chat already shows one. Screens under
                // 208 pixels high get 64×64, so a 176-pixel screen asks for 64 and a 320-pixel
                // screen asks for 96.
                connection.requestAvatar(accountId, userId, ScreenManager.getInstance().getHeight() < 208 ? 64 : 96, ScreenManager.getInstance().getHeight() < 208 ? 64 : 96);
            }
            // Also requests the 32×32 image when the imAvatars setting is on.
            if (settings.get("imAvatars").equals("true")) {
                connection.requestAvatar(accountId, userId, 32, 32);
            }
        }
    }

    public static void showAlert(String text) {
        ScreenManager.showDialog(text);
    }

    public void startApp() {
        // The platform calls startApp at launch and again on each resume from pause, so every call
        // creates a new HandlerUI.
        handler = new HandlerUI(this);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable escape without a throws clause; the
        // declared return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
