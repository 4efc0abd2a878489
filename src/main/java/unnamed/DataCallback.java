/*
 * Receives a block of bytes through its single onData method.
 */
package unnamed;

public interface DataCallback {

    void onData(byte[] data);
}
