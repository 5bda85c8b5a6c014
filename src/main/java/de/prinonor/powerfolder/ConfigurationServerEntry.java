package de.prinonor.powerfolder;

import java.nio.file.Path;

/**
 * The server entries of the program's config file (a properties file; see
 * {@link Controller#getConfig()}). Each entry has its key in the file, a default that applies
 * while no (or a blank) value is stored, and says whether a change needs a restart.
 */
public enum ConfigurationServerEntry implements ConfigEntry {

    /** Check all accounts periodically (subscriptions, licences, folders). */
    ACCOUNT_CHECKS_ENABLED("server.account_checks.enabled", "true"),

    /** Import folder permissions (ACLs) from the directory server. */
    ACL_IMPORT_ENABLED("ldap.acl_import.enabled", "false"),

    /** Mail an alert when the devices of an account stay offline. */
    ALERT_ACCOUNT_OFFLINE("server.alert.account_offline", null),

    /** API key of the usage tracking service; blank switches tracking off. */
    AMPLITUDE_API_KEY("web.tracking.amplitude.api_key", null),

    /** Address the usage tracking events are sent to. */
    AMPLITUDE_URL("web.tracking.amplitude.url", "https://api2.amplitude.com/2/httpapi"),

    /**
     * Ordered, comma separated authentication sources (e.g. database,ldap,shib); blank for the
     * built-in order.
     */
    AUTHENTICATOR_CHAIN("server.auth.chain", ""),

    /** Accounts that once logged in by SAML no longer log in by LDAP. */
    AUTH_DISABLED_LDAP_AFTER_SAML("server.auth.disable_ldap_after_saml", "false"),

    /** Remove folders that no account uses any more. */
    AUTO_REMOVE_FOLDERS("server.accounts.auto_remove_folders", "false"),

    /** Months after which offline devices are removed; 0 keeps them. */
    AUTO_REMOVE_INACTIVE_DEVICES_MONTHS("server.devices.auto_remove_inactive_months", "0"),

    /** Tell the owner by mail when a device was removed. */
    AUTO_REMOVE_INACTIVE_DEVICES_SEND_EMAIL(
        "server.devices.auto_remove_inactive.send_email", "true"),

    /** Replicate folders to the other servers of the cluster. */
    AUTO_REPLICATE_FOLDERS("server.folders.auto_replicate", "false"),

    /** Seconds before a newly connected device is switched to the server of its account. */
    /** Shared secret of the servers of a cluster; server-to-server calls need it. */
    CLUSTER_SECRET("cluster.secret", null),

    CLUSTER_NEW_CONNECTS_SWITCH_DELAY("cluster.new_connects.switch_delay", "60"),

    CMIS_MIGRATE_OLD_VERSIONS("cmis.migration.old_versions", "false"),

    /** Accounts migrated in parallel (at least 1). */
    CMIS_MIGRATION_ACCOUNT_WORKERS("cmis.migration.account_workers", "4"),

    /** Comma separated site IDs not to migrate. */
    CMIS_MIGRATION_EXCLUDED_SITES("cmis.migration.excluded_sites", null),

    /** Comma separated patterns of user IDs not to migrate. */
    CMIS_MIGRATION_EXCLUDED_USERS("cmis.migration.excluded_users", null),

    CMIS_MIGRATION_FILES_VIA_SEARCH("cmis.migration.files_via_search", "false"),

    /** Files migrated in parallel. */
    CMIS_MIGRATION_FILE_WORKERS("cmis.migration.file_workers", "4"),

    /** Create one organization per migrated site. */
    CMIS_MIGRATION_ORGANIZATION_PER_SITE("cmis.migration.organization_per_site", "false"),

    /** Account that owns the migrated folders. */
    CMIS_MIGRATION_OWNER_OID("cmis.migration.owner.oid", null),

    CMIS_MIGRATION_PRUNE_TARGET("cmis.migration.prune_target", "false"),

    /** Comma separated patterns of sites migrated read-only. */
    CMIS_MIGRATION_READONLY_SITES("cmis.migration.readonly_sites", null),

