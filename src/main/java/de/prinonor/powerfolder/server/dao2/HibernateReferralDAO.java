/*
 * Stores referrals keyed by their target OID and answers queries on them. It can tell whether an
 * OID has confirmed any referral, count the referrals an OID made per status, and mark up to a
 * given number of that OID's confirmed referrals as used. Each method opens a transactional
 * session and commits it; markConfirmedAsUsed also rolls back on failure.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.Referral.Status;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateReferralDAO extends AbstractHibernateDAO<Referral>
    implements de.prinonor.powerfolder.server.dao.ReferralDAO {

    public HibernateReferralDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Referral o) {
        // The target OID is the key, so the base class's store persists the first referral for a
        // target and merges later ones for that target onto the same row.
        return o.getTargetOID();
    }

    @Override
    public boolean isConfirmedBy(String oid) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Referral.class);
            crit.add(Restrictions.eq("confirmedBy", oid));
            crit.setProjection(Projections.rowCount());
            crit.setCacheable(true);
            List<?> res = crit.list();
            // A rowCount projection yields exactly one row, so element 0 is the count.
            int found = ((Number) res.get(0)).intValue();
            return found > 0;
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Map<Status, Long> countPerStatus(String oid) {
        Map<Status, Long> res = new HashMap<Status, Long>();
        // One count query runs per status value, so every status gets a key, including those with
        // a count of 0.
        for (Status status : Status.values()) {
            long count = countByStatus(status, oid);
            res.put(status, count);
        }
        return res;
    }

    private long countByStatus(Status status, String oid) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Referral.class);
            crit.add(Restrictions.eq("byOID", oid));
            crit.add(Restrictions.eq("status", status));
            crit.setProjection(Projections.rowCount());
            crit.setCacheable(true);
            List<?> res = crit.list();
            return ((Number) res.get(0)).longValue();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public int markConfirmedAsUsed(String oid, int amount) {
        // A positive amount is required, because the loop stops only when amount reaches exactly
        // 0.
        Reject.ifFalse(amount > 0, "Amount must be higher than zero");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Referral.class);
            crit.add(Restrictions.eq("byOID", oid));
            crit.add(Restrictions.eq("status", Status.CONFIRMED));
            List<Referral> refs = crit.list();
            int marked = 0;
            // With 5 confirmed referrals and amount 3, three become USED and 3 is returned. With
            // amount 10, all 5 are marked and 5 is returned. No order is set, so which referrals
            // are picked is not fixed.
            for (Referral ref : refs) {
                ref.setStatus(Status.USED);
                session.merge(ref);
                marked++;
                amount--;
                if (amount == 0) {
                    break;
                }
            }
            // One commit after all merges means the status changes land together. Any runtime
            // failure rolls all of them back. The number marked is returned, not the number of
            // confirmed referrals found.
            hibernateManager.commit(session);
            return marked;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
