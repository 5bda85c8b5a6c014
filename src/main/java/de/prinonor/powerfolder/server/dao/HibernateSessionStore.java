/*
 * Keeps the link from a logged-in node to its account as Session rows through Hibernate, and
 * answers which nodes an account has, which account a node belongs to and how many nodes are
 * logged in. Each query runs in a transactional session that is committed on success and rolled
 * back before any runtime exception is rethrown. Node details are not held here but in the
 * MemberInfoDAO: store fills it first, and findMembersOf reads back from it.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.accounts.SessionStore;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link SessionStore}: one row per logged in
 * node, its id is the node id.
 */
public class HibernateSessionStore extends AbstractHibernateDAO<Session>
    implements SessionStore
{

    public HibernateSessionStore(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Session o) {
        // Because the node id is the row key, findByID(node.getId()) in findAccountOid and remove
        // reaches the one row for that node.
        return o.getId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<MemberInfo> findMembersOf(AccountInfo account) {
        Reject.ifNull(account, "Account is null");
        org.hibernate.Session session = hibernateManager.getTransactionalSession();
        try {
            // Projects to the id column only, so the query yields node ids as strings instead of
            // whole Session rows; they are turned into nodes through the MemberInfoDAO below.
            List<String> nodeIds = session.createCriteria(Session.class)
                .add(Restrictions.eq("accountInfo.oid", account.getOID()))
                .setProjection(Projections.property("id")).list();
            // The read transaction ends here, before the node lookups below start.
            hibernateManager.commit(session);
            Collection<MemberInfo> members = new ArrayList<>(nodeIds.size());
            MemberInfoDAO memberInfoDAO = daoProvider.getMemberInfoDAO();
            for (String nodeId : nodeIds) {
                MemberInfo member = memberInfoDAO.findByID(nodeId);
                // A session whose node row is gone is skipped, so the result can be shorter than
                // the session count: 3 session rows with one node missing give 2 members.
                if (member != null) {
                    members.add(member);
                }
            }
            return members;
        } catch (RuntimeException e) {
            // Rolls back before rethrowing, so a failed query does not keep its transaction and
            // the caller still sees the exception.
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public String findAccountOid(MemberInfo node) {
        Reject.ifNull(node, "Node is null");
        Session loginSession = findByID(node.getId());
        // Null both when the node has no session row and when its session has no account.
        return loginSession != null && loginSession.getAccountInfo() != null
            ? loginSession.getAccountInfo().getOID() : null;
    }

    /**
     * Also stores the node, so {@link #findMembersOf(AccountInfo)} finds it.
     */
    @Override
    public void store(MemberInfo node, AccountInfo account) {
        Reject.ifNull(node, "Node is null");
        Reject.ifNull(account, "Account is null");
        daoProvider.getMemberInfoDAO().store(node);
        // The new Session takes its id from the node, so storing again for a node that already has
        // a row targets the same key.
        store(new Session(node, account));
    }

    @Override
    public void remove(MemberInfo node) {
        Reject.ifNull(node, "Node is null");
        Session loginSession = findByID(node.getId());
        // Removing a node that has no session is a no-op.
        if (loginSession != null) {
            delete(loginSession);
        }
    }

    @Override
    public int memberCount() {
        org.hibernate.Session session = hibernateManager.getTransactionalSession();
        try {
            Number count = (Number) session.createCriteria(Session.class)
                .setProjection(Projections.rowCount()).uniqueResult();
            hibernateManager.commit(session);
            // Read through Number so any numeric type of the row count works; a null result counts
            // as 0.
            return count != null ? count.intValue() : 0;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
