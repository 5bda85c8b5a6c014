/*
 * Renders the internal accounts page. When the request is a multipart upload from a server admin
 * or an organization admin, it also imports accounts from uploaded semicolon-separated CSV files.
 * doRequest checks organization-admin permission first, then either runs the import or adds the
 * server-admin folder-access flag to the template context, and in both cases adds the
 * dynamic-mount and migration flags. importAccounts walks each uploaded item, reads every row
 * after the header and validates it. It then resolves an organization according to the caller's
 * permissions and stores one new account per accepted row. Rejected rows are counted and logged,
 * and any rejection or read failure reports an error to the client.
 */
package de.prinonor.powerfolder.server.web.intern2;

import au.com.bytecode.opencsv.CSVReader;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.cluster.ServiceMigration;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class AccountsPage extends VelocityPage {

    public AccountsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/accounts.vm";
    }

    @Override
    public void doRequest(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        // Placed first so the permission check happens before the upload is parsed or any context
        // value is set.
        requiredOrganizationAdminPermission();

        // Multipart content marks a file-upload submission; a plain page load is not multipart.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        // Importing needs more than the page check: the caller must be a server admin or the admin
        // of at least one organization. A multipart request that fails this is not imported and,
        // because of the next check, gets no folder-access flag either.
        if (isMultipart && ( getAccount().hasPermission(
                AdminPermission.INSTANCE) ||
                getAccount().isAdminOfAnyOrganization())) {
            importAccounts(request, response);
        }
        // Only plain page loads get the server-admin folder-access flag, so after an upload the
        // template sees no value for it.
        if (!isMultipart) {
            getContext()
                    .put(
                            "allowServerAdminFolderAccess",
                            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                                    .getValueBoolean(getController()));
        }
        // Set for every request, whether or not it was an upload.
        getContext()
                .put(
                        "folders_mount_dynamic",
                        ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                                .getValueBoolean(getController()));

        // Migration is offered only when the migration service is connected and federated merge is
        // off. If both are on, the flag is forced to false and a warning names the config key to
        // change.
        boolean migrationEnabled = new ServiceMigration(getController()).isServiceConnected();
        if (migrationEnabled && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController())) {
            logWarning("Service migration disabled, not supported when merge in federation is enabled. " +
                    "Please set in config " + ConfigurationEntry.SERVER_FEDERATED_MERGE.getConfigKey() + "=false");
            migrationEnabled = false;
        }
        getContext().put("migrationEnabled", migrationEnabled);
    }

    /**
     * Imports each uploaded item whose name ends in "csv", one row at a time. Rejected rows are
     * counted in fail and skipped without storing. Accepted rows are stored as they are read, so a
     * later failure in the same file does not undo earlier stores.
     */
    private void importAccounts(HttpServletRequest request,
                                HttpServletResponse response) throws IOException {

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        ServletFileUpload upload = RequestUtil.createFileUpload(factory);

        // Declared outside the try so the catch blocks can name the file being processed; it is
        // still null if parsing fails before any item is reached.
        String fileName = null;

        try {
            // Parse the request
            List<FileItem> items = RequestUtil.getFileItems(upload
                .parseRequest(request));

            Iterator<FileItem> iter = items.iterator();
            AccountStore astore = getDAOProvider().getAccountDAO();
            OrganizationDAO odao = getDAOProvider().getOrganizationDAO();

            while (iter.hasNext()) {
                FileItem item = iter.next();

                fileName = item.getName();
                // The match is case-sensitive, so an item named accounts.CSV is skipped without
                // any message.
                if (fileName.endsWith("csv")) {
                    InputStream inStream = item.getInputStream();
                    // read all lines at once
                    CSVReader reader = new CSVReader(new InputStreamReader(
                        inStream, "UTF-8"), ';', '"', 1);
                    // The reader splits on semicolons, honours double-quoted fields and skips the
                    // first line as a header, so a file with a header and ten data rows yields ten
                    // elements here.
                    List<String[]> allElements = reader.readAll();
                    int fail = 0;
                    // Each row needs at least eight columns, in the order username, first name,
                    // surname, organization, storage, custom1, custom2, custom3. A shorter row
                    // throws ArrayIndexOutOfBoundsException, which ends the whole import in the
                    // last catch.
                    for (String[] nextLine : allElements) {
                        String username = nextLine[0];
                        String first = nextLine[1];
                        String last = nextLine[2];
                        String orgName = nextLine[3];
                        String storage = nextLine[4];
                        String custom1 = nextLine[5];
                        String custom2 = nextLine[6];
                        String custom3 = nextLine[7];

                        // The username must have a valid email format and must not belong to an
                        // existing account. Both lookups run before either check, and failing
                        // either one skips the row.
                        boolean validEmail = MailService.isValidEmail(username);
                        boolean exists = astore.findByUsername(username) != null;
                        if (!validEmail) {
                            logWarning("Importing account " + username
                                + " failed. No valid mail address format!");
                            fail++;
                            continue;
                        }
                        if (exists) {
                            logWarning("Importing account " + username
                                + " failed. Account already exists!");
                            fail++;
                            continue;
                        }
                        // A fresh account with defaults is created for each row but is only
                        // persisted by the store call at the end, so a row skipped after this
                        // point leaves nothing behind.
                        Account ac = AccountFactory
                            .createAccountWithDefaults(getController());
                        String orgId = null;
                        // Callers with neither server-admin nor organization-create permission may
                        // only place users in their own organization. A named organization must
                        // exist and match theirs, and a blank name falls back to their own
                        // organization if they are its admin.
                        if (!getAccount().hasPermission(AdminPermission.INSTANCE)
                                && !getAccount().hasPermission(OrganizationCreatePermission.INSTANCE)) {
                            if (getAccount().isAdminOfAnyOrganization()) {
                                if (StringUtils.isNotBlank(orgName)) {
                                    Organization org = odao.findByName(orgName);
                                    if (org == null) {
                                            logWarning("Failed to import user "
                                                + username
                                                + ". Organization "
                                                + orgName
                                                    + " not found.");
                                        fail++;
                                            continue;
                                    }
                                    // For example, an admin of organization A importing a row that
                                    // names organization B is rejected here even though B exists.
                                    if (getAccount().isAdminOfOwnOrganization()
                                        && getAccount().getOrganizationOID().equals(
                                        org.getOID()))
                                    {
                                        orgId = org.getOID();
                                    } else {
                                            logWarning("Failed to import user "
                                                + username
                                                    + ". No permission for adding user to organization "
                                                + orgName);
                                        fail++;
                                            continue;
                                    }
                                } else {
                                    if (getAccount().isAdminOfOwnOrganization()) {
                                        orgId = getAccount().getOrganizationOID();
                                    } else {
                                            logWarning("Failed to import user " + username
                                                + ". No main organization assigned.");
                                            fail++;
                                        continue;
                                    }
                                }
                            }
                        } else {
                            // Server admins and organization creators may name any organization.
                            // An unknown name only logs a warning, and the account is imported
                            // with no organization.
                            if (StringUtils.isNotBlank(orgName)) {
                                Organization org = odao.findByName(orgName);
                                if (org != null) {
                                    orgId = org.getOID();
                                } else {
                                    logWarning("Organization "
                                            + orgName
                                            + " for importing account "
                                            + username
                                            + " not found. Import done without adding an organization.");
                                }
                            }
                        }

                        // Blank optional fields leave the factory defaults in place instead of
                        // overwriting them with empty strings.
                        ac.setUsername(username);
                        if (first != null && !first.equals("")) {
                            ac.setFirstname(first);
                        }
                        if (last != null && !last.equals("")) {
                            ac.setSurname(last);
                        }
                        if (orgId != null) {
                            ac.setOrganizationOID(orgId);
                        }
                        if (storage != null && !storage.equals("")) {
                            // Storage is a whole number of GB. A non-numeric value counts the row
                            // as failed and skips it.
                            try {
                                // For example, "50" sets 50 GB, while "50GB" or "1.5" fails the
                                // row.
                                ac.getOSSubscription().setStorageSizeGB(Integer.parseInt(storage));
                            } catch (NumberFormatException e) {
                                logWarning("Importing account " + username
                                    + " failed. Invalid storage value: " + storage);
                                fail++;
                                continue;
                            }
                        }
                        if (custom1 != null && !custom1.equals("")) {
                            ac.setCustom1(custom1);
                        }
                        if (custom2 != null && !custom2.equals("")) {
                            ac.setCustom2(custom2);
                        }
                        if (custom3 != null && !custom3.equals("")) {
                            ac.setCustom3(custom3);
                        }
                        astore.store(ac);
                    }
                    // Any rejected row makes the whole upload report an error, even when most rows
                    // were imported. With 10 rows and 2 rejections the log reads "Imported 8/10
                    // accounts", and the 8 stored accounts remain.
                    if (fail > 0) {
                        logWarning("Imported "
                            + (allElements.size() - fail) + "/"
                            + allElements.size() + " accounts from file '"
                            + fileName + "'.");
                        sendError(request, response,
                            t(request, "admin.account_import_failed"));
            } else {
                        logInfo("Successfully imported " + allElements.size()
                            + "/" + allElements.size() + " accounts from file '"
                            + fileName + "'.");
                    }
                    reader.close();
                }

            }

        } catch (FileUploadException e) {
            // Upload-parsing and read errors are logged with their stack trace and reported with
            // the same translated message as rejected rows.
            logSevere("Failed to import account CSV file '" + fileName + "'."
                + e, e);
            sendError(request, response, t(request, "admin.account_import_failed"));
        } catch (IOException e) {
            logSevere("Failed to import account CSV file '" + fileName + "'."
                + e, e);
            sendError(request, response, t(request, "admin.account_import_failed"));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when a row has fewer than eight columns; the rows stored before it remain
            // stored.
            logSevere("Failed to import account CSV file '" + fileName +
                "'. Invalid CSV format. Check lines for correct number of delimiters." + e);
            sendError(request, response, t(request, "admin.account_import_failed"));
        }
    }
}
