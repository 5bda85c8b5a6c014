/*
 * Holds the settings of one directory server in a Properties map keyed by bare setting name. They
 * are loaded either from the server config under ldap.<index>. or from a JSON object, and written
 * back the same way. Getters trim stored values and fall back to defaults that partly depend on
 * the server type, which populateLDAPType can detect by querying the server's root entry. readAll
 * walks indexes from 1 until one lacks a server URL, and writeAll clears all numbered entries and
 * renumbers from 1, so the stored indexes stay contiguous after a write.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.LoginUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings of one LDAP / Active Directory server: where it is, how to search it, and which
 * attributes hold the account data. Stored in the server config under
 * <code>ldap.&lt;index&gt;.&lt;setting&gt;</code> (indexes from 1); the same setting names are
 * the keys of {@link #toJSONObject()}.
 */
public class LDAPConfiguration {

    private static final Logger LOG = Logger.getLogger(LDAPConfiguration.class.getName());

    /** Prefix of the settings in the server config. */
    public static final String CONFIG_PREFIX = "ldap.";

    /** Object identifier an Active Directory server lists in its supported capabilities. */
    private static final String AD_CAPABILITY = "1.2.840.113556.1.4.800";

    /**
     * The kind of directory server.
     */
    public enum LDAPType {
        /**
         * Stored by name under server.type; getServerType maps blank or unknown names to GENERIC.
         */
        ACTIVE_DIRECTORY, OPENLDAP, GENERIC
    }

    /**
     * These names are the suffixes after ldap.<index>. in the config and the keys of the JSON
     * object; changing one means existing configs are no longer read for that setting.
     */
    static final String SERVER_URL = "server.url";
    static final String SERVER_TYPE = "server.type";
    static final String SEARCH_BASE = "search.base";
    static final String SEARCH_USERNAME = "search.username";
    static final String SEARCH_PASSWORD_OBF = "search.password.obf";
    static final String SEARCH_FILTER = "search.filter";
    static final String MAPPING_USERNAME = "mapping.username";
    static final String MAPPING_MAIL = "mapping.mail";
    static final String MAPPING_GIVENNAME = "mapping.givenname";
    static final String MAPPING_COMMONNAME = "mapping.commonname";
    static final String MAPPING_MIDDLENAME = "mapping.middlename";
    static final String MAPPING_SURNAME = "mapping.surname";
    static final String MAPPING_DISPLAYNAME = "mapping.displayname";
    static final String MAPPING_TELEPHONE = "mapping.telephone";
    static final String MAPPING_TITLE = "mapping.title";
    static final String MAPPING_CUSTOM1 = "mapping.custom1";
    static final String MAPPING_CUSTOM2 = "mapping.custom2";
    static final String MAPPING_CUSTOM3 = "mapping.custom3";
    static final String MAPPING_EXPIRATION = "mapping.expiration";
    static final String MAPPING_VALIDFROM = "mapping.validfrom";
    static final String MAPPING_QUOTA = "mapping.quota";
    static final String QUOTA_UNIT = "quota.unit";
    static final String MATCH_EMAIL = "match.email";
    static final String ORG_DEPTH = "org.depth";
    static final String GROUPS_SYNC_ENABLED = "groups.sync.enabled";
    static final String GROUPS_MEMBEROF = "groups.memberof";
    static final String GROUPS_EXPRESSION = "groups.expression";

    /** All settings, in the order of the JSON object. */
    private static final String[] SETTINGS = {SERVER_URL, SERVER_TYPE, SEARCH_BASE,
        SEARCH_USERNAME, SEARCH_PASSWORD_OBF, SEARCH_FILTER, MAPPING_USERNAME, MAPPING_MAIL,
        MAPPING_GIVENNAME, MAPPING_COMMONNAME, MAPPING_MIDDLENAME, MAPPING_SURNAME,
        MAPPING_DISPLAYNAME, MAPPING_TELEPHONE, MAPPING_TITLE, MAPPING_CUSTOM1, MAPPING_CUSTOM2,
        MAPPING_CUSTOM3, MAPPING_EXPIRATION, MAPPING_VALIDFROM, MAPPING_QUOTA, QUOTA_UNIT,
        MATCH_EMAIL, ORG_DEPTH, GROUPS_SYNC_ENABLED, GROUPS_MEMBEROF, GROUPS_EXPRESSION};

    /**
     * Fixed at construction; store writes under it, so a configuration meant for another slot has
     * to be built again with that index.
     */
    private final int index;
    /**
     * Holds only settings explicitly given; absent ones read as defaultValue and are removed from
     * the config by store.
     */
    private final Properties values = new Properties();

