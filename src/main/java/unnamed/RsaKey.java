package unnamed;

public final class RsaKey extends BooleanHolder {
    final BigNum modulus;
    final BigNum exponent;

    public RsaKey(boolean isPrivate, BigNum modulus, BigNum exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
