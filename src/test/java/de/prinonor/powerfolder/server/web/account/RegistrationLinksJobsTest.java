/*
 * Follows the links in the mails sent for registration, folder invitations and added e-mail
 * addresses, as a user would with a browser, and then checks the stored state through the DAOs.
 * Mails are captured by TestMail; the link helper picks one link by a text part and returns it as
 * path and query, so the Browser requests it from the test server. Some actions are triggered over
 * an RpcClient logged in as the account, and others directly through services inside callAs. The
 * conflict test also switches the conflict notifier on through the admin preferences and switches
 * it off again in finally.
 */
package de.prinonor.powerfolder.server.web.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The links of the registration, invitation and e-mail verification mails, followed as the user
 * does with a browser.
 */
class RegistrationLinksJobsTest {

    private static final String PASSWORD = "Links-Secret-1";
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    private final TestServer server = TestServer.get();

    private DAOProvider dao() {
        return DAOProvider.getInstance(server.controller());
    }

    /** A1: registering with an organization stores it with the user as its admin. */
    @Test
    void registerWithOrganization() throws Exception {
        String email = "a1-org@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            HttpResponse<String> reg = server.browser().post("/register", Map.of("Email", email,
                "Password", PASSWORD, "Organization", "A1 Org"));
            assertEquals(302, reg.statusCode(), reg.body());
            Account account = dao().getAccountDAO().findByUsername(email);
            Organization org = dao().getOrganizationDAO().findByID(account.getOrganizationOID());
            assertEquals("A1 Org", org.getName());
            assertTrue(account.hasPermission(OrganizationAdminPermission.of(org.getOID())));
            // Exactly one mail may reach the address, so organization creation must not add a
            // second one.
            assertEquals(1, onlyMails(mail, email));
        }
    }

    /** A1: registering from a tell-a-friend link sends one welcome mail; its link works. */
    @Test
    void registerFromReferral() throws Exception {
        String email = "a1-ref@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            HttpResponse<String> reg = server.browser().post("/register", Map.of("Email", email,
                "Password", PASSWORD, "ref", "a1-friend-code"));
            assertEquals(302, reg.statusCode(), reg.body());
            assertEquals(1, onlyMails(mail, email));
            // The single mail's reset link must open with 200, whatever the referral code was.
            String reset = link(TestMail.text(mail.mailsTo(email).get(0)), "resetToken=");
            assertEquals(200, server.browser().get(reset).statusCode());
        }
    }

    /** A2: an invited address follows its invitation link, sets a password and logs in. */
    @Test
    void finishInvitationFromFolderInvite() throws Exception {
        String email = "a2-invitee@mail.test";
        Account owner = server.createAccount("a2-owner", PASSWORD);
        FolderInfo folder = new FolderInfo("a2 folder", IdGenerator.makeId());
        FolderService folders = RemoteServiceRegistry.getService(server.controller(),
            FolderService.class);
        server.callAs(owner, () -> {
            folders.createFolder(folder);
            return null;
        });
        try (TestMail mail = TestMail.start(server)) {
            // A read-only invitation to the owner's folder for an address with no account yet.
            Invitation invitation = new Invitation(FolderPermission.read(folder));
            invitation.setRecipient(email);
            // The invitation is sent over RPC as the logged-in owner.
            login(owner).service(FolderService.class).sendInvitation(invitation, true);

            // The address may get more than one mail, so the one whose text contains inviteToken=
            // is picked.
            String invite = link(TestMail.text(awaitMail(mail, email, "inviteToken=")),
                "inviteToken=");
            Browser browser = server.browser();
            assertEquals(200, browser.get(invite).statusCode());
            // getQuery decodes the query, and the regex keeps what follows the last
            // "inviteToken=".
            String token = URI.create(invite).getQuery().replaceAll(".*inviteToken=", "");
            HttpResponse<String> done = browser.post("/register", Map.of("Email", email,
                "inviteToken", token, "Password", PASSWORD));
            assertEquals(302, done.statusCode(), done.body());
            // A successful login with the chosen password shows the invitation completed the
            // account.
            assertNotNull(server.login(email, PASSWORD));
        }
    }

    /**
     * A7, R5: the link of the verify mail adds the address and /verify_email says so; then X1
     * mails a file conflict to that address.
     */
    @Test
    void addEmailByLink() throws Exception {
        Account account = server.createAccount("a7-user", PASSWORD);
        String email = "a7-extra@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            // Adding the address mails a verify link to it. Following the link redirects to
            // /verify_email, which reports the address as confirmed.
            login(account).service(AccountService.class).updateEmails(account,
                new String[] {email});
            Browser browser = server.browser();
            HttpResponse<String> verify = browser.get(link(TestMail.text(
                mail.awaitMail(email, 10000)), "action=verify"));
            assertEquals(302, verify.statusCode(), verify.body());
            assertTrue(verify.headers().firstValue("Location").orElse("")
                .endsWith("/verify_email"));
            HttpResponse<String> result = browser.get("/verify_email");
            assertTrue(result.body().contains(email + " is confirmed"), result.body());
            // The account's addresses must now be exactly this one entry.
            assertEquals(java.util.List.of(email), load(account).getEmails());

            // X1: the author of an overwritten version is mailed at the added address.
            mail.set("plugin.pro.conflict_notifier.type", "pf");
            Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
            assertEquals(200, admin.post("/admin/preferences", "application/json",
                "{\"plugin.pro.conflict_notifier.enabled\": true}").statusCode());
            try {
                FolderInfo info = new FolderInfo("a7 docs", IdGenerator.makeId());
                FolderService folders = RemoteServiceRegistry.getService(server.controller(),
                    FolderService.class);
                server.callAs(load(account), () -> {
                    folders.createFolder(info);
                    return null;
                });
                Folder folder = server.controller().getFolderRepository().getFolder(info);
                Files.writeString(folder.getLocalBase().resolve("plan.txt"), "mine");
                // The local file "mine" is scanned as the account's own version.
                FileInfo mine = folder.scanChangedFile(account.createInfo(),
                    FileInfoFactory.lookupInstance(info, "plan.txt"));
                Path theirs = Files.writeString(Files.createTempFile("a7", ".txt"), "theirs");
                Account other = server.createAccount("a7-other", PASSWORD);
                // A downloaded file "theirs" (6 bytes, matching the size passed) from another
                // account, based on the local version, is expected to be accepted; this must mail
                // a conflict naming the folder to the added address.
                assertTrue(folder.scanDownloadFile(FileInfoFactory.unmarshallExistingFile(info,
                    "plan.txt", IdGenerator.makeId(), 6, server.controller().getMySelf()
                        .getInfo(), other.createInfo(), new Date(), mine.getVersion(), null,
                    false, null), theirs));
                assertTrue(TestMail.text(awaitMail(mail, email, "plan.txt")).contains("a7 docs"));
            } finally {
                admin.post("/admin/preferences", "application/json",
                    "{\"plugin.pro.conflict_notifier.enabled\": false}");
            }
        }
    }

    /** R5: the link of the merge mail, sent to a taken address, merges its account in. */
    @Test
    void mergeAccountsByLink() {
        Account account = server.createAccount("r5-keeper@mail.test", PASSWORD);
        Account other = server.createAccount("r5-other@mail.test", PASSWORD);
        try (TestMail mail = TestMail.start(server)) {
            // Adding the other account's username as an address sends a merge mail to it.
            // Following its link removes the other account and moves the address over.
            login(account).service(AccountService.class).updateEmails(account,
                new String[] {other.getUsername()});
            Browser browser = server.browser();
            browser.get(link(TestMail.text(mail.awaitMail(other.getUsername(), 10000)),
                "action=verify"));
            assertTrue(browser.get("/verify_email").body().contains("is confirmed"));
            assertNull(load(other));
            assertTrue(load(account).getEmails().contains(other.getUsername()));
        }
    }

    /** R5: one's own username added as an address gets the verify mail, not a merge mail. */
    @Test
    void addOwnUsernameByLink() throws Exception {
        Account account = server.createAccount("r5-self@mail.test", PASSWORD);
        try (TestMail mail = TestMail.start(server)) {
            login(account).service(AccountService.class).updateEmails(account,
                new String[] {account.getUsername()});
            // Adding one's own username must bring a plain verify mail; the subject must not
            // mention a merge.
            MimeMessage verify = mail.awaitMail(account.getUsername(), 10000);
            assertFalse(verify.getSubject().contains("merge"), verify.getSubject());
            Browser browser = server.browser();
            browser.get(link(TestMail.text(verify), "action=verify"));
            assertTrue(browser.get("/verify_email").body().contains("is confirmed"));
            assertTrue(load(account).getEmails().contains(account.getUsername()));
        }
    }

    /** A7, R5: a wrong or expired token changes nothing and the result page says so. */
    @Test
    void verifyLinkRefusals() {
        Account account = server.createAccount("a7-refused", PASSWORD);
        String email = "a7-refused@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            login(account).service(AccountService.class).updateEmails(account,
                new String[] {email});
            String verify = link(TestMail.text(mail.awaitMail(email, 10000)), "action=verify");
            // Extracts the token value from the query. For example,
            // "/x?action=verify&token=abc&y=1" gives "abc".
            String tokenId = verify.replaceAll(".*[?&]token=([^&]+).*", "$1");
            Browser browser = server.browser();
            // A prefixed token is unknown, so the result page says "not valid".
            browser.get(verify.replace("token=" + tokenId, "token=wrong" + tokenId));
            assertTrue(browser.get("/verify_email").body().contains("not valid"));
            Token token = dao().getTokenDAO().findByID(tokenId);
            // The real token is then made to have expired one second ago and stored. The original
            // link must now fail as well, and the address must never be added.
            token.getValidTill().setTime(System.currentTimeMillis() - 1000);
            dao().getTokenDAO().store(token);
            browser.get(verify);
            assertTrue(browser.get("/verify_email").body().contains("not valid"));
            assertFalse(load(account).getEmails().contains(email));
        }
    }

    /** A9: without a login /upgrade leads to the login. */
    @Test
    void upgradeNeedsLogin() {
        assertEquals(302, server.browser().get("/upgrade").statusCode());
    }

    private Account load(Account account) {
        return dao().getAccountDAO().findByOID(account.getOID());
    }

    /**
     * Connects a new RPC client and logs in with PASSWORD, so it only works for accounts created
     * with that password.
     */
    private RpcClient login(Account account) {
        RpcClient device = RpcClient.connect(server);
        assertTrue(device.service(SecurityService.class).login(account.getUsername(),
            PASSWORD.toCharArray()));
        return device;
    }

    /** @return the number of mails to the address, a second after the first one came */
    private static int onlyMails(TestMail mail, String address) throws InterruptedException {
        mail.awaitMail(address, 10000);
        Thread.sleep(1000);
        return mail.mailsTo(address).size();
    }

    /**
     * Polls every 100 ms for up to 10 s, and returns the first mail to the address whose text
     * contains the part. This tells apart several mails to one address.
     */
    private static MimeMessage awaitMail(TestMail mail, String address, String part)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (MimeMessage m : mail.mailsTo(address)) {
                if (TestMail.text(m).contains(part)) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail to " + address + " with " + part);
    }

    /** The link of the mail text that contains the part, as path and query on this server. */
    private static String link(String text, String part) {
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            if (m.group(1).contains(part)) {
                URI uri = URI.create(m.group(1));
                return uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery()
                    : "");
            }
        }
        throw new AssertionError("No link with " + part + " in " + text);
    }
}
