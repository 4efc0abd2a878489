package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image and its position.
 */
final class ImageSlot {

    Image image;
    int cellX, cellY;

    ImageSlot(RichTextPanel owner) { }
}
