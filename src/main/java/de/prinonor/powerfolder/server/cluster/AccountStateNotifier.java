/*
 * Propagates account changes to the nodes of those accounts and to the cluster server holding each
 * account. Both the AccountListener update callback and the explicit accountStateChanged call feed
 * the same loop, while login changes and removals are ignored. Without a ServerSecurityManager
 * nothing is sent.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;

import java.util.Arrays;
import java.util.Collection;

public class AccountStateNotifier extends PFComponent implements
        AccountListener {

    public AccountStateNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    /**
     * Each account update triggers a full notification for that single account.
     */
    @Override
    public void updated(Account account) {
        // Notify server about changed account
        notifyAccountsChanged(Arrays.asList(account));
    }

    /**
     * A changed last login and deletion need no notification here (creation arrives as an
     * update).
     */
    @Override
    public void loginChanged(Account account) {
    }

    @Override
    public void removed(Account account) {
    }

    /**
     * Varargs entry used by the invitation flow; an empty call does no work.
     */
    public void accountStateChanged(Account... accounts) {
        notifyAccountsChanged(Arrays.asList(accounts));
    }

    /**
     * For each account, every node is first flagged in the controller's security manager. The
     * local node then broadcasts AccountStateChanged to everyone, and a connected remote node
     * receives its own copy directly; unconnected remote nodes are only flagged.
     */
    private void notifyAccountsChanged(Collection<Account> accounts) {
        // Notify other nodes
        ServerSecurityManager securityManager = ServerSecurityManager.ofController(getController());
        if (securityManager == null) {
            return;
        }
        ProfilingEntry profilingEntry = Profiling.start();
        for (Account account : accounts) {
            Collection<Member> nodes = securityManager
                    .getMembersOfAccount(account);
            for (Member member : nodes) {
                getController().getSecurityManager()
                        .nodeAccountStateChanged(member, true);
                if (member.isMySelf()) {
                    getController()
                            .getNodeManager()
                            .broadcastMessage(
                                    new AccountStateChanged(
                                            member.getInfo(),
                                            1));
                } else if (member.isConnected()) {
                    member.sendMessagesAsynchron(new AccountStateChanged(
                            member.getInfo(),
                            2));
                }
            }

            // When the account lives on another cluster server that is completely connected, that
            // server is told through its SecurityService. A remote call failure is logged and the
            // loop continues with the next account.
            if (account.getServer() != null && account.getServer().isClusterServer()) {
                Member node = account.getServer().getNode().getNode(getController(), false);
                if (node != null && !node.isMySelf() && node.isCompletelyConnected()) {
                    SecurityService securityService = RemoteServiceRegistry.getServiceOnMember(getController(), node, SecurityService.class);
                    try {
                        securityService.notifyAccountStateChanged(account);
                    } catch (RemoteCallException e) {
                        logWarning(account.getUsername() + ": " + e.getMessage());
                    }
                }
            }
        }
        Profiling.end(profilingEntry);
    }
}
