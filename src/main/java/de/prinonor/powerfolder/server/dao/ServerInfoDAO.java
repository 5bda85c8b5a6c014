package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * The servers this server knows: cluster nodes (linked to a node) and
 * federated services (unlinked).
 */
public interface ServerInfoDAO extends GenericDAO<ServerInfo> {

    /**
     * @return all servers, ordered by the nick of their node.
     */
    List<ServerInfo> getAllServers();

    /**
     * @return the servers linked to a node.
     */
    List<ServerInfo> getLinkedServers();

    /**
     * @return the servers without a node.
     */
    List<ServerInfo> getUnlinkedServers();

    /**
     * @return the servers without a node whose validation was sent and
     *         received.
     */
    List<ServerInfo> getValidatedUnlinkedServers();

    /**
     * @return the unlinked server of that web URL, null if none.
     */
    ServerInfo findByWebUrl(String webURL);

    /**
     * @return the last time the server was seen up, the epoch if unknown.
     */
    Date getLastUpTimeById(String serverId);
}
