package unnamed;

/** Marker for asymmetric keys. */
public interface KeyParams extends CipherParams {}
