/*
 * Exports accounts as CSV, either streamed back in the HTTP response or zipped and mailed in the
 * background. doGet builds a download name from the optional query and the current date, and
 * limits the filter to the caller's organization unless the caller holds AdminPermission. It then
 * picks a mail address: the email parameter, or for results above EMAIL_THRESHOLD the caller's own
 * address or the configured admin address. With an address, a scheduled AccountTransactions task
 * runs createCsvReport, zips the file and mails it; without one, createCsvReport and
 * writeCsvResponse serve it directly. Both paths first write the CSV to a temp file.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.util.MimeTypes;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.servlet.AccountCsvWriter;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountsCsvPage extends BaseWebServlet {

    /**
     * Result size above which a request without an email parameter is mailed, not downloaded: 1000
     * accounts still download, 1001 are mailed.
     */
    private static final int EMAIL_THRESHOLD = 1000;

    public AccountsCsvPage(final Controller controller) {
        super(controller);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // POST is handled exactly like GET, so query and email work with either method.
        doGet(request, response);
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        requiredOrganizationAdminPermission();
        final Account loggedInAccount = getAccount();

        // Might want to filter accounts
        final String query = request.getParameter("query");

        // An explicit email forces mailed delivery, however many accounts match.
        final String email = request.getParameter("email");

        String csvFileName = "accounts-";
        if (StringUtils.isNotBlank(query)) {
            // The raw query is used for filtering, but only its filename-safe form goes into the
            // name, giving accounts-<query>-<date>.csv; a blank query gives accounts-<date>.csv.
            String s = PathUtils.removeInvalidFilenameChars(query);
            csvFileName = csvFileName + s + "-";
        }
        // Spaces in the date text become hyphens and letters are uppercased, so the date forms one
        // file-name token.
        final String today = Format.formatDateCanonical(new Date()).replace(' ', '-').toUpperCase();
        csvFileName = csvFileName + today;

        csvFileName = csvFileName + ".csv";

        // The lambda below can only capture effectively final locals, and csvFileName is
        // reassigned above, hence this copy.
        final String csvFileNameCopy = csvFileName;

        final AccountFilterModel afm = new AccountFilterModel();
        afm.setUsername(query);
        // Non-admins may only export accounts of their own organization; one without an
        // organization is refused instead of getting an unfiltered list.
        if (!loggedInAccount.hasPermission(AdminPermission.INSTANCE)) {
            if (StringUtils.isBlank(loggedInAccount.getOrganizationOID())) {
                throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                        + getAccount().getUsername() + ". Not a member of a organization.");
            }
            afm.setMemberOfOrganizationOID(loggedInAccount.getOrganizationOID());
        }

        final Collection<Account> accounts = getDAOProvider().getAccountDAO().findByFilter(afm);
        final String emailAddress;
        // Automatic mailing only applies to large exports with no address given; admins get the
        // configured admin mailbox, everyone else their own address from MailService.
        if (accounts.size() > EMAIL_THRESHOLD && StringUtils.isBlank(email)) {
            if (!loggedInAccount.hasPermission(AdminPermission.INSTANCE)) {
                emailAddress = MailService.getInstance(getController()).getEmailAddress(loggedInAccount);
            } else {
                emailAddress = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController());
            }
        } else {
            emailAddress = email;
        }

        // If the chosen address is blank, for example when no admin mail is configured, even a
        // large export falls back to a direct download.
        if (StringUtils.isNotBlank(emailAddress)) {
            // Asynchronous generation.
            getController().schedule(new AccountTransactions(loggedInAccount, () -> {
                try {
                    Path path = createCsvReport(accounts);
                    // The zip sits next to the temp CSV, named after it with .zip appended.
                    final Path zipFile = path.getParent().resolve(path.getFileName().toString() + ".zip");
                    try {
                        PathUtils.zipFile(path, zipFile);

                        // The attachment uses the download name plus .zip, not the temp file name.
                        sendReportByEmail(emailAddress, csvFileNameCopy + ".zip", zipFile);
                    } finally {
                        Files.deleteIfExists(zipFile);
                    }
                    Files.delete(path);
                } catch (IOException e) {
                    // The task runs after the response has been written, so the caller never sees
                    // this logged failure.
                    logSevere("Unable to produce csv report. " + e, e);
                }
            }), 0);

            response.getWriter().write("File will be emailed to " + emailAddress);
        } else {
            Path path = createCsvReport(accounts);
            // The temp file is deleted after streaming; a failed delete is only logged, since the
            // response has already been sent.
            writeCsvResponse(response, csvFileName, path);
            try {
                Files.delete(path);
            } catch (IOException e) {
                logWarning("Unable to delete file " + path + ". " + e);
            }
        }
    }

    /**
     * Sends one message with the zip attached, using the same text for subject and body; a false
     * result from MailService becomes a RuntimeException.
     */
    private void sendReportByEmail(String emailAddress, String filename, Path zipFile) {
        final MailService mailService = MailService.getInstance(getController());
        final String title = "PowerFolder Server accounts reports (" + filename + ")";
        final boolean sent = mailService.send(mailService.createMessage(emailAddress,
                title,
                title,
                MailService.createAttachment(zipFile, filename)));
        if (!sent) {
            throw new RuntimeException("Failed to send email to " + emailAddress);
        }
    }

    private void writeCsvResponse(HttpServletResponse response, String csvFileName, Path path) throws IOException {
        // The MIME type comes from the temp file's extension, which createCsvReport always sets to
        // .csv.
        final String mimeType = MimeTypes.getMimeType(path.getFileName().toString());
        response.setContentType(mimeType);
        response.setHeader("Content-Disposition", "attachment;filename=\"" + csvFileName + "\"");
        response.setCharacterEncoding("UTF-8");
        response.setContentLength((int) Files.size(path));
        final OutputStream outputStream = response.getOutputStream();
        // Copy errors are logged, not thrown, and the stream is closed in every case.
        try {
            StreamUtils.copyToStream(path, outputStream);
        } catch (IOException e) {
            logWarning("Unable to serve account csv file " + path.toAbsolutePath().toString() + ": " + e);
            logFiner(e);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Converts each account to AccountDetails and writes them with AccountCsvWriter into a new
     * temp file that the caller must delete.
     */
    private Path createCsvReport(final Collection<Account> accounts) throws IOException {
        final Collection<AccountDetails> adcollection = new ArrayList<>(accounts.size());
        for (Account acc : accounts) {
            AccountDetails ad = collectAccountDetails(acc);
            // Accounts whose details come back null still appear in the CSV, with -1 for both
            // numbers and null for the last argument.
            if (ad == null) {
                // Create dummy, no permission check
                ad = new AccountDetails(acc, -1, -1, null);
            }
            adcollection.add(ad);
        }
        logInfo("Serving " + accounts.size() + " accounts as CSV");

        final Path path = Files.createTempFile("accounts", ".csv");
        AccountCsvWriter.write(path, adcollection, null);
        return path;
    }
}
