/*
 * Edits the HTTP proxy host, port, username and password. On load, a stored password is replaced
 * by MASK. On save, receiving MASK back leaves the stored password alone. The port is checked to
 * be empty or a number from 1 to 65535. Entries are saved one by one, so an invalid port stops the
 * loop after the host has been saved.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP proxy settings (section "proxy"): host, port, username and password. A password
 * sent back as shown (the masked value) keeps the stored one.
 */
public class PasswordHandler extends AbstractSettingsHandler implements ConfigHandler {

    /** Shown instead of a stored password. */
    static final String MASK = "********";

    /**
     * Order matters: host is saved before the port is validated, and the password comes last.
     */
    private static final ConfigurationEntry[] ENTRIES = {ConfigurationEntry.HTTP_PROXY_HOST,
        ConfigurationEntry.HTTP_PROXY_PORT, ConfigurationEntry.HTTP_PROXY_USERNAME,
        ConfigurationEntry.HTTP_PROXY_PASSWORD};

    public PasswordHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return CREATED if a change needs a restart, BAD_REQUEST for an invalid port.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        for (ConfigurationEntry entry : ENTRIES) {
            if (!object.has(entry.getConfigKey())) {
                continue;
            }
            try {
                String value = readJsonValue(object, entry.getConfigKey());
                // An exact match with MASK is the "unchanged" signal. A real password that happens
                // to equal MASK can't be saved through this handler.
                if (entry == ConfigurationEntry.HTTP_PROXY_PASSWORD && MASK.equals(value)) {
                    continue;
                }
                // An empty port passes without a range check and is saved as empty.
                if (entry == ConfigurationEntry.HTTP_PROXY_PORT && !value.isEmpty()
                    && !isPort(value))
                {
                    logWarning("Invalid proxy port: " + value);
                    return StatusCode.BAD_REQUEST;
                }
                // CREATED from any entry makes the whole result CREATED.
                if (saveEntry(entry, value) == StatusCode.CREATED) {
                    result = StatusCode.CREATED;
                }
            } catch (JSONException e) {
                logWarning("Failed to read " + entry.getConfigKey() + ": " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        return result;
    }

    /**
     * Puts host, port and username; the password only as mask (if one is stored).
     */
    @Override
    public JSONObject loadToJson(JSONObject object) {
        for (ConfigurationEntry entry : ENTRIES) {
            String value = entry.getValue(getController());
            if (entry == ConfigurationEntry.HTTP_PROXY_PASSWORD) {
                // Only whether a password exists reaches the UI; null or empty becomes "".
                value = value != null && !value.isEmpty() ? MASK : "";
            }
            object.put(entry.getConfigKey(), value != null ? value : "");
        }
        return object;
    }

    private static boolean isPort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            // Example: " 443 " gives true after trimming, "0" and "70000" give false, and "80a"
            // fails parsing and gives false.
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
