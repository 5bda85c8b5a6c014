/*
 * Searches stored nodes for a text that may appear anywhere in their nick or id, ignoring case,
 * with results sorted by nick. The query runs in one transactional session that is committed on
 * success and rolled back on a runtime exception before rethrowing.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link MemberInfoDAO}.
 */
public class HibernateMemberInfoDAO extends AbstractHibernateDAO<MemberInfo>
    implements MemberInfoDAO
{

    public HibernateMemberInfoDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(MemberInfo o) {
        return o.getId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<MemberInfo> search(String text, int maxResults) {
        // Blank text returns an empty list without opening a session.
        if (StringUtils.isBlank(text)) {
            return Collections.emptyList();
        }
        // The term is trimmed, and MatchMode.ANYWHERE lets it match inside the value; e.g. ' abc '
        // finds the nick 'xAbCx'.
        String term = text.trim();
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(MemberInfo.class)
                .add(Restrictions.or(
                    Restrictions.ilike("nick", term, MatchMode.ANYWHERE),
                    Restrictions.ilike("id", term, MatchMode.ANYWHERE)))
                .addOrder(Order.asc("nick"));
            // A maxResults of 0 or less means no limit. E.g. 20 returns at most the first 20 nodes
            // ordered by nick.
            if (maxResults > 0) {
                crit.setMaxResults(maxResults);
            }
            List<MemberInfo> result = crit.list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
