/*
 * Shared group lookups and permission checks for the group API actions. findGroup resolves the
 * "id" parameter and applies the rule for who may see a group. isGroupMember, isAtLeastGroupAdmin
 * and hasGroupMembersReadPermission build on findGroup with the logged-in account from WebAuth, so
 * a group the account cannot see always means no membership and no admin rights. The remaining
 * helpers look up accounts, organization creators and folders through the DAO provider.
 * resolveFolderInfo answers the request itself when the lookup fails.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the actions of the groups API. The group is named by the request parameter "id", a
 * folder by "folderID".
 */
@SuppressWarnings("serial")
public abstract class AbstractGroupAPIAction extends AbstractAPIAction {

    protected static final String GROUP_ID_PARAM = "id";
    protected static final String FOLDER_ID_PARAM = "folderID";

    protected AbstractGroupAPIAction(Controller controller) {
        super(controller);
    }

    /**
     * @return the groups.
     */
    protected final GroupDAO getGroupDAO() {
        return getDAOProvider().getGroupDAO();
    }

    /**
     * @return true if nested groups (groups in groups) are enabled (NESTED_GROUPS_ENABLED).
     */
    protected final boolean isNestedGroupsEnabled() {
        return Boolean.TRUE.equals(
            ConfigurationServerEntry.NESTED_GROUPS_ENABLED.getValueBoolean(getController()));
    }

    /**
     * @param request
     * @param account
     *            the logged-in account
     * @return the group of the parameter "id" if the account may see it (server admin, member,
     *         group admin, admin of the group's organization, or member of that
     *         organization); null otherwise or if there is no such group.
     */
    protected final Group findGroup(HttpServletRequest request, Account account) {
        String id = request.getParameter(GROUP_ID_PARAM);
        // A missing account or a blank id ends the lookup without asking the DAO. The id is
        // trimmed, so " 42 " finds group "42".
        if (account == null || StringUtils.isBlank(id)) {
            return null;
        }
        Group group = getGroupDAO().findByID(id.trim());
        if (group == null) {
            return null;
        }
        // Server admins, members and group admins see the group regardless of its organization.
        if (account.hasPermission(AdminPermission.INSTANCE)
            || account.getGroups().contains(group)
            || account.hasPermission(new GroupAdminPermission(group)))
        {
            return group;
        }
        // Otherwise visibility depends on the group's organization. A group without an
        // organization OID is visible only through the checks above.
        String orgOID = group.getOrganizationOID();
        if (StringUtils.isNotBlank(orgOID)
            && (account.hasPermission(new OrganizationAdminPermission(orgOID))
                || orgOID.equals(account.getOrganizationOID())))
        {
            return group;
        }
        return null;
    }

    /**
     * @return true if the logged-in account is a member of the request's group.
     */
    protected final boolean isGroupMember(HttpServletRequest request) {
        Account account = WebAuth.getAccount();
        Group group = findGroup(request, account);
        // findGroup returns null for a null account, so the account is non-null whenever the group
        // is. Seeing the group only through its organization does not count as membership.
        return group != null && account.getGroups().contains(group);
    }

    /**
     * @return true if the logged-in account administers the request's group: as server admin,
     *         group admin or admin of the group's organization.
     */
    protected final boolean isAtLeastGroupAdmin(HttpServletRequest request) {
        Account account = WebAuth.getAccount();
        Group group = findGroup(request, account);
        if (group == null) {
            return false;
        }
        // Plain members and organization members are not admins here, even though findGroup lets
        // them see the group.
        if (account.hasPermission(AdminPermission.INSTANCE)
            || account.hasPermission(new GroupAdminPermission(group)))
        {
            return true;
        }
        String orgOID = group.getOrganizationOID();
        return StringUtils.isNotBlank(orgOID)
            && account.hasPermission(new OrganizationAdminPermission(orgOID));
    }

    /**
     * @return true if the logged-in account may list the members of the request's group.
     */
    protected final boolean hasGroupMembersReadPermission(HttpServletRequest request) {
        // Each check calls findGroup on its own, so the group can be looked up twice for one
        // request.
        return isGroupMember(request) || isAtLeastGroupAdmin(request);
    }

    /**
     * @return true if the account is an admin of the group and no other account is.
     */
    protected final boolean isTheOnlyGroupAdmin(Group group, Account account,
        AccountStore accountStore)
    {
        if (group == null || account == null
            || !account.hasPermission(new GroupAdminPermission(group)))
        {
            return false;
        }
        // Any admin other than this account makes the result false. An empty collection yields
        // true, because the account's own admin permission was already checked above.
        Collection<Account> admins = accountStore.findGroupAdmins(group);
        for (Account admin : admins) {
            if (!admin.equals(account)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if a reseller (an organization creator who is not a server admin)
     *         administers the organization.
     */
    protected final boolean hasReseller(Organization organization) {
        for (Account creator : getDAOProvider().getAccountDAO()
            .findOrganizationCreators(organization))
        {
            // One creator without server admin rights is enough to return true. An organization
            // with no creators, or only admin creators, has no reseller.
            if (!creator.hasPermission(AdminPermission.INSTANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param oid
     *            the account's OID, may be blank
     * @param username
     *            used if the OID is blank
     * @return the account or null.
     */
    protected final Account getAccountByOidOrUsername(String oid, String username) {
        // A non-blank OID always wins: an unknown OID returns null without falling back to the
        // username.
        if (StringUtils.isNotBlank(oid)) {
            return getDAOProvider().getAccountDAO().findByOID(oid.trim());
        }
        if (StringUtils.isNotBlank(username)) {
            return getDAOProvider().getAccountDAO().findByUsername(username.trim());
        }
        return null;
    }

    /**
     * @return the folder of the parameter "folderID", or null after answering 400 (missing) or
     *         404 (unknown).
     */
    protected final FolderInfo resolveFolderInfo(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String folderID = request.getParameter(FOLDER_ID_PARAM);
        if (StringUtils.isBlank(folderID)) {
            missingParameters(request, response, FOLDER_ID_PARAM);
            return null;
        }
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID.trim());
        if (folderInfo == null) {
            // The 404 has already been sent when null is returned. Callers only need to check for
            // null and must not write another response.
            notFound(request, response, "Folder not found with id=" + folderID);
        }
        return folderInfo;
    }

    /**
     * @return true if the account has admin rights on the folder.
     */
    protected final boolean isFolderAdmin(Account account, FolderInfo folderInfo) {
        // A null account or folder gives false without asking for a permission.
        return account != null && folderInfo != null && account.hasAdminPermission(folderInfo);
    }
}
