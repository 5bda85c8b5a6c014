/*
 * Thin layer over java.util.Base64. decodeString relies on decode, which normalizes its input
 * before the standard decoder reads it.
 */
package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of data the program stores or sends (HTTP Basic credentials, ids in URLs).
 * The string encoders write the URL-safe alphabet ('-' and '_') without padding, so that an
 * encoded id can stand in an URL path segment. The decoders accept both the standard and the
 * URL-safe alphabet, with or without padding.
 */
public final class Base64 {

    /** Option for {@link #encodeBytes(byte[], int)}: one line, no line breaks. */
    public static final int DONT_BREAK_LINES = 8;

    private Base64() {
    }

    /**
     * Encodes with the standard alphabet and padding.
     *
     * @param options
     *            {@link #DONT_BREAK_LINES} for one line; without it the output is broken into
     *            lines of 76 characters (MIME)
     */
    public static String encodeBytes(byte[] data, int options) {
        // Other bits of options are ignored; only DONT_BREAK_LINES chooses between the plain and
        // the MIME encoder.
        if ((options & DONT_BREAK_LINES) != 0) {
            return java.util.Base64.getEncoder().encodeToString(data);
        }
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * @return the UTF-8 bytes of the string, URL-safe encoded without padding
     */
    public static String encodeString(String str) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the decoded bytes
     * @throws IllegalArgumentException
     *             if the text is not Base64
     */
    public static byte[] decode(String encoded) {
        // Whitespace, such as MIME line breaks, is removed and URL-safe characters are mapped to
        // standard ones, so one decoder reads both forms. A null text throws NullPointerException
        // here.
        String s = encoded.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        // Characters missing to a multiple of 4. Length 3 needs one '=' and length 2 needs two.
        // Length 1 modulo 4 would need three, which no Base64 text has.
        int pad = (4 - s.length() % 4) % 4;
        if (pad == 3) {
            throw new IllegalArgumentException("Not Base64: " + encoded);
        }
        // Padding is added only when the text has none. Text already ending in '=' goes to the
        // decoder unchanged, which throws IllegalArgumentException on wrong padding.
        if (!s.endsWith("=")) {
            s += "==".substring(0, pad);
        }
        return java.util.Base64.getDecoder().decode(s);
    }

    /**
     * @return the decoded bytes as UTF-8 string
     * @throws IllegalArgumentException
     *             if the text is not Base64
     */
    public static String decodeString(String encoded) {
        return new String(decode(encoded), StandardCharsets.UTF_8);
    }
}
