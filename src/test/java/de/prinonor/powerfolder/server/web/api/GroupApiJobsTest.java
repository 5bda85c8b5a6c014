/*
 * Tests the groups API over HTTP against the shared test server. Each test stores its groups
 * directly through the group DAO and makes accounts through member or the server. It then logs
 * those accounts in with a Browser, checks the status codes and JSON results, and reads the DAOs
 * back to confirm the change. Groups are deleted in finally, children before parents and before
 * any organization. Accounts are not removed, and their usernames carry a per-test prefix such as
 * g2- that the getAll queries filter on.
 */
package de.prinonor.powerfolder.server.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The groups API (/api/groups, parameter "action") as the web interface calls it.
 */
class GroupApiJobsTest {

    /**
     * Every call appends the action and its parameters to this path as a query string.
     */
    private static final String API = "/api/groups";
    /**
     * The one password given to every account these tests create; each login reuses it.
     */
    private static final String PASSWORD = "Group-Secret-1";

    /**
     * The server, its controller and both DAOs are fetched once for each test instance.
     */
    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    private final GroupDAO groups = DAOProvider.getInstance(controller).getGroupDAO();
    private final AccountStore accounts = DAOProvider.getInstance(controller).getAccountDAO();

    /**
     * Creates the account, adds it to the group and, when admin is set, grants it
     * GroupAdminPermission for that group. The account is stored only after both changes, so the
     * stored account carries the membership and the grant.
     */
    private Account member(String username, Group group, boolean admin) {
        Account account = server.createAccount(username, PASSWORD);
        account.addGroup(group);
        if (admin) {
            account.grant(new GroupAdminPermission(group));
        }
        accounts.store(account);
        return account;
    }

    /**
     * Turns a list response into its names so tests can compare plain lists. Entries with a name
     * field (groups, organizations) give that field; the others give their username, so the same
     * helper serves account lists too.
     */
    private static List<String> names(HttpResponse<String> response) {
        List<String> names = new ArrayList<>();
        // A 204 carries no body to parse, so it yields an empty list; an account in no group gets
        // this from getAll.
        if (response.statusCode() == 204) {
            return names;
        }
        JSONArray result = new JSONObject(response.body()).getJSONObject("ResultSet")
            .getJSONArray("Result");
        for (int i = 0; i < result.length(); i++) {
            JSONObject o = result.getJSONObject(i);
            names.add(o.has("name") ? o.getString("name") : o.getString("username"));
        }
        return names;
    }

    /** G2: a user lists only the own groups; the admin searches all, with tokens and paging. */
    @Test
    void listAndSearchGroups() {
        // The beta group gets alpha as its parent, and both are stored in one call; the subgroup
        // queries below rely on this link.
        Group alpha = new Group("g2-alpha");
        Group beta = new Group("g2-beta");
        beta.addParent(alpha);
        groups.store(alpha, beta);
        try {
            // A member of beta alone sees only beta, though alpha also matches the query g2-; a
            // non-admin is limited to its own groups.
            Account user = member("g2-user", beta, false);
            assertEquals(List.of("g2-beta"),
                names(server.login("g2-user", PASSWORD).get(API + "?action=getAll&query=g2-")));
            // Joining alpha as well makes both groups appear for the user, so the paging check
            // below has two entries.
            user.addGroup(alpha);
            accounts.store(user);
            // Paged after filtering: the second page of one is the second group.
            Browser userBrowser = server.login("g2-user", PASSWORD);
            // Paging applies after the query filter, and page numbers start at 1. With the
            // filtered list [x, y], subList(1, 2) is [y], and page=2&size=1 must give exactly [y].
            assertEquals(names(userBrowser.get(API + "?action=getAll&query=g2-")).subList(1, 2),
                names(userBrowser.get(API + "?action=getAll&query=g2-&page=2&size=1")));

            Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
            // The admin sees every matching group; sorting removes any dependence on the order the
            // server returns.
            assertEquals(List.of("g2-alpha", "g2-beta"),
                names(admin.get(API + "?action=getAll&query=g2-")).stream().sorted().toList());
            // The token issubgroup:true, separated from the text by %20 (a space), keeps only
            // groups that have a parent, here beta.
            assertEquals(List.of("g2-beta"),
                names(admin.get(API + "?action=getAll&query=issubgroup:true%20g2-")));
            // The token hassubgroups:true keeps only groups that have a child, here alpha.
            assertEquals(List.of("g2-alpha"),
                names(admin.get(API + "?action=getAll&query=hassubgroups:true%20g2-")));
            HttpResponse<String> page = admin.get(API + "?action=getAll&query=g2-&page=2&size=1");
            assertEquals(1, names(page).size());
            // The admin's paged answer carries paging data, and the body is printed if it does
            // not.
            assertTrue(page.body().contains("Pageable"), page.body());

            // A browser that never logged in is refused with 401.
            assertEquals(401, server.browser().get(API + "?action=getAll").statusCode());
        } finally {
            groups.delete(beta);
            groups.delete(alpha);
        }
    }

