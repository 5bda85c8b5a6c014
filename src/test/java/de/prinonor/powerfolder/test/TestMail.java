/*
 * Runs a GreenMail SMTP server on a free port for one test and redirects the shared test server's
 * outgoing mail there, with SENDER as the from address. Settings are recorded before their first
 * override and restored by close after GreenMail stops, even if stopping fails. Tests read mail
 * back by recipient: mailsTo filters all mail received so far, awaitMail polls that until one
 * appears or a deadline passes, and text flattens a body for comparison.
 */
package de.prinonor.powerfolder.test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * An SMTP server (GreenMail) on a free port for one test, with the shared test server's mail
 * settings pointed at it; {@link #close()} stops it and restores the settings. Mails are read
 * back per recipient.
 */
public final class TestMail implements AutoCloseable {

    /** Default sender set while the mail server runs. */
    public static final String SENDER = "server@mail.test";

    private final TestServer server;
    private final GreenMail greenMail;
    private final Map<String, String> saved = new LinkedHashMap<>();

    private TestMail(TestServer server) {
        this.server = server;
        greenMail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        // Started first, since the host value below, which carries host and port together, reads
        // the port from the running SMTP service.
        greenMail.start();
        set("mail.smtp.host", "127.0.0.1:" + greenMail.getSmtp().getPort());
        set("mail.from.email", SENDER);
    }

    /**
     * @return a started mail server the test server sends to
     */
    public static TestMail start(TestServer server) {
        return new TestMail(server);
    }

    /**
     * @return the port the SMTP server listens on
     */
    public int port() {
        return greenMail.getSmtp().getPort();
    }

    /**
     * Sets a config value of the test server until {@link #close()} (then the old value returns).
     */
    public void set(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, server.controller().getConfig().getProperty(key));
        }
        server.setConfig(key, value);
    }

    /**
     * @return the mails received so far for the address
     */
    public List<MimeMessage> mailsTo(String address) {
        List<MimeMessage> result = new ArrayList<>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            try {
                // Covers the To, Cc and Bcc recipients; it is null when the mail has none, hence
                // the check.
                Address[] to = message.getAllRecipients();
                if (to != null) {
                    for (Address a : to) {
                        // A case-insensitive substring test: a recipient whose text merely
                        // contains the address, such as one with a display name or a longer local
                        // part, also counts.
                        if (a.toString().toLowerCase().contains(address.toLowerCase())) {
                            result.add(message);
                            // One match is enough, so a mail listing the address twice is added
                            // only once.
                            break;
                        }
                    }
                }
            } catch (MessagingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Waits for the first mail to the address.
     *
     * @return the mail
     * @throws AssertionError
     *             if none arrives within the timeout
     */
    public MimeMessage awaitMail(String address, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<MimeMessage> mails = mailsTo(address);
            if (!mails.isEmpty()) {
                return mails.get(0);
            }
            // Checked after the first look, so even a timeout of 0 reads the received mails once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No mail to " + address + " within " + timeoutMillis
                    + " ms");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * @return the decoded text of a single-part mail: line ends "\n", &amp;amp; turned back into
     *         &amp;
     */
    public static String text(MimeMessage message) {
        try {
            // For a single text part getContent returns the decoded String; multipart content
            // would give only its object's toString.
            return String.valueOf(message.getContent()).replace("\r\n", "\n")
                .replace("&amp;", "&");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            greenMail.stop();
        } finally {
            saved.forEach(server::setConfig);
        }
    }
}
