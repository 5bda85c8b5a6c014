/*
 * Sends free accounts the trial-end mail when their validity end is near. The account's JSON data
 * keeps the validity end time the mail was sent for. Once that end changes, the mark no longer
 * matches, isApplicable sees this and cleanUp drops it, so a new end can be mailed again.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.util.Format;

import java.util.HashMap;
import java.util.Map;

/**
 * The trial of free accounts (shop enabled): {@value #DAYS_BEFORE} days before a free account's
 * validity ends it gets the trial-end mail inviting it to buy, once per validity end.
 */
public class EcommerceCheck extends AccountChecker {

    /**
     * Days left at or below this value trigger the mail.
     */
    private static final int DAYS_BEFORE = 3;
    /** Key in the account's JSON data: the validity end the trial-end mail was sent for. */
    static final String TRIAL_END_MAILED = "trialEndMailed";

    public EcommerceCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        // Pro users, organization members, admins and accounts with no validity end never get the
        // mail.
        if (acc.isProUser() || acc.isMemberOfOrganization() || sub.getValidTill() == null
            || acc.hasPermission(AdminPermission.INSTANCE))
        {
            return false;
        }
        // Example: 2 days left and no mark for this end gives true; after a sent mail the mark
        // matches and the result is false.
        return sub.getDaysLeft() <= DAYS_BEFORE && !mailedFor(acc, sub);
    }

    @Override
    protected void apply(Account acc) {
        OnlineStorageSubscription sub = acc.getOSSubscription();
        Map<String, Object> values = new HashMap<>();
        values.put("validTill", Format.formatDateShort(sub.getValidTill()));
        values.put("daysLeft", sub.getDaysLeft());
        // The mark is set only after a successful send, so a failed mail is tried again on the
        // next check.
        if (sendMail(acc, EmailTemplate.TRIAL_END, "mail.subject.trial_end", values)) {
            acc.put(TRIAL_END_MAILED, String.valueOf(sub.getValidTill().getTime()));
            storeAccount(acc);
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        // A mark for another validity end (the trial was extended or bought) is dropped.
        return acc.getJSONObject().has(TRIAL_END_MAILED)
            && !mailedFor(acc, acc.getOSSubscription());
    }

    @Override
    protected void cleanUp(Account acc) {
        // Storing null under the key drops the mark; the account is stored right after.
        acc.put(TRIAL_END_MAILED, null);
        storeAccount(acc);
    }

    private static boolean mailedFor(Account acc, OnlineStorageSubscription sub) {
        String mailed = acc.getJSONObject().optString(TRIAL_END_MAILED, null);
        // The mark matches only if it equals the current validity end in milliseconds, written as
        // a string.
        return mailed != null && sub.getValidTill() != null
            && mailed.equals(String.valueOf(sub.getValidTill().getTime()));
    }
}
