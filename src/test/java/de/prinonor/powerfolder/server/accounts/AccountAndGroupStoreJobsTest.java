/*
 * Runs the account store and the group DAO of the running test server against its real database.
 * Each test creates accounts, groups or organizations with a "p6-" or "p7-" name prefix, calls
 * store, merge, search, count, listener or delete methods, and asserts on the state reloaded from
 * the store. Because other tests share the database, counts are taken relative to a value read
 * before, searches are narrowed by prefix, and listener events are filtered by prefix. Finally
 * blocks delete the created accounts and groups and reset the static licence limit.
 */
package de.prinonor.powerfolder.server.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.exceptions.MaxAccountsException;
import de.prinonor.powerfolder.server.cluster.exceptions.MaxUsersException;
import de.prinonor.powerfolder.server.cluster.exceptions.StorageLimitException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the account store (P6) and the group store (P7), on the database the program's start
 * opened.
 */
class AccountAndGroupStoreJobsTest {

    /**
     * All three fields come from the DAOProvider of the shared server, so the tests see the data
     * of the real program start.
     */
    private final DAOProvider dao = DAOProvider.getInstance(TestServer.get().controller());
    private final AccountStore accounts = dao.getAccountDAO();
    private final GroupDAO groups = dao.getGroupDAO();

    /**
     * Builds an unstored account with only a username; callers set any other data and store it
     * themselves.
     */
    private static Account account(String username) {
        Account account = new Account();
        account.setUsername(username);
        return account;
    }

    /** P6: organization user and storage limits, licence account limit. */
    @Test
    void accountLimits() {
        Organization org = new Organization("p6-org");
        org.setName("P6 Org");
        // The limits under test: one user, ten units of storage for the whole organization.
        org.setMaxUsers(1);
        org.getOSSubscription().setStorageSize(10);
        dao.getOrganizationDAO().store(org);
        Account first = account("p6-first@example.com");
        first.setOrganizationOID(org.getOID());
        // Six of the organization's ten units; the second member has no storage size set.
        first.getOSSubscription().setStorageSize(6);
        Account second = account("p6-second@example.com");
        second.setOrganizationOID(org.getOID());
        int max = LicenseLimits.MAX_ACCOUNTS;
        try {
            accounts.store(first);
            // The first member already fills maxUsers=1, so a second member is refused and, as the
            // next line shows, not stored.
            assertThrows(MaxUsersException.class, () -> accounts.store(second));
            assertNull(accounts.findByOID(second.getOID()));
            // A stored member is not counted twice, nor is its own storage.
            first.getOSSubscription().setStorageSize(10);
            accounts.store(first);

            org.setUnlimitedUsers();
            dao.getOrganizationDAO().store(org);
            second.getOSSubscription().setStorageSize(1);
            // Users are now unlimited, but 10 + 1 = 11 exceeds the organization's 10 units.
            assertThrows(StorageLimitException.class, () -> accounts.store(second));
            second.getOSSubscription().setStorageSizeUnlimited();
            // An unlimited size is refused too, while the organization's storage is limited.
            assertThrows(StorageLimitException.class, () -> accounts.store(second));
            assertNull(accounts.findByOID(second.getOID()));

            // Sets the static licence limit to the current count, so any new account is over it;
            // the old value is put back in finally.
            LicenseLimits.MAX_ACCOUNTS = accounts.countAll();
            Account third = account("p6-third@example.com");
            assertThrows(MaxAccountsException.class, () -> accounts.store(third));
            // A stored account may still be changed.
            first.setFirstname("First");
            accounts.store(first);
            assertEquals("First", accounts.findByOID(first.getOID()).getFirstname());
        } finally {
            LicenseLimits.MAX_ACCOUNTS = max;
            // Only the first account was ever stored; the second was refused each time.
            accounts.delete(first);
        }
    }

