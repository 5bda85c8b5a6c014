/*
 * Turns bytes into Base58 text by repeatedly dividing the bytes, read as one unsigned big number.
 */
package de.prinonor.powerfolder.util;

import java.math.BigInteger;

/**
 * Base58 encoding (alphabet without 0, O, I and l), used for tokens and ids that people may
 * read or type.
 */
public final class Base58 {

    private static final char[] ALPHABET =
        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {
    }

    /**
     * @return the Base58 text of the bytes; each leading zero byte becomes a leading '1'
     */
    public static String encode(byte[] data) {
        StringBuilder b = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        // Remainders come out least significant first, and leading zero bytes add '1's after them;
        // the final reverse puts both in order. Example: {0, 59} gives digits '2', '2', then '1',
        // reversed "122". An empty array gives "".
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(BASE);
            b.append(ALPHABET[qr[1].intValue()]);
            n = qr[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            b.append(ALPHABET[0]);
        }
        return b.reverse().toString();
    }
}
