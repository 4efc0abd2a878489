package unnamed;

public final class RsaCipher {
	private RsaBlockEngine engine;

	/**
	 * The engine is created once and reused on later calls.
	 */
	public final void init(boolean forEncryption, CipherParams bArr ) {
		if (engine == null) {
			engine = new RsaBlockEngine();
		}
		engine.init(forEncryption, bArr);
	}

	/**
	 * Throws IllegalStateException if init was never called.
	 */
	public final byte[] process(byte[] data, int offset, int length) {
		if (engine == null) {
			throw new IllegalStateException("RSA engine not initialised");
		} else {
			return engine.convertOutput(engine.processBlock(engine.convertInput(data, offset, length)));
		}
	}
}
