/*
 * Lists the accounts that belong to one group as a JSON result set. execute first runs
 * checkPermissions, then resolves the group from the request for the calling account and answers
 * not-found if that fails. Otherwise it converts each member with the shared account JSON
 * converter and adds two role flags to each entry.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.web.api.AccountsAPIServlet;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns all accounts of a group
 */
public class GetAccountsAction extends AbstractGroupAPIAction {

    public GetAccountsAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersReadPermission(request);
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
        logAPI("GroupAPI#getAccounts - called by [Account : %s @ %s], Group : %s", account.getDisplayName(), request.getRemoteAddr(), group);
        try {
            JSONArray accountsJSON = new JSONArray();
            Collection<Account> accounts = getDAOProvider().getAccountDAO().findByGroup(group);
            for (Account acc : accounts) {
                JSONObject accountJson = AccountsAPIServlet.accountToJSON(acc);
                // isGroupAdmin is checked against this group only, while isOrgAdmin is true if the
                // account administers any organization, not necessarily the group's.
                accountJson.put("isGroupAdmin", acc.hasPermission(new GroupAdminPermission(group)));
                accountJson.put("isOrgAdmin", acc.isAdminOfAnyOrganization());
                accountsJSON.put(accountJson);
            }
            sendResultSet(request, response, accountsJSON);
        } catch (JSONException e) {
            logAPI("Couldn't get accounts for group %s", group);
            sendMessageWithStatus(request, response, StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
        }
    }

}