    /** Sites migrated in parallel (at least 1). */
    CMIS_MIGRATION_SITE_WORKERS("cmis.migration.site_workers", "2"),

    CMIS_MIGRATION_STRUCTURE_VIA_SEARCH("cmis.migration.structure_via_search", "false"),

    CMIS_MIGRATION_TAG_SPLIT_SITES("cmis.migration.tag_split_sites", null),

    CMIS_PASSWORD("cmis.password", null),

    CMIS_SCHEDULED_ANALYSIS_ENABLED("cmis.scheduled.analysis.enabled", "false"),

    /** Hour of the day the scheduled migration jobs run. */
    CMIS_SCHEDULED_JOBS_HOUR("cmis.scheduled.jobs_hour", "2"),

    CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED("cmis.scheduled.migration.accounts.enabled", "false"),

    CMIS_SCHEDULED_MIGRATION_SITES_ENABLED("cmis.scheduled.migration.sites.enabled", "false"),

    CMIS_SCHEDULED_PURGE_ENABLED("cmis.scheduled.purge.enabled", "false"),

    /** URL of the CMIS repository to migrate from. */
    CMIS_URL("cmis.url", null),

    CMIS_USERNAME("cmis.username", null),

    /**
     * JDBC URL of the database, used once to build the hibernate.* settings; blank for an H2
     * database in the program's data folder.
     */
    DATABASE_URL("database.url", null, true),

    /** Language of users without one; blank for the system language. */
    DEFAULT_LANGUAGE("server.default_language", null),

    ECOMMERCE_ENABLED("server.ecommerce.enabled", "false"),

    ENCRYPTED_FOLDER_CHECK("server.encrypted_folder_check", "false"),

    /** File links of folders may accept uploads. */
    FILE_LINK_ALLOW_UPLOADS("filelink.allow_uploads", "true"),

    FILE_LINK_DISPLAY_CONTEXT_MENU("filelink.display_context_menu", "true"),

    /** Users may create file links. */
    FILE_LINK_ENABLED("filelink.enabled", "true"),

    /** Downloads a new link allows; blank for no limit. */
    FILE_LINK_MAX_DOWNLOADS_DEFAULT("filelink.max_downloads.default", null),

    /** Most downloads a link may allow; blank for no limit. */
    FILE_LINK_MAX_DOWNLOADS_MAXIMUM("filelink.max_downloads.maximum", null),

    /** Name of a FileLinkPasswordPolicy. */
    FILE_LINK_PASSWORD_POLICY("filelink.password_policy", "OPTIONAL"),

    /** New links get random IDs. */
    FILE_LINK_RANDOM_ID_ENABLED("filelink.random_id.enabled", "true"),

    /** Days a new link is valid; blank for unlimited. */
    FILE_LINK_VALIDITY_DEFAULT("filelink.validity.default", null),

    /** Most days a link may be valid; blank for unlimited. */
    FILE_LINK_VALIDITY_MAXIMUM("filelink.validity.maximum", null),

    /** Removing a folder also removes its files from the storage. */
    FOLDERS_DELETE_CONTENTS("folders.delete_contents", "false"),

    /** Mount folders only while they are used. */
    FOLDERS_MOUNT_DYNAMICALLY("folders.mount.dynamically", "false", true),

    /** Seconds an unused, dynamically mounted folder stays mounted. */
    FOLDERS_MOUNT_KEEP_SECONDS("folders.mount.keep_seconds", "600"),

    FOLDERS_MOUNT_ON_FOLDERLIST("folders.mount.on_folderlist", "false"),

    FOLDER_CREATE_ALLOW_ALLCHARS("folder.create.allow_allchars", "false"),

    /**
     * Directory of new folders below the storage base; placeholders $usernameprefix $usernamemd5
     * $username $foldernamemd5 $folderidmd5 $foldername.
     */
    FOLDER_CREATE_PATH_PATTERN("folder.create.path_pattern", "$username/$foldername"),

