/*
 * Builds and sends server mail through JavaMail and holds static checks on mail addresses, one
 * instance per Controller. createMessage builds a message with sender, reply-to and body type
 * taken from the settings; send fills in a missing sender and hands it to Transport; sendMail
 * chains both after checking the recipient. The SMTP Session is cached and rebuilt whenever the
 * joined MAIL_* values differ from those it was built with, or after reconfigure. The address
 * helpers pick the address an account is mailed at and decide per domain whether self-activation
 * by mail applies.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail over SMTP with the MAIL_* settings (host with optional ":port", user, password -
 * kept obfuscated in MAIL_SMTP_PASSWORD_OBF or plain in MAIL_SMTP_PASSWORD -, STARTTLS or SSL)
 * and answers questions about mail addresses.
 * <p>
 * A body that starts like HTML (the rendered mail templates) is sent as text/html, any other
 * as text/plain; both in UTF-8. Messages get the default sender (MAIL_DEFAULT_FROM_EMAIL, else
 * MAIL_ADMIN_EMAIL) unless the caller sets another one.
 */
public class MailService extends PFComponent {

    /**
     * Weak keys let an instance go with its Controller; getInstance is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<Controller, MailService> INSTANCES = new WeakHashMap<>();

    /**
     * Used for the connect, read and write timeouts of the SMTP connection.
     */
    private static final int TIMEOUT_MS = 30_000;

    /**
     * Address syntax accepted as a mail address: local part, '@', domain with a dot.
     */
    private static final Pattern EMAIL = Pattern.compile(
        "^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"
            + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");

    /**
     * Domains of free mail providers: an address there says nothing about its owner's company.
     */
    private static final Set<String> FREE_MAIL_DOMAINS = Set.of("gmail.com", "googlemail.com",
        "yahoo.com", "yahoo.de", "yahoo.co.uk", "yahoo.fr", "ymail.com", "hotmail.com",
        "hotmail.de", "hotmail.co.uk", "hotmail.fr", "outlook.com", "outlook.de", "live.com",
        "live.de", "msn.com", "aol.com", "aol.de", "icloud.com", "me.com", "mac.com", "gmx.de",
        "gmx.net", "gmx.at", "gmx.ch", "gmx.com", "web.de", "t-online.de", "freenet.de",
        "arcor.de", "mail.de", "posteo.de", "mailbox.org", "protonmail.com", "proton.me",
        "mail.com", "mail.ru", "yandex.ru", "yandex.com", "zoho.com", "gmx.fr", "libero.it",
        "orange.fr", "wanadoo.fr", "free.fr", "laposte.net", "qq.com", "163.com", "126.com");

    /**
     * Volatile so that the reset done by reconfigure, which does not take the lock, is seen by the
     * next synchronized getSession, the only place a session is built.
     */
    private volatile Session session;

    /**
     * The MAIL_* settings the session was made with: a changed setting makes a new session.
     */
    private volatile String sessionSettings;

    private MailService(Controller controller) {
        super(controller);
    }

    /**
     * @param controller
     * @return the mail service of the controller.
     */
    public static synchronized MailService getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        return INSTANCES.computeIfAbsent(controller, MailService::new);
    }

    // Addresses **************************************************************

