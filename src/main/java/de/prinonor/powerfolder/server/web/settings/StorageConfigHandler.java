/*
 * Saves storage settings from the web JSON by dispatching each key. The folder base directory goes
 * to the folder repository; the transfer-mode, ACL-import and auto-replicate keys go to their own
 * handlers; all other keys go to the inherited key-based save. Loading reports only the base
 * directory.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageConfigHandler extends AbstractSettingsHandler implements ConfigHandler {

    public StorageConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject o) {

        StatusCode statusCodeTotal = StatusCode.OK;

        Iterator keys = o.keys();
        while (keys.hasNext()) {
            StatusCode statusCode = StatusCode.OK;
            try {
                String key = (String) keys.next();
                String value = readJsonValue(o, key);

                // Changing the base directory always reports CREATED. An identical path is left
                // alone.
                if (key.equalsIgnoreCase("folders.base.dir")) {
                    if (!getController().getFolderRepository().getFoldersBasedirString().equals(value)) {
                        getController().getFolderRepository().setFoldersBasedir(value);
                        statusCode = StatusCode.CREATED;
                    }
                } else if (key.equalsIgnoreCase(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey())) {
                    // Delegates receive the whole JSON object, not just this value, and read their
                    // own keys from it.
                    statusCode = new TransferModeHandler(getController()).saveFromJson(o);
                } else if (key.equalsIgnoreCase(ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey())) {
                    // As in a flat save, these keys go to their own handlers.
                    statusCode = new AclImportHandler(getController()).saveFromJson(o);
                } else if (key.equalsIgnoreCase(ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey())) {
                    statusCode = new AutoReplicateConfigHandler(getController()).saveFromJson(o);
                } else {
                    statusCode = saveByKey(key, value);
                }

                // NOT_FOUND is only logged, and the loop continues with the next key.
                if (statusCode == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
                }

                // Only CREATED is carried into the total. BAD_REQUEST or NOT_FOUND from a delegate
                // or from saveByKey does not reach the caller, while one CREATED anywhere makes
                // the whole save CREATED.
                if (statusCode == StatusCode.CREATED) {
                    statusCodeTotal = statusCode;
                }

            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving storage configuration: " + e.getMessage());
                // A parse failure ends the save at once. Keys processed earlier remain saved.
                return StatusCode.BAD_REQUEST;
            }
        }
        return statusCodeTotal;
    }

    @Override
    public JSONObject loadToJson(JSONObject o) {
        try {
            // Only the base directory is returned here. Other storage keys are not read back by
            // this handler.
            o.put("folders.base.dir", getController().getFolderRepository().getFoldersBasedirString());
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching folders.base.dir. Reason: " + e.getMessage());
        }
        return o;
    }
}