    /** Old setting: false moves to the pattern $foldername. */
    FOLDER_CREATE_PATH_USERNAME("folder.create.path_username", "true"),

    FOLDER_STORAGE_PATH_CHECK("folder.storage_path.check", "false"),

    FOLDER_STORAGE_PATH_REPORT("folder.storage_path.report", "false"),

    /** Folders may offer an upload form to anyone with the link. */
    FOLDER_UPLOAD_FORM_ENABLED("folder.upload_form.enabled", "false"),

    /** Size of the database connection pool. */
    HIBERNATE_CONNECTIONS_MAX("database.connections.max", "40", true),

    /** Old setting, replaced by hibernate.dialect. */
    HIBERNATE_DIALECT("database.dialect", null, true),

    HIBERNATE_LOG_STATISTICS("database.log_statistics", "false", true),

    /** Database password, used once to build the hibernate.* settings. */
    HIBERNATE_PASSWORD("database.password", "", true),

    /**
     * Port on which the embedded H2 database is served to the other servers of the cluster; 0 for
     * none.
     */
    HIBERNATE_SERVER_PORT("database.server.port", "0", true),

    HIBERNATE_SHOW_SQL("database.show_sql", "false", true),

    /** JDBC URL of the database. */
    HIBERNATE_URL("hibernate.connection.url", null, true),

    /** Database user, used once to build the hibernate.* settings. */
    HIBERNATE_USERNAME("database.username", "sa", true),

    HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY(
        "http.reverse_proxy.connected_server_ips_only", "false"),

    HTTP_REVERSE_PROXY_TO_SELF("http.reverse_proxy.to_self", "false"),

    /** Comma separated address ranges (CIDR) admins may log in from; blank for any. */
    LOGIN_ADMIN_IP_LIST("login.admin.ip_list", null),

    /** Hours logins are kept in the history; blank or 0 records none. */
    LOGIN_HISTORY_KEEP_HOURS("login.history.keep_hours", null),

    LOGIN_MESSAGE("login.message", null),

    LOGIN_POPUP_MESSAGE("login.popup_message", null),

    LOGIN_POPUP_RESELLER_MESSAGE("login.popup_reseller_message", null),

    /** Program run at each login. */
    LOGIN_SCRIPT("login.script", null),

    /** The login waits for the login script. */
    LOGIN_SCRIPT_WAIT("login.script.wait", "false"),

    MAIL_ADMIN_EMAIL("mail.admin.email", null),

    MAIL_DEFAULT_FROM_EMAIL("mail.from.email", null),

    MAIL_DEFAULT_FROM_NAME("mail.from.name", null),

    MAIL_DEFAULT_REPLYTO_EMAIL("mail.replyto.email", null),

    MAIL_DEFAULT_REPLYTO_NAME("mail.replyto.name", null),

    MAIL_FROM_USE_SENDER_EMAIL("mail.from.use_sender_email", "false"),

    MAIL_SMTP_EXCHANGE_WORKAROUND("mail.smtp.exchange_workaround", "false"),

    /** SMTP host, optionally with :port. */
    MAIL_SMTP_HOST("mail.smtp.host", null),

    /** Old plain SMTP password, replaced by the obfuscated one. */
    MAIL_SMTP_PASSWORD("mail.smtp.password", null),

    MAIL_SMTP_PASSWORD_OBF("mail.smtp.password.obf", null),

    MAIL_SMTP_SSL_ENABLED("mail.smtp.ssl.enabled", "false"),

    MAIL_SMTP_STARTTLS_ENABLED("mail.smtp.starttls.enabled", "false"),

    MAIL_SMTP_USER("mail.smtp.user", null),

    /** ID of the folder that holds reports and support packages. */
    MAINTENANCE_FOLDER_ID("server.maintenance.folder_id", null),

    MERGE_ACCOUNTS_ENABLED("server.accounts.merge.enabled", "false"),

    MERGE_LDAP_ACCOUNTS_ALLOWED("server.accounts.merge.ldap_allowed", "false"),

