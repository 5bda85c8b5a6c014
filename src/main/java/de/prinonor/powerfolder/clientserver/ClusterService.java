package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.ServerInfo;

/**
 * Remote service about the cluster of servers this server belongs to.
 */
public interface ClusterService {

    /** @return true if this server runs together with other servers. */
    boolean isCluster();

    /** @return the info of this server. */
    ServerInfo getServerInfo();

    /**
     * @param regionCode
     *            the region the account asks for, may be null.
     * @return the server new accounts are to be placed on.
     */
    ServerInfo getNodeForNewAccounts(String regionCode);
}
