/*
 * Makes random ids from SecureRandom bytes and checks whether a text has the form of a file link
 * id.
 */
package de.prinonor.powerfolder.util;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * Random unique ids.
 */
public final class IdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The form of a file link id: 6 to 64 letters, digits, '-' or '_'. Ids from
     * {@link #makeId()} have this form.
     */
    private static final Pattern FILE_LINK_ID = Pattern.compile("[A-Za-z0-9_-]{6,64}");

    private IdGenerator() {
    }

    /**
     * @return 16 random bytes
     */
    public static byte[] makeIdBytes() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return a new random id: Base58 of 16 random bytes (about 22 characters), safe in URLs and
     *         file names
     */
    public static String makeId() {
        // 16 bytes give at most 22 Base58 characters, as 58^22 exceeds 2^128. The Base58 alphabet
        // has only letters and digits, so the id also passes isFileLinkId.
        return Base58.encode(makeIdBytes());
    }

    /**
     * @return a new random id for use in a file name
     */
    public static String makeFileId() {
        return makeId();
    }

    /**
     * @return true if the text has the form of a file link id (not whether such a link exists)
     */
    public static boolean isFileLinkId(String id) {
        return id != null && FILE_LINK_ID.matcher(id).matches();
    }
}