    MERGE_SHIBBOLETH_ACCOUNTS_ALLOWED("server.accounts.merge.shibboleth_allowed", "false"),

    /** Offer two-factor authentication. */
    MFA_ENABLED("server.mfa.enabled", "false"),

    NESTED_GROUPS_ENABLED("server.groups.nested.enabled", "false"),

    /** Offer OAuth authorization of apps. */
    OAUTH_ENABLED("server.oauth.enabled", "false"),

    /** A second ONLYOFFICE document server for accounts that are not pro users; blank for none. */
    ONLYOFFICE_FREE_URL("web.inline_view.onlyoffice.free_url", null),

    /** Folder that receives the licence file of the ONLYOFFICE document server; blank for none. */
    ONLYOFFICE_LICENSE_DIR("web.inline_view.onlyoffice.license_dir", null),

    /** Documents open read-only in ONLYOFFICE. */
    ONLYOFFICE_READ_ONLY("web.inline_view.onlyoffice.read_only", "false"),

    /** Seconds after which an unused ONLYOFFICE editing session ends. */
    ONLYOFFICE_SESSION_TIMEOUT_SECONDS(
        "web.inline_view.onlyoffice.session_timeout_seconds", "1800"),

    ORGANIZATION_ADMIN_RESTRICT("server.organization.admin_restrict", "false"),

    /** RADIUS authentication method. */
    RADIUS_METHOD("radius.method", "PEAP"),

    RADIUS_SERVER("radius.server", null),

    RADIUS_SHARED_SECRECT("radius.shared_secret", null),

    /** Comma separated mail domains that may register; blank for any. */
    REGISTER_ACCOUNT_DOMAINS_ALLOWED("register.account.domains_allowed", null),

    REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION("register.account.domains_mail_activation", null),

    REGISTER_ACCOUNT_EXPIRED_MESSAGE("register.account.expired_message", null),

    REGISTER_ACCOUNT_INHERIT_ORGANIZATION("register.account.inherit_organization", "false"),

    /** Devices a new account may use. */
    REGISTER_ACCOUNT_LICENSE_COMPUTERS("register.account.license_computers", "5"),

    /** Folders a new account may own; blank for unlimited. */
    REGISTER_ACCOUNT_MAX_FOLDERS("register.account.max_folders", null),

    REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE("register.account.not_yet_valid_message", null),

    /** Days the storage of a new account is valid; 0 or -1 for unlimited. */
    REGISTER_ACCOUNT_OS_DAYS("register.account.os_days", "0"),

    /** Storage of a new account in MB. */
    REGISTER_ACCOUNT_OS_MB("register.account.os_mb", "5120"),

    /** New accounts are pro users (no folder limit). */
    REGISTER_ACCOUNT_PRO("register.account.pro", "false"),

    REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS("register.account.show_address_fields", "false"),

    REGISTER_ACCOUNT_SHOW_NAME_FIELDS("register.account.show_name_fields", "true"),

    REGISTER_ACCOUNT_SHOW_ORGANIZATION_FIELD("register.account.show_organization_field", "false"),

    REGISTER_ACCOUNT_SHOW_PHONE_FIELD("register.account.show_phone_field", "false"),

    REGISTER_MESSAGE("register.message", null),

    REPAIR_DUPLICATE_FOLDERS("server.folders.repair_duplicates", "false"),

    /** Comma separated address ranges that are never throttled. */
    SECURITY_DOS_WHILTELIST("security.dos.whitelist", null),

    /** Access mode needed to change the archive settings of a folder. */
    SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION("security.folder.change_archive_permission", "ADMIN"),

    /** Access mode needed to remove a folder. */
    SECURITY_FOLDER_DELETE_PERMISSION("security.folder.delete_permission", "READ"),

    /** Access mode of limited users in folders. */
    SECURITY_FOLDER_LIMITED_USER_PERMISSION("security.folder.limited_user_permission", "READ"),

    /** Hash passwords with Argon2. */
    SECURITY_PASSWORD_ARGON2("security.password.argon2", "false"),

