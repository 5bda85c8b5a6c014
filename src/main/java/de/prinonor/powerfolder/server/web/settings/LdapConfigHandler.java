/*
 * Moves LDAP server settings between the settings page and ServerContext. Saving collects each
 * top-level value of the posted object, which must itself be a JSON object, into an array and
 * passes the whole array to saveLdapConfigurations. Loading lists existing configurations under
 * "ldap-<index>" plus one empty template under "ldap-dummy".
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdapConfigHandler extends PFComponent implements ConfigHandler {
    public LdapConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        final JSONArray array = new JSONArray();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            try {
                String ldapKey = (String) keys.next();
                // A single non-object value aborts the save with BAD_REQUEST before anything is
                // written.
                array.put(object.getJSONObject(ldapKey));
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving storage configuration: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }

        // Always write.
        ServerContext.getInstance(getController()).saveLdapConfigurations(array);
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        List<LDAPConfiguration> existingConfigs = ServerContext.getInstance(getController()).getLdapConfigurations();
        try {
            for (LDAPConfiguration config : existingConfigs) {
                object.put("ldap-" + config.getIndex(), config.toJSONObject());
            }
            // The template gets index count+1, e.g. 3 when two configurations exist, and is built
            // from null properties.
            LDAPConfiguration fakeConfig = new LDAPConfiguration(existingConfigs.size() + 1, (Properties) null);
            object.put("ldap-dummy", fakeConfig.toJSONObject());

        } catch (JSONException e) {
            // A failure stops adding entries, and the object is returned with what was added so
            // far.
            logWarning("Failed to write JSON object while fetching ldap configuration. Reason: " + e.getMessage());
        }

        return object;
    }
}