    /** G3: members with their admin flags, and the group's organization for its admins. */
    @Test
    void membersAndOrganizations() {
        // The organization gets a generated id and is stored before the group refers to it by its
        // OID.
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("G3 Org");
        DAOProvider.getInstance(controller).getOrganizationDAO().store(org);
        Group group = new Group("g3-group");
        group.setOrganizationOID(org.getOID());
        groups.store(group);
        try {
            // One group admin, one plain member, and one outsider who belongs to no group.
            member("g3-admin", group, true);
            member("g3-member", group, false);
            server.createAccount("g3-outsider", PASSWORD);
            String id = "&id=" + group.getOID();

            // A plain member may list the members; the outsider is not among them, so exactly two
            // accounts come back.
            HttpResponse<String> members = server.login("g3-member", PASSWORD)
                .get(API + "?action=getAccounts" + id);
            assertEquals(200, members.statusCode(), members.body());
            JSONArray result = new JSONObject(members.body()).getJSONObject("ResultSet")
                .getJSONArray("Result");
            assertEquals(2, result.length());
            for (int i = 0; i < result.length(); i++) {
                JSONObject a = result.getJSONObject(i);
                // The isGroupAdmin flag is true for g3-admin only and false for the plain member.
                assertEquals(a.getString("username").equals("g3-admin"),
                    a.getBoolean("isGroupAdmin"));
            }
            // Members that are no group admin do not see the organizations.
            assertEquals(403, server.login("g3-member", PASSWORD)
                .get(API + "?action=getOrganizations" + id).statusCode());
            // The group admin gets the organization linked to the group, read through its name
            // field.
            assertEquals(List.of("G3 Org"), names(server.login("g3-admin", PASSWORD)
                .get(API + "?action=getOrganizations" + id)));
            // An account outside the group may not list its members.
            assertEquals(403, server.login("g3-outsider", PASSWORD)
                .get(API + "?action=getAccounts" + id).statusCode());
        } finally {
            groups.delete(group);
            DAOProvider.getInstance(controller).getOrganizationDAO().delete(org);
        }
    }

    /** G4: the folder admin grants a group access (replacing the old one) and revokes it. */
    @Test
    void grantAndRevokeFolderAccess() {
        Group group = new Group("g4-group");
        groups.store(group);
        try {
            // The owner is a plain member, not a group admin; creating the folder is what lets it
            // grant group access to that folder.
            Account owner = member("g4-owner", group, false);
            FolderInfo folder = new FolderInfo("g4-folder", IdGenerator.makeId());
            // callAs runs the folder service as the owner, so the owner creates the folder. The
            // lambda returns null because callAs expects a result.
            server.callAs(owner, () -> {
                RemoteServiceRegistry.getService(controller, FolderService.class)
                    .createFolder(folder);
                return null;
            });
            Browser browser = server.login("g4-owner", PASSWORD);
            String call = API + "?id=" + group.getOID() + "&folderID=" + folder.getId();

            // The first grant creates the permission (201). A second grant with READ answers 200
            // and replaces READ_WRITE.
            assertEquals(201, browser.get(call + "&action=grant&permission=READ_WRITE")
                .statusCode());
            assertEquals(200, browser.get(call + "&action=grant&permission=READ").statusCode());
            // The replaced mode shows both in the stored group and in the folder's permission
            // snapshot.
            assertEquals(AccessMode.READ,
                groups.findByID(group.getOID()).getPermissionFor(folder).getMode());
            assertEquals(AccessMode.READ, FolderPermissionSnapshot
                .loadForFolder(controller, folder).getGroupPermission(group));
            // OWNER cannot be granted to a group and is refused with 406.
            assertEquals(406, browser.get(call + "&action=grant&permission=OWNER").statusCode());

            // revokeAll removes the group's permission on the folder, so none is left.
            assertEquals(200, browser.get(call + "&action=revokeAll").statusCode());
            assertNull(groups.findByID(group.getOID()).getPermissionFor(folder));
        } finally {
            groups.delete(group);
        }
    }

