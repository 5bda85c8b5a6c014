/*
 * Stand-in for the SMTP server the server sends its mails to, for manual runs: GreenMail
 * (com.icegreen:greenmail) on this machine. It accepts every mail, prints each one (recipients,
 * subject, text with its links) to the console, and keeps them for an IMAP client (user and
 * password = the recipient address). Tests start GreenMail in-process instead.
 *
 * Usage: SmtpStandIn [smtpPort (default 2525)] [imapPort (default 3143)]
 * Server settings: mail.smtp.host=127.0.0.1:<smtpPort> and mail.from.email=<any address>.
 */
package standin.smtp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class SmtpStandIn {

    private SmtpStandIn() {
    }

    public static void main(String[] args) throws Exception {
        int smtpPort = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        int imapPort = args.length > 1 ? Integer.parseInt(args[1]) : 3143;
        GreenMail greenMail = new GreenMail(new ServerSetup[]{
            new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            greenMail.stop();
            stopped.countDown();
        }));
        System.out.println("SMTP on 127.0.0.1:" + smtpPort + ", IMAP on 127.0.0.1:" + imapPort
            + " (Ctrl-C stops)");

        // GreenMail lists the mails by mailbox, a mail to several recipients once in each.
        Set<String> printed = new HashSet<>();
        while (stopped.getCount() > 0) {
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                if (printed.add(message.getMessageID())) {
                    print(message);
                }
            }
            Thread.sleep(500);
        }
    }

    private static void print(MimeMessage message) {
        try {
            Address[] to = message.getAllRecipients();
            System.out.println("---- Mail to " + (to != null ? InternetAddress.toString(to) : "?")
                + " from " + InternetAddress.toString(message.getFrom()));
            System.out.println("Subject: " + message.getSubject());
            System.out.println(textOf(message));
        } catch (Exception e) {
            System.out.println("---- Unreadable mail: " + e);
        }
    }

    private static String textOf(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part child = multipart.getBodyPart(i);
                // An attachment appears only as its file name and its content is never printed.
                text.append(child.getFileName() != null
                    ? "[attachment " + child.getFileName() + "]\n"
                    : textOf(child));
            }
            return text.toString();
        }
        // Only the printed text changes: &amp; becomes & so links read as typed, while the mail
        // kept for IMAP stays as it was received.
        return String.valueOf(content).replace("&amp;", "&");
    }
}
