/*
 * Reads images stored as blocks, each a two-byte length followed by that many encoded image bytes.
 * An instance reads blocks in order from one stream; readImageAfter skips a number of blocks
 * first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageReader {
	private DataInputStream dataInput;

	public ImageReader(InputStream is) {
		dataInput = new DataInputStream(is);
	}

	public final Image read() {
		return readImage(dataInput);
	}

	private static Image readImage(DataInputStream dis) {
		try {
			// High byte first: the bytes 1 and 44 give 256 + 44 = 300.
			int length = (dis.read() << 8) + dis.read();
			byte[] data = new byte[length];
			dis.readFully(data);
			Image loadedImage = null;
			// A zero-length block yields null instead of an image.
			if (length != 0) {
				loadedImage = Image.createImage( data, 0, length );
			}
			return loadedImage;
		} catch ( Throwable x ) {
            throw rethrow(x);
        }
	}

	public static Image readImageAfter( InputStream is, int index ) throws IOException {
		DataInputStream dis = new DataInputStream( is );
		int length = 0;
		// Skips index whole blocks, so index 0 reads the first image.
		for ( int i = 0; i < index; i++ ) {
			length = (dis.read() << 8) + dis.read();
			dis.skipBytes( length );
		}
		return readImage( dis );
	}

    /**
     * Throws any Throwable unchanged, checked ones included, without declaring it.
     */
    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
