/*
 * Maps one boolean setting onto the enabled state of the file-conflict plugin held by the
 * controller's plugin manager, and reads that state back the same way for loadToJson.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.pro.fileconflict.FileConflictPlugin;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggles the file-conflict feature from the web settings.
 * <p>
 * Enables or disables the conflict notifier plugin; disabling also switches the
 * {@code conflict.detection} setting off.
 */
public class ConflictNotifierSaver extends PFComponent implements ConfigHandler {

    /**
     * The same key carries the submitted flag and the reported current state.
     */
    public static final String CONFLICT_NOTIFIER_KEY = "plugin.pro.conflict_notifier.enabled";

    public ConflictNotifierSaver(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        boolean enabled;
        try {
            enabled = keyValues.getBoolean(CONFLICT_NOTIFIER_KEY);
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving conflict notifier configuration: "
                + e.getMessage());
            // A missing or non-boolean flag returns BAD_REQUEST before anything is changed.
            return StatusCode.BAD_REQUEST;
        }

        PluginManager pm = getController().getPluginManager();
        Plugin existing = pm.findPluginByClass(FileConflictPlugin.class);
        // Returns without any change when the requested state already holds; e.g. enabled=false
        // with no plugin present compares false == false.
        if (enabled == (existing != null && pm.isEnabled(existing))) {
            return StatusCode.OK;
        }
        // In the else branch existing cannot be null: enabled is false and the check above failed,
        // so the plugin was present and enabled.
        if (enabled) {
            // The lookup is by FileConflictPlugin, and a new FileConflictPlugin is created only
            // when none was found.
            Plugin plugin = existing != null ? existing : new FileConflictPlugin(getController());
            pm.setEnabled(plugin, true);
        } else {
            // Disabling also switches conflict detection off again
            pm.setEnabled(existing, false);
            ConfigurationEntry.CONFLICT_DETECTION.setValue(getController(), false);
        }
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject response) {
        PluginManager pm = getController().getPluginManager();
        Plugin plugin = pm.findPluginByClass(FileConflictPlugin.class);
        try {
            // Reported as false when no such plugin is registered.
            response.put(CONFLICT_NOTIFIER_KEY, plugin != null && pm.isEnabled(plugin));
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
        }
        return response;
    }
}
