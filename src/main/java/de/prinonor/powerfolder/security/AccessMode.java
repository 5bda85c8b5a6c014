/*
 * Lists the levels of folder access in order, each with the translation key of its name. includes
 * compares declaration order, so reordering constants or inserting new ones changes every
 * comparison. fromString turns configuration text into a mode, falling back first to the default
 * and then to NO_ACCESS.
 */
package de.prinonor.powerfolder.security;

/**
 * Level of access to a folder. The constants are declared from the weakest to the strongest, so
 * callers may compare modes by {@link #ordinal()}.
 */
public enum AccessMode {
    NO_ACCESS("permissions.no_access"),
    READ("permissions.read"),
    READ_WRITE("permissions.read_write"),
    ADMIN("permissions.admin"),
    OWNER("permissions.owner");

    private final String translationKey;

    AccessMode(String translationKey) {
        this.translationKey = translationKey;
    }

    /**
     * @return the key of the translated name of this mode.
     */
    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * @return true if this mode grants at least the access of the given mode.
     */
    public boolean includes(AccessMode other) {
        // Compares by ordinal, so ADMIN includes READ_WRITE and READ, and every mode includes
        // itself. A null mode is never included.
        return other != null && ordinal() >= other.ordinal();
    }

    /**
     * Parses a mode by its name, case-insensitively. A blank or unknown value falls back to the
     * default value, which is parsed the same way; if that fails too, NO_ACCESS is returned.
     *
     * @param value
     *            the name of the mode, e.g. "READ_WRITE"
     * @param defaultValue
     *            the name used when value is blank or unknown
     */
    public static AccessMode fromString(String value, String defaultValue) {
        // For example, fromString("bogus", "read") gives READ, and fromString(null, "x") gives
        // NO_ACCESS.
        AccessMode mode = parse(value);
        if (mode == null) {
            mode = parse(defaultValue);
        }
        return mode != null ? mode : NO_ACCESS;
    }

    private static AccessMode parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Dashes become underscores and case is ignored, so "read-write" and " Read_Write " both
        // parse to READ_WRITE.
        String name = value.trim().toUpperCase().replace('-', '_');
        for (AccessMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
