/*
 * Lists the general config entries as enum constants, each built from a key, a default and an
 * optional restart flag that is false when omitted. Reads and writes come from the ConfigEntry
 * defaults. A constant with a null default therefore reads as null until something is stored, and
 * a constant with a non-null default has a blank stored value replaced by that default. getEnum
 * maps a key text back to its constant by a case-insensitive scan of this enum only.
 */
package de.prinonor.powerfolder;

/**
 * The entries of the program's config file (a properties file; see
 * {@link Controller#getConfig()}). Each entry has its key in the file, a default that applies
 * while no (or a blank) value is stored, and says whether a change needs a restart.
 */
public enum ConfigurationEntry implements ConfigEntry {

    /** Detect conflicting versions of files and raise a problem for them. */
    CONFLICT_DETECTION("conflict.detection", "false"),

    /** Days after which old archived versions are removed; 0 keeps them forever. */
    DEFAULT_ARCHIVE_CLEANUP_DAYS("archive.cleanup.days", "0"),

    /** Number of old versions kept per file in new folders. */
    DEFAULT_ARCHIVE_VERSIONS("archive.versions", "5"),

    /** Name of the transfer (sync) profile of new folders; blank for the built-in default. */
    DEFAULT_TRANSFER_MODE("transfer.mode.default", null),

    /** Folders may be stored encrypted. */
    ENCRYPTED_STORAGE("encryption.enabled", "false"),

    /** New folders are encrypted unless chosen otherwise. */
    ENCRYPTED_STORAGE_DEFAULT("encryption.default", "false"),

    /** Passphrase of encrypted storage. */
    ENCRYPTED_STORAGE_PASSPHRASE("encryption.passphrase", null),

    /** URL that is told about files uploaded in the web interface. */
    EVENT_API_URL_UPLOADED_FILE_WEB("event.api.url.uploaded_file_web", null),

    /** Invited users must agree before they become members of a folder. */
    FOLDER_AGREE_INVITATION_ENABLED("folder.agree_invitation.enabled", "false"),

    /**
     * Directory (relative to the storage base) that keeps the contents of removed folders; blank
     * keeps none.
     */
    FOLDER_BASEDIR_DELETED_DIR("folders.base.deleted_dir", null),

    /**
     * Base directory of new folders; blank for the folder "folders" in the program's data folder.
     */
    FOLDERS_BASE_DIR("folders.base.dir", null, true),

    /** Copy files into place after a transfer instead of moving them. */
    FOLDER_COPY_AFTER_TRANSFER("folder.copy_after_transfer", "false"),

    /** Replace an existing folder at the same path when a folder is created. */
    FOLDER_CREATE_AVOID_DUPES("folder.create.avoid_dupes", "false"),

    /** Use an existing directory when a folder is created at its path. */
    FOLDER_CREATE_USE_EXISTING("folder.create.use_existing", "true"),

    /** Owners may hand the ownership of a folder to another account. */
    FOLDER_OWNERSHIP_CHANGEABLE("folder.ownership.changeable", "true"),

    /** Sub folders may stop inheriting the permissions of their parent. */
    FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED(
        "folder.permission.inheritance_interruption.enabled", "false"),

    /** Sub folders may be shared on their own. */
    FOLDER_SHARE_SUBFOLDER_ENABLED("folder.share_subfolder.enabled", "true"),

    /** Show shared sub folders in the navigation. */
    FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED("folder.subfolder.navigation_view.enabled", "true"),

    /** Watch folder directories for changes on disk. */
    FOLDER_WATCHER_ENABLED("folder.watcher.enabled", "true", true),

    /** Host name under which this server is reached. */
    HOSTNAME("hostname", null, true),

    /** Host of the HTTP proxy for outgoing connections. */
    HTTP_PROXY_HOST("http.proxy.host", null, true),

    /** Password at the HTTP proxy. */
    HTTP_PROXY_PASSWORD("http.proxy.password", null, true),

    /** Port of the HTTP proxy. */
    HTTP_PROXY_PORT("http.proxy.port", null, true),

    /** User name at the HTTP proxy. */
    HTTP_PROXY_USERNAME("http.proxy.username", null, true),

    /** Single sign-on through Kerberos. */
    KERBEROS_SSO_ENABLED("kerberos.sso.enabled", "false", true),

    /** Kerberos key distribution center. */
    KERBEROS_SSO_KDC("kerberos.sso.kdc", null, true),

    /** Kerberos realm. */
    KERBEROS_SSO_REALM("kerberos.sso.realm", null, true),

    /** Kerberos service principal name. */
    KERBEROS_SSO_SERVICE_NAME("kerberos.sso.service_name", null, true),

    /** Days after which log files are deleted. */
    LOG_FILE_DELETE_DAYS("log.file.delete_days", "30", true),

    /** Start a new log file every day. */
    LOG_FILE_ROTATE("log.file.rotate", "true", true),

    /** Level of console logging: disabled, finer, fine, info, warning or severe. */
    LOG_LEVEL_CONSOLE("log.level.console", "info", true),