    /**
     * @param email
     * @return true if the text is a syntactically valid mail address ("a@b.c").
     */
    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }
        String trimmed = email.trim();
        // The regex runs first and JavaMail's strict parsing second, so an address must satisfy
        // both; surrounding whitespace is ignored.
        if (trimmed.isEmpty() || !EMAIL.matcher(trimmed).matches()) {
            return false;
        }
        try {
            // Strict parsing plus validate applies JavaMail's own address rules on top of the
            // regex; a rejection ends in false, not an exception.
            new InternetAddress(trimmed, true).validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * @param email
     * @return true if the address belongs to a free mail provider (gmail.com, gmx.de, ...).
     */
    public static boolean isFreeMailAddress(String email) {
        String domain = domainOf(email);
        return domain != null && FREE_MAIL_DOMAINS.contains(domain);
    }

    /**
     * @param account
     * @return the address mails to the account go to: its username if that is a mail address,
     *         else its first valid mail address; null if it has none.
     */
    public String getEmailAddress(Account account) {
        if (account == null) {
            return null;
        }
        // The username is preferred over the stored address list, even when the list also holds
        // valid addresses.
        if (isValidEmail(account.getUsername())) {
            return account.getUsername().trim();
        }
        List<String> emails = account.getEmails();
        if (emails != null) {
            for (String email : emails) {
                if (isValidEmail(email)) {
                    // Returns the first valid entry in list order, trimmed; invalid entries are
                    // skipped rather than ending the search.
                    return email.trim();
                }
            }
        }
        return null;
    }

    /**
     * Derives a mail address from the account's username.
     *
     * @param account
     * @param lowerCase
     *            true to return it in lower case
     * @return the username if it is a mail address, else null.
     */
    public String createEmailAddress(Account account, boolean lowerCase) {
        if (account == null || !isValidEmail(account.getUsername())) {
            return null;
        }
        String address = account.getUsername().trim();
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return lowerCase ? address.toLowerCase(Locale.ROOT) : address;
    }

    /**
     * @return the address of the server's administrator (MAIL_ADMIN_EMAIL) or null.
     */
    public String getAdminAddress() {
        String admin = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController());
        // An invalid setting is treated the same as an unset one.
        return isValidEmail(admin) ? admin.trim() : null;
    }

    /**
     * @return the default sender address: MAIL_DEFAULT_FROM_EMAIL, else MAIL_ADMIN_EMAIL; null
     *         if neither is set.
     */
    public String getDefaultSender() {
        String from = ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.getValue(getController());
        if (isValidEmail(from)) {
            return from.trim();
        }
        return getAdminAddress();
    }

    /**
     * @return a new address object of the default sender with its display name
     *         (MAIL_DEFAULT_FROM_NAME); null if no sender is set.
     */
    public InternetAddress getFromAddress() {
        String address = getDefaultSender();
        if (address == null) {
            return null;
        }
        try {
            InternetAddress from = new InternetAddress(address);
            String name = ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME.getValue(getController());
            if (StringUtils.isNotBlank(name)) {
                // The display name is encoded as UTF-8 so non-ASCII names survive in the header.
                from.setPersonal(name.trim(), "UTF-8");
            }
            return from;
        } catch (AddressException | UnsupportedEncodingException e) {
            // Also reached when the address passed isValidEmail but InternetAddress still rejects
            // it; the message then has no From, and send refuses it.
            logWarning("Invalid default sender " + address + ": " + e);
            return null;
        }
    }

    /**
     * Tells whether a newly registered address activates its account itself by mail, or waits
     * for an administrator. REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION lists the mail domains
     * that activate themselves (comma separated); blank means all.
     *
     * @param email
     * @return true if the owner of the address verifies it by mail.
     */
    public boolean requiresMailVerification(String email) {
        if (!isValidEmail(email)) {
            return false;
        }
        String domains = ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION
            .getValue(getController());
        // A blank setting allows self-activation for every valid address.
        if (StringUtils.isBlank(domains)) {
            return true;
        }
        String domain = domainOf(email);
        for (String allowed : domains.split(",")) {
            String d = allowed.trim().toLowerCase(Locale.ROOT);
            if (d.startsWith("@")) {
                d = d.substring(1);
            }
            if ("*".equals(d) || d.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    // Messages ***************************************************************

    /**
     * @param file
     * @param fileName
     *            the name the recipient sees
     * @return an attachment for {@link #createMessage(String, String, String, DataSource...)}.
     */
    public static DataSource createAttachment(Path file, String fileName) {
        Reject.ifNull(file, "File");
        // The anonymous subclass only changes the name the recipient sees; the content is still
        // read from the given file when the message is written.
        return new FileDataSource(file.toFile()) {
            @Override
            public String getName() {
                // A blank fileName falls back to the file's own name on disk.
                return StringUtils.isNotBlank(fileName) ? fileName : super.getName();
            }
        };
    }

    /**
     * Creates a message from the default sender (and reply-to, if set).
     *
     * @param to
     *            the recipient
     * @param subject
     * @param body
     *            HTML (if it starts with a tag) or plain text
     * @param attachments
     *            files to attach
     * @return the message or null if it cannot be created (e.g. an invalid recipient).
     */
    public MimeMessage createMessage(String to, String subject, String body,
        DataSource... attachments)
    {
        try {
            // Building the message on getSession() ties it to the current settings, which
            // Transport.send later uses for delivery.
            MimeMessage message = new MimeMessage(getSession());
            message.setRecipients(MimeMessage.RecipientType.TO,
                InternetAddress.parse(to, false));
            // A null subject becomes empty; UTF-8 lets a non-ASCII subject be encoded into the
            // header.
            message.setSubject(subject != null ? subject : "", "UTF-8");
            message.setSentDate(new Date());
            InternetAddress from = getFromAddress();
            // Without a configured sender the From header stays empty here; send tries again later
            // and refuses the message if there is still none.
            if (from != null) {
                message.setFrom(from);
            }
            String replyTo = ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL
                .getValue(getController());
            // Reply-To is set only when MAIL_DEFAULT_REPLYTO_EMAIL is a valid address; an invalid
            // value is ignored without a warning.
            if (isValidEmail(replyTo)) {
                InternetAddress replyAddress = new InternetAddress(replyTo.trim());
                String replyName = ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME
                    .getValue(getController());
                if (StringUtils.isNotBlank(replyName)) {
                    replyAddress.setPersonal(replyName.trim(), "UTF-8");
                }
                message.setReplyTo(new Address[]{replyAddress});
            }
            String text = body != null ? body : "";
            // The body type is chosen once and applies to the text in both the single-part and the
            // multipart form.
            String subtype = isHtml(text) ? "html" : "plain";
            // Without attachments the message is a single text part; with them the text part comes
            // first, followed by one part per attachment named after its DataSource.
            if (attachments == null || attachments.length == 0) {
                message.setText(text, "UTF-8", subtype);
            } else {
                Multipart multipart = new MimeMultipart();
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(text, "UTF-8", subtype);
                multipart.addBodyPart(textPart);
                for (DataSource attachment : attachments) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.setDataHandler(new DataHandler(attachment));
                    filePart.setFileName(attachment.getName());
                    multipart.addBodyPart(filePart);
                }
                message.setContent(multipart);
            }
            // Fixes the headers now, such as Content-Type and Message-ID, so the returned message
            // is complete before anyone sends it.
            message.saveChanges();
            return message;
        } catch (MessagingException | UnsupportedEncodingException e) {
            logWarning("Unable to create mail to " + to + ": " + e);
            return null;
        }
    }

    /**
     * Sends a message. A message without sender gets the default sender.
     *
     * @param message
     *            the message, may be null (then nothing is sent)
     * @return true if the SMTP server accepted the message.
     */
    public boolean send(MimeMessage message) {
        if (message == null) {
            return false;
        }
        // Checked before touching the message, so a server without MAIL_SMTP_HOST never tries to
        // connect.
        if (!ConfigurationServerEntry.MAIL_SMTP_HOST.hasNonBlankValue(getController())) {
            logWarning("Unable to send mail: no SMTP server configured (MAIL_SMTP_HOST)");
            return false;
        }
        try {
            // getFrom returns null when the message has no From header; a sender set by the caller
            // is kept as is.
            if (message.getFrom() == null || message.getFrom().length == 0) {
                InternetAddress from = getFromAddress();
                if (from == null) {
                    logWarning("Unable to send mail: no sender configured (MAIL_DEFAULT_FROM_EMAIL)");
                    return false;
                }
                message.setFrom(from);
            }
            // Needed again because the sender may have just been added; the headers saved by
            // createMessage would otherwise be out of date.
            message.saveChanges();
            // Uses the session the message was created with, so settings changed after
            // createMessage do not affect this message.
            Transport.send(message);
            // The guard avoids building the recipient string when FINE logging is off.
            if (isFine()) {
                logFine("Mail sent to " + InternetAddress.toString(message.getAllRecipients())
                    + ": " + message.getSubject());
            }
            return true;
        } catch (MessagingException e) {
            logWarning("Unable to send mail: " + e);
            return false;
        }
    }

    /**
     * Creates and sends a message.
     *
     * @param to
     *            the recipient
     * @param subject
     * @param body
     *            HTML (if it starts with a tag) or plain text
     * @return true if the SMTP server accepted the message.
     */
    public boolean sendMail(String to, String subject, String body) {
        // Checked here so an invalid recipient is logged together with the subject instead of
        // failing later inside createMessage.
        if (!isValidEmail(to)) {
            logWarning("Not sending mail '" + subject + "': invalid recipient " + to);
            return false;
        }
        return send(createMessage(to.trim(), subject, body));
    }

    /**
     * Applies changed MAIL_* settings to the next message. (A message notices changed settings
     * by itself, too.)
     */
    public void reconfigure() {
        // Only drops the cached session; a message already created keeps its own session.
        session = null;
    }

    // Internal ***************************************************************

    /**
     * @return the session for the current MAIL_* settings; a new one after a setting changed.
     */
    private synchronized Session getSession() {
        // Synchronized so two threads never build sessions at once and sessionSettings always
        // describes the cached session; the fingerprint is rebuilt on every call, so a changed
        // setting takes effect even without reconfigure.
        String settings = currentSettings();
        Session s = session;
        if (s == null || !settings.equals(sessionSettings)) {
            s = createSession();
            session = s;
            sessionSettings = settings;
        }
        return s;
    }

    private String currentSettings() {
        Controller c = getController();
        StringBuilder b = new StringBuilder();
        for (ConfigurationServerEntry entry : new ConfigurationServerEntry[]{
            ConfigurationServerEntry.MAIL_SMTP_HOST, ConfigurationServerEntry.MAIL_SMTP_USER,
            ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF,
            ConfigurationServerEntry.MAIL_SMTP_PASSWORD,
            ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED,
            ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED,
            ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND})
        {
            // A newline after each value keeps neighbouring values from running together, so
            // different settings cannot form the same text.
            b.append(entry.getValue(c)).append('\n');
        }
        return b.toString();
    }

    private Session createSession() {
        Controller c = getController();
        Properties props = new Properties();
        String host = ConfigurationServerEntry.MAIL_SMTP_HOST.getValue(c);
        boolean ssl = Boolean.TRUE.equals(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED.getValueBoolean(c));
        boolean starttls = Boolean.TRUE.equals(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED.getValueBoolean(c));
        // SSL selects the smtps protocol, and the host, port, timeout and auth properties below
        // are set under that protocol's prefix, e.g. mail.smtps.host.
        String protocol = ssl ? "smtps" : "smtp";
        props.setProperty("mail.transport.protocol", protocol);
        if (StringUtils.isNotBlank(host)) {
            String h = host.trim();
            int colon = h.lastIndexOf(':');
            // A port is split off only when there is exactly one colon with text on both sides:
            // "mailhost:587" gives host mailhost and port 587, while "::1" or "mailhost:" is used
            // whole as the host.
            if (colon > 0 && colon < h.length() - 1 && h.indexOf(':') == colon) {
                props.setProperty("mail." + protocol + ".port", h.substring(colon + 1));
                h = h.substring(0, colon);
            }
            // A blank MAIL_SMTP_HOST sets no host property; send refuses to send in that case
            // anyway.
            props.setProperty("mail." + protocol + ".host", h);
        }
        props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.setProperty("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MS));
        props.setProperty("mail." + protocol + ".writetimeout", String.valueOf(TIMEOUT_MS));
        if (starttls) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            // Requiring STARTTLS makes the connection fail rather than continue unencrypted when
            // the server does not offer it.
            props.setProperty("mail.smtp.starttls.required", "true");
        }
        if (Boolean.TRUE.equals(ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND.getValueBoolean(c))) {
            // Some Exchange servers refuse AUTH PLAIN; LOGIN works.
            props.setProperty("mail." + protocol + ".auth.plain.disable", "true");
        }
        String user = ConfigurationServerEntry.MAIL_SMTP_USER.getValue(c);
        // No user means no auth property and no Authenticator, so the session connects without
        // logging in.
        if (StringUtils.isBlank(user)) {
            return Session.getInstance(props);
        }
        props.setProperty("mail." + protocol + ".auth", "true");
        final String username = user.trim();
        // Username and password are read once here and captured by the Authenticator; a later
        // password change reaches it only through a new session, which the settings fingerprint
        // triggers.
        final String password = getPassword();
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }

    /**
     * @return the SMTP password: MAIL_SMTP_PASSWORD_OBF deobfuscated, else MAIL_SMTP_PASSWORD.
     */
    private String getPassword() {
        String obfuscated = ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController());
        if (StringUtils.isNotBlank(obfuscated)) {
            // If LoginUtil cannot turn the _OBF value into a password, the plain
            // MAIL_SMTP_PASSWORD is used instead.
            char[] password = LoginUtil.deobfuscate(obfuscated);
            if (password != null) {
                return new String(password);
            }
        }
        String plain = ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getValue(getController());
        // An unset password gives an empty string, never null, for PasswordAuthentication.
        return plain != null ? plain : "";
    }

    private static boolean isHtml(String body) {
        String start = body.stripLeading();
        // Both a leading "<" and a closing tag somewhere are required: "<p>Hi</p>" is HTML, while
        // "<3 thanks" stays plain text.
        return start.startsWith("<") && start.toLowerCase(Locale.ROOT).contains("</");
    }

    private static String domainOf(String email) {
        if (email == null) {
            return null;
        }
        int at = email.lastIndexOf('@');
        if (at < 0 || at == email.length() - 1) {
            return null;
        }
        return email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
    }
}
