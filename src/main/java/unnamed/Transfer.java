package unnamed;

import javax.microedition.lcdui.Graphics;

/** A row of the transfers screen: file name, percentage done and a progress bar. */
public final class Transfer extends IconLabelItem {

    /** The list that shows this transfer; repainted as the transfer moves. */
    Host host;

    private final String fileName;
    private final int length;
    private int transferred;

    public Transfer(String fileName, int length) {
        super(fileName, null);
        this.fileName = fileName;
        this.length = length;
        setTransferred(0);
    }

    public final int getTransferred() {
        return transferred;
    }

    public final void setTransferred(int bytes) {
        transferred = bytes;
        label = fileName + " " + percent() + "%";
        if (host != null) {
            host.repaint();
        }
    }

    private int percent() {
        return length <= 0 ? 0 : (int) ((long) Math.min(transferred, length) * 100 / length);
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        int w = width - 8;
        g.setColor(Theme.gridColor);
        g.drawLine(x + 4, y + height - 2, x + 4 + w, y + height - 2);
        g.setColor(Theme.accentColor);
        g.fillRect(x + 4, y + height - 3, w * percent() / 100, 3);
    }
}
