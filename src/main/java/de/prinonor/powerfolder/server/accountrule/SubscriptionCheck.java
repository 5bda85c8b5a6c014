/*
 * Warns and then disables accounts whose online storage subscription runs out, and lifts both once
 * it is extended. The state lives in the subscription's warned and disabled expiration dates.
 * needsAction reads those dates to act once per stage, apply sets them, and isApplicable and
 * cleanUp clear them when the remaining days allow. Accounts without an end date or with admin
 * permission are never warned or disabled.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.util.Format;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The validity of the account's subscription: {@value #WARN_DAYS} days before it ends the account
 * is warned by mail; when it has ended the account is disabled (its own folders stop syncing)
 * and told by mail. Once the validity is extended, both are lifted.
 */
public class SubscriptionCheck extends AccountChecker {

    private static final int WARN_DAYS = 7;

    public SubscriptionCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        if (sub.getValidTill() == null || acc.hasPermission(AdminPermission.INSTANCE)) {
            return false;
        }
        if (sub.isExpired()) {
            return !sub.isDisabledExpiration();
        }
        // A warning is sent below WARN_DAYS: 6 days left warns, 7 does not, and an already set
        // warned date prevents a second warning mail.
        return sub.getDaysLeft() < WARN_DAYS && !sub.isWarnedExpiration();
    }

    @Override
    protected void apply(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        Map<String, Object> values = new HashMap<>();
        values.put("validTill", Format.formatDateShort(sub.getValidTill()));
        values.put("daysLeft", sub.getDaysLeft());
        if (sub.isExpired()) {
            sub.setDisabledExpirationDate(new Date());
            if (!sub.isWarnedExpiration()) {
                // An account that expires without an earlier warning is marked warned as well, so
                // an extension to fewer than seven days brings no separate warning afterwards.
                sub.setWarnedExpirationDate(new Date());
            }
            for (Folder folder : getOwnedFoldersHere(acc)) {
                folder.setSyncProfile(SyncProfile.MANUAL_SYNCHRONIZATION);
            }
            // The state is stored before the mail, and the mail's result is ignored, so a failed
            // mail does not repeat the disabling.
            storeAccount(acc);
            logInfo(acc + ": Disabled, subscription ended " + sub.getValidTill());
            sendMail(acc, EmailTemplate.PRODUCTS_EXPIRED, "mail.subject.products_expired",
                values);
        } else {
            sub.setWarnedExpirationDate(new Date());
            storeAccount(acc);
            logInfo(acc + ": Warned, subscription ends " + sub.getValidTill());
            sendMail(acc, EmailTemplate.PRODUCTS_EXPIRATION_NEAR,
                "mail.subject.products_expiration_near", values);
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        boolean farFromEnd = sub.getValidTill() == null || sub.getDaysLeft() >= WARN_DAYS;
        // && binds before ||, so the test reads: disabled while no longer expired, or warned while
        // at least WARN_DAYS are left or no end date is set.
        return sub.isDisabledExpiration() && !sub.isExpired()
            || sub.isWarnedExpiration() && farFromEnd;
    }

    @Override
    protected void cleanUp(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        if (sub.isDisabledExpiration() && !sub.isExpired()) {
            sub.setDisabledExpirationDate(null);
            // An account that is also disabled for its usage stays without sync.
            if (!sub.isDisabledUsage()) {
                acc.enableSync(getController());
            }
            logInfo(acc + ": Enabled again, subscription valid till " + sub.getValidTill());
        }
        // With fewer than seven days left the warning stays: an extension to 3 days re-enables
        // sync but sends no new warning.
        if (sub.getValidTill() == null || sub.getDaysLeft() >= WARN_DAYS) {
            sub.setWarnedExpirationDate(null);
        }
        storeAccount(acc);
    }
}
