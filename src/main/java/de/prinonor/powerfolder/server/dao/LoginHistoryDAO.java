/*
 * Declares the queries over login history records: a paged lookup and a count per account over a
 * date range, purging by age, deleting per account, and checking for a recent successful login
 * from a given client platform.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.servlet.ClientPlatform;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * The logins of the accounts.
 */
public interface LoginHistoryDAO extends GenericDAO<LoginHistory> {

    /**
     * @return the logins of the account between the dates (null: open),
     *         newest first; skip / max of 0 or less: no offset / no limit.
     */
    List<LoginHistory> findByAccountBetween(String accountOID, Date from, Date to, int skip, int max);

    int countByAccountBetween(String accountOID, Date from, Date to);

    /**
     * Deletes the entries older than the date.
     */
    void purgeOlderThan(Date date);

    /**
     * Deletes all login entries of the account, whatever their age.
     */
    void deleteByAccount(Account account);

    /**
     * @return true if the account logged in successfully from that platform
     *         since the date.
     */
    boolean hasSuccessfulLoginSince(Account account, ClientPlatform platform, Date since);
}
