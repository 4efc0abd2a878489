/*
 * Shows a grid of punctuation characters as an overlay at the bottom of the screen and inserts the
 * chosen one into a TextField. Call open first: it resets the cursor, stores the target field and
 * pushes the overlay. layout sizes the grid from the font and available width, and setOrigin
 * centers it. keyPressed moves a wrapping cursor over the cells. Select inserts and commits the
 * character and pops the overlay; cancel only pops it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CharPickerScreen extends Screen {
    private static final String SELECT_LABEL = LocaleStrings.get("shGUICmdSelect");
    private static final String CANCEL_LABEL = LocaleStrings.get("shGUICmdCancel");
    private static final Font charFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private int pickerHeight;
    private int rows;
    private int cols;
    private char[] chars = new char[]{'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}', '\\', '~', '^', '#', '|'};
    private int cellWidth;
    private int cellHeight;
    private int cursorCol;
    private int cursorRow;
    private int gridLeft;
    private TextField target;

    protected CharPickerScreen() {
        super(Screen.display);
    }

    protected final void layout(int w, int h) {
        width = w;
        height = h;
        // Each cell is as wide as the widest typical glyph plus padding. For example, a
        // charWidth('M') of 8 gives a cellWidth of 12, and a width of 100 gives (100-4)/12 = 8
        // columns. The 31 characters then need 31/8 = 3 full rows plus 1 for the remainder of 7,
        // so 4 rows.
        cellWidth = charFont.charWidth('M') + 4;
        cols = (width - 4) / cellWidth;
        rows = chars.length / cols;
        if (chars.length % cols != 0) ++rows;
        cellHeight = charFont.getHeight() + 4;
        // The 10 extra pixels are the 5-pixel margin above and below the grid that paint uses.
        pickerHeight = rows * cellHeight + 10;
        laidOut = true;
    }

    protected final void setOrigin(int x, int y) {
        // Centers the grid horizontally in the given width.
        gridLeft = (x + width - cellWidth * cols) / 2;
        // The picker is anchored to the bottom of the area, so the origin is moved down by height
        // minus pickerHeight.
        super.setOrigin(x, y + height - pickerHeight);
    }

    protected final boolean keyPressed(int keyCode) {
        switch (keyCode) {
        case -7:
            Screen.display.popOverlay(this);
            return true;
        case -4:
        case -39:
        case Canvas.KEY_NUM6:
            ++cursorCol;
            break;
        case -2:
        case Canvas.KEY_NUM8:
            ++cursorRow;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            --cursorRow;
            break;
        case -3:
        case -38:
        case Canvas.KEY_NUM4:
            --cursorCol;
            break;
        case -5:
        case -6:
        case -42:
        case Canvas.KEY_NUM5:
            target.insertChar(chars[cursorRow * cols + cursorCol]);
            target.commitChar();
            Screen.display.popOverlay(this);
            return true;
        }
        // Moving left off column 0 wraps to the last column of the previous row, and moving right
        // past the last column wraps to the next row.
        if (cursorCol < 0) {
            --cursorRow;
            cursorCol = cols - 1;
        }
        if (cursorCol >= cols) {
            cursorCol = 0;
            ++cursorRow;
        }
        // Rows wrap top to bottom. This runs after the column wrap, so that wrap cannot leave an
        // out-of-range row.
        if (cursorRow < 0) cursorRow = rows - 1;
        if (cursorRow >= rows) cursorRow = 0;
        // The last row can be partly empty: with 8 columns, row 3 holds only indices 24 to 30.
        // Landing on index 31 or beyond sends the cursor back to the first cell.
        if (cursorRow * cols + cursorCol >= chars.length) {
            cursorCol = 0;
            cursorRow = 0;
        }
        super.repaintIfDirty();
        return true;
    }

    protected final void paint(Graphics g, boolean force) {
        ScreenManager.drawBorderedBox(g, Theme.boxBackground, originX, originY, width, pickerHeight);
        g.setColor(Theme.gridColor);
        g.drawRect(gridLeft, originY + 5, cellWidth * cols - 1, pickerHeight - 11);
        g.setFont(charFont);
        for (int i = 1; i < rows; i++) {
            g.drawLine(gridLeft, originY + 5 + cellHeight * i, gridLeft + cellWidth * cols - 1, originY + 5 + cellHeight * i);
        }
        for (int i = 1; i < cols; i++) {
            g.drawLine(gridLeft + cellWidth * i, originY + 5, gridLeft + cellWidth * i, originY + 5 + cellHeight * rows - 1);
        }
        g.setColor(Theme.highlightColor);
        // The highlight is inset one pixel inside the grid lines of the cursor's cell.
        g.fillRect(gridLeft + cellWidth * cursorCol + 1, originY + cellHeight * cursorRow + 6, cellWidth - 1, cellHeight - 1);
        g.setColor(Theme.textColor);
        int i = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // The character is centered horizontally in its cell, and its top sits 2 pixels
                // below the cell's top line.
                g.drawChar(chars[i], gridLeft + cellWidth * x + (cellWidth - charFont.charWidth(chars[i])) / 2, originY + 7 + cellHeight * y, 0);
                // Stops filling cells once every character is drawn, which leaves the trailing
                // cells of a partial last row empty.
                if (++i >= chars.length) {
                    break;
                }
            }
        }
        Screen.display.paintCommandBar(g, SELECT_LABEL, CANCEL_LABEL);
    }

    protected final void open(TextField tf) {
        cursorCol = 0;
        cursorRow = 0;
        target = tf;
        Screen.display.pushOverlay(this);
    }

    public final void repaintIfDirty() {
        super.repaintIfDirty();
    }

}
