package unnamed;

import java.math.BigInteger;

public final class BigNum extends BigInteger {

    /** Reads the bytes as an unsigned big-endian number. */
    public BigNum(byte[] magnitude) {
        super(1, magnitude);
    }

    /** @param value a non-negative number */
    public static BigNum valueOf(long value) {
        return new BigNum(BigInteger.valueOf(value).toByteArray());
    }
}