    /** Organization admins may open the folders of their organization. */
    SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS(
        "security.permissions.org_admin_folder_access", "true"),

    /** Server admins may open all folders. */
    SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS(
        "security.permissions.server_admin_folder_access", "true"),

    /** Lifetime of login tokens of the apps. */
    SECURITY_TOKENS_APPS_VALID_TIME_SECONDS("security.tokens.apps.valid_time_seconds", "7776000"),

    /** Lifetime of login tokens of the desktop client. */
    SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS(
        "security.tokens.client.valid_time_seconds", "2592000"),

    /** Lifetime of WebDAV tokens. */
    SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS(
        "security.tokens.webdav.valid_time_seconds", "2592000"),

    /** Lifetime of login tokens of the web interface. */
    SECURITY_TOKENS_WEB_VALID_TIME_SECONDS("security.tokens.web.valid_time_seconds", "604800"),

    /** easy, medium or hard. */
    SERVER_CAPTCHA_IMAGE_DIFFICULTY("server.captcha.image_difficulty", "medium"),

    /** none (blank), local or recaptcha. */
    SERVER_CAPTCHA_PROVIDER("server.captcha.provider", null),

    /** register_recovery_login or register_recovery. */
    SERVER_CAPTCHA_SCOPE("server.captcha.scope", "register_recovery_login"),

    SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD("server.recaptcha.score_threshold", null),

    SERVER_REGISTER_RECAPTCHA_SECRET_KEY("server.recaptcha.secret_key", null),

    SERVER_REGISTER_RECAPTCHA_SITE_KEY("server.recaptcha.site_key", null),

    /** URL at which reCAPTCHA answers are verified. */
    SERVER_REGISTER_RECAPTCHA_VERIFY_URL(
        "server.recaptcha.verify_url", "https://www.google.com/recaptcha/api/siteverify"),

    SERVER_SHOW_POWERFOLDER_LINKS("server.show_vendor_links", "false"),

    SERVER_TOS_SKIP_LDAP("server.tos.skip_ldap", "false"),

    /** Version of the terms of service users must agree to; blank for none. */
    SERVER_TOS_VERSION("server.tos.version", null),

    SERVICE_MIGRATION_COPY_FOLDERS_ENABLED(
        "server.service_migration.copy_folders.enabled", "false"),

    SHIBBOLETH_ACCOUNT_MATCH_EMAIL("shibboleth.account.match_email", "false"),

    SHIBBOLETH_ATTRIBUTE_CUSTOM1("shibboleth.attribute.custom1", null),

    SHIBBOLETH_ATTRIBUTE_CUSTOM2("shibboleth.attribute.custom2", null),

    SHIBBOLETH_ATTRIBUTE_CUSTOM3("shibboleth.attribute.custom3", null),

    SHIBBOLETH_ATTRIBUTE_EXPIRATION("shibboleth.attribute.expiration", null),

    SHIBBOLETH_ATTRIBUTE_GIVENNAME("shibboleth.attribute.givenname", null),

    SHIBBOLETH_ATTRIBUTE_MAIL("shibboleth.attribute.mail", null),

    SHIBBOLETH_ATTRIBUTE_ORGANIZATION("shibboleth.attribute.organization", null),

    SHIBBOLETH_ATTRIBUTE_PERSISTENTID("shibboleth.attribute.persistentid", null),

    SHIBBOLETH_ATTRIBUTE_SESSIONID("shibboleth.attribute.sessionid", null),

    SHIBBOLETH_ATTRIBUTE_SURNAME("shibboleth.attribute.surname", null),

    SHIBBOLETH_ATTRIBUTE_USERNAME("shibboleth.attribute.username", null),

    SHIBBOLETH_CREATE_ORGANIZATIONS("shibboleth.create_organizations", "false"),

    SHIBBOLETH_ENABLED("shibboleth.enabled", "false"),

    SHIBBOLETH_METADATA_URL("shibboleth.metadata_url", null),

    SHIBBOLETH_REENCODE_HEADER("shibboleth.reencode_header", "false"),

