/*
 * Assigns a server to an account that has none. needsAction is true while the account's server is
 * null, and apply asks the ClusterService for the node chosen for new accounts, then stores it on
 * the account.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

/**
 * Dynamic mounting (folders mounted where their account is served): an account hosted by no
 * server is given the server the cluster picks for new accounts.
 */
public class DynamicMountCheck extends AccountChecker {

    public DynamicMountCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        // Once a server is set the rule never acts again, even if that server changes.
        return acc.getServer() == null;
    }

    @Override
    protected void apply(Account acc) {
        ClusterService clusterService = RemoteServiceRegistry.getService(getController(),
            ClusterService.class);
        // null is passed as the argument to getNodeForNewAccounts.
        ServerInfo server = clusterService.getNodeForNewAccounts(null);
        if (server == null) {
            logWarning(acc + ": No server to host the account");
            // Nothing is stored, so the server stays null and the next check tries again.
            return;
        }
        acc.setServer(server);
        storeAccount(acc);
        logInfo(acc + ": Now hosted on " + server);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        // A server that was assigned is never taken away, so cleanUp is never reached.
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }
}
