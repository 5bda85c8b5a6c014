/*
 * Serves the server's administration settings as JSON for the admin pages and writes edited
 * settings back. Reads turn typed configuration entries into nested section objects, and each
 * choice list becomes a "select" object that maps every option to a boolean. A handler map, keyed
 * by config key or section name, takes over the keys and sections that need their own load or save
 * logic; every other key goes through a generic entry writer. After a write the configuration is
 * saved and pushed to running services, the policy cache, mail and language. Further methods test
 * LDAP, SMTP, federation metadata, license and web URL settings before they are stored, and count
 * or import LDAP accounts. The handler map, writer and ignore list are static and set by the
 * constructor, so an instance must exist before any method uses them, and each new instance
 * replaces them for all others.
 */
package de.prinonor.powerfolder.server.web.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.auth.provider.FederationMetadataClient;
import de.prinonor.powerfolder.server.ldap.LdapAccountImporter;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.ldap.LdapConfigSyncJob;
import de.prinonor.powerfolder.server.auth.provider.LdapOrganizationImporter;
import de.prinonor.powerfolder.server.auth.provider.RadiusMethods;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.license.LicenseServiceImpl;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.NetworkStatusService;
import de.prinonor.powerfolder.server.web.settings.AclImportHandler;
import de.prinonor.powerfolder.server.web.settings.AuthMessagesSaver;
import de.prinonor.powerfolder.server.web.settings.AuthOrderHandler;
import de.prinonor.powerfolder.server.web.settings.AutoReplicateConfigHandler;
import de.prinonor.powerfolder.server.web.settings.ConfigEntryWriter;
import de.prinonor.powerfolder.server.web.settings.ConflictNotifierSaver;
import de.prinonor.powerfolder.server.web.settings.CredentialsHandler;
import de.prinonor.powerfolder.server.web.settings.EncryptionHandler;
import de.prinonor.powerfolder.server.web.settings.FolderDeletedDirHandler;
import de.prinonor.powerfolder.server.web.settings.HostnameHandler;
import de.prinonor.powerfolder.server.web.settings.LdapConfigHandler;
import de.prinonor.powerfolder.server.web.settings.LicenseHandler;
import de.prinonor.powerfolder.server.web.settings.LoggingConfigHandler;
import de.prinonor.powerfolder.server.web.settings.MailConfigSaver;
import de.prinonor.powerfolder.server.web.settings.MigrationSourceSaver;
import de.prinonor.powerfolder.server.web.settings.MonitorTransferHandler;
import de.prinonor.powerfolder.server.web.settings.NetworkConfigSaver;
import de.prinonor.powerfolder.server.web.settings.OpenFilesConfigSaver;
import de.prinonor.powerfolder.server.web.settings.OpenFilesInWebUrlsHandler;
import de.prinonor.powerfolder.server.web.settings.PasswordHandler;
import de.prinonor.powerfolder.server.web.settings.SearchIndexRebuildHandler;
import de.prinonor.powerfolder.server.web.settings.ShibbolethConfigHandler;
import de.prinonor.powerfolder.server.web.settings.StorageConfigHandler;
import de.prinonor.powerfolder.server.web.settings.TokenValidityHandler;
import de.prinonor.powerfolder.server.web.settings.TransferModeHandler;
import de.prinonor.powerfolder.server.web.settings.GenericSettingsHandler;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;
import de.prinonor.powerfolder.server.web.security.ContentSecurityPolicyFilter;
import de.prinonor.powerfolder.server.web.security.LocalCaptcha;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.AuthenticationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager extends PFComponent {

    /**
     * Marker for "no automatic archive cleanup". isUnlimited folds blank, "0", "forever" and this
     * value onto it, so they all select the same option.
     */
    private static final String NEVER_VALUE = "never";
    private static final String FOREVER_VALUE = "forever";
    /**
     * Labels offered in the archive cleanup choice list. putStorageConfig marks one of them true.
     * Stored day counts are matched against them through toDurationLabel, so 30 becomes "1_month"
     * and 7 becomes "1_week".
     */
    private static final List<String> ARCHIVE_CLEANUP_OPTIONS = List.of(
            NEVER_VALUE, "1_day", "1_week", "1_month", "3_month", "6_month",
            "1_year", "3_year", "5_year", "10_year");

    public static final String KEY_NAME = "key";
    /**
     * Option value that makes savePreferences read the payload as sections instead of single keys;
     * the comparison ignores case.
     */
    public static final String CATEGORY_NAME = "category";
    /**
     * Key under which each choice list is nested, for example {"select": {"READ": true, "ADMIN":
     * false}}, so the page can tell a choice from a plain value.
     */
    public static final String SELECT_NAME = "select";

    /**
     * Top-level category names accepted by getConfigCategory; each one maps to one put...Config
     * method.
     */
    public static final String SYSTEM_SECTION = "system";
    public static final String GENERAL_SECTION = "general";
    public static final String AUTHENTICATION_SECTION = "authentication";
    public static final String STORAGE_SECTION = "storage";
    public static final String CUSTOMIZATION_SECTION = "customization";
    public static final String NETWORK_SECTION = "network";
    public static final String SECURITY_SECTION = "security";
    public static final String MAIL_SECTION = "mail";
    public static final String WEB_SECTION = "web";
    public static final String MIGRATION_SECTION = "migration";

    public static final String FEDERATION_SECTION = "federation";

    /**
     * LICENSING, LOGGING, PROXY and CREDENTIALS also key handlers, so a category save under one of
     * these names is handed whole to that handler.
     */
    public static final String LICENSING_SECTION = "licensing";
    public static final String LOGGING_SECTION = "logging";
    public static final String MAINTENANCE_SECTION = "maintenance";
    public static final String ACCOUNTS_SECTION = "accounts";
    public static final String PROXY_SECTION = "proxy";
    public static final String CREDENTIALS_SECTION = "credentials";
    public static final String LDAP_SECTION = "ldap";
    public static final String KERBEROS_SECTION = "kerberos";
    public static final String RADIUS_SECTION = "radius";
    public static final String SHIBBOLETH_SECTION = "shibboleth";
    public static final String MFA_SECTION = "mfa";

    /**
     * AUTH_ORDER and MESSAGES are handler keys as well, for both loading and category saves.
     */
    public static final String AUTH_ORDER_SECTION = "authentication_order";
    public static final String MESSAGES_SECTION = "messages";
    /**
     * Holds the same text as STORAGE_SECTION, so a lookup by either constant reaches the handler
     * registered under "storage".
     */
    public static final String STORAGE_KEY = "storage";
    public static final String ENCRYPTION_SECTION = "encryption";
    public static final String ARCHIVING_SECTION = "archiving";
    public static final String DOWNLOAD_URLS_SECTION = "download_urls";
    public static final String INFORMATION_URLS_SECTION = "information_urls";

    /**
     * NAMES_URLS and SMB are handler keys; IPS_PORTS is not, so a saved ips/ports section is split
     * into single entries.
     */
    public static final String IPS_PORTS_SECTION = "ips_ports";
    public static final String NAMES_URLS_SECTION = "names_urls";
    public static final String SMB_SECTION = "smb";

    public static final String FOLDER_SECURITY_SECTION = "folder_security";
    public static final String ACCOUNT_SECURITY_SECTION = "account_security";
    public static final String ORGANIZATION_SECURITY_SECTION = "organization_security";
    public static final String LOGIN_SECURITY_SECTION = "login_security";
    public static final String FILELINK_SECURITY_SECTION = "filelink_security";
    public static final String ACCOUNT_REGISTRATION_SECTION = "account_registration";

    /**
     * SERVER and NOTIFICATIONS are handler keys for the mail page; HEADERS is saved entry by
     * entry.
     */
    public static final String HEADERS_SECTION = "headers";
    public static final String SERVER_SECTION = "server";
    public static final String NOTIFICATIONS_SECTION = "notifications";

    public static final String FEATURES_SECTION = "features";
    public static final String OPEN_FILES_IN_WEB_SECTION = "open_files_in_web";
    public static final String OPEN_FILES_IN_WEB_URLS_SECTION = "open_files_in_web_urls";
    public static final String SEARCH_SECTION = "search";
    public static final String ALFRESCO_SECTION = "alfresco";
    public static final String POWERFOLDER_SECTION = "powerfolder";

    public static final String OPEN_FILES_CONFIG_KEY = "open.files.in.web.configurations";
    /**
     * Folders base directory key. It has its own storage handler instance, and putStorageConfig
     * reads this key out of that handler's output.
     */
    public static final String FOLDERS_BASE_DIR_KEY = "folders.base.dir";

    private static ServerConfigManager INSTANCE;

    /**
     * Static, so every instance shares the handlers, writer and ignore list built by the latest
     * constructor call.
     */
    private static DAOProvider daoProvider;
    private static ConfigEntryWriter configStore;
    private static Map<String, ConfigHandler> handlers;
    private static ArrayList<String> ignoredKeys;

    /**
     * Builds the shared collaborators. Read and save methods dereference the handler map and
     * ignore list without checks, so they depend on this constructor having run.
     */
    public ServerConfigManager(Controller c) {
        super(c);

        daoProvider = DAOProvider.getInstance(c);
        configStore = new ConfigEntryWriter(c);
        handlers = createHandlers(c);
        ignoredKeys = createIgnoredKeys();
    }

    /**
     * Maps a config key or section name to the handler that loads and saves it. Most keys get
     * their own handler instance even when two keys use the same class; the migration and
     * conflict-notifier handlers are each shared by two keys. Any key listed here skips the
     * generic entry writer in saveEntries and saveCategory.
     */
    private Map<String, ConfigHandler> createHandlers(Controller controller) {
        Map<String, ConfigHandler> params = new HashMap<>();
        params.put(
                ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey(),
                new AclImportHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey(),
                new AutoReplicateConfigHandler(controller)
        );
        params.put(
                ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey(),
                new EncryptionHandler(controller)
        );
        params.put(
                ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(),
                new TransferModeHandler(controller)
        );
        params.put(
                ConfigurationEntry.HOSTNAME.getConfigKey(),
                new HostnameHandler(controller)
        );
        // Network id and nick each get a separate NetworkConfigSaver instance; the names/URLs and
        // SMB sections get two more further down.
        params.put(
                ConfigurationEntry.NETWORK_ID.getConfigKey(),
                new NetworkConfigSaver(controller)
        );
        params.put(
                ConfigurationEntry.NICK.getConfigKey(),
                new NetworkConfigSaver(controller)
        );
        // Both transfer-monitoring switches, SQL and CSV, are saved through MonitorTransferHandler
        // instead of the generic writer.
        params.put(
                ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getConfigKey(),
                new MonitorTransferHandler(controller)
        );
        params.put(
                ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getConfigKey(),
                new MonitorTransferHandler(controller)
        );
        // The proxy username belongs to the proxy settings handler, as its password does.
        params.put(
                ConfigurationEntry.HTTP_PROXY_USERNAME.getConfigKey(),
                new PasswordHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey(),
                new ShibbolethConfigHandler(controller)
        );
        params.put(
                ConfigurationEntry.HTTP_PROXY_PASSWORD.getConfigKey(),
                new PasswordHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getConfigKey(),
                new MailConfigSaver(controller)
        );
        params.put(
                ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey(),
                new LicenseHandler(controller)
        );
        params.put(
                ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey(),
                new LicenseHandler(controller)
        );
        // These three folder permission keys are shown as select lists by putSecurityConfig and
        // saved through GenericSettingsHandler.
        params.put(
                ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(),
                new GenericSettingsHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getConfigKey(),
                new GenericSettingsHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(),
                new GenericSettingsHandler(controller)
        );
        // The four token lifetime keys are shown in hours by putSecurityConfig, although their
        // names end in seconds; TokenValidityHandler saves them.
        params.put(
                ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(),
                new TokenValidityHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(),
                new TokenValidityHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(),
                new TokenValidityHandler(controller)
        );
        params.put(
                ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey(),
                new TokenValidityHandler(controller)
        );
        // One MigrationSourceSaver instance serves both the source password key and the source web
        // URL key.
        var migration = new MigrationSourceSaver(controller);
        params.put(ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey(), migration);
        params.put(ConfigurationEntry.SERVER_WEB_URL.getConfigKey(), migration);
        params.put(CREDENTIALS_SECTION, new CredentialsHandler(controller));
        params.put(PROXY_SECTION, new PasswordHandler(controller));
        params.put(LOGGING_SECTION, new LoggingConfigHandler(controller));
        params.put(LICENSING_SECTION, new LicenseHandler(controller));
        // The transfer log flag is saved through its own LoggingConfigHandler, not the generic
        // writer.
        params.put("log.transfers", new LoggingConfigHandler(controller));
        params.put(AUTH_ORDER_SECTION, new AuthOrderHandler(controller));
        params.put(LDAP_SECTION, new LdapConfigHandler(controller));
        params.put(SHIBBOLETH_SECTION, new ShibbolethConfigHandler(controller));
        params.put(STORAGE_SECTION, new StorageConfigHandler(controller));
        params.put(FOLDERS_BASE_DIR_KEY, new StorageConfigHandler(controller));
        params.put(ENCRYPTION_SECTION, new EncryptionHandler(controller));
        params.put(NAMES_URLS_SECTION, new NetworkConfigSaver(controller));
        params.put(SMB_SECTION, new NetworkConfigSaver(controller));
        // The mail server section and the "mail.security" choice built by putMailConfig are each
        // saved by a MailConfigSaver instance.
        params.put(SERVER_SECTION, new MailConfigSaver(controller));
        params.put("mail.security", new MailConfigSaver(controller));
        // One ConflictNotifierSaver instance serves both the notifications section and the
        // conflict-notifier switch.
        var conflictNotifier = new ConflictNotifierSaver(controller);
        params.put(NOTIFICATIONS_SECTION, conflictNotifier);
        params.put("plugin.pro.conflict_notifier.enabled", conflictNotifier);
        params.put(OPEN_FILES_IN_WEB_SECTION, new OpenFilesConfigSaver(controller));
        params.put(OPEN_FILES_IN_WEB_URLS_SECTION, new OpenFilesInWebUrlsHandler(controller));
        params.put(MESSAGES_SECTION, new AuthMessagesSaver(controller));
        params.put(
                ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE.getConfigKey(),
                new SearchIndexRebuildHandler(controller)
        );
        params.put(
                ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey(),
                new FolderDeletedDirHandler(controller)
        );

        return params;
    }

    /**
     * Keys that saveEntries skips. "net.d2d.status" is a live status that putNetworkConfig adds to
     * the ips/ports section. It therefore comes back when that section is saved, and it is dropped
     * here.
     */
    private ArrayList<String> createIgnoredKeys() {
        var ignoredKeys = new ArrayList<String>();
        ignoredKeys.add("net.d2d.status");
        return ignoredKeys;
    }

    /**
     * Returns one flat object holding every setting with a non-null value plus a few
     * handler-rendered sections, or null if JSON rendering fails. LDAP and the two open-files
     * sections are nested under their names. The storage handler writes straight into the top
     * level. Server entries come next, then general entries, so a later write replaces an earlier
     * key of the same name.
     */
    public JSONObject getAllConfig() {
        try {
            JSONObject allConfig = new JSONObject();

            // Special handlers for some sections
            JSONObject ldap = new JSONObject();
            var handler = handlers.get(LDAP_SECTION);
            handler.loadToJson(ldap);
            allConfig.put(LDAP_SECTION, ldap);

            JSONObject open_files = new JSONObject();
            var open_files_handler = handlers.get(OPEN_FILES_IN_WEB_SECTION);
            open_files_handler.loadToJson(open_files);
            allConfig.put(OPEN_FILES_IN_WEB_SECTION, open_files);

            JSONObject open_files_urls = new JSONObject();
            var open_files_urls_handler = handlers.get(OPEN_FILES_IN_WEB_URLS_SECTION);
            open_files_urls_handler.loadToJson(open_files_urls);
            allConfig.put(OPEN_FILES_IN_WEB_URLS_SECTION, open_files_urls);

            var storageHandler = handlers.get(STORAGE_SECTION);
            storageHandler.loadToJson(allConfig);


            // Entries whose value is null are left out here, whereas putEntry writes them as empty
            // strings.
            for (var config : ConfigurationServerEntry.values()) {
                if (config != null && config.getValue(getController()) != null) {
                    allConfig.put(config.getConfigKey(), config.getValue(getController()));
                }
            }

            for (var config : ConfigurationEntry.values()) {
                if (config != null && config.getValue(getController()) != null) {
                    allConfig.put(config.getConfigKey(), config.getValue(getController()));
                }
            }


            return allConfig;
        } catch (JSONException e) {

            // A JSONException anywhere drops the whole result; the caller gets null, not a partial
            // object.
            logWarning("Failed to render JSONObject: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns one setting as {key: value}, or a handler-rendered object for the LDAP, messages,
     * open-files and base-dir keys. Server entries are tried before general ones, so a key known
     * to both returns the server value. The result is null when no entry matches or the value is
     * null.
     */
    public JSONObject getConfigEntry(String key) throws JSONException {

        JSONObject entry = new JSONObject();

        if (LDAP_SECTION.equals(key)) {
            var handler = handlers.get(LDAP_SECTION);
            handler.loadToJson(entry);
            return entry;
        }

        if (MESSAGES_SECTION.equals(key)) {
            var handler = handlers.get(MESSAGES_SECTION);
            handler.loadToJson(entry);
            return entry;
        }

        if (OPEN_FILES_IN_WEB_SECTION.equals(key)) {
            var handler = handlers.get(OPEN_FILES_IN_WEB_SECTION);
            handler.loadToJson(entry);
            return entry;
        }

        if (OPEN_FILES_IN_WEB_URLS_SECTION.equals(key)) {
            var handler = handlers.get(OPEN_FILES_IN_WEB_URLS_SECTION);
            handler.loadToJson(entry);
            return entry;
        }

        // The base-dir key returns the whole storage handler output, not only that one key.
        if (FOLDERS_BASE_DIR_KEY.equals(key)) {
            var handler = handlers.get(STORAGE_KEY);
            handler.loadToJson(entry);
            return entry;
        }

        // A key the server entries do not match, or one whose value is null, falls through to the
        // general entries.
        var possibleServerConfig = ConfigurationServerEntry.getEnum(key);
        if (possibleServerConfig != null && possibleServerConfig.getValue(getController()) != null) {
            entry.put(possibleServerConfig.getConfigKey(), possibleServerConfig.getValue(getController()));
            return entry;
        }

        var possibleConfig = ConfigurationEntry.getEnum(key);

        if (possibleConfig != null && possibleConfig.getValue(getController()) != null) {
            entry.put(possibleConfig.getConfigKey(), possibleConfig.getValue(getController()));
            return entry;
        }

        return null;
    }

    /**
     * Builds the object for one admin page category. An unknown category yields an empty object
     * because the switch has no default. A null category throws NullPointerException from the
     * string switch.
     */
    public JSONObject getConfigCategory(String category) throws JSONException {

        JSONObject cat = new JSONObject();

        switch (category) {
            case GENERAL_SECTION:
                putGeneralConfig(cat);
                break;

            case AUTHENTICATION_SECTION:
                putAuthenticationConfig(cat);
                break;

            case STORAGE_SECTION:
                putStorageConfig(cat);
                break;

            case CUSTOMIZATION_SECTION:
                putCustomizationConfig(cat);
                break;

            case NETWORK_SECTION:
                putNetworkConfig(cat);
                break;

            case SECURITY_SECTION:
                putSecurityConfig(cat);
                break;

            case MAIL_SECTION:
                putMailConfig(cat);
                break;

            case WEB_SECTION:
                putWebConfig(cat);
                break;

            case MIGRATION_SECTION:
                putMigrationConfig(cat);
                break;

        }

        return cat;
    }

    /**
     * Renders the migration page: the source-server settings go under one key and the target
     * repository settings under another. The source password is written as an empty string; the
     * stored password is not read here.
     */
    private void putMigrationConfig(JSONObject cat) throws JSONException {
        JSONObject migrationFrom = new JSONObject();
        putEntry(migrationFrom, ConfigurationEntry.SERVER_CONNECT);
        putEntry(migrationFrom, ConfigurationEntry.SERVER_WEB_URL);
        putEntry(migrationFrom, ConfigurationEntry.SERVER_CONNECT_USERNAME);
        putStringValue(migrationFrom, ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey(), "");
        putServerEntry(migrationFrom, ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED);
        cat.put(POWERFOLDER_SECTION, migrationFrom);

        JSONObject migrationTo = new JSONObject();

        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_URL);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_USERNAME);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_PASSWORD);

        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_SITE_WORKERS);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_FILE_WORKERS);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_ACCOUNT_WORKERS);

        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATE_OLD_VERSIONS);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_STRUCTURE_VIA_SEARCH);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_FILES_VIA_SEARCH);

        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_PRUNE_TARGET);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_ORGANIZATION_PER_SITE);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_USERS);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_SITES);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_READONLY_SITES);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_MIGRATION_TAG_SPLIT_SITES);

        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_SCHEDULED_JOBS_HOUR);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_SCHEDULED_ANALYSIS_ENABLED);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_SCHEDULED_PURGE_ENABLED);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED);
        putServerEntry(migrationTo, ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_SITES_ENABLED);

        cat.put(ALFRESCO_SECTION, migrationTo);

    }

    /**
     * Renders the general page. The logging section starts from the logging handler's output and
     * then adds plain entries, so a plain entry replaces a handler key of the same name.
     */
    private void putGeneralConfig(JSONObject cat) throws JSONException {

        JSONObject fed = new JSONObject();
        putEntry(fed, ConfigurationEntry.SERVER_FEDERATED_LOGIN);
        putEntry(fed, ConfigurationEntry.SERVER_FEDERATED_SHARING);
        putEntry(fed, ConfigurationEntry.SERVER_FEDERATION_ENABLED);
        putEntry(fed, ConfigurationEntry.SERVER_FEDERATED_MERGE);
        cat.put(FEDERATION_SECTION, fed);

        JSONObject licensing = new JSONObject();
        putProEntry(licensing, ConfigurationProEntry.LICENSE_SERVICE_USERNAME);
        putProEntry(licensing, ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF);
        cat.put(LICENSING_SECTION, licensing);

        JSONObject logging = new JSONObject();
        var handler = handlers.get(LOGGING_SECTION);
        handler.loadToJson(logging);
        putEntry(logging, ConfigurationEntry.LOG_FILE_ROTATE);
        putEntry(logging, ConfigurationEntry.LOG_FILE_DELETE_DAYS);
        putEntry(logging, ConfigurationEntry.LOG_SYSLOG_HOST);
        putEntry(logging, ConfigurationEntry.LOG_SYSLOG_PORT);
        putEntry(logging, ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS);
        putServerEntry(logging, ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS);
        putServerEntry(logging, ConfigurationServerEntry.WEB_DUMP_REQUESTS);
        cat.put(LOGGING_SECTION, logging);

        JSONObject maintenance = new JSONObject();
        putServerEntry(maintenance, ConfigurationServerEntry.MAINTENANCE_FOLDER_ID);
        cat.put(MAINTENANCE_SECTION, maintenance);

        JSONObject accounts = new JSONObject();
        putServerEntry(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS);
        putServerEntry(accounts, ConfigurationServerEntry.ALERT_ACCOUNT_OFFLINE);
        putServerEntry(accounts, ConfigurationServerEntry.LOGIN_SCRIPT);
        putServerEntry(accounts, ConfigurationServerEntry.LOGIN_SCRIPT_WAIT);
        putServerEntry(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE);
        putServerEntry(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE);

        putEntry(accounts, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL);

        // Language choice list. "system" is true when no default language is stored. Otherwise
        // only the stored language is true, compared without case, so a stored "EN" selects a
        // listed "en". isConfigured reads the raw property, so a default supplied by the entry
        // itself does not count as configured.
        JSONObject selectO = new JSONObject();

        boolean isLanguagePropertyConfigured = isConfigured(ConfigurationServerEntry.DEFAULT_LANGUAGE);
        String currentLanguage = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());

        selectO.put("system", !isLanguagePropertyConfigured);

        var languages = Translator.getLanguagesList();
        for (var lang : languages) {
            selectO.put(lang, isLanguagePropertyConfigured && lang.equalsIgnoreCase(currentLanguage));
        }

        JSONObject languageObject = new JSONObject().put(SELECT_NAME, selectO);
        accounts.put(ConfigurationServerEntry.DEFAULT_LANGUAGE.getConfigKey(), languageObject);

        cat.put(ACCOUNTS_SECTION, accounts);

        JSONObject proxy = new JSONObject();
        putEntry(proxy, ConfigurationEntry.HTTP_PROXY_HOST);
        putEntry(proxy, ConfigurationEntry.HTTP_PROXY_PORT);
        putEntry(proxy, ConfigurationEntry.HTTP_PROXY_USERNAME);
        putEntry(proxy, ConfigurationEntry.HTTP_PROXY_PASSWORD);
        cat.put(PROXY_SECTION, proxy);

        // Credentials
        cat.put(CREDENTIALS_SECTION, handlers.get(CREDENTIALS_SECTION).loadToJson(new JSONObject()));
    }

    /**
     * Renders the authentication page. LDAP and the authentication order come from their handlers;
     * Kerberos, RADIUS, the federation settings and MFA come from entries.
     */
    private void putAuthenticationConfig(JSONObject cat) throws JSONException {

        // LDAP Accounts
        JSONObject ldap = new JSONObject();
        var handler = handlers.get(LDAP_SECTION);
        handler.loadToJson(ldap);
        cat.put(LDAP_SECTION, ldap);

        // Kerberos
        JSONObject kerberos = new JSONObject();

        putEntry(kerberos, ConfigurationEntry.KERBEROS_SSO_ENABLED);
        putEntry(kerberos, ConfigurationEntry.KERBEROS_SSO_REALM);
        putEntry(kerberos, ConfigurationEntry.KERBEROS_SSO_KDC);
        putEntry(kerberos, ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME);
        cat.put(KERBEROS_SECTION, kerberos);

        JSONObject radius = new JSONObject();

        putServerEntry(radius, ConfigurationServerEntry.RADIUS_SERVER);
        putServerEntry(radius, ConfigurationServerEntry.RADIUS_SHARED_SECRECT);

        // RADIUS method list. Every known method starts as false, then the stored method,
        // upper-cased and trimmed, is set to true, so " peap" becomes "PEAP". A blank value
        // selects PEAP. A stored name that is not a known method is added as an extra true option,
        // and every known one stays false.
        var methodsO = new JSONObject();
        var radiusValues = RadiusMethods.Method.values();

        for (var m : radiusValues) {
            methodsO.put(m.name(), false);
        }

        String currentMethod = ConfigurationServerEntry.RADIUS_METHOD.getValue(getController());

        if (StringUtils.isBlank(currentMethod)) {
            currentMethod = "PEAP";
        } else {
            currentMethod = currentMethod.toUpperCase().trim();
        }

        methodsO.remove(currentMethod);
        methodsO.put(currentMethod, true);

        var methodsJson = new JSONObject();
        methodsJson.put(SELECT_NAME, methodsO);

        radius.put(ConfigurationServerEntry.RADIUS_METHOD.getConfigKey(), methodsJson);

        cat.put(RADIUS_SECTION, radius);

        // Shibboleth
        JSONObject shibboleth = new JSONObject();

        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ENABLED);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_METADATA_URL);
        putEntry(shibboleth, ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL);
        putEntry(shibboleth, ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        putServerEntry(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);

        cat.put(SHIBBOLETH_SECTION, shibboleth);

        // Authentication order
        var authOrder = handlers.get(AUTH_ORDER_SECTION).loadToJson(new JSONObject());
        cat.put(AUTH_ORDER_SECTION, authOrder);

        // MFA
        JSONObject mfa = new JSONObject();

        putServerEntry(mfa, ConfigurationServerEntry.MFA_ENABLED);
        cat.put(MFA_SECTION, mfa);
    }

    /**
     * Renders the storage page: folder options, encryption and archiving. Some values come from
     * handlers and the rest from entries.
     */
    private void putStorageConfig(JSONObject cat) throws JSONException {

        JSONObject folders = new JSONObject();

        putServerEntry(folders, ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN);
        putServerEntry(folders, ConfigurationServerEntry.ACL_IMPORT_ENABLED);
        putEntry(folders, ConfigurationEntry.FOLDER_CREATE_USE_EXISTING);
        putServerEntry(folders, ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY);
        putEntry(folders, ConfigurationEntry.FOLDER_COPY_AFTER_TRANSFER);
        putEntry(folders, ConfigurationEntry.FOLDER_WATCHER_ENABLED);
        putServerEntry(folders, ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS);
        putServerEntry(folders, ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK);
        putEntry(folders, ConfigurationEntry.SERVER_SYNC_MANDATORY);


        // The transfer mode is nested as the handler's own object. The base dir is unwrapped to a
        // plain string, and getString throws JSONException if the storage handler does not write
        // that key.
        var defaultTransferHandler = handlers.get(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey());
        folders.put(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(), defaultTransferHandler.loadToJson(new JSONObject()));

        var folderBaseDirHandler = handlers.get(FOLDERS_BASE_DIR_KEY);
        String foldersBaseDir = folderBaseDirHandler.loadToJson(new JSONObject()).getString(FOLDERS_BASE_DIR_KEY);
        folders.put(FOLDERS_BASE_DIR_KEY, foldersBaseDir);

        cat.put(STORAGE_KEY, folders);

        JSONObject encryption = new JSONObject();
        putEntry(encryption, ConfigurationEntry.ENCRYPTED_STORAGE);
        cat.put(ENCRYPTION_SECTION, encryption);

        JSONObject archiving = new JSONObject();
        putServerEntry(archiving, ConfigurationServerEntry.USER_ARCHIVE_ENABLED);

        // Archive versions list. A blank value or "0" selects "none". Other values are lower-cased
        // and trimmed, so " Unlimited" selects "unlimited". A value outside the six options, such
        // as "10", is added as an extra true option.
        JSONObject versionsOptions = new JSONObject();
        JSONObject select = new JSONObject();

        versionsOptions.put("none", false);
        versionsOptions.put("1", false);
        versionsOptions.put("5", false);
        versionsOptions.put("25", false);
        versionsOptions.put("100", false);
        versionsOptions.put("unlimited", false);

        String archiveVersionsForLater = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValue(getController());

        if (StringUtils.isBlank(archiveVersionsForLater)) {
            archiveVersionsForLater = "none";
        } else {
            archiveVersionsForLater = archiveVersionsForLater.toLowerCase().trim();
        }

        if ("0".equals(archiveVersionsForLater)) {
            archiveVersionsForLater = "none";
        }

        versionsOptions.remove(archiveVersionsForLater);
        versionsOptions.put(archiveVersionsForLater, true);

        select.put("select", versionsOptions);
        archiving.put(ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getConfigKey(), select);

        // Cleanup list. Blank, "0", "forever" and "never" all select "never". A value that is
        // already a label is used as it is. Anything else is read as a day count and converted, so
        // "365" becomes "1_year" and "90" becomes "3_month". A non-numeric value throws
        // NumberFormatException, which escapes getConfigCategory.
        var cleanupOptions = buildArchiveCleanupOptions();
        var cleanupSelect = new JSONObject();
        String cleanupDays = ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getValue(getController());
        if (isUnlimited(cleanupDays)) {
            cleanupDays = NEVER_VALUE;
        }
        if (!ARCHIVE_CLEANUP_OPTIONS.contains(cleanupDays)) {
            cleanupDays = toDurationLabel(cleanupDays);
        }

        cleanupOptions.remove(cleanupDays);
        cleanupOptions.put(cleanupDays, true);

        cleanupSelect.put("select", cleanupOptions);
        archiving.put(ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getConfigKey(), cleanupSelect);
        putServerEntry(archiving, ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS);

        // The deleted-dir handler writes its keys straight into the archiving object.
        var folderBaseDirDeletedDirHandler = handlers.get(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey());
        folderBaseDirDeletedDirHandler.loadToJson(archiving);
        cat.put(ARCHIVING_SECTION, archiving);
    }

    /**
     * True only when the raw property exists and is not whitespace. Defaults that the entry's
     * getValue would supply are not seen here.
     */
    private boolean isConfigured(ConfigurationServerEntry entry) {
        String property = getController().getConfig().getProperty(entry.getConfigKey());
        return property != null && !property.trim().isEmpty();
    }

    /**
     * Starts every cleanup label at false. A JSONException from put is swallowed, so a failing
     * label is simply missing.
     */
    private JSONObject buildArchiveCleanupOptions() {
        var cleanupOptions = new JSONObject();
        ARCHIVE_CLEANUP_OPTIONS.forEach(option -> {
            try {
                cleanupOptions.put(option, false);
            } catch (JSONException e) {
            }
        });
        return cleanupOptions;
    }

    /**
     * Blank, "0", "forever" and "never" all mean no automatic cleanup, so they collapse onto a
     * single choice.
     */
    private boolean isUnlimited(String value) {
        return StringUtils.isBlank(value) || "0".equals(value)
                || FOREVER_VALUE.equals(value) || NEVER_VALUE.equals(value);
    }

    /**
     * Picks the largest unit that divides the day count evenly, trying years first. 730 gives
     * "2_year". 420 is not a multiple of 365, so it gives "14_month". 21 gives "3_week" and 10
     * gives "10_day". Labels such as "2_year" are not in ARCHIVE_CLEANUP_OPTIONS and appear as
     * extra options. Non-numeric input throws NumberFormatException.
     */
    private String toDurationLabel(String value) {
        int days = Integer.valueOf(value);
        if (days % 365 == 0) {
            return (days / 365) + "_year";
        }
        if (days % 30 == 0) {
            return (days / 30) + "_month";
        }
        if (days % 7 == 0) {
            return (days / 7) + "_week";
        }
        return days + "_day";
    }

    /**
     * Renders the customization page: client download URLs, provider information URLs and the
     * messages handler's output.
     */
    private void putCustomizationConfig(JSONObject cat) throws JSONException {

        JSONObject downloadFolder = new JSONObject();
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_ANDROID_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_IOS_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_DOWNLOAD_X64_MSI_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_MAC_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_LINUX_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_THUNDERBIRD_ADDON_URL);
        putServerEntry(downloadFolder, ConfigurationServerEntry.WEB_OUTLOOK_ADDIN_URL);
        cat.put(DOWNLOAD_URLS_SECTION, downloadFolder);

        JSONObject informationFolder = new JSONObject();
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_ABOUT_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_SUPPORT_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_SUPPORT_URL_SHOW_IN_MENU);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_CONTACT_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_QUICKSTART_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_WIKI_URL);
        putEntry(informationFolder, ConfigurationEntry.PROVIDER_BUY_URL);

        putServerEntry(informationFolder, ConfigurationServerEntry.WEB_IMPRINT_URL);
        putServerEntry(informationFolder, ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL);
        cat.put(INFORMATION_URLS_SECTION, informationFolder);

        // Messages
        cat.put(MESSAGES_SECTION, handlers.get(MESSAGES_SECTION).loadToJson(new JSONObject()));
    }

    /**
     * Renders the network page: ports and bind address, names and URLs, and SMB.
     */
    private void putNetworkConfig(JSONObject cat) throws JSONException {

        JSONObject ipsAndPorts = new JSONObject();
        putEntry(ipsAndPorts, ConfigurationEntry.HOSTNAME);

        // A blank stored port is shown as NetworkStatusService.DEFAULT_NET_PORT instead of an
        // empty field.
        String netPort = ConfigurationEntry.NET_PORT.getValue(getController());
        if (StringUtils.isNotBlank(netPort)) {
            netPort = ConfigurationEntry.NET_PORT.getValue(getController());
        } else {
            netPort = String.valueOf(NetworkStatusService.DEFAULT_NET_PORT);
        }
        ipsAndPorts.put(ConfigurationEntry.NET_PORT.getConfigKey(), netPort);
        putServerEntry(ipsAndPorts, ConfigurationServerEntry.WEBINTERFACE_PORT);
        putServerEntry(ipsAndPorts, ConfigurationServerEntry.SSL_WEBINTERFACE_PORT);

        // Live status, not a setting. When the section is saved, saveEntries skips this key
        // through ignoredKeys.
        ipsAndPorts.put(
                "net.d2d.status",
                NetworkStatusService.getInstance(getController()).getStatus()
        );

        putEntry(ipsAndPorts, ConfigurationEntry.NET_BIND_ADDRESS);
        cat.put(IPS_PORTS_SECTION, ipsAndPorts);

        JSONObject names = new JSONObject();
        putServerEntry(names, ConfigurationServerEntry.WEB_TITLE);
        putEntry(names, ConfigurationEntry.NETWORK_ID);
        putEntry(names, ConfigurationEntry.NICK);
        putServerEntry(names, ConfigurationServerEntry.WEB_BASE_URL);
        putEntry(names, ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL);
        cat.put(NAMES_URLS_SECTION, names);

        JSONObject smb = new JSONObject();
        putServerEntry(smb, ConfigurationServerEntry.SMB_ENABLED);
        putServerEntry(smb, ConfigurationServerEntry.SMB_PORT);
        putServerEntry(smb, ConfigurationServerEntry.SMB_DOMAIN);
        cat.put(SMB_SECTION, smb);
    }

    /**
     * Renders the security page: folder permissions, account and login security, organizations,
     * file links and registration.
     */
    private void putSecurityConfig(JSONObject cat) throws JSONException {

        JSONObject permissionsFolders = new JSONObject();

        putEntry(permissionsFolders, ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);

        putEntry(permissionsFolders, ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN);

        putEntry(permissionsFolders, ConfigurationEntry.SERVER_INVITE_ENABLED);
        putEntry(permissionsFolders, ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED);
        putServerEntry(permissionsFolders, ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ENABLED);
        putEntry(permissionsFolders, ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED);
        putEntry(permissionsFolders, ConfigurationEntry.FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED);
        putEntry(permissionsFolders, ConfigurationEntry.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED);

        // Options for the delete and limited-user permissions. The change-archive permission uses
        // a shorter list without READ.
        AccessMode[] allAccessModes = {
                AccessMode.READ,
                AccessMode.READ_WRITE,
                AccessMode.ADMIN,
                AccessMode.OWNER
        };

        // A blank value defaults to READ. Matching ignores case after trimming, so " admin"
        // selects ADMIN. A value that matches no mode leaves every option false.
        String folderDeletePermission = ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController());

        if (StringUtils.isBlank(folderDeletePermission)) {
            folderDeletePermission = AccessMode.READ.name();
        } else {
            folderDeletePermission = folderDeletePermission.trim();
        }

        var selectDeleteOption = new JSONObject();
        for (var mode : allAccessModes) {
            if (mode.name().equalsIgnoreCase(folderDeletePermission)) {
                selectDeleteOption.put(mode.name(), true);
            } else {
                selectDeleteOption.put(mode.name(), false);
            }
        }

        var selectDeletePermissionJson = new JSONObject();
        selectDeletePermissionJson.put(SELECT_NAME, selectDeleteOption);

        permissionsFolders.put(
                ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(),
                selectDeletePermissionJson
        );

        // A blank value defaults to ADMIN. Only READ_WRITE, ADMIN and OWNER are offered, so a
        // stored READ leaves all three false.
        String folderChangeArchivePermissions = ConfigurationServerEntry
                .SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION
                .getValue(getController());

        if (StringUtils.isBlank(folderChangeArchivePermissions)) {
            folderChangeArchivePermissions = AccessMode.ADMIN.name();
        } else {
            folderChangeArchivePermissions = folderChangeArchivePermissions.trim();
        }

        AccessMode[] adminAccessModes = {
                AccessMode.READ_WRITE,
                AccessMode.ADMIN,
                AccessMode.OWNER
        };

        var selectChangeArchiveOption = new JSONObject();
        for (var mode : adminAccessModes) {
            if (mode.name().equalsIgnoreCase(folderChangeArchivePermissions)) {
                selectChangeArchiveOption.put(mode.name(), true);
            } else {
                selectChangeArchiveOption.put(mode.name(), false);
            }
        }

        var selectChangeArchiveJson = new JSONObject();
        selectChangeArchiveJson.put(SELECT_NAME, selectChangeArchiveOption);
        permissionsFolders.put(
                ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getConfigKey(),
                selectChangeArchiveJson
        );

        // Same rules as the delete permission: a blank value defaults to READ, matching ignores
        // case after trimming, and all four modes are offered.
        String folderLimitedUserPermissions = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController());

        if (StringUtils.isBlank(folderLimitedUserPermissions)) {
            folderLimitedUserPermissions = AccessMode.READ.name();
        } else {
            folderLimitedUserPermissions = folderLimitedUserPermissions.trim();
        }

        var selectLimitedUserOption = new JSONObject();
        for (var mode : allAccessModes) {
            if (mode.name().equalsIgnoreCase(folderLimitedUserPermissions)) {
                selectLimitedUserOption.put(mode.name(), true);
            } else {
                selectLimitedUserOption.put(mode.name(), false);
            }
        }

        var selectLimitedUserJson = new JSONObject();
        selectLimitedUserJson.put(SELECT_NAME, selectLimitedUserOption);
        permissionsFolders.put(
                ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(),
                selectLimitedUserJson
        );

        cat.put(FOLDER_SECURITY_SECTION, permissionsFolders);


        JSONObject permissionsAccounts = new JSONObject();
        JSONObject tokens = new JSONObject();
        putServerEntry(tokens, ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST);

        // Token lifetimes are stored in seconds and shown as whole hours, cut down by TimeUnit, so
        // 5400 seconds shows as 1 and 1800 as 0. Long.parseLong throws NumberFormatException on a
        // blank or non-numeric stored value, and that escapes getConfigCategory.
        tokens.put(
                ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(),
                TimeUnit.SECONDS.toHours(Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getValue(getController())))
        );
        tokens.put(
                ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(),
                TimeUnit.SECONDS.toHours(Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getValue(getController())))
        );
        tokens.put(
                ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(),
                TimeUnit.SECONDS.toHours(Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getValue(getController())))
        );
        tokens.put(
                ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey(),
                TimeUnit.SECONDS.toHours(Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getValue(getController())))
        );
        putEntry(tokens, ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED);

        putServerEntry(permissionsAccounts, ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED);
        putEntry(permissionsAccounts, ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED);
        putServerEntry(permissionsAccounts, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED);
        putServerEntry(permissionsAccounts, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED);

        // A blank provider selects "none". Other values are trimmed and lower-cased before
        // matching, so "ReCaptcha" selects "recaptcha". An unknown provider leaves every offered
        // option false.
        String capchaProvider = ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getValue(getController());

        if (StringUtils.isBlank(capchaProvider)) {
            capchaProvider = "none";
        } else {
            capchaProvider = capchaProvider.trim().toLowerCase();
        }

        var captchaOption = new JSONObject();

        String[] captcha = {"none", "local", "recaptcha"};
        boolean localAvailable = LocalCaptcha.isAvailable();

        for (String provider : captcha) {
            // Only offer the local captcha if it is available or already selected
            if ("local".equals(provider) && !localAvailable && !provider.equals(capchaProvider)) {
                continue;
            }
            captchaOption.put(provider, provider.equals(capchaProvider));
        }

        var captchaSelect = new JSONObject();
        captchaSelect.put(SELECT_NAME, captchaOption);

        tokens.put(ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getConfigKey(),
                captchaSelect);

        // A blank difficulty selects "medium". Other values are trimmed and lower-cased; a value
        // outside the three levels leaves all of them false.
        String captchaDifficulty = ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getValue(getController());

        if (StringUtils.isBlank(captchaDifficulty)) {
            captchaDifficulty = "medium";
        } else {
            captchaDifficulty = captchaDifficulty.trim().toLowerCase();
        }

        var difficultyOption = new JSONObject();

        String[] difficultyLevels = {"easy", "medium", "hard"};

        for (String level : difficultyLevels) {
            difficultyOption.put(level, level.equals(captchaDifficulty));
        }

        var difficultySelect = new JSONObject();
        difficultySelect.put(SELECT_NAME, difficultyOption);

        tokens.put(ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getConfigKey(),
                difficultySelect);

        // The scope comes from CaptchaUtil and is matched exactly, with no trimming or case
        // folding.
        String captchaScope = CaptchaUtil.getCaptchaScope(getController());

        var scopeOption = new JSONObject();

        String[] scopes = {
                "register_recovery",
                "register_recovery_login"
        };

        for (String scope : scopes) {
            scopeOption.put(scope, scope.equals(captchaScope));
        }

        var scopeSelect = new JSONObject();
        scopeSelect.put(SELECT_NAME, scopeOption);

        tokens.put(ConfigurationServerEntry.SERVER_CAPTCHA_SCOPE.getConfigKey(),
                scopeSelect);

        putServerEntry(tokens, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY);
        putServerEntry(tokens, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY);
        putServerEntry(tokens, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD);

        // This entry goes into the account security object even though it sits among the login
        // security steps.
        putServerEntry(permissionsAccounts, ConfigurationServerEntry.WEB_EMAILS_ADDITIONAL_ENABLED);

        // tokens is the object sent as the login security section.
        cat.put(ACCOUNT_SECURITY_SECTION, permissionsAccounts);
        cat.put(LOGIN_SECURITY_SECTION, tokens);

        JSONObject organizationPermissions = new JSONObject();

        putServerEntry(organizationPermissions, ConfigurationServerEntry.WEB_ORGANIZATIONS_ENABLED);
        putServerEntry(organizationPermissions, ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS);
        putServerEntry(organizationPermissions, ConfigurationServerEntry.WEB_ORG_CREATE_BY_USER);
        cat.put(ORGANIZATION_SECURITY_SECTION, organizationPermissions);

        JSONObject permissionsFileLinks = new JSONObject();

        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_ENABLED);
        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS);
        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU);
        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED);

        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT);
        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM);

        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT);
        putServerEntry(permissionsFileLinks, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM);

        // Password policy list built from every FileLinkPasswordPolicy constant. The stored value
        // is read again for each constant and compared without case.
        var options = new JSONObject();
        var policies = FileLinkPasswordPolicy.values();

        for (var policy : policies) {
            if (ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController())
                    .equalsIgnoreCase(policy.name())) {
                options.put(policy.name(), true);
                continue;
            }
            options.put(policy.name(), false);
        }

        var choice = new JSONObject();
        choice.put(SELECT_NAME, options);

        permissionsFileLinks.put(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getConfigKey(),
                choice);
        cat.put(FILELINK_SECURITY_SECTION, permissionsFileLinks);

        // Registration section: the registration switch and the mail-activation domains.
        JSONObject permissionsAccountRegistration = new JSONObject();
        putEntry(permissionsAccountRegistration, ConfigurationEntry.SERVER_REGISTER_ENABLED);
        putServerEntry(permissionsAccountRegistration,
                ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION);
        cat.put(ACCOUNT_REGISTRATION_SECTION, permissionsAccountRegistration);

    }

    /**
     * Renders the mail page: SMTP server, headers and the notifications handler's output.
     */
    private void putMailConfig(JSONObject cat) throws JSONException {

        JSONObject server = new JSONObject();
        putServerEntry(server, ConfigurationServerEntry.MAIL_SMTP_HOST);
        putServerEntry(server, ConfigurationServerEntry.MAIL_SMTP_USER);
        putStringValue(server, ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey(),
                ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController()));

        putServerEntry(server, ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND);

        // Security choice. TLS and SSL mirror their boolean entries, and "disable" is true only
        // when both are false. If both entries are true, both options come out true.
        boolean isTls = ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED.getValueBoolean(getController());
        boolean isSsl = ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED.getValueBoolean(getController());

        var securityOption = new JSONObject();

        securityOption.put("TLS", isTls);
        securityOption.put("SSL", isSsl);
        securityOption.put("disable", !isTls && !isSsl);

        var secSelect = new JSONObject();
        secSelect.put(SELECT_NAME, securityOption);

        server.put("mail.security", secSelect);

        cat.put(SERVER_SECTION, server);

        JSONObject headers = new JSONObject();
        putServerEntry(headers, ConfigurationServerEntry.MAIL_ADMIN_EMAIL);
        putServerEntry(headers, ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL);
        putServerEntry(headers, ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME);
        putServerEntry(headers, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL);
        putServerEntry(headers, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME);
        cat.put(HEADERS_SECTION, headers);

        JSONObject notifications = new JSONObject();
        // The handler's return value replaces the empty object, so its result is what gets
        // attached.
        notifications = handlers.get(NOTIFICATIONS_SECTION).loadToJson(notifications);
        cat.put(NOTIFICATIONS_SECTION, notifications);
    }

    /**
     * Renders the web page. The open-files section starts from its handler's output, and two
     * editor entries are added to it.
     */
    private void putWebConfig(JSONObject cat) throws JSONException {

        JSONObject search = new JSONObject();
        putEntry(search, ConfigurationEntry.SEARCH_INDEX_ENABLED);
        putEntry(search, ConfigurationEntry.SEARCH_INDEX_CONTENT_EXTRACTION_ENABLED);
        putEntry(search, ConfigurationEntry.SEARCH_INDEX_OCR_ENABLED);
        putEntry(search, ConfigurationEntry.SEARCH_INDEX_OCR_LANGUAGES);
        putEntry(search, ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE);
        cat.put(SEARCH_SECTION, search);

        JSONObject features = new JSONObject();
        putServerEntry(features, ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED);
        putServerEntry(features, ConfigurationServerEntry.WEB_ACTIVITY_ENABLED);
        putEntry(features, ConfigurationEntry.WEB_DAV_ENABLED);
        putServerEntry(features, ConfigurationServerEntry.WEB_ZIP_COMPRESSION);
        putServerEntry(features, ConfigurationServerEntry.SERVER_TOS_VERSION);

        putServerEntry(features, ConfigurationServerEntry.WEB_FOLDER_CREATE_NAVIGATE_ENABLED);
        putServerEntry(features, ConfigurationServerEntry.WEB_DASHBOARD_ORG_ADMIN_ENABLED);
        putServerEntry(features, ConfigurationServerEntry.WEB_ACCOUNTS_ORG_ADMIN_ENABLED);

        cat.put(FEATURES_SECTION, features);

        JSONObject openFiles = new JSONObject();

        var handler = handlers.get(OPEN_FILES_IN_WEB_SECTION);
        handler.loadToJson(openFiles);
        putServerEntry(openFiles, ConfigurationServerEntry.WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT);
        putServerEntry(openFiles, ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED);
        cat.put(OPEN_FILES_IN_WEB_SECTION, openFiles);

        JSONObject openFilesUrls = new JSONObject();
        var url_handler = handlers.get(OPEN_FILES_IN_WEB_URLS_SECTION);
        url_handler.loadToJson(openFilesUrls);
        cat.put(OPEN_FILES_IN_WEB_URLS_SECTION, openFilesUrls);
    }

    /**
     * Writes the entry's current value under its key and turns null into an empty string, so the
     * page gets a string for every key. This variant is public; the server and pro variants are
     * private.
     */
    public void putEntry(@NotNull JSONObject json, @NotNull ConfigurationEntry config) {
        putStringValue(json, config.getConfigKey(), config.getValue(getController()));
    }

    private void putServerEntry(@NotNull JSONObject json, @NotNull ConfigurationServerEntry config) {
        putStringValue(json, config.getConfigKey(), config.getValue(getController()));
    }

    private void putProEntry(@NotNull JSONObject json, @NotNull ConfigurationProEntry config) {
        putStringValue(json, config.getConfigKey(), config.getValue(getController()));
    }

    /**
     * Shared writer for the three put...Entry helpers. Null becomes "" and a JSONException from
     * put is swallowed, so a failing key is just missing.
     */
    private void putStringValue(@NotNull JSONObject json, @NotNull String key, @Nullable String value) {
        try {
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
        }
    }

    public int restartServer() {
        // Hands the restart to the controller's scheduler with no delay and returns OK at once,
        // without waiting for the shutdown.
        getController().schedule(() -> getController().shutdownAndRequestRestart(), 0L);
        return StatusCode.OK.getCode();
    }

    /**
     * With option "category" (any case), each payload key names a section; otherwise each key is a
     * single setting. Whatever the outcome, the configuration is then saved and pushed to running
     * services, the policy cache is cleared and mail is reconfigured, so a partial save still
     * takes effect. saveCategory and saveEntries return only OK or CREATED.
     */
    public StatusCode savePreferences(String option, JSONObject payload) throws JSONException {

        StatusCode code;
        if (StringUtils.isNotBlank(option) && option.equalsIgnoreCase(CATEGORY_NAME)) {
            code = saveCategory(payload);
        } else {
            code = saveEntries(payload);
        }

        getController().saveConfig();

        // Apply configuration changes to the running services
        if (ServerContext.getInstance(getController()) != null) {
            ServerContext.getInstance(getController()).applyConfig();
            ServerContext.getInstance(getController()).refresh();
        }

        // Update config cache: the Content-Security-Policy is built from the settings
        ContentSecurityPolicyFilter.invalidatePolicyCache();

        // Mail Service
        MailService.getInstance(getController()).reconfigure();

        // Both this check and the captcha check search the whole serialized payload. They
        // therefore also fire when the text appears inside a value or inside a category object.
        if (payload.toString().contains(ConfigurationServerEntry.DEFAULT_LANGUAGE.getConfigKey())) {
            // Reapply default language if needed
            String defaultLang = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());
            Translator.setDefaultLanguage(defaultLang);
        }

        if (payload.toString().contains("server.recaptcha.") || payload.toString().contains("server.captcha.")) {
            ContentSecurityPolicyFilter.invalidatePolicyCache();
        }

        // Both branches return the same code; a code other than OK or CREATED is logged first.
        if (code == StatusCode.CREATED || code == StatusCode.OK) {
            return code;
        }

        logWarning("Failed to save preferences with error code: " + code);
        return code;
    }

    /**
     * Each top-level key names a section whose value must be a JSON object; otherwise
     * getJSONObject throws JSONException. A section with a handler is saved whole by it. Any other
     * section has its keys saved one by one through saveEntries. The result is CREATED if any
     * section reported CREATED, otherwise OK; other codes such as NOT_FOUND leave it unchanged.
     */
    private StatusCode saveCategory(JSONObject payload) throws JSONException {
        StatusCode statusCode = StatusCode.OK;

        Iterator<?> keys = payload.keys();
        while (keys.hasNext()) {
            String category = (String) keys.next();

            var categoryPayload = payload.getJSONObject(category);

            StatusCode statusCodeSingle;

            if (handlers.containsKey(category)) {
                var handler = handlers.get(category);
                statusCodeSingle = handler.saveFromJson(categoryPayload);
            } else {
                statusCodeSingle = saveEntries(categoryPayload);
            }

            if (statusCodeSingle == StatusCode.CREATED) {
                statusCode = statusCodeSingle;
            }
        }
        return statusCode;
    }

    /**
     * Values are turned into strings and trimmed, so the number 8080 and " 8080 " are both written
     * as "8080". A key with a handler passes the whole payload to that handler, not just its
     * value, so each handler call sees every sibling key. Other keys go to the entry writer. A
     * NOT_FOUND from either path is only logged. The result is CREATED if any key reported
     * CREATED, otherwise OK.
     */
    private StatusCode saveEntries(JSONObject payload) throws JSONException {
        StatusCode statusCode = StatusCode.OK;
        Iterator<?> keys = payload.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String payloadValue = String.valueOf(payload.get(key)).trim();

            if (ignoredKeys.contains(key)) {
                continue;
            }

            StatusCode statusCodeSingle;
            if (handlers.containsKey(key)) {
                var handler = handlers.get(key);
                statusCodeSingle = handler.saveFromJson(payload);
            } else {
                statusCodeSingle = configStore.saveEntry(key, payloadValue);
            }

            if (statusCodeSingle == StatusCode.NOT_FOUND) {
                logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
            }

            if (statusCodeSingle == StatusCode.CREATED) {
                statusCode = statusCodeSingle;
            }
        }
        return statusCode;
    }

    /**
     * Returns OK without checking the outcome of the reset.
     */
    public int resetServices() {
        ServerContext.getInstance(getController()).resetServices();
        return StatusCode.OK.getCode();
    }

    public int testLdapConnection(String url, String searchBase,
                                  String userDN, String password,
                                  String loginDnTemplate,
                                  String ldapId, Account currentAdmin,
                                  Controller controller) {
        var ldapConfiguration = ServerContext.getInstance(controller).getLDAPConfiguration(Integer.parseInt(ldapId));
        if (ldapConfiguration == null) {
            // New LDAP configuration: the password is not obfuscated yet
            password = LoginUtil.obfuscate(password.toCharArray());
        }

        String accountUserName = currentAdmin.getUsername();

        try {
            // The first attempt replaces $username in the template with the calling admin's
            // username. For example, "uid=$username,ou=people" with admin "root" gives
            // "uid=root,ou=people". A rejected login returns FORBIDDEN at once, with no retry.
            String loginDn = loginDnTemplate.replace("$username", accountUserName);
            LdapClient.testConnection(url, searchBase, loginDn, userDN, Util.toString(LoginUtil.deobfuscate(password)));
            return StatusCode.OK.getCode();
        } catch (AuthenticationException e) {
            return StatusCode.FORBIDDEN.getCode();
        } catch (Exception e) {
            // Retry with the bind DN inserted into the login template
            try {
                // Any other failure on the first attempt is retried with the bind DN itself in the
                // template; a second failure of any kind is logged and reported as FORBIDDEN.
                String loginDn = loginDnTemplate.replace("$username", userDN);
                LdapClient.testConnection(url, searchBase, loginDn, userDN, Util.toString(LoginUtil.deobfuscate(password)));
                return StatusCode.OK.getCode();
            } catch (Exception e2) {
                logWarning("Failed to connect to LDAP server: " + e2.getMessage());
                return StatusCode.FORBIDDEN.getCode();
            }
        }
    }

    /**
     * Returns OK, FORBIDDEN for rejected credentials, or INTERNAL_SERVER_ERROR for any other
     * failure, which is also logged. The properties use the system properties as defaults.
     * "mail.smtp.auth" is set only when a username is given.
     */
    public int testSmtpConnection(String host, String username,
                                  String password, boolean plainDisabled,
                                  boolean ssl) {
        Properties props = new Properties(System.getProperties());
        if (StringUtils.isNotBlank(username)) {
            props.put("mail.smtp.auth", "true");
        }
        if (plainDisabled) {
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }
        // A host such as "mailhost:587" is split into "mailhost" and port 587. Without a colon the
        // port stays 0 and the whole string is passed to connect without a port. A non-numeric
        // port throws NumberFormatException before the try block, so it is not turned into a
        // status code.
        int port = 0;
        String rawHost = host;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            port = Integer.valueOf(host.substring(colon + 1).trim());
            rawHost = host.substring(0, colon);
        }
        // SSL mode wraps the socket with SSLSocketFactory on the parsed port and turns STARTTLS
        // off.
        if (ssl) {
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", port);
            props.put("mail.smtp.starttls.enable", false);
        } else {
            props.remove("mail.smtp.port");
            props.remove("mail.smtp.socketFactory.class");
            props.remove("mail.smtp.socketFactory.port");
            props.remove("mail.smtp.starttls.enable");
        }
        try {
            Session session = Session.getInstance(props);
            Transport transport = session.getTransport("smtp");
            if (colon < 0) {
                transport.connect(host, username, password);
            } else {
                transport.connect(rawHost, port, username, password);
            }
            // The connection is closed right after a successful login; no mail is sent.
            transport.close();
            return StatusCode.OK.getCode();
        } catch (AuthenticationFailedException e) {
            return StatusCode.FORBIDDEN.getCode();
        } catch (Exception e) {
            logWarning("Failed to connect to SMTP server: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }
    }

    /**
     * Sends a test mail using the supplied SMTP settings
     *
     * @return null on success, an error message otherwise
     */
    public String sendSmtpTestMail(String host, String username,
                                   String password, boolean plainDisabled,
                                   String security, String to) {
        // A missing host or recipient returns an error text at once, since the method reports
        // failures as text instead of throwing.
        if (StringUtils.isBlank(host) || StringUtils.isBlank(to)) {
            return "SMTP host or recipient address is missing";
        }
        // Only "SSL" and "TLS" (any case) are recognised. Any other value, null included, leaves
        // both flags false, so the mail goes out with STARTTLS off.
        boolean ssl = "SSL".equalsIgnoreCase(security);
        boolean tls = "TLS".equalsIgnoreCase(security);

        Properties props = new Properties(System.getProperties());
        if (StringUtils.isNotBlank(username)) {
            props.put("mail.smtp.auth", "true");
        }
        if (plainDisabled) {
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }
        // Host and port are split as in testSmtpConnection. A non-numeric port throws before the
        // try block and is not returned as text.
        int port = 0;
        String rawHost = host;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            port = Integer.valueOf(host.substring(colon + 1).trim());
            rawHost = host.substring(0, colon);
        }
        if (ssl) {
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", port);
            props.put("mail.smtp.starttls.enable", false);
        } else {
            // Outside SSL mode, STARTTLS follows the TLS choice.
            props.put("mail.smtp.starttls.enable", tls);
        }
        try {
            // The sender falls back from the default from-address to the admin address and then to
            // the recipient, so a server with neither address set still has a sender.
            String from = ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.getValue(getController());
            if (StringUtils.isBlank(from)) {
                from = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController());
            }
            if (StringUtils.isBlank(from)) {
                from = to;
            }
            String fromName = ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME.getValue(getController());

            Session session = Session.getInstance(props);
            MimeMessage msg = new MimeMessage(session);
            InternetAddress fromAddr = new InternetAddress(from);
            if (StringUtils.isNotBlank(fromName)) {
                fromAddr.setPersonal(fromName, "UTF-8");
            }
            msg.setFrom(fromAddr);
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            // Subject and HTML body are fixed text, both set as UTF-8.
            msg.setSubject("Syncvault SMTP test", "UTF-8");
            msg.setText(
                    "<html><body><p>This is a test email from your Syncvault "
                            + "server to verify the SMTP configuration.</p>"
                            + "<p>If you received this message, outgoing mail "
                            + "is working.</p></body></html>",
                    "UTF-8", "html");
            msg.setSentDate(new Date());
            msg.saveChanges();

            Transport transport = session.getTransport("smtp");
            if (colon < 0) {
                transport.connect(host, username, password);
            } else {
                transport.connect(rawHost, port, username, password);
            }
            // The message is sent only to the recipients set on it, which here is the single "to"
            // address.
            transport.sendMessage(msg, msg.getAllRecipients());
            transport.close();
            logInfo("Sent SMTP test mail to " + to + " via " + host);
            return null;
        } catch (AuthenticationFailedException e) {
            // An authentication failure returns a short text naming the user. Any other failure
            // returns the exception message, or its toString when the message is null.
            logWarning("SMTP test mail: authentication failed for user '"
                    + username + "' on " + host + ": " + e.getMessage());
            return "Authentication failed for '" + username + "'";
        } catch (Exception e) {
            logWarning("SMTP test mail: failed to send via " + host + ": " + e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Checks federation metadata against a discovery feed. Early exits depend on loadMetadata's
     * count: a negative count means the metadata could not be fetched (SERVICE_UNAVAILABLE), and
     * zero means no ECP/SOAP endpoint was found (NOT_FOUND). Otherwise the endpoint of each feed
     * entry is looked up and counted, and the result is OK unless the feed cannot be read or
     * parsed.
     */
    public int validateShibbolethConfig(String discoveryFeedUrl, String metadataUrl) {

        String errorMessage = "";

        var fedClient = new FederationMetadataClient();
        int idpsWithoutFedMetadataLookupUrl = fedClient.loadMetadata(metadataUrl);

        // Problem fetching federation metadata
        if (idpsWithoutFedMetadataLookupUrl < 0) {
            logWarning("Federation Metadata: Unable to retrieve Federation Metadata from URL.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        if (idpsWithoutFedMetadataLookupUrl == 0) {
            logWarning("Federation Metadata: No ECP/SOAP Single Sign On endpoint URL found.");
            return StatusCode.NOT_FOUND.getCode();
        }

        int idpsWithoutAssertionUrl = 0;
        int idpsWithAssertionUrl = 0;

        // Analyze discovery feed
        try {
            // The feed is read in full. The charset comes from the connection's content encoding
            // and falls back to UTF-8 when blank. An unknown charset name raises
            // UnsupportedEncodingException, which is an IOException and so yields
            // INTERNAL_SERVER_ERROR.
            URLConnection connection = new URL(discoveryFeedUrl).openConnection();

            byte[] feedBytes = StreamUtils.readIntoByteArray(connection.getInputStream());
            String feedCharset = connection.getContentEncoding();
            if (StringUtils.isBlank(feedCharset)) {
                feedCharset = "UTF-8";
            }
            String feedContent = new String(feedBytes, feedCharset);

            JSONArray feed = new JSONArray(feedContent);

            String missingEndpoints = "\nECP/SOAP Single Sign On Endpoint URL not found for:\n";

            // Each feed entry needs an entityID and a non-empty DisplayNames array, and the first
            // display name labels the entry. A missing field throws JSONException, and then the
            // whole check returns INTERNAL_SERVER_ERROR.
            for (int i = 0; i < feed.length(); i++) {
                JSONObject entry = feed.getJSONObject(i);
                String id = entry.getString("entityID");
                JSONArray disp = entry.getJSONArray("DisplayNames");
                String entryName = disp.getJSONObject(0).getString("value");

                String assertionUrl = fedClient.getEcpEndpointUrl(id);
                if (StringUtils.isBlank(assertionUrl)) {
                    missingEndpoints += entryName + ". Entity ID: " + id + "\n";
                    idpsWithoutAssertionUrl++;
                } else {
                    idpsWithAssertionUrl++;
                }
            }
            // Missing endpoints are only collected into errorMessage. That text decides whether
            // the success line is logged; the status stays OK either way.
            if (idpsWithoutAssertionUrl > 0) {
                errorMessage += missingEndpoints;
            }
        } catch (IOException e) {
            logWarning("Unable to check Shibboleth Discovery feed URL: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        } catch (JSONException e) {
            logWarning("Unable to parse Shibboleth Discovery feed: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }

        if (StringUtils.isBlank(errorMessage)) {

            // For example, 3 feed entries that all have endpoints, against a metadata count of 5,
            // log "Using 3 of 5".
            logInfo("Successfully validated Shibboleth configuration."
                    + "\n\nUsing " + idpsWithAssertionUrl + " of "
                    + idpsWithoutFedMetadataLookupUrl + " available Identity "
                    + "provider ECP/SOAP Single Sign On Endpoints.");

        }
        return StatusCode.OK.getCode();
    }

    /**
     * Returns SERVICE_UNAVAILABLE when the license service check fails. When it passes, the result
     * is OK if the OS client is connected. If the client is not connected, the result is
     * SERVICE_UNAVAILABLE when automatic folder replication is on and OK otherwise.
     */
    public int validateLicenseService(String username, String password) {
        String errorMessage;
        var license = new LicenseServiceImpl(username, Util.toCharArray(password));

        errorMessage = "";

        boolean licenseServiceOk = license.checkConnection();

        if (licenseServiceOk) {
            errorMessage += "Successfully connected to license service.";
            errorMessage += "\n\n";

            var client = getController().getOSClient();
            if (client.isConnected()) {
                return StatusCode.OK.getCode();
            }

            boolean cloudReplicationEnabled = ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean(getController());
            if (cloudReplicationEnabled) {
                // The collected text is used only for this warning, which names the cloud server
                // and its reconnect address.
                errorMessage += "Cloud backup of server not available.\n" +
                        "Failed to connect to cloud:\n" +
                        client.getServerString() + " port " + client.getServer().getReconnectAddress() + " TCP";
                logWarning(errorMessage);
                return StatusCode.SERVICE_UNAVAILABLE.getCode();
            }
            return StatusCode.OK.getCode();
        }

        return StatusCode.SERVICE_UNAVAILABLE.getCode();
    }

    public int validateWebUrl(String hostname) {

        var webServer = ServerContext.getInstance(getController()).getWebServer();

        String webUrl = "http://" + hostname + ":" + webServer.getPort();
        String webSSLUrlAutoDetected = null;

        if (webServer.getSSLPort() > 0) {
            webSSLUrlAutoDetected = "https://" + hostname + ":" + webServer.getSSLPort();
        }

        String extWebUrl = ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());

        // A configured base URL replaces the detected one; HTTPS base URLs are not checked
        if (StringUtils.isNotBlank(extWebUrl)) {
            if (extWebUrl.toLowerCase().contains("https")) {
                webUrl = null;
            } else {
                webUrl = extWebUrl;
            }
        }

        if (webUrl != null && !webServer.isReachable(webUrl)) {
            logWarning("Unable to connect");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        return StatusCode.OK.getCode();
    }

    /**
     * Returns an empty string when not logged in or the account is not valid. Otherwise it returns the used space
     * followed by the subscription description.
     */
    public String getOSAccountUsage() {
        // Prepare OS status

        var serverClient = getController().getOSClient();
        AccountDetails ad = serverClient.getAccountDetails();
        if (ad == null || !ad.getAccount().isValid()) {
            return "";
        }
        return Format.formatBytesShort(ad.getSpaceUsed()) + " of "
                + ad.getAccount().getOSSubscription().getDescription();
    }

    /**
     * Counts the entries matching the filter, using a temporary configuration built from the given
     * values. It returns the count next to the license's account limit, or null if writing the
     * JSON fails.
     */
    public JSONObject countLdapAccounts(String serverURL, String searchBase, String adminDn,
                                     String password, String filter) throws IOException {
        int accounts;
        try {

            var ldapConfig = new LDAPConfiguration(0, (Properties) null);
            ldapConfig.setServerURL(serverURL);
            ldapConfig.setSearchBase(searchBase);
            ldapConfig.setSearchUsername(adminDn);
            ldapConfig.setPasswordObf(LoginUtil.obfuscate(password.toCharArray()));

            // Populate missing data (Type)
            ldapConfig.populateLDAPType();

            // Without a caller filter, the ACTIVE_DIRECTORY type counts persons that are not
            // computer objects, and other types count all persons.
            String filterToUse = filter;
            if (StringUtils.isBlank(filterToUse)) {
                if (ldapConfig.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                    filterToUse = "(&(objectClass=person)(!(objectClass=computer)))";
                } else {
                    filterToUse = "(objectClass=person)";
                }
            }

            accounts = LdapClient.countEntries(
                    ldapConfig.getServerURL(),
                    ldapConfig.getSearchUsername(),
                    ldapConfig.getPasswordObf(),
                    ldapConfig.getSearchBase(),
                    filterToUse);

            // Round down to full hundreds
            if (accounts > 100) {
                // Counts above 100 lose their last two digits, so 1234 becomes 1200 and 150
                // becomes 100; counts of 100 or fewer stay exact.
                accounts = accounts - (accounts % 100);
            }

            var result = new JSONObject();
            result.put("numberOfAccounts", accounts);
            result.put("maxNumberAccounts", LicenseLimits.getInstance(getController()).getMaxAccounts());

            return result;

        } catch (JSONException e) {
            logWarning("Failed to write JSON while counting LDAP accounts: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the account import, then imports organizations when the org depth is at least 1, then
     * syncs ACLs when ACL import is on, and finally parses the importer's JSON text. Organizations
     * and ACLs are processed before that text is checked, so they run even when the importer
     * reported an error. Returns null for empty output, an "error" key or unparsable text.
     */
    public JSONObject importLdapAccounts(LDAPConfiguration ldapConfiguration) {
        String rawResult = new LdapAccountImporter(getController(), ldapConfiguration).importAccounts();

        if (StringUtils.isEmpty(rawResult)) {
            logWarning("Failed to import LDAP accounts!");
            return null;
        }

        int numOrganizations = 0;
        if (ldapConfiguration.getOrgDepth() >= 1) {
            numOrganizations = new LdapOrganizationImporter(getController(), ldapConfiguration).importOrganizations();
        }
        if (ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController())) {
            new LdapConfigSyncJob(getController(), ldapConfiguration).syncAcls();
        }
        try {
            var jsonResult = new JSONObject(rawResult);

            if (jsonResult.has("error")) {
                String errorMessage = jsonResult.getString("error");
                logWarning("Error while importing LDAP accounts: " + errorMessage);
                return null;
            }

            // The organization count is added before the summary is built, so the message below
            // can read it back from the object.
            jsonResult.put("numberOfOrganizations", numOrganizations);

            // The counts are numbers: optString gives their text.
            String nA = jsonResult.optString("numberOfAccounts");
            String nG = jsonResult.optString("numberOfGroups");
            String nO = jsonResult.optString("numberOfOrganizations");

            // For example, 120 accounts, 4 groups and 2 organizations give "120 accounts, 4 groups
            // and 2 organizations were imported"; a missing count shows as an empty string.
            String message = String.format("%s accounts, %s groups and %s organizations were imported", nA, nG, nO);
            jsonResult.put("message", message);

            return jsonResult;
        } catch (JSONException e) {
            // Unparsable importer output returns null without a log line, unlike the other null
            // paths.
            return null;
        }
    }

}
