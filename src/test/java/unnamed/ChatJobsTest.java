/*
 * JUnit tests that drive the emulated app through Device helpers against a scripted server
 * (Device.server), checking widget state and the command lines the server records. Every test
 * begins with online(), which signs in only when no matching session is running, so tests share
 * one running app and one session. Waiting is done with Device.waitFor on a condition, never with
 * fixed sleeps. The recorded lines are matched by substring, such as " 3 0 bob_y|hello bob", and
 * counted before and after an action so that lines from earlier tests do not count.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.ListEntry;
import shm.mobile.shmessenger.Main;

/** Jobs 10-12, 15-18, 23, 24: presence, chats, buzz, contacts, avatars, chats list and history. */
public class ChatJobsTest {
    /** Alice signed in with her Yahoo! account, the contact list shown, no overlay. */
    static ContactListScreen online() throws Exception {
        Device.start();
        Device.closeOverlays();
        MultiTapInput.fullKeyboard = true;
        // avatars() relies on avatars being enabled for the chat to ask for one.
        Main.settings.put("imAvatars", "true");
        ContactInfo a = (ContactInfo) Main.accounts.elementAt(0);
        // The full sign-in runs only when the state is not 4 or account 0 is not alice_y and
        // active; otherwise the running session is reused.
        if (Main.getConnectionState() != 4 || !a.active || !"alice_y".equals(a.userId)) {
            Device.account(0, "alice_y", "apass0");
            Device.connect("alice", "alice1", 0);
        }
        ContactListScreen list = AppController.instance.contactScreen;
        // Signed in is not enough: the test waits until bob_y is in the list, so callers can
        // choose contacts at once.
        Device.waitFor("alice's contacts", () -> a.active && list.lookup(0, "bob_y") != null);
        // Showing the contacts and then the stack makes the contact list the shown tab on top.
        AppController.instance.showContacts();
        AppController.instance.showStack();
        return list;
    }

    static ScreenStack stack() {
        return AppController.instance.screenStack;
    }

    /** Fires on the contact with that shown name and returns its chat. */
    static ChatWindow open(ContactListScreen list, String name, String id) throws Exception {
        // Chooses by shown name ("Bob") but waits by user id ("bob_y"), since the two differ.
        Device.choose(list, name);
        Device.waitFor("the chat with " + id, () -> stack().getShown() instanceof ChatWindow
                && ((ChatWindow) stack().getShown()).getItem().userId.equals(id));
        return (ChatWindow) stack().getShown();
    }

