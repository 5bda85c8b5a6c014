/*
 * Edits two boolean encryption settings. Each key present in the request must be "true" or "false"
 * in any case, and the first bad value ends the save with BAD_REQUEST. Entries saved before that
 * stay saved. CREATED from any entry makes the whole result CREATED.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of encrypted storage: ENCRYPTED_STORAGE (folders may be encrypted) and
 * ENCRYPTED_STORAGE_DEFAULT (new folders are encrypted). Other keys are left alone.
 */
public class EncryptionHandler extends AbstractSettingsHandler implements ConfigHandler {

    /**
     * Processed in this order, so an invalid ENCRYPTED_STORAGE_DEFAULT returns BAD_REQUEST after
     * ENCRYPTED_STORAGE has already been saved.
     */
    private static final ConfigurationEntry[] ENTRIES = {ConfigurationEntry.ENCRYPTED_STORAGE,
        ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT};

    public EncryptionHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return CREATED if a change needs a restart, BAD_REQUEST for an unreadable value.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        // Absent keys are skipped, so a partial object changes only what it names.
        for (ConfigurationEntry entry : ENTRIES) {
            if (!object.has(entry.getConfigKey())) {
                continue;
            }
            try {
                String value = readJsonValue(object, entry.getConfigKey());
                // Anything else, including "yes", "1" or an empty string, is refused.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    logWarning("Invalid value for " + entry.getConfigKey() + ": " + value);
                    return StatusCode.BAD_REQUEST;
                }
                // Lower-casing stores "TRUE" as "true", so the stored form is always one of two
                // strings.
                if (saveEntry(entry, value.toLowerCase()) == StatusCode.CREATED) {
                    result = StatusCode.CREATED;
                }
            } catch (JSONException e) {
                logWarning("Failed to read " + entry.getConfigKey() + ": " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        // OK unless some save reported CREATED.
        return result;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        for (ConfigurationEntry entry : ENTRIES) {
            object.put(entry.getConfigKey(), entry.getValueBoolean(getController()));
        }
        return object;
    }
}
