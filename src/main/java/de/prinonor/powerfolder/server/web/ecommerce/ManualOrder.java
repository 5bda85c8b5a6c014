/*
 * Serves an admin page that fulfils an order by hand and answers JSON account lookups from the
 * same URL. doRequest checks the form parameters and copies them into the shared Velocity context.
 * When the action is "process" and no check failed, processOrder writes and reloads a license key
 * file, registers it with the server folder, creates or updates the account and its organization,
 * stores them, then saves and mails a purchase message. getRecentOrders fills the page with the
 * newest orders read back from used key files on disk.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKey.LicenseKeyType;
import de.prinonor.powerfolder.pro.loader.LicenseKeyLoader;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.crm.OrderPaths;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.PasswordGenerator;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * Admin-only page to manually process a completed order: lookup or
 * create the customer account, assign server license key valid until a given
 * date, extend the OS subscription to the same date, write the license file and
 * mail the license key plus optional invoice link.
 */
public class ManualOrder extends VelocityPage {
    private static final long serialVersionUID = 1L;

    public ManualOrder(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "ecommerce/manual_order.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Runs before any parameter is read, so the JSON lookup branch also requires admin rights.
        requiredAdminPermission();

        String action = req.getParameter("action");
        // A lookup answers with JSON and skips all form checks, so a partly filled form can query
        // an account.
        if ("lookup".equalsIgnoreCase(action)) {
            sendAccountLookup(req, resp);
            return;
        }

        Account targetAccount = null;

        String email = req.getParameter("email");
        String error = "";
        // Trimming and lowercasing here makes the later account lookup, key file name and mail
        // address use the same normalized form.
        if (email != null) {
            email = email.trim().toLowerCase();
        }
        getContext().put("email", email);
        // Each failed check appends a sentence to error instead of returning early, so one submit
        // can report every bad field at once.
        if (!MailService.isValidEmail(email)) {
            error += "Email invalid. ";
        } else {
            // targetAccount stays null for an unknown email, and processOrder then creates a new
            // account.
            targetAccount = getDAOProvider().getAccountDAO().findByEmail(email);
            getContext().put("targetAccount", targetAccount);
        }
        String orderNumber = req.getParameter("orderNumber");
        if (StringUtils.isBlank(orderNumber)) {
            error += "Order number empty. ";
        } else {
            try {
                // Parsing only tests whether the text is numeric; for example "12345" becomes
                // "AVG-12345", while "X-12" stays as it is.
                Integer.valueOf(orderNumber);
                // Numeric order numbers get the shop prefix
                orderNumber = "AVG-" + orderNumber;
            } catch (Exception e) {
                // OK, order number contains characters
            }
        }
        getContext().put("orderNumber", orderNumber);
        String servers = req.getParameter("nComputers");
        getContext().put("nComputers", servers);
        // Zero is only a placeholder; processing never runs while error is non-blank, so a zero
        // count from a failed parse is never used.
        int numServers = 0;
        if (StringUtils.isBlank(servers)) {
            error += "Servers empty. ";
        } else {
            try {
                numServers = Integer.valueOf(servers);
            } catch (Exception e) {
                error += "Servers invalid. ";
            }
        }
        String expires = req.getParameter("expires");
        getContext().put("expires", expires);
        Date validTill = null;
        if (StringUtils.isBlank(expires)) {
            error += "Expiry date empty. ";
        } else {
            try {
                // Accepts the same forms as parseExpiryDate, so both ISO date-time and date-only
                // input are valid.
                validTill = parseExpiryDate(expires);
            } catch (Exception e) {
                error += "Expiry date invalid. ";
            }
        }
        String users = req.getParameter("users");
        getContext().put("users", users);
        int numUsers = 0;
        if (StringUtils.isBlank(users)) {
            error += "Users empty. ";
        } else {
            try {
                numUsers = Integer.valueOf(users);
            } catch (Exception e) {
                error += "Users invalid. ";
            }
        }
        getContext().put("action", action);
        // Errors are shown only when an action was sent, so opening the page with an empty form
        // shows no complaints.
        if (StringUtils.isNotBlank(action) && StringUtils.isNotBlank(error)) {
            getContext().put("error", error);
        }

        // A blank order number has no directory yet.
        Path orderPath = StringUtils.isBlank(orderNumber) ? null : getOrderPath(orderNumber);
        // Lets the page show that a directory for this order number already exists.
        getContext().put("processed", orderPath != null && Files.exists(orderPath));

        String invoice = req.getParameter("invoiceLink");
        if (StringUtils.isNotBlank(invoice)) {
            getContext().put("invoiceLink", invoice);
        }

        // Eight rows means up to 32 key files are read, as getRecentOrders asks for four files per
        // row.
        getContext().put("recentOrders", getRecentOrders(8));

        // Any action other than "process", including none, only renders the form with the values
        // gathered above.
        if (!"process".equalsIgnoreCase(action) || StringUtils.isNotBlank(error))
        {
            return;
        }

        processOrder(req, resp, targetAccount, email, orderNumber, numServers,
            validTill, numUsers, orderPath, invoice);
    }