    SMB_DOMAIN("smb.domain", null, true),

    /** Share the folders over SMB. */
    SMB_ENABLED("smb.enabled", "false", true),

    SMB_PORT("smb.port", "445", true),

    SOCIAL_NETWORKS_ENABLED("web.social_networks.enabled", "false"),

    /** Password of the web interface's keystore (and of its key). */
    SSL_KEYSTORE_PASSWORD("webinterface.ssl.keystore.password", "password", true),

    /** HTTPS port of the web interface; 0 for none. Needs a keystore. */
    SSL_WEBINTERFACE_PORT("webinterface.ssl.port", "0", true),

    /** Keep the folders of an account in the account's storage path. */
    STORAGE_STICKYNESS_ACCOUNTS("storage.stickyness.accounts", "false"),

    /** Address of the Stripe API (a stand-in is reached by pointing this at it). */
    STRIPE_API_URL("server.stripe.api_url", "https://api.stripe.com"),

    /** Secret key of the Stripe account; billing is off while blank. */
    STRIPE_SECRET_KEY("server.stripe.secret_key", null),

    SUGAR_PASSWORD("sugar.password", null),

    /** URL of the CRM; blank for none. */
    SUGAR_URL("sugar.url", null),

    SUGAR_USERNAME("sugar.username", null),

    SUPPORT_PACKAGE_LIFETIME_DAYS("support.package.lifetime_days", "30"),

    TAGS_ENABLED("web.tags.enabled", "false"),

    /** Keep removed folders in an archive of their owner. */
    USER_ARCHIVE_ENABLED("server.user_archive.enabled", "false"),

    /** Password of the admin account made at the start. */
    WEBINTERFACE_PASSWORD("webinterface.password", null),

    /** HTTP port of the web interface. */
    WEBINTERFACE_PORT("webinterface.port", "8080", true),

    /** Name of the admin account made at the start. */
    WEBINTERFACE_USERNAME("webinterface.username", null),

    /** Accept queue size of the web connectors. */
    WEB_ACCEPTORS("web.acceptors", null, true),

    WEB_ACCOUNTS_ORG_ADMIN_ENABLED("web.accounts.org_admin.enabled", "true"),

    WEB_ACTIVITY_ENABLED("web.activity.enabled", "true"),

    WEB_ANDROID_CLIENT_URL("web.client.android.url", null),

    /** External URL of the web interface. */
    WEB_BASE_URL("web.base.url", null, true),

    WEB_CHECKVERSION_CLIENT_URL("web.client.checkversion.url", null),

    WEB_CLIENT_INSTALL_PROMPT("web.client.install_prompt", "false"),

    WEB_COOKIE_DOMAIN("web.cookie.domain", null, true),

    /** Send a Content-Security-Policy. */
    WEB_CSP_ENABLE("web.csp.enabled", "true"),

    /** Send the policy as report-only. */
    WEB_CSP_REPORT_ONLY("web.csp.report_only", "false"),

    WEB_DASHBOARD_ORG_ADMIN_ENABLED("web.dashboard.org_admin.enabled", "true"),

    WEB_DOWNLOAD_APP_ENABLED("web.download_app.enabled", "true"),

    WEB_DOWNLOAD_CLIENT_URL("web.client.download.url", null),

    WEB_DOWNLOAD_X64_MSI_CLIENT_URL("web.client.download.x64_msi.url", null),

    WEB_DUMP_REQUESTS("web.dump_requests", "false"),

    WEB_EMAILS_ADDITIONAL_ENABLED("web.emails.additional.enabled", "true"),

    WEB_FOLDER_CREATE_NAVIGATE_ENABLED("web.folder.create.navigate.enabled", "true"),

    WEB_FOLDER_OWNER_VISIBLE("web.folder.owner.visible", "true"),

    /** Look up the location of client addresses. */
    WEB_GEO_IP("web.geo_ip", "false"),

    WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID("web.ads.conversion_tracking_id", null),

    WEB_IMPRINT_URL("web.imprint.url", null),

