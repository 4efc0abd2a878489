/*
 * Declares a BaseItem subclass that adds no fields or behaviour.
 */
package unnamed;

final class EmptyWidget extends BaseItem {}
