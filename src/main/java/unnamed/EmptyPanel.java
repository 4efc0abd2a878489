/*
 * Declares a BaseWidget subclass that adds no fields or behaviour.
 */
package unnamed;

public final class EmptyPanel extends BaseWidget {}
