/*
 * Holds one piece of laid-out text with its style, range, position and size.
 */
package unnamed;

final class TextEntry {
    TextEntry(RichTextPanel panel) { super(); }
    StringBuffer text;
    boolean link;
    int color;
    int x;
    int y;
    int start;
    int end;
    int width;
    int height;
    boolean newLine;
}
