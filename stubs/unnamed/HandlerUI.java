package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the third-party start-up/URL SDK: it starts the application at once, hands URLs
 * back as they are and adds nothing to requests.
 */
public final class HandlerUI {

    public HandlerUI(HandlerUIIFace app) {
        app.startPoint();
    }

    /** Returns the URL to open; the stand-in leaves it as it is. */
    public static String QueryTheUrl(String url) {
        return url;
    }

    /** Prepares a request before it is sent; the stand-in sends nothing extra. */
    public static void Request(HttpConnection connection) {
    }
}
