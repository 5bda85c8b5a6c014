/*
 * Computes the six-digit codes that an authenticator app shows for a shared Base32 secret.
 * currentCode turns the clock into a 30-second step number and hands it to codeAt, which decodes
 * the secret with decodeBase32, runs HMAC-SHA1 over the step and truncates the hash to a number.
 * No state is kept between calls.
 */
package de.prinonor.powerfolder.server.web.mfa;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238) as authenticator apps make them: HMAC-SHA1 over
 * 30-second steps, 6 digits, secret in Base32 (RFC 4648).
 */
public final class TotpUtil {

    private static final int STEP_SECONDS = 30;
    private static final int DIGITS = 6;
    private static final int MODULO = 1_000_000;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private TotpUtil() {
    }

    /**
     * @param base32Secret
     *            the shared secret in Base32 (case, blanks and padding do not matter)
     * @return the code of the current 30-second step, 6 digits with leading zeros.
     * @throws IllegalArgumentException
     *             if the secret is no Base32
     */
    public static String currentCode(String base32Secret) {
        // Integer division floors to the step: at 89 seconds after the epoch the step is 2, at 90
        // it becomes 3.
        return codeAt(base32Secret, System.currentTimeMillis() / 1000L / STEP_SECONDS);
    }

    /**
     * @return the code of the given time step (RFC 4226 HOTP with the step as counter).
     */
    static String codeAt(String base32Secret, long step) {
        byte[] key = decodeBase32(base32Secret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low four bits of the last byte give an offset of 0 to 15, so the four bytes read
            // from there always lie within the 20-byte SHA-1 hash.
            int offset = hash[hash.length - 1] & 0x0f;
            // Masking the first byte with 0x7f clears the sign bit, so the 31-bit number and its
            // remainder are never negative.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%0" + DIGITS + "d", binary % MODULO);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is in every JRE.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decodeBase32(String secret) {
        if (secret == null) {
            throw new IllegalArgumentException("TOTP secret is null");
        }
        String s = secret.replace(" ", "").replace("-", "").replace("=", "")
            .toUpperCase(Locale.ROOT);
        if (s.isEmpty()) {
            throw new IllegalArgumentException("TOTP secret is blank");
        }
        // Trailing bits that do not fill a byte are dropped: 16 characters carry 80 bits and give
        // 10 bytes, 7 characters carry 35 bits and give 4.
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : s.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("TOTP secret is no Base32: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
