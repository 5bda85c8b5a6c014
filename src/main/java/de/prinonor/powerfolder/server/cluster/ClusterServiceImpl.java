/*
 * Answers cluster queries from the ServerBalancer held by the ServerContext, and falls back to
 * this server alone when there is no balancer. The ...Allowed methods return true for the two info
 * calls and defer to callFromServerNode for account placement.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.account.AbstractServerService;

/**
 * The {@link ClusterService} of this server, answered from the
 * {@link ServerBalancer} of the {@link ServerContext}.
 */
public class ClusterServiceImpl extends AbstractServerService implements ClusterService {

    public ClusterServiceImpl(Controller controller) {
        super(controller);
    }

    /** @return true if more than one server shares the database. */
    @Override
    public boolean isCluster() {
        ServerBalancer balancer = ServerContext.getInstance(getController()).getClusterManager();
        // A single server, or no balancer at all, is not a cluster; for example, a list of one
        // server gives false.
        return balancer != null && balancer.getServers().size() > 1;
    }

    public boolean isClusterAllowed() {
        return true;
    }

    @Override
    public ServerInfo getServerInfo() {
        return ServerContext.getInstance(getController()).getLocalServerInfo();
    }

    public boolean getServerInfoAllowed() {
        return true;
    }

    /**
     * Places new accounts on the alive server with the fewest accounts. The
     * server has no regions; the region code is not used.
     */
    @Override
    public ServerInfo getNodeForNewAccounts(String regionCode) {
        ServerBalancer balancer = ServerContext.getInstance(getController()).getClusterManager();
        // Without a balancer every new account stays on this server.
        if (balancer == null) {
            return getServerInfo();
        }
        ServerInfo chosen = ServerBalancer.AssignmentStrategy.FEWEST_ACCOUNTS.select(balancer);
        // If the strategy picks no server, this server takes the account.
        return chosen != null ? chosen : getServerInfo();
    }

    /** Only the servers of the cluster ask where to place accounts. */
    public boolean getNodeForNewAccountsAllowed(String regionCode) {
        return callFromServerNode();
    }
}
