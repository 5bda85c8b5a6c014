package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

/**
 * The storage paths the servers keep folders in, the folders base directory
 * among them.
 */
public interface StoragePathDAO extends GenericDAO<StoragePath> {

    /**
     * @return all storage paths, ordered by path.
     */
    List<StoragePath> findAll();
}
