package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the migration source-service settings: the web URL plus (optionally) the web-API
 * password.
 * <p>
 * Saving a changed web URL fetches its pre-configuration and re-derives
 * {@code server.host}/{@code server.nodeid} from it. Saving performs a single
 * {@link Controller#saveConfig()}.
 */
public class MigrationSourceSaver extends PFComponent implements ConfigHandler {

    public MigrationSourceSaver(Controller controller) {
        super(controller);
    }

    /**
     * Returns CREATED when the web URL changed and OK otherwise. On a JSON error it returns
     * BAD_REQUEST before saveConfig, even though the password may already be set in memory.
     */
    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        boolean reloadRequired = false;
        try {
            // Web-API password: only overwrite when a new value was entered
            String passwordKey = ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey();
            if (keyValues.has(passwordKey)) {
                String password = keyValues.getString(passwordKey);
                if (!StringUtils.isBlank(password)) {
                    ConfigurationEntry.SERVER_CONNECT_PASSWORD.setValue(
                        getController(), LoginUtil.obfuscate(Util.toCharArray(password)));
                }
            }
            // The password is set before the URL so that both reach the single saveConfig below.
            if (saveIfChanged(ConfigurationEntry.SERVER_WEB_URL, keyValues)) {
                reloadRequired = true;
                // Derive the server connection from the new web URL
                deriveFromPreConfiguration(
                    ConfigurationEntry.SERVER_WEB_URL.getValue(getController()));
            }
        } catch (JSONException e) {
            logWarning("Failed to parse JSON while saving migration source settings: "
                + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        // This also runs when deriving the host failed; in that case server.host keeps its
        // previous value.
        getController().saveConfig();
        return reloadRequired ? StatusCode.CREATED : StatusCode.OK;
    }

    /**
     * Re-derives {@code server.host} (and {@code server.nodeid}) from the given web URL.
     * Best-effort: failures are logged and leave the current host untouched.
     */
    private void deriveFromPreConfiguration(String webUrl) {
        // A cleared URL leaves server.host and server.nodeid as they are.
        if (StringUtils.isBlank(webUrl)) {
            return;
        }
        try {
            Properties preConfig = ConfigurationLoader.loadPreConfiguration(webUrl.trim());
            String host = preConfig.getProperty(ConfigurationEntry.SERVER_HOST.getConfigKey());
            String nodeId = preConfig.getProperty(ConfigurationEntry.SERVER_NODEID.getConfigKey());
            // Without a host, server.nodeid is also left alone, so host and node id stay a
            // matching pair.
            if (StringUtils.isBlank(host)) {
                logWarning(webUrl + ": Pre-configuration of source service contains no "
                    + ConfigurationEntry.SERVER_HOST.getConfigKey());
                return;
            }
            ConfigurationEntry.SERVER_HOST.setValue(getController(), host.trim());
            if (!StringUtils.isBlank(nodeId)) {
                ConfigurationEntry.SERVER_NODEID.setValue(getController(), nodeId.trim());
            } else {
                // If the pre-configuration has no node id, the old one is removed so it is not
                // paired with the new host.
                ConfigurationEntry.SERVER_NODEID.removeValue(getController());
            }
            logInfo(webUrl + ": Derived source server " + host + " (nodeId="
                + (nodeId != null ? nodeId : "-") + ") from pre-configuration");
        } catch (IOException e) {
            logWarning(webUrl
                + ": Could not load pre-configuration of source service to derive server.host"
                + " — keeping current value. " + e.getMessage());
        }
    }

    /**
     * Writes a value only when the submitted one differs from the currently stored one.
     * @return true if the value was actually written
     */
    private boolean saveIfChanged(ConfigurationEntry entry, JSONObject keyValues)
        throws JSONException
    {
        if (!keyValues.has(entry.getConfigKey())) {
            return false;
        }
        String value = keyValues.getString(entry.getConfigKey()).trim();
        String current = entry.getValue(getController());
        if (value.equals(current != null ? current : "")) {
            return false;
        }
        entry.setValue(getController(), value);
        return true;
    }

    @Override
    public JSONObject loadToJson(JSONObject response) {
        return null;
    }
}
