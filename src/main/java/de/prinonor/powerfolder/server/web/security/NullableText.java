/*
 * Wraps a string that is printed through toString; of() returns null rather than a wrapper when
 * given null, so callers must null-check its result.
 */
package de.prinonor.powerfolder.server.web.security;

/**
 * Wraps a non-null text value.
 */
public final class NullableText {
    private final String value;

    private NullableText(String value) {
        this.value = value;
    }

    public static NullableText of(String value) {
        if (value == null) {
            return null;
        }
        return new NullableText(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
