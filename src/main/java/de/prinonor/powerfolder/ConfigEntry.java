/*
 * Defines one config entry as a key, a default and a restart flag, and builds all reading and
 * writing on those three through ConfigValues. Every typed getter first resolves the text through
 * getValue, which an implementing enum may override, then parses it with the default as a second
 * chance. An override of getValue therefore also changes hasValue, hasNonBlankValue and the typed
 * reads. Writes and removals change only the controller's in-memory Properties; nothing here saves
 * them.
 */
package de.prinonor.powerfolder;

import java.util.Properties;

/**
 * An entry of the server's config: its key in the config file, its default, and the reading and
 * writing of its value in the controller's config properties. Implemented by
 * {@link ConfigurationEntry}, {@link ConfigurationServerEntry} and {@link ConfigurationProEntry}.
 */
public interface ConfigEntry {

    /**
     * @return the key of this entry in the config file
     */
    String getConfigKey();

    /**
     * @return the value that applies while none is stored, or null
     */
    String getDefaultValue();

    /**
     * @return true if a change takes effect only after a restart
     */
    boolean isRestartRequired();

    /**
     * @return the stored value, the default if none or a blank one is stored, or null
     */
    default String getValue(Controller controller) {
        return ConfigValues.getValue(controller, getConfigKey(), getDefaultValue());
    }

    /**
     * @return the value as boolean; false if there is neither a value nor a default
     */
    default Boolean getValueBoolean(Controller controller) {
        // getValue has already put the default in place of a blank stored value, so passing the
        // default again only matters when both are blank. A stored text that is not blank and not
        // "true", such as "yes" or "1", yields false, not the default.
        return ConfigValues.toBoolean(getValue(controller), getDefaultValue());
    }

    /**
     * @return the value as number, the default if the value is no number, or null
     */
    default Integer getValueInt(Controller controller) {
        // Unlike the boolean read, a stored value that fails to parse falls back to the default.
        // Stored "abc" with default "5" gives 5, and stored " 7 " gives 7 because both texts are
        // trimmed. A stored number past the int range also falls back to the default.
        return ConfigValues.toInteger(getValue(controller), getDefaultValue());
    }

    /**
     * @return the value as number, the default if the value is no number, or null
     */
    default Long getValueLong(Controller controller) {
        // Works like getValueInt, but a stored 3000000000 fits a long and is returned, where
        // getValueInt would fall back to the default.
        return ConfigValues.toLong(getValue(controller), getDefaultValue());
    }

    /**
     * @return true if a value (stored or default) is there
     */
    default boolean hasValue(Controller controller) {
        // A stored blank counts as a value when the entry has no default. A stored "" with a null
        // default makes getValue return "", so this is true while hasNonBlankValue is false.
        return getValue(controller) != null;
    }

    /**
     * @return true if a value (stored or default) other than blank is there
     */
    default boolean hasNonBlankValue(Controller controller) {
        return !ConfigValues.isBlank(getValue(controller));
    }

    /**
     * Stores the value in the config (in memory; {@link Controller#saveConfig()} writes it).
     * A null value removes the entry.
     */
    default void setValue(Controller controller, String value) {
        ConfigValues.setValue(controller, getConfigKey(), value);
    }

    default void setValue(Controller controller, boolean value) {
        setValue(controller, String.valueOf(value));
    }

    default void setValue(Controller controller, int value) {
        setValue(controller, String.valueOf(value));
    }

    /**
     * Removes the stored value, so the default applies again.
     */
    default void removeValue(Controller controller) {
        // Removes the key from the controller's Properties, so the next getValue falls back to the
        // default.
        removeValue(controller.getConfig());
    }

    /**
     * Removes the value of this entry from the given config.
     */
    default void removeValue(Properties config) {
        ConfigValues.removeValue(config, getConfigKey());
    }
}
