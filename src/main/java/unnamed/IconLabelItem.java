package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An item that contains an icon and a label. */
public class IconLabelItem extends DrawableItem {

    /** Label font. */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Title label. */
    public String label;

    /** Image drawn left of the label. */
    public Image icon;

    /** Label color. May be set externally. */
    public int color = 0x333333;

    public IconLabelItem(String label, Image icon) {
        this.label = label;
        this.icon = icon;
        
        this.height = (font.getHeight() + 4) > 18 ? font.getHeight() + 4 : 18;
    }

    public void paint(Graphics g, int originX, int originY) {
        g.setFont(font);
        g.setColor(color);

        if (icon != null) {
            g.drawImage(icon, originX + 4, originY + height / 2, Graphics.LEFT|Graphics.VCENTER);
            g.drawString(label, originX + icon.getWidth() + 8, originY + height - 3, Graphics.LEFT|Graphics.BOTTOM);
        } else {
            g.drawString(label, originX + 4, originY + height - 3, Graphics.LEFT|Graphics.BOTTOM);
        }
    }

    public String toString() {
        return label;
    }
}
