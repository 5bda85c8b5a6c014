/*
 * Pushes the folder memberships of an account to each of its fully connected devices. needsAction
 * holds whenever such a device exists, so apply calls synchronizeFolderMemberships on every check
 * in that state, not only once. isApplicable is always false because nothing is marked that would
 * need lifting.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mandatory sync (server setting): the devices of the account that are connected are made
 * members of all folders of the account.
 */
public class SyncMandatoryCheck extends AccountChecker {

    public SyncMandatoryCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        return !connectedDevices(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        for (Member device : connectedDevices(acc)) {
            device.synchronizeFolderMemberships();
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    /**
     * The list is empty when there is no server security manager. Null entries, this node itself
     * and devices that are not completely connected are skipped. apply recomputes the list, so a
     * device that connects between the two calls is included.
     */
    private List<Member> connectedDevices(Account acc) {
        List<Member> connected = new ArrayList<>();
        ServerSecurityManager securityManager = ServerSecurityManager
            .ofController(getController());
        if (securityManager == null) {
            return connected;
        }
        Collection<Member> devices = securityManager.getMembersOfAccount(acc);
        for (Member device : devices) {
            if (device != null && !device.isMySelf() && device.isCompletelyConnected()) {
                connected.add(device);
            }
        }
        return connected;
    }
}
