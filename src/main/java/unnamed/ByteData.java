package unnamed;

public final class ByteData implements CipherParams {
	private byte[] data;

	/**
	 * Always copies the first length bytes, starting at index 0.
	 */
	private ByteData(byte[] bArr, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(bArr, 0, this.data, 0, length);
	}

	public ByteData(byte[] bArr) {
		this(bArr, 0, bArr.length);
	}

	/**
	 * Returns the internal array, so changes show through.
	 */
	public final byte[] getData() {
		return this.data;
	}
}
