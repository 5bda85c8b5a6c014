/*
 * Lets a group admin remove another account from a group. The target is looked up by accountID or
 * accountName and must pass a chain of checks in fixed order, each of which ends the request:
 * unknown account 404, federated account 403, not a member 409, the caller itself 403, the group's
 * only admin 403. A target that passes loses its group membership and any admin permission for the
 * group, and only the target account is stored.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Removes an account from a group
 */
public class RemoveAccountAction extends AbstractGroupAPIAction {

    public RemoveAccountAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastGroupAdmin(request);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter("id"));
            return;
        }
        String accountId = request.getParameter("accountID");
        String accountUsername = request.getParameter("accountName");
        AccountStore accountStore = getDAOProvider().getAccountDAO();
        // Members are loaded before the target is resolved, and this collection is used only for
        // the membership check below.
        Collection<Account> accounts = accountStore.findByGroup(group);
        logAPI("GroupAPI#removeAccount - called by [Account : %s @ %s] Group : %s", account.getDisplayName(), request.getRemoteAddr(), group);

        GroupAdminPermission permission = new GroupAdminPermission(group);

        // Both parameters are passed as read; how they are combined is decided by
        // getAccountByOidOrUsername.
        Account accountCand = getAccountByOidOrUsername(accountId, accountUsername);
        if (null == accountCand) {
            logAPI("An account oid was not recognized " + accountId);
            sendMessageWithStatus(request, response, StatusCode.NOT_FOUND.getCode(), "api.account_not_found");
            return;
        }
        if (accountCand.isFederatedAccount()) {
            logAPI("Account %s is federated. Not allowed to be added to group %s.", accountCand.getOID(), group.getOID());
            sendMessageWithStatus(
                    request,
                    response,
                    StatusCode.FORBIDDEN.getCode(),
                    "groupsapi.federated_account.add.forbidden");
            return;
        }
        // Membership is tested with contains on the loaded collection, which relies on Account
        // equality.
        if (!accounts.contains(accountCand)) {
            logAPI("Account %s is not a member of the  group %s.", accountCand.getOID(), group.getOID());
            sendMessageWithStatus(request, response, StatusCode.CONFLICT.getCode(), "api.not_allowed");
            return;
        }
        // Callers cannot remove themselves here; LeaveAction covers that case.
        if (accountCand.equals(account)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "api.permission_denied");
            return;
        }
        // Unlike in LeaveAction, the only-admin check is made for the target, not for the caller.
        boolean onlyGroupAdmin = isTheOnlyGroupAdmin(group, accountCand, accountStore);
        if (onlyGroupAdmin) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "api.permission_denied");
            return;
        }
        accountCand.removeGroup(group);
        // The prebuilt permission object is used for the check, and a newly built
        // GroupAdminPermission for the same group is passed to revoke.
        if (accountCand.hasPermission(permission)) {
            accountCand.revoke(new GroupAdminPermission(group));
        }
        accountStore.store(accountCand);
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_updated");
    }

}
