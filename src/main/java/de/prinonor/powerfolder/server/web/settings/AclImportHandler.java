/*
 * Saves the ACL import switch from the settings JSON and, when it is switched on, starts an ACL
 * sync for every LDAP configuration on an IO thread. An unchanged value returns OK without
 * writing; loadToJson supplies no data.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.ldap.LdapConfigSyncJob;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AclImportHandler extends AbstractSettingsHandler implements ConfigHandler {
    public AclImportHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        boolean value;
        try {
            // The key must be present and boolean; otherwise nothing is written and BAD_REQUEST is
            // returned.
            value = object.getBoolean(ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving ACL configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        boolean currentValue = ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController());
        if (currentValue == value) {
            return StatusCode.OK;
        }

        ConfigurationServerEntry.ACL_IMPORT_ENABLED.setValue(getController(), value);
        // Only switching from off to on starts a sync; switching off just stores the value.
        if (value && !currentValue) {
            // Immediately sync once
            scheduleLdapSync();
        }
        // After a change, CREATED is returned if the entry needs a restart, even though the sync
        // is already scheduled.
        if (ConfigurationServerEntry.ACL_IMPORT_ENABLED.isRestartRequired()) {
            return StatusCode.CREATED;
        }

        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        return null;
    }

    private void scheduleLdapSync() {
        // Runs asynchronously, so the save returns before the sync; whether LDAP is enabled is
        // checked when the task runs, not when it is scheduled.
        getController().getIOProvider().startIO(() -> {
            if (!LdapClient.isEnabled(getController())) {
                return;
            }
            final List<LDAPConfiguration> configs = ServerContext.getInstance(getController()).getLdapConfigurations();
            // Each LDAP configuration is synced in turn within the same IO task.
            for (LDAPConfiguration config : configs) {
                LdapConfigSyncJob ldapConfigSyncJob = new LdapConfigSyncJob(getController(), config);
                ldapConfigSyncJob.syncAcls();
            }
        });
    }
}
