/*
 * Writes activity items to the database and reads an account's newest ones, each call in its own
 * transactional session from the shared HibernateManager. A call either commits, or on a
 * RuntimeException rolls back and rethrows, so a failed call leaves no partial write.
 * InvitationActivityListener uses resolveAccountOID to find the stream owner and then add to store
 * the item.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.HibernateManager;
import de.prinonor.powerfolder.util.Reject;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Keeps the activity streams (news) of the accounts in the database: adds items and reads the
 * newest items of an account.
 */
public class ActivityManager extends PFComponent {

    public ActivityManager(Controller controller) {
        super(controller);
    }

    private HibernateManager hibernate() {
        // Looked up on each call rather than cached, so the manager always follows the provider's
        // current HibernateManager.
        return DAOProvider.getInstance(getController()).getHibernateManager();
    }

    /**
     * Stores the item in the stream of its account.
     */
    public void add(ActivityItem item) {
        Reject.ifNull(item, "Activity item is null");
        HibernateManager hm = hibernate();
        Session session = hm.getTransactionalSession();
        try {
            session.save(item);
            hm.commit(session);
            // The level is checked first so the description string is only built when fine logging
            // is on.
            if (isFine()) {
                logFine("Activity added: " + item);
            }
        } catch (RuntimeException e) {
            hm.rollback(session);
            throw e;
        }
    }

    /**
     * @param usernameOrEmail
     *            username or one of the emails of an account
     * @return the OID of that account, null if there is none.
     */
    public String resolveAccountOID(String usernameOrEmail) {
        // Null, empty or whitespace-only input returns null without touching the database.
        if (usernameOrEmail == null || usernameOrEmail.trim().isEmpty()) {
            return null;
        }
        // The input is trimmed before the lookup, so a value with surrounding spaces finds the
        // same account; the lookup is always by email.
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findByEmail(usernameOrEmail.trim());
        return account != null ? account.getOID() : null;
    }

    /**
     * @return the newest items of the account's stream, newest first, at most maxItems.
     */
    @SuppressWarnings("unchecked")
    public List<ActivityItem> getNews(String accountOID, int maxItems) {
        Reject.ifBlank(accountOID, "Account OID is blank");
        HibernateManager hm = hibernate();
        Session session = hm.getTransactionalSession();
        try {
            List<ActivityItem> items = session.createCriteria(ActivityItem.class)
                .add(Restrictions.eq("accountOID", accountOID))
                .addOrder(Order.desc("date")).setMaxResults(Math.max(0, maxItems))
                .list();
            // The read runs in a transaction too and is committed, so the session is closed the
            // same way as after a write.
            hm.commit(session);
            return items;
        } catch (RuntimeException e) {
            hm.rollback(session);
            throw e;
        }
    }
}
