/*
 * Each run reads the cluster secret and walks the balancer's server list. For servers already
 * reached through an outgoing HTTP tunnel it triggers an exchange. For the others that are marked
 * for immediate connect, it starts a connect on the IO provider. The connecting set, shared
 * between run and the background connect tasks, keeps at most one connect per node in flight.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.HttpTunnelConnection;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects this server to the other servers of the cluster that the
 * {@link ServerBalancer} asks to connect to
 * ({@link Member#markForImmediateConnect()}): through their {@code /rpc}
 * entry at the web URL stored in their {@link ServerInfo}, with the shared
 * {@link ConfigurationServerEntry#CLUSTER_SECRET}. Without the secret no
 * connection is made. Over the connections it opened it exchanges at each run,
 * so the messages the other server holds for this one arrive.
 */
class ClusterConnector extends PFComponent implements Runnable {

    private final ServerBalancer balancer;
    /**
     * Holds the node ids with a connect in progress; it is concurrent because run adds ids and IO
     * threads remove them.
     */
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();

    ClusterConnector(Controller controller, ServerBalancer balancer) {
        super(controller);
        this.balancer = balancer;
    }

    @Override
    public void run() {
        String secret = ConfigurationServerEntry.CLUSTER_SECRET.getValue(getController());
        if (StringUtils.isBlank(secret)) {
            return;
        }
        for (ServerInfo serverInfo : balancer.getServers()) {
            // Federated services, servers without a node and servers without a web URL cannot be
            // reached at /rpc and are skipped.
            if (serverInfo.isFederatedService() || serverInfo.getNode() == null
                || StringUtils.isBlank(serverInfo.getWebUrl()))
            {
                continue;
            }
            Member node = serverInfo.getNode().getNode(getController(), true);
            // Only outgoing HttpTunnelConnection peers are pumped here; nodes connected in other
            // ways fall through to the checks below and are skipped there.
            if (node.isConnected() && node.getPeer() instanceof HttpTunnelConnection) {
                // An empty exchange brings what the server holds for this one; a failed one
                // closes the connection.
                node.getPeer().sendMessagesAsynchron();
                continue;
            }
            // The add to connecting comes last, so an id is registered only when every other check
            // has passed; an id that is already present means a connect is running, and the node
            // is skipped.
            if (node.isMySelf() || node.isConnected() || !node.isMarkedForImmediateConnect()
                || !connecting.add(node.getId()))
            {
                continue;
            }
            // Connecting runs off this thread, so one slow server does not hold up the rest of the
            // loop.
            getController().getIOProvider().startIO(() -> connect(node, serverInfo, secret));
        }
    }

    private void connect(Member node, ServerInfo serverInfo, String secret) {
        try {
            // The trailing slash is removed before /rpc is appended to avoid a double slash; a
            // malformed URL makes URI.create throw IllegalArgumentException, which is caught
            // below.
            URI rpcUri = URI.create(Util.removeLastSlashFromURI(serverInfo.getWebUrl())
                + RpcServlet.PATH);
            new HttpTunnelConnection(getController(), node, rpcUri, secret).connect();
            logInfo("Connected to cluster server " + serverInfo.getName() + " at " + rpcUri);
        } catch (IOException | IllegalArgumentException e) {
            logFine("Unable to connect to cluster server " + serverInfo.getName() + ": " + e);
        } finally {
            // Removing the id in finally, after success or failure, lets a later run try again;
            // after a success the node is connected, and the earlier checks skip it.
            connecting.remove(node.getId());
        }
    }
}
