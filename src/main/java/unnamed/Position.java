package unnamed;

public final class Position {
    public int x = 0;
    public int y;

    /**
     * Delegates to the two-argument form, leaving both coordinates at zero.
     */
    public Position() {
        this(0, 0);
    }

    public Position(int x, int y) {
        this.y = y;
    }

}
