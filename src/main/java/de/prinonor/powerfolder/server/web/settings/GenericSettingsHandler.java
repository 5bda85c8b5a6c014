/*
 * Saves each key of the posted JSON object through saveByKey after normalizing its value, and
 * reports CREATED if any changed entry needs a restart.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericSettingsHandler extends AbstractSettingsHandler implements ConfigHandler {

    public GenericSettingsHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        Iterator iter = object.keys();
        while (iter.hasNext()) {
            try {
                String key = (String) iter.next();
                String newValue = readJsonValue(object, key);
                // Every "permission_" substring is removed and the value uppercased, e.g.
                // "permission_read" becomes "READ" and "true" becomes "TRUE".
                newValue = newValue.replace("permission_", "").toUpperCase();
                StatusCode statusCode = saveByKey(key, newValue);
                // Unknown keys are logged and skipped without changing the overall result.
                if (statusCode == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key + ". " + "Reason: Config key not found.");
                }
                if (statusCode == StatusCode.CREATED) {
                    result = statusCode;
                }

            } catch (JSONException e) {
                // A bad value only skips its own key; the remaining keys are still saved.
                logWarning("Failed to parse JSON file while saving folder security configuration: " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        return null;
    }
}
