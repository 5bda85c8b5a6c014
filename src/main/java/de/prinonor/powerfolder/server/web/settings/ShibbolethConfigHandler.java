/*
 * Saves Shibboleth settings key by key through saveByKey, keeping values as sent instead of
 * normalizing them. A changed metadata URL also updates the identity-provider metadata held by
 * IDPAPIServlet: a blank URL clears it at once, a new one is loaded on an IO thread. CREATED is
 * returned if any changed entry needs a restart.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ShibbolethConfigHandler extends AbstractSettingsHandler implements ConfigHandler {
    public ShibbolethConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        Iterator iter = object.keys();
        while (iter.hasNext()) {
            StatusCode statusCode = StatusCode.OK;
            try {
                String key = (String) iter.next();
                String newValue = readJsonValue(object, key);

                // The key and the URLs are compared ignoring case, so a URL that differs only in
                // case triggers no reload.
                if (key.equalsIgnoreCase(ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey())) {
                    String currentUrl = ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getValue(getController());
                    if (currentUrl == null || !currentUrl.equalsIgnoreCase(newValue)) {
                        if (StringUtils.isBlank(newValue)) {
                            IDPAPIServlet.idpd.clearMetadata();
                        } else {
                            // Loading runs asynchronously, so the save finishes before the new
                            // metadata is fetched.
                            getController().getIOProvider().startIO(() -> IDPAPIServlet.idpd.loadMetadata(newValue));
                        }
                    }
                    // The setting is saved whether or not a metadata reload was triggered.
                    statusCode = saveByKey(key, newValue);
                } else {
                    statusCode = saveByKey(key, newValue);
                }
                if (statusCode == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
                }
                if (statusCode == StatusCode.CREATED) {
                    result = statusCode;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving shibboleth configuration: " + e.getMessage());
                // Unlike the generic handler, one bad value ends the loop; keys already processed
                // stay saved.
                return StatusCode.BAD_REQUEST;
            }
        }

        return result;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        return null;
    }
}
