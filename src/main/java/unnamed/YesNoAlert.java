package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Shows a modal dialog with two answering options (yes and no). */
public final class YesNoAlert extends FormScreen {

    /** Alert sound effect. */
    private static Player questionSound;

    static {
        try {
            questionSound = Manager.createPlayer(new Object().getClass().getResourceAsStream("/shm/mobile/shgui/res/snd/sndQuestion.wav"), "audio/x-wav");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Text to draw in the yes and no buttons. */
    private static final String yesLabel = LocaleStrings.get("shGUICmdYes");
    private static final String noLabel = LocaleStrings.get("shGUICmdNo");

    /** Answer entered by the user: 1 for the right soft key, 0 for the left one. */
    private int result = -1;

    public YesNoAlert() {
        player = questionSound;
        icon = Theme.questionIcon;
    }

    /**
     * Shows the dialog and waits for a response.  Result is 1 for the right
     * soft key and 0 for the left one.
     */
    public final int showForm(String message) {
        super.showForm(message);
        synchronized (this) {
            try {
                // an answer given before the wait is kept in result
                while (result < 0) this.wait();
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Paints the yes/no prompt.
     * @param g drawing context
     * @param needsRepaint repaint flag
     */
    protected final void paint(Graphics g, boolean needsRepaint) {
        synchronized (lock) {
            g.setClip(display.originX, display.originY, display.width, display.height);
            ScreenManager.drawBorderedBox(g, Theme.dialogFrame, originX, originY, width, bottomBarHeight);
            g.drawImage(icon, originX + 8, originY + 8, Graphics.TOP|Graphics.LEFT);
            textPanel.paint(g, true);
        }
        display.paintCommandBar(g, yesLabel, noLabel);
    }

    protected final void pointerPressed(int x, int y) { }

    /**
     * Handles key presses on the yes/no prompt.
     * @param key scan code of key that was pressed
     */
    protected final boolean keyPressed(int key) {
        switch (key) {
            // right soft key
            case -7:
                result = 1;
                this.close();
                synchronized (this) {
                    this.notifyAll();
                }
                return true;

            // left soft key
            case -6:
                result = 0;
                this.close();
                synchronized (this) {
                    this.notifyAll();
                }
                return true;
        }
        return true;
    }
}
