/*
 * Tests the mail layer in four parts: rendering Velocity templates with escaped values, with a
 * custom copy overriding the default; installing templates into the custom directory; sending
 * through whichever SMTP server the settings name at the moment of sending; and parsing delivery
 * failure reports. The custom template directory under the misc files location is shared with the
 * running server, so each test that edits a file there puts the default back in a finally block.
 * Bounces are sent through a real SMTP test server and read back, so the parser sees a message as
 * it arrives.
 */
package de.prinonor.powerfolder.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;

/**
 * Mail jobs: rendering and installing the mail templates, sending over SMTP, parsing bounces.
 */
class MailJobsTest {

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    /**
     * Templates written into this directory override the bundled defaults.
     */
    private final Path customDir = Controller.getMiscFilesLocation()
        .resolve(EmailTemplate.customTemplateDir);

    /** M1: a template renders with its context, values escaped; a custom copy wins. */
    @Test
    void renderTemplateCustomCopyWins() throws Exception {
        Path custom = customDir.resolve(EmailTemplate.TELL_FRIEND.getFileName());
        // The default template escapes the context values: the angle brackets of the target become
        // entities, and the ampersand in the register URL becomes &amp; inside the href.
        String text = EmailTemplate.TELL_FRIEND.render(controller, friendContext());
        assertTrue(text.contains("<html") && text.contains("m1@mail.test recommends"), text);
        assertTrue(text.contains("&lt;b&gt;Friend&lt;/b&gt;"), text);
        assertTrue(text.contains("href=\"http://m1.test/register?ref=a&amp;x=1\""), text);
        try {
            // A custom copy holding only two Velocity references replaces the whole default
            // output, which shows that the custom file is the one read.
            Files.writeString(custom, "Custom: $sender $target");
            assertEquals("Custom: m1@mail.test &lt;b&gt;Friend&lt;/b&gt;",
                EmailTemplate.TELL_FRIEND.render(controller, friendContext()));
            // Without a controller (no URLs filled in), still rendered and escaped.
            assertEquals("Custom: m1@mail.test &lt;b&gt;Friend&lt;/b&gt;",
                EmailTemplate.TELL_FRIEND.render(friendContext()));
        } finally {
            // Removing the custom copy in finally lets the last check prove that rendering falls
            // back to the default template.
            Files.deleteIfExists(custom);
        }
        assertTrue(EmailTemplate.TELL_FRIEND.render(friendContext()).contains("recommends"));
    }

    /** M2: the start installed includes and customizable templates; reinstall restores one. */
    @Test
    void installTemplates() throws Exception {
        // The server's start already installed these files, so the test only checks that they are
        // regular files in the custom directory.
        for (String include : EmailTemplate.includeTemplates) {
            assertTrue(Files.isRegularFile(customDir.resolve(include)), include);
        }
        for (EmailTemplate template : EmailTemplate.values()) {
            // A template file exists in the custom directory exactly when the template is
            // customizable.
            assertEquals(template.isCustomizable(),
                Files.isRegularFile(customDir.resolve(template.getFileName())),
                template.getFileName());
        }
        String file = EmailTemplate.CLOSE_ACCOUNT.getFileName();
        Path copy = customDir.resolve(file);
        try {
            Files.writeString(copy, "edited");
            // installCustomizable leaves an existing custom file alone, so the edit survives.
            // reinstall then overwrites the file with the bundled source, and installIfMissing
            // writes it back after deletion.
            EmailTemplate.installCustomizable(customDir);
            assertEquals("edited", Files.readString(copy));
            EmailTemplate.reinstall(customDir, file);
            assertEquals(defaultSource(file), Files.readString(copy, StandardCharsets.UTF_8));
            Files.delete(copy);
            EmailTemplate.installIfMissing(customDir, file);
            assertEquals(defaultSource(file), Files.readString(copy, StandardCharsets.UTF_8));
        } finally {
            // Reinstalling in finally leaves the default copy in place for other tests, even if an
            // assertion failed.
            EmailTemplate.reinstall(customDir, file);
        }
    }

    /** Mail goes to the SMTP server of the current settings; no server, no valid address: none. */
    @Test
    void sendFollowsSettings() throws Exception {
        MailService mail = MailService.getInstance(controller);
        // Each started TestMail server is what the current settings send to. The nested second
        // server receives the second mail while the first server gets none, so sendMail reads the
        // settings at each send.
        try (TestMail first = TestMail.start(server)) {
            assertTrue(mail.sendMail("s1@mail.test", "Hello", "<p>Hi</p>"));
            MimeMessage m = first.awaitMail("s1@mail.test", 5000);
            assertEquals("Hello", m.getSubject());
            // A body with HTML tags goes out as text/html, while the tagless body below goes out
            // as text/plain.
            assertTrue(m.getContentType().startsWith("text/html"), m.getContentType());
            assertEquals(TestMail.SENDER, m.getFrom()[0].toString());
            try (TestMail second = TestMail.start(server)) {
                assertTrue(mail.sendMail("s2@mail.test", "Plain", "no tags"));
                assertTrue(second.awaitMail("s2@mail.test", 5000).getContentType()
                    .startsWith("text/plain"));
                assertTrue(first.mailsTo("s2@mail.test").isEmpty());
            }
            // An address that does not parse makes sendMail return false instead of throwing.
            assertFalse(mail.sendMail("not an address", "x", "y"));
        }
        // Both test servers are closed here, so there is no server to send to and sendMail returns
        // false.
        assertFalse(mail.sendMail("s3@mail.test", "x", "y"));
    }

