/*
 * Tests drive the messenger app through a Device helper and a stub MessagingServer held in
 * Device.server. They cover connecting over connection types 0, 1 and 2, disconnecting,
 * server-pushed events, own status, group messages, the language pack, and some low-level rules
 * called directly or by reflection: frame encryption, key exchange, sign-in wake-up, field
 * splitting and account ids. Main, AppController, LocaleStrings and the server are static and
 * shared by every test, so each test signs in through connect(), which first ends any earlier
 * session. Results are checked through the server's recorded lines, the dialogs closed with
 * Device.closeDialog, and the contact list read by contacts().
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.KeyParameter;

import org.junit.Before;
import org.junit.Test;

import server.MessagingServer;
import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.ListEntry;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.MessengerClient;

/** Connecting (types 0, 1, 2), disconnecting, server events, status, group message, language pack. */
public class ConnectionJobsTest {
    /**
     * Bumped by unique() on each call, so two texts made within the same nanoTime window still
     * differ.
     */
    private static int serial;

    /**
     * Runs before every test: the device is started and leftover overlays are closed before the
     * test acts.
     */
    @Before
    public void up() throws Exception {
        Device.start();
        Device.closeOverlays();
    }

    private static String unique(String text) {
        // Example: with serial at 0 and nanoTime ending in 43210, unique("t") gives "t143210".
        return text + (++serial) + System.nanoTime() % 100000;
    }

    private static ContactInfo yahoo() {
        // Index 0 is the account that connect() sets up, and the cast assumes Main.accounts holds
        // ContactInfo objects.
        return (ContactInfo) Main.accounts.elementAt(0);
    }

    /** Signs in alice with alice_y only, its old contact list entries dropped. */
    private static void signIn(int connType) throws Exception {
        // Starts at 1 so the first account keeps its flag while every other account is disabled,
        // leaving only it to sign in.
        for (int i = 1; i < Main.accounts.size(); i++) {
            ((ContactInfo) Main.accounts.elementAt(i)).enabled = false;
        }
        connect(connType);
    }

    private static void connect(int connType) throws Exception {
        // Any session left by an earlier test is ended first, so each connect starts from a
        // disconnected client.
        if (Main.isConnected()) {
            Main.instance.disconnect();
        }
        // Dropping account 0's list entries makes the wait below succeed only on entries delivered
        // by this sign-in.
        AppController.instance.contactScreen.removeAccount(0);
        Device.account(0, "alice_y", "apass0");
        Device.connect("alice", "alice1", connType);
        // Both conditions are needed: the account being active does not yet mean its contact list
        // has arrived.
        Device.waitFor("the account signed in", () -> yahoo().active
                && AppController.instance.contactScreen.lookup(0, "dave_y") != null);
    }

    /** Starts Options -> Connect and returns the error shown. */
    private static String failedConnect(String user, String password, int connType, int proxyPort) throws Exception {
        // After the error dialog is closed, the asserts require that no session, no connection
        // state and no transport thread remain. Only then is the shown text returned for the
        // caller to compare.
        Device.startConnect(user, password, connType, proxyPort);
        String text = Device.closeDialog();
        assertFalse(Main.isConnected());
        assertEquals(0, Main.getConnectionState());
        noTransportThreads();
        return text;
    }