    /**
     * Wraps reflection failures in AssertionError so callers, including waitFor lambdas, need not
     * declare checked exceptions.
     */
    static Object field(Object owner, String name) {
        try {
            return Device.field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the chat header's text by reflection; it holds the contact's status or "Offline".
     */
    static String header(ChatWindow chat) {
        return (String) field(field(chat, "header"), "text");
    }

    static String history(ChatWindow chat) {
        // Locks the history while reading it, so the text is not read while another thread appends
        // to it.
        synchronized (chat.history) {
            return chat.history.toString();
        }
    }

    static ChatWindow chat(int account, String id) throws Exception {
        Device.waitFor("a chat with " + id, () -> AppController.instance.findChat(account, id) != null);
        return AppController.instance.findChat(account, id);
    }

    static String dialog(String text) throws Exception {
        // Exceptions while the top screen changes count as not yet; the full dialog text is
        // returned once a FormScreen containing the given text is on top.
        Device.waitFor("a dialog with " + text, () -> {
            try {
                return Device.top() instanceof FormScreen && ((FormScreen) Device.top()).textPanel.getText().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
        return Device.dialogText();
    }

    // ---------------------------------------------------------------- jobs

    /** Presence changes switch the list icon and badge; an open chat shows the status (7) or Offline. */
    @Test
    public void presenceAndStatus() throws Exception {
        ContactListScreen list = online();
        Device.server.presence(0, "carol_y", 1);
        Device.waitFor("carol offline", () -> list.getPresence(0, "carol_y") == 1);
        ChatWindow chat = open(list, "Carol", "carol_y");
        Device.server.presence(0, "carol_y", 0);
        Device.waitFor("online badge", () -> "carol_y - online.".equals(status()));
        Device.waitFor("the on icon", () -> list.lookup(0, "carol_y").icon == Theme.onIcon);
        Device.server.status(0, "carol_y", "Out to lunch");
        Device.waitFor("the status in the chat", () -> "Out to lunch".equals(header(chat)));
        // Counts the removal lines before going offline, so the wait below needs a new one.
        int removes = count(" 13 0 carol_y");
        Device.server.presence(0, "carol_y", 1);
        Device.waitFor("offline badge", () -> "carol_y - offline.".equals(status()));
        Device.waitFor("the off icon", () -> list.lookup(0, "carol_y").icon == Theme.offIcon);
        Device.waitFor("Offline in the chat", () -> "Offline".equals(header(chat)));
        Device.waitFor("no more status updates asked (13)", () -> count(" 13 0 carol_y") > removes);
    }

    /** Fire on a contact opens the chat; Send delivers the typed line and shows it; a reply shows. */
    @Test
    public void chat() throws Exception {
        ContactListScreen list = online();
        ChatWindow chat = open(list, "Bob", "bob_y");
        Device.type("hello bob");
        Device.command(LocaleStrings.get("imCmdSend"));
        Device.recorded(" 3 0 bob_y|hello bob");
        // The own line is shown under the user id, a reply under the contact's shown name.
        Device.waitFor("the own line", () -> history(chat).endsWith("alice_y: hello bob\n"));
        Device.server.say(0, "bob_y", "alice_y", "hi alice");
        Device.waitFor("bob's reply", () -> history(chat).endsWith("Bob: hi alice\n"));
    }

    /** Buzz reaches the contact; an incoming buzz shows in the chat with its badge. */
    @Test
    public void buzz() throws Exception {
        ContactListScreen list = online();
        ChatWindow chat = open(list, "Bob", "bob_y");
        // Counted first because earlier runs may already have recorded buzz lines.
        int sent = count(" 6 0 bob_y");
        Device.command(LocaleStrings.get("imCmdBuzz"));
        Device.waitFor("the buzz sent", () -> count(" 6 0 bob_y") > sent);
        // Leaves the chat so that the incoming buzz raises the badge.
        AppController.instance.showContacts();
        Device.server.buzz(0, "bob_y", "alice_y");
        Device.waitFor("the badge", () -> "BUZZ from bob_y".equals(status()));
        Device.waitFor("the buzz in the chat", () -> history(chat).endsWith("Bob: BUZZ!!!\n"));
    }

    /** Add contact sends the request with the selected group; accepted adds it, refused removes it. */
    @Test
    public void addContact() throws Exception {
        ContactListScreen list = online();
        // eve_y is made online first, so accepting puts her in the list with presence 0.
        Device.server.presence(0, "eve_y", 0);
        add(list, "eve_y");
        // The chosen group goes after the '|' of the add request.
        Device.recorded(" 10 0 eve_y|Work");
        Device.server.answer(0, "eve_y", "alice_y", true);
        Device.waitFor("eve online in Work", () -> list.getPresence(0, "eve_y") == 0);
        assertEquals("Work", groupOf(list, "eve_y"));
        add(list, "mal_y");
        Device.waitFor("the pending entry", () -> list.lookup(0, "mal_y") != null);
        Device.server.answer(0, "mal_y", "alice_y", false);
        assertEquals("mal_y has rejected your add request.", dialog("rejected"));
        Device.closeDialog();
        assertNull(list.lookup(0, "mal_y"));
        // a tap closes the box and sends what it holds
        Device.choose(list, "Work");
        Device.command(LocaleStrings.get("clCmdAddContact"));
        Device.topIs(InputScreen.class);
        Device.type("tap_y");
        // A tap while the input box is open closes it and sends the typed id, like key -6 in
        // add().
        ScreenManager.canvas.pointerPressed(10, 10);
        Device.recorded(" 10 0 tap_y|Work");
    }

    /**
     * Selects the Work group, opens the add box, types the id and confirms with key -6.
     */
    static void add(ContactListScreen list, String id) throws Exception {
        Device.choose(list, "Work");
        Device.command(LocaleStrings.get("clCmdAddContact"));
        Device.topIs(InputScreen.class);
        Device.type(id);
        Device.key(-6);
    }

    /**
     * Walks back from the entry to the nearest ListEntry, whose groupName is the group; for items
     * [Work entry, bob_y, eve_y] it starts at 2 and stops at 0. An unlisted id gives indexOf(null)
     * = -1, so the loop never runs and null is returned.
     */
    static String groupOf(ContactListScreen list, String id) {
        for (int i = list.items.indexOf(list.lookup(0, id)); i >= 0; i--) {
            if (list.getItem(i) instanceof ListEntry) {
                return ((ListEntry) list.getItem(i)).groupName;
            }
        }
        return null;
    }

    /** An incoming request asks; yes is sent (11) and adding back puts the user in the list. */
    @Test
    public void addRequestReceived() throws Exception {
        ContactListScreen list = online();
        Device.server.addRequest(0, "tom_y", "alice_y", "hello there");
        // Key -6 answers yes (recorded "|0"), and the second dialog offers adding back; the add
        // then carries an empty group.
        assertTrue(dialog("tom_y wants to add you").contains("hello there"));
        Device.key(-6);
        Device.recorded(" 11 0 tom_y|0");
        dialog("Add tom_y to your contact list?");
        Device.key(-6);
        Device.recorded(" 10 0 tom_y|");
        Device.waitFor("tom listed", () -> list.lookup(0, "tom_y") != null);
    }

    /** A contact removed on the server (13) leaves the list. */
    @Test
    public void contactRemoved() throws Exception {
        ContactListScreen list = online();
        // Simulates alice_y asking zoe_y and zoe_y accepting, which lists zoe_y without going
        // through the add box.
        Device.server.addRequest(0, "alice_y", "zoe_y", "");
        Device.server.answer(0, "zoe_y", "alice_y", true);
        Device.waitFor("zoe listed", () -> list.lookup(0, "zoe_y") != null);
        Device.server.removeContact(0, "alice_y", "zoe_y");
        Device.waitFor("zoe gone", () -> list.lookup(0, "zoe_y") == null);
    }

    /** A chat asks for the avatar and shows it; 16 fetches it again; the own avatar is cached and shown. */
    @Test
    public void avatars() throws Exception {
        ContactListScreen list = online();
        Device.server.addRequest(0, "alice_y", "ava_y", "");
        Device.server.answer(0, "ava_y", "alice_y", true);
        Device.waitFor("ava listed", () -> list.lookup(0, "ava_y") != null);
        ChatWindow chat = open(list, "ava_y", "ava_y");
        // Opening the chat asks for the avatar once; the server's push below must cause a second
        // request, hence the count of 2.
        Device.recorded(" 14 0 ava_y|png|32|32");
        Device.waitFor("ava's avatar", () -> chat.avatar != null);
        Object first = chat.avatar;
        Device.server.avatar(0, "ava_y");
        Device.waitFor("the new avatar", () -> chat.avatar != first && chat.avatar.getWidth() == 32);
        assertEquals(2, count(" 14 0 ava_y|png|32|32"));
        // The own avatar is cached under the key "0".
        Object own = AppController.instance.avatarCache.get("0");
        assertNotNull(own);
        Device.type("look");
        Device.command(LocaleStrings.get("imCmdSend"));
        Device.waitFor("the own line", () -> history(chat).endsWith("alice_y: look\n"));
        Vector fields = chat.getChildren();
        // The own line's field is the second-to-last child after sending, and it must carry the
        // cached image itself.
        assertSame(own, field(fields.elementAt(fields.size() - 2), "icon"));
    }

    /** Options - Chats lists the open chats, the unread one highlighted; fire shows it. */
    @Test
    public void chatsListAndTabs() throws Exception {
        online();
        // The message opens a chat without showing it, which marks its tab and adds " *" to the
        // stack title.
        Device.server.say(0, "dave_y", "alice_y", "unread line");
        ChatWindow chat = chat(0, "dave_y");
        Device.waitFor("the highlighted tab", () -> stack().isHighlighted(chat));
        assertTrue(stack().getTitle().endsWith(" *"));
        Device.option(LocaleStrings.get("optChats"));
        ChatListScreen chats = AppController.instance.chatListScreen;
        Device.waitFor("the chats list", () -> stack().getShown() == chats);
        // An unread chat's row in the chats list is drawn in the accent colour.
        assertEquals(Theme.accentColor, ((IconLabelItem) chats.getItem(Device.indexOf(chats, "dave_y"))).color);
        Device.choose(chats, "dave_y");
        Device.waitFor("the chat shown", () -> stack().getShown() == chat);
        assertFalse(stack().isHighlighted(chat));
    }

    /** Options - History shows the conversations of the open chats. */
    @Test
    public void history() throws Exception {
        online();
        Device.server.say(0, "bob_y", "alice_y", "see http://chat.example/files/x");
        Device.server.say(0, "bob_y", "alice_y", "for the record");
        ChatWindow chat = chat(0, "bob_y");
        Device.waitFor("the line", () -> history(chat).contains("Bob: for the record"));
        Device.option(LocaleStrings.get("optHistory"));
        HistoryScreen screen = Device.topIs(HistoryScreen.class);
        boolean found = false;
        // Looks for a field titled bob_y whose text holds the second line and whose focused entry,
        // once the \0 and \1 characters are removed, is exactly the link.
        for (int i = 0; i < screen.getSize(); i++) {
            CopyableTextField f = (CopyableTextField) screen.getChildren().elementAt(i);
            RichTextPanel text = (RichTextPanel) field(f, "textPanel");
            // the link ends at the line break
            found |= "bob_y".equals(f.getTitle()) && text.getText().contains("Bob: for the record")
                    && ((TextEntry) field(text, "focusedEntry")).text.toString().replace("\0", "").replace("\1", "")
                            .equals("http://chat.example/files/x");
        }
        assertTrue(found);
    }

    // ---------------------------------------------------------------- rules

    /** A live message for a chat not shown opens or highlights it with badge and vibration; a shown one gets neither. */
    @Test
    public void incomingMessageSignalsOnlyWhenTheChatIsNotShown() throws Exception {
        online();
        Main.settings.put("vibration", "true");
        // Set to 0 by reflection, so a nonzero value afterwards proves a vibration.
        setField(Main.instance, "lastVibrateTime", 0L);
        Device.server.say(0, "dave_y", "alice_y", "are you there?");
        ChatWindow chat = chat(0, "dave_y");
        Device.waitFor("the badge", () -> "Msg. from dave_y".equals(status()));
        Device.waitFor("the highlight", () -> stack().isHighlighted(chat));
        assertNotEquals(0L, field(Main.instance, "lastVibrateTime"));
        // With the chat shown, the second message must leave the time at 0 and the tab unmarked.
        stack().show(chat);
        setField(Main.instance, "lastVibrateTime", 0L);
        Device.server.say(0, "dave_y", "alice_y", "still there");
        Device.waitFor("the line", () -> history(chat).endsWith("dave_y: still there\n"));
        assertEquals(0L, field(Main.instance, "lastVibrateTime"));
        assertFalse(stack().isHighlighted(chat));
    }

    /** Offline messages (4) come at sign-in and show the time they were sent, also after a live one. */
    @Test
    public void offlineMessageShowsItsTime() throws Exception {
        online();
        Device.server.say(0, "olga_y", "alice_y", "before you left");
        ChatWindow live = chat(0, "olga_y");
        Device.waitFor("the live line", () -> history(live).contains("olga_y: before you left"));
        Main.instance.disconnect();
        // The server's "who" list must drop alice_y before the message is sent, so that it is
        // queued as offline.
        Device.waitFor("alice offline", () -> !Device.server.command("who").contains("alice_y"));
        Device.server.say(0, "olga_y", "alice_y", "while you were away");
        // Rewrites each queued message's sent time to three hours ago, so the shown time differs
        // from the time of sign-in.
        long sent = System.currentTimeMillis() - 3 * 3600000L;
        Object account = ((java.util.Map) field(Device.server, "accounts")).get("0:alice_y");
        for (Object m : (List) field(account, "waiting")) {
            ((String[]) m)[1] = "" + sent;
        }
        online();
        ChatWindow chat = chat(0, "olga_y");
        Device.waitFor("the line", () -> history(chat).contains("olga_y: while you were away"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sent);
        // Hours are not padded and minutes below 10 get a leading zero: 9:05 gives "(9:05)", 14:30
        // gives "(14:30)".
        String time = "(" + c.get(Calendar.HOUR_OF_DAY) + (c.get(Calendar.MINUTE) < 10 ? ":0" : ":") + c.get(Calendar.MINUTE) + ")";
        boolean found = false;
        for (Object f : chat.getChildren()) {
            found |= f instanceof CopyableTextField && ((CopyableTextField) f).getTitle().equals("olga_y " + time)
                    && ((RichTextPanel) field(f, "textPanel")).getText().contains("while you were away");
        }
        assertTrue(found);
    }

    /** A link in a chat line opens through the platform on fire. */
    @Test
    public void linkOpens() throws Exception {
        ContactListScreen list = online();
        List<String> urls = new java.util.ArrayList<>();
        // The emulator's message listener catches the platform request, whose text holds the URL
        // after ": ".
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> urls.add(text));
        ChatWindow chat = open(list, "Bob", "bob_y");
        Device.server.say(0, "bob_y", "alice_y", "see http://chat.example/files/a.txt please");
        Device.waitFor("the line", () -> history(chat).contains("a.txt please"));
        // Keys -1 and then -5 must reach the link in the last line and fire it.
        Device.key(-1);
        Device.key(-5);
        Device.waitFor("the platform request", () -> urls.toString().contains(": http://chat.example/files/a.txt"));
    }

    /** Busy after online is no transition: no badge; the icon stays on. */
    @Test
    public void presenceWithoutTransitionHasNoBadge() throws Exception {
        ContactListScreen list = online();
        Device.server.presence(0, "carol_y", 0);
        Device.server.presence(0, "dave_y", 1);
        Device.server.presence(0, "dave_y", 0);
        Device.waitFor("dave's badge", () -> "dave_y - online.".equals(status()));
        // carol_y goes from 0 to 2, which keeps the on icon and leaves the status showing dave's
        // badge.
        Device.server.presence(0, "carol_y", 2);
        Device.waitFor("carol busy", () -> list.getPresence(0, "carol_y") == 2);
        assertSame(Theme.onIcon, list.lookup(0, "carol_y").icon);
        assertEquals("dave_y - online.", status());
        // Both contacts end at presence 1.
        Device.server.presence(0, "carol_y", 1);
        Device.server.presence(0, "dave_y", 1);
    }

    /** A message from someone not in the list opens a chat on a temporary entry, shown offline. */
    @Test
    public void messageFromStrangerOpensTemporaryChat() throws Exception {
        ContactListScreen list = online();
        Device.server.say(0, "stranger_y", "alice_y", "hello?");
        ChatWindow chat = chat(0, "stranger_y");
        Device.waitFor("the line", () -> history(chat).contains("stranger_y: hello?"));
        // The temporary entry shows "Offline", and a 13 line is sent for it, yet it never joins
        // the list.
        assertEquals("Offline", header(chat));
        Device.recorded(" 13 0 stranger_y");
        assertNull(list.lookup(0, "stranger_y"));
    }

    /** The same user id on two networks gets two chats, each fed by its own account. */
    @Test
    public void sameIdOnTwoNetworksHasTwoChats() throws Exception {
        online();
        ContactInfo msn = Device.account(1, "alice_m", "apass1");
        try {
            Main.connect();
            Device.waitFor("alice_m signed in", () -> msn.active);
            Device.server.say(0, "bob_y", "alice_y", "via yahoo");
            Device.server.say(1, "bob_y", "alice_m", "via msn");
            // Chats are looked up by account as well as user id, so the same bob_y gives two
            // different chats.
            ChatWindow yahoo = chat(0, "bob_y"), other = chat(msn.id, "bob_y");
            assertNotSame(yahoo, other);
            Device.waitFor("the msn line", () -> history(other).contains("bob_y: via msn"));
            Device.waitFor("the yahoo line", () -> history(yahoo).contains("via yahoo"));
            assertFalse(history(yahoo).contains("via msn"));
        } finally {
            // Disables and disconnects the second account even when an assertion fails, so later
            // tests see only account 0.
            msn.enabled = false;
            if (msn.active) {
                Main.disconnectAccount(msn.id);
            }
        }
    }

    /** No to an incoming request sends the refusal and offers no adding back. */
    @Test
    public void refusedRequestOffersNoAddBack() throws Exception {
        ContactListScreen list = online();
        Device.server.addRequest(0, "ned_y", "alice_y", "");
        dialog("ned_y wants to add you");
        // Key -7 answers no and is recorded as "|1".
        Device.key(-7);
        Device.recorded(" 11 0 ned_y|1");
        // a second dialog would hold back this message
        Device.server.say(0, "ned_y", "alice_y", "pity");
        chat(0, "ned_y");
        // No FormScreen on top means no add-back dialog was offered.
        assertFalse(Device.top() instanceof FormScreen);
        assertNull(list.lookup(0, "ned_y"));
    }

    /** A full disconnect takes the contacts off the list: none is left to fire on without a connection. */
    @Test
    public void disconnectLeavesNoContactToFire() throws Exception {
        ContactListScreen list = online();
        Device.option(LocaleStrings.get("optDisconnect"));
        // The wait needs both the dropped connection and bob_y gone from the list.
        Device.waitFor("an empty list", () -> !Main.isConnected() && list.lookup(0, "bob_y") == null);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by the object's own runtime class, not
        // inherited ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Counts the recorded lines containing the text; tests take a count before an action and wait
     * for it to grow.
     */
    static int count(String text) {
        int n = 0;
        for (String line : Device.server.recorded()) {
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns null instead of throwing, so waitFor lambdas can compare the badge text directly.
     */
    static String status() {
        try {
            return Device.status();
        } catch (Exception e) {
            return null;
        }
    }
}
