/*
 * Saves the submitted network fields key by key: web.base_url loses trailing slashes and
 * whitespace, the network ID and the nick follow their own change rules, and every other key goes
 * to saveByKey. The per-key statuses fold into one result, CREATED if any key reports it and OK
 * otherwise, while a JSON error returns BAD_REQUEST at once.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web settings handler for network fields. It only saves; loadToJson returns null.
 */
public class NetworkConfigSaver extends AbstractSettingsHandler implements
    ConfigHandler {

    public NetworkConfigSaver(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        StatusCode overallSt = StatusCode.OK;
        for (Iterator<?> iterator = keyValues.keys(); iterator.hasNext();) {
            StatusCode st = StatusCode.OK;
            try {
                String key = (String) iterator.next();
                String value = readJsonValue(keyValues, key);

                if (key.equalsIgnoreCase(ConfigurationServerEntry.WEB_BASE_URL.getConfigKey())) {
                    // A trailing "/" would be doubled by every URI built from
                    // web.base_url.
                    value = trimTrailingSlash(value);
                }
                // The trimmed base URL matches neither branch below, so it is stored through
                // saveByKey.
                if (key.equalsIgnoreCase(ConfigurationEntry.NETWORK_ID.getConfigKey())) {

                    String orgValue = ConfigurationEntry.NETWORK_ID.getValue(getController());
                    // The ID changes only when one is already set and the new value differs
                    // ignoring case; with no current ID the submitted value is dropped and st
                    // stays OK.
                    if (StringUtils.isNotBlank(orgValue) && !orgValue.equalsIgnoreCase(value)) {
                        // A blank value, one containing "default" in any case, or exactly "x" or
                        // "X" is replaced by the entry's default; e.g. "My-Default-Net" stores the
                        // default.
                        if (StringUtils.isBlank(value) || value.toLowerCase().contains("default")
                            || value.toUpperCase().equals("X")) {
                            value = ConfigurationEntry.NETWORK_ID.getDefaultValue();
                        }
                        ConfigurationEntry.NETWORK_ID.setValue(getController(), value);
                        // CREATED is reported only when the entry says a restart is required.
                        st = ConfigurationEntry.NETWORK_ID.isRestartRequired() ? StatusCode.CREATED : st;
                    }
                } else if (key.equalsIgnoreCase(ConfigurationEntry.NICK.getConfigKey())) {

                    // The nick is applied to the running controller first and then stored; nothing
                    // happens when no nick is set yet or the value is equal (case-sensitive).
                    if (ConfigurationEntry.NICK.getValue(getController()) != null &&
                        !value.equals(ConfigurationEntry.NICK.getValue(getController()))) {
                        getController().changeNick(value, false);
                        st = saveEntry(ConfigurationEntry.NICK, value);
                    }
                } else {
                    st = saveByKey(key, value);
                }
                if (st == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key
                        + ". Reason: Config key not found.");
                }
                if (st == StatusCode.CREATED) {
                    overallSt = st;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving network configuration: "
                    + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        return overallSt;
    }

    /**
     * Strips surrounding whitespace and trailing slashes from a configured base URL.
     */
    private String trimTrailingSlash(String value) {
        String result = value.trim();
        while (!result.isEmpty()) {
            char last = result.charAt(result.length() - 1);
            if (last == '/' || Character.isWhitespace(last)) {
                result = result.substring(0, result.length() - 1);
            } else {
                break;
            }
        }
        // Compared with the untrimmed input, so surrounding spaces alone also produce the log
        // line.
        if (!result.equals(value)) {
            logInfo(ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                + ": stored as '" + result + "', a trailing slash would be doubled by every URI"
                + " built from it");
        }
        return result;
    }

    @Override
    public JSONObject loadToJson(JSONObject response) {
        return null;
    }
}
