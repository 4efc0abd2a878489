/*
 * Exercises the messenger UI inside the one emulator that Device starts. Each test drives screens
 * with key codes, reads private state through Device.field or reflection, and checks stored
 * settings, server records or painted pixels. Tests share the running MIDlet and its statics
 * (Main.settings, Main.accounts, MultiTapInput.fullKeyboard, the theme), so the ones that change
 * them put them back in a finally block. The exit tests swap MIDletBridge's emulator for a proxy
 * via guard, which counts notifyDestroyed calls in exits instead of letting the MIDlet end. Pure
 * rules (multi-tap, layout, rich text, format, record store) are checked on objects built in the
 * test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Device.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.Main;

public class UiJobsTest {
    /**
     * Thirteen distinct colours written into the palette image of the test pack, so a painted
     * pixel can be matched to one entry.
     */
    private static final int[] PALETTE = new int[13];
    /**
     * Incremented by the guard proxy on whatever thread ends the app and read by the waiting test
     * thread; volatile makes the new count visible there.
     */
    private static volatile int exits;

    static {
        for (int i = 0; i < 13; i++) PALETTE[i] = 0x204060 + i;
    }

    @Before
    public void setUp() throws Exception {
        start();
        closeOverlays();
    }

    // Labels, stored settings, accounts and theme load; the contact list shows
    @Test
    public void startLoadsStoredStateAndShowsContactList() throws Exception {
        // The settings record gets the theme URL, vibration false and no imAvatars; the accounts
        // record holds one entry under key "0".
        String url = themeFile("start.thm", pack());
        Hashtable old = Main.settings, stored = new Hashtable(old), acc = new Hashtable();
        Vector accounts = (Vector) Main.accounts.clone();
        stored.put("theme", url);
        stored.put("vibration", "false");
        stored.remove("imAvatars");
        PrefsStore.save("shmessenger.settings", stored);
        acc.put("0", "1\0" + "1\0" + "0\0" + "start_m\0" + "pw");
        PrefsStore.save("shmessenger.accounts", acc);
        app().showContacts();
        // Clearing the private started flag lets startPoint run its start-up path again on the
        // live MIDlet; the accounts are emptied so only the loaded ones remain.
        Field started = Main.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(Main.instance, false);
        Main.accounts.removeAllElements();
        try {
            Main.instance.startPoint();
            // The missing imAvatars key reads back as "true", while vibration keeps the stored
            // "false".
            assertEquals("false true", Main.settings.get("vibration") + " " + Main.settings.get("imAvatars"));
            assertEquals(1, Main.accounts.size());
            ContactInfo a = (ContactInfo) Main.accounts.elementAt(0);
            // The record under key "0" loads as an account with id 16, enabled, visible, user
            // start_m and password pw.
            assertEquals("16 true false start_m pw", a.id + " " + a.enabled + " " + a.invisible + " " + a.userId + " " + a.password);
            waitFor("the stored theme", () -> url.equals(Theme.current()));
            topIs(ScreenStack.class);
            assertTrue(app().screenStack.getTitle().startsWith("Contacts"));
            // The centre of the bar shows a clock in HH:MM form.
            assertTrue(manager.getCenterText().matches("\\d\\d:\\d\\d"));
            assertEquals("[Add contact, Chats, Settings, Exit]", manager.leftCommands.toString());
        } finally {
            // The saved settings table, the account list and the theme data are put back whatever
            // the asserts did.
            restore(old, accounts);
        }
    }

    // The left soft key lists the commands; the chosen one runs on the Dispatcher; sub-menus
    @Test
    public void menuListsCommandsRunsChosenAndOpensSubMenu() throws Exception {
        app().showContacts();
        app().showStack();
        // -6, the left soft key, opens the menu of the screen on top.
        key(-6);
        MenuScreen menu = topIs(MenuScreen.class);
        assertEquals("[Add contact, Chats, Settings, Exit]", menu.items.toString());
        choose(menu, "Settings");
        topIs(OptionsScreen.class);
        key(-7);
        topIs(ScreenStack.class);

        // Second part: a form whose command B has children B1 and B2, so choosing B must open a
        // sub-menu.
        Container form = new Container(manager, new LayoutManager());
        Command2 b = new Command2(form, "B"), b2 = new Command2(form, "B2");
        b.addChild(new Command2(form, "B1"));
        b.addChild(b2);
        form.addCommand(new Command2(form, "A"));
        form.addCommand(b);
        Object[] ran = new Object[2];
        form.setListener(c -> { ran[0] = c; ran[1] = Thread.currentThread(); });
        manager.setCurrent(form);
        try {
            key(-6);
            choose(topIs(MenuScreen.class), "B");
            // The MenuScreen read before now lists B's children, so the sub-menu is shown by that
            // same object.
            assertEquals("[B1, B2]", menu.items.toString());
            choose(menu, "B2");
            waitFor("B2 to run", () -> ran[0] == b2);
            // The listener records its thread, which must differ from the test thread because
            // commands run on the Dispatcher.
            assertNotSame(Thread.currentThread(), ran[1]);
            // two commands dispatched at once, before the thread waits, both run
            java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();
            form.setListener(c -> runs.incrementAndGet());
            // A fresh Dispatcher gets two commands in a row before its thread can wait; both must
            // reach the listener.
            Dispatcher d = new Dispatcher();
            d.dispatch(b2);
            d.dispatch(b2);
            waitFor("both to run", () -> runs.get() == 2);
        } finally {
            // The stack is shown again to leave the form, even when an assertion fails.
            app().showStack();
        }
    }

    // Multi-tap and its modes, char picker, full keyboard, left/right, Clear, Paste, TextBox, masks
    @Test
    public void textEntryInFields() throws Exception {
        option("Account");
        Container screen = topIs(AccountScreen.class);
        TextField user = (TextField) screen.getChildren().elementAt(0);
        PasswordField pass = (PasswordField) screen.getChildren().elementAt(1);
        try {
            edit("");
            // Multi-tap, not the full keyboard; each character is sent as its key code. Trace: 44
            // gives h, 2 gives a, # capitalizes one letter (33 E, then 6 m), ## gives J, #
            // switches to digits (7), # returns to letters and * opens the character picker.
            MultiTapInput.fullKeyboard = false;
            type("442#336##5#7#*");
            topIs(CharPickerScreen.class);
            keys(-4, -5);
            assertEquals("haEmJ7,", user.getText());
            type("Xy@");
            topIs(CharPickerScreen.class);
            key(-7);
            key(-3);
            type("z");
            keys(-4, -7);
            // Key code 22 pastes the clipboard text P.
            Clipboard.lastInput = "P";
            key(22);
            assertEquals("haEmJ7,XzP", user.getText());
            // Fire on the field opens the platform TextBox holding its text; ok writes new text
            // back.
            key(-5);
            waitFor("the text box", () -> shown() instanceof TextBox);
            assertEquals("haEmJ7,XzP", ((TextBox) shown()).getString());
            ok("boxed");
            assertEquals("boxed", user.getText());
            // a text longer than 512 characters opens whole
            String longText = new String(new char[600]).replace('\0', 'x');
            user.setText(longText);
            key(-5);
            waitFor("the long text box", () -> shown() instanceof TextBox);
            assertEquals(longText, ((TextBox) shown()).getString());
            ok("boxed");

            // -2 moves focus to the password field.
            key(-2);
            assertSame(pass, screen.getFocused());
            edit("");
            type("abc");
            key(-1);
            // The masked field paints the same for "abc" and "xyz" and differently for four
            // characters, so only the length shows.
            int[] abc = paint(pass);
            pass.setText("xyz");
            assertArrayEquals(abc, paint(pass));
            pass.setText("xyzw");
            assertFalse(java.util.Arrays.equals(abc, paint(pass)));
        } finally {
            // Full keyboard mode and the stack are reset even on failure, since later tests type
            // into fields.
            MultiTapInput.fullKeyboard = false;
            app().showStack();
        }
    }

    // Options -> Account stores the service login
    @Test
    public void serviceAccountIsStored() throws Exception {
        option("Account");
        topIs(AccountScreen.class);
        // The first field takes the user, -2 moves to the password, and -6 leaves the form with
        // both stored.
        edit("carol");
        key(-2);
        edit("secret1");
        key(-6);
        topIs(ScreenStack.class);
        assertEquals("carol secret1", Main.settings.get("proxyUsername") + " " + Main.settings.get("proxyPassword"));
    }

    // Options -> Settings stores each setting and applies it
    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        // A copy of the settings and the two statics they drive are kept for the finally block.
        Hashtable old = (Hashtable) Main.settings.clone();
        boolean sound = ScreenManager.soundEnabled, fullKeyb = MultiTapInput.fullKeyboard;
        String[] flags = {"sound", "vibration", "backlight", "confirmExit", "imAvatars", "fullKeyb"};
        // Cancel first, so the form is refilled from the current settings and its check boxes show
        // the stored state.
        cancelSettings();
        option("Settings");
        SettingsScreen s = topIs(SettingsScreen.class);
        Vector c = s.getChildren();
        boolean[] was = new boolean[6];
        try {
            for (int i = 0; i < 6; i++) {
                focusOn(s, (Screen) c.elementAt(i));
                // Each of the first six children is a check box; its state is noted before fire
                // flips it, so the expected value is the negation.
                was[i] = ((CheckBox) c.elementAt(i)).isChecked();
                key(-5);
            }
            ChoiceBox type = (ChoiceBox) c.elementAt(6);
            focusOn(s, type);
            // The assertion expects -4 to move the choice box to the next of three entries, 2
            // wrapping to 0.
            int next = (type.getSelectedIndex() + 1) % 3;
            key(-4);
            focusOn(s, (Screen) c.elementAt(7));
            edit("proxy.example");
            focusOn(s, (Screen) c.elementAt(8));
            edit("3128");
            key(-6);
            topIs(ScreenStack.class);
            // Each flag is stored as the string "true" or "false"; sound and full keyboard also
            // change their statics at once.
            for (int i = 0; i < 6; i++) assertEquals(flags[i], "" + !was[i], Main.settings.get(flags[i]));
            assertEquals(!was[0], ScreenManager.soundEnabled);
            assertEquals(!was[5], MultiTapInput.fullKeyboard);
            assertEquals(next + " proxy.example 3128", Main.settings.get("connType") + " "
                    + Main.settings.get("proxyHost") + " " + Main.settings.get("proxyPort"));
        } finally {
            // putAll restores the old values but keeps any key added meanwhile; the final Cancel
            // refills the form from them.
            Main.settings.putAll(old);
            ScreenManager.soundEnabled = sound;
            MultiTapInput.fullKeyboard = fullKeyb;
            cancelSettings();
        }
    }

    // Options -> IM accounts: LoginScreen stores the login; Set, check and uncheck sign in/out
    @Test
    public void imAccountLoginAndCheckBox() throws Exception {
        ContactInfo msn = (ContactInfo) Main.accounts.elementAt(1);
        // The account starts cleared and visible, and signIn brings up the service connection
        // first.
        Alerts.clearAccount(msn.id);
        msn.invisible = false;
        signIn();
        option("IM accounts");
        Alerts alerts = topIs(Alerts.class);
        // Recorded lines for a login and a logout on network 17; they are counted before and
        // after, so lines from earlier tests do not matter.
        String login = "alice 1 17 alice_m|apass1", logout = "alice 31 17";
        try {
            focusOn(alerts, msn.checkBox);
            command("Edit");
            topIs(LoginScreen.class);
            edit("alice_m");
            key(-2);
            edit("apass1");
            keys(-2, -5);
            // The counts are taken just before Set, so ins + 1 means exactly one new login was
            // sent.
            int ins = count(login), outs = count(logout);
            command("Set");
            waitFor("the login", () -> "alice_m".equals(msn.userId));
            assertEquals("apass1 true MSN (alice_m)", msn.password + " " + msn.invisible + " " + msn.checkBox.getLabel());
            waitFor("the MSN contacts", () -> app().contactScreen.lookup(17, "bob_m") != null);
            assertEquals(ins + 1, count(login));
            topIs(ScreenStack.class);
            option("IM accounts");
            focusOn(alerts, msn.checkBox);
            // Fire on the checked box signs the account out: its contacts leave the list and one
            // logout is recorded; a second fire signs in, bringing the login count to ins + 2.
            key(-5);
            waitFor("the sign-out", () -> !msn.active && count(logout) == outs + 1);
            assertNull(app().contactScreen.lookup(17, "bob_m"));
            key(-5);
            waitFor("the sign-in", () -> msn.active && count(login) == ins + 2);
        } finally {
            Alerts.clearAccount(msn.id);
            // The account is cleared and signed out if still active, so other tests find it off.
            if (msn.active) Main.disconnectAccount(msn.id);
            app().showStack();
        }
    }

    // Chat -> Smileys, arrows, select
    @Test
    public void smileyCodeGoesIntoInput() throws Exception {
        ChatWindow chat = openChat();
        TextField input = (TextField) chat.getChildren().lastElement();
        input.setText("hi ");
        focusOn(chat, input);
        key(-3);
        command("Smileys");
        topIs(SmileyScreen.class);
        // These keys move through the grid and pick the smiley whose code :-* is appended to "hi
        // ".
        keys(-2, -4, -5);
        assertEquals("hi :-*", input.getText());
        // The class must be exactly ScreenStack: the smiley grid has closed.
        assertSame(ScreenStack.class, top().getClass());
        // a tap near a cell's far corner picks that cell (column 2, row 2)
        command("Smileys");
        SmileyScreen s = topIs(SmileyScreen.class);
        // 62 = 4 + two 20-pixel cells + 18, so the point lies 18 pixels into the third cell on
        // both axes (column 2, row 2), added to the screen origin and its private offsets.
        int corner = 4 + 2 * 20 + 18;
        ScreenManager.canvas.pointerPressed(s.originX + (int) field(s, "offsetX") + corner, s.originY + (int) field(s, "offsetY") + corner);
        assertEquals(18, field(s, "selectedSmiley"));
        key(-7);
        input.setText("");
    }

    // Settings -> theme row -> file chooser -> a pack; a bad file brings the default back
    @Test
    public void themePackFromFileChooser() throws Exception {
        // The default title bar colour is noted to check the fallback later.
        Theme.resetData();
        int plain = Theme.titleBarColor;
        themeFile("tui.thm", pack());
        // A file whose bytes are not a pack, to force the error path.
        themeFile("tui-bad.thm", "not a theme".getBytes());
        option("Settings");
        SettingsScreen s = topIs(SettingsScreen.class);
        try {
            chooseTheme(s, "tui.thm");
            waitFor("the pack", () -> "file:///c/tui.thm".equals(Theme.current()));
            topIs(SettingsScreen.class);
            // The manager is painted into an image; the top-row pixel a quarter of the way across
            // must be PALETTE[1] once alpha is masked off.
            manager.repaintTarget = manager;
            assertEquals(PALETTE[1], paint(manager)[manager.getWidth() / 4] & 0xFFFFFF);
            chooseTheme(s, "tui-bad.thm");
            // A bad pack shows Theme's error message in a dialog, drops the current theme and
            // brings back the default colours.
            assertEquals(Theme.getErrorMessage(), closeDialog());
            assertNull(Theme.current());
            assertEquals(plain, Theme.titleBarColor);
        } finally {
            // resetData undoes the pack for later tests before the form is cancelled.
            Theme.resetData();
            MenuScreen.executeCommand(s.getRightCommand());
            // Cancel runs on the Dispatcher: let it finish before the next test opens a screen
            topIs(ScreenStack.class);
        }
    }

    // Contact list -> Exit asks, saves settings, theme and accounts; the next start reads them
    @Test
    public void exitSavesSettingsAndAccountsForNextStart() throws Exception {
        // A theme file and a unique proxy host mark what must survive the exit; nanoTime makes the
        // marker new on each run.
        String url = themeFile("exit.thm", pack()), marker = "exit" + System.nanoTime();
        Theme.apply(url);
        waitFor("the theme", () -> url.equals(Theme.current()));
        prepareExit("true", marker);
        Hashtable old = Main.settings;
        Vector accounts = (Vector) Main.accounts.clone();
        // guard(null) swaps in the counting proxy and returns the real emulator for the finally
        // block.
        Object real = guard(null);
        try {
            int n = exits;
            exit();
            assertEquals(LocaleStrings.get("mainConfirmExit"), dialogText());
            // -6 answers yes on the confirm dialog; the proxy stops the exit after counting it.
            key(-6);
            waitFor("the end", () -> exits == n + 1);
            // The accounts are cleared and the private loadSettings runs again, so the values
            // checked come only from the stored records.
            Main.accounts.removeAllElements();
            call(Main.class, Main.instance, "loadSettings");
            assertEquals(marker + url, Main.settings.get("proxyHost") + "" + Main.settings.get("theme"));
            assertEquals(accounts.size(), Main.accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                ContactInfo a = (ContactInfo) accounts.elementAt(i), b = (ContactInfo) Main.accounts.elementAt(i);
                // Each account is compared in order, its fields joined into one string.
                assertEquals(a.id + a.userId + a.password + a.enabled + a.invisible,
                        b.id + b.userId + b.password + b.enabled + b.invisible);
            }
        } finally {
            guard(real);
            restore(old, accounts);
        }
    }

    // Copy on a chat message, Paste in the input
    @Test
    public void copyMessageAndPasteIntoInput() throws Exception {
        ChatWindow chat = openChat();
        TextField input = (TextField) chat.getChildren().lastElement();
        input.setText("");
        focusOn(chat, input);
        // The clipboard is cleared so that its text can only come from Copy.
        Clipboard.lastInput = null;
        String text = "copy me " + System.nanoTime();
        // The server delivers a message from bob_y to alice_y, which the chat must show.
        server.say(0, "bob_y", "alice_y", text);
        waitFor("the message", () -> chat.history.toString().contains(text));
        // -1 moves focus up from the input to the message line, which offers Copy on the right
        // soft key.
        key(-1);
        assertTrue(chat.getFocused() instanceof CopyableTextField);
        assertEquals("Copy", manager.rightCommand.label);
        key(-7);
        // The clipboard text ends with the message; text before it is allowed.
        assertTrue(Clipboard.lastInput.endsWith(text));
        key(-2);
        assertSame(input, chat.getFocused());
        command("Paste");
        // The paste must leave the input equal to the clipboard text.
        waitFor("the paste", () -> Clipboard.lastInput.equals(input.getText()));
        input.setText("");
    }

    // rule: the same key within 700 ms cycles and wraps; another key or a pause commits; modes
    @Test
    public void multiTapCycleAndModes() throws Exception {
        // The shared static text field is swapped for a fresh one and given back in finally; the
        // class monitor is held while the fresh one is in use.
        TextField old = MultiTapInput.textField;
        MultiTapInput.fullKeyboard = false;
        try {
            synchronized (MultiTapInput.class) {
                MultiTapInput.setTextField(new TextField(manager));
                // 2 pressed three times within 700 ms gives c; two more presses of 2 wrap round to
                // a.
                assertEquals("c", tap("222"));
                assertEquals("a", tap("22"));
                tap("3");
                // Moving lastKeyTime back 700 ms acts as a pause, so the next 3 commits the d and
                // starts another: "add".
                MultiTapInput.lastKeyTime -= 700;
                assertEquals("add", tap("3"));
                // # then 4 5 gives one capital G and then j; ## then 6 gives M; # then 66 gives
                // digits; a further # returns to mode 0.
                assertEquals("addGj", tap("#45"));
                assertEquals("addGjM", tap("##6"));
                assertEquals("addGjM66", tap("#66"));
                tap("#");
                assertEquals(0, MultiTapInput.mode);
            }
        } finally {
            MultiTapInput.setTextField(old);
        }
    }

    // rule: content height is the margins, the children and the gaps between; the bar takes 4 px
    @Test
    public void layoutSumsAndScrollBar() throws Exception {
        Container c = new Container(manager, new LayoutManager(3));
        Screen a = box(c, 20), b = box(c, 30);
        c.add(a);
        c.add(b);
        c.layout(100, 200);
        c.setOrigin(0, 10);
        // margins 2 + 20 + gap 3 + 30 + 2; children 100 - 2 * 2 wide, placed from y 10 + 2
        assertEquals("57 false 96 12 35", c.contentHeight + " " + c.hasScrollBar + " " + a.width + " " + a.originY + " " + b.originY);
        // At 50 high the 57 of content no longer fits: the bar appears, the content width drops by
        // 4 to 96, and children get 92 after the margins.
        c.layout(100, 50);
        assertEquals("true 96 92", c.hasScrollBar + " " + c.contentWidth + " " + b.width);
    }

    // rule: RichTextPanel wraps at spaces or inside long words, finds links; getText drops the marks
    @Test
    public void richTextWrapsAndFindsLinks() throws Exception {
        Container c = new Container(manager, new LayoutManager());
        RichTextPanel p = new RichTextPanel(c), q = new RichTextPanel(c);
        // The height of an empty panel 60 wide is the base for counting the added lines.
        p.layout(60, 100);
        int one = p.height;
        String text = "alpha beta gamma abcdefghijklmnopqrstuvwxyz";
        p.append(text, 0);
        // At width 60 the text needs at least three more lines; the alphabet has no spaces, so it
        // must be broken inside the word.
        assertTrue(p.height >= one + 3 * p.getLineHeight());
        assertEquals(text, p.getText());
        q.layout(400, 100);
        // The second link is found without a scheme, and its colour is 255, not the text colour
        // 0x123456.
        q.append("see http://a.example/x and www.b.example ok", 0x123456);
        Vector links = (Vector) field(q, "links");
        TextEntry l1 = (TextEntry) links.elementAt(0), l2 = (TextEntry) links.elementAt(1);
        assertEquals("2 http://a.example/x www.b.example 255", links.size() + " " + l1.text + " " + l2.text + " " + l2.color);
        // getText returns the plain text with the link marks removed.
        assertEquals("see http://a.example/x and www.b.example ok", q.getText());
    }

    // rule: \0 \1 \2 take the arguments in any order
    @Test
    public void formatPlaceholders() {
        // Placeholder \n takes the argument at index n, so \1 puts b first.
        assertEquals("b, a and c.", LocaleStrings.format("\1, \0 and \2.", new String[] {"a", "b", "c"}));
        // An empty argument inserts nothing.
        assertEquals("a: ", LocaleStrings.format("\1: \0", new String[] {"", "a"}));
    }

    // rule: a store of one record round-trips; a missing store or one of two records loads empty
    @Test
    public void prefsStoreFormat() throws Exception {
        Hashtable h = new Hashtable();
        h.put("a", "1");
        h.put("empty", "");
        PrefsStore.save("tui.prefs", h);
        assertEquals(h, PrefsStore.load("tui.prefs"));
        RecordStore rs = RecordStore.openRecordStore("tui.prefs", false);
        // A second record in the store makes load return an empty table, as does a store that does
        // not exist.
        rs.addRecord(new byte[0], 0, 0);
        rs.closeRecordStore();
        assertTrue(PrefsStore.load("tui.prefs").isEmpty());
        assertTrue(PrefsStore.load("tui.none").isEmpty());
        // Saving again makes the store load the table again.
        PrefsStore.save("tui.prefs", h);
        assertEquals(h, PrefsStore.load("tui.prefs"));
    }

    // rule: "No" keeps the app; with confirmation off Exit saves and ends at once
    @Test
    public void exitConfirmationBranch() throws Exception {
        String no = "no" + System.nanoTime(), off = "off" + System.nanoTime();
        prepareExit("true", no);
        Object real = guard(null);
        try {
            int n = exits;
            exit();
            // Exit asks first; -7, which is No, keeps the app running, and 300 ms later no exit
            // was counted and the marker was not stored.
            topIs(YesNoAlert.class);
            key(-7);
            topIs(ScreenStack.class);
            Thread.sleep(300);
            assertEquals(n, exits);
            assertNotEquals(no, storedHost());
            // With confirmation off, Exit stores the settings and ends straight away.
            prepareExit("false", off);
            exit();
            waitFor("the end", () -> exits == n + 1);
            assertEquals(off, storedHost());
        } finally {
            guard(real);
            // Confirmation is switched back on for later tests.
            Main.settings.put("confirmExit", "true");
        }
    }

    /** Cancel on the settings form fills it from the settings again. */
    private static void cancelSettings() throws Exception {
        option("Settings");
        // The right command is Cancel, run as if chosen from the menu.
        MenuScreen.executeCommand(topIs(SettingsScreen.class).getRightCommand());
        topIs(ScreenStack.class);
    }

    /**
     * Puts the given MicroEmulator in place; null: one whose notifyDestroyed counts the exit and
     * stops it there, before the MIDlet's context is destroyed, so the MIDlet stays usable.
     */
    private static Object guard(Object emulator) throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("emulator");
        f.setAccessible(true);
        // The static emulator is read before it is replaced, so it can be returned and restored.
        Object real = f.get(null);
        f.set(null, emulator != null ? emulator : Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
                    // Any other method goes to the real emulator; notifyDestroyed counts and
                    // throws instead, so the caller's shutdown stops there.
                    if (!m.getName().equals("notifyDestroyed")) return m.invoke(real, args);
                    exits++;
                    throw new IllegalStateException("exit stopped by the test");
                }));
        return real;
    }

    private static void restore(Hashtable settings, Vector accounts) throws Exception {
        Main.accounts.removeAllElements();
        // The same account objects go back into Main.accounts, and the settings get the old table
        // object.
        for (int i = 0; i < accounts.size(); i++) Main.accounts.addElement(accounts.elementAt(i));
        Main.settings = settings;
        Theme.resetData();
    }

    private static void prepareExit(String confirm, String marker) {
        // Each exit starts disconnected, with the confirm flag and a marker host that storedHost
        // later reads back.
        Main.instance.disconnect();
        Main.settings.put("confirmExit", confirm);
        Main.settings.put("proxyHost", marker);
    }

    private static Object storedHost() {
        // Reads the record store directly, so it shows only what was saved and not the live table.
        return PrefsStore.load("shmessenger.settings").get("proxyHost");
    }

    private static void exit() throws Exception {
        app().showContacts();
        app().showStack();
        // The contact list stack must be on top before -6 opens its menu.
        topIs(ScreenStack.class);
        key(-6);
        choose(topIs(MenuScreen.class), "Exit");
    }

    /** Signs in alice with her Yahoo! account and waits until Main.connect is done. */
    private static void signIn() throws Exception {
        account(0, "alice_y", "apass0");
        connect("alice", "alice1", 0);
    }

    private static ChatWindow openChat() throws Exception {
        signIn();
        app().showContacts();
        choose(app().contactScreen, "Bob");
        // The chat must exist and hold focus before keys are sent to it.
        waitFor("the chat", () -> app().findChat(0, "bob_y") != null && app().findChat(0, "bob_y").isFocused());
        return app().findChat(0, "bob_y");
    }

    private static void chooseTheme(SettingsScreen s, String file) throws Exception {
        focusOn(s, (Screen) s.getChildren().lastElement());
        key(-5);
        FileChooserScreen chooser = topIs(FileChooserScreen.class);
        choose(chooser, "c/");
        // Waiting for depth 1 makes sure the list shows the c/ folder before the file is chosen.
        waitFor("the folder", () -> FileChooserScreen.getDepth(chooser) == 1);
        choose(chooser, file);
    }

    private static void focusOn(Container c, Screen child) throws Exception {
        int target = c.getChildren().indexOf(child);
        while (c.getFocused() != child) {
            // Moves down (-2) while the focused index is below the target, else up (-1).
            key(c.getChildren().indexOf(c.getFocused()) < target ? -2 : -1);
        }
    }

    /** Fire on the focused field opens the system TextBox; the text is entered there and OK pressed. */
    private static void edit(String text) throws Exception {
        key(-5);
        waitFor("the text box", () -> shown() instanceof TextBox);
        ok(text);
    }

    private static void ok(String text) throws Exception {
        TextBox box = (TextBox) shown();
        box.setString(text);
        // The box's commands and listener are private in Displayable, so they are read by
        // reflection; the first command is taken as OK and fired directly.
        Command ok = (Command) ((Vector) call(Displayable.class, box, "getCommands")).elementAt(0);
        ((CommandListener) call(Displayable.class, box, "getCommandListener")).commandAction(ok, box);
        // Waiting for the canvas again makes sure the app handled the command before the next key.
        waitFor("the canvas", () -> shown() == ScreenManager.canvas);
    }

    private static Displayable shown() {
        // The MIDlet's Display as the app holds it; its current displayable is a TextBox or the
        // canvas.
        return ScreenManager.midletDisplay.getCurrent();
    }

    private static String tap(String keys) {
        // Calls MultiTapInput.keyPressed directly with the characters as key codes, skipping the
        // canvas and Device's sleeps, so the taps stay within 700 ms.
        for (int i = 0; i < keys.length(); i++) MultiTapInput.keyPressed(keys.charAt(i));
        return MultiTapInput.textField.getText();
    }

    private static Object call(Class<?> type, Object owner, String method) throws Exception {
        // Only no-argument methods declared on the given class are found, so inherited ones are
        // reached by passing the declaring class.
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    private static AppController app() {
        return AppController.instance;
    }

    private static int count(String text) {
        // Counts each recorded line that contains the text, including lines from earlier tests.
        return (int) server.recorded().stream().filter(line -> line.contains(text)).count();
    }

    private static Screen box(Container c, int h) {
        return new Screen(c) {
            // A child that takes the offered width and its fixed height and paints nothing.
            protected void layout(int w, int hh) { width = w; height = h; }
            protected void paint(Graphics g, boolean force) { }
        };
    }

    private static int[] paint(Screen s) {
        // Draws the screen at origin 0,0 into an off-screen image of its size and returns the ARGB
        // pixels row by row.
        Image img = Image.createImage(s.width, s.height);
        s.setOrigin(0, 0);
        s.paint(img.getGraphics(), true);
        int[] rgb = new int[s.width * s.height];
        img.getRGB(rgb, 0, s.width, 0, 0, s.width, s.height);
        return rgb;
    }


    /** The default pack with its palette (the last image) made of PALETTE. */
    private static byte[] pack() throws Exception {
        DataInputStream in = new DataInputStream(Theme.class.getResourceAsStream("/res/img/default.thm"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The default pack is copied entry by entry: 25 entries, each a short length and its
        // bytes.
        for (int i = 0; i < 25; i++) {
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            out.writeShort(data.length);
            out.write(data);
        }
        // The palette then goes in as one extra entry: a 13 x 1 PNG whose pixels are PALETTE.
        BufferedImage palette = new BufferedImage(13, 1, BufferedImage.TYPE_INT_RGB);
        palette.setRGB(0, 0, 13, 1, PALETTE, 0, 13);
        javax.imageio.ImageIO.write(palette, "png", png);
        out.writeShort(png.size());
        png.writeTo(out);
        return bytes.toByteArray();
    }

    /** A file in the file API's root c/ (under user.home). */
    private static String themeFile(String name, byte[] data) throws Exception {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, name).toPath(), data);
        // The returned URL is how the file API names that file.
        return "file:///c/" + name;
    }
}