    /** P6: merge moves permissions, invitations and file links over and removes the others. */
    @Test
    void mergeAccounts() {
        Account keep = account("p6-keep@example.com");
        Account gone = account("p6-gone@example.com");
        Account gone2 = account("p6-gone2@example.com");
        FolderInfo owned = FolderInfoFactory.newTopFolder("p6-owned");
        FolderInfo invitedTo = FolderInfoFactory.newTopFolder("p6-invited");
        // The owner permission is granted before the store, so it is saved with the account.
        gone.grant(FolderPermission.get(owned, AccessMode.OWNER));
        try {
            accounts.store(keep);
            accounts.store(gone);
            accounts.store(gone2);
            // The folder row must exist for the invitations that refer to it.
            dao.getFolderInfoDAO().storeIfMissing(invitedTo);
            invite(gone, invitedTo, AccessMode.READ);
            // Two invitations to the same folder, READ and ADMIN, held by the two accounts that
            // are merged away.
            invite(gone2, invitedTo, AccessMode.ADMIN);
            FileLink link = new FileLink(FileInfoFactory.lookupInstance(owned, "a.txt"), true);
            // The link's creator is an account that is merged away, so findByAccount(keep) below
            // shows the link moved.
            link.setCreator(gone.createInfo());
            dao.getFileLinkDAO().store(link);

            // Merges the two others into keep; afterwards they are gone and their data belongs to
            // keep.
            accounts.mergeInto(keep, gone, gone2);

            assertNull(accounts.findByOID(gone.getOID()));
            assertNull(accounts.findByOID(gone2.getOID()));
            Account merged = accounts.findByOID(keep.getOID());
            assertTrue(merged.hasOwnerPermission(owned));
            // The owner lookup goes by permission, so it now returns keep.
            assertEquals(keep.getOID(), accounts.findOwner(owned).getOID());
            // Of two invitations to one folder the stronger is kept.
            Collection<Invitation> invitations = dao.getInvitationDAO().findByRecipient(keep);
            assertEquals(1, invitations.size());
            assertEquals(invitedTo, invitations.iterator().next().folder);
            assertEquals(AccessMode.ADMIN, invitations.iterator().next().getPermission().getMode());
            assertEquals(List.of(link.getId()),
                dao.getFileLinkDAO().findByAccount(keep).stream().map(FileLink::getId).toList());
        } finally {
            // Deletes all three again; the two merged ones are already gone if the merge
            // succeeded.
            accounts.delete(keep);
            accounts.delete(gone);
            accounts.delete(gone2);
        }
    }

    /**
     * Stores an invitation to the folder with the given mode, addressed to the recipient's
     * username, with a fixed sender.
     */
    private void invite(Account recipient, FolderInfo folder, AccessMode mode) {
        Invitation invitation = new Invitation(FolderPermission.get(folder, mode));
        invitation.setSender("p6-someone");
        invitation.setRecipient(recipient.getUsername());
        dao.getInvitationDAO().store(invitation);
    }

    /** P6: search with paging and total, counts. */
    @Test
    void searchAndCount() {
        List<Account> stored = new ArrayList<>();
        // Other tests' accounts are in the same table, so the count is checked relative to this
        // value.
        int before = accounts.countAll();
        try {
            // Stored in the order c, a, b, so the sorted result below shows ordering by username,
            // not by insertion.
            for (String name : List.of("p6-page-c", "p6-page-a", "p6-page-b")) {
                Account a = account(name + "@example.com");
                // Writes a value into the account's JSON data, which countByJsonDataPart searches
                // below.
                a.put("extId", "p6-json-" + name);
                accounts.store(a);
                stored.add(a);
            }
            assertEquals(before + 3, accounts.countAll());
            AccountFilterModel filter = new AccountFilterModel();
            // Upper-case query against lower-case names: the match ignores case.
            filter.setQueryname("P6-PAGE");
            filter.setMaxResults(2);
            List<Account> page = accounts.findByFilter(filter);
            // Of the three matches, the limit of 2 returns the first two by username.
            assertEquals(List.of("p6-page-a@example.com", "p6-page-b@example.com"),
                page.stream().map(Account::getUsername).toList());
            // The total of all pages is handed back in the filter.
            assertEquals(3, filter.getMaxResults());

            // Offset 0 with 2 rows, then offset 2 with -1, meaning no limit; together they must
            // equal the full list and not overlap.
            Collection<Account> first = accounts.findByServerPaged(null, 0, 2);
            Collection<Account> rest = accounts.findByServerPaged(null, 2, -1);
            assertEquals(2, first.size());
            assertEquals(accounts.findByServerPaged(null, 0, -1).size(), first.size() + rest.size());
            assertTrue(first.stream().noneMatch(rest::contains));

            // Counted in the JSON data (not the LDAP DN).
            assertEquals(1, accounts.countByJsonDataPart("p6-json-p6-page-b"));
            // A partial, case-insensitive match hits all three values, while the full value above
            // hits one.
            assertEquals(3, accounts.countByJsonDataPart("P6-JSON-"));
        } finally {
            stored.forEach(accounts::delete);
        }
    }

    /** P6: listeners hear of stored, logged-in and deleted accounts. */
    @Test
    void changeListeners() throws Exception {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Records each callback as a text line, so the test can wait for the events in order.
        AccountListener listener = new AccountListener() {
            @Override
            public void updated(Account account) {
                events.add("updated " + account.getUsername());
            }

            @Override
            public void removed(Account account) {
                events.add("removed " + account.getUsername());
            }

            @Override
            public void loginChanged(Account account) {
                events.add("login " + account.getUsername());
            }

            @Override
            public boolean fireInEventDispatchThread() {
                // Returns false, so events are not routed through the event dispatch thread; they
                // may still arrive on another thread, hence the blocking queue.
                return false;
            }
        };
        accounts.addListener(listener);
        Account account = account("p6-listened@example.com");
        try {
            accounts.store(account);
            // Storing a new account reports an update, not a separate create event.
            assertEquals("updated p6-listened@example.com", nextEvent(events));
            // A web login: only the date changes.
            account.setLastLoginFrom(null);
            // Reports a login change and writes the last login date, which the next lines check.
            accounts.updateLastLogin(account);
            assertEquals("login p6-listened@example.com", nextEvent(events));
            assertNotNull(accounts.findByOID(account.getOID()).getLastLoginDate());
            accounts.delete(account);
            assertEquals("removed p6-listened@example.com", nextEvent(events));
        } finally {
            // Unregisters so later stores by other tests do not keep filling this queue.
            accounts.removeListener(listener);
        }
    }

