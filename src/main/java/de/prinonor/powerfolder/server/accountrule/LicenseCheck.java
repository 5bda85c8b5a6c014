/*
 * Enforces the storage an account's subscription grants. needsAction, apply, isApplicable and
 * cleanUp work on the disabled and warned dates of the subscription, which serve as flags. Use at
 * 90 % or more of the storage sets the warned date. Use above the storage size sets the disabled
 * date and puts the owned folders here on manual sync. When the use falls back, cleanUp clears the
 * dates and re-enables sync. Unlimited subscriptions and admins are exempt. onQuotaExceeded lets
 * upload code trigger the check at once.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.servlet.AccountDetailsCollector;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.util.Format;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage the account's licence (its subscription) grants. At 90 % use the account is warned
 * by mail; above 100 % its use is disabled (its own folders stop syncing) and it is told by
 * mail. Once the use is back below, both are lifted.
 */
public class LicenseCheck extends AccountChecker {

    /**
     * Percent of the storage size at or above which the warning is due.
     */
    private static final int WARN_PERCENT = 90;

    public LicenseCheck(Controller controller) {
        super(controller);
    }

    /**
     * @return true if the account uses no more storage than its licence grants (or the use is
     *         not known).
     */
    public boolean allowsAccount(Account account) {
        long used = getSpaceUsed(account);
        // An unknown use, -1, lets the account pass.
        return used < 0 || !isOverQuota(account, used);
    }

    /**
     * An upload to a folder of the account was refused for lack of storage: disables the account
     * if not done yet.
     *
     * @param owner
     *            the account the folder is charged to, null if none
     */
    public void onQuotaExceeded(Account owner) {
        if (owner == null) {
            return;
        }
        // Runs the full rule, so an account that is already disabled is not disabled or mailed
        // again.
        check(owner);
    }

    @Override
    protected boolean needsAction(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        long used = getSpaceUsed(acc);
        // Unknown use or an exempt account never triggers anything.
        if (used < 0 || exempt(acc)) {
            return false;
        }
        if (isOverQuota(acc, used)) {
            // Over the limit, the rule acts only if the account is not disabled yet; the warning
            // state is not needed for this.
            return !sub.isDisabledUsage();
        }
        // Below the limit, a warning is due once at 90 % or more, unless one was already given.
        return isNearQuota(acc, used) && !sub.isWarnedUsage();
    }

    @Override
    protected void apply(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        long used = getSpaceUsed(acc);
        Map<String, Object> values = new HashMap<>();
        values.put("usedSpace", Format.formatBytesShort(used));
        values.put("storageSize", Format.formatBytesShort(sub.getStorageSize()));
        values.put("percent", percentOf(acc, used));
        if (isOverQuota(acc, used)) {
            // Disabling also sets the warned date if it is missing, so a later drop below 100 %
            // but above 90 % does not send a warning.
            sub.setDisabledUsageDate(new Date());
            if (!sub.isWarnedUsage()) {
                sub.setWarnedUsageDate(new Date());
            }
            // The own folders stop syncing until the use is back below the limit.
            for (Folder folder : getOwnedFoldersHere(acc)) {
                folder.setSyncProfile(SyncProfile.MANUAL_SYNCHRONIZATION);
            }
            // The account is stored before the mail is sent; the mail result is ignored and the
            // account stays disabled either way.
            storeAccount(acc);
            logInfo(acc + ": Disabled, uses " + Format.formatBytesShort(used) + " of "
                + Format.formatBytesShort(sub.getStorageSize()));
            sendMail(acc, EmailTemplate.CLOUD_USAGE_EXCEEDED,
                "mail.subject.cloud_usage_exceeded", values);
        } else {
            // Reached only when needsAction found the account near, but not over, its quota.
            sub.setWarnedUsageDate(new Date());
            storeAccount(acc);
            logInfo(acc + ": Warned, uses " + percentOf(acc, used) + "% of its storage");
            sendMail(acc, EmailTemplate.CLOUD_USAGE_WARNING, "mail.subject.cloud_usage_warning",
                values);
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        if (!sub.isDisabledUsage() && !sub.isWarnedUsage()) {
            return false;
        }
        long used = getSpaceUsed(acc);
        if (used < 0) {
            return false;
        }
        // Example: disabled at 120 %, now at 95 %: the first part is true, so cleanUp re-enables
        // the account but keeps the warning, since 95 is still near.
        return sub.isDisabledUsage() && !isOverQuota(acc, used)
            || sub.isWarnedUsage() && !isNearQuota(acc, used) && !isOverQuota(acc, used);
    }

    @Override
    protected void cleanUp(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        long used = getSpaceUsed(acc);
        if (sub.isDisabledUsage() && !isOverQuota(acc, used)) {
            sub.setDisabledUsageDate(null);
            // Sync is turned back on only if the subscription is not also disabled for expiry.
            if (!sub.isDisabledExpiration()) {
                acc.enableSync(getController());
            }
            logInfo(acc + ": Enabled again, uses " + Format.formatBytesShort(used));
        }
        // The warning is cleared only below 90 %, so it is sent again only after use has dropped
        // and then risen again.
        if (!isNearQuota(acc, used) && !isOverQuota(acc, used)) {
            sub.setWarnedUsageDate(null);
        }
        // Always stored, even if only one of the two dates changed.
        storeAccount(acc);
    }

    private boolean exempt(Account acc) {
        return acc.getOSSubscription().isUnlimited()
            || acc.hasPermission(AdminPermission.INSTANCE);
    }

    private boolean isOverQuota(Account acc, long used) {
        // Strictly greater: using exactly the storage size is not over quota.
        return !exempt(acc) && used > acc.getOSSubscription().getStorageSize();
    }

    private boolean isNearQuota(Account acc, long used) {
        return !exempt(acc) && percentOf(acc, used) >= WARN_PERCENT;
    }

    private int percentOf(Account acc, long used) {
        long size = acc.getOSSubscription().getStorageSize();
        if (size <= 0) {
            // With no storage size, any use counts as 100 %, which is near but, via isOverQuota,
            // over only when used is above the size.
            return used > 0 ? 100 : 0;
        }
        // Example: size 1000 and used 950 gives 95; used 1200 gives 120. The value is capped at
        // 10000.
        return (int) Math.min(100L * 100, used * 100 / size);
    }

    /**
     * @return the bytes the account uses (folders and archives), -1 if unknown.
     */
    private long getSpaceUsed(Account acc) {
        // A null result from the collector yields -1, which all callers treat as unknown use.
        AccountDetails details = AccountDetailsCollector.collect(getController(), acc);
        return details != null ? details.getSpaceUsed() : -1;
    }
}
