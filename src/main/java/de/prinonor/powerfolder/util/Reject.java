/*
 * Guards for method arguments: each static check tests its condition and throws
 * IllegalArgumentException with the caller's message, so one line at the top of a method states a
 * precondition. The class holds no state and is never instantiated.
 */
package de.prinonor.powerfolder.util;

/**
 * Argument checks. Each method throws an {@link IllegalArgumentException} with the given
 * message when its condition holds.
 */
public final class Reject {

    /**
     * Private so that only the static checks are used.
     */
    private Reject() {
    }

    /**
     * @throws IllegalArgumentException if obj is null
     */
    public static void ifNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException if str is null, empty or only whitespace
     */
    public static void ifBlank(String str, String message) {
        // Blankness is decided by StringUtils.isBlank, so a string of spaces or tabs is rejected
        // just like null.
        if (StringUtils.isBlank(str)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException if the condition is true
     */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException if the condition is false
     */
    public static void ifFalse(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
