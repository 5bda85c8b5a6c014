package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account at the licence service (section "licensing"): LICENSE_SERVICE_USERNAME and the
 * password, kept only obfuscated in LICENSE_SERVICE_PASSWORD_OBF. The UI gets the obfuscated
 * value; the same value sent back keeps the password, any other is a new password.
 */
public class LicenseHandler extends AbstractSettingsHandler implements ConfigHandler {

    public LicenseHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        Controller c = getController();
        try {
            String userKey = ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey();
            // A blank username is stored as "", any other is trimmed.
            if (object.has(userKey)) {
                String username = readJsonValue(object, userKey);
                ConfigurationProEntry.LICENSE_SERVICE_USERNAME.setValue(c,
                    StringUtils.isBlank(username) ? "" : username.trim());
            }
            String passwordKey = ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey();
            if (object.has(passwordKey)) {
                String password = readJsonValue(object, passwordKey);
                // Read before any change, so the request value can be compared with what
                // loadToJson last handed out.
                String stored = ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getValue(c);
                // Blank clears the password.
                if (StringUtils.isBlank(password)) {
                    ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.setValue(c, "");
                } else if (!password.equals(stored)) {
                    ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.setValue(c,
                        LoginUtil.obfuscate(Util.toCharArray(password)));
                }
            }
            // No restart status is ever reported, because setValue is used instead of saveEntry.
            return StatusCode.OK;
        } catch (JSONException e) {
            logWarning("Failed to read licence service settings: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        Controller c = getController();
        String username = ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getValue(c);
        String password = ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getValue(c);
        object.put(ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey(),
            username != null ? username : "");
        // Sends the encoded form, which saveFromJson recognises when it comes back unchanged.
        object.put(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey(),
            password != null ? password : "");
        return object;
    }
}
