package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import shm.mobile.shmessenger.MessengerClient;

/**
 * Manages the socket connection to the server.  Two background threads are
 * started on connect; received packets are passed to MessengerClient.handlePacket().
 */
public final class SocketTransport extends Transport {

    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    private boolean tunnel;
    private MessengerClient listener;
    private PollThread2 reader;
    private PollThread writer;

    private String tunnelHost;  // used if tunnel proxy is in use
    private int port;           // main server port
    private int tunnelPort;     // tunnel proxy port (if enabled)

    /**
     * Opens a connection to the server.
     * @param host host name to connect to
     * @param port port to connect to
     * @param handler handler called when packets arrive
     */
    public final void connect(String host, int port, MessengerClient handler,
                              String tunnelHost, int tunnelPort) {
        if (this.connected)
            throw new RuntimeException("Already connected.");
        if (port == 443)
            tunnel = true;
        connected = true;
        sessionKey = null;
        listener = handler;
        this.host = host;
        this.port = port;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;

        try {
            if (tunnel) {
                socket = (SocketConnection) Connector.open(HandlerUI.QueryTheUrl("socket://" + tunnelHost + ":" + tunnelPort), Connector.READ_WRITE);
            } else {
                socket = (SocketConnection) Connector.open(HandlerUI.QueryTheUrl("socket://" + host + ":" + port), Connector.READ_WRITE);
            }
            socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
            socket.setSocketOption(SocketConnection.DELAY, 0);
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();

            if (tunnel) {
                tunnelHandshake(input, output, host);
            }
        } catch (Throwable t) {
            // not connected after all: a later connect may try again
            connected = false;
            try {
                socket.close();
            } catch (Exception e) { }
            throw rethrow(t);
        }

        reader = new PollThread2(this);
        writer = new PollThread(this);
        reader.start();
        writer.start();
    }

    /**
     * Negotiates a connection through an HTTP proxy tunnel to the destination server.
     */
    private static void tunnelHandshake(InputStream in, OutputStream out, String host) {
        try {
            // send CONNECT request to proxy server
            out.write(("CONNECT " + host + ":443 HTTP/1.1\r\n"
                + "Proxy-Connection: keep-alive\r\n" + "Host: " + host + "\r\n" + "\r\n").getBytes());
            out.flush();

            // read back response
            boolean lineHasText = true;
            StringBuffer response = new StringBuffer();
            while (true) {
                int c = in.read();
                if (c < 0)
                    throw new IOException("Connection failed.");
                response.append((char) c);
                if (c == '\n') {
                    if (lineHasText) {
                        lineHasText = false;
                    } else {
                        if (response.toString().startsWith("HTTP/1.1 200") || response.toString().startsWith("HTTP/1.0 200"))
                            break;
                        else
                            throw new IOException("Connection failed.");
                    }
                } else if (c != '\r') {
                    lineHasText = true;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes an outgoing message to the socket stream.
     * @param type packet type code
     * @param data field data
     */
    private void writeMessage(int type, byte[] data) {
        try {
            synchronized (output) {
                output.write(type);
                output.writeInt((data == null) ? 0 : data.length);
                if (data != null)
                    output.write(data);
                output.flush();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Sends an unencrypted data block.
     */
    public final void sendRaw(int command, int status, byte[] data, int offset, int length) {
        try {
            writeFrame(output, command, status, data, offset, length);
            output.flush();
        } catch (Exception e) {
            teardown();
        }
    }

    public final void send(int command, int status, byte[] data) {
        try {
            Transport.writeFrame(output, command, status, data, 0, (data == null) ? 0 : data.length);
            output.flush();
        } catch (Exception e) {
            teardown();
        }
    }

    /**
     * Encrypts a block of data and writes it to the server.
     */
    public final void sendEncrypted(int command, int status, byte[] data) {
        try {
            writeEncrypted(output, command, status, data);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            teardown();
        }
    }

    /**
     * Disconnects from the server.
     */
    public final void disconnect() {
        // join all threads
        if (connected) {
            teardown();
            if (Thread.currentThread() != reader) {
                try {
                    this.reader.join();
                } catch (Exception e) { }
                try {
                    this.writer.join();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Closes the connection and stops the threads.
     */
    private void teardown() {
        this.connected = false;
        try {
            this.input.close();
        } catch (Exception e) { }
        try {
            this.socket.close();
        } catch (Exception e) { }
        this.writer.stopPolling();
        this.reader.requestStop();
    }

    /**
     * Opens an additional connection to the server.
     */
    public final StreamConnection open() {
        try {
            SocketConnection connection;
            if (tunnel) {
                connection = (SocketConnection) Connector.open("socket://" + tunnelHost + ":" + tunnelPort, Connector.READ_WRITE);
            } else {
                connection = (SocketConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE);
            }
            OutputStream out = connection.openOutputStream();
            InputStream in = connection.openInputStream();
            connection.setSocketOption(SocketConnection.DELAY, 0);
            connection.setSocketOption(SocketConnection.KEEPALIVE, 0);
            if (tunnel) {
                tunnelHandshake(in, out, host);
            }
            return new SocketStreamConnection(this, out, in, connection);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Called by the reader thread to read one message.
     */
    static void readFrame(SocketTransport c) {
        try {
        final int type = c.input.read();
        final int size = c.input.readInt();
        final byte[] data = new byte[size];
        c.input.readFully(data);

        switch (type) {
            // unencrypted packet
            case 0:
                c.listener.handlePacket(data, data.length);
                break;

            // encrypted packet
            case 1:
                final byte[] decrypted = new byte[data.length];

                synchronized (c.cipher) {
                    c.cipher.init(false, c.sessionKey);
                    for (int i = 0; i < decrypted.length; i += c.cipher.processBlock(data, i, decrypted, i));

                    // strip off the padding
                    c.listener.handlePacket(decrypted, decrypted.length - decrypted[decrypted.length - 1]);
                }
                break;

            // RSA public key from the server
            case 0x20:
                c.keyExchange.init(true, new RSAKeyParameters(false, new BigInteger(1, data), BigInteger.valueOf(65537)));
                break;

            // fill the received bytes up to a 32-byte session key and send it back RSA-encrypted
            case 0x21:
                final byte[] sharedKey = new byte[32];
                Random rand = new SecureRandom();
                System.arraycopy(data, 0, sharedKey, 0, size);
                for (int i = size; i < sharedKey.length; i++) {
                    sharedKey[i] = (byte) rand.nextInt();
                }

                synchronized (c.lock) {
                    c.sessionKey = new KeyParameter(sharedKey);
                    c.writeMessage(0x26, c.keyExchange.processBlock(sharedKey, 0, sharedKey.length));
                    c.lock.notifyAll();
                }
                break;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static boolean isTunnel(SocketTransport c) {
        return c.tunnel;
    }

    static void sendHeartbeat(SocketTransport c, int code, byte[] unused) {
        // sends an empty 0xF0 message; the arguments are not used
        c.writeMessage(0xF0, null);
    }

    static MessengerClient getListener(SocketTransport c) {
        return c.listener;
    }

    static void teardown(SocketTransport c) {
        c.teardown();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
