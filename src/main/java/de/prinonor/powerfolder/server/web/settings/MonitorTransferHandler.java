/*
 * Edits two boolean settings for transfer recording. Unlike the sibling handlers, it compares the
 * new value with the current one and calls setValue only on a real change. CREATED is reported
 * only when a changed entry needs a restart. A stored value that isn't true counts as false on
 * both load and save.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where transfers are recorded: MONITOR_TRANSFER_USE_SQL (database) and
 * MONITOR_TRANSFER_USE_CSV (CSV files). Other keys are left alone.
 */
public class MonitorTransferHandler extends AbstractSettingsHandler implements ConfigHandler {

    /**
     * Processed in this order; a bad CSV value returns BAD_REQUEST after a valid SQL value has
     * already been written.
     */
    private static final ConfigurationProEntry[] ENTRIES = {
        ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL, ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV};

    public MonitorTransferHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return CREATED if a value changed (the monitor is set up at start), OK if nothing
     *         changed, BAD_REQUEST for a value that is no boolean.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        for (ConfigurationProEntry entry : ENTRIES) {
            if (!object.has(entry.getConfigKey())) {
                continue;
            }
            try {
                String value = readJsonValue(object, entry.getConfigKey());
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    logWarning("Invalid value for " + entry.getConfigKey() + ": " + value);
                    return StatusCode.BAD_REQUEST;
                }
                // The value is already known to be "true" or "false" in some case, so parseBoolean
                // gives the intended result.
                boolean newValue = Boolean.parseBoolean(value);
                // Boolean.TRUE.equals treats a null current value as false. Example: with nothing
                // stored, sending "false" writes nothing and leaves the result OK.
                if (newValue != Boolean.TRUE.equals(entry.getValueBoolean(getController()))) {
                    entry.setValue(getController(), String.valueOf(newValue));
                    // A change to an entry that needs no restart keeps the result OK.
                    if (entry.isRestartRequired()) {
                        result = StatusCode.CREATED;
                    }
                }
            } catch (JSONException e) {
                logWarning("Failed to read " + entry.getConfigKey() + ": " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        return result;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        for (ConfigurationProEntry entry : ENTRIES) {
            // The same null-as-false rule as on save, so the UI always gets a real boolean.
            object.put(entry.getConfigKey(), Boolean.TRUE.equals(entry.getValueBoolean(getController())));
        }
        return object;
    }
}