    /**
     * Waits up to 10 seconds for each event and drops those of other tests; returns null on a
     * timeout, which fails the calling assert.
     */
    private static String nextEvent(LinkedBlockingQueue<String> events) throws Exception {
        String event = events.poll(10, TimeUnit.SECONDS);
        // Other tests store accounts too: skip their events.
        while (event != null && !event.contains("p6-")) {
            event = events.poll(10, TimeUnit.SECONDS);
        }
        return event;
    }

    /** P7: organizations inherited down the group tree; delete removes all references. */
    @Test
    void groupStoreAndDelete() {
        Organization org = new Organization("p7-org");
        org.setName("P7 Org");
        dao.getOrganizationDAO().store(org);
        Group parent = new Group("p7-parent");
        Group child = new Group("p7-child");
        child.addParent(parent);
        Account member = account("p7-member@example.com");
        try {
            // Both groups are stored while neither has an organization, so the child starts with
            // none.
            groups.store(parent, child);
            assertNull(groups.findByID(child.getOID()).getOrganizationOID());
            // Linking the parent to an organization passes it down to the subtree.
            parent.setOrganizationOID(org.getOID());
            groups.store(parent);
            // Storing the parent again passes its new organization down to the already stored
            // child.
            assertEquals(org.getOID(), groups.findByID(child.getOID()).getOrganizationOID());
            // A new child takes the organization of its parent.
            Group late = new Group("p7-late");
            late.addParent(parent);
            // A group stored after the link takes the organization at once.
            groups.store(late);
            assertEquals(org.getOID(), groups.findByID(late.getOID()).getOrganizationOID());

            member.addGroup(parent);
            member.grant(new GroupAdminPermission(parent));
            accounts.store(member);
            assertEquals(1, accounts.countGroupMembers(parent));
            // The parent's two children are child and late.
            assertEquals(2, groups.countChildrenOf(parent));

            // Deleting the parent removes its membership, its admin permission and the parent
            // links, as checked below.
            groups.delete(parent);

            assertNull(groups.findByID(parent.getOID()));
            Account reloaded = accounts.findByOID(member.getOID());
            assertTrue(reloaded.getGroups().isEmpty());
            assertFalse(reloaded.hasPermission(new GroupAdminPermission(parent)));
            assertTrue(groups.findByID(child.getOID()).getParents().isEmpty());
            // Deleted here, so finally only needs to clean up the member and child.
            groups.delete(late);
        } finally {
            accounts.delete(member);
            groups.delete(child);
        }
    }

    /** P7: the group list filter and its count agree; paging applies to the list only. */
    @Test
    void groupFilterAndCount() {
        Group top = new Group("p7-filter-top");
        Group sub = new Group("p7-filter-sub");
        sub.addParent(top);
        Group alone = new Group("p7-filter-alone");
        Group other = new Group("p7-other");
        try {
            // Three names contain "p7-filter"; "p7-other" is there to show that it is not matched.
            groups.store(top, sub, alone, other);
            GroupFilterModel filter = new GroupFilterModel();
            filter.setQueryname("P7-FILTER");
            assertEquals(3, groups.countGroups(filter));
            filter.setMaxResults(2);
            // Sorted by name: alone, sub, top; the limit of 2 drops top.
            assertEquals(List.of("p7-filter-alone", "p7-filter-sub"),
                groups.getGroups(filter).stream().map(Group::getName).toList());
            // The count ignores the limit and still reports all three matches.
            assertEquals(3, groups.countGroups(filter));

            // A limit of 0 does not cut the list to nothing: the last query still returns two
            // groups.
            filter.setMaxResults(0);
            filter.setHasSubgroups(true);
            // Only top has a subgroup.
            assertEquals(List.of("p7-filter-top"),
                groups.getGroups(filter).stream().map(Group::getName).toList());
            filter.setHasSubgroups(false);
            filter.setTopLevel(true);
            // Top-level means no parent: top and alone, not sub.
            assertEquals(2, groups.countGroups(filter));
            filter.setTopLevel(false);
            filter.setWithoutMembers(true);
            // A parent of another group has members.
            assertEquals(List.of("p7-filter-alone", "p7-filter-sub"),
                groups.getGroups(filter).stream().map(Group::getName).toList());
        } finally {
            // Deleted one by one, sub before its parent top.
            for (Group g : List.of(sub, top, alone, other)) {
                groups.delete(g);
            }
        }
    }
}
