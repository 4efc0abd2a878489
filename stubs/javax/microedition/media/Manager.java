/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (it comes first on the class
 * path). "capture://..." locators give a stand-in camera: a Player that is its own VideoControl
 * and whose snapshots are pictures drawn here, encoded with javax.imageio. Every other call
 * behaves as MicroEmulator's Manager: sampled audio through its SampledAudioPlayer, MIDI through
 * its MidiAudioPlayer, tones through its PCTone, null for any other locator or type.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone tone = new PCTone();

    /**
     * Every protocol gives an empty array here, unlike MMAPI, where the content types supported
     * for that protocol are listed, even though the stream overload below plays several audio
     * types.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * A null or unsupported locator, including TONE_DEVICE_LOCATOR, gives null here, unlike MMAPI,
     * which throws IllegalArgumentException for null and MediaException when no Player can be
     * made.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer(locator.substring(10));
        }
        return null;
    }

    /**
     * A null or other type gives null here, unlike MMAPI, which throws MediaException when no
     * Player can be created.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tone.play(note, duration, volume);
    }

    /** The stand-in camera: a 320x240 source whose snapshot is a drawn test picture. */
    static final class CameraPlayer implements Player, VideoControl {
        private static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;
        private final String device;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;
        private int shots;

        CameraPlayer(String device) {
            this.device = device;
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
        }

        private void fire(String event, Object data) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
            }
        }

        public void realize() throws MediaException {
            checkOpen();
            if (state < REALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state < PREFETCHED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            if (state != STARTED) {
                state = STARTED;
                fire(PlayerListener.STARTED, Long.valueOf(0));
            }
        }

        public void stop() throws MediaException {
            checkOpen();
            if (state == STARTED) {
                state = PREFETCHED;
                fire(PlayerListener.STOPPED, Long.valueOf(0));
            }
        }

        public void deallocate() {
            checkOpen();
            if (state > REALIZED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state != CLOSED) {
                state = CLOSED;
                fire(PlayerListener.CLOSED, null);
            }
        }

        public long setMediaTime(long now) throws MediaException {
            checkOpen();
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-raw";
        }

        /**
         * The count is ignored here, unlike MMAPI, which rejects zero with
         * IllegalArgumentException and a started Player with IllegalStateException.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        /**
         * There is no state check here, unlike MMAPI, which throws IllegalStateException for an
         * unrealized or closed Player.
         */
        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException("Player is not realized");
            }
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        /**
         * The arg is ignored, so it need not be a Canvas, and a repeated call is accepted, unlike
         * MMAPI, which throws for both.
         */
        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO) {
                throw new IllegalArgumentException("Only USE_DIRECT_VIDEO is offered");
            }
            return null;
        }

        /**
         * The location is ignored, as is visibility below, and no video is ever drawn on screen.
         */
        public void setDisplayLocation(int x, int y) {
        }

        public void setVisible(boolean visible) {
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Bad display size");
            }
            displayWidth = width;
            displayHeight = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        }

        public int getSourceWidth() {
            return SOURCE_WIDTH;
        }

        public int getSourceHeight() {
            return SOURCE_HEIGHT;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public int getDisplayHeight() {
            return displayHeight;
        }

        /** Encodes a drawn picture; imageType is null or "encoding=jpeg|png[&width=w&height=h]". */
        public byte[] getSnapshot(String imageType) throws MediaException {
            checkOpen();
            String format = "jpeg";
            int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
            if (imageType != null) {
                String[] params = imageType.split("&");
                for (int i = 0; i < params.length; i++) {
                    int eq = params[i].indexOf('=');
                    String key = eq < 0 ? params[i] : params[i].substring(0, eq);
                    String value = eq < 0 ? "" : params[i].substring(eq + 1);
                    try {
                        if (key.equals("encoding")) {
                            format = value;
                        } else if (key.equals("width")) {
                            width = Integer.parseInt(value);
                        } else if (key.equals("height")) {
                            height = Integer.parseInt(value);
                        }
                    } catch (NumberFormatException e) {
                        throw new MediaException("Bad snapshot parameter: " + params[i]);
                    }
                }
            }
            if (width < 16 || height < 16 || width > 2048 || height > 2048) {
                throw new MediaException("Bad snapshot size");
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // sky, ground and sun; the sun moves with each shot so shots differ
            g.setColor(new Color(0x5A9BD5));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0x4E8A3A));
            g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
            g.setColor(new Color(0xF2C14E));
            int sun = height / 5;
            g.fillOval((shots++ * width / 8) % (width - sun), height / 8, sun, sun);
            g.setColor(Color.WHITE);
            g.drawString(device + " #" + shots, 6, height - 8);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(image, format, out)) {
                    throw new MediaException("Unsupported encoding: " + format);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
