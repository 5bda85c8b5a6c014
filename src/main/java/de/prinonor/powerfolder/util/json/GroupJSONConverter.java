/*
 * Builds a JSONObject for one group from its own fields, two DAO counts and its parent links, then
 * adds two flags judged for the asking account. The DAO provider is fetched on each call from the
 * controller given at construction, so every conversion runs the member and child-group counts
 * anew. With a null account both flags are false, so callers without an account can use the same
 * method.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a group as JSON for the web API, in the style of the account and organization JSON:
 * "ID", "name", "notes", "organizationID", "ldapDN", "members" (number of member accounts),
 * "subgroups" (number of child groups), "folders" (number of folders with a permission),
 * "parents" (ids of the parent groups), and for the asking account "isMember" and
 * "isGroupAdmin".
 */
public class GroupJSONConverter {

    private final Controller controller;

    public GroupJSONConverter(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
    }

    /**
     * @param group
     *            the group to write
     * @param account
     *            the account that asks, may be null
     * @return the JSON of the group
     */
    public JSONObject convert(Group group, Account account) {
        Reject.ifNull(group, "Group is null");
        DAOProvider daos = DAOProvider.getInstance(controller);
        JSONObject json = new JSONObject();
        json.put("ID", group.getOID());
        json.put("name", group.getName());
        // org.json removes a key when put is given a null value, so a group without notes or DN
        // has no such key rather than a JSON null.
        json.put("notes", group.getNotes());
        json.put("organizationID", group.getOrganizationOID());
        json.put("ldapDN", group.getLdapDN());
        json.put("members", daos.getAccountDAO().countGroupMembers(group));
        json.put("subgroups", daos.getGroupDAO().countChildrenOf(group));
        // Unlike the two counts above, this number comes from the group's own folder collection,
        // not from a DAO query.
        json.put("folders", group.getFolders().size());
        JSONArray parents = new JSONArray();
        for (Group parent : group.getParents()) {
            parents.put(parent.getOID());
        }
        json.put("parents", parents);
        json.put("isMember", account != null && account.getGroups().contains(group));
        // An account with the global admin permission counts as admin of every group; any other
        // account needs the group-admin permission for this very group.
        json.put("isGroupAdmin", account != null
            && (account.hasPermission(AdminPermission.INSTANCE)
                || account.hasPermission(new GroupAdminPermission(group))));
        return json;
    }
}
