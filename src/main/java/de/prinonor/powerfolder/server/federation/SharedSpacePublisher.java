/*
 * Sends federation messages through AccountMerger.post to the services that host federated
 * accounts, always as a task on the controller's IO provider so the caller never waits on the
 * network. notifyPermission sends one "permission" message for a single account and folder, and
 * notifyFederation sends one "folders" message per federated account. Accounts hosted here, or
 * without a server, are filtered out before any background task starts. A failed post is only
 * logged and never retried.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tells the services of the federation about changed access to folders shared with their
 * accounts (federated accounts here, hosted by another service).
 */
public class SharedSpacePublisher extends PFComponent {

    public SharedSpacePublisher(Controller controller) {
        super(controller);
    }

    /**
     * Tells the service of a federated account its new access to the folder, in the background.
     * Accounts hosted here need no message.
     *
     * @param mode
     *            the access mode name (READ, ..., OWNER, NO_ACCESS) or "DELETE" if the folder
     *            was deleted
     */
    public void notifyPermission(Account account, FolderInfo folder, String mode) {
        // The null checks run on the caller's thread, so bad input fails at once instead of inside
        // the background task.
        Reject.ifNull(account, "Account");
        Reject.ifNull(folder, "Folder");
        ServerInfo service = account.getServer();
        if (!account.isFederatedAccount() || service == null) {
            return;
        }
        // The lambda captures service, account, folder and mode, and mode is sent unchanged as the
        // "permission" parameter.
        getController().getIOProvider().startIO(() -> {
            try {
                AccountMerger.post(getController(), service, "permission",
                    "username", account.getUsername(), "folderID", folder.getId(),
                    "folderName", folder.getName(), "permission", mode);
            } catch (IOException e) {
                logWarning("Unable to tell " + service + " about " + mode + " of "
                    + account.getUsername() + " on " + folder + ". " + e);
            }
        });
    }

    /**
     * Asks the services of these federated accounts to reload their folder lists, in the
     * background.
     */
    public void notifyFederation(Collection<Account> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // Filtering into a new list first means the background task iterates this list, not the
        // caller's collection, and no task is started when no account qualifies.
        List<Account> federated = new ArrayList<>();
        for (Account account : accounts) {
            if (account.isFederatedAccount() && account.getServer() != null) {
                federated.add(account);
            }
        }
        if (federated.isEmpty()) {
            return;
        }
        getController().getIOProvider().startIO(() -> {
            for (Account account : federated) {
                // Each account gets its own try, so one unreachable service doesn't stop the
                // messages to the others.
                try {
                    AccountMerger.post(getController(), account.getServer(), "folders",
                        "username", account.getUsername());
                } catch (IOException e) {
                    logWarning("Unable to notify " + account.getServer() + " about "
                        + account.getUsername() + ". " + e);
                }
            }
        });
    }
}