    private void processOrder(HttpServletRequest req,
                              HttpServletResponse resp, Account account, String email,
                              String orderNumber, int numServers, Date validTill,
                              int numUsers, Path orderPath, String invoice)
            throws IOException
    {
        // The order directory must exist before the key file and the saved mail are written into
        // it.
        Files.createDirectories(orderPath);
        Path keyFile = writeLicenseKeyFile(orderPath, email, orderNumber, numServers, validTill, numUsers);
        // Reloading the file just written checks the whole store and load round trip, not only the
        // in-memory key.
        LicenseKey key = LicenseKeyLoader.getInstance().load(keyFile);
        getContext().put("key", key);
        if (key == null) {
            getContext().put("error", "Error while generating license");
            return;
        } else if (!key.isValid() || Files.notExists(keyFile)) {
            getContext().put("error",
                "Unable to generate license: " + key + " for " + email);
            return;
        }

        Folder licenseFolder = ServerContext.getInstance(getController()).getServerFolder();
        // Scanning the parent directories and the changed file lets the folder know the new file,
        // whose relative name is stored on the account below.
        FileInfo fInfo = FileInfoFactory.lookupInstance(licenseFolder, keyFile);
        licenseFolder.scanAllParentDirectories(fInfo);
        licenseFolder.scanChangedFile(fInfo);
        licenseFolder.recommendScanOnNextMaintenance();

        LicenseKeyManager lkManager = new LicenseKeyManager(getController());
        String password = null;
        // Only a new account gets a generated password; its non-null value later marks the account
        // as new in the mail.
        if (account == null) {
            account = AccountFactory.createAccountWithDefaults(
                getController());
            account.setUsername(email);
            account.setActivationDate(new Date());
            password = PasswordGenerator.generatePassword(10);
        }
        lkManager.assignLicense(account, 999999999, LicenseKeyType.SERVERCL);
        account.addLicenseKeyFile(fInfo.getRelativeName());
        // The same validTill drives the renewal and the OS subscription, so both end on the key's
        // expiry date.
        account.setAutoRenew(999, validTill, true);
        account.getOSSubscription().setValidTill(validTill);

        logInfo("License added to " + account.getUsername() + ": " + key);
        // The prefix decides the note, for example "AVG-12345" gives "Shop order #12345", while
        // other numbers get a note with the user and server counts.
        if (orderNumber.contains("AVG-")) {
            account.addNotesWithDate("Shop order #" + orderNumber.replace("AVG-", ""));
        } else {
            account.addNotesWithDate("Order " + orderNumber + " (" + numUsers + " accounts, " + numServers + " server)");
        }
        // Runs after the account's OS subscription has been set, because it reads the new date
        // from the account.
        syncOrganizationValidTill(account);

        // The account is stored before any mail is built, so a mail failure does not undo the
        // license assignment.
        getDAOProvider().getAccountDAO().store(account);
        final Account finalAccount = account;
        final boolean accountNew = password != null;
        try {
            MimeMessage mimeMessage = createPurchaseMessage(finalAccount,
                accountNew, password, key, invoice);
            if (mimeMessage != null) {
                // The message is saved to the order directory before the BCC recipient is added,
                // so the stored copy does not carry that recipient.
                OutputStream os = Files.newOutputStream(
                    orderPath.resolve("Purchase.eml"));
                mimeMessage.writeTo(os);
                os.close();
                mimeMessage.addRecipient(Message.RecipientType.BCC,
                    new InternetAddress("archive@shop.example"));
                MailService.getInstance(getController()).send(mimeMessage);
            }
        } catch (Exception e) {
            sendError(req, resp,
                "Unable to send email to " + email + ": " + e);
        }
    }

    /** Align org-level OS subscription with account validity created from the license. */
    private void syncOrganizationValidTill(Account account) {
        // Accounts outside an organization, or whose organization cannot be found, leave no
        // organization changes.
        if (!account.isMemberOfOrganization()) {
            return;
        }
        Organization org = getDAOProvider().getOrganizationDAO().findByID(account.getOrganizationOID());
        if (org == null) {
            return;
        }
        Date validTill = account.getOSSubscription().getValidTill();
        Date orgValidTill = org.getOSSubscription().getValidTill();
        // Only moves the organization date forward: it is set when missing or earlier, and a later
        // organization date is kept.
        if (orgValidTill == null || orgValidTill.before(validTill)) {
            org.getOSSubscription().setValidTill(validTill);
            getDAOProvider().getOrganizationDAO().store(org);
        }
    }

