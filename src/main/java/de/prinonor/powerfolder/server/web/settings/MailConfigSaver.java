package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web settings handler for mail fields. It only saves; loadToJson returns null.
 */
public class MailConfigSaver extends AbstractSettingsHandler implements
    ConfigHandler {

    /**
     * Compared ignoring case against the submitted key.
     */
    public static final String MAIL_SECURITY_KEY = "mail.security";
    private static final String TLS_MODE = "TLS";
    private static final String SSL_MODE = "SSL";
    private static final String DISABLE_MODE = "disable";

    public MailConfigSaver(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        StatusCode overallSt = StatusCode.OK;
        // Keys are handled in the JSONObject's iteration order; a JSONException on any key returns
        // BAD_REQUEST at once, and keys saved before it stay saved.
        for (Iterator<?> iterator = keyValues.keys(); iterator.hasNext();) {
            StatusCode st = StatusCode.OK;
            try {
                String key = (String) iterator.next();
                String value = readJsonValue(keyValues, key);
                
                // TLS, SSL and disable, in any case, each set the STARTTLS/SSL pair; e.g. "ssl"
                // sets STARTTLS false and SSL true. Any other value saves nothing and leaves st at
                // OK.
                if (MAIL_SECURITY_KEY.equalsIgnoreCase(key)) {
                    if (value.equalsIgnoreCase(TLS_MODE)) {
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.TRUE.toString());
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.FALSE.toString());
                    } else if (value.equalsIgnoreCase(SSL_MODE)) {
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.FALSE.toString());
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.TRUE.toString());
                    } else if (value.equalsIgnoreCase(DISABLE_MODE)) {
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.FALSE.toString());
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.FALSE.toString());
                    }
                } else if (key.equalsIgnoreCase(ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey())) {
                    // Only the obfuscated password is kept in the config
                    if (StringUtils.isBlank(value)) {
                        ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
                        st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF, null);
                    } else {
                        if (!value.equals(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController()))) {
                            String obf = LoginUtil.obfuscate(Util.toCharArray(value));
                            ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
                            st = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF, obf);
                        }
                    }
                } else {
                    st = saveByKey(key, value);
                }
                
                // NOT_FOUND is only logged and does not change the overall result.
                if (st == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key
                        + ". Reason: Config key not found.");
                }
                // CREATED from any single key makes the whole save return CREATED.
                if (st == StatusCode.CREATED) {
                    overallSt = st;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving mail configuration: "
                    + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        return overallSt;
    }

    @Override
    public JSONObject loadToJson(JSONObject response) {
        return null;
    }
}
