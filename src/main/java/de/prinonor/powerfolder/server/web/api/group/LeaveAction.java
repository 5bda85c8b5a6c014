/*
 * Removes the calling account from a group and drops its admin permission for that group. Members
 * and group admins may call it, but an account that isTheOnlyGroupAdmin reports as the group's
 * only admin is refused with 403. Otherwise the account is stored with both the membership and the
 * admin permission removed.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Removes the logged in account from a group
 */
public class LeaveAction extends AbstractGroupAPIAction {

    public LeaveAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isGroupMember(request) || isAtLeastGroupAdmin(request);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        Group group = findGroup(request, account);
        AccountStore accountStore = getDAOProvider().getAccountDAO();
        // The check is made for the caller's own account, before anything is changed.
        boolean onlyGroupAdmin = isTheOnlyGroupAdmin(group, account, accountStore);
        if (onlyGroupAdmin) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "api.permission_denied");
            return;
        }
        account.removeGroup(group);
        // Admin rights are revoked together with the membership, so the former member keeps no
        // GroupAdminPermission for this group.
        if (account.hasPermission(new GroupAdminPermission(group))) {
            account.revoke(new GroupAdminPermission(group));
        }
        // Only the account is stored; the group itself is not written here.
        accountStore.store(account);
        logAPI("GroupAPI#LeaveGroupe - called by [Account: %s @ %s ], Group : %s", account.getDisplayName(), request.getRemoteAddr(), group);
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_deleted");
    }

}
