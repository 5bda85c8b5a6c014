/*
 * Wraps one deployment profile's properties and turns its account keys into changes on an Account.
 * apply reads the folder limit on every call, but storage size and validity only when firstTime is
 * true. Each value is parsed through intValue, so a blank or malformed entry is skipped instead of
 * failing the whole call. autoConfigure looks up the server's current profile through the DAO
 * provider's config service and applies it, as for a new account, only at first login.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A client deployment profile: a properties file in the client_deployment
 * directory of the server folder (see ConfigService). Clients are set up with
 * it, and accounts get the account settings it holds:
 * <ul>
 * <li>{@value #STORAGE_MB}: online storage in MB</li>
 * <li>{@value #VALID_DAYS}: days the online storage is valid, from now</li>
 * <li>{@value #MAX_FOLDERS}: the most folders the account may have</li>
 * <li>{@value #BACKUP_FOLDERS}: comma separated names of the folders the
 * client backs up</li>
 * </ul>
 */
public class Config {

    private static final Logger LOG = Logger.getLogger(Config.class.getName());

    /**
     * Keys are matched exactly as written, because Properties lookups are case-sensitive.
     */
    static final String STORAGE_MB = "account.storage_mb";
    static final String VALID_DAYS = "account.valid_days";
    static final String MAX_FOLDERS = "account.max_folders";
    static final String BACKUP_FOLDERS = "folders.backup";

    private final String name;
    private final Properties properties;

    /**
     * @param name
     *            the file name of the profile.
     * @param properties
     *            its content.
     */
    public Config(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * @return true if the profile sets up folders the client backs up.
     */
    public boolean containsBackupFolders() {
        return StringUtils.isNotBlank(properties.getProperty(BACKUP_FOLDERS));
    }

    /**
     * Gives the account the settings of the profile. Storage and validity are
     * only given to new accounts (firstTime), so a later login does not renew
     * them.
     *
     * @return true if the account changed.
     */
    public boolean apply(Controller controller, Account account, boolean firstTime) {
        // Becomes true whenever a key had a usable value, even if the account already held that
        // value, so true means applied rather than different.
        boolean changed = false;
        Integer maxFolders = intValue(MAX_FOLDERS);
        if (maxFolders != null) {
            account.setMaxFolders(maxFolders);
            changed = true;
        }
        if (firstTime) {
            Integer storageMB = intValue(STORAGE_MB);
            if (storageMB != null) {
                // Converts MB to bytes in long arithmetic: 2048 MB becomes 2048 * 1024 * 1024 =
                // 2147483648, which is one more than an int can hold.
                account.getOSSubscription().setStorageSize(storageMB * 1024L * 1024L);
                changed = true;
            }
            Integer validDays = intValue(VALID_DAYS);
            if (validDays != null) {
                // Validity counts from the moment of applying: valid_days 30 gives now plus 30 *
                // 86400000 = 2592000000 ms, and a negative number gives a date in the past.
                account.getOSSubscription().setValidTill(new Date(System.currentTimeMillis()
                    + TimeUnit.DAYS.toMillis(validDays)));
                changed = true;
            }
        }
        if (changed) {
            LOG.fine("Applied profile " + name + " to " + account.getUsername());
        }
        return changed;
    }

    private Integer intValue(String key) {
        // A missing key and a blank value both count as unset.
        String value = properties.getProperty(key);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // The value is trimmed before parsing, so " 10 " reads as 10, while values such as
            // "1.5" or "10MB" land in the catch.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOG.warning("Profile " + name + ": " + key + " is no number: " + value);
            // A malformed value is logged and treated as unset, so apply skips that one setting.
            return null;
        }
    }

    /**
     * Gives the account the settings of the server's default profile at its
     * first login.
     *
     * @param member
     *            the device the account logged in from.
     * @return true if the account changed.
     */
    public static boolean autoConfigure(Controller controller, Account account,
        Member member, boolean firstLogin)
    {
        // Later logins leave the account untouched and never reach the profile lookup.
        if (!firstLogin) {
            return false;
        }
        Config config = DAOProvider.getInstance(controller).getConfigService().getConfig();
        // If the server has no profile, nothing changes; otherwise the profile is applied with
        // firstTime true, so storage and validity are set as well.
        return config != null && config.apply(controller, account, true);
    }

    @Override
    public String toString() {
        return "Config " + name;
    }
}
