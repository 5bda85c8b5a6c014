package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * The published state (load, space, up time) of the cluster servers.
 */
public interface ServerDetailsDao extends GenericDAO<ServerDetails> {

    /**
     * @return true if the details are kept in the storage paths rather than
     *         in the server's meta folder.
     */
    boolean usesDynamicFolders();

    /**
     * @return the last time the server of that id was seen up, null if
     *         unknown.
     */
    Date getLastUpTime(String oid);

    /**
     * @return the details of all servers.
     */
    List<ServerDetails> loadAll();

    /**
     * @return the details of the server of that id, null if none.
     */
    Object getById(String oid);
}
