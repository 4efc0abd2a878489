/*
 * Presents a socket that is already connected, with its streams already open, as a
 * StreamConnection, so callers get those same stream objects back instead of opening new ones.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * An extra socket to the server (SocketTransport.open) with its streams already open.
 */
final class SocketStreamConnection implements StreamConnection {
    private final OutputStream output;
    private final InputStream input;
    private final SocketConnection socket;

    SocketStreamConnection(SocketTransport owner, OutputStream output, InputStream input, SocketConnection socket) {
        this.output = output;
        this.input = input;
        this.socket = socket;
    }

    public InputStream openInputStream() {
        return input;
    }

    /**
     * Each call wraps the same input in a new DataInputStream, so all wrappers share one read
     * position.
     */
    public DataInputStream openDataInputStream() {
        return new DataInputStream(input);
    }

    public OutputStream openOutputStream() {
        return output;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(output);
    }

    /** Closes the socket, which also ends a transfer blocked on it. */
    public void close() throws IOException {
        // The finally closes the socket even when closing either stream throws.
        try {
            input.close();
            output.close();
        } finally {
            socket.close();
        }
    }
}
