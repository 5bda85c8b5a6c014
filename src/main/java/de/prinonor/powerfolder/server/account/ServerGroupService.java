/*
 * Deletes a group for an admin or one of the group's admins. It takes the group off every member
 * account, deletes the stored group and then tries to delete its avatar. Remote callers are always
 * let through by deleteGroupAllowed, so deleteGroup does its own rights check.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

/**
 * Server service for groups.
 */
public class ServerGroupService extends AbstractServerService implements GroupService {

    public ServerGroupService(Controller controller) {
        super(controller);
    }

    /**
     * Deletes the group: takes it from its member accounts, deletes it and its avatar. Allowed for
     * admins and the group's admins.
     */
    @Override
    public void deleteGroup(Group group) {
        Reject.ifNull(group, "Group");
        // Both checks use the logged-in account, not anything sent with the group.
        Account actor = requiresLogin();
        // Either global admin rights or admin rights on this very group are enough.
        if (!actor.hasPermission(AdminPermission.INSTANCE)
            && !actor.hasPermission(new GroupAdminPermission(group)))
        {
            throw new SecurityException(actor.getUsername() + ": Not allowed to delete group "
                + group.getName());
        }
        // The group is looked up by OID; the passed object only supplies the id.
        Group stored = getDAOProvider().getGroupDAO().findByID(group.getOID());
        if (stored == null) {
            // A group that is already gone is a silent no-op, so repeated deletes don't fail.
            return;
        }
        for (Account member : getDAOProvider().getAccountDAO().findByGroup(stored)) {
            // Only accounts whose group list actually changed are stored again.
            if (member.removeGroup(stored)) {
                getDAOProvider().getAccountDAO().store(member);
            }
        }
        // Accounts are detached first so none keeps pointing at the deleted group.
        getDAOProvider().getGroupDAO().delete(stored);
        try {
            ImageManager.getInstance(getController()).deleteAvatar(stored.getOID());
        } catch (IOException e) {
            logWarning(stored.getName() + ": Unable to delete group avatar. " + e);
        }
        logInfo(actor.getUsername() + ": Deleted group " + stored.getName() + " ("
            + stored.getOID() + ")");
    }

    /** Remote calls are let through: {@link #deleteGroup(Group)} checks the caller's rights. */
    public boolean deleteGroupAllowed(Group group) {
        return true;
    }
}
