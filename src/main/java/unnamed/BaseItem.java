package unnamed;

/**
 * Empty base class.
 */
public abstract class BaseItem {}