    /** G5: a group admin removes a member, a member leaves; the last admin stays. */
    @Test
    void removeMemberAndLeave() {
        Group group = new Group("g5-group");
        groups.store(group);
        try {
            member("g5-admin", group, true);
            member("g5-member", group, false);
            member("g5-leaver", group, false);
            server.createAccount("g5-stranger", PASSWORD);
            Browser admin = server.login("g5-admin", PASSWORD);
            String call = API + "?id=" + group.getOID();

            // The admin removes a member; afterwards that account belongs to no group.
            assertEquals(200, admin.get(call + "&action=removeAccount&accountName=g5-member")
                .statusCode());
            assertTrue(accounts.findByUsername("g5-member").getGroups().isEmpty());
            // An existing account that is not a member gets 409; an unknown account name gets 404.
            assertEquals(409, admin.get(call + "&action=removeAccount&accountName=g5-stranger")
                .statusCode());
            assertEquals(404, admin.get(call + "&action=removeAccount&accountName=g5-nobody")
                .statusCode());

            // A plain member leaves the group by itself.
            assertEquals(200, server.login("g5-leaver", PASSWORD).get(call + "&action=leave")
                .statusCode());
            assertTrue(accounts.findByUsername("g5-leaver").getGroups().isEmpty());
            // The only group admin may not leave (403) and keeps its membership.
            assertEquals(403, admin.get(call + "&action=leave").statusCode());
            assertFalse(accounts.findByUsername("g5-admin").getGroups().isEmpty());
        } finally {
            groups.delete(group);
        }
    }

    /** G6: with nested groups on, a parent's admin unlinks a child group. */
    @Test
    void unlinkChildGroup() {
        Group parent = new Group("g6-parent");
        Group child = new Group("g6-child");
        child.addParent(parent);
        groups.store(parent, child);
        Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
        // The call names the parent in id and the child in childGroupID; the same call is sent
        // before and after the switch.
        String call = API + "?action=removeChildGroup&id=" + parent.getOID() + "&childGroupID="
            + child.getOID();
        try {
            // With nested groups off, the unlink is refused with 412 and the link stays.
            assertEquals(412, admin.get(call).statusCode());
            server.setConfig("server.groups.nested.enabled", "true");
            assertEquals(200, admin.get(call).statusCode());
            // Once the switch is on, the same call succeeds and the child has no parents left.
            assertTrue(groups.findByID(child.getOID()).getParents().isEmpty());
        } finally {
            // Resetting the key to null in finally restores the default for later tests even if an
            // assertion failed.
            server.setConfig("server.groups.nested.enabled", null);
            groups.delete(child);
            groups.delete(parent);
        }
    }

    /** Dispatch and refusals: no or unknown action, no groups, unknown permission. */
    @Test
    void refusedCalls() {
        Group group = new Group("gx-group");
        groups.store(group);
        try {
            // The owner is a group admin and creates the folder, so a refusal below comes from the
            // parameters and not from missing rights.
            Account owner = member("gx-owner", group, true);
            FolderInfo folder = new FolderInfo("gx-folder", IdGenerator.makeId());
            server.callAs(owner, () -> {
                RemoteServiceRegistry.getService(controller, FolderService.class)
                    .createFolder(folder);
                return null;
            });
            Browser browser = server.login("gx-owner", PASSWORD);
            // A call without an action is a bad request; an unknown action is not found.
            assertEquals(400, browser.get(API).statusCode());
            assertEquals(404, browser.get(API + "?action=noSuchAction").statusCode());
            String grant = API + "?action=grant&id=" + group.getOID() + "&folderID="
                + folder.getId();
            // An unknown permission name and a missing permission both give 404, and no permission
            // is stored for the folder.
            assertEquals(404, browser.get(grant + "&permission=EVERYTHING").statusCode());
            assertEquals(404, browser.get(grant).statusCode());
            assertNull(groups.findByID(group.getOID()).getPermissionFor(folder));

            server.createAccount("gx-loner", PASSWORD);
            // An account in no group gets 204 No Content from getAll.
            assertEquals(204, server.login("gx-loner", PASSWORD).get(API + "?action=getAll")
                .statusCode());
        } finally {
            groups.delete(group);
        }
    }
}
