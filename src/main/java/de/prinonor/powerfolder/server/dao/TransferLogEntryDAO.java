package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * The logged file transfers.
 */
public interface TransferLogEntryDAO extends GenericDAO<TransferLogEntry> {

    /**
     * @return the entry of that file name, null if none.
     */
    TransferLogEntry findByFilename(String filename);
}
