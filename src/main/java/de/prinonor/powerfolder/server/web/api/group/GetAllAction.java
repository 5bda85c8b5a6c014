/*
 * Returns a page of groups for the logged-in account as JSON. execute builds a GroupFilterModel in
 * three stages: a scope from the caller's role, flags from tokens in the query parameter, and then
 * the parentGroupId and childGroupId parameters. Global admins with no subgroup, nofolders, parent
 * or child filter are paged in the database through a count plus an offset. Every other request
 * loads all matching groups, trims the list in memory and pages it with Paginator. Both paths end
 * in sendGroups, which converts only the groups of the current page.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.servlet.Paginator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.GroupJSONConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the groups visible to the logged in account, optionally filtered
 * by the query parameter.
 */
public class GetAllAction extends AbstractGroupAPIAction {

    public GetAllAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        GroupFilterModel model = GroupFilterModel.all(-1);

        // Three scopes follow: accounts that are neither organization admins nor global admins see
        // only groups they belong to, organization admins without AdminPermission are limited to
        // their own and their administered organizations, and global admins get no scope
        // restriction.
        boolean isRestrictedAdmin = !account.isAdminOfAnyOrganization() && !account.hasPermission(AdminPermission.INSTANCE);
        if (isRestrictedAdmin) {
            List groupIds = new ArrayList<>();
            for (Group group : account.getGroups()) {
                groupIds.add(group.getOID());
            }
            model.setGroupOIDs(groupIds);
        } else if (!account.hasPermission(AdminPermission.INSTANCE)) { // Organization admin: only show the organization the account belongs to + administered orgs
            // account org ID at least
            if (account.isMemberOfOrganization()) {
                model.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            // administered also
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    model.addAdminOfOrganizationOIDs(((OrganizationAdminPermission) permission).getOrganizationOID());
                }
                if (model.getAdminOfOrganizationOIDs() == null) {
                    model.addAdminOfOrganizationOIDs("");
                }
            }
        }
        // Recognized tokens are removed with String.replace, which removes every occurrence, and
        // trimmed at the ends only; for example "sales nomembers:true" sets withoutMembers and
        // leaves "sales", while "a nomembers:true b" leaves "a  b" with two spaces as the name
        // query.
        String query = request.getParameter("query");
        boolean onlySubgroups = false;
        if (StringUtils.isNotBlank(query)) {
            if (query.contains("nomembers:true")) {
                query = query.replace("nomembers:true", "").trim();
                model.setWithoutMembers(true);
            }
            if (query.contains("hassubgroups:true")) {
                query = query.replace("hassubgroups:true", "").trim();
                model.setHasSubgroups(true);
            }
            if (query.contains("nofolders:true")) {
                query = query.replace("nofolders:true", "").trim();
                model.setWithoutFolders(true);
            }
            if (query.contains("toplevel:true")) {
                query = query.replace("toplevel:true", "").trim();
                model.setTopLevel(true);
            }
            if (query.contains("issubgroup:true")) {
                query = query.replace("issubgroup:true", "").trim();
                // issubgroup sets no model flag; it is applied after loading by removing the
                // top-level groups.
                onlySubgroups = true;
            }
            if (StringUtils.isNotBlank(query)) {
                model.setQueryname(query);
                // Whatever text remains becomes the name query; with a configured minimum of 3,
                // the query "ab" still filters by name but sets searchFolders to false.
                int minSearchLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
                if (minSearchLength > 0 && query.trim().length() < minSearchLength) {
                    model.setSearchFolders(false);
                }
            }
        }
        String parentGroupId = request.getParameter("parentGroupId");
        String childGroupId = request.getParameter("childGroupId");

        // Database-side paging is chosen only for global admins whose request has no issubgroup or
        // nofolders token and no parent or child group ID; the nomembers, hassubgroups and
        // toplevel flags and a name query still allow this path.
        boolean returnAllGroups = !onlySubgroups
                && !model.isWithoutFolders()
                && StringUtils.isBlank(parentGroupId)
                && StringUtils.isBlank(childGroupId)
                && account.hasPermission(AdminPermission.INSTANCE);
        GroupDAO groupDAO = getDAOProvider().getGroupDAO();
        if (returnAllGroups) {
            int pageSize = parsePositive(request.getParameter("size"), 50);
            int requestedPage = parsePositive(request.getParameter("page"), 1);
            int totalCount = groupDAO.countGroups(model);
            // Page numbers are clamped: with totalCount 120 and pageSize 50, totalPages is 3 and a
            // request for page 5 is served as page 3 from offset 100; with no matches totalPages
            // is 0, so page 1 from offset 0 is used.
            int totalPages = (totalCount + pageSize - 1) / pageSize;
            int page = Math.min(requestedPage, Math.max(1, totalPages));
            model.setFirstResult((page - 1) * pageSize);
            model.setMaxResults(pageSize);
            Paginator<Group> pageable = new Paginator<>(new ArrayList<>(groupDAO.getGroups(model)), totalCount, page, pageSize);
            sendGroups(request, response, account, pageable);
            return;
        }
        Collection<Group> groups = groupDAO.getGroups(model);
        List<Group> groupList = new ArrayList<>(groups);
        if (onlySubgroups) {
            GroupFilterModel topLevelModel = GroupFilterModel.all(-1);
            topLevelModel.setTopLevel(true);
            Collection<Group> topLevelGroups = getDAOProvider().getGroupDAO().getGroups(topLevelModel);
            // Top-level groups are loaded with a fresh, unscoped model and removed by OID, so only
            // the non-top-level groups of the scoped result remain.
            Set topLevelOids = topLevelGroups.stream().map(Group::getOID).collect(Collectors.toSet());
            groupList.removeIf(group -> topLevelOids.contains(group.getOID()));
        }
        // When no scope or filter narrowed the result, the caller's own groups that are missing
        // from the list are inserted at index 0, so each one lands in front of the ones inserted
        // before it.
        boolean hasGlobalFilter = isRestrictedAdmin
                || StringUtils.isNotBlank(query)
                || model.isWithoutMembers()
                || model.isHasSubgroups()
                || model.isWithoutFolders()
                || model.isTopLevel()
                || onlySubgroups;
        if (!hasGlobalFilter) {
            for (Group group : account.getGroups()) {
                if (!groupList.contains(group)) {
                    groupList.add(0, group);
                }
            }
        }
        // Both nested-group filters run only when nested groups are enabled, and an unknown group
        // ID leaves the list unchanged.
        if (StringUtils.isNotBlank(parentGroupId) && isNestedGroupsEnabled()) {
            Group group = getDAOProvider().getGroupDAO().findByID(parentGroupId);
            if (group != null) {
                // Here the parent group's wouldCreateCycle is asked about each candidate; the
                // child filter below instead asks each candidate about the child group.
                groupList.removeIf(group::wouldCreateCycle);
            }
        }
        if (StringUtils.isNotBlank(childGroupId) && isNestedGroupsEnabled()) {
            Group group = getDAOProvider().getGroupDAO().findByID(childGroupId);
            if (group != null) {
                groupList.removeIf(group1 -> group1.wouldCreateCycle(group));
            }
        }
        Paginator<Group> pageable = new Paginator<>(groupList);
        // In-memory paging reads the raw page and size parameters, so their parsing is up to
        // Paginator, not parsePositive.
        pageable.updateFromParams(request.getParameter("page"), request.getParameter("size"));
        sendGroups(request, response, account, pageable);
    }

    private void sendGroups(HttpServletRequest request, HttpServletResponse response, Account account,
                            Paginator<Group> pageable) throws IOException, JSONException {
        GroupJSONConverter groupJsonConverter = new GroupJSONConverter(getController());
        JSONArray messages = new JSONArray();
        List<Group> pageItems = pageable.getPageItems();
        for (Group group : pageItems) {
            JSONObject jsonGroup = groupJsonConverter.convert(group, account);
            messages.put(jsonGroup);
        }
        sendResultSetWithPageable(request, response, messages, pageable);
    }

    /**
     * Falls back to defaultValue for null, non-numeric, zero or negative input; for example "0" or
     * "abc" with default 50 gives 50, while "20" gives 20.
     */
    private static int parsePositive(String value, int defaultValue) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
