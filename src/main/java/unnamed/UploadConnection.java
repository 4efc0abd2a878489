/*
 * Sends commands over HTTP by collecting frames in a shared byte buffer that a PumpThread drains.
 * connect starts the pump thread and blocks until it leaves its starting state. The send methods
 * append frames to the buffer and then wake the thread. disconnect queues a closing command, wakes
 * the thread and joins it. open builds the HTTP POST stream for each request. The static accessors
 * give other code in the package access to the buffer, the client, the queueing method and the
 * empty-poll counter.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.MessengerClient;

public final class UploadConnection extends Transport {
    private MessengerClient client;
    private ByteArrayOutputStream buffer;
    private PumpThread thread;
    private int emptyPolls;

    public UploadConnection() {
        super();
        buffer = new ByteArrayOutputStream();
    }

    public final void connect(String host, int port, MessengerClient listener, String tunnelHost, int tunnelPort) throws IOException {
        if (connected) {
            throw new RuntimeException("Already connected.");
        }
        // Clears data left in the buffer and the session key from an earlier session before the
        // pump starts.
        buffer.reset();
        sessionKey = null;
        this.connected = true;
        this.host = host;
        this.client = listener;
        this.thread = new PumpThread(this);
        this.thread.start();

        synchronized(this.thread) {
            // Waits only while the pump is still in state 1. If the thread has already moved on,
            // waiting could block with no later notify.
            if (this.thread.state == 1) {
                try {
                	this.thread.wait();
                } catch (Exception ignored) {}
            }
        }

        // If connected was cleared by the time the wait ended, the connection attempt failed and
        // this throws.
        if (!this.connected) {
            throw new IOException("Connection failed");
        }
    }

    private void enqueue(int commandType, byte[] payloadData) {
        try {
            synchronized (buffer) {
                // The frame is one command byte, then the payload length as four big-endian bytes,
                // then the payload. A length of 300 is written as 0, 0, 1, 44. A null payload
                // writes a length of 0 and no body.
                buffer.write(commandType);
                int payloadLength = payloadData == null ? 0 : payloadData.length;
                buffer.write(payloadLength >> 24);
                buffer.write(payloadLength >> 16 & 0xff);
                buffer.write(payloadLength >> 8 & 0xff);
                buffer.write(payloadLength & 0xff);
                if (payloadData != null) {
                    buffer.write(payloadData);
                }
            }
            // Wakes the pump so it sends the new frame without waiting for its next poll.
            synchronized (thread) {
                thread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void send(int command, int status, byte[] data) {
        if (!connected)
            return;
        try {
            // A null data array is written as a frame with length 0.
            Transport.writeFrame(buffer, command, status, data, 0, data == null ? 0 : data.length);
            synchronized (thread) {
                thread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendRaw(int command, int status, byte[] data, int offset, int length) {
        if (!connected) return;

        try {
            Transport.writeFrame(this.buffer, command, status, data, offset, length);
            synchronized (this.thread) {
            	this.thread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendEncrypted(int command, int status, byte[] data) {
        // Unlike send and sendRaw, this does not check connected first.
        writeEncrypted(this.buffer, command, status, data);
        synchronized (this.thread) {
            thread.notifyAll();
        }
    }

    public final void disconnect() {
        synchronized (buffer) {
            // Holding the buffer lock while queueing command 255 and clearing connected means only
            // the first disconnect queues the closing frame.
            if (connected) {
                enqueue(255, null);
                connected = false;
            }
        }

        synchronized (thread) {
            thread.notifyAll();
        }

        try {
            // Blocks the caller until the pump thread ends.
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final StreamConnection open() throws IOException {
        String url = "http://gateway.example/power/c/http/" + host + "/";
        HttpConnection conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
        conn.setRequestMethod("POST");
        // Asks the server to close the connection after each POST, so each flush uses a new
        // request.
        conn.setRequestProperty("Connection", "close");
        OutputStream os = conn.openOutputStream();
        return new HttpStream(this, os, conn);
    }

    static ByteArrayOutputStream getBuffer(UploadConnection connection) {
        return connection.buffer;
    }

    static void queueCommand(UploadConnection connection, int commandType, byte[] payloadData) {
        connection.enqueue(commandType, payloadData);
    }

    static MessengerClient getClient(UploadConnection connection) {
        return connection.client;
    }

    static void setEmptyPolls(UploadConnection connection, int count) {
        connection.emptyPolls = count;
    }

    static int getEmptyPolls(UploadConnection connection) {
        return connection.emptyPolls;
    }
}
