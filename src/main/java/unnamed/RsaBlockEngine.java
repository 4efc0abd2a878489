package unnamed;

/**
 * Textbook RSA on one block, no padding.
 */
final class RsaBlockEngine {
	private RsaKey key;

	/**
	 * @param params the RsaKey to use
	 */
	public final void init(boolean forEncryption, CipherParams params) {
		key = (RsaKey) params;
	}

	public final BigNum convertInput(byte[] in, int inOff, int inLen) {
		byte[] block = new byte[inLen];
		System.arraycopy(in, inOff, block, 0, inLen);
		BigNum input = new BigNum(block);
		if (input.compareTo(key.modulus) >= 0) {
			throw new IllegalArgumentException("RSA input too large");
		}
		return input;
	}

	public final BigNum processBlock(BigNum input) {
		return new BigNum(input.modPow(key.exponent, key.modulus).toByteArray());
	}

	/**
	 * Big-endian bytes of the result, without a leading sign byte.
	 */
	public final byte[] convertOutput(BigNum result) {
		byte[] out = result.toByteArray();
		if (out[0] == 0 && out.length > 1) {
			byte[] trimmed = new byte[out.length - 1];
			System.arraycopy(out, 1, trimmed, 0, trimmed.length);
			return trimmed;
		}
		return out;
	}
}
