package unnamed;

import org.bouncycastle.crypto.MultiBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES over 16-byte blocks; the key length (32 bytes here) picks AES-256.
 */
public final class BlockCipher {
	private final MultiBlockCipher engine = AESEngine.newInstance();

	/**
	 * @param key a ByteData holding the raw key
	 */
	public final void init(boolean forEncryption, CipherParams key) {
		engine.init(forEncryption, new KeyParameter(((ByteData) key).getData()));
	}

	/**
	 * Processes one block and returns its length, 16.
	 */
	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		return engine.processBlock(in, inOff, out, outOff);
	}
}
