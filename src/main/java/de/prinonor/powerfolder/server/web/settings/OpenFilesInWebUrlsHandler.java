/*
 * Saves and loads web editor settings: one URL per inline view provider and a JWT secret entry.
 * Saving handles the secret key first, then matches the other keys against provider enum names and
 * updates only their URL entry when it differs ignoring case. After all keys are written, the
 * discovery instance's file-actions map is rebuilt so the new URLs take effect. Loading reads the
 * URLs and the secret back into the JSON object.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.web.editor.WopiDiscovery;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFilesInWebUrlsHandler extends PFComponent implements ConfigHandler {

    public OpenFilesInWebUrlsHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject o) {
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String value = AbstractSettingsHandler.readJsonValue(o, key);

                // This is an exact, case-sensitive key match. The continue keeps this key out of
                // the provider scan below.
                if (key.equals(ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey())) {
                    // The old state is captured before writing, so the log messages can say
                    // whether signing was enabled, disabled or the secret replaced.
                    boolean oldEmpty = !ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.hasNonBlankValue(getController());
                    String oldSecret = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
                    boolean newEmpty = StringUtils.isBlank(value);

                    // A blank value removes the entry rather than storing whitespace. Nothing is
                    // logged if the entry was already empty.
                    if (newEmpty) {
                        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.removeValue(getController());
                        if (!oldEmpty) {
                            logInfo("ONLYOFFICE JWT secret removed - JWT signing disabled");
                        }
                    } else {
                        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.setValue(getController(), value);
                        // Sending the same secret again stores it again but logs nothing.
                        if (oldEmpty) {
                            logInfo("ONLYOFFICE JWT secret configured - JWT signing enabled");
                        } else if (!value.equals(oldSecret)) {
                            logInfo("ONLYOFFICE JWT secret updated");
                        }
                    }
                    continue;
                }

                for (InlineViewProvider inlineViewProvider : InlineViewProvider.values()) {
                    // Keys are matched exactly to enum constant names. Keys that match no provider
                    // are ignored without a log.
                    if (key.equals(inlineViewProvider.name())) {
                        for (InlineViewProvider.ConfigEntryType configEntryType : inlineViewProvider.getConfigEntries()) {
                            // Only a provider's URL entry is taken from the request. Its other
                            // config entries are left unchanged.
                            if (configEntryType.name().equals(InlineViewProvider.ConfigEntryType.URL.name())) {
                                if (!inlineViewProvider.getConfigValue(getController(), configEntryType).equalsIgnoreCase(value)) {
                                    inlineViewProvider.setConfigValue(getController(), configEntryType, value);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving open files in web URLs configuration: " + e.getMessage());
                // Returns at once. Keys saved so far stay saved, and the file-actions map is not
                // rebuilt.
                return StatusCode.BAD_REQUEST;
            }
        }

        // Rebuilt on every save that completes the loop, even when nothing changed.
        WopiDiscovery.getInstance(getController()).initFilesActionsMap();
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject o) {
        try {
            for (String provider : InlineViewProvider.getConfigMap(getController()).keySet()) {
                for (String configEntryType : InlineViewProvider.getConfigMap(getController()).get(provider).keySet()) {
                    if (configEntryType.equalsIgnoreCase(InlineViewProvider.ConfigEntryType.URL.name())) {
                        o.put(provider, InlineViewProvider.getConfigMap(getController()).get(provider).get(configEntryType));
                    }
                }
            }

            String secret = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
            // A missing secret is sent as an empty string, so the key is always present in the
            // result.
            o.put(ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey(), secret != null ? secret : "");
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching open_files_in_web_urls. Reason: " + e.getMessage());
        }
        return o;
    }
}
