package unnamed;

/**
 * Holds text copied from a field.
 */
public final class Clipboard {
    public static String lastInput;
}
