/*
 * Loading this class constructs one EmptyWidget in its static initializer.
 */
package unnamed;

public abstract class Bootstrap {

    static {
        new EmptyWidget();
    }

}