    /** M5: a delivery report gives the original recipient and whether the failure is final. */
    @Test
    void parseBounce() throws Exception {
        EmailReceiptParser permanent = new EmailReceiptParser(bounce(
            "550 5.1.1 <gone@mail.test>: Recipient address rejected: User unknown"));
        // The recipient comes from the To line in the original-message section of the text, not
        // from the bounce's own recipient.
        assertEquals("gone@mail.test", permanent.getRecipient());
        // The 550 reply counts as final and the 451 greylisting reply as temporary; a
        // domain-not-found text also counts as final without any reply code.
        assertTrue(permanent.isPermanentFailure());

        EmailReceiptParser temporary = new EmailReceiptParser(bounce(
            "451 4.7.1 Greylisted, please try again later"));
        assertEquals("gone@mail.test", temporary.getRecipient());
        assertFalse(temporary.isPermanentFailure());
        assertTrue(new EmailReceiptParser(bounce("domain not found: mail.test"))
            .isPermanentFailure());

        // A message without the original header (or not plain text) tells nothing.
        MimeMessage plain = new MimeMessage((Session) null);
        plain.setText("Just a mail with an error\nin it");
        // Without the original header section there is no recipient, so the result is null.
        assertNull(new EmailReceiptParser(plain).getRecipient());
        MimeMessage multipart = new MimeMessage((Session) null);
        MimeBodyPart part = new MimeBodyPart();
        part.setText(bounceText("550 unknown"));
        // The same bounce text inside a multipart body yields nothing: no recipient and not
        // permanent, despite its 550 reply.
        multipart.setContent(new MimeMultipart(part));
        multipart.saveChanges();
        EmailReceiptParser report = new EmailReceiptParser(multipart);
        assertNull(report.getRecipient());
        assertFalse(report.isPermanentFailure());
    }

    private static VelocityContext friendContext() {
        VelocityContext context = new VelocityContext();
        context.put("sender", "m1@mail.test");
        context.put("target", "<b>Friend</b>");
        // The ampersand in this URL checks that values are escaped inside attributes too.
        context.put("registerURL", "http://m1.test/register?ref=a&x=1");
        return context;
    }

    /**
     * Reads a template's bundled default from the classpath as UTF-8, to compare with the
     * installed copy; the test fails if the resource is missing.
     */
    private static String defaultSource(String file) throws Exception {
        try (InputStream in = MailJobsTest.class.getClassLoader()
            .getResourceAsStream(EmailTemplate.defaultTemplateDir + '/' + file))
        {
            assertNotNull(in, file);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return a bounce as a mail provider's delivery system sends it, read back from an SMTP
     *         server
     */
    private MimeMessage bounce(String smtpReply) throws Exception {
        // Each bounce gets its own test server, which try-with-resources closes after the message
        // is read back.
        try (TestMail mail = TestMail.start(server)) {
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", "127.0.0.1");
            props.setProperty("mail.smtp.port", String.valueOf(mail.port()));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom("mailer-daemon@mail.test");
            message.setRecipients(MimeMessage.RecipientType.TO, "bounces@mail.test");
            message.setSubject("Mail delivery failed: returning message to sender");
            message.setText(bounceText(smtpReply));
            // The message is sent over SMTP and read back, so its headers and encoding are those
            // of a delivered message rather than the in-memory one.
            Transport.send(message);
            return mail.awaitMail("bounces@mail.test", 5000);
        }
    }

    /**
     * Mimics an automatic failure report: the SMTP reply line sits in the middle, and the original
     * message header, including its To line, follows the marker line.
     */
    private static String bounceText(String smtpReply) {
        return "This message was created automatically by mail delivery software.\n\n"
            + "A message that you sent could not be delivered to one or more of its\n"
            + "recipients. The mail server of the recipient reported this error:\n"
            + "<gone@mail.test>: host mx.mail.test said:\n"
            + smtpReply + "\n\n"
            + "--- The header of the original message is following. ---\n\n"
            + "From: server@mail.test\n"
            + "To: gone@mail.test\n"
            + "Subject: Welcome\n"
            + "Message-ID: <1@mail.test>\n";
    }
}
