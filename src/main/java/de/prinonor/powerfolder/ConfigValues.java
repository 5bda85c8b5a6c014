/*
 * Holds the static helpers behind ConfigEntry. One lookup swaps a blank stored value for the
 * default. The parsers trim their input and turn bad input into null rather than exceptions, and
 * writes treat null as removal. The typed converters take the already resolved value plus the
 * default, so the default gets a second chance when the value does not parse.
 */
package de.prinonor.powerfolder;

import java.util.Properties;

/**
 * Reads and writes the values of config entries in the controller's config properties, for
 * {@link ConfigEntry}.
 */
final class ConfigValues {

    private ConfigValues() {
    }

    /**
     * @return the stored value; the default if none or a blank one is stored and a default
     *         exists; otherwise the stored value (null if unset).
     */
    static String getValue(Controller controller, String key, String defaultValue) {
        String value = controller.getConfig().getProperty(key);
        // Blank means null or whitespace only. With a null default the raw stored text comes back,
        // so a caller may still get "" or spaces. Non-blank values are returned untrimmed.
        if (isBlank(value) && defaultValue != null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * @return the value as boolean; false if neither a value nor a default is there.
     */
    static Boolean toBoolean(String value, String defaultValue) {
        if (isBlank(value)) {
            value = defaultValue;
        }
        if (isBlank(value)) {
            return Boolean.FALSE;
        }
        // Boolean.valueOf ignores case, so " TRUE " reads as true. Any other non-blank text is
        // false, and the default is not consulted.
        return Boolean.valueOf(value.trim());
    }

    /**
     * @return the value as integer, the default if the value is no number, or null if neither is
     *         a number.
     */
    static Integer toInteger(String value, String defaultValue) {
        Integer i = parseInt(value);
        return i != null ? i : parseInt(defaultValue);
    }

    /**
     * @return the value as long, the default if the value is no number, or null if neither is a
     *         number.
     */
    static Long toLong(String value, String defaultValue) {
        Long l = parseLong(value);
        return l != null ? l : parseLong(defaultValue);
    }

    static void setValue(Controller controller, String key, String value) {
        // Properties rejects null values, so null is turned into a removal; afterwards getValue
        // falls back to the default.
        if (value == null) {
            controller.getConfig().remove(key);
        } else {
            controller.getConfig().setProperty(key, value);
        }
    }

    static void removeValue(Properties config, String key) {
        config.remove(key);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Integer parseInt(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            // Trimming lets " 42 " parse. Text past the int range throws NumberFormatException and
            // becomes null like any non-number, which makes toInteger try the default.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long parseLong(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
