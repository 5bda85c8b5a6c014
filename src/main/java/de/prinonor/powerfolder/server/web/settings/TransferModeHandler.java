/*
 * Reads and writes the default sync profile of new folders. On save, a blank value clears the
 * setting. A case-insensitive match against the known profile names stores the canonical name. Any
 * other value is parsed as a field list and stored in its normalised form. On load, a selection
 * map marks the current default, and a default that is not one of PROFILES is added under its
 * field list.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transfer mode (sync profile) of new folders, DEFAULT_TRANSFER_MODE. The UI gets a
 * selection {"select": {"&lt;profile name&gt;": true|false, ...}} and sends a profile name (or
 * a field list).
 */
public class TransferModeHandler extends AbstractSettingsHandler implements ConfigHandler {

    /**
     * Only these two profiles are offered by name in the selection; any other default is handled
     * by field list.
     */
    private static final SyncProfile[] PROFILES = {SyncProfile.AUTOMATIC_SYNCHRONIZATION,
        SyncProfile.MANUAL_SYNCHRONIZATION};

    public TransferModeHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return OK or CREATED (restart needed), BAD_REQUEST for an unknown profile.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        String key = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey();
        if (!object.has(key)) {
            return StatusCode.OK;
        }
        try {
            String value = readJsonValue(object, key);
            // A blank value stores "", clearing the default.
            if (StringUtils.isBlank(value)) {
                return saveEntry(ConfigurationEntry.DEFAULT_TRANSFER_MODE, "");
            }
            for (SyncProfile profile : PROFILES) {
                // Example: sending the automatic profile's name in different case stores it
                // exactly as getName returns it.
                if (profile.getName().equalsIgnoreCase(value.trim())) {
                    return saveEntry(ConfigurationEntry.DEFAULT_TRANSFER_MODE, profile.getName());
                }
            }
            try {
                // A value that is neither blank nor a known name must parse as a field list,
                // otherwise IllegalArgumentException gives BAD_REQUEST.
                SyncProfile profile = SyncProfile.getSyncProfileByFieldList(value);
                return saveEntry(ConfigurationEntry.DEFAULT_TRANSFER_MODE, profile.getFieldList());
            } catch (IllegalArgumentException e) {
                logWarning("Unknown transfer mode: " + value);
                return StatusCode.BAD_REQUEST;
            }
        } catch (JSONException e) {
            logWarning("Failed to read transfer mode: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
    }

    /**
     * @return a new object {"select": {profile name: selected}}; a custom default profile is
     *         listed under its field list.
     */
    @Override
    public JSONObject loadToJson(JSONObject object) {
        // The passed object is not used; the method builds and returns a new one.
        SyncProfile current = SyncProfile.getDefault(getController());
        JSONObject options = new JSONObject();
        boolean found = false;
        for (SyncProfile profile : PROFILES) {
            boolean selected = profile.equals(current);
            // found ends up true only if the current default equals one of PROFILES.
            found |= selected;
            options.put(profile.getName(), selected);
        }
        if (!found) {
            // A custom default appears as an extra selected option keyed by its field list, which
            // saveFromJson accepts back through getSyncProfileByFieldList.
            options.put(current.getFieldList(), true);
        }
        // The result is shaped as {"select": {name: selected, ...}}, with exactly one entry set to
        // true.
        return new JSONObject().put("select", options);
    }
}
