/*
 * Builds new Account objects for registration from the server's ConfigurationServerEntry values,
 * read through the given Controller. Every public factory goes through the private
 * createAccountWithLanguage, which stamps the register date and sets a trimmed default language.
 * createAccountWithDefaults then adds storage size, validity, device count, pro status and folder
 * limit. A setting that is absent (null) leaves the account's own initial value untouched. The
 * class holds no state and has no instances.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;

/**
 * Creates new accounts with the settings of the server's registration configuration.
 */
public final class AccountFactory {

    /**
     * Milliseconds per day as a long, so that multiplying it by a day count is done in long
     * arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AccountFactory() {
    }

    /**
     * @return a new account with a fresh OID, registered now, in the server's default language.
     */
    public static Account createAccountWithLanguage(Controller controller) {
        return createAccountWithLanguage(controller, new Account());
    }

    /**
     * Shared by both public entry points. It fills in the account it is given and returns that
     * same account. A null or all-blank language setting keeps the account's own language.
     */
    private static Account createAccountWithLanguage(Controller controller, Account account) {
        Reject.ifNull(controller, "Controller");
        account.setRegisterDate(new Date());
        String language = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(controller);
        if (language != null && !language.trim().isEmpty()) {
            // The trimmed value is stored, so " de " becomes "de".
            account.setLanguage(language.trim());
        }
        return account;
    }

    /**
     * @return a new account as {@link #createAccountWithLanguage(Controller)} with the configured
     *         registration defaults: storage (REGISTER_ACCOUNT_OS_MB), validity
     *         (REGISTER_ACCOUNT_OS_DAYS, 0 for none), devices (REGISTER_ACCOUNT_LICENSE_COMPUTERS),
     *         pro user (REGISTER_ACCOUNT_PRO) and folder limit (REGISTER_ACCOUNT_MAX_FOLDERS, for
     *         non-pro users).
     */
    public static Account createAccountWithDefaults(Controller controller) {
        return createAccountWithDefaults(controller, null);
    }

    /**
     * @param oid
     *            the OID of the new account, null for a fresh one
     * @return a new account as {@link #createAccountWithDefaults(Controller)}, with the given OID
     */
    public static Account createAccountWithDefaults(Controller controller, String oid) {
        // A null OID falls back to the no-argument constructor. The public factory documents that
        // this creates a fresh OID.
        Account account = createAccountWithLanguage(controller,
            oid != null ? new Account(oid) : new Account());
        Integer megabytes = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
            .getValueInt(controller);
        if (megabytes != null) {
            // A negative setting means unlimited storage. The 1024L factors widen the product to
            // long before it can overflow int: 500 MB gives 500 * 1024 * 1024 = 524,288,000 bytes.
            account.getOSSubscription().setStorageSize(
                megabytes < 0 ? OnlineStorageSubscription.UNLIMITED
                    : megabytes * 1024L * 1024L);
        }
        Integer days = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
            .getValueInt(controller);
        // Zero or negative days set no expiry date, so the account keeps its initial validity. For
        // example, 30 days adds 30 * 86,400,000 = 2,592,000,000 ms to the current time.
        if (days != null && days > 0) {
            account.getOSSubscription().setValidTill(
                new Date(System.currentTimeMillis() + days * DAY_MILLIS));
        }
        Integer devices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
            .getValueInt(controller);
        boolean pro = isRegisterProAccount(controller);
        // A missing device setting counts as 0 devices.
        account.setAutoRenew(devices != null ? devices : 0, null, pro);
        // Pro accounts always get unlimited folders, and the folder-limit setting is ignored for
        // them.
        if (pro) {
            account.setMaxFoldersUnlimited();
        } else if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
            .hasNonBlankValue(controller))
        {
            // Reached only for a non-blank setting. A null from getValueInt sets no limit.
            Integer maxFolders = ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .getValueInt(controller);
            if (maxFolders != null) {
                account.setMaxFolders(maxFolders);
            }
        }
        return account;
    }

    /**
     * @return true if newly registered accounts are pro users (REGISTER_ACCOUNT_PRO).
     */
    public static boolean isRegisterProAccount(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // Boolean.TRUE.equals turns a missing (null) setting into false, not an unboxing
        // exception.
        return Boolean.TRUE.equals(
            ConfigurationServerEntry.REGISTER_ACCOUNT_PRO.getValueBoolean(controller));
    }
}
