/*
 * Parses a delivery-failure receipt once, in the constructor, and exposes the bounced recipient
 * and whether the failure is permanent. The plain-text body is split at a fixed separator line,
 * the text after it is parsed as the original message's headers to get its first To address, and
 * the lines after the first "error" token decide the failure type. Any problem is logged and
 * leaves recipient null and permanentFailure false.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.ByteArrayInputStream;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class EmailReceiptParser extends Loggable {
    private static final String HEADER_SEPARATOR = "--- The header of the original message is following. ---";
    private static final String ERROR_TOKEN = "error";
    private MimeMessage originalMessage;
    private MimeMessage headerMessage;
    private String recipient;
    private boolean permanentFailure;

    public EmailReceiptParser(MimeMessage message) {
        Reject.ifNull(message, "Message is null");
        this.originalMessage = message;
        this.parseReceipt();
    }

    private void parseReceipt() {
        String content = null;
        try {
            Object contentObject = this.originalMessage.getContent();
            // Multipart or other non-text bodies are not parsed, so both results keep their
            // defaults.
            if (!(contentObject instanceof String)) {
                this.logWarning("Content not string. is: " + contentObject);
                return;
            }

            content = (String) this.originalMessage.getContent();
            int headerSeparatorIndex = content.indexOf(HEADER_SEPARATOR);
            if (headerSeparatorIndex <= 0) {
                this.logWarning("Original message separator not found: " + contentObject);
                return;
            }

            String headerContentStr = content.substring(headerSeparatorIndex + HEADER_SEPARATOR.length());
            headerContentStr = headerContentStr.trim();
            ByteArrayInputStream bIn = new ByteArrayInputStream(headerContentStr.getBytes("UTF-8"));

            this.headerMessage = new MimeMessage(null, bIn);
            this.recipient = this.headerMessage.getRecipients(Message.RecipientType.TO)[0].toString();
            // Searches the whole body, case-sensitively, not only the part after the separator.
            int errorIndex = content.indexOf(ERROR_TOKEN);
            if (errorIndex <= 0) {
                this.logWarning("No error found in msg");
                return;
            }

            String errorContentStr = content.substring(errorIndex);
            errorContentStr = errorContentStr.trim();
            LineNumberReader reader = new LineNumberReader(new StringReader(errorContentStr));
            // Discards the rest of the line that holds the token; the next two lines carry the
            // status text.
            reader.readLine();
            String line1 = reader.readLine();
            String line2 = reader.readLine();
            // A leading 5, as in a 550 status line, or a domain-not-found line marks a permanent
            // failure; if a line is missing, readLine returns null and the resulting exception is
            // logged by the catch below with permanentFailure still false.
            this.permanentFailure = line1.startsWith("5") || line2.startsWith("5") || line2.startsWith("domain not found");
            if (!this.permanentFailure) {
                this.logWarning(line1 + "\n" + line2);
            }
        } catch (Exception e) {
            this.logWarning("Unable to parse email receipt. " + e + "\n" + content, e);
        }

    }

    public String getRecipient() {
        return this.recipient;
    }

    public boolean isPermanentFailure() {
        return this.permanentFailure;
    }
}
