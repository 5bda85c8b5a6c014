/*
 * Base for settings handlers that write string values into server or client configuration entries.
 * readJsonValue turns a JSON property into text, saveByKey looks the key up among server entries
 * first and then client entries, and the save methods compare with the current value before
 * writing. The status codes mean: OK for saved or unchanged, CREATED when a changed entry needs a
 * restart, NOT_FOUND for unknown keys.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractSettingsHandler extends PFComponent {
    AbstractSettingsHandler(Controller controller) {
        super(controller);
    }

    /**
     * Reads a JSON property value as a string. Handles inputs in the Json as boolean, numeric or string properly.
     * @param object The json object to read the value from
     * @param propertyName The name of the property to read
     * @return The String representation of the value
     * @throws JSONException If anything bad happens inside
     */
    static String readJsonValue(@NotNull JSONObject object, @NotNull String propertyName) throws JSONException {
        Object valueFound = object.get(propertyName);
        if (valueFound instanceof Boolean) {
            return Boolean.toString(object.getBoolean(propertyName));
        } else if (valueFound instanceof Number) {
            // Numbers are read through getInt, so 30 becomes "30".
            return String.valueOf(object.getInt(propertyName));
        } else {
            // Strings are trimmed, so " 8080 " is stored as "8080".
            return object.getString(propertyName).trim();
        }
    }

    public StatusCode saveByKey(@NotNull String key, @Nullable String newValue) {
        // Server entries win when a key exists in both enums.
        final ConfigurationServerEntry serverEntry = ConfigurationServerEntry.getEnum(key);
        if (serverEntry != null) {
            return saveServerEntry(serverEntry, newValue);
        }

        final ConfigurationEntry clientEntry = ConfigurationEntry.getEnum(key);
        if (clientEntry != null) {
            return saveEntry(clientEntry, newValue);
        }
        return StatusCode.NOT_FOUND;
    }

    public StatusCode saveServerEntry(@NotNull ConfigurationServerEntry entry, @Nullable String newValue) {
        // No change or both are blank?
        String currentValue = entry.getValue(getController());
        // A null current value and blank input count as unchanged, yet the entry is still written,
        // as an empty string.
        if (currentValue == null && StringUtils.isBlank(newValue)) {
            writeServerEntry(entry, "");
            return StatusCode.OK;
        }
        // The comparison ignores case, so changing "abc" to "ABC" keeps the stored "abc" and
        // returns OK with no restart flag.
        if (currentValue != null && currentValue.equalsIgnoreCase(newValue)) {
            writeServerEntry(entry, currentValue);
            return StatusCode.OK;
        }

        // Change required?
        writeServerEntry(entry, newValue);
        // CREATED tells the caller the changed entry only takes effect after a restart.
        if (entry.isRestartRequired()) {
            return StatusCode.CREATED;
        }

        return StatusCode.OK;
    }

    /**
     * Same steps as saveServerEntry, applied to client configuration entries.
     */
    public StatusCode saveEntry(@NotNull ConfigurationEntry entry, @Nullable String newValue) {
        // No change or both are blank?
        String currentValue = entry.getValue(getController());
        if (currentValue == null && StringUtils.isBlank(newValue)) {
            writeEntry(entry, "");
            return StatusCode.OK;
        }
        if (currentValue != null && currentValue.equalsIgnoreCase(newValue)) {
            writeEntry(entry, currentValue);
            return StatusCode.OK;
        }

        // Change required?
        writeEntry(entry, newValue);
        if (entry.isRestartRequired()) {
            return StatusCode.CREATED;
        }

        return StatusCode.OK;
    }

    /**
     * Null or blank input is stored as an empty string, never as null.
     */
    private void writeEntry(@NotNull ConfigurationEntry entry, @Nullable String newValue) {
        if (StringUtils.isBlank(newValue)) {
            entry.setValue(getController(), "");
        } else {
            entry.setValue(getController(), newValue);
        }
    }

    private void writeServerEntry(@NotNull ConfigurationServerEntry entry, @Nullable String newValue) {
        if (StringUtils.isBlank(newValue)) {
            entry.setValue(getController(), "");
        } else {
            entry.setValue(getController(), newValue);
        }
    }
}
