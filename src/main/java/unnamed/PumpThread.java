package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import shm.mobile.shmessenger.MessengerClient;

/**
 * Carries connection type 1 through the HTTP gateway. Every request is
 * POST http://gateway.example/power/c/http/<host>/ with "Connection: close"; both bodies are
 * the protocol byte stream a socket would carry.
 * - Opening: header "X-Session: new", empty body; the answer (200) carries header
 *   "X-Session: <id>" and what the session has written so far.
 * - Polls: header "X-Session: <id>", the bytes queued since the last POST; the answer (200)
 *   holds what the session has written since (a frame may be split across answers).
 * - A frame of type 255 with length 0 in a body ends the session after that answer.
 * - Any other status (404 for an ended or unknown session) means the connection is lost.
 */
final class PumpThread extends Thread {
    /** 1 while the gateway session opens, 2 while it runs, 0 when it failed or ended. */
    int state;
    private UploadConnection owner;
    private MessengerClient client;
    private String session;
    private byte[] rest = new byte[0];

    PumpThread(UploadConnection owner) {
        this.owner = owner;
        this.client = UploadConnection.getClient(owner);
        this.state = 1;
    }

    public final void run() {
        try {
            handle(post(new byte[0]));
        } catch (Exception e) {
            e.printStackTrace();
            owner.connected = false;
        }
        synchronized (this) {
            state = owner.connected ? 2 : 0;
            notifyAll();
        }

        ByteArrayOutputStream buffer = UploadConnection.getBuffer(owner);
        boolean last = !owner.connected;
        while (!last) {
            // Polls quickly while data moves, more slowly after each empty poll.
            if (buffer.size() == 0) {
                synchronized (this) {
                    if (owner.connected) {
                        try {
                            wait(Math.min(300 * (UploadConnection.getEmptyPolls(owner) + 1), 3000));
                        } catch (InterruptedException e) { }
                    }
                }
            }
            byte[] body;
            synchronized (buffer) {
                // disconnect() queues the 255 frame and clears connected under this lock
                last = !owner.connected;
                body = buffer.toByteArray();
                buffer.reset();
            }
            try {
                byte[] answer = post(body);
                UploadConnection.setEmptyPolls(owner, body.length == 0 && answer.length == 0
                        ? UploadConnection.getEmptyPolls(owner) + 1 : 0);
                handle(answer);
            } catch (Exception e) {
                e.printStackTrace();
                // Lost while connected: release a writer waiting for the key and tell the client.
                if (owner.connected) {
                    owner.connected = false;
                    synchronized (owner.lock) {
                        owner.lock.notifyAll();
                    }
                    client.onDisconnected();
                }
                break;
            }
        }
        state = 0;
    }

    /** Sends one POST and returns the answer's body. */
    private byte[] post(byte[] body) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open("http://gateway.example/power/c/http/" + owner.host + "/", Connector.READ_WRITE);
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Connection", "close");
            http.setRequestProperty("X-Session", session == null ? "new" : session);
            OutputStream out = http.openOutputStream();
            out.write(body);
            out.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Gateway: HTTP " + http.getResponseCode());
            }
            if (session == null) {
                session = http.getHeaderField("X-Session");
                if (session == null) {
                    throw new IOException("Gateway: no session");
                }
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                answer.write(chunk, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            http.close();
        }
    }

    /** Handles every whole frame received so far and keeps the remainder. */
    private void handle(byte[] answer) {
        byte[] data = new byte[rest.length + answer.length];
        System.arraycopy(rest, 0, data, 0, rest.length);
        System.arraycopy(answer, 0, data, rest.length, answer.length);
        int pos = 0;
        while (data.length - pos >= 5) {
            int size = (data[pos + 1] & 0xFF) << 24 | (data[pos + 2] & 0xFF) << 16
                    | (data[pos + 3] & 0xFF) << 8 | data[pos + 4] & 0xFF;
            if (data.length - pos - 5 < size) {
                break;
            }
            byte[] frame = new byte[size];
            System.arraycopy(data, pos + 5, frame, 0, size);
            readFrame(data[pos] & 0xFF, frame);
            pos += 5 + size;
        }
        rest = new byte[data.length - pos];
        System.arraycopy(data, pos, rest, 0, rest.length);
    }

    /** One frame, as SocketTransport.readFrame handles it. */
    private void readFrame(int type, byte[] data) {
        switch (type) {
            // unencrypted packet
            case 0:
                client.handlePacket(data, data.length);
                break;

            // encrypted packet: decrypt, then strip off the padding
            case 1:
                final byte[] decrypted = new byte[data.length];
                synchronized (owner.cipher) {
                    owner.cipher.init(false, owner.sessionKey);
                    for (int i = 0; i < decrypted.length; i += owner.cipher.processBlock(data, i, decrypted, i));
                }
                client.handlePacket(decrypted, decrypted.length - decrypted[decrypted.length - 1]);
                break;

            // RSA public key from the server
            case 0x20:
                owner.keyExchange.init(true, new RSAKeyParameters(false, new BigInteger(1, data), BigInteger.valueOf(65537)));
                break;

            // fill the received bytes up to a 32-byte session key and send it back RSA-encrypted
            case 0x21:
                final byte[] sharedKey = new byte[32];
                Random rand = new SecureRandom();
                System.arraycopy(data, 0, sharedKey, 0, data.length);
                for (int i = data.length; i < sharedKey.length; i++) {
                    sharedKey[i] = (byte) rand.nextInt();
                }
                synchronized (owner.lock) {
                    owner.sessionKey = new KeyParameter(sharedKey);
                    UploadConnection.queueCommand(owner, 0x26, owner.keyExchange.processBlock(sharedKey, 0, sharedKey.length));
                    owner.lock.notifyAll();
                }
                break;
        }
    }
}