    /**
     * @param index
     *            the number of this server in the config (from 1)
     * @param config
     *            the server config to read the settings from; null for an empty configuration
     */
    public LDAPConfiguration(int index, Properties config) {
        this.index = index;
        // Reads only the listed settings; other keys under the same prefix are ignored.
        if (config != null) {
            String prefix = CONFIG_PREFIX + index + ".";
            for (String setting : SETTINGS) {
                String value = config.getProperty(prefix + setting);
                if (value != null) {
                    values.setProperty(setting, value);
                }
            }
        }
    }

    /**
     * @param index
     *            the number of this server in the config (from 1)
     * @param json
     *            the settings, as {@link #toJSONObject()} writes them
     */
    public LDAPConfiguration(int index, JSONObject json) {
        this.index = index;
        if (json != null) {
            for (String setting : SETTINGS) {
                // JSON nulls are skipped so they read as defaults; any other value, numbers and
                // booleans included, is kept as its trimmed string form, e.g. true becomes "true".
                if (json.has(setting) && !json.isNull(setting)) {
                    values.setProperty(setting, String.valueOf(json.get(setting)).trim());
                }
            }
        }
    }

    // Storage ****************************************************************

    /**
     * @return the LDAP servers configured in the server config, by index
     */
    public static List<LDAPConfiguration> readAll(Properties config) {
        List<LDAPConfiguration> list = new ArrayList<>();
        // Stops at the first index without a server.url key: with entries 1, 2 and 4 only 1 and 2
        // are returned.
        for (int i = 1; hasIndex(config, i); i++) {
            list.add(new LDAPConfiguration(i, config));
        }
        return list;
    }