    /** No transport thread and no Options connect thread is left. */
    private static void noTransportThreads() throws Exception {
        // Polls until no live thread is a PollThread, PollThread2 or PumpThread and no stack
        // contains OptionsScreen.run. Arrays.toString lists each frame as class.method, so the
        // contains check matches any frame of that method.
        Device.waitFor("the transport threads to end", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                if (t instanceof PollThread || t instanceof PollThread2 || t instanceof PumpThread
                        || Arrays.toString(e.getValue()).contains("OptionsScreen.run")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The contacts of alice_y as listed: group names and user:presence, in list order. */
    private static String contacts() {
        // Walks the list in display order. ListEntry rows of account 0 are written as [group], and
        // ImageItem rows with id 0 as user:presence plus a space, giving for example
        // "[Friends]bob_y:0 carol_y:1 [Work]dave_y:1 ". Rows of other accounts are skipped.
        StringBuffer b = new StringBuffer();
        Vector items = AppController.instance.contactScreen.items;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            ImageItem c = o instanceof ImageItem ? (ImageItem) o : null;
            if (o instanceof ListEntry && ((ListEntry) o).accountId == 0) {
                b.append('[').append(((ListEntry) o).groupName).append(']');
            } else if (c != null && c.id == 0) {
                b.append(c.userId).append(':').append(c.presence).append(' ');
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- jobs

    /** Direct connection; key exchange, service login, relay, account sign-in, contacts. */
    @Test
    public void connectDirect() throws Exception {
        // The presence is set before connecting so the list shows 0 for this contact.
        Device.server.presence(0, "bob_y", 0);
        ((ContactInfo) Main.accounts.elementAt(2)).enabled = false;
        // Index 2 is disabled and index 1 gets its own credentials, so exactly two account
        // sign-ins are expected below.
        ContactInfo msn = Device.account(1, "alice_m", "apass1");
        connect(0);
        // 242 arrived encrypted and was decrypted with the exchanged key
        Device.recorded("- 242 0 alice|alice1");
        // Recorded lines read user, command, account id, then the fields joined by "|".
        Device.recorded("alice 0 0 alice_y|apass0");
        // The account's id is used here rather than its index, since ids also carry the service
        // bits (see accountIdBits).
        Device.recorded("alice 0 " + msn.id + " alice_m|apass1");
        Device.waitFor("MSN contacts", () -> msn.active && AppController.instance.contactScreen.lookup(msn.id, "bob_m") != null);
        assertEquals("[Friends]bob_y:0 carol_y:1 [Work]dave_y:1 ", contacts());
        assertTrue(Main.isConnected());
        // This suite expects 4 while connected and 0 when no session exists.
        assertEquals(4, Main.getConnectionState());
    }

    /** Empty login and wrong password are refused with their texts, leaving no session. */
    @Test
    public void connectRefused() throws Exception {
        // Each failing attempt here passes the server's HTTP port as the proxy port.
        int http = Device.server.getHttpPort();
        // An empty user name yields the localized text, while a wrong password yields a fixed
        // English text, both direct and through the HTTP gateway.
        assertEquals(LocaleStrings.get("srvErrEmptyCredentials"), failedConnect("", "alice1", 0, http));
        assertEquals("Wrong user name or password.", failedConnect("alice", "wrong", 0, http));
        assertEquals("Wrong user name or password.", failedConnect("alice", "wrong", 1, http));
    }

    /** Jobs 7 and 27: the server goes away: the session ends with the lost-connection text, and a
     *  new Connect shows the connection error. */
    @Test
    public void serverGone() throws Exception {
        signIn(0);
        // The stopped server is kept so its ports can be reused by the replacement.
        MessagingServer old = Device.server;
        old.stop();
        try {
            // First the running session reports the loss with its localized text, and the account
            // goes inactive.
            assertEquals(LocaleStrings.get("mainDisconnectedErr"), Device.closeDialog());
            Device.waitFor("the session to end", () -> !Main.isConnected() && !yahoo().active);
            String error = failedConnect("alice", "alice1", 0, old.getHttpPort());
            // A new connect to the stopped server must fail with a text mentioning the connection.
            assertTrue(error, error.contains("Connection"));
        } finally {
            // Runs even when an assert fails: a new server on the same ports, with the same users
            // file and pack directory, becomes Device.server so later tests still have one.
            MessagingServer s = new MessagingServer(new File("stubs/users.txt"), old.getPort(), old.getHttpPort(), new File("target/langpacks"));
            s.start();
            Device.server = s;
        }
        // Signing in again shows that the replacement server works.
        signIn(0);
    }

    /** The HTTP gateway carries the session; the pump ends on Disconnect. */
    @Test
    public void connectHttpGateway() throws Exception {
        signIn(1);
        // A PumpThread must exist while the gateway session is open.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PumpThread));
        Device.recorded("alice 0 0 alice_y|apass0");
        // what the server pushes comes back through the polls
        Device.server.presence(0, "dave_y", 2);
        Device.waitFor("dave_y busy", () -> AppController.instance.contactScreen.getPresence(0, "dave_y") == 2);
        // Restores the earlier presence so later contact-list checks see 1 again.
        Device.server.presence(0, "dave_y", 1);
        Main.instance.disconnect();
        noTransportThreads();
    }

    /** The HTTPS proxy from the settings carries the session (a proxy port with nothing
     *  behind it fails). */
    @Test
    public void connectHttpsProxy() throws Exception {
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertTrue(failedConnect("alice", "alice1", 2, closed).contains("Connection"));
        // a failed open leaves the transport free to connect again
        SocketTransport t = new SocketTransport();
        try {
            // Connecting through the dead proxy port must throw, and connected must stay false
            // afterwards.
            t.connect("auth.messaging.example", 443, null, "localhost", closed);
            fail();
        } catch (Exception e) { }
        assertFalse(t.connected);
        // a proxy that hangs up before its reply is a failed connection
        try (ServerSocket early = new ServerSocket(0)) {
            // The accepting thread closes the first connection at once, so the proxy closes before
            // it sends anything. Try-with-resources closes the listening socket once the check is
            // done.
            new Thread(() -> { try { early.accept().close(); } catch (IOException e) { } }).start();
            assertTrue(failedConnect("alice", "alice1", 2, early.getLocalPort()).contains("Connection"));
        }
        signIn(2);
        assertEquals(2, Main.connection.getType());
        // This contact's presence is read from the list itself, so only the other two entries are
        // fixed values.
        assertEquals("[Friends]bob_y:" + AppController.instance.contactScreen.getPresence(0, "bob_y")
                + " carol_y:1 [Work]dave_y:1 ", contacts());
    }

    /** Options -> Disconnect ends the session; the accounts go inactive. */
    @Test
    public void disconnectFromOptions() throws Exception {
        signIn(0);
        Device.option(LocaleStrings.get("optDisconnect"));
        Device.waitFor("the session to end", () -> !Main.isConnected());
        assertFalse(yahoo().active);
        // The disconnect is recorded by the server as command 255 for account 0.
        Device.recorded("alice 255 0");
        noTransportThreads();
    }

    /** Server info (254), an account signed out (31), the session closed (245). */
    @Test
    public void serverEvents() throws Exception {
        signIn(0);
        // A unique text keeps a dialog from an earlier run from matching.
        String info = unique("Maintenance at ");
        Device.server.info("alice", info);
        assertEquals(info, Device.closeDialog());
        assertTrue(Main.isConnected());

        // Signing out an account both deactivates and disables it, and drops its contacts from the
        // list.
        Device.server.signOut(0, "alice_y");
        assertEquals("alice_y signed out.", Device.closeDialog());
        assertFalse(yahoo().active);
        assertFalse(yahoo().enabled);
        assertNull(AppController.instance.contactScreen.lookup(0, "bob_y"));

        String reason = unique("Closed for ");
        // Closing the session shows the server's reason and ends the connection along with its
        // threads.
        Device.server.closeSession("alice", reason);
        assertEquals(reason, Device.closeDialog());
        assertFalse(Main.isConnected());
        noTransportThreads();
    }

    /** MessengerClient calls and Main's state with no screen. */
    @Test
    public void clientCallsWithoutScreen() throws Exception {
        // The test starts disconnected so that the state before sign-in (0) can also be checked.
        if (Main.isConnected()) {
            Main.instance.disconnect();
        }
        assertFalse(Main.isConnected());
        assertEquals(0, Main.getConnectionState());
        signIn(0);
        assertTrue(Main.isConnected());
        assertEquals(4, Main.getConnectionState());
        String t = unique("t");
        MessengerClient c = Main.connection;
        // Each call maps to one recorded command: 12 message, 17 ack, 18 presence, 19 invite, 20
        // group message, 10 add request. Their fields are joined by "|", as the lines below show.
        c.sendMessage(0, "bob_y", t);
        c.sendAck(0, t + "a");
        c.sendPresence(0, t + "p");
        c.sendInvite(0, "conf" + t, "join");
        c.sendGroupMessage(0, "g" + t, "bob_y", "hi");
        c.sendAddRequest(0, "zed_y", "Work" + t);
        Device.recorded("alice 12 0 bob_y|" + t);
        Device.recorded("alice 17 0 " + t + "a");
        Device.recorded("alice 18 0 " + t + "p");
        Device.recorded("alice 19 0 conf" + t + "|join");
        Device.recorded("alice 20 0 g" + t + "|bob_y|hi");
        Device.recorded("alice 10 0 zed_y|Work" + t);
        ChatWindow chat = AppController.instance.openChat(0, "bob_y");
        // setAwayMessage reaches the open chat window and sets its statusMessage field.
        Main.setAwayMessage(0, "bob_y", "Out for lunch");
        assertEquals("Out for lunch", Device.field(chat, "statusMessage"));
    }

    /** Options -> Status: a listed status, then custom text with the busy icon. */
    @Test
    public void ownStatus() throws Exception {
        signIn(0);
        Device.option(LocaleStrings.get("optStatus"));
        StatusScreen screen = Device.topIs(StatusScreen.class);
        ChoiceBox combo = (ChoiceBox) Device.field(screen, "statusCombo");
        CheckBox busy = (CheckBox) Device.field(screen, "busyIcon");
        // Key -1 is pressed until the status choice has focus, then -4 until index 2 is selected.
        while (screen.getFocused() != combo) {
            Device.key(-1);
        }
        while (combo.getSelectedIndex() != 2) {
            Device.key(-4);
        }
        Device.command(LocaleStrings.get("settingsSet"));
        // The listed status goes out as its name plus the busy box state, 1 or 0.
        Device.recorded("alice 8 0 STEPPEDOUT|" + (busy.isChecked() ? 1 : 0));

        String text = unique("At lunch ");
        Device.option(LocaleStrings.get("optStatus"));
        Device.topIs(StatusScreen.class);
        Device.keys(-3, -3, -3, -3);   // Stepped out -> Custom
        // Four presses from index 2 must land on index 6, the custom entry.
        assertEquals(6, combo.getSelectedIndex());
        Device.key(-2);
        TextField field = (TextField) Device.field(screen, "customStatus");
        assertSame(field, screen.getFocused());
        // Key -8 is pressed until the field is empty, so the typed text replaces any earlier
        // custom status.
        while (field.getText().length() > 0) {
            Device.key(-8);
        }
        // The flag is static, so it stays set for the tests that follow.
        MultiTapInput.fullKeyboard = true;
        Device.type(text);
        Device.key(-2);
        // Key -5 toggles the box, so it is pressed only when unchecked and the line below can
        // expect |1.
        if (!busy.isChecked()) {
            Device.key(-5);
        }
        Device.command(LocaleStrings.get("settingsSet"));
        Device.recorded("alice 8 0 " + text + "|1");
        // The custom text is also kept in the settings.
        assertEquals(text, Main.settings.get("customStatus"));
        // contacts are told presence 2 (busy) and the text
        Device.waitFor("busy", () -> Device.server.command("who").contains("0 alice_y 2 client alice"));
    }

    /** Options -> Group message: the text goes to the checked group only. */
    @Test
    public void groupMessage() throws Exception {
        signIn(0);
        Device.option(LocaleStrings.get("optGroupMessage"));
        GroupMessageForm form = Device.topIs(GroupMessageForm.class);
        TextField field = (TextField) Device.field(form, "messageField");
        while (form.getFocused() != field) {
            Device.key(-1);
        }
        while (field.getText().length() > 0) {
            Device.key(-8);
        }
        String text = unique("Meeting at ");
        MultiTapInput.fullKeyboard = true;
        Device.type(text);
        // At most ten presses of -2 look for the Friends check box, so the loop ends even if that
        // box is never focused.
        for (int i = 0; i < 10 && !(form.getFocused() instanceof CheckBox
                && ((CheckBox) form.getFocused()).getLabel().equals("Friends")); i++) {
            Device.key(-2);
        }
        Device.key(-5);
        Device.command(LocaleStrings.get("imCmdSend"));
        // Command 5 carries the group name and the text.
        Device.recorded("alice 5 0 Friends|" + text);
        // After a short wait, no recorded line may carry the same text for the Work group.
        Thread.sleep(300);
        for (String line : Device.server.recorded()) {
            assertFalse(line, line.contains("Work|" + text));
        }
    }

    /** Settings -> language: the pack is downloaded, used and kept; a missing one fails. */
    @Test
    public void languagePack() throws Exception {
        // Packs are written under target/langpacks/v<version>, the directory also given to the
        // server in serverGone.
        File dir = new File("target/langpacks/v" + Main.versionInfo);
        dir.mkdirs();
        File ro = new File(dir, "labels_RO.pak"), en = new File(dir, "labels_EN.pak");
        // The RO pack copies the current strings with one value changed, written as writeUTF key
        // and value pairs, so its arrival is visible through that one key.
        Hashtable english = new Hashtable(LocaleStrings.strings);
        english.put("optConnect", "Conectare");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(ro))) {
            for (Object k : english.keySet()) {
                out.writeUTF((String) k);
                out.writeUTF((String) english.get(k));
            }
        }
        Files.copy(getClass().getResourceAsStream("/res/l10n/labels_EN.pak"), en.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Starting from "0" means the step in chooseLanguage moves to "1".
        Main.settings.put("language", "0");
        try {
            chooseLanguage();
            Device.waitFor("the pack", () -> "Conectare".equals(LocaleStrings.strings.get("optConnect")));
            // The downloaded pack is also stored under shmessenger.lang.
            assertEquals("Conectare", PrefsStore.load("shmessenger.lang").get("optConnect"));
            assertEquals("1", Main.settings.get("language"));

            // With the EN pack gone, stepping back fails: an error dialog appears, and both the
            // setting and the loaded strings stay on the RO pack.
            en.delete();
            chooseLanguage();
            assertEquals(LocaleStrings.get("settingsLangError"), Device.closeDialog());
            assertEquals("1", Main.settings.get("language"));
            assertEquals("Conectare", LocaleStrings.get("optConnect"));
        } finally {
            // Cleanup always restores the English strings from the resource, saves them, resets
            // the language setting and rebuilds the screen stack.
            ro.delete();
            en.delete();
            LocaleStrings.load(getClass().getResourceAsStream("/res/l10n/labels_EN.pak"));
            PrefsStore.save("shmessenger.lang", LocaleStrings.strings);
            Main.settings.put("language", "0");
            Device.closeOverlays();
            AppController.instance.showStack();
        }
    }

    /** Settings: focus the language choice, step to the other language, Set. */
    private static void chooseLanguage() throws Exception {
        Device.option(LocaleStrings.get("optSettings"));
        SettingsScreen screen = Device.topIs(SettingsScreen.class);
        Screen language = (Screen) Device.field(screen, "language");
        // Focus moves with -2 while the focused child's index is below the language control's
        // index, otherwise with -1, until it lands on the control.
        int target = screen.getChildren().indexOf(language);
        while (screen.getFocused() != language) {
            Device.key(screen.getChildren().indexOf(screen.getFocused()) < target ? -2 : -1);
        }
        // Key -4 steps the choice to the other language before Set.
        Device.key(-4);
        Device.command("Set");
    }

    // ---------------------------------------------------------------- rules

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** writeEncrypted pads to whole AES-256/ECB blocks (a full block when even); readFrame strips it. */
    @Test
    public void encryptedFrameRoundTrip() throws Exception {
        // Random(7) gives the same 32-byte key on every run.
        byte[] key = new byte[32];
        new Random(7).nextBytes(key);
        SocketTransport t = new SocketTransport();
        // connected and sessionKey are set by hand, so no socket is opened.
        t.connected = true;
        t.sessionKey = new KeyParameter(key);
        MessengerClient client = new MessengerClient(0);
        set(t, "listener", client);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Plain lengths 0, 14 and 9 UTF-8 bytes cover a short pad, an exactly full block and
        // multi-byte characters.
        for (String text : new String[] {"", "fourteen bytes", "ăîș ok"}) {
            byte[] data = text.getBytes("UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.writeEncrypted(out, 0, 5, data);
            byte[] frame = out.toByteArray();
            // The frame is one type byte, a four-byte length, then the ciphertext.
            int n = new DataInputStream(new ByteArrayInputStream(frame, 1, 4)).readInt();
            assertEquals(1, frame[0]);
            assertEquals(frame.length - 5, n);
            // The plaintext is two header bytes plus the data plus at least one pad byte. Example:
            // 14 bytes gives (16/16+1)*16 = 32, a whole extra block, while 0 bytes gives 16 with
            // 14 pad bytes.
            assertEquals(((data.length + 2) / 16 + 1) * 16, n);
            byte[] plain = aes.doFinal(frame, 5, n);
            assertEquals(0, plain[0]);
            assertEquals(5, plain[1]);
            // The last byte holds the pad count. Example: 32 - 14 - 2 = 16 for the 14-byte text.
            assertEquals(n - data.length - 2, plain[n - 1]);
            set(client, "errorText", null);
            set(t, "input", new DataInputStream(new ByteArrayInputStream(frame)));
            // Reading the same frame back decrypts and strips the pad, then passes the packet to
            // the client. The test expects errorText to equal the text, or null for the empty one.
            SocketTransport.readFrame(t);
            assertEquals(text.isEmpty() ? null : text, Device.field(client, "errorText"));
        }
    }

    /** 0x20 and 0x21 make the session key: the server's bytes filled to 32 and returned RSA-encrypted (0x26). */
    @Test
    public void keyExchange() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        // A 1024-bit modulus yields 129 bytes with a leading zero sign byte, which the frame below
        // leaves out.
        byte[] modulus = ((RSAPublicKey) kp.getPublic()).getModulus().toByteArray();
        byte[] part = new byte[16];
        new Random(3).nextBytes(part);
        // With a zero first byte, the loop below also proves that a leading zero is kept as byte 0
        // of the key.
        part[0] = 0;
        ByteArrayOutputStream in = new ByteArrayOutputStream(), sent = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(in);
        d.write(0x20);
        d.writeInt(modulus.length - 1);
        d.write(modulus, 1, modulus.length - 1);
        d.write(0x21);
        d.writeInt(part.length);
        d.write(part);
        SocketTransport t = new SocketTransport();
        set(t, "input", new DataInputStream(new ByteArrayInputStream(in.toByteArray())));
        set(t, "output", new DataOutputStream(sent));
        // Each call reads one frame: 0x20 with the modulus, then 0x21 with the 16-byte part, after
        // which the reply is written to sent.
        SocketTransport.readFrame(t);
        SocketTransport.readFrame(t);
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        assertEquals(0x26, reply.read());
        byte[] c = new byte[reply.readInt()];
        reply.readFully(c);
        RSAPrivateKey k = (RSAPrivateKey) kp.getPrivate();
        // Textbook RSA decryption, c^d mod n. It equals the key only if the key went out as a
        // plain number key^e mod n, and comparing as BigIntegers ignores leading zero bytes.
        byte[] m = new BigInteger(1, c).modPow(k.getPrivateExponent(), k.getModulus()).toByteArray();
        byte[] sessionKey = t.sessionKey.getKey();
        assertEquals(32, sessionKey.length);
        assertEquals(new BigInteger(1, sessionKey), new BigInteger(1, m));
        // The first 16 key bytes must be the server's part, with the rest filled up to 32.
        for (int i = 0; i < part.length; i++) {
            assertEquals(part[i], sessionKey[i]);
        }
        // the block cipher with that key is AES-256
        t.cipher.init(true, t.sessionKey);
        byte[] block = new byte[16], ours = new byte[16];
        // One zero block encrypted with the transport's cipher must match JCE AES with the same
        // key.
        assertEquals(16, t.cipher.processBlock(block, 0, ours, 0));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
        assertArrayEquals(aes.doFinal(block), ours);
    }

    /** A sign-in reply that the reader thread handles before signIn waits still wakes it. */
    @Test
    public void signInReplyBeforeWait() throws Exception {
        final MessengerClient client = new MessengerClient(0);
        set(client, "transport", new Transport() {
            public void connect(String h, int p, MessengerClient l, String th, int tp) { }
            public void disconnect() { }
            public void send(int c, int s, byte[] d) { }
            public void sendRaw(int c, int s, byte[] d, int o, int l) { }
            public javax.microedition.io.StreamConnection open() { return null; }
            public void sendEncrypted(int c, int s, byte[] d) {
                // The reply runs on another thread and is joined before sendEncrypted returns, so
                // it is handled before signIn can start waiting. Its packet is a zero byte, the
                // sent command byte and the text "no".
                Thread reader = new Thread(() -> client.handlePacket(new byte[] {0, (byte) s, 'n', 'o'}, 4));
                reader.start();
                try {
                    reader.join(300);
                } catch (InterruptedException e) { }
            }
        });
        String[] result = new String[1];
        // The daemon thread and the bounded join let a hang fail the assert below without keeping
        // the JVM alive.
        Thread t = new Thread(() -> result[0] = client.signIn(0, "alice_y", "apass0", false));
        t.setDaemon(true);
        t.start();
        t.join(3000);
        assertFalse("signIn hangs", t.isAlive());
        assertEquals("no", result[0]);
    }

    /** splitFields: \0-ended UTF-8 fields after the two header bytes; a bad count is refused. */
    @Test
    public void splitFields() throws Exception {
        Method split = MessengerClient.class.getDeclaredMethod("splitFields", byte[].class, int.class);
        split.setAccessible(true);
        // Three \0-ended fields follow two zero header bytes in p.
        byte[] text = "Friends\0Ștefan ă\0x\0".getBytes("UTF-8");
        byte[] p = new byte[text.length + 2];
        System.arraycopy(text, 0, p, 2, text.length);
        // A count of 2 returns the first two fields and 3 returns all three, with multi-byte UTF-8
        // decoded.
        assertArrayEquals(new String[] {"Friends", "Ștefan ă"}, (String[]) split.invoke(null, p, 2));
        assertArrayEquals(new String[] {"Friends", "Ștefan ă", "x"}, (String[]) split.invoke(null, p, 3));
        for (int bad : new int[] {-1, p.length + 1}) {
            try {
                // Counts of -1 and one past the packet length are refused; reflection wraps the
                // IllegalArgumentException in an InvocationTargetException.
                split.invoke(null, p, bad);
                fail("count " + bad);
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }

    /** Account ids are service << 4 | index, both when made and when read from the stored form. */
    @Test
    public void accountIdBits() throws Exception {
        for (int i = 0; i < Main.accounts.size(); i++) {
            // The low four bits of each id equal its position in the list.
            assertEquals(i, ((ContactInfo) Main.accounts.elementAt(i)).id & 15);
        }
        Vector accounts = Main.accounts;
        // Everything that loadSettings may replace is saved here and put back in the finally
        // block.
        Hashtable settings = Main.settings, strings = LocaleStrings.strings, stored = PrefsStore.load("shmessenger.accounts");
        Hashtable form = new Hashtable();
        // Each stored value reads service, enabled, invisible, user, then the password. In "1",
        // the text after the fourth \0 is kept whole, so the password "p\0q" keeps its inner \0.
        form.put("0", "2\0" + "1\0" + "0\0" + "g@x\0pw");
        form.put("1", "0\0" + "0\0" + "1\0" + "y\0p\0q");
        try {
            Main.accounts = new Vector();
            PrefsStore.save("shmessenger.accounts", form);
            Method load = Main.class.getDeclaredMethod("loadSettings");
            load.setAccessible(true);
            load.invoke(Main.instance);
            ContactInfo g = (ContactInfo) Main.accounts.elementAt(0), y = (ContactInfo) Main.accounts.elementAt(1);
            // Service 2 at index 0 gives id 32, and service 0 at index 1 gives id 1.
            assertEquals(2 << 4 | 0, g.id);
            assertTrue(g.enabled && !g.invisible);
            assertEquals("g@x", g.userId);
            assertEquals("pw", g.password);
            assertEquals(0 << 4 | 1, y.id);
            assertTrue(!y.enabled && y.invisible);
            assertEquals("p\0q", y.password);
        } finally {
            Main.accounts = accounts;
            Main.settings = settings;
            LocaleStrings.strings = strings;
            PrefsStore.save("shmessenger.accounts", stored);
        }
    }
}
