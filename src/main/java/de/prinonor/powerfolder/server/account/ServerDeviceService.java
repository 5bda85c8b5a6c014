/*
 * Removes an account's device, and for iOS also its companion ids, from the stored account. The
 * caller must be logged in and be the account or have access to it. Each removed id then loses its
 * login session and, if connected, is shut down. withCompanions derives the companion ids by
 * stripping a known iOS suffix from the device id and appending each suffix in turn.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.Reject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server service for the devices of accounts.
 */
public class ServerDeviceService extends AbstractServerService implements DeviceService {

    /**
     * Order matters: withCompanions strips these suffixes in this order, at most once each, before
     * appending each one to the base id.
     */
    private static final String[] IOS_SUFFIXES = {MemberInfo.IOS_HOST_APP_SUFFIX,
        MemberInfo.IOS_SHELL_EXTENSION_SUFFIX, MemberInfo.IOS_FILE_PROVIDER_SUFFIX};

    public ServerDeviceService(Controller controller) {
        super(controller);
    }

    /**
     * Removes the device from the account, with its companions (the host app, shell extension
     * and file provider ids of an iOS device), deletes their login sessions and disconnects them.
     * Allowed for the account itself and for whoever may manage the account.
     */
    @Override
    public void deleteDeviceWithCompanions(Member device, Account account) {
        Reject.ifNull(device, "Device");
        Reject.ifNull(account, "Account");
        // requiresLogin yields the logged-in account; checks below compare it with the target
        // account.
        Account actor = requiresLogin();
        if (!actor.equals(account)
            && !AccountServiceImpl.hasAccountAccess(getController(), actor, account))
        {
            throw new SecurityException(actor.getUsername()
                + ": Not allowed to remove devices of " + account.getUsername());
        }
        // The stored copy is changed and saved, not the account object the caller passed.
        Account stored = getDAOProvider().getAccountDAO().findByOID(account.getOID());
        Reject.ifNull(stored, "Account not found");

        boolean changed = false;
        // For a non-iOS device this is just the device itself.
        List<MemberInfo> nodes = withCompanions(device.getInfo());
        for (MemberInfo node : nodes) {
            // Accumulated with |= so that removing any one of the ids counts as a change.
            changed |= stored.removeDevice(node);
        }
        // None of the ids was on the account, so nothing is stored or disconnected.
        if (!changed) {
            throw new SecurityException(actor.getUsername() + ": Device " + device.getInfo()
                + " does not belong to " + stored.getUsername());
        }
        for (MemberInfo node : nodes) {
            getDAOProvider().getSessionStore().remove(node);
            // The second argument, false, is passed so that a node which is not already known is
            // not created; a null result is skipped.
            Member member = node.getNode(getController(), false);
            // This server's own node and nodes that are not connected are skipped; only live
            // foreign connections are shut down.
            if (member != null && !member.isMySelf() && member.isConnected()) {
                member.shutdown();
            }
        }
        if (changed) {
            getDAOProvider().getAccountDAO().store(stored);
        }
        logInfo(actor.getUsername() + ": Removed device " + device.getInfo() + " of "
            + stored.getUsername());
    }

    /**
     * @return the device and, for an iOS device, its companion ids.
     */
    private static List<MemberInfo> withCompanions(MemberInfo device) {
        List<MemberInfo> nodes = new ArrayList<>();
        nodes.add(device);
        if (!device.isIOS()) {
            return nodes;
        }
        // Example: an id made of X plus the host app suffix becomes the base X. The companions are
        // then X plus each of the three suffixes.
        String base = device.getId();
        for (String suffix : IOS_SUFFIXES) {
            if (base.endsWith(suffix)) {
                base = base.substring(0, base.length() - suffix.length());
            }
        }
        for (String suffix : IOS_SUFFIXES) {
            // Companions keep the device's nick and network id; only the id differs.
            MemberInfo companion = new MemberInfo(device.getNick(), base + suffix,
                device.getNetworkId());
            // The device itself usually equals one of the rebuilt ids, as MemberInfo equality
            // decides, and is then not added twice.
            if (!nodes.contains(companion)) {
                nodes.add(companion);
            }
        }
        return nodes;
    }
}
