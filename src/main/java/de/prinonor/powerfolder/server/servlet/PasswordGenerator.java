/*
 * Builds passwords from three reduced alphabets with SecureRandom. The first three slots get one
 * upper-case letter, one lower-case letter and one digit, and the remaining slots come from their
 * union. A Fisher-Yates shuffle then moves the guaranteed characters to random positions.
 */
package de.prinonor.powerfolder.server.servlet;

import java.security.SecureRandom;

/**
 * Makes random initial passwords for accounts created for someone (trials, manual orders).
 * Look-alike characters (0/O, 1/l/I) are left out, so a password can be typed from a mail.
 */
public final class PasswordGenerator {

    /** Length of {@link #generatePassword()}. */
    static final int DEFAULT_LENGTH = 12;

    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String DIGITS = "23456789";
    /**
     * 24 upper-case letters, 25 lower-case letters and 8 digits give 57 characters for the free
     * slots.
     */
    private static final String ALL = UPPER + LOWER + DIGITS;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator() {
    }

    /**
     * @return a random password of {@value #DEFAULT_LENGTH} characters.
     */
    public static String generatePassword() {
        return generatePassword(DEFAULT_LENGTH);
    }

    /**
     * @param length
     *            the length, at least 3
     * @return a random password with at least one upper-case letter, one lower-case letter
     *         and one digit.
     */
    public static String generatePassword(int length) {
        // Three is the minimum because three slots are reserved; with length 3 the result holds
        // exactly one character of each class.
        if (length < 3) {
            throw new IllegalArgumentException("Password length must be at least 3: " + length);
        }
        char[] password = new char[length];
        password[0] = pick(UPPER);
        password[1] = pick(LOWER);
        password[2] = pick(DIGITS);
        for (int i = 3; i < length; i++) {
            password[i] = pick(ALL);
        }
        // Shuffle, so the classes do not always sit at the start.
        for (int i = length - 1; i > 0; i--) {
            // j is drawn from 0 to i inclusive, which makes every ordering of the characters
            // equally likely.
            int j = RANDOM.nextInt(i + 1);
            char c = password[i];
            password[i] = password[j];
            password[j] = c;
        }
        return new String(password);
    }

    private static char pick(String chars) {
        return chars.charAt(RANDOM.nextInt(chars.length()));
    }
}