    /** Level of file logging: disabled, finer, fine, info, warning or severe. */
    LOG_LEVEL_FILE("log.level.file", "info", true),

    /** Level of syslog logging: disabled, finer, fine, info, warning or severe. */
    LOG_LEVEL_SYSLOG("log.level.syslog", "disabled", true),

    /** Syslog transport: UDP, TCP or TCP/TLS. */
    LOG_SYSLOG_CONNECTION("log.syslog.connection", "UDP", true),

    /** Syslog host. */
    LOG_SYSLOG_HOST("log.syslog.host", "", true),

    /** Syslog port. */
    LOG_SYSLOG_PORT("log.syslog.port", "514", true),

    /** Show the members of folders in the web interface. */
    MEMBERS_ENABLED("web.members.enabled", "true"),

    /** ID of the network of nodes this server belongs to. */
    NETWORK_ID("net.network_id", "X", true),

    /** Address the server listens on; blank for all. */
    NET_BIND_ADDRESS("net.bind_address", null, true),

    /** Port for direct connections of devices. */
    NET_PORT("net.port", null, true),

    /** Oldest app version allowed to log in; blank allows all. */
    NET_VERSION_MINIMUM("net.version.minimum", null),

    /** Name of this server node; blank uses the host name. */
    NICK("nick", null),

    /** Time each web request and other profiled work (statistics in the support package). */
    PROFILING_ENABLED("profiling.enabled", "false"),

    /**
     * Has no default and no restart flag. getValue returns null while the key is absent, and
     * returns a stored value verbatim, including surrounding spaces, since only blank values are
     * replaced.
     */
    PROVIDER_ABOUT_URL("provider.url.about", null),

    /**
     * Its key starts with the key of PROVIDER_ACCESSIBILITY_URL. getEnum compares whole keys, so
     * neither key ever resolves to the other entry.
     */
    PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL("provider.url.accessibility.report_problem", null),

    PROVIDER_ACCESSIBILITY_URL("provider.url.accessibility", null),

    /**
     * With a null default there is no fallback: read as a boolean any URL text gives false, and
     * read as a number it gives null.
     */
    PROVIDER_BUY_URL("provider.url.buy", null),

    PROVIDER_CONTACT_URL("provider.url.contact", null),

    /**
     * removeValue on this entry deletes the key, and with no default hasValue is then false.
     */
    PROVIDER_COOKIES_POLICY_URL("provider.url.cookies_policy", null),

    PROVIDER_QUICKSTART_URL("provider.url.quickstart", null),

    /**
     * Shares the key prefix of PROVIDER_SUPPORT_URL, as does PROVIDER_SUPPORT_URL_SHOW_IN_MENU.
     * getEnum matches each of the three keys only to its own entry.
     */
    PROVIDER_SUPPORT_FILE_TICKET_URL("provider.url.support.file_ticket", null),

    PROVIDER_SUPPORT_URL("provider.url.support", null),

    /** Show the support link in the menu. */
    PROVIDER_SUPPORT_URL_SHOW_IN_MENU("provider.url.support.show_in_menu", "false"),

    /** Home page of the operator. */
    PROVIDER_URL("provider.url", null),

    /**
     * A value stored by setValue is seen by the next getValue call; isRestartRequired is false for
     * this entry.
     */
    PROVIDER_WIKI_URL("provider.url.wiki", null),

    /** Offer the desktop client's self-configuration in the profile. */
    SCU_ENABLED("scu.enabled", "false"),

    /** Index the contents of files, not only their names. */
    SEARCH_INDEX_CONTENT_EXTRACTION_ENABLED("search.index.content_extraction.enabled", "false"),

    /** Keep a search index of the folders. */
    SEARCH_INDEX_ENABLED("search.index.enabled", "false", true),

    /** Recognise text in images for the search index. */
    SEARCH_INDEX_OCR_ENABLED("search.index.ocr.enabled", "false"),

    /** Languages of text recognition. */
    SEARCH_INDEX_OCR_LANGUAGES("search.index.ocr.languages", "eng"),

    /** Indexes built before this time (ms since 1970) are rebuilt. */
    SEARCH_INDEX_REBUILD_BEFORE("search.index.rebuild_before", "0"),

    /** Offer the folder admin permission. */
    SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN("security.permissions.show_folder_admin", "true"),

    /** Folder creation and removal need explicit permissions. */
    SECURITY_PERMISSIONS_STRICT("security.permissions.strict", "false"),

    /** Connect to another server (service migration source). */
    SERVER_CONNECT("server.connect", "false", true),

    /** Accept logins without password (test setups only). */
    SERVER_CONNECT_NO_PASSWORD_ALLOWED("server.connect.no_password_allowed", "false"),

    /** Password at the connected server. */
    SERVER_CONNECT_PASSWORD("server.connect.password", null, true),

    /** User name at the connected server. */
    SERVER_CONNECT_USERNAME("server.connect.username", null, true),

    /** Accounts of federated servers may log in here. */
    SERVER_FEDERATED_LOGIN("server.federation.login", "false"),

