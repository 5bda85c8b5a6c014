/*
 * Serves the accounts API, which here consists only of the verify action reached by GET. It also
 * turns an account into the JSON object that other APIs reuse when they list accounts.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.account.VerifyAction;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts API. Its JSON form of an account is shared by the other APIs that list accounts
 * (e.g. the members of a group).
 */
@SuppressWarnings("serial")
public class AccountsAPIServlet extends AbstractAPIServlet {

    public AccountsAPIServlet(Controller controller) {
        super(controller);
        addAction(new VerifyAction(controller));
    }

    /**
     * The link of the verify mails (action=verify) is opened by a GET.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }

    /**
     * @param account
     * @return the account as JSON: ID, username, displayName, firstname, surname, emails,
     *         organizationID, language, lastLogin (ms, only if the account logged in).
     */
    public static JSONObject accountToJSON(Account account) {
        JSONObject json = new JSONObject();
        // With org.json, putting a null value removes the key. So unset fields such as displayName
        // or language are left out rather than sent as null.
        json.put("ID", account.getOID());
        json.put("username", account.getUsername());
        json.put("displayName", account.getDisplayName());
        json.put("firstname", account.getFirstname());
        json.put("surname", account.getSurname());
        List<String> emails = account.getEmails();
        // Null emails become an empty array, so clients always receive a list.
        json.put("emails", emails != null ? new JSONArray(emails) : new JSONArray());
        json.put("organizationID", account.getOrganizationOID());
        json.put("language", account.getLanguage());
        if (account.getLastLoginDate() != null) {
            // The value is in milliseconds since the epoch. An account that never logged in has no
            // lastLogin key at all.
            json.put("lastLogin", account.getLastLoginDate().getTime());
        }
        return json;
    }
}
