/*
 * Static CSV export. write opens the target file as UTF-8, replacing its content, and writes the
 * fixed header row. It then writes one eleven-column row per account, in the collection's
 * iteration order, with null values turned into empty cells. The writer and the CSVWriter are
 * closed by try-with-resources, also when a row fails.
 */
package de.prinonor.powerfolder.server.servlet;

import au.com.bytecode.opencsv.CSVWriter;

import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Writes accounts with their usage as CSV (one header line, UTF-8) for the admin's account
 * export.
 */
public final class AccountCsvWriter {

    /** Separator used when none is given; the same as the account import reads. */
    static final char DEFAULT_SEPARATOR = ';';

    private static final String[] HEADER = {"Username", "Display name", "Emails",
        "Organization", "Storage quota (bytes)", "Space used (bytes)", "Valid till",
        "Last login", "Custom1", "Custom2", "Custom3"};

    private AccountCsvWriter() {
    }

    /**
     * Writes the accounts to a file, replacing its content.
     *
     * @param path
     *            the target file
     * @param accountDetails
     *            the accounts with their usage; a space used below 0 means unknown
     * @param separator
     *            the column separator (its first character), null for ';'
     * @throws IOException
     *             if the file cannot be written
     */
    public static void write(Path path, Collection<AccountDetails> accountDetails,
        String separator) throws IOException
    {
        // Only the first character is used, e.g. ",;" gives ','; null or empty gives ';'.
        char sep = separator == null || separator.isEmpty()
            ? DEFAULT_SEPARATOR
            : separator.charAt(0);
        // One formatter per call, used by this thread only; dates are written in the JVM's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
            CSVWriter csv = new CSVWriter(out, sep))
        {
            csv.writeNext(HEADER);
            for (AccountDetails details : accountDetails) {
                Account account = details.getAccount();
                // Entries without an account are skipped, so the file can have fewer rows than the
                // collection has entries.
                if (account == null) {
                    continue;
                }
                OnlineStorageSubscription subscription = account.getOSSubscription();
                List<String> emails = account.getEmails();
                // Cells follow the HEADER order. Several emails share one cell, joined by commas.
                // Quota and validity are empty without a subscription, and a negative space used
                // gives an empty cell.
                csv.writeNext(new String[]{account.getUsername(), account.getDisplayName(),
                    emails != null ? String.join(",", emails) : "",
                    nonNull(account.getOrganizationOID()),
                    subscription != null ? String.valueOf(subscription.getStorageSize()) : "",
                    details.getSpaceUsed() >= 0 ? String.valueOf(details.getSpaceUsed()) : "",
                    format(dateFormat, subscription != null ? subscription.getValidTill() : null),
                    format(dateFormat, account.getLastLoginDate()),
                    nonNull(account.getCustom1()), nonNull(account.getCustom2()),
                    nonNull(account.getCustom3())});
            }
        }
    }

    private static String format(SimpleDateFormat format, Date date) {
        return date != null ? format.format(date) : "";
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
