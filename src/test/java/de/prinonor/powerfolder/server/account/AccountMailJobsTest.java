/*
 * Drives the account service's mail-sending jobs against the shared test server and reads each
 * mail back from a captured SMTP inbox to check its recipient, sender, subject and links. Each
 * test opens a TestMail capture in try-with-resources, triggers a job on the registered
 * AccountServiceImpl, then waits for the mail to the expected address. The link helper pulls href
 * values out of the mail text. Where a link must work, pathOf reduces it to path and query so the
 * server's browser can request it. Jobs that need a caller read it from WebAuth, which the tests
 * set before the call and clear in a finally block.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.URI;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The mails of the account jobs, read back from an SMTP server.
 */
class AccountMailJobsTest {

    private static final String PASSWORD = "Mail-Secret-1";
    /**
     * Captures the value of each double-quoted href attribute, stopping at the next double quote.
     * A link quoted any other way is not found by the link helper.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    private final TestServer server = TestServer.get();
    /**
     * The registry's AccountService is cast to AccountServiceImpl so the test can call
     * triggerRegistrationMail on it. If the registry returned another type, the cast would fail
     * with ClassCastException when the test object is built.
     */
    private final AccountServiceImpl accounts = (AccountServiceImpl) RemoteServiceRegistry
        .getService(server.controller(), AccountService.class);

    /** M3: the registration mail has a working password link and the login link. */
    @Test
    void registrationMail() throws Exception {
        try (TestMail mail = TestMail.start(server)) {
            Account account = server.createAccount("m3-user@mail.test", PASSWORD);
            // Clears the activation date and stores the account, so the registration job reads an
            // account that is not activated yet.
            account.setActivationDate(null);
            DAOProvider.getInstance(server.controller()).getAccountDAO().store(account);

            // Addresses outside the self-activating domains wait for an admin: no mail.
            mail.set("register.account.domains_mail_activation", "other.test");
            // This check is only meaningful because the setting above lists a domain that does not
            // match mail.test. The inbox is read at once, without waiting, because no mail is
            // expected.
            accounts.triggerRegistrationMail(account, true);
            assertTrue(mail.mailsTo("m3-user@mail.test").isEmpty());

            // Written with a leading @, the entry matches the account's domain, so the second
            // trigger must send the mail.
            mail.set("register.account.domains_mail_activation", "@mail.test");
            accounts.triggerRegistrationMail(account, true);
            MimeMessage message = mail.awaitMail("m3-user@mail.test", 5000);
            String text = TestMail.text(message);
            // The link helper throws an AssertionError when no matching link exists, so this line
            // also asserts that the reset link is present. The full URL is kept as the assertion
            // message.
            String reset = link(text, "/changepassword?resetToken=");
            assertEquals(200, server.browser().get(pathOf(reset)).statusCode(), reset);
            // The username in the login link is URL-encoded, so the @ in the address appears as
            // %40.
            assertTrue(link(text, "/login?Username=").endsWith("m3-user%40mail.test"), text);
            assertTrue(message.getSubject().startsWith("Welcome"), message.getSubject());
        }
    }

    /** M4: tell a friend mails every address, from the account, with the register link. */
    @Test
    void tellFriend() throws Exception {
        Account account = server.createAccount("m4-user@mail.test", PASSWORD);
        try (TestMail mail = TestMail.start(server)) {
            // tellFriend takes the sending account from WebAuth. Clearing it in finally keeps the
            // account from carrying over into later calls on the same thread, even when the call
            // throws.
            WebAuth.setAccount(account);
            try {
                // The blank entry between the two addresses must not make the call fail; mails are
                // then awaited only for the two real addresses.
                assertTrue(accounts.tellFriend(Arrays.asList("m4-a@mail.test", " ",
                    "m4-b@mail.test"), "Join us <now>\nplease"));
            } finally {
                WebAuth.clearAccount();
            }
            MimeMessage message = mail.awaitMail("m4-a@mail.test", 5000);
            assertNotNull(mail.awaitMail("m4-b@mail.test", 5000));
            assertEquals("m4-user@mail.test", message.getFrom()[0].toString());
            assertEquals("A friend invites you", message.getSubject());
            String text = TestMail.text(message);
            // The register link is expected to carry the inviting account's OID.
            assertTrue(link(text, "/register").contains(account.getOID()), text);
            // The comment is escaped once, its line break kept.
            assertTrue(text.contains("Join us &lt;now&gt;<br/>\nplease"), text);
        }
    }

    /** R1: a registration sends the welcome mail with the password and login links. */
    @Test
    void welcomeMailOfRegistration() throws Exception {
        try (TestMail mail = TestMail.start(server)) {
            // Only register is called here, so the welcome mail must come from registration
            // itself. The longer 10 s wait allows for the mail being sent after register returns.
            Account account = accounts.register("r1-mail@mail.test", PASSWORD, false, null);
            assertNotNull(account);
            String text = TestMail.text(mail.awaitMail("r1-mail@mail.test", 10000));
            String reset = link(text, "/changepassword?resetToken=");
            assertEquals(200, server.browser().get(pathOf(reset)).statusCode(), reset);
            assertTrue(link(text, "/login?Username=").endsWith("r1-mail%40mail.test"), text);
        }
    }

    /** R18: an invitation to a folder mails the recipient the folder links. */
    @Test
    void invitationMail() throws Exception {
        Account owner = server.createAccount("r18-owner@mail.test", PASSWORD);
        server.createAccount("r18-guest@mail.test", PASSWORD);
        FolderInfo folder = new FolderInfo("r18 mail folder", IdGenerator.makeId());
        FolderService folders = RemoteServiceRegistry.getService(server.controller(),
            FolderService.class);
        try (TestMail mail = TestMail.start(server)) {
            WebAuth.setAccount(owner);
            try {
                folders.createFolder(folder);
                // As the next web request would: the account as stored, now owning the folder.
                WebAuth.setAccount(DAOProvider.getInstance(server.controller()).getAccountDAO()
                    .findByOID(owner.getOID()));
                // The invitation grants read permission on the new folder and names the guest's
                // address as recipient.
                Invitation invitation = new Invitation(FolderPermission.read(folder));
                invitation.setRecipient("r18-guest@mail.test");
                folders.sendInvitation(invitation, true);
            } finally {
                WebAuth.clearAccount();
            }
            MimeMessage message = mail.awaitMail("r18-guest@mail.test", 10000);
            assertTrue(message.getSubject().contains("r18 mail folder"), message.getSubject());
            String text = TestMail.text(message);
            // Two links are checked: one with /files/ in its path and one with a query on /files.
            // Both must carry the guest's username.
            assertTrue(link(text, "/files/").contains("Username=r18-guest"), text);
            assertTrue(link(text, "/files?").contains("Username=r18-guest"), text);
        }
    }

    /**
     * @return the first link in the mail that contains the text
     */
    private static String link(String mailText, String part) {
        // Links are scanned in their order in the mail, and the first one containing the text is
        // returned. For example, "/register" would also match a later "/register?x" link, but the
        // earlier link wins.
        Matcher m = LINK.matcher(mailText);
        while (m.find()) {
            if (m.group(1).contains(part)) {
                return m.group(1);
            }
        }
        throw new AssertionError("No link with " + part + " in " + mailText);
    }

    private static String pathOf(String url) {
        URI uri = URI.create(url);
        return uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }
}