    /**
     * Best-effort: accept full timestamp, date-only (start of day), or canonical date.
     */
    private static Date parseExpiryDate(String text) throws ParseException {
        try {
            // Tries three forms in order; a date-time without zone is read in the server's zone, a
            // plain date becomes midnight of that day, and anything else goes to the canonical
            // format, whose ParseException reaches the caller.
            LocalDateTime ldt = LocalDateTime.parse(text);
            return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            try {
                LocalDate ld = LocalDate.parse(text);
                return Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException e2) {
                return Format.parseDateCanonical(text);
            }
        }
    }

    private void sendAccountLookup(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String email = req.getParameter("email");
        // Any failure is logged and the JSON built so far is still sent, so the client can receive
        // an empty object or only "exists".
        JSONObject json = new JSONObject();
        try {
            Account account = null;
            if (MailService.isValidEmail(email)) {
                account = getDAOProvider().getAccountDAO()
                    .findByEmail(email.trim().toLowerCase());
            }
            if (account == null) {
                json.put("exists", false);
            } else {
                json.put("exists", true);
                json.put("displayName", account.getDisplayName());
                Date validTill = account.getOSSubscription().getValidTill();
                // Expiry fields appear only when the subscription has a date; "validTillTime" is
                // epoch milliseconds for client-side comparison.
                if (validTill != null) {
                    json.put("validTill", Format.formatDateCanonical(validTill));
                    json.put("validTillTime", validTill.getTime());
                    json.put("expired", account.getOSSubscription().isExpired());
                }
            }
        } catch (Exception e) {
            logWarning("Account lookup for " + email + ": " + e);
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        json.write(resp.getWriter());
        resp.flushBuffer();
    }

    /**
     * Latest orders with distinct emails from the used license keys of the
     * current and the previous year, most recently modified first.
     */
    private List<Map<String, Object>> getRecentOrders(int maxOrders) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            Folder licenseFolder = ServerContext.getInstance(getController()).getServerFolder();
            // Key files are read from license_keys/used under the server folder's local base; if
            // that directory is missing, the list is empty.
            Path used = licenseFolder.getLocalBase().resolve("license_keys").resolve("used");
            if (Files.notExists(used)) {
                return result;
            }

            int currentYear = LocalDate.now().getYear();
            // Reads four times more files than rows, since files with no email or with a repeated
            // email are skipped.
            int keyFilesNeeded = maxOrders * 4;
            List<Path> files = new ArrayList<>();

            try (java.util.stream.Stream<Path> yearDirs = Files.list(used)) {
                List<Path> dirs = yearDirs
                    .filter(Files::isDirectory)
                    .filter(p -> parseDirectoryYear(p) >= currentYear - 1)
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .collect(Collectors.toList());

                for (Path dir : dirs) {
                    // Stops early once enough files are collected, so older year folders are not
                    // listed.
                    if (files.size() >= keyFilesNeeded) {
                        break;
                    }
                    collectKeyFiles(dir, files, keyFilesNeeded);
                }
            }

            // Files whose modification time cannot be read sort as zero and end up last.
            files.sort(Comparator.comparingLong(ManualOrder::getLastModifiedMillis).reversed());

            Set<String> seen = new HashSet<>();
            for (Path file : files) {
                if (result.size() >= maxOrders) {
                    break;
                }
                LicenseKey key = LicenseKeyLoader.getInstance().load(file);
                if (key == null || StringUtils.isBlank(key.getEmail())) {
                    continue;
                }
                String emailKey = key.getEmail().toLowerCase();
                // Deduplicates on the lowercased email, so the same customer appears once, with
                // their most recently modified key.
                if (!seen.add(emailKey)) {
                    continue;
                }

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("email", key.getEmail());
                row.put("orderNumber", key.getOrderNumber());
                row.put("servers", key.getServers());
                row.put("users", key.getUsers());
                Date validTo = key.getValidTo();
                if (validTo != null) {
                    row.put("validTo", Format.formatDateCanonical(validTo));
                    row.put("validTillTime", validTo.getTime());
                    // Expired compares against the time of this call, not against the key's own
                    // start date.
                    row.put("expired", validTo.before(new Date()));
                }
                result.add(row);
            }
        } catch (Exception e) {
            logWarning("Recent orders: unable to load: " + e);
        }
        return result;
    }

    private void collectKeyFiles(Path dir, List<Path> out, int max) throws IOException {
        // Walks depth-first with names in descending order and stops at max, so within a folder
        // the highest-named entries are taken first.
        if (out.size() >= max) {
            return;
        }
        List<Path> children;
        try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
            children = stream
                .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                .collect(Collectors.toList());
        }
        for (Path child : children) {
            if (out.size() >= max) {
                return;
            }
            if (Files.isDirectory(child)) {
                collectKeyFiles(child, out, max);
            } else if (child.getFileName().toString().endsWith(".key")) {
                out.add(child);
            }
        }
    }

    /**
     * Returns -1 for any name that is not a whole number, which getRecentOrders treats as too old.
     */
    private static int parseDirectoryYear(Path dir) {
        try {
            return Integer.parseInt(dir.getFileName().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returning 0 on failure lets a sort keep going instead of failing on one unreadable file.
     */
    private static long getLastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Resolves the order directory from the server folder's local base, the order number and the
     * current time through OrderPaths.
     */
    private Path getOrderPath(String orderNumber) {
        Path licenseFolderPath = ServerContext.getInstance(getController()).getServerFolder()
            .getLocalBase();
        return OrderPaths.create(licenseFolderPath, orderNumber, new Date());
    }

    private MimeMessage createPurchaseMessage(Account targetAccount,
                                              boolean accountNew, String password, LicenseKey key,
                                              String invoiceLink)
    {
        // The list stays empty, so the message carries no attachments.
        List<DataSource> dataSources = new ArrayList<>();
        VelocityContext context = new VelocityContext();
        AccountContextFiller acf = new AccountContextFiller(getController());
        acf.fill(context, targetAccount);
        context.put("username", targetAccount.getUsername());
        context.put("loginUsernameURL", WebUrls.getLoginUrl(getController()) + "?Username="
            + VelocityTools.URLEncode(targetAccount.getUsername()));
        context.put("displayName",
            targetAccount.getDisplayName());
        context.put("password", password);
        context.put("accountNew", accountNew);
        context.put("name", targetAccount.getDisplayName());
        // The purchased items are the single license key's text.
        context.put("items", Collections.singleton(key.toString()));
        if (StringUtils.isNotBlank(invoiceLink)) {
            context.put("invoiceLink", invoiceLink);
        }
        // The translator is picked from the configured default language and the account, and also
        // supplies the mail subject below.
        Translator t = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()),
            targetAccount);
        context.put("t", t);
        context.put("language", targetAccount.getLanguage());

        String bodyText = EmailTemplate.PURCHASE_COMPLETED_INVOICE_KEY.render(
            getController(), context, targetAccount);
        logFine("Rendered purchase email. Account: "
            + targetAccount.getUsername()
            + " new? " + accountNew);
        // A failed render returns null, which makes processOrder skip saving and sending the mail.
        if (bodyText == null) {
            logSevere("Unable to render order delivery mail for Account: "
                + targetAccount.getUsername() + " new? "
                + accountNew + ". bodyText:\n" + bodyText);
            return null;
        }
        return MailService
            .getInstance(getController())
            .createMessage(targetAccount.getUsername(),
                t.get("mail.subject.purchase_completed_invoice_key"),
                bodyText, dataSources.toArray(new DataSource[dataSources.size()]));
    }

    /**
     * @return the generated file
     */
    private Path writeLicenseKeyFile(Path orderPath, String email,
                                     String orderNumber, int numServers, Date validTill, int numUsers)
        throws IOException
    {
        // The order number, a fixed "1" and the email fill the name template; characters that are
        // invalid in file names are then removed.
        Path keyFile = orderPath.resolve(PathUtils.removeInvalidFilenameChars(
            "PowerFolder_LicenseKey-%ORDERNO%-%NO%-%EMAIL%.key".replace("%ORDERNO%",
                orderNumber).replace("%NO%", "1")
                .replace("%EMAIL%", email)));
        LicenseKey key = new LicenseKey();
        key.setEmail(email);
        key.setOrderNumber(orderNumber);
        key.setType(LicenseKeyType.SERVERCL);
        key.setServers(numServers);
        key.setUsers(numUsers);
        // Starts one day (86400000 ms) before now, so the key is already valid for a client whose
        // clock is a little behind.
        key.setValidFrom(new Date(System.currentTimeMillis() - 86400000L));
        key.setValidTo(validTill);

        // The file is written here; processOrder loads it back from this path to check it.
        LicenseKeyLoader.getInstance().store(key, keyFile);

        return keyFile;
    }
}
