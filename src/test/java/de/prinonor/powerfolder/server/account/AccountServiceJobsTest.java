/*
 * Exercises the account service jobs in two ways: through RpcClient over /rpc, as a logged-in
 * device would, and through the locally registered AccountService with the caller put into WebAuth
 * by the as helper. All tests share one TestServer, so each test's changes are undone afterwards.
 * setConfig records each key's original value once in savedConfig, and cleanUp writes those values
 * back. Accounts made through create or track are collected in created and deleted again if still
 * stored. Steps that send mail open a TestMail capture and wait for the mail by recipient.
 * Accounts are reloaded through store() before they are checked, so the checks see what the jobs
 * stored.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.RegisterFailedException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the account service (AccountService), called as a client device does over /rpc
 * and as the server's own code does (the registered service).
 */
class AccountServiceJobsTest {

    private static final String PASSWORD = "Jobs-Secret-1";
    /**
     * Bytes in a mebibyte. The default storage size expected after registration and checks is 5120
     * * MB = 5,368,709,120 bytes.
     */
    private static final long MB = 1024L * 1024;

    private final TestServer server = TestServer.get();
    private final AccountService accounts = RemoteServiceRegistry.getService(
        server.controller(), AccountService.class);
    /**
     * Insertion order is kept, so cleanUp restores keys in the order they were first changed. A
     * value is null when the key was unset before the test; that null is then passed back to
     * setConfig.
     */
    private final Map<String, String> savedConfig = new LinkedHashMap<>();
    /**
     * Accounts to delete after each test. Only non-null accounts are added, by track.
     */
    private final List<Account> created = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Config is restored before accounts are deleted, so the deletion runs under the server's
        // original settings.
        savedConfig.forEach(server::setConfig);
        for (Account account : created) {
            // Reloaded by OID because a test may already have removed the account, for example the
            // merged r5-b account or the closed r7 account. The null check skips those.
            Account stored = store().findByOID(account.getOID());
            if (stored != null) {
                store().delete(stored);
            }
        }
    }

    /** R1: registration over RPC stores the account with the limits; duplicates are refused. */
    @Test
    void registerAccount() throws Exception {
        try (TestMail mail = TestMail.start(server)) {
            AccountService rpc = RpcClient.connect(server).service(AccountService.class);
            Account account = track(rpc.register("R1-User@Jobs.test", PASSWORD, false, null));
            assertEquals("r1-user@jobs.test", account.getUsername());
            assertEquals(5120 * MB, account.getOSSubscription().getStorageSize());
            assertNotNull(account.getActivationDate());
            // The password is checked on the stored account, not on the object returned over RPC.
            assertTrue(store().findByUsername("r1-user@jobs.test").passwordMatches(
                PASSWORD.toCharArray()));
            assertNotNull(mail.awaitMail("r1-user@jobs.test", 10000));

            // The same name in other case exists already (&& instead of || stored it again).
            assertThrows(RegisterFailedException.class,
                () -> rpc.register("R1-USER@jobs.test", PASSWORD, false, null));
            // A five-character password is refused with RegisterFailedException.
            assertThrows(RegisterFailedException.class,
                () -> rpc.register("r1-short@jobs.test", "12345", false, null));
            // With invitations of new users turned off, open registration is refused, and no
            // account is stored for the address.
            setConfig("server.invite.new_users.enabled", "false");
            assertThrows(RegisterFailedException.class,
                () -> rpc.register("r1-closed@jobs.test", PASSWORD, false, null));
            assertNull(store().findByUsername("r1-closed@jobs.test"));

            // Only the listed domains may register; invitees come from any domain.
            setConfig("register.account.domains_allowed", "other.test");
            // Unlike the RPC call above, this six-argument local register returns null for an
            // address outside the allowed domains instead of throwing.
            assertNull(accounts.register("r1-domain@jobs.test", PASSWORD, false, null, null,
                true));
            // The invitee is registered without a password. Its mail carries an inviteToken
            // parameter but never the literal token passed here.
            Account invitee = track(accounts.registerInvitee("r1-invitee@jobs.test", null,
                false, null, "r1-invite-token", false));
            assertNull(invitee.getPassword());
            String text = TestMail.text(mail.awaitMail("r1-invitee@jobs.test", 10000));
            assertTrue(text.contains("inviteToken=") && !text.contains("r1-invite-token"), text);
        }
    }

    /** R1: with several listed domains, users of each listed domain may register. */
    @Test
    void registerWithListedDomains() {
        // The list is separated by a comma and a space, and the second entry must still match
        // jobs.test.
        setConfig("register.account.domains_allowed", "other.test, jobs.test");
        assertNotNull(track(accounts.register("r1-listed@jobs.test", PASSWORD, false, null,
            null, true)));
    }

    /** R2: the periodic check as the task runs it; with e-commerce on the defaults apply. */
    @Test
    void periodicAccountChecks() {
        // Storage is shrunk to 1 MB and e-commerce is turned on; the check is expected to set the
        // size back to the 5120 MB default and record it in the notes.
        Account account = create("r2-user@jobs.test");
        account.getOSSubscription().setStorageSize(MB);
        store().store(account);
        setConfig("server.ecommerce.enabled", "true");

        checkAccounts(account);
        Account checked = store().findByOID(account.getOID());
        assertEquals(5120 * MB, checked.getOSSubscription().getStorageSize());
        assertTrue(checked.getNotes().contains("space="), checked.getNotes());

        // Only an admin may run the checks.
        RpcClient device = login(checked);
        assertThrows(NotAuthorizedException.class, () -> device.service(AccountService.class)
            .checkAccounts(Collections.singletonList(checked)));
    }

    /** R3: devices offline for longer than the setting are removed and listed in a mail. */
    @Test
    void inactiveDeviceRemoval() {
        Account account = create("r3-user@jobs.test");
        // The helper counts a month as 31 days, so the old device last connected 13 * 31 = 403
        // days ago. That is beyond the 12-month setting below, while the other device, at 31 days,
        // is within it.
        MemberInfo old = device("r3 old laptop", 13);
        MemberInfo recent = device("r3 new laptop", 1);
        // Logging in from both devices makes both of them devices of the account before the check
        // runs.
        account.setLastLoginFrom(old);
        account.setLastLoginFrom(recent);
        store().store(account);
        setConfig("server.devices.auto_remove_inactive_months", "12");

        try (TestMail mail = TestMail.start(server)) {
            checkAccounts(account);
            Account checked = store().findByOID(account.getOID());
            assertFalse(checked.getDevices().contains(old));
            assertTrue(checked.getDevices().contains(recent));
            String text = TestMail.text(mail.awaitMail("r3-user@jobs.test", 10000));
            assertTrue(text.contains("r3 old laptop") && !text.contains("r3 new laptop"), text);
        }
    }

    /** R5: a new address gets a verify mail, a taken one a merge mail; the token merges. */
    @Test
    void editEmailsAndMergeAccounts() throws Exception {
        Account a = create("r5-a@jobs.test");
        Account b = create("r5-b@jobs.test");
        Account other = create("r5-other@jobs.test");
        try (TestMail mail = TestMail.start(server)) {
            AccountService rpc = login(a).service(AccountService.class);
            // An address no other account holds needs verification; a verify mail goes to the new
            // address.
            UpdateEmailResponse added = rpc.updateEmails(a, new String[] {"r5-extra@jobs.test"});
            assertEquals(UpdateEmailResponse.Status.EMAIL_VERIFICATION_NEEDED, added.getStatus());
            assertEquals(Collections.singleton("r5-extra@jobs.test"), added.getEmails());
            assertTrue(TestMail.text(mail.awaitMail("r5-extra@jobs.test", 10000))
                .contains("action=verify"));

            // A freshly loaded copy of a is passed, so this call works on the emails the first
            // update stored.
            UpdateEmailResponse merge = rpc.updateEmails(store().findByOID(a.getOID()),
                new String[] {"r5-b@jobs.test"});
            assertEquals(UpdateEmailResponse.Status.MERGE_VERIFICATION_NEEDED, merge.getStatus());
            assertEquals(Collections.singleton("r5-b@jobs.test"), merge.getEmails());
            assertNotNull(mail.awaitMail("r5-b@jobs.test", 10000));

            // Without the token (or admin rights) no merge; with it b goes into a.
            as(other, () -> assertThrows(NotAuthorizedException.class,
                () -> accounts.mergeAccounts(other, store().findByOID(b.getOID()))));
            // Called from a's device after the merge mail. Afterwards b's address belongs to a,
            // and no account is found under b's username.
            assertTrue(rpc.mergeAccounts(store().findByOID(a.getOID()),
                store().findByOID(b.getOID())));
            assertTrue(store().findByOID(a.getOID()).getEmails().contains("r5-b@jobs.test"));
            assertNull(store().findByUsername("r5-b@jobs.test"));
            // Someone else may not edit the e-mails of a.
            as(other, () -> assertThrows(NotAuthorizedException.class,
                () -> accounts.updateEmails(store().findByOID(a.getOID()), new String[0])));
        }
    }

    /** R6: the admin lists and edits accounts and organizations; others may not. */
    @Test
    void administerAccounts() {
        Account user = create("r6-user@jobs.test");
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("r6 organization");
        DAOProvider.getInstance(server.controller()).getOrganizationDAO().store(org);
        try {
            // Requesting a WebDAV token gives the user exactly one token, which getTokensFor is
            // expected to list further down.
            login(user).service(SecurityService.class).requestWebDAVToken();
            user = store().findByOID(user.getOID());
            // A disabled usage date marks the subscription as disabled; enableAccount below must
            // clear that.
            user.getOSSubscription().setDisabledUsageDate(new Date());
            store().store(user);
            AccountService admin = loginAdmin().service(AccountService.class);

            AccountFilterModel filter = new AccountFilterModel();
            filter.setUsername("r6-user@jobs.test");
            assertEquals(user.getOID(), admin.getAll(filter).get(0).getOID());
            assertNotNull(admin.getAll(new GroupFilterModel()));
            assertTrue(admin.getAll(new OrganizationFilterModel()).stream()
                .anyMatch(o -> o.getOID().equals(org.getOID())));
            // One day ahead. The comparison uses whole seconds, so milliseconds lost when the date
            // is stored do not fail the check.
            Date validTill = new Date(System.currentTimeMillis() + 86_400_000L);
            admin.setOrganizationValidTill(org.getOID(), validTill);
            assertEquals(validTill.getTime() / 1000, DAOProvider.getInstance(server.controller())
                .getOrganizationDAO().findByID(org.getOID()).getOSSubscription().getValidTill()
                .getTime() / 1000);

            AccountInfo info = user.createInfo();
            assertTrue(admin.getInvitationsFor(info).isEmpty());
            assertEquals(1, admin.getTokensFor(info).size());

            // enableAccount receives the stored account wrapped in AccountDetails with zero values
            // and null, and is expected to re-enable the subscription.
            admin.enableAccount(new AccountDetails(store().findByOID(user.getOID()), 0, 0,
                null));
            assertFalse(store().findByOID(user.getOID()).getOSSubscription().isDisabled());

            AccountService plain = login(user).service(AccountService.class);
            assertThrows(NotAuthorizedException.class, () -> plain.getAll(filter));
        } finally {
            // The organization is not tracked in created, so it is deleted here even when an
            // assertion fails.
            DAOProvider.getInstance(server.controller()).getOrganizationDAO().delete(
                DAOProvider.getInstance(server.controller()).getOrganizationDAO().findByID(
                    org.getOID()));
        }
    }

    /**
     * R7: an admin deletes an account, an organization admin its organization with the members,
     * an account closes itself by the link of its mail; others may not delete.
     */
    @Test
    void deleteOrCloseAccounts() throws Exception {
        Account doomed = create("r7-doomed@jobs.test");
        Account member = create("r7-member@jobs.test");
        Account orgAdmin = create("r7-orgadmin@jobs.test");
        Account closing = create("r7-closing@jobs.test");
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("r7 organization");
        org.getOSSubscription().setStorageSizeUnlimited();
        DAOProvider.getInstance(server.controller()).getOrganizationDAO().store(org);
        // member joins the organization and orgAdmin gets admin rights on it; both are stored
        // before the deletions below.
        member.setOrganizationOID(org.getOID());
        store().store(member);
        orgAdmin.grant(new OrganizationAdminPermission(org.getOID()));
        store().store(orgAdmin);

        // A plain member may not delete another account.
        as(member, () -> assertThrows(SecurityException.class,
            () -> accounts.deleteAccount(store().findByOID(doomed.getOID()))));
        loginAdmin().service(AccountService.class).deleteAccount(
            store().findByOID(doomed.getOID()));
        assertNull(store().findByOID(doomed.getOID()));

        // Deleting the organization as its admin must also delete its member accounts, as the next
        // assertions show.
        as(store().findByOID(orgAdmin.getOID()),
            () -> accounts.deleteOrganization(org.getOID()));
        assertNull(DAOProvider.getInstance(server.controller()).getOrganizationDAO()
            .findByID(org.getOID()));
        assertNull(store().findByOID(member.getOID()));

        try (TestMail mail = TestMail.start(server)) {
            login(closing).service(AccountService.class).requestToCloseOwnAccount();
            String text = TestMail.text(mail.awaitMail("r7-closing@jobs.test", 10000));
            Matcher link = Pattern.compile("href=\"([^\"]*closeAccountConfirmToken[^\"]*)\"")
                .matcher(text);
            assertTrue(link.find(), text);
            URI uri = URI.create(link.group(1));
            // The confirm link answers with a 302 redirect. The account may still exist
            // afterwards, so it is polled every 100 ms for up to 10 s.
            var response = server.browser().get(uri.getRawPath() + "?" + uri.getRawQuery());
            assertEquals(302, response.statusCode());
            long end = System.currentTimeMillis() + 10000;
            while (store().findByOID(closing.getOID()) != null
                && System.currentTimeMillis() < end)
            {
                Thread.sleep(100);
            }
            assertNull(store().findByOID(closing.getOID()));
        }
    }

    /** R9: a logged in device reads its account details; without login it is refused. */
    @Test
    void ownAccountDetails() {
        Account account = create("r9-user@jobs.test");
        RpcClient device = RpcClient.connect(server);
        AccountService rpc = device.service(AccountService.class);
        // Without login, reading account details fails with NotLoggedInException.
        assertThrows(NotLoggedInException.class, rpc::getAccountDetails);
        assertTrue(device.service(SecurityService.class).login("r9-user@jobs.test",
            PASSWORD.toCharArray()));
        AccountDetails details = rpc.getAccountDetails();
        assertEquals(account.getOID(), details.getAccount().getOID());
        // A fresh account has no used space and no license key.
        assertEquals(0, details.getSpaceUsed());
        assertTrue(rpc.getLicenseKeyContents().isEmpty());
        as(account, () -> assertEquals(account.getOID(), accounts.getAccountDetails()
            .getAccount().getOID()));
    }

    /** R10: devices of accounts: mapped to their accounts, found by search, removed. */
    @Test
    void devices() {
        Account account = create("r10-user@jobs.test");
        RpcClient device = login(account);
        SecurityService security = device.service(SecurityService.class);
        // Maps the device's own node to the account it logged in with; the same login also added
        // the node to the account's devices.
        Map<MemberInfo, AccountInfo> infos = security.getAccountInfos(
            Collections.singletonList(device.node()));
        assertEquals(account.getOID(), infos.get(device.node()).getOID());
        assertTrue(security.searchNodes(device.node().getId()).contains(device.node()));
        assertTrue(store().findByOID(account.getOID()).getDevices().contains(device.node()));

        // The device removes itself from its account's device list.
        device.service(AccountService.class).removeComputer(device.node());
        assertFalse(store().findByOID(account.getOID()).getDevices().contains(device.node()));
    }

    /** R10: a device of another account is neither removed nor logged out. */
    @Test
    void deviceOfOtherAccountStays() {
        Account other = create("r10-other@jobs.test");
        RpcClient device = login(create("r10-owner@jobs.test"));
        Member node = device.node().getNode(server.controller(), true);
        DeviceService devices = RemoteServiceRegistry.getService(server.controller(),
            DeviceService.class);
        // The other account is refused deleting the owner's device, and the device stays logged
        // in.
        as(other, () -> assertThrows(SecurityException.class,
            () -> devices.deleteDeviceWithCompanions(node, store().findByOID(other.getOID()))));
        assertTrue(device.service(SecurityService.class).isLoggedIn());
    }

    // Helpers ****************************************************************

    private void checkAccounts(Account account) {
        // Runs the check inside AccountTransactions.execute, as the periodic task does. The
        // account is reloaded inside the transaction, and the lambda returns null because execute
        // expects a result.
        AccountTransactions.execute(server.controller(), () -> {
            accounts.checkAccounts(Collections.singletonList(store().findByOID(
                account.getOID())));
            return null;
        });
    }

    /**
     * Stores a MemberInfo that last connected monthsAgo 31-day months ago. For example, 13 gives
     * 403 * 86,400,000 = 34,819,200,000 ms back. The 31L keeps the multiplication in long.
     */
    private MemberInfo device(String nick, int monthsAgo) {
        MemberInfo device = new MemberInfo(nick, IdGenerator.makeId(), null);
        device.setLastConnectTime(new Date(System.currentTimeMillis()
            - monthsAgo * 31L * 86_400_000L));
        DAOProvider.getInstance(server.controller()).getMemberInfoDAO().store(device);
        return device;
    }

    /**
     * Logs a new RPC client in with the shared password and asserts that the login succeeds.
     */
    private RpcClient login(Account account) {
        RpcClient device = RpcClient.connect(server);
        assertTrue(device.service(SecurityService.class).login(account.getUsername(),
            PASSWORD.toCharArray()));
        return device;
    }

    private RpcClient loginAdmin() {
        RpcClient device = RpcClient.connect(server);
        assertTrue(device.service(SecurityService.class).login(TestServer.ADMIN_USERNAME,
            TestServer.ADMIN_PASSWORD.toCharArray()));
        return device;
    }

    /**
     * Runs work as the account through WebAuth, clearing it in finally even when work throws, for
     * example from a failing assertThrows.
     */
    private void as(Account account, Runnable work) {
        WebAuth.setAccount(account);
        try {
            work.run();
        } finally {
            WebAuth.clearAccount();
        }
    }

    private Account create(String username) {
        return track(server.createAccount(username, PASSWORD));
    }

    /**
     * Skips null, so a refused registration is not tracked.
     */
    private Account track(Account account) {
        if (account != null) {
            created.add(account);
        }
        return account;
    }

    /**
     * Only the first change of a key saves its old value, so two changes in one test still restore
     * the value from before the test.
     */
    private void setConfig(String key, String value) {
        if (!savedConfig.containsKey(key)) {
            savedConfig.put(key, server.controller().getConfig().getProperty(key));
        }
        server.setConfig(key, value);
    }

    private AccountStore store() {
        return DAOProvider.getInstance(server.controller()).getAccountDAO();
    }
}
