package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * One POST through the HTTP gateway (UploadConnection.open): the output stream is the request
 * body; opening the input stream sends the request and gives the response body.
 */
final class HttpStream implements StreamConnection {
    private final OutputStream body;
    private final HttpConnection http;

    HttpStream(UploadConnection owner, OutputStream body, HttpConnection http) {
        this.body = body;
        this.http = http;
    }

    public OutputStream openOutputStream() {
        return body;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(body);
    }

    public InputStream openInputStream() throws IOException {
        body.close();
        if (http.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("Gateway: HTTP " + http.getResponseCode());
        }
        return http.openInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Closes the request; a later openInputStream fails. */
    public void close() throws IOException {
        try {
            body.close();
        } finally {
            http.close();
        }
    }
}
