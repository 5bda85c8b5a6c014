/*
 * Stores and queries Token rows through Hibernate, keyed by token id. store first makes sure the
 * node named by the token exists in the MemberInfoDAO, then saves the token. The two finders share
 * one criteria helper, and the two deletes run bulk HQL statements. Every query runs in a
 * transactional session that is committed on success and rolled back before a runtime exception is
 * rethrown.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link TokenDAO}.
 */
public class HibernateTokenDAO extends AbstractHibernateDAO<Token> implements TokenDAO {

    public HibernateTokenDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Token o) {
        return o.getId();
    }

    /**
     * Stores the node the token was issued to first, so the token refers to
     * a stored node.
     */
    @Override
    public void store(Token token) {
        Reject.ifNull(token, "Token is null");
        // A token without a node is stored as it is; a node row that already exists is left
        // untouched, not overwritten.
        if (token.getNodeInfo() != null) {
            MemberInfoDAO memberInfoDAO = daoProvider.getMemberInfoDAO();
            if (memberInfoDAO.findByID(token.getNodeInfo().getId()) == null) {
                memberInfoDAO.store(token.getNodeInfo());
            }
        }
        // Calls super.store, not this.store, so the token itself is saved without repeating the
        // node check.
        super.store(token);
    }

    @Override
    public Collection<Token> findByAccount(String accountOID) {
        Reject.ifBlank(accountOID, "Account OID is blank");
        // Matches on the OID of the linked account rather than on an account object.
        return find(Restrictions.eq("accountInfo.oid", accountOID));
    }

    @Override
    public Collection<Token> findByPrefix(String idPrefix) {
        Reject.ifBlank(idPrefix, "Prefix is blank");
        // MatchMode.START puts the wildcard after the prefix, so prefix "ab" matches ids "ab" and
        // "abc" but not "xab"; the blank check keeps out an empty prefix, which would match every
        // token.
        return find(Restrictions.like("id", idPrefix, MatchMode.START));
    }

    @SuppressWarnings("unchecked")
    private List<Token> find(org.hibernate.criterion.Criterion restriction) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            List<Token> result = session.createCriteria(Token.class)
                .add(restriction).list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int deleteByService(ServerInfo service) {
        Reject.ifNull(service, "Service is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // A bulk HQL delete runs in the database without loading the tokens and returns the
            // number of rows removed, which is 0 when the service had none.
            int deleted = session
                .createQuery("DELETE FROM Token WHERE serviceInfo.id = :id")
                .setString("id", service.getId()).executeUpdate();
            hibernateManager.commit(session);
            return deleted;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int deleteByAccountOID(String accountOID) {
        Reject.ifBlank(accountOID, "Account OID is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // The same bulk delete, keyed by the account OID; the count is the number of rows the
            // database reports.
            int deleted = session
                .createQuery("DELETE FROM Token WHERE accountInfo.oid = :oid")
                .setString("oid", accountOID).executeUpdate();
            hibernateManager.commit(session);
            return deleted;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
