/*
 * Extends LicenseLimitException, so handlers of licence limits catch it too. It also keeps the
 * limit for them through getMaxAccounts, besides putting it in the message.
 */
package de.prinonor.powerfolder.server.cluster.exceptions;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;

/**
 * A new account is refused: the licence allows no more accounts.
 */
public class MaxAccountsException extends LicenseLimitException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so callers can read the number without parsing text.
     */
    private final int maxAccounts;

    public MaxAccountsException(int maxAccounts, AccountInfo account) {
        super("Unable to add " + account + ". The licence allows at most " + maxAccounts
            + " accounts");
        this.maxAccounts = maxAccounts;
    }

    public int getMaxAccounts() {
        return maxAccounts;
    }
}