    /** Merge accounts of the same user across federated servers. */
    SERVER_FEDERATED_MERGE("server.federation.auto_merge_accounts", "false"),

    /** Merge federated accounts at any time of day. */
    SERVER_FEDERATED_MERGE_ALWAYS("server.federation.auto_merge_accounts.always", "false"),

    /** Merge federated accounts at night only. */
    SERVER_FEDERATED_MERGE_AT_NIGHT("server.federation.auto_merge_accounts.at_night", "false"),

    /** Folders may be shared with accounts of federated servers. */
    SERVER_FEDERATED_SHARING("server.federation.sharing", "false"),

    /** Take part in a federation of servers. */
    SERVER_FEDERATION_ENABLED("server.federation.enabled", "false", true),

    /** Host of the connected server. */
    SERVER_HOST("server.host", null, true),

    /** URL of the HTTP tunnel for remote calls. */
    SERVER_HTTP_TUNNEL_RPC_URL("server.http_tunnel.rpc_url", null, true),

    /** URL of the identity provider discovery feed; blank uses the local service provider's. */
    SERVER_IDP_DISCO_FEED_URL("server.idp.disco_feed_url", null),

    /** Display names of external identity providers. */
    SERVER_IDP_EXTERNAL_NAMES("server.idp.external_names", null),

    /** Users may invite others to folders. */
    SERVER_INVITE_ENABLED("server.invite.enabled", "true"),

    /** Invitations may create accounts for new users. */
    SERVER_INVITE_NEW_USERS_ENABLED("server.invite.new_users.enabled", "true"),

    /** Check the address of invited users. */
    SERVER_INVITE_VALIDATE_EMAIL_ENABLED("server.invite.validate_email.enabled", "false"),

    /** Node ID of the connected server. */
    SERVER_NODEID("server.nodeid", null, true),

    /** Offer password recovery; blank decides by the authentication in use. */
    SERVER_RECOVER_PASSWORD_ENABLED("server.recover_password.enabled", null),

    /** Users may register accounts themselves. */
    SERVER_REGISTER_ENABLED("server.register.enabled", "true"),

    /** Devices must synchronise all folders of their account. */
    SERVER_SYNC_MANDATORY("server.sync.mandatory", "false"),

    /** Login names are e-mail addresses (true), names (false), either (any), or the given label. */
    SERVER_USERNAME_IS_EMAIL("server.username_is_email", "true"),

    /** Web URL of the connected server. */
    SERVER_WEB_URL("server.web.url", null, true),

    /** Show the settings in the web interface. */
    SETTINGS_ENABLED("web.settings.enabled", "true"),

    /** Seconds between thread dumps in the log; 0 for none. */
    THREAD_DUMP_INTERVAL_SECONDS("log.thread_dump.interval_seconds", "0", true),

    /** URL of the file that names the latest server version. */
    UPDATE_VERSION_URL("update.version.url", null),

    /** The server runs beside the web client of a NAS. */
    WDNAS_CLIENT("wdnas.client", "false"),

    /** Port of the NAS web client; 0 for none. */
    WEB_CLIENT_PORT("web.client.port", "0"),

    /** Offer the folders over WebDAV. */
    WEB_DAV_ENABLED("webdav.enabled", "true"),

    /** Users other than admins may log in to the web interface. */
    WEB_LOGIN_ALLOWED("web.login.allowed", "true");

    /**
     * Key looked up in the controller's Properties and matched, ignoring case, by getEnum.
     */
    private final String configKey;
    /**
     * May be null. A non-null default replaces a blank stored value and is the second chance of
     * the numeric and boolean reads.
     */
    private final String defaultValue;
    /**
     * Only reported through isRestartRequired; the reads and writes here behave the same either
     * way.
     */
    private final boolean restartRequired;

    /**
     * The two-argument form leaves the restart flag false, so only constants that pass true report
     * a restart.
     */
    ConfigurationEntry(String configKey, String defaultValue) {
        this(configKey, defaultValue, false);
    }

    ConfigurationEntry(String configKey, String defaultValue, boolean restartRequired) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
        this.restartRequired = restartRequired;
    }

    /**
     * @return the key of this entry in the config file
     */
    @Override
    public String getConfigKey() {
        return configKey;
    }

    /**
     * @return the value that applies while none is stored, or null
     */
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return true if a change takes effect only after a restart
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * @param configKey
     *            a key of the config file
     * @return the entry with that key, or null if there is none
     */
    public static ConfigurationEntry getEnum(String configKey) {
        // A null key yields null instead of failing at the trim below.
        if (configKey == null) {
            return null;
        }
        for (ConfigurationEntry entry : values()) {
            // The argument is trimmed and compared ignoring case, so " Net.Port " finds NET_PORT.
            // The first matching constant in declaration order wins. A key of another enum, such
            // as one of ConfigurationServerEntry, gives null here.
            if (entry.configKey.equalsIgnoreCase(configKey.trim())) {
                return entry;
            }
        }
        return null;
    }
}
