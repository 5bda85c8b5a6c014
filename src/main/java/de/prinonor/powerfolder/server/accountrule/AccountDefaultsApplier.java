/*
 * Brings non-pro accounts outside organizations up to the configured registration defaults for
 * folder limit, device count, storage size and storage expiry. needsAction gates the work with
 * four private checks, and apply runs the same checks again to decide which fields to overwrite,
 * so a field is touched only when its own check fails. Every overwritten field is recorded in a
 * note string. When the note is non-blank, the account gets a dated note, is stored and the change
 * is logged.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

public class AccountDefaultsApplier extends AccountChecker {

    public AccountDefaultsApplier(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {

    }

    @Override
    protected boolean needsAction(Account acc) {
        // The pro and organization exits come first, so for those accounts no configured limit is
        // read at all.
        if (acc.isProUser()) {
            // OK staying pro untouched.
            return false;
        }

        if (acc.isMemberOfOrganization()) {
            // No reset for organization.
            // TODO: Reset stored space?
            return false;
        }
        // Space registered
        return isBelowDeviceLimit(acc) ||
                isBelowStorageLimit(acc) ||
                hasInconsistentExpiry(acc) ||
                hasUnlimitedFolders(acc) ;
    }

    @Override
    protected void apply(Account acc) {
        // Each applied change appends "key=value " to note. An empty note at the end means nothing
        // changed and nothing is stored.
        String note =  "";
        if (hasUnlimitedFolders(acc)) {
            acc.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
            note += "maxFolders=" + acc.getMaxFolders();
            note += " ";
        }
        if (isBelowDeviceLimit(acc)) {
            // The configured device count becomes the auto-renew device count. The pro flag is
            // passed through from the account unchanged.
            int autoRenewDevices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController());
            acc.setAutoRenew(autoRenewDevices, null, acc.isProUser());
            note += "devices=" + autoRenewDevices;
            note += " ";
        }
        if (isBelowStorageLimit(acc)) {
            // The setting is in megabytes and is converted to bytes in long arithmetic, e.g. 100
            // MB gives 100 * 1024 * 1024 = 104857600 bytes.
            long autoRenewStorage = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                    getController()).longValue() * 1024*1024;
            acc.getOSSubscription().setStorageSize(autoRenewStorage);
            note += "space=" + Format.formatBytesShort(autoRenewStorage);
            note += " ";
        }
        if (hasInconsistentExpiry(acc)) {
            Integer expireDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
            Date autoRenewTill;
            note += "expires=";
            // A positive day count sets validTill that many days from now, e.g. 30 days adds 30 *
            // 86400000 = 2592000000 ms. Multiplying by the long constant keeps this from
            // overflowing int. Zero or negative days sets validTill to null, which
            // hasInconsistentExpiry treats as unlimited.
            if (expireDays > 0) {
                autoRenewTill = new Date(System.currentTimeMillis() + expireDays * (1000L * 60 * 60 * 24));
                acc.getOSSubscription().setValidTill(autoRenewTill);
                note += Format.formatDateShort(autoRenewTill);
            } else {
                autoRenewTill = null;
                acc.getOSSubscription().setValidTill(autoRenewTill);
                note += "Never";
            }
        }
        if (StringUtils.isNotBlank(note)) {
            // Trimming drops the trailing space left by the last appended entry.
            acc.addNotesWithDate("Set " + note.trim());
            storeAccount(acc);
            logInfo("Reset space of " + acc.getUsername() + ": " + note);
        }
    }

    /**
     * Applies only when a folder limit is configured at all. A blank setting leaves unlimited
     * accounts alone.
     */
    private boolean hasUnlimitedFolders(Account acc) {
        return ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(
                getController()) && acc.isMaxFoldersUnlimited();
    }

    private boolean isBelowDeviceLimit(Account acc) {
        int autoRenewDevices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController());
        // The comparison is strict, so an account at exactly the configured count is not below it.
        return acc.getAutoRenewDevices() < autoRenewDevices;
    }

    private boolean isBelowStorageLimit(Account acc) {
        long autoRenewStorage = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                getController()).longValue() * 1024*1024;

        return acc.getOSSubscription().getStorageSize() < autoRenewStorage;
    }

    /**
     * Detects an expiry date that does not match validFrom plus the configured number of days, for
     * accounts that have not been given more than the default space.
     */
    private boolean hasInconsistentExpiry(Account acc) {
        OnlineStorageSubscription subscription = acc.getOSSubscription();
        if (subscription.getValidTill() == null) {
            // OK, unlimited
            return false;
        }
        if (acc.isProUser()) {
            return false;
        }
        long autoRenewStorage = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                getController()).longValue() * 1024*1024;

        // Only accounts whose storage does not exceed the default are checked. An equal size still
        // counts as default space.
        if (subscription.getStorageSize() > autoRenewStorage) {
            // OK, more space
            return false;
        }

        // Space registered
        int expireDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
        if (expireDays <= 0) {
            return false;
        }
        Date registerDate = acc.getRegisterDate();
        // Falls back to the register date when the subscription has no validFrom. If both are
        // null, no comparison is possible and the result is false.
        Date validFrom = subscription.getValidFrom() != null ? subscription.getValidFrom() :
                registerDate;
        Date validTill = subscription.getValidTill();

        if (validFrom != null) {
            // Example: validFrom at day 0, 30 configured days and validTill at day 32 give a
            // difference of two days, which exceeds the one-day tolerance, so the result is true.
            // validTill at day 30 plus twelve hours stays within the tolerance.
            long timeDiff = validTill.getTime() - (validFrom.getTime() + expireDays * (1000L * 60 * 60 * 24));
            // More than a day diff?
            if (Math.abs(timeDiff) > (1000L * 60 * 60 * 24)) {
                return true;
            }
        }
        return false;
    }
}
