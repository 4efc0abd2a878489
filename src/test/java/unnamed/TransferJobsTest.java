/*
 * Runs file transfers end to end against the server that Device starts. Test files are written
 * into the emulator's file root c/ and picked in the file chooser, and the link the server records
 * is downloaded over HTTP and compared byte for byte. Helpers set private fields by reflection to
 * fake a transport or a bad session token. Peer signs in a second user over a raw socket to read
 * what alice_y's contacts receive. Each test starts from setUp, which reuses the running device,
 * drops leftover dialogs and enables the first IM account.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.io.StreamConnection;

import org.junit.Before;
import org.junit.Test;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.MessengerClient;

/** Jobs 20-22: sending a file to a contact, sharing a file or photo, cancelling a transfer. */
public class TransferJobsTest {
    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.closeOverlays();
        // Account 0 is enabled as alice_y on each run, so Device.connect waits for its sign-in
        // before a test goes on.
        Device.account(0, "alice_y", "apass0");
    }

    /** Chat -> Send file, pick the file; the link goes to the contact and shows in the chat. */
    @Test
    public void sendsFileToContact() throws Exception {
        connect(0);
        // The recorded URL is matched by urlName: the file "note 20.txt" shows up there as
        // note_20.txt.
        sendToBob("note 20.txt", "note_20.txt");
        // Close shuts a chooser opened from the chat, and the chat's input keeps its text
        AppController.instance.showContacts();
        AppController.instance.showStack();
        Device.choose(AppController.instance.contactScreen, "Bob");
        Device.type("abc");
        Device.command(LocaleStrings.get("imCmdSendFile"));
        Device.topIs(FileChooserScreen.class);
        Device.key(-7);
        Device.topIs(ScreenStack.class);
        // The chat's private input field is read by reflection; its text must survive opening and
        // closing the chooser.
        assertEquals("abc", ((TextField) Device.field(AppController.instance.findChat(0, "bob_y"), "input")).getText());
    }

    /** The upload over the HTTP gateway: one POST through HttpStream carries the whole file. */
    @Test
    public void uploadsOverGateway() throws Exception {
        // Connection type 1 goes into the stored settings; the send path is then checked as with
        // type 0.
        connect(1);
        sendToBob("gateway.bin", "gateway.bin");
    }

    private static void sendToBob(String name, String urlName) throws Exception {
        // 70000 bytes, seeded by the size, so the file is the same on each run.
        byte[] data = put(name, 70000);
        // Waits until bob_y on network 0 is listed before his chat is opened.
        Device.waitFor("bob", () -> AppController.instance.contactScreen.lookup(0, "bob_y") != null);
        AppController.instance.showContacts();
        AppController.instance.showStack();
        Device.choose(AppController.instance.contactScreen, "Bob");
        Device.command(LocaleStrings.get("imCmdSendFile"));
        pick(name);
        // The server records the outgoing packet as "alice 3 0 bob_y|<link>"; the line is found by
        // its file-name tail.
        String line = Device.recorded("/" + urlName);
        assertTrue(line, line.startsWith("alice 3 0 bob_y|http://chat.example/files/"));
        // Everything after the first '|' is the link; downloading it must give back the exact
        // 70000 bytes.
        String link = line.substring(line.indexOf('|') + 1);
        assertArrayEquals(data, get(link));
        // After the upload the Host screen is on top, and the chat history holds the link text.
        Device.topIs(Host.class);
        assertTrue(AppController.instance.findChat(0, "bob_y").history.toString().contains(link));
    }

    /** Replies to an upload: frames of other types and packets other than 35 come before the link. */
    @Test
    public void uploadReplySkipsOtherFrames() throws Exception {
        // The reply is built raw: a frame of type 0x20 with two bytes, then a type-1 frame of 16
        // zero bytes, each laid out as a type byte, a four-byte length and the data.
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {0x20, 0, 0, 0, 2, 9, 9, 1, 0, 0, 0, 16});
        reply.write(new byte[16]);
        // Then a packet of command 7 and the packet of command 35, whose 29 bytes are exactly the
        // link, so sendStream has to pass over the first three.
        Transport.writeFrame(reply, 7, 0, "x".getBytes(), 0, 1);
        Transport.writeFrame(reply, 35, 0, "http://chat.example/files/9/a".getBytes(), 0, 29);
        // The client gets a session token and a Transport whose open() returns a connection that
        // replays the reply and swallows the request, so no network is used.
        MessengerClient client = new MessengerClient(0);
        set(client, "sessionToken", "token");
        set(client, "transport", new Transport() {
            public void connect(String h, int p, MessengerClient l, String th, int tp) { }
            public void disconnect() { }
            public void send(int c, int s, byte[] d) { }
            public void sendRaw(int c, int s, byte[] d, int o, int l) { }
            public void sendEncrypted(int c, int s, byte[] d) { }
            public StreamConnection open() {
                return new StreamConnection() {
                    public InputStream openInputStream() { return new ByteArrayInputStream(reply.toByteArray()); }
                    public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
                    public OutputStream openOutputStream() { return new ByteArrayOutputStream(); }
                    public DataOutputStream openDataOutputStream() { return new DataOutputStream(openOutputStream()); }
                    public void close() { }
                };
            }
        });
        // Three bytes are declared and three supplied: the result is the link from packet 35.
        assertEquals("http://chat.example/files/9/a",
                client.sendStream(new Transfer("a", 3), "a", new ByteArrayInputStream(new byte[3]), 3));
        // a file that ends before its size fails the upload
        try {
            // The declared size is 3 but the stream ends after 2 bytes, which must surface as an
            // IOException.
            client.sendStream(new Transfer("b", 3), "b", new ByteArrayInputStream(new byte[2]), 3);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof IOException);
        }
    }

    /** A refused upload (a token the server does not know) shows the error and leaves no transfer listed. */
    @Test
    public void failedUploadLeavesNoTransfer() throws Exception {
        // The file is written before connecting, so the chooser lists it.
        put("lost.bin", 1000);
        connect(0);
        Device.option(LocaleStrings.get("optTransfers"));
        Host host = Device.topIs(Host.class);
        // The real token is kept and put back in finally, so later sends on this connection use it
        // again.
        Object token = Device.field(Main.connection, "sessionToken");
        set(Main.connection, "sessionToken", "expired");
        try {
            Device.command(LocaleStrings.get("imCmdSendFile"));
            pick("lost.bin");
            assertEquals(LocaleStrings.format(AppController.sendFileError, new String[] {"lost.bin"}), Device.closeDialog());
        } finally {
            set(Main.connection, "sessionToken", token);
        }
        // After the refusal the transfer list on Host is empty, and the server recorded a 244
        // packet carrying the expired token.
        assertEquals(0, host.items.size());
        Device.recorded("- 244 0 expired");
    }

    /** Transfers -> Send file, then Send photo (Back to the preview, capture, Accept); each link reaches bob. */
    @Test
    public void sharesFileAndPhoto() throws Exception {
        byte[] data = put("share21.bin", 50000);
        connect(0);
        // Peer signs in as bob before anything is shared, so the packet 3 with the link reaches
        // its socket; try-with-resources closes the socket.
        try (Peer bob = new Peer()) {
            Device.option(LocaleStrings.get("optTransfers"));
            Device.command(LocaleStrings.get("imCmdSendFile"));
            pick("share21.bin");
            // Sharing from Transfers records a 15 packet with the file name, and bob's packet 3
            // gives the link.
            Device.recorded("alice 15 0 share21.bin");
            assertArrayEquals(data, get(bob.link()));

            Device.command(LocaleStrings.get("transfersCmdSendPhoto"));
            Device.topIs(CameraScreen.class);
            // Fire on the camera opens CaptureForm; Back returns to the camera, and a second fire
            // captures again.
            Device.key(-5);
            Device.topIs(CaptureForm.class);
            Device.command(LocaleStrings.get("shGUICmdBack"));
            CameraScreen camera = Device.topIs(CameraScreen.class);
            Device.key(-5);
            Device.topIs(CaptureForm.class);
            // The captured bytes are read once the preview exists, so they are the bytes that
            // Accept uploads.
            Device.waitFor("the snapshot shown", () -> CameraScreen.getPreviewImage(camera) != null);
            byte[] photo = CameraScreen.getImageData(camera);
            Device.command(LocaleStrings.get("shGUICmdAccept"));
            String link = bob.link();
            // A photo link ends in .jpg; its last path segment is the name in the server's 15
            // record.
            assertTrue(link, link.endsWith(".jpg"));
            assertArrayEquals(photo, get(link));
            Device.recorded("alice 15 0 " + link.substring(link.lastIndexOf('/') + 1));
        }
    }

    /** Transfers -> Cancel while the server reads nothing: the upload stops and leaves the list. */
    @Test
    public void cancelStopsUpload() throws Exception {
        // 16 << 20 is 16 MiB, large enough that the upload is still running when Cancel comes.
        byte[] data = put("big22.bin", 16 << 20);
        connect(0);
        Device.option(LocaleStrings.get("optTransfers"));
        Host host = Device.topIs(Host.class);
        Device.command(LocaleStrings.get("imCmdSendFile"));
        Transfer t;
        // The server object's monitor is held from the pick to the end of the cancel, so any
        // server code that synchronizes on that object waits until then.
        synchronized (Device.server) {
            pick("big22.bin");
            // The wait needs one listed transfer that has already moved some bytes, so Cancel hits
            // a live upload.
            Device.waitFor("the transfer listed", () -> host.items.size() == 1 && ((Transfer) host.items.elementAt(0)).getTransferred() > 0);
            t = (Transfer) host.items.elementAt(0);
            Device.command(LocaleStrings.get("shGUICmdCancel"));
            Device.waitFor("the transfer gone", () -> host.items.isEmpty());
        }
        // Fewer bytes than the file went out; the test then waits until no DownloadThread is
        // alive, so the upload does not run on into the next test.
        assertTrue(t.getTransferred() < data.length);
        Device.waitFor("the upload's end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(DownloadThread.class::isInstance));
        Device.closeOverlays();
    }

    /** Another user's client on its own socket (bob, signed in as bob_y): sees what alice_y's contacts get. */
    static final class Peer implements Closeable {
        /**
         * Port 6652 is the one Device.start gives the MessagingServer.
         */
        final Socket socket = new Socket("localhost", 6652);
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final Cipher enc = Cipher.getInstance("AES/ECB/NoPadding"), dec = Cipher.getInstance("AES/ECB/NoPadding");

        /**
         * A 10 s read timeout turns a missing packet into a failed test instead of a hang.
         */
        Peer() throws Exception {
            socket.setSoTimeout(10000);
            // Handshake: the first frame is the unsigned modulus, the second is cut or zero-padded
            // to a 32-byte AES key, and that key raised to 65537 mod the modulus goes back in a
            // frame of type 0x26.
            BigInteger modulus = new BigInteger(1, frame());
            byte[] key = Arrays.copyOf(frame(), 32);
            write(0x26, new BigInteger(1, key).modPow(BigInteger.valueOf(65537), modulus).toByteArray());
            // Both ciphers use that key in ECB mode without padding, so send pads by hand and
            // until strips it.
            enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Three exchanges follow, each waiting for its reply: 242 with "bob\0bob1\0", 244 with
            // the first field of the 242 reply, and 0 with bob_y's IM login.
            send(242, "bob\0bob1\0");
            send(244, until(242).split("\0")[0]);
            until(244);
            send(0, "bob_y\0bpass0\0");
            until(0);
        }

        /** The link alice_y shares with bob_y next (3). */
        String link() throws Exception {
            // Packet 3 text is NUL-separated: the sender first, then the link.
            String[] f = until(3).split("\0");
            assertEquals("alice_y", f[0]);
            return f[1];
        }

        private byte[] frame() throws IOException {
            // Frame layout: one type byte, skipped here, a big-endian int length, then the data.
            in.read();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        }

        private void write(int type, byte[] data) throws IOException {
            // A new DataOutputStream per call writes straight to the socket stream, with no buffer
            // between calls.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(type);
            out.writeInt(data.length);
            out.write(data);
        }

        private void send(int cmd, String text) throws Exception {
            // The length is ((t.length + 2) / 16 + 1) * 16, since << binds looser than +: 9 text
            // bytes give 16 and 14 give 32, so there is always at least one padding byte.
            byte[] t = text.getBytes(StandardCharsets.UTF_8), p = new byte[(t.length + 2) / 16 + 1 << 4];
            // Byte 0 is the command, byte 1 stays zero, and the text starts at byte 2.
            p[0] = (byte) cmd;
            System.arraycopy(t, 0, p, 2, t.length);
            // Each padding byte holds the padding count (5 for 9 text bytes), which until reads
            // back from the last byte.
            Arrays.fill(p, t.length + 2, p.length, (byte) (p.length - t.length - 2));
            write(1, enc.doFinal(p));
        }

        /** Reads packets (all encrypted once the key is set) up to one of that command; returns its text. */
        private String until(int cmd) throws Exception {
            while (true) {
                // Packets of other commands are dropped; the text is the bytes after the 2-byte
                // header, minus the count in the last byte.
                byte[] p = dec.doFinal(frame());
                if ((p[0] & 0xFF) == cmd) return new String(p, 2, p.length - 2 - p[p.length - 1], StandardCharsets.UTF_8);
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    private static void connect(int type) throws Exception {
        Device.connect("alice", "alice1", type);
    }

    /**
     * Like Device.field, but writing; the field must be declared on the object's own class.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static byte[] put(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes repeatable for a given size.
        new Random(size).nextBytes(data);
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
        return data;
    }

    static void pick(String name) throws Exception {
        ListScreen chooser = Device.topIs(FileChooserScreen.class);
        // The chooser starts at the roots, so c/ is entered before the file is picked.
        Device.choose(chooser, "c/");
        Device.choose(chooser, name);
    }

    static byte[] get(String link) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Device.start sets http.proxyHost and http.proxyPort, so this request goes through the
        // server's HTTP port; the body is read a byte at a time until -1.
        try (InputStream in = new URL(link).openStream()) {
            for (int c; (c = in.read()) >= 0; ) b.write(c);
        }
        return b.toByteArray();
    }
}
