/*
 * Holds a mutable x and y position, which defaults to the origin.
 */
package unnamed;

public final class Cursor {
    public int x = 0;
    public int y;

    public Cursor() {
        this(0, 0);
    }

    public Cursor(int x, int y) {
        this.x = x;
        this.y = y;
    }

}
