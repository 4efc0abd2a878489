package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import server.MessagingServer;
import shm.mobile.shmessenger.ContactInfo;
import shm.mobile.shmessenger.Main;

/**
 * The phone of the tests: starts the server stand-in and the MIDlet in MicroEmulator's headless
 * mode once per test JVM, sends keys to the MIDlet's canvas and reads its screens.
 */
public final class Device {
    public static MessagingServer server;
    public static ScreenManager manager;

    private Device() { }

    /** Starts the server and the MIDlet, once; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (manager != null) {
            return;
        }
        File langDir = new File("target/langpacks");
        langDir.mkdirs();
        server = new MessagingServer(new File("stubs/users.txt"), 6652, 0, langDir);
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getHttpPort());
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "shm.mobile.shmessenger.Main"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the theme and the contact list", () -> Screen.display != null
                && AppController.instance != null && ScreenManager.repaintAllowed && Screen.display.getCurrent() != null);
        manager = ScreenManager.getInstance();
    }

    /** Presses and releases one key on the canvas. */
    public static void key(int keyCode) throws Exception {
        ScreenManager.canvas.keyPressed(keyCode);
        Thread.sleep(20);
        ScreenManager.canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void keys(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    /** Types text on the full keyboard (each character is its own key code). */
    public static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /** The overlay on top, or else the current screen. */
    public static Screen top() throws Exception {
        Screen overlay = (Screen) field(manager, "overlayScreen");
        return overlay != null ? overlay : manager.getCurrent();
    }

    /** Waits until the top screen is of the given class. */
    public static <T> T topIs(Class<T> type) throws Exception {
        waitFor("a " + type.getSimpleName(), () -> { try { return type.isInstance(top()); } catch (Exception e) { return false; } });
        return type.cast(top());
    }

    /** The text of the status badge. */
    public static String status() throws Exception {
        return (String) field(manager, "statusText");
    }

    /** The text of the dialog on top (FormScreen and its kinds). */
    public static String dialogText() throws Exception {
        return ((FormScreen) topIs(FormScreen.class)).textPanel.getText();
    }

    /** Closes the dialog on top with its right soft key. */
    public static String closeDialog() throws Exception {
        String text = dialogText();
        key(-7);
        return text;
    }

    /** Opens Options (contact list: left soft key menu, settings command) and picks an entry. */
    public static void option(String label) throws Exception {
        closeOverlays();
        AppController.instance.showContacts();
        AppController.instance.showStack();
        MenuScreen.executeCommand(AppController.settingsCommand);
        ListScreen options = topIs(OptionsScreen.class);
        choose(options, label);
    }

    /** Moves the selection of a list to the item with that label and fires it. */
    public static void choose(ListScreen list, String label) throws Exception {
        waitFor("entry " + label, () -> indexOf(list, label) >= 0);
        int index = indexOf(list, label);
        for (int i = 0; list.selectedIndex != index; i++) {
            if (i > list.items.size()) {
                throw new AssertionError("cannot select " + label);
            }
            key(list.selectedIndex < index ? -2 : -1);
        }
        key(-5);
    }

    static int indexOf(ListScreen list, String label) {
        for (int i = 0; i < list.items.size(); i++) {
            if (label.equals(list.items.elementAt(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the command with that label of the screen on top (left soft key menu or right key). */
    public static void command(String label) throws Exception {
        Vector commands = manager.leftCommands;
        for (int i = 0; i < commands.size(); i++) {
            Command2 c = (Command2) commands.elementAt(i);
            if (c.label.equals(label)) {
                MenuScreen.executeCommand(c);
                Thread.sleep(100);
                return;
            }
        }
        if (manager.rightCommand != null && manager.rightCommand.label.equals(label)) {
            MenuScreen.executeCommand(manager.rightCommand);
            Thread.sleep(100);
            return;
        }
        throw new AssertionError("no command " + label + " on " + top());
    }

    /** Pops every overlay (dialogs left open by an earlier test). */
    public static void closeOverlays() throws Exception {
        Screen overlay;
        while ((overlay = (Screen) field(manager, "overlayScreen")) != null) {
            manager.popOverlay(overlay);
        }
    }

    /** Signs in as the service user with the given connection type and the enabled accounts. */
    public static void connect(String user, String password, int connType) throws Exception {
        startConnect(user, password, connType, server.getHttpPort());
        waitFor("the connection", () -> Main.getConnectionState() == 4);
        // Main.connect goes on to sign in the enabled accounts, then shows the stack
        waitFor("the sign-in", () -> {
            for (int i = 0; i < Main.accounts.size(); i++) {
                ContactInfo account = (ContactInfo) Main.accounts.elementAt(i);
                if (account.enabled && !account.active) {
                    return false;
                }
            }
            try {
                return top() == AppController.instance.screenStack;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Disconnects, stores the service login and connection settings, then picks Options -> Connect. */
    public static void startConnect(String user, String password, int connType, int proxyPort) throws Exception {
        if (Main.isConnected()) {
            Main.instance.disconnect();
        }
        Main.settings.put("proxyUsername", user);
        Main.settings.put("proxyPassword", password);
        Main.settings.put("connType", "" + connType);
        Main.settings.put("proxyHost", "localhost");
        Main.settings.put("proxyPort", "" + proxyPort);
        option(LocaleStrings.get("optConnect"));
    }

    /** Sets up the IM account of a network as LoginScreen stores it, enabled for sign-in. */
    public static ContactInfo account(int network, String id, String password) {
        ContactInfo account = (ContactInfo) Main.accounts.elementAt(network);
        account.userId = id;
        account.password = password;
        account.invisible = false;
        account.enabled = true;
        return account;
    }

    /** Waits up to 10 s for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the server recorded a line that contains the text. */
    public static String recorded(String text) throws Exception {
        waitFor("server record " + text, () -> find(text) != null);
        return find(text);
    }

    private static synchronized String find(String text) {
        for (String line : server.recorded()) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
