/*
 * Displays the snapshot held by its CameraScreen. showSnapshot clears the camera's preview image,
 * makes this screen current, then decodes the camera's image bytes, shrinks them with fit and
 * stores the result back as the preview. paint draws that preview centred, or the camera's wait
 * text while it is null, then the command bar. The picture lives on the camera, so both screens
 * share it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the camera's snapshot for review, with the camera's Accept and Back commands; the wait
 * text shows while the snapshot decodes.
 */
final class CaptureForm extends Screen {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final CameraScreen camera;

    CaptureForm(CameraScreen camera) {
        super(display);
        this.camera = camera;
        this.title = camera.getTitle();
        addCommand(CameraScreen.getAcceptCommand(camera));
        setRightCommand(CameraScreen.getBackCommand(camera));
    }

    /** Called once the snapshot is taken: shows the wait text, then the decoded picture. */
    final void showSnapshot() {
        // Cleared first so that a repaint during the decode shows the wait text, not the previous
        // picture.
        CameraScreen.setPreviewImage(camera, null);
        display.setCurrent(this);
        byte[] data = CameraScreen.getImageData(camera);
        try {
            CameraScreen.setPreviewImage(camera, fit(Image.createImage(data, 0, data.length)));
        } catch (Exception e) {
            e.printStackTrace();
            ScreenManager.showError(e.toString());
        }
        repaintIfDirty();
    }

    /** Scales a picture larger than the camera's preview size down to it. */
    private Image fit(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int pw = camera.previewWidth, ph = camera.previewHeight;
        // A non-positive preview size means no limit, and a picture that already fits is returned
        // as it is.
        if (pw <= 0 || ph <= 0 || (w <= pw && h <= ph)) {
            return image;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[pw * ph];
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                // This is nearest-neighbour sampling, with each axis scaled on its own, so the
                // aspect ratio may change. For example, with 640x480 to 160x120, pixel (10,5)
                // reads source row 5*480/120=20, column 10*640/160=40.
                dst[y * pw + x] = src[(y * h / ph) * w + x * w / pw];
            }
        }
        return Image.createRGBImage(dst, pw, ph, false);
    }

    protected final void layout(int width, int height) {
        this.width = width;
        this.height = height;
        laidOut = true;
    }

    protected final void paint(Graphics g, boolean force) {
        g.setColor(Theme.backgroundColor);
        g.fillRect(originX, originY, width, height);
        Image preview = CameraScreen.getPreviewImage(camera);
        if (preview != null) {
            g.drawImage(preview, originX + width / 2, originY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(Theme.textColor);
            g.setFont(font);
            g.drawString(CameraScreen.getWaitText(), originX + width / 2, originY + height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        display.paintCommands(g, force);
    }
}
