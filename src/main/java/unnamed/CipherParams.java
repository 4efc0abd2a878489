package unnamed;

/** Marker for keys handed to the ciphers' init. */
public interface CipherParams {}
