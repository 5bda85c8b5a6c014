/*
 * Maps a boolean setting onto the deleted-files directory entry: true stores "BACKUP_REMOVE",
 * false an empty string, and loading reports true only when the stored value is exactly that
 * string.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderDeletedDirHandler extends PFComponent implements ConfigHandler {
    public FolderDeletedDirHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        boolean enabled;
        try {
            enabled = object.getBoolean(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        // Any other value stored before is overwritten by one of these two.
        ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.setValue(getController(), enabled ? "BACKUP_REMOVE" : "");
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        try {
            // The comparison is case-sensitive, so the same word stored in another case loads as
            // false.
            object.put(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey(), "BACKUP_REMOVE".equals(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController())));
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
        }
        return object;
    }
}
