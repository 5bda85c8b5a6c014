package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.event.CoreListener;
import de.prinonor.powerfolder.security.Account;

/**
 * Told by the account store ({@link AccountStore#addListener(AccountListener)}) when accounts
 * change. The store may deliver the events batched and on another thread.
 */
public interface AccountListener extends CoreListener {

    /**
     * An account was created or changed and stored.
     */
    void updated(Account account);

    /**
     * An account was deleted.
     */
    void removed(Account account);

    /**
     * Only the last login (date and device) of an account changed.
     */
    void loginChanged(Account account);
}