    /** Page shown after login. */
    WEB_INDEX_URI("web.index.uri", "/files"),

    /** Secret that signs the requests to the document server. */
    WEB_INLINE_VIEW_ONLYOFFICE_JWT("web.inline_view.onlyoffice.jwt", null),

    WEB_INVITE_AUTO_COMPLETE_ENABLED("web.invite.auto_complete.enabled", "true"),

    WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH(
        "web.invite.auto_complete.minimum_input_length", "3"),

    WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED("web.invite.auto_complete.org_only.enabled", "false"),

    WEB_IOS_CLIENT_URL("web.client.ios.url", null),

    WEB_LINKS_DOCUMENT_EDITING_ENABLED("web.links.document_editing.enabled", "false"),

    WEB_LINUX_CLIENT_DEB_32_URL("web.client.linux.deb32.url", null),

    WEB_LINUX_CLIENT_DEB_64_URL("web.client.linux.deb64.url", null),

    WEB_LINUX_CLIENT_RPM_32_URL("web.client.linux.rpm32.url", null),

    WEB_LINUX_CLIENT_RPM_64_URL("web.client.linux.rpm64.url", null),

    WEB_LINUX_CLIENT_URL("web.client.linux.url", null),

    WEB_MAC_CLIENT_URL("web.client.mac.url", null),

    WEB_MODERATED_FOLDERS_ENABLED("web.moderated_folders.enabled", "false"),

    WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT("web.online_editor.open_document_format", "false"),

    WEB_ORGANIZATIONS_ENABLED("web.organizations.enabled", "true"),

    WEB_ORGANIZATION_BRANDING_ENABLED("web.organization.branding.enabled", "false"),

    WEB_ORG_CREATE_BY_USER("web.organization.create_by_user", "false"),

    WEB_OUTLOOK_ADDIN_URL("web.client.outlook_addin.url", null),

    WEB_PRIVACY_POLICY_URL("web.privacy_policy.url", null),

    WEB_RESELLER_PRICES_URL("web.reseller_prices.url", null),

    WEB_SHOW_POWERED_BY("web.show_powered_by", "true"),

    WEB_TELEPHONE_ENABLED("web.telephone.enabled", "true"),

    WEB_THUNDERBIRD_ADDON_URL("web.client.thunderbird_addon.url", null),

    /** Title of the web interface and in mails. */
    WEB_TITLE("web.title", null),

    WEB_ZIP_COMPRESSION("web.zip.compression", "true"),

    WINGMAN_ENABLED("web.wingman.enabled", "false"),

    /** Documents open read-only through WOPI. */
    WOPI_READ_ONLY("web.inline_view.wopi.read_only", "false"),

    /** Key that signs WOPI access tokens; made on first use while blank. */
    WOPI_TOKEN_SECRET("server.wopi.token_secret", null);

    private final String configKey;
    private final String defaultValue;
    private final boolean restartRequired;

    ConfigurationServerEntry(String configKey, String defaultValue) {
        this(configKey, defaultValue, false);
    }

    ConfigurationServerEntry(String configKey, String defaultValue, boolean restartRequired) {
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
     * @return the stored value, the default if none or a blank one is stored, or null
     */
    @Override
    public String getValue(Controller controller) {
        String value = ConfigEntry.super.getValue(controller);
        if (this == DATABASE_URL && ConfigValues.isBlank(value)) {
            // An H2 database in the program's data folder
            Path db = Controller.getMiscFilesLocation().resolve("database")
                .resolve("server").toAbsolutePath();
            return "jdbc:h2:" + db;
        }
        return value;
    }

    /**
     * @param configKey
     *            a key of the config file
     * @return the entry with that key, or null if there is none
     */
    public static ConfigurationServerEntry getEnum(String configKey) {
        if (configKey == null) {
            return null;
        }
        for (ConfigurationServerEntry entry : values()) {
            if (entry.configKey.equalsIgnoreCase(configKey.trim())) {
                return entry;
            }
        }
        return null;
    }
}
