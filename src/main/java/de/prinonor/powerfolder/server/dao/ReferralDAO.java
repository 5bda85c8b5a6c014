package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Map;

/**
 * Referrals of new accounts by existing ones.
 */
public interface ReferralDAO extends GenericDAO<Referral> {

    /**
     * @return true if a referral was confirmed by the account of that OID.
     */
    boolean isConfirmedBy(String oid);

    /**
     * @return the number of referrals the account of that OID made, per
     *         status.
     */
    Map<Referral.Status, Long> countPerStatus(String oid);

    /**
     * Marks up to amount confirmed referrals of the account as used.
     *
     * @return the number of referrals marked.
     */
    int markConfirmedAsUsed(String oid, int amount);
}
