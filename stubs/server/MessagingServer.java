/*
 * Stand-in for the messaging service the client talks to (the real one cannot be had here).
 * One Java SE process plays the authentication server, the relay, the upload service, the HTTP
 * gateway and proxy, and the file and language-pack web site. Users and IM accounts come from
 * a plain text data file (see stubs/users.txt); a console on standard input and the public
 * methods below act as any network user.
 *
 * Usage: java server.MessagingServer [data file] [protocol port] [HTTP port] [lang-pack folder]
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class MessagingServer {
    public static final String RELAY_HOST = "relay.messaging.example";
    static final String FILES_URL = "http://chat.example/files/";
    static final String[] FLAGS = {"AVAILABLE", "BUSY", "STEPPEDOUT", "BRB", "NOTATDESK", "ONPHONE"};
    static final String[] FLAG_TEXTS = {"Available", "Busy", "Stepped out", "Be right back", "Not at my desk", "On the phone"};

    /** An IM network account (network 0 Yahoo!, 1 MSN, 2 GTalk). */
    static final class Account {
        int net, slot, avatar;
        String id, password, name;
        final LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        boolean online, busy;
        String status = "AVAILABLE";
        Session session;
        final List<String[]> waiting = new ArrayList<>(); // from, time, text
        final Set<String> unwatched = new HashSet<>();     // 13: no status updates for these

        boolean lists(String user) {
            return groupOf(user) != null;
        }

        String groupOf(String user) {
            for (Map.Entry<String, List<String>> g : groups.entrySet())
                if (g.getValue().contains(user)) return g.getKey();
            return null;
        }

        /** 0 online, 1 offline (or invisible), 2 busy. */
        int presence() {
            if (!online || "INVISIBLE".equals(status)) return 1;
            return busy || "BUSY".equals(status) ? 2 : 0;
        }

        String statusText() {
            int i = Arrays.asList(FLAGS).indexOf(status);
            return i < 0 ? status : FLAG_TEXTS[i];
        }

        void send(int cmd, String payload) {
            if (session != null) session.send(cmd, slot, payload);
        }
    }

    /** One protocol connection: a socket (direct or CONNECT tunnel) or a gateway session. */
    final class Session {
        final Socket socket;
        final OutputStream out;                                            // socket only
        final ByteArrayOutputStream pending = new ByteArrayOutputStream(); // gateway: not yet polled
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();  // gateway: unparsed input
        final Map<Integer, Account> slots = new HashMap<>();
        Cipher enc, dec;
        String login, fileName;
        ByteArrayOutputStream file;
        boolean upload, closed;

        Session(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
            byte[] part = new byte[16];
            random.nextBytes(part);
            write(0x20, modulus);
            write(0x21, part);
        }

        synchronized void write(int type, byte[] data) {
            try {
                OutputStream o = out != null ? out : pending;
                byte[] f = new byte[5 + data.length];
                f[0] = (byte) type;
                f[1] = (byte) (data.length >> 24);
                f[2] = (byte) (data.length >> 16);
                f[3] = (byte) (data.length >> 8);
                f[4] = (byte) data.length;
                System.arraycopy(data, 0, f, 5, data.length);
                o.write(f);
                o.flush();
            } catch (IOException e) {
                close(socket); // the reader thread then ends the session
            }
        }

        /** Sends packet [cmd, status, payload]: encrypted once the key is known, else plain. */
        void send(int cmd, int status, byte[] payload) {
            int n = payload == null ? 0 : payload.length;
            byte[] p = new byte[enc == null ? n + 2 : (n + 2) / 16 + 1 << 4];
            p[0] = (byte) cmd;
            p[1] = (byte) status;
            if (n > 0) System.arraycopy(payload, 0, p, 2, n);
            if (enc == null) {
                write(0, p);
                return;
            }
            Arrays.fill(p, n + 2, p.length, (byte) (p.length - n - 2));
            try {
                write(1, enc.doFinal(p));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        void send(int cmd, int status, String payload) {
            send(cmd, status, payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
        }

        void setKey(byte[] key) throws GeneralSecurityException {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            enc = Cipher.getInstance("AES/ECB/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, k);
            dec = Cipher.getInstance("AES/ECB/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, k);
        }
    }

    private final File dataFile, langDir;
    private int port, httpPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> logins = new HashMap<>();        // user -> password
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // "net:id" -> account
    private final Map<String, String> tokens = new HashMap<>();        // token -> user
    private final Map<String, byte[]> files = new HashMap<>();         // path under files/ -> bytes
    private final List<String[]> uploads = new ArrayList<>();          // user, file name, link
    private final List<String[]> requests = new ArrayList<>();         // net, from, to, group, message
    private final Map<String, Session> gateway = new HashMap<>();      // X-Session id -> session
    private final Set<Session> sessions = new LinkedHashSet<>();
    private final Set<Closeable> sockets = Collections.synchronizedSet(new HashSet<Closeable>());
    private final List<String> log = new ArrayList<>();
    private byte[] modulus;
    private RSAPrivateKey privateKey;
    private ServerSocket protoServer, httpServer;
    private int nextId;
    boolean verbose;

    public MessagingServer(File dataFile, int port, int httpPort, File langDir) {
        this.dataFile = dataFile;
        this.port = port;
        this.httpPort = httpPort;
        this.langDir = langDir;
    }

    public static void main(String[] args) throws Exception {
        MessagingServer s = new MessagingServer(new File(args.length > 0 ? args[0] : "stubs/users.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 6652,
                args.length > 2 ? Integer.parseInt(args[2]) : 8080,
                new File(args.length > 3 ? args[3] : "src/main/resources/res/l10n"));
        s.verbose = true;
        s.start();
        System.out.println("protocol port " + s.getPort() + ", HTTP port " + s.getHttpPort() + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
            System.out.println(s.command(line));
        s.stop();
    }

    // ---------------------------------------------------------------- start / stop

    /** Loads the data file, makes a fresh RSA key and listens; returns once both ports listen. */
    public synchronized void start() throws IOException, GeneralSecurityException {
        load();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, random);
        KeyPair kp = g.generateKeyPair();
        modulus = unsigned(((RSAPublicKey) kp.getPublic()).getModulus());
        privateKey = (RSAPrivateKey) kp.getPrivate();
        InetAddress lo = InetAddress.getLoopbackAddress();
        protoServer = new ServerSocket(port, 50, lo);
        httpServer = new ServerSocket(httpPort, 50, lo);
        port = protoServer.getLocalPort();
        httpPort = httpServer.getLocalPort();
        accept(protoServer, false);
        accept(httpServer, true);
    }

    /** Closes every socket; the connection threads end with them. */
    public void stop() {
        close(protoServer);
        close(httpServer);
        synchronized (sockets) {
            for (Closeable c : sockets) close(c);
            sockets.clear();
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions)) end(s);
            gateway.clear();
        }
    }

    public int getPort() {
        return port;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /** Every packet the clients sent, as "user cmd status fields|separated|by|bars". */
    public synchronized List<String> recorded() {
        return new ArrayList<>(log);
    }

    private void accept(final ServerSocket ss, final boolean http) {
        thread(() -> {
            try {
                while (true) {
                    final Socket s = ss.accept();
                    sockets.add(s);
                    thread(() -> {
                        try {
                            s.setTcpNoDelay(true);
                            InputStream in = new BufferedInputStream(s.getInputStream());
                            if (http) http(s, in, s.getOutputStream());
                            else serve(s, in, s.getOutputStream());
                        } catch (IOException e) {
                            // connection gone
                        } finally {
                            close(s);
                            sockets.remove(s);
                        }
                    });
                }
            } catch (IOException e) {
                // server socket closed by stop()
            }
        });
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static byte[] unsigned(BigInteger b) {
        byte[] a = b.toByteArray();
        return a[0] == 0 && a.length > 1 ? Arrays.copyOfRange(a, 1, a.length) : a;
    }

    // ---------------------------------------------------------------- data file

    /*
     * login <user> <password>
     * account <network> <id> <password> <shown name...>
     * group <group name...>: <contact id> <contact id> ...   (a group of the account above)
     */
    private synchronized void load() throws IOException {
        logins.clear();
        accounts.clear();
        Account last = null;
        int n = 0;
        for (String line : readLines(dataFile)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 5);
            if (w[0].equals("login") && w.length >= 3) {
                logins.put(w[1], w[2]);
            } else if (w[0].equals("account") && w.length >= 4) {
                last = account(Integer.parseInt(w[1]), w[2]);
                last.password = w[3];
                last.name = w.length > 4 ? w[4] : w[2];
            } else if (w[0].equals("group") && last != null && line.indexOf(':') > 0) {
                String name = line.substring(5, line.indexOf(':')).trim();
                String rest = line.substring(line.indexOf(':') + 1).trim();
                last.groups.put(name, new ArrayList<>(rest.isEmpty()
                        ? Collections.<String>emptyList() : Arrays.asList(rest.split("\\s+"))));
            } else {
                throw new IOException(dataFile + ":" + n + ": cannot read \"" + line + "\"");
            }
        }
    }

    private static List<String> readLines(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        return lines;
    }

    /** Finds the account, or makes one for a user the data file doesn't name. */
    private Account account(int net, String id) {
        Account a = accounts.get(net + ":" + id);
        if (a == null) {
            a = new Account();
            a.net = net;
            a.id = a.name = id;
            accounts.put(net + ":" + id, a);
        }
        return a;
    }

    // ---------------------------------------------------------------- protocol connections

    /** Speaks the protocol on a socket (port 6652 or a CONNECT tunnel) until it closes. */
    private void serve(Socket socket, InputStream in, OutputStream out) throws IOException {
        Session s = new Session(socket, new BufferedOutputStream(out));
        synchronized (this) {
            sessions.add(s);
        }
        DataInputStream din = new DataInputStream(in);
        try {
            // reads on after the session ended until the client closes, so it gets every byte
            for (int type; (type = din.read()) >= 0; ) {
                byte[] data = new byte[din.readInt()];
                din.readFully(data);
                if (!s.closed) frame(s, type, data);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            if (verbose && !s.closed) System.out.println("connection ended: " + e);
        } finally {
            end(s);
        }
    }

    private synchronized void frame(Session s, int type, byte[] data) throws GeneralSecurityException {
        if (type == 0) {
            packet(s, data, false);
        } else if (type == 1) {
            byte[] p = s.dec.doFinal(data);
            packet(s, Arrays.copyOf(p, p.length - (p[p.length - 1] & 0xFF)), true);
        } else if (type == 0x26) {
            // the 32-byte session key, RSA with no padding
            byte[] k = unsigned(new BigInteger(1, data).modPow(privateKey.getPrivateExponent(), privateKey.getModulus()));
            byte[] key = new byte[32];
            System.arraycopy(k, 0, key, 32 - k.length, k.length);
            s.setKey(key);
        }
        // 0xF0 is the heartbeat: nothing to do
    }

    /** Ends a session: its accounts go offline and its socket closes for writing. */
    private synchronized void end(Session s) {
        if (s.closed) return;
        s.closed = true;
        sessions.remove(s);
        for (Account a : new ArrayList<>(s.slots.values())) signOff(a, false);
        if (s.socket != null) {
            try {
                s.out.flush();
                s.socket.shutdownOutput(); // the client reads what is left, then closes
            } catch (IOException e) {
                close(s.socket);
            }
        }
    }

    /** The client writes its strings with writeUTF: modified UTF-8, where \0 is the pair C0 80. */
    private static String[] fields(byte[] p) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 2; i < p.length; i++) {
            boolean nul = (p[i] & 0xFF) == 0xC0 && i + 1 < p.length && (p[i + 1] & 0xFF) == 0x80;
            plain.write(nul ? 0 : p[i]);
            if (nul) i++;
        }
        String s = new String(plain.toByteArray(), StandardCharsets.UTF_8);
        return (s.endsWith("\0") ? s.substring(0, s.length() - 1) : s).split("\0", -1);
    }

    private static String z(Object... f) {
        StringBuilder b = new StringBuilder();
        for (Object o : f) b.append(o).append('\0');
        return b.toString();
    }

    private void record(String entry) {
        log.add(entry);
        if (verbose) System.out.println("< " + entry);
    }

    private synchronized void packet(Session s, byte[] p, boolean encrypted) {
        int cmd = p[0] & 0xFF, st = p[1] & 0xFF;
        String[] f = fields(p);
        record((s.login == null ? "-" : s.login) + " " + cmd + " " + st + " "
                + (cmd == 33 ? (p.length - 2) + " bytes" : String.join("|", f)));
        Account a = s.slots.get(st);
        int net = st >> 4;
        if (cmd == 242) {
            String pass = logins.get(f[0]);
            if (pass != null && f.length > 1 && pass.equals(f[1])) {
                String token = new BigInteger(64, random).toString(16);
                tokens.put(token, f[0]);
                s.send(242, 0, z(token, RELAY_HOST));
            } else {
                s.send(242, 0, "Wrong user name or password.");
            }
        } else if (cmd == 244) {
            s.login = tokens.get(f[0]);
            s.upload = !encrypted;
            if (s.upload && s.login == null) end(s);
            else if (!s.upload) s.send(244, 0, s.login == null ? "Session expired, sign in again." : null);
        } else if (s.upload) {
            upload(s, cmd, f, p);
        } else if (s.login == null) {
            // 240 and 241 before the service login are only recorded
            if (cmd == 0 || cmd == 1) s.send(0, st, "Not signed in to the service.");
        } else if (cmd == 0 || cmd == 1) {
            signIn(s, st, f, cmd == 1);
        } else if (cmd == 255) {
            end(s);
        } else if (cmd == 15) {
            share(s, f[0]);
        } else if (cmd == 8) {
            for (Account x : s.slots.values()) {
                x.status = f[0];
                x.busy = f.length > 1 && f[1].equals("1");
                toContacts(x, true);
            }
        } else if (a != null) {
            accountPacket(a, cmd, f, net);
        }
        // 12, 17, 18, 19, 20, 63 and anything else: recorded above
    }

    private void accountPacket(Account a, int cmd, String[] f, int net) {
        switch (cmd) {
            case 31:
                signOff(a, false);
                break;
            case 3:
                deliver(a, account(net, f[0]), f[1]);
                break;
            case 5:
                List<String> group = a.groups.get(f[0]);
                if (group != null) for (String u : group) deliver(a, account(net, u), f[1]);
                break;
            case 6:
                account(net, f[0]).send(6, a.id);
                break;
            case 7:
                Account u = account(net, f[0]);
                a.unwatched.remove(u.id);
                a.send(7, z(u.id, u.presence() == 1 ? "Offline" : u.statusText()));
                break;
            case 13:
                a.unwatched.add(f[0]);
                break;
            case 10:
                addRequest(a, account(net, f[0]), f.length > 1 ? f[1] : "", "");
                break;
            case 11:
                answer(a, f[0], f.length > 1 && f[1].equals("0"));
                break;
            case 14:
                Account who = account(net, f[0]);
                int w = Math.max(1, Math.min(512, Integer.parseInt(f[2])));
                int h = Math.max(1, Math.min(512, Integer.parseInt(f[3])));
                byte[] id = (who.id + "\0").getBytes(StandardCharsets.UTF_8), png = avatar(who, w, h);
                byte[] data = Arrays.copyOf(id, id.length + png.length);
                System.arraycopy(png, 0, data, id.length, png.length);
                a.session.send(14, a.slot, data);
                break;
            default:
                break;
        }
    }

    private void signIn(Session s, int slot, String[] f, boolean invisible) {
        Account a = accounts.get((slot >> 4) + ":" + f[0]);
        if (a == null || a.password == null || f.length < 2 || !a.password.equals(f[1])) {
            s.send(0, slot, "Wrong ID or password for " + f[0] + ".");
            return;
        }
        if (a.session != null) signOff(a, a.session != s); // signed in elsewhere: that one gets 31
        Account old = s.slots.get(slot);
        if (old != null) signOff(old, false);
        s.slots.put(slot, a);
        a.session = s;
        a.slot = slot;
        a.online = true;
        a.busy = false;
        a.status = invisible ? "INVISIBLE" : "AVAILABLE";
        a.unwatched.clear();
        s.send(0, slot, (byte[]) null);
        for (Map.Entry<String, List<String>> g : a.groups.entrySet()) {
            StringBuilder b = new StringBuilder(z(g.getKey(), g.getValue().size()));
            for (String u : g.getValue()) {
                Account c = account(a.net, u);
                b.append(z(c.id, c.name, c.presence()));
            }
            a.send(2, b.toString());
        }
        for (String[] m : a.waiting) a.send(4, z((Object[]) m));
        a.waiting.clear();
        for (List<String> g : a.groups.values())
            for (String u : g) {
                Account c = account(a.net, u);
                if (c.presence() != 1) a.send(7, z(c.id, c.statusText()));
            }
        for (String[] r : requests)
            if (r[0].equals("" + a.net) && r[2].equals(a.id)) a.send(10, z(r[1], r[4], account(a.net, r[1]).name));
        toContacts(a, true);
    }

    private void signOff(Account a, boolean tell) {
        if (a.session != null) {
            if (tell) a.send(31, (String) null);
            a.session.slots.remove(a.slot);
            a.session = null;
        }
        a.online = false;
        toContacts(a, false);
    }

    /** Tells everyone signed in who lists a its presence (9) and, if wanted, its status text (7). */
    private void toContacts(Account a, boolean text) {
        for (Account x : accounts.values()) {
            if (x.session == null || x.net != a.net || !x.lists(a.id)) continue;
            x.send(9, z(a.id, a.presence()));
            if (text && a.presence() != 1 && !x.unwatched.contains(a.id)) x.send(7, z(a.id, a.statusText()));
        }
    }

    /** A message: 3 to a signed-in user, else kept as offline message 4. */
    private void deliver(Account from, Account to, String text) {
        if (to.session != null) to.send(3, z(from.id, text));
        else to.waiting.add(new String[] {from.id, "" + System.currentTimeMillis(), text});
    }

    private void addRequest(Account from, Account to, String group, String message) {
        if (to.lists(from.id)) {
            added(from, group, to);
            return;
        }
        requests.add(new String[] {"" + from.net, from.id, to.id, group, message});
        to.send(10, z(from.id, message, from.name));
    }

    private void answer(Account to, String requester, boolean yes) {
        for (Iterator<String[]> i = requests.iterator(); i.hasNext(); ) {
            String[] r = i.next();
            if (!r[0].equals("" + to.net) || !r[1].equals(requester) || !r[2].equals(to.id)) continue;
            i.remove();
            Account from = account(to.net, requester);
            if (yes) added(from, r[3], to);
            else from.send(11, z(1, to.id));
        }
    }

    private void added(Account from, String group, Account to) {
        List<String> g = from.groups.get(group);
        if (g == null) from.groups.put(group, g = new ArrayList<>());
        if (!g.contains(to.id)) g.add(to.id);
        from.send(11, z(0, group, to.id, to.presence()));
    }

    private void upload(Session s, int cmd, String[] f, byte[] p) {
        if (cmd == 32) {
            s.fileName = f[0];
            s.file = new ByteArrayOutputStream();
        } else if (cmd == 33 && s.file != null) {
            s.file.write(p, 2, p.length - 2);
        } else if (cmd == 34 && s.file != null) {
            String path;
            try {
                path = ++nextId + "/" + URLEncoder.encode(s.fileName, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            files.put(path, s.file.toByteArray());
            uploads.add(new String[] {s.login, s.fileName, FILES_URL + path});
            s.file = null;
            byte[] link = (FILES_URL + path).getBytes(StandardCharsets.UTF_8);
            byte[] r = new byte[link.length + 2];
            r[0] = 35;
            System.arraycopy(link, 0, r, 2, link.length);
            s.write(0, r);
        }
    }

    /** 15: the link of the sender's latest upload of that name goes to its accounts' online contacts. */
    private void share(Session s, String name) {
        String link = null;
        for (String[] u : uploads) if (u[0].equals(s.login) && u[1].equals(name)) link = u[2];
        if (link == null) return;
        for (Account a : s.slots.values())
            for (List<String> g : a.groups.values())
                for (String u : g) {
                    Account c = account(a.net, u);
                    if (c.session != null) c.send(3, z(a.id, link));
                }
    }

    /** Draws a w x h PNG: a symmetric 5x5 pattern in colours chosen by the user and avatar version. */
    private static byte[] avatar(Account a, int w, int h) {
        Random r = new Random((a.net + ":" + a.id).hashCode() * 31L + a.avatar);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE0E0E0 | r.nextInt(0x202020)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(r.nextInt(0xC0C0C0)));
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 3; x++)
                if (r.nextBoolean())
                    for (int c : new int[] {x, 4 - x})
                        g.fillRect(c * w / 5, y * h / 5, (c + 1) * w / 5 - c * w / 5, (y + 1) * h / 5 - y * h / 5);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP port

    private void http(Socket socket, InputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        if (request.length < 2) return;
        // A CONNECT request gets "200 Connection established" and is then served by this process
        // on the same socket, whatever host and port it names. A standard HTTP proxy would instead
        // open a tunnel to the named host and relay bytes both ways.
        if (request[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            serve(socket, in, out);
            return;
        }
        String host = headers.containsKey("host") ? headers.get("host") : "", path = request[1];
        // A request with an absolute URL is answered here only for the gateway, file and redirect
        // host names checked below, and any other host gets 404. A standard HTTP proxy would
        // forward such a request to the host named in the URL.
        if (path.startsWith("http://")) {
            int slash = path.indexOf('/', 7);
            host = path.substring(7, slash < 0 ? path.length() : slash);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        host = host.replaceFirst(":\\d+$", "");
        byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
        new DataInputStream(in).readFully(body);
        String session = headers.get("x-session");
        if (request[0].equals("POST") && host.equals("gateway.example") && path.startsWith("/power/c/http/")) {
            Session s;
            synchronized (this) {
                if (session == null || session.equals("new")) {
                    s = new Session(null, null);
                    sessions.add(s);
                    if (session != null) gateway.put(session = Integer.toString(++nextId), s);
                } else {
                    s = gateway.get(session);
                }
                if (s == null || s.closed && s.pending.size() == 0) {
                    gateway.remove(session);
                    respond(out, "404 Not Found", null, new byte[0]);
                    return;
                }
                s.posted.write(body);
                feed(s);
                byte[] reply = s.pending.toByteArray();
                s.pending.reset();
                if (session == null) end(s); // one-shot upload: done
                if (s.closed) gateway.remove(session);
                respond(out, "200 OK", session == null ? null : "X-Session: " + session + "\r\n", reply);
            }
        } else if (request[0].equals("GET") && host.equals("chat.example") && path.startsWith("/files/")) {
            byte[] data = file(path.substring(7));
            respond(out, data == null ? "404 Not Found" : "200 OK", null, data == null ? new byte[0] : data);
        } else if (request[0].equals("GET") && host.equals("redirect.example") && path.startsWith("/c/http/")) {
            respond(out, "302 Found", "Location: http://" + path.substring(8) + "\r\n", new byte[0]);
        } else {
            respond(out, "404 Not Found", null, new byte[0]);
        }
    }

    /** Passes every whole frame of a gateway session's posted bytes to the protocol. */
    private void feed(Session s) {
        byte[] b = s.posted.toByteArray();
        int i = 0;
        while (b.length - i >= 5) {
            int n = (b[i + 1] & 0xFF) << 24 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 8 | b[i + 4] & 0xFF;
            if (b.length - i - 5 < n) break;
            int type = b[i] & 0xFF;
            byte[] data = Arrays.copyOfRange(b, i + 5, i + 5 + n);
            i += 5 + n;
            try {
                if (type == 255) end(s);
                else if (!s.closed) frame(s, type, data);
            } catch (GeneralSecurityException | RuntimeException e) {
                end(s);
            }
        }
        s.posted.reset();
        s.posted.write(b, i, b.length - i);
    }

    /** An uploaded file, or a language pack from the folder (versioned path first, then its bare name). */
    private synchronized byte[] file(String path) throws IOException {
        if (!path.startsWith("langPacks/")) return files.get(path);
        String rest = path.substring(10);
        if (rest.contains("..")) return null;
        File f = new File(langDir, rest);
        if (!f.isFile()) f = new File(langDir, rest.substring(rest.lastIndexOf('/') + 1));
        if (!f.isFile()) return null;
        return Files.readAllBytes(f.toPath());
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + (headers == null ? "" : headers) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- network users (console and tests)

    /** User from says text to user to; offline users get it on their next sign-in. */
    public synchronized void say(int net, String from, String to, String text) {
        deliver(account(net, from), account(net, to), text);
    }

    public synchronized void buzz(int net, String from, String to) {
        account(net, to).send(6, from);
    }

    /** Sets a user's presence (0 online, 1 offline, 2 busy) as if it signed in elsewhere. */
    public synchronized void presence(int net, String user, int presence) {
        Account a = account(net, user);
        a.online = presence != 1;
        a.busy = presence == 2;
        if (a.status.equals("INVISIBLE")) a.status = "AVAILABLE";
        toContacts(a, true);
    }

    /** Sets a user's status text (a custom status; the named ones as the client sends them). */
    public synchronized void status(int net, String user, String text) {
        Account a = account(net, user);
        a.status = text;
        toContacts(a, true);
    }

    /** User from asks user to for adding; an acceptance puts to into from's first group. */
    public synchronized void addRequest(int net, String from, String to, String message) {
        Account a = account(net, from);
        addRequest(a, account(net, to), a.groups.isEmpty() ? "Friends" : a.groups.keySet().iterator().next(), message);
    }

    /** User answers requester's add request (as the client's 11 does). */
    public synchronized void answer(int net, String user, String requester, boolean yes) {
        answer(account(net, user), requester, yes);
    }

    /** Removes contact from owner's list; owner's client gets 13. */
    public synchronized void removeContact(int net, String owner, String contact) {
        Account a = account(net, owner);
        String group = a.groupOf(contact);
        if (group == null) return;
        a.groups.get(group).remove(contact);
        a.send(13, z(group, contact));
    }

    /** Changes a user's avatar; signed-in users who list it get 16. */
    public synchronized void avatar(int net, String user) {
        Account a = account(net, user);
        a.avatar++;
        for (Account x : accounts.values())
            if (x.session != null && x.net == net && x.lists(user)) x.send(16, user);
    }

    /** Sends an info text (254) to the sessions of a service login (null: all sessions). */
    public synchronized void info(String login, String text) {
        for (Session s : sessions(login)) s.send(254, 0, text);
    }

    /** Signs an IM account out of its session (31). */
    public synchronized void signOut(int net, String user) {
        signOff(account(net, user), true);
    }

    /** Closes the sessions of a service login (null: all) with a reason (245). */
    public synchronized void closeSession(String login, String reason) {
        for (Session s : sessions(login)) {
            s.send(245, 0, reason);
            end(s);
        }
    }

    /** Pings the sessions of a login (63); the echoes are recorded. */
    public synchronized void ping(String login) {
        for (Session s : sessions(login)) s.send(63, 0, "" + System.currentTimeMillis());
    }

    private List<Session> sessions(String login) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions)
            if (s.login != null && !s.upload && (login == null || login.equals(s.login))) r.add(s);
        return r;
    }

    static final String HELP = "say NET FROM TO TEXT | buzz NET FROM TO | presence NET USER 0|1|2 | status NET USER TEXT\n"
            + "add NET FROM TO [MESSAGE] | answer NET USER REQUESTER yes|no | remove NET OWNER CONTACT | avatar NET USER | signout NET USER\n"
            + "info LOGIN|* TEXT | close LOGIN|* REASON | ping LOGIN|* | who | log | quit   (NET: 0 Yahoo!, 1 MSN, 2 GTalk)";

    /** Runs one console line; returns what to print. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+", 5);
        String[] w3 = line.trim().split("\\s+", 3);
        String all = w.length > 1 && !w[1].equals("*") ? w[1] : null;
        String rest2 = w3.length > 2 ? w3[2] : "";
        try {
            switch (w[0]) {
                case "say": say(Integer.parseInt(w[1]), w[2], w[3], w[4]); break;
                case "buzz": buzz(Integer.parseInt(w[1]), w[2], w[3]); break;
                case "presence": presence(Integer.parseInt(w[1]), w[2], Integer.parseInt(w[3])); break;
                case "status": status(Integer.parseInt(w[1]), w[2], line.trim().split("\\s+", 4)[3]); break;
                case "add": addRequest(Integer.parseInt(w[1]), w[2], w[3], w.length > 4 ? w[4] : ""); break;
                case "answer": answer(Integer.parseInt(w[1]), w[2], w[3], w[4].equals("yes")); break;
                case "remove": removeContact(Integer.parseInt(w[1]), w[2], w[3]); break;
                case "avatar": avatar(Integer.parseInt(w[1]), w[2]); break;
                case "signout": signOut(Integer.parseInt(w[1]), w[2]); break;
                case "info": info(all, rest2); break;
                case "close": closeSession(all, rest2); break;
                case "ping": ping(all); break;
                case "who": return who();
                case "log": return String.join("\n", recorded());
                default: return HELP;
            }
            return "ok";
        } catch (RuntimeException e) {
            return "? " + e + "\n" + HELP;
        }
    }

    private synchronized String who() {
        StringBuilder b = new StringBuilder();
        for (Account a : accounts.values())
            if (a.online)
                b.append(a.net).append(' ').append(a.id).append(' ').append(a.presence())
                        .append(a.session != null ? " client " + a.session.login : " console").append('\n');
        return b.length() == 0 ? "nobody online" : b.toString().trim();
    }
}
