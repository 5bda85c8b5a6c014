/*
 * Stores transfer log entries keyed by their OID and looks one up by its exact filename.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class HibernateTransferLogEntryDAO extends
    AbstractHibernateDAO<TransferLogEntry> implements
    de.prinonor.powerfolder.server.dao.TransferLogEntryDAO
{
    public HibernateTransferLogEntryDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(TransferLogEntry o) {
        return o.getOID();
    }

    @Override
    public TransferLogEntry findByFilename(String filename) {
        // A blank filename is rejected before any session is opened.
        Reject.ifBlank(filename, "Filename is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(
                TransferLogEntry.class).add(
                Restrictions.eq("filename", filename));
            criteria.setCacheable(true);
            // Null when no entry has this filename; with several, the first is returned and a
            // warning is logged.
            return uniqueResult(criteria);
        } finally {
            hibernateManager.commit(session);
        }
    }
}
