/*
 * Runs invitation queries as Hibernate criteria, each in its own transactional session that is
 * committed on success and rolled back on any runtime exception before rethrowing. Lookups match
 * the sender or recipient username or the folder. isInvited and hasPendingOwnerInvitation load all
 * invitations of a folder and filter them in memory: they skip join requests and compare
 * recipients without regard to case. Deletes load the matching invitations, remove them one by one
 * with session.delete in the same session, and return how many they removed.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link InvitationDAO}. Sender and recipient of
 * an invitation are stored as usernames (or the email address of a recipient
 * without account).
 */
public class HibernateInvitationDAO extends AbstractHibernateDAO<Invitation>
    implements InvitationDAO
{

    public HibernateInvitationDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Invitation o) {
        return o.getOID();
    }

    @Override
    public Collection<Invitation> findByRecipient(Account account) {
        Reject.ifNull(account, "Account is null");
        // Matches the stored recipient against the account's username, so an invitation stored
        // under an email address is not found this way.
        return findBy("recipient", account.getUsername());
    }

    @Override
    public Collection<Invitation> findBySender(Account account) {
        Reject.ifNull(account, "Account is null");
        return findBy("sender", account.getUsername());
    }

    @Override
    public Collection<Invitation> findByFolder(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");
        return findBy("folder", folder);
    }

    @SuppressWarnings("unchecked")
    private List<Invitation> findBy(String property, Object value) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            List<Invitation> result = session
                .createCriteria(Invitation.class)
                .add(Restrictions.eq(property, value)).list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            // The rollback comes before the rethrow, so no transaction is left open, and the
            // caller gets the original exception unchanged.
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public boolean isInvited(FolderInfo folder, String recipient) {
        // A blank recipient returns false without querying. A null folder is rejected inside
        // findByFolder.
        if (StringUtils.isBlank(recipient)) {
            return false;
        }
        for (Invitation invitation : findByFolder(folder)) {
            // Only invitations sent to someone count, not join requests. The comparison ignores
            // case, so 'USER1' matches a stored 'user1'.
            if (!invitation.isJoinRequest()
                && recipient.equalsIgnoreCase(invitation.getRecipient()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPendingOwnerInvitation(FolderInfo folder, String recipient) {
        if (StringUtils.isBlank(recipient)) {
            return false;
        }
        // The same scan as isInvited, plus the permission must be a FolderOwnerPermission; a null
        // permission fails the instanceof check.
        for (Invitation invitation : findByFolder(folder)) {
            if (!invitation.isJoinRequest()
                && recipient.equalsIgnoreCase(invitation.getRecipient())
                && invitation.getPermission() instanceof FolderOwnerPermission)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteByAccount(Account account) {
        Reject.ifNull(account, "Account is null");
        // A single query covers both directions: the invitations the account sent and the ones it
        // received.
        int deleted = deleteWhere(Restrictions.or(
            Restrictions.eq("sender", account.getUsername()),
            Restrictions.eq("recipient", account.getUsername())));
        // isFine is checked first, so the message is built only when fine logging is on.
        if (deleted > 0 && isFine()) {
            logFine("Deleted " + deleted + " invitations of "
                + account.getUsername());
        }
    }

    @Override
    public void deleteByFolder(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");
        int deleted = deleteWhere(Restrictions.eq("folder", folder));
        if (deleted > 0 && isFine()) {
            logFine("Deleted " + deleted + " invitations to " + folder);
        }
    }

    /**
     * Returns the number of rows loaded and deleted. With no match it returns 0, and the empty
     * transaction is still committed.
     */
    private int deleteWhere(Criterion restriction) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            List<?> invitations = session.createCriteria(Invitation.class)
                .add(restriction).list();
            for (Object invitation : invitations) {
                session.delete(invitation);
            }
            hibernateManager.commit(session);
            return invitations.size();
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