    /**
     * Replaces the LDAP servers in the server config with the given ones (objects as
     * {@link #toJSONObject()} writes them). Objects without server URL are skipped.
     */
    public static void writeAll(Properties config, JSONArray configurations) {
        // Removes every key of the form ldap.<digit>…, including those beyond the new count, so no
        // earlier server survives the rewrite; keys such as ldap.foo are kept.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(CONFIG_PREFIX) && key.length() > CONFIG_PREFIX.length()
                && Character.isDigit(key.charAt(CONFIG_PREFIX.length())))
            {
                config.remove(key);
            }
        }
        // Counts only stored entries, so skipped objects leave no gap: objects 0 and 2 with a URL
        // and 1 without are stored as ldap.1 and ldap.2.
        int index = 1;
        for (int i = 0; configurations != null && i < configurations.length(); i++) {
            // optJSONObject gives null for elements that are not objects; that yields an empty
            // configuration, which is then skipped for having no URL.
            JSONObject json = configurations.optJSONObject(i);
            LDAPConfiguration c = new LDAPConfiguration(index, json);
            if (c.getServerURL().isEmpty()) {
                continue;
            }
            c.store(config);
            index++;
        }
    }

    /**
     * Writes the settings into the server config under this configuration's index.
     */
    public void store(Properties config) {
        String prefix = CONFIG_PREFIX + index + ".";
        for (String setting : SETTINGS) {
            String value = values.getProperty(setting);
            // Unset settings are removed so that nothing stale stays at this index and later reads
            // use the defaults.
            if (value == null) {
                config.remove(prefix + setting);
            } else {
                config.setProperty(prefix + setting, value);
            }
        }
    }

    /**
     * A server.url key counts even when blank, so readAll includes such an entry while writeAll
     * would not store it.
     */
    private static boolean hasIndex(Properties config, int index) {
        return config != null
            && config.getProperty(CONFIG_PREFIX + index + "." + SERVER_URL) != null;
    }

    /**
     * @return the settings with their current values (defaults included) and the index
     */
    public JSONObject toJSONObject() {
        // Uses get, so defaults are written out too; read back through the JSON constructor they
        // become explicitly stored values.
        JSONObject json = new JSONObject();
        json.put("index", index);
        for (String setting : SETTINGS) {
            json.put(setting, get(setting));
        }
        return json;
    }

    // Server *****************************************************************

    public int getIndex() {
        return index;
    }

    public String getServerURL() {
        return get(SERVER_URL);
    }

    public void setServerURL(String serverURL) {
        set(SERVER_URL, serverURL);
    }

    public String getSearchBase() {
        return get(SEARCH_BASE);
    }

    public void setSearchBase(String searchBase) {
        set(SEARCH_BASE, searchBase);
    }

    /**
     * @return the DN the server is searched with
     */
    public String getSearchUsername() {
        return get(SEARCH_USERNAME);
    }

    public void setSearchUsername(String searchUsername) {
        set(SEARCH_USERNAME, searchUsername);
    }

    /**
     * @return the obfuscated password of the search user
     */
    public String getPasswordObf() {
        return get(SEARCH_PASSWORD_OBF);
    }

    public void setPasswordObf(String passwordObf) {
        set(SEARCH_PASSWORD_OBF, passwordObf);
    }

    /**
     * @return the configured filter for account entries; blank for the default of the type
     */
    public String getSearchFilter() {
        return get(SEARCH_FILTER);
    }

    /**
     * @return the kind of server; {@link LDAPType#GENERIC} while unknown
     */
    public LDAPType getServerType() {
        // SERVER_TYPE has no default, so an unset type reads as "" here.
        String type = get(SERVER_TYPE);
        try {
            // Case-insensitive: "openldap" gives OPENLDAP, and any other unknown name falls back
            // to GENERIC through the catch.
            return type.isEmpty() ? LDAPType.GENERIC : LDAPType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return LDAPType.GENERIC;
        }
    }

    /**
     * Asks the server what kind it is (from its root entry) and sets the type. Leaves the type
     * unchanged if the server cannot be reached.
     */
    public void populateLDAPType() {
        // Without a URL there is no server to ask, and the stored type stays.
        if (getServerURL().isEmpty()) {
            return;
        }
        Hashtable<String, String> env = new Hashtable<>();
        // Uses the JDK's LDAP provider with a 10 s connect and a 30 s read timeout (values in
        // milliseconds), so an unreachable server holds up the caller for a bounded time.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getServerURL());
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        env.put("com.sun.jndi.ldap.read.timeout", "30000");
        // Binds as the search user only when one is configured; otherwise it connects without
        // credentials.
        if (!getSearchUsername().isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, getSearchUsername());
            // A blank stored password binds with an empty one, and a null result from LoginUtil is
            // sent as "" as well.
            char[] pw = getPasswordObf().isEmpty()
                ? new char[0]
                : LoginUtil.deobfuscate(getPasswordObf());
            env.put(Context.SECURITY_CREDENTIALS, pw == null ? "" : new String(pw));
        }
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            // The empty name addresses the server's root entry, which describes the server itself;
            // only the named attributes are requested.
            Attributes root = ctx.getAttributes("", new String[]{"supportedCapabilities",
                "forestFunctionality", "objectClass", "vendorName"});
            // Starts from GENERIC, so a reachable server showing neither marker is stored as
            // GENERIC, replacing any earlier type.
            LDAPType type = LDAPType.GENERIC;
            Attribute capabilities = root.get("supportedCapabilities");
            // Either a forestFunctionality attribute or the listed capability identifies Active
            // Directory; this check runs before the OpenLDAP one, so it wins if both match.
            if (root.get("forestFunctionality") != null
                || (capabilities != null && capabilities.contains(AD_CAPABILITY)))
            {
                type = LDAPType.ACTIVE_DIRECTORY;
            } else if (containsIgnoreCase(root.get("objectClass"), "OpenLDAProotDSE")) {
                type = LDAPType.OPENLDAP;
            }
            set(SERVER_TYPE, type.name());
        } catch (NamingException | RuntimeException e) {
            LOG.warning("Unable to detect the type of LDAP server " + getServerURL() + ": " + e);
        } finally {
            // Once opened, the context is closed on every path; an error while closing is ignored.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closed anyway
                }
            }
        }
    }

    /**
     * Compares each value's string form ignoring case; a null attribute or null values never
     * match.
     */
    private static boolean containsIgnoreCase(Attribute attribute, String value)
        throws NamingException
    {
        if (attribute == null) {
            return false;
        }
        for (int i = 0; i < attribute.size(); i++) {
            Object o = attribute.get(i);
            if (o != null && value.equalsIgnoreCase(o.toString())) {
                return true;
            }
        }
        return false;
    }

    // Attribute mapping ******************************************************
    // Each mapping is a comma separated list of attribute names; blank maps nothing.

    public String getMappingUsername() {
        return get(MAPPING_USERNAME);
    }

    public String getMappingMail() {
        return get(MAPPING_MAIL);
    }

    public String getMappingGivenName() {
        return get(MAPPING_GIVENNAME);
    }

    public String getMappingCommonName() {
        return get(MAPPING_COMMONNAME);
    }

    public String getMappingMiddleName() {
        return get(MAPPING_MIDDLENAME);
    }

    public String getMappingSurname() {
        return get(MAPPING_SURNAME);
    }

    public String getMappingDisplayName() {
        return get(MAPPING_DISPLAYNAME);
    }

    public String getMappingTelephone() {
        return get(MAPPING_TELEPHONE);
    }

    public String getMappingTitle() {
        return get(MAPPING_TITLE);
    }

    public String getMappingCustom1() {
        return get(MAPPING_CUSTOM1);
    }

    public String getMappingCustom2() {
        return get(MAPPING_CUSTOM2);
    }

    public String getMappingCustom3() {
        return get(MAPPING_CUSTOM3);
    }

    /**
     * @return the attribute of the account's expiry date
     */
    public String getMappingExpiration() {
        return get(MAPPING_EXPIRATION);
    }

    /**
     * @return the attribute of the date from which the account is valid
     */
    public String getMappingValidFrom() {
        return get(MAPPING_VALIDFROM);
    }

    /**
     * @return the attribute of the account's storage quota
     */
    public String getMappingQuota() {
        return get(MAPPING_QUOTA);
    }

    /**
     * @return the unit of the quota attribute: KB, MB or GB; never null
     */
    public String getQuotaUnit() {
        // Upper-cases the stored value, so "gb" reads as GB and an unset unit as MB; other values
        // are returned as stored.
        return get(QUOTA_UNIT).toUpperCase();
    }

    /**
     * @return true if existing accounts are matched by e-mail address too
     */
    public boolean isMatchEmail() {
        // Anything other than "true" in any case reads as false.
        return Boolean.parseBoolean(get(MATCH_EMAIL));
    }

    /**
     * @return how many levels of organizational units become organizations; 0 for none
     */
    public int getOrgDepth() {
        // A non-numeric value reads as 0; negative numbers are returned as they are.
        try {
            return Integer.parseInt(get(ORG_DEPTH));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return true if the groups of the accounts are imported
     */
    public boolean isSyncGroupsEnabled() {
        return Boolean.parseBoolean(get(GROUPS_SYNC_ENABLED));
    }

    /**
     * @return the attribute that lists the groups of an account
     */
    public String getGroupsMemberOf() {
        return get(GROUPS_MEMBEROF);
    }

    /**
     * @return the pattern of the group DNs to import; blank for all
     */
    public String getGroupsExpression() {
        return get(GROUPS_EXPRESSION);
    }

    // Internal ***************************************************************

    private String get(String setting) {
        // Every getter goes through here: stored values are trimmed, and a stored blank value is
        // returned as "" rather than replaced by the default.
        String value = values.getProperty(setting);
        if (value != null) {
            return value.trim();
        }
        return defaultValue(setting);
    }

    private void set(String setting, String value) {
        // Null removes the setting, so it reads as its default again.
        if (value == null) {
            values.remove(setting);
        } else {
            values.setProperty(setting, value.trim());
        }
    }

    private String defaultValue(String setting) {
        // Depends on the stored type, so a type detected by populateLDAPType changes the defaults
        // of unset mappings: the username becomes sAMAccountName instead of uid, and the
        // expiration accountExpires instead of blank.
        boolean ad = getServerTypeName().equals(LDAPType.ACTIVE_DIRECTORY.name());
        switch (setting) {
            case MAPPING_USERNAME:
                return ad ? "sAMAccountName" : "uid";
            case MAPPING_MAIL:
                return "mail";
            case MAPPING_GIVENNAME:
                return "givenName";
            case MAPPING_COMMONNAME:
                return "cn";
            case MAPPING_SURNAME:
                return "sn";
            case MAPPING_DISPLAYNAME:
                return "displayName";
            case MAPPING_TELEPHONE:
                return "telephoneNumber";
            case MAPPING_TITLE:
                return "title";
            case MAPPING_EXPIRATION:
                return ad ? "accountExpires" : "";
            case QUOTA_UNIT:
                return "MB";
            case MATCH_EMAIL:
            case GROUPS_SYNC_ENABLED:
                return "false";
            case ORG_DEPTH:
                return "0";
            case GROUPS_MEMBEROF:
                return "memberOf";
            // Every setting not listed, including the middle name, custom mappings, validfrom,
            // quota, search filter and group expression, defaults to blank.
            default:
                return "";
        }
    }

    /**
     * Reads values directly rather than through get, since get would call defaultValue for an
     * unset type and defaultValue calls this method, recursing without end.
     */
    private String getServerTypeName() {
        String type = values.getProperty(SERVER_TYPE);
        return type == null ? "" : type.trim().toUpperCase();
    }

    @Override
    public String toString() {
        return "LDAP " + index + " " + getServerURL();
    }
}
