/*
 * Reads and writes StoragePath rows through Hibernate, with the path itself as the row key.
 * findAll reads every row in one transactional session, committing on success and rolling back
 * before it rethrows a runtime exception.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * Hibernate implementation of {@link StoragePathDAO}.
 */
public class HibernateStoragePathDAO extends AbstractHibernateDAO<StoragePath>
    implements StoragePathDAO
{

    public HibernateStoragePathDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(StoragePath o) {
        // The path is the key, so two StoragePath objects with the same path map to one row.
        return o.getPath();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<StoragePath> findAll() {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Sorted ascending by path in the query, so callers get a stable order without sorting
            // themselves.
            List<StoragePath> result = session.createCriteria(StoragePath.class)
                .addOrder(Order.asc("path")).list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
