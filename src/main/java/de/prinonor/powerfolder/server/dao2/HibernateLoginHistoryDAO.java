/*
 * Queries and deletes login history entries through Hibernate. Each method opens a transactional
 * session, commits on success, and rolls back and rethrows on failure. Purging removes expired
 * entries in batches of at most PURGE_BATCH_SIZE: purgeOlderThan repeats purgeExpiredBatch until a
 * batch deletes fewer rows. Each batch selects ids and deletes by primary key in its own
 * transaction, retrying after a MySQL deadlock up to MAX_DEADLOCK_RETRIES attempts.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.LoginHistoryDAO;
import de.prinonor.powerfolder.server.servlet.ClientPlatform;
import de.prinonor.powerfolder.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link LoginHistoryDAO}.
 */
public class HibernateLoginHistoryDAO extends
        AbstractHibernateDAO<LoginHistory> implements LoginHistoryDAO {

    /**
     * Batch size for purging expired entries.
     */
    private static final int PURGE_BATCH_SIZE = 1000;

    /**
     * Number of attempts for a batch when a MySQL deadlock occurs.
     */
    private static final int MAX_DEADLOCK_RETRIES = 3;

    public HibernateLoginHistoryDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(LoginHistory instance) {
        return instance.getId();
    }

    /**
     * Returns one account's entries newest first. A null from or to leaves that side open, both
     * bounds are inclusive, and a skip or max of zero or below disables that paging step. For
     * example, skip 20 and max 10 return the 21st to 30th newest entries.
     */
    @Override
    public List<LoginHistory> findByAccountBetween(String accountOID,
                                                   Date from, Date to, int skip, int max) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(LoginHistory.class);
            criteria.add(Restrictions.eq("account.oid", accountOID));
            if (from != null) {
                criteria.add(Restrictions.ge("timestamp", from));
            }
            if (to != null) {
                criteria.add(Restrictions.le("timestamp", to));
            }
            criteria.addOrder(Order.desc("timestamp"));
            if (skip > 0) {
                criteria.setFirstResult(skip);
            }
            if (max > 0) {
                criteria.setMaxResults(max);
            }
            @SuppressWarnings("unchecked")
            List<LoginHistory> result = criteria.list();
            hibernateManager.commit(session);
            // A null list from the criteria is turned into an empty list, so callers get a list
            // even then.
            return result != null
                    ? result
                    : Collections.<LoginHistory> emptyList();
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * Uses the same account and inclusive date filters as findByAccountBetween, so the count
     * matches that method's unpaged result.
     */
    @Override
    public int countByAccountBetween(String accountOID, Date from, Date to) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(LoginHistory.class);
            criteria.add(Restrictions.eq("account.oid", accountOID));
            if (from != null) {
                criteria.add(Restrictions.ge("timestamp", from));
            }
            if (to != null) {
                criteria.add(Restrictions.le("timestamp", to));
            }
            criteria.setProjection(Projections.rowCount());
            Long count = (Long) criteria.uniqueResult();
            hibernateManager.commit(session);
            return count != null ? count.intValue() : 0;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public void purgeOlderThan(Date date) {
        // Delete in batches until a batch comes back short.
        int deleted;
        // A full batch means more rows may remain. For example, 2500 expired rows take batches of
        // 1000, 1000 and 500, and the short last batch ends the loop. An exact multiple of the
        // batch size costs one extra batch that finds nothing and returns 0.
        do {
            deleted = purgeExpiredBatch(date);
        } while (deleted == PURGE_BATCH_SIZE);
    }

    /**
     * Purges a single batch of expired entries.
     *
     * @param date
     *            the expiration cutoff date
     * @return the number of deleted rows in this batch
     */
    private int purgeExpiredBatch(Date date) {
        // Attempts are counted from 1. A deadlock on attempt 1 or 2 rolls back and tries again; a
        // deadlock on the last attempt, or any other exception, is rethrown. Every pass therefore
        // returns, continues or throws.
        int retry = 1;
        while (retry <= MAX_DEADLOCK_RETRIES) {
            Session session = hibernateManager.getTransactionalSession();
            // Selecting ids first bounds each delete at PURGE_BATCH_SIZE rows, since a bulk HQL
            // DELETE takes no row limit. Each batch commits separately, so a later failure leaves
            // earlier batches deleted.
            try {
                // 1. Select IDs of expired entries
                @SuppressWarnings("unchecked")
                List<String> ids = session
                        .createQuery(
                                "SELECT lh.id FROM LoginHistory lh WHERE lh.timestamp < :date")
                        .setTimestamp("date", date)
                        .setMaxResults(PURGE_BATCH_SIZE).list();

                int count = 0;
                // With no matching ids the delete is skipped and 0 is returned, which ends
                // purgeOlderThan's loop.
                if (!ids.isEmpty()) {
                    // 2. Delete by primary key
                    count = session
                            .createQuery(
                                    "DELETE FROM LoginHistory WHERE id IN (:ids)")
                            .setParameterList("ids", ids).executeUpdate();
                }
                hibernateManager.commit(session);
                if (count > 0 && isFine()) {
                    logFine("Cleaned up " + count
                            + " expired login history entries");
                }
                return count;
            } catch (RuntimeException e) {
                // Rolling back before any retry means the next attempt obtains a new transactional
                // session, instead of continuing a failed one.
                hibernateManager.rollback(session);
                if (Util.isMySQLDeadlock(e)
                        && retry < MAX_DEADLOCK_RETRIES) {
                    logWarning("Deadlock while purging login history, retrying ("
                            + retry + "/" + MAX_DEADLOCK_RETRIES + ")");
                    retry++;
                    continue;
                }
                throw e;
            }
        }
        return 0;
    }

    @Override
    public void deleteByAccount(Account account) {
        // A null account is silently ignored rather than rejected.
        if (account == null) {
            return;
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            int count = session
                    .createQuery(
                            "DELETE FROM LoginHistory WHERE account.oid = :accountOID")
                    .setParameter("accountOID", account.getOID())
                    .executeUpdate();
            // The count is logged before the commit, so a failing commit can follow a logged
            // deletion that was then rolled back.
            if (count > 0 && isFine()) {
                logFine("Deleted " + count
                        + " login history entries for account "
                        + account.getOID());
            }
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public boolean hasSuccessfulLoginSince(Account account,
            ClientPlatform platform, Date since) {
        // Any null argument answers false without querying.
        if (account == null || platform == null || since == null) {
            return false;
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(LoginHistory.class);
            criteria.add(Restrictions.eq("account.oid", account.getOID()));
            // The platform is compared by its stored value, and only successful logins at or after
            // since are counted.
            criteria.add(Restrictions.eq("platform", platform.getValue()));
            criteria.add(Restrictions.eq("success", true));
            criteria.add(Restrictions.ge("timestamp", since));
            criteria.setProjection(Projections.rowCount());
            // Marked cacheable, so repeated checks with the same arguments may be answered from
            // Hibernate's query cache.
            criteria.setCacheable(true);
            Long count = (Long) criteria.uniqueResult();
            hibernateManager.commit(session);
            // True as soon as at least one matching row exists; a null count is treated as none.
            return count != null && count > 0;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
