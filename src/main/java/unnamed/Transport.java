package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import shm.mobile.shmessenger.MessengerClient;

/**
 * Base class for connections to the server.  Holds the key exchange and
 * session cipher state and writes framed packets.
 */
public abstract class Transport {

    /** Current connection destination. */
    protected String host;

    /** RSA cipher used for exchanging session keys. */
    protected RSAEngine keyExchange;

    /** Encrypts packets with a shared session key. */
    protected BlockCipher cipher;

    /** Indicates whether the connection is up. */
    protected boolean connected;

    /** Session key used by the cipher. */
    protected KeyParameter sessionKey;

    /** Lock used to wait for the session key to be received. */
    protected Object lock;

    /** Constructor. */
    protected Transport() {
        this.lock = new Object();
        this.keyExchange = new RSAEngine();
        this.cipher = AESEngine.newInstance();
    }

    /**
     * Opens a server connection.
     * @param host host name to connect to
     * @param port port to connect to
     * @param listener handler called when packets arrive
     */
    public abstract void connect(String host, int port, MessengerClient listener, String tunnelHost, int tunnelPort) throws IOException;

    /**
     * Disconnects from the server.
     */
    public abstract void disconnect();

    /**
     * Sends a message to the server.
     * @param command message code
     * @param status the word immediately following the command code
     * @param data the contents of the packet that follow the header
     */
    public abstract void send(int command, int status, byte[] data);

    /**
     * Writes an unencrypted data block to the specified stream.
     * @param command command code
     * @param status status field (ignored; 0 is written)
     * @param data data to write
     */
    public final void writeFrame(OutputStream out, int command, int status, byte[] data) {
        writeFrame(out, command, 0, data, 0, (data == null) ? 0 : data.length);
    }

    /**
     * Writes an unencrypted data block to the specified stream. Supports providing an offset and length value for the data to be written
     * @param out OutputStream to use to sent the data
     * @param command command code
     * @param status status field
     * @param data data to write
     * @param offset offset in the array "data" to start reading
     * @param length length of "data" array to write
     */
    public static void writeFrame(OutputStream out, int command, int status, byte[] data, int offset, int length) {
        try {
            synchronized (out) {
                out.write(0);
                int frameLength = (data == null) ? 2 : length + 2;
                out.write(frameLength >> 24);
                out.write((frameLength >> 16) & 0xFF);
                out.write((frameLength >> 8) & 0xFF);
                out.write(frameLength & 0xFF);
                out.write(command);
                out.write(status);
                if (data != null)
                    out.write(data, offset, length);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Sends an unencrypted data block to the server.
     */
    public abstract void sendRaw(int command, int status, byte[] data, int offset, int length);

    /**
     * Encrypts a block of data and writes it to the server.
     */
    public abstract void sendEncrypted(int command, int status, byte[] data);

    /**
     * Writes an encrypted block of data to the specified output stream.
     * @param command command code
     * @param status status word
     * @param data data to write
     */
    protected final void writeEncrypted(OutputStream out, int command, int status, byte[] data) {

        if (!connected)
            return;

        // wait for the session key
        synchronized (lock) {
            if (sessionKey == null) {
                try {
                    lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // command and status bytes, then the data, padded to a multiple of 16 bytes
        int dataLength = data.length + 2;
        final byte[] padded = new byte[dataLength / 16 + 1 << 4];
        padded[0] = (byte) command;
        padded[1] = (byte) status;
        System.arraycopy(data, 0, padded, 2, data.length);

        // PKCS padding
        for (int i = dataLength; i < padded.length; i++)
            padded[i] = (byte) (padded.length - dataLength);

        final byte[] encrypted = new byte[padded.length];
        try {
            synchronized (cipher) {
                cipher.init(true, sessionKey);
                for (int i = 0; i < padded.length; i += cipher.processBlock(padded, i, encrypted, i));
            }

            synchronized (out) {
                out.write(1);
                out.write(encrypted.length >> 24);
                out.write((encrypted.length >> 16) & 0xFF);
                out.write((encrypted.length >> 8) & 0xFF);
                out.write(encrypted.length & 0xFF);
                out.write(encrypted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an additional connection to the server.
     */
    public abstract StreamConnection open() throws IOException;

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
