/*
 * Edits the admin username and password in the config. The username is saved first, and its result
 * is the default outcome. A non-blank password is then saved, and a CREATED from it overrides that
 * outcome. A blank password leaves the stored one as it is. On load, the password field is always
 * sent empty, so the stored password never reaches the UI.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The administrator credentials of the config file (section "credentials"):
 * WEBINTERFACE_USERNAME and WEBINTERFACE_PASSWORD, which the security manager applies to the
 * admin account at start. The password is never shown; a blank one keeps the stored one.
 */
public class CredentialsHandler extends AbstractSettingsHandler implements ConfigHandler {

    public CredentialsHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return OK, CREATED if a change needs a restart, BAD_REQUEST if the username is cleared
     *         while a password is set.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        StatusCode result = StatusCode.OK;
        try {
            String userKey = ConfigurationServerEntry.WEBINTERFACE_USERNAME.getConfigKey();
            String passwordKey = ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getConfigKey();
            if (object.has(userKey)) {
                String username = readJsonValue(object, userKey);
                // The check reads the password already stored, not one sent in the same request. A
                // blank username is accepted while no password is stored.
                if (StringUtils.isBlank(username) && ConfigurationServerEntry.WEBINTERFACE_PASSWORD
                    .hasNonBlankValue(getController()))
                {
                    logWarning("Admin username must not be blank while a password is set");
                    return StatusCode.BAD_REQUEST;
                }
                // Saved before the password is looked at, so a later JSONException returns
                // BAD_REQUEST with the username already written.
                result = saveServerEntry(ConfigurationServerEntry.WEBINTERFACE_USERNAME, username);
            }
            if (object.has(passwordKey)) {
                String password = readJsonValue(object, passwordKey);
                // A blank password is skipped without a save, which is how the empty field from
                // loadToJson keeps the stored password.
                if (StringUtils.isNotBlank(password)
                    && saveServerEntry(ConfigurationServerEntry.WEBINTERFACE_PASSWORD,
                        password) == StatusCode.CREATED)
                {
                    // Only CREATED is taken from the password save; otherwise the username result
                    // stands.
                    result = StatusCode.CREATED;
                }
            }
            return result;
        } catch (JSONException e) {
            logWarning("Failed to read credentials: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
    }

    /**
     * Puts the username and an empty password.
     */
    @Override
    public JSONObject loadToJson(JSONObject object) {
        String username = ConfigurationServerEntry.WEBINTERFACE_USERNAME.getValue(getController());
        object.put(ConfigurationServerEntry.WEBINTERFACE_USERNAME.getConfigKey(),
            username != null ? username : "");
        // The field is present but empty, so the form has a password input that means "keep" when
        // left alone.
        object.put(ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getConfigKey(), "");
        return object;
    }
}
