/*
 * Validates and saves the HOSTNAME setting. A non-blank value must match the HOSTNAME pattern
 * after trimming. A blank value goes straight to saveEntry, which clears it. Load returns the
 * stored value, or an empty string when none is set.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host name under which clients reach this server (HOSTNAME). A value that is no host name
 * or IP address is refused; blank clears it.
 */
public class HostnameHandler extends AbstractSettingsHandler implements ConfigHandler {

    /**
     * Labels of letters, digits and hyphens separated by dots, or an IPv6 address in brackets or
     * plain.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
        "^(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$"
            + "|^\\[?[0-9A-Fa-f:.]+\\]?$");

    public HostnameHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return CREATED (the host name is read at start), OK if unchanged, BAD_REQUEST for an
     *         invalid name.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        String key = ConfigurationEntry.HOSTNAME.getConfigKey();
        // Without the key, the stored host name is left alone.
        if (!object.has(key)) {
            return StatusCode.OK;
        }
        try {
            String value = readJsonValue(object, key);
            if (StringUtils.isNotBlank(value) && !HOSTNAME.matcher(value.trim()).matches()) {
                logWarning("Invalid host name: " + value);
                return StatusCode.BAD_REQUEST;
            }
            // The value read from the request is passed on; trimming was used only for the match.
            return saveEntry(ConfigurationEntry.HOSTNAME, value);
        } catch (JSONException e) {
            logWarning("Failed to read host name: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        String value = ConfigurationEntry.HOSTNAME.getValue(getController());
        object.put(ConfigurationEntry.HOSTNAME.getConfigKey(), value != null ? value : "");
        return object;
    }
}
