/*
 * Serves the requests an ONLYOFFICE document editor makes for files in server folders, and every
 * request is keyed by a session id taken from the request path. doGet and doPost first require
 * ONLYOFFICE to be enabled, then dispatch on the "action" parameter to download, touch, save,
 * signConfig, saveAs, rename or restore, and each of these looks up the stored OnlyOfficeSession
 * before acting. Edit sessions hold a lock on their file: download and touch take or retake it,
 * while save callbacks, closeSession and the timeout purge through SessionTimeoutVisitor release
 * it. Saves fetch edited content from a URL that must point at the configured document server,
 * optionally convert it, and hand it to WebFileUploader. A repeating task started in the
 * constructor deletes sessions older than the configured timeout.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.FileArchiver;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.servlet.AccountException;
import de.prinonor.powerfolder.server.servlet.AccountException.AccountDeniedException;
import de.prinonor.powerfolder.server.servlet.AccountException.AccountLimitException;
import de.prinonor.powerfolder.server.servlet.AccountException.AccountMissingException;
import de.prinonor.powerfolder.server.servlet.OnlyOfficeJwtSigner;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.servlet.WebFileUploader;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Visitor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ONLYOFFICE integration servlet.
 */
public class OnlyOfficeServlet extends BaseWebServlet {

    private static final long serialVersionUID = 7439048289108033962L;

    /**
     * Upper bound for the candidates tried by findAvailableName, so a copy gets at most the suffix
     * " (99)" before that method falls back to the requested name.
     */
    private static final int MAX_NAME_ATTEMPTS = 99;

    /**
     * The constructor also starts the session purge, so every servlet instance schedules its own
     * cleanup through the controller.
     */
    public OnlyOfficeServlet(Controller controller) {
        super(controller);
        // The first run waits one session timeout and then repeats every third of it; a timeout
        // value of 900 gives a delay of 900 and a period of 300 in the same unit. Both values are
        // read once, here at construction.
        getController().scheduleAndRepeat(() -> {
            // Re-read on every run, so the age cutoff follows the current setting even though the
            // schedule period stays as it was computed at construction.
            long sessionTimeout = OnlyOfficeUtils.getSessionTimeout(getController());
            try {
                // Every expired session is handed to SessionTimeoutVisitor, which unlocks its
                // file.
                getDAOProvider().getOnlyOfficeSessionDAO()
                                .purgeOlderThan(sessionTimeout, new SessionTimeoutVisitor());
            } catch (RuntimeException e) {
                // Only a stale-state failure is swallowed, since it means another cluster node
                // removed the same sessions at the same moment; any other runtime error propagates
                // out of the scheduled task.
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                // Probably done on another cluster server at the same time.
                logFine("Cleanup of ONLYOFFICE sessions already done on other server: "
                                + e.getMessage());
            }
        }, OnlyOfficeUtils.getSessionTimeout(controller),
                          OnlyOfficeUtils.getSessionTimeout(controller) / 3);
    }

    /**
     * A GET request always streams the file and never looks at the action parameter.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Throws ServletException when ONLYOFFICE is not configured, so no session lookup or file
        // access happens.
        ensureEnabled();
        // By default download
        download(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        ensureEnabled();
        // Matching is case-insensitive. A missing or unknown action matches nothing and leaves the
        // response empty.
        String action = req.getParameter("action");
        if ("download".equalsIgnoreCase(action)) {
            download(req, resp);
        } else if ("touch".equalsIgnoreCase(action)) {
            touch(req, resp);
        } else if ("save".equalsIgnoreCase(action)) {
            save(req, resp);
        } else if ("signConfig".equalsIgnoreCase(action)) {
            signConfig(req, resp);
        } else if ("saveAs".equalsIgnoreCase(action)) {
            saveAs(req, resp);
        } else if ("rename".equalsIgnoreCase(action)) {
            rename(req, resp);
        } else if ("restore".equalsIgnoreCase(action)) {
            restore(req, resp);
        }
    }

    /**
     * Sends the local file to ONLYOFFICE. This method returns the file content as
     * response.
     */
    public void download(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Fetch session by id from path.
        OnlyOfficeSession session = findSession(req);
        // Unlike touch, which answers 403, a missing session here aborts the request with
        // SecurityException.
        if (session == null) {
            throw new SecurityException(
                    "Session expired/invalid/not found while download: " + extractSessionId(req));
        }
        // The session is validated against the configured timeout before any folder or file is
        // resolved.
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        // Resolve local folder.
        Folder folder = getController().getFolderRepository()
                                       .getFolder(session.getFolderID());
        // Two folders must agree: the one stored in the session and the one getFolder resolves
        // from the request. A missing folder gives 404. getFolder is called again for the log, the
        // comparison and the mismatch message.
        if (folder == null || getFolder(req) == null) {
            logWarning("Folder not found for ONLYOFFICE session ID: "
                    + session.getId() + ". " + folder + ", " + getFolder(req));
            sendError(req, resp, "Folder not found", HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A mismatch means the path names a folder other than the session's, and it is answered
        // with 500, not 404.
        if (!folder.equals(getFolder(req))) {
            logWarning("Folder mismatch ONLYOFFICE session ID: "
                    + session.getId() + ". Folder: expected: "
                    + folder.getId() + ", actual: " + getFolder(req).getId());
            sendError(req, resp, "Folder mismatch",
                      HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // A "v" parameter requests a specific version. It is sent without taking the
        // lock of the session.
        String versionHistory = req.getParameter("v");
        // This branch returns before any lock is touched, so a history request never changes lock
        // state.
        if (StringUtils.isNotBlank(versionHistory)) {
            sendVersion(req, resp, session, folder, versionHistory);
            return;
        }

        // Resolve remote file info -> local file info.
        FileInfo remoteFileInfo = session.createFileInfo(getController());
        Path localFile = folder.getDiskFile(remoteFileInfo);
        if (Files.notExists(localFile)) {
            logWarning("File not found for ONLYOFFICE session ID: "
                    + session.getId() + ". " + localFile);
            sendError(req, resp, "File not found",
                      HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The repository entry is preferred. When the repository does not know the file, the
        // session's own file info is used, so the lock below still has a target.
        FileInfo localFileInfo = remoteFileInfo
                .getLocalFileInfo(getController().getFolderRepository());
        if (localFileInfo == null) {
            localFileInfo = session.createFileInfo();
        }
        // aInfo stays null when the session has no account OID or the account is no longer found,
        // and the lock is then taken without account info.
        AccountInfo aInfo = null;
        String accountOID = session.getAccountOID();
        if (StringUtils.isNotBlank(accountOID)) {
            Account account = getDAOProvider().getAccountDAO().findByOID(accountOID);
            if (account != null) {
                aInfo = account.createInfo();
            }
        }
        // Lock only for edit sessions.
        boolean editAllowed = session.getType().isWriteAllowed();
        // The lock is only taken when nobody holds one, so a download never overrides an existing
        // lock; view sessions never lock at all.
        if (!localFileInfo.isLocked(getController()) && editAllowed) {
            localFileInfo.lock(getController(), aInfo);
        }
        // Streams the raw bytes from disk; no content type or length is set here.
        Files.copy(localFile, resp.getOutputStream());
        if (isFine()) {
            logFine("Download to ONLYOFFICE (session ID="
                    + session.getId() + "): "
                    + session.createFileInfo());
        }
    }

    /**
     * Sends a specific version of the file, either the current one from disk or an
     * archived one, without taking a lock.
     */
    private void sendVersion(HttpServletRequest req, HttpServletResponse resp,
            OnlyOfficeSession session, Folder folder, String vParam)
            throws IOException {
        // Only edit sessions may fetch versions; a view session gets 403 and nothing is sent.
        if (!session.getType().isWriteAllowed()) {
            // Defensive: a view session has no business requesting history.
            sendMessageWithStatus(req, resp, "Version history not allowed",
                    StatusCode.FORBIDDEN);
            return;
        }
        int requested;
        try {
            // Surrounding whitespace is trimmed, so " 3 " parses to 3, while "x" or an
            // out-of-range number gives 400.
            requested = Integer.parseInt(vParam.trim());
        } catch (NumberFormatException e) {
            sendMessageWithStatus(req, resp, "Cannot parse version",
                    StatusCode.BAD_REQUEST);
            return;
        }
        // Zero passes this check; only negative numbers are rejected.
        if (requested < 0) {
            sendMessageWithStatus(req, resp, "Illegal version", StatusCode.BAD_REQUEST);
            return;
        }
        FileInfo remote = session.createFileInfo(getController());
        FileInfo local = remote.getLocalFileInfo(getController().getFolderRepository());
        // The repository entry is preferred because its version number is the one compared below.
        FileInfo file = local != null ? local : remote;
        Path source;
        // If the current version is 5, then v=5 is read from disk and v=3 from the archive; v=7
        // goes to the archive and ends as 404.
        if (requested == file.getVersion()) {
            // The current version is served straight from disk; the archive only holds
            // prior versions.
            source = folder.getDiskFile(file);
        } else {
            FileArchiver archiver = folder.getFileArchiver();
            // This only checks that the file has some archived entry. A missing specific version
            // is caught below by the null or nonexistent path.
            if (!archiver.hasArchivedFileInfo(file)) {
                sendMessageWithStatus(req, resp, "Version not found",
                        StatusCode.NOT_FOUND);
                return;
            }
            // Builds a descriptor that copies every attribute of the current file except the
            // version, which is replaced by the requested number; it serves only as the key to
            // look up the archived copy.
            FileInfo versionInfo = FileInfoFactory.unmarshallDeletedFile(
                    file.getFolderInfo(), file.getRelativeName(), file.getOID(),
                    file.getModifiedBy(), file.getModifiedByAccount(),
                    file.getModifiedDate(), requested, file.getHashes(),
                    file.isDiretory(), file.getTags());
            source = archiver.getArchivedFile(versionInfo);
        }
        // Covers both a current file deleted from disk and an archived version that cannot be
        // resolved or no longer exists.
        if (source == null || Files.notExists(source)) {
            logWarning(session.getRelativeName() + ": Archived version "
                    + requested + " not found (ONLYOFFICE session ID: "
                    + session.getId() + ")");
            sendMessageWithStatus(req, resp, "Version not found",
                    StatusCode.NOT_FOUND);
            return;
        }
        // Like download, this writes raw bytes without setting headers.
        Files.copy(source, resp.getOutputStream());
        if (isFine()) {
            logFine(session.getRelativeName() + ": Version " + requested
                    + " sent to ONLYOFFICE (session ID: "
                    + session.getId() + ")");
        }
    }

    /**
     * Called periodically while an editor has the file open. Keeps the session alive
     * and locks the file again if needed.
     */
    public void touch(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A missing session is answered with 403 here rather than with an exception as in
        // download.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            if (isFine()) {
                logFine("Invalid: ONLYOFFICE session ID: " + extractSessionId(req));
            }
            sendError(req, resp, "Session invalid", HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The session is refreshed before any lock handling, and this happens for view sessions
        // too.
        getDAOProvider().getOnlyOfficeSessionDAO().touchSession(session.getId());
        FileInfo info = session.createFileInfo()
                .getLocalFileInfo(getController().getFolderRepository());
        // If the repository has no local entry for the file, only the session refresh takes place.
        if (info != null) {
            // A null lock means the file was unlocked meanwhile, for instance by the timeout purge
            // or a save callback.
            Lock lock = info.getLock(getController());
            // Was unlocked already? Lock again.
            if (lock == null) {
                // Lock again for edit if writable.
                if (session.getType().isWriteAllowed()) {
                    // A blank or unknown account OID leaves member null, and the file is then
                    // locked without account info.
                    Account account = getDAOProvider().getAccountDAO().findByOID(session.getAccountOID());
                    AccountInfo member = account != null ? account.createInfo() : null;
                    info.lock(getController(), member);
                }
            } else {
                // Locked by others?
                if (lock.getMemberInfo() != null && !lock.getMemberInfo()
                        .equals(getController().getMySelf().getInfo())) {
                    // Steal file again, only for edit if writable.
                    if (session.getType().isWriteAllowed()) {
                        // The takeover keeps the account info of the existing lock, so only the
                        // holding member changes to this node and the recorded editor stays the
                        // same.
                        info.lock(getController(), lock.getAccountInfo());
                    }
                }
            }
        }
        if (isFine()) {
            logFine("Touch: ONLYOFFICE session ID: " + session.getId() + "/"
                    + session.getRelativeName());
        }
    }

    /**
     * The save method receives either update/status info (JSON content), or the save
     * trigger.
     */
    public void save(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A missing content type falls through to the JSON path. Any type without "json" in it,
        // such as form data, goes to saveFromUrl, while "application/json; charset=utf-8" stays on
        // the JSON path.
        if (req.getContentType() != null
                && !req.getContentType().toLowerCase().contains("json")) {
            // Responding to ONLYOFFICE V2 download file call.
            saveFromUrl(req, resp);
            return;
        }

        // JSON status callback.
        try {
            // An unparseable body or a missing "status" ends up here: it is only logged, and no
            // JSON answer is written.
            processSaveCallback(req, resp);
        } catch (JSONException e) {
            // Log and ignore.
            logWarning("Could't save file: " + e, e);
        }
    }

    /**
     * Handles the document server's JSON status callback and answers {"error":0} or {"error":1}.
     * Statuses 1 and 4 may arrive without a live session. 2 and 3 save or report an error and then
     * end the edit. 4 closes without changes. 6 and 7 save but keep the session. Any other value
     * only gets error 0.
     */
    private void processSaveCallback(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, JSONException {
        // The writer is obtained before the body is parsed; every answer below goes through it
        // exactly once.
        PrintWriter writer = resp.getWriter();
        // {"error": 1} when something went wrong.
        JSONObject jsonResponse = new JSONObject();

        // Reads the whole callback body first, because the status decides whether a session is
        // needed at all.
        StringBuilder responseBody = readRequestBody(req);
        JSONObject inBody = new JSONObject(responseBody.toString());

        // getLong throws JSONException if "status" is missing or not numeric, and save catches it.
        long status = inBody.getLong("status");

        // The session may be null here. The status check below decides whether that is acceptable.
        OnlyOfficeSession session = findSession(req);
        // Who did it (logged in account)?
        Account helpingAdmin = getAccount();

        // Who did it (session account)?
        if (helpingAdmin == null && session != null
                && StringUtils.isNotBlank(session.getAccountOID())) {
            // helpingAdmin is only used in log messages. In order of precedence it is the editor
            // reported in the body, then the logged-in account, then the session's account.
            helpingAdmin = getDAOProvider().getAccountDAO()
                    .findByOID(session.getAccountOID());
        }

        // ONLYOFFICE tells us who edited the file, and we trust ONLYOFFICE.
        Account account = session != null ? findEditorAccount(inBody, session) : null;
        // Only a reported editor that findEditorAccount has validated replaces the other
        // candidates.
        if (account != null) {
            helpingAdmin = account;
        }
        try {
            // Status 1 and 4 do not require an active session.
            if (status != 1 && status != 4) {
                // Without a session, statuses other than 1 and 4 return before anything is
                // written, so the answer body is empty.
                if (session == null) {
                    // Save attempt to closed session.
                    logWarning(extractSessionId(req)
                            + ": Session not found while save. Maybe already closed.");
                    return;
                }
                // An expired session throws here; the catch below turns that into error 1.
                session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
            }

            // Matches only statuses 2 and 3.
            if (status > 1 && status < 4) {
                // Disk file
                String localFilePath = localFilePath(session);
                // Status 2 carries the final document URL. The validated editor, possibly null, is
                // passed on as a fallback modifier.
                if (status == 2) {
                    String fileUrl = inBody.getString("url");
                    if (!downloadAndUpdateFile(req, resp, session, true, fileUrl,
                                               account)) {
                        logWarning("Save failed during download/update:\nAccount: "
                                + helpingAdmin
                                + "\nLocal file: " + localFilePath
                                + "\nOO-File URL: " + fileUrl
                                + "\nONLYOFFICE session ID: " + session.getId());
                        // A failed final save still deletes the session and unlocks the file. It
                        // then answers error 1 directly, skipping the shared write at the end.
                        closeSession(session, true);
                        // Report error to ONLYOFFICE.
                        jsonResponse.put("error", 1);
                        writer.write(String.valueOf(jsonResponse));
                        return;
                    } else {
                        // Close session if ONLYOFFICE reports all ready for saving.
                        closeSession(session, true);
                        logInfo("Save successful: "
                                + "\nAccount: " + helpingAdmin
                                + "\nLocal file: " + localFilePath
                                + "\nOO-File URL: " + fileUrl
                                + "\nONLYOFFICE session ID: " + session.getId());
                    }
                } else {
                    // Do not close the session on error, only unlock the file.
                    closeSession(session, false);
                    // For status 3 the file is unlocked but the session record is kept; only the
                    // log reports the body.
                    logWarning("DocumentServer error: "
                            + "\nAccount: " + helpingAdmin
                            + "\nLocal file: " + localFilePath
                            + "\nONLYOFFICE session ID: " + session.getId()
                            + "\nPlease check DocumentServer Logs.\nResponse JSON: "
                            + inBody);
                }

            } else {
                // For status 4 the session is optional; without one nothing happens and error 0 is
                // returned.
                if (status == 4) {
                    // Closed with no changes
                    if (session != null) {
                        // The file is unlocked but the session record stays; it is removed later
                        // by the timeout purge.
                        closeSession(session, false);
                        logFine("Save not required. No changes detected for: "
                                + "\nAccount: " + helpingAdmin
                                + "\nLocal file: " + localFilePath(session)
                                + "\nONLYOFFICE session ID: " + session.getId());
                    }
                } else {

                    // Auto-save
                    if (status == 6 || status == 7) {

                        // Statuses 6 and 7 store the current content but leave the session and the
                        // lock in place so editing continues. The session is non-null here because
                        // the check above required it.
                        String fileUrl = inBody.getString("url");
                        String localFilePath = localFilePath(session);
                        if (!downloadAndUpdateFile(req, resp, session, true, fileUrl,
                                                   account)) {
                            logWarning("Save failed during download/update:\nAccount: "
                                    + helpingAdmin
                                    + "\nLocal file: " + localFilePath
                                    + "\nOO-File URL: " + fileUrl
                                    + "\nONLYOFFICE session ID: " + session.getId());
                            // A failed auto-save, by contrast, deletes the session and unlocks the
                            // file before reporting error 1.
                            closeSession(session, true);
                            // Report error to ONLYOFFICE.
                            jsonResponse.put("error", 1);
                            writer.write(String.valueOf(jsonResponse));
                            return;
                        }

                        logInfo("Auto-save successful:"
                                + "\nAccount: " + helpingAdmin
                                + "\nLocal file: " + localFilePath
                                + "\nOO-File URL: " + fileUrl
                                + "\nONLYOFFICE session ID: "
                                + session.getId());

                    }

                }

            }
            // Every path that does not return early reaches this line, including statuses 1 and 5
            // and any unknown value.
            jsonResponse.put("error", 0);
        } catch (Exception e) {
            // Catches any failure, including a SecurityException from checkActive or the upload.
            // The session printed in the log may be null.
            logWarning(session + ": " + e, e);
            // Report error to ONLYOFFICE.
            jsonResponse.put("error", 1);
        }
        // The single write point for all paths that did not already answer.
        writer.write(String.valueOf(jsonResponse));
    }

    /**
     * ONLYOFFICE V2 webhook impl.
     */
    private void saveFromUrl(HttpServletRequest req, HttpServletResponse resp) {
        // Without a session this throws SecurityException out of the servlet instead of answering
        // with a status.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            throw new SecurityException(
                    "Session expired/invalid/not found while saveV2: "
                            + extractSessionId(req));
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        // Permision check.
        session.checkPermission(requiresLogin());
        // In this flow the content URL comes from a request parameter rather than from a JSON
        // body.
        String fileUrl = req.getParameter("url");
        // No editor is known here, so the modifier becomes the logged-in account or the session's
        // account.
        if (!downloadAndUpdateFile(req, resp, session, true, fileUrl, null)) {
            logWarning("Save failed during download/update:\nAccount: " + getAccount()
                    + "\nLocal file: "
                    + session.createFileInfo(getController())
                    + "\nOO-File URL: " + fileUrl
                    + "\nONLYOFFICE session ID: " + session.getId());

            // On failure the session is deleted and the file unlocked. downloadAndUpdateFile may
            // already have set an error status on the response.
            closeSession(session, true);
            return;
        }
        logInfo("save: ONLYOFFICE session ID: " + session.getId() + "/"
                + session.getRelativeName() + ". fileURL: " + fileUrl);
    }

    /**
     * Unlocks the file and optionally deletes the session.
     *
     * @param closeRemote
     *            also delete the session.
     */
    private void closeSession(OnlyOfficeSession session, boolean closeRemote) {
        // The unlock is attempted on every call, whatever closeRemote is; a failed unlock is only
        // logged and does not stop the deletion.
        FileInfo file = session.createFileInfo(getController());
        if (file.unlock(getController())) {
            logFine("Unlocked local file " + file
                    + " with ONLYOFFICE session ID " + session.getId() + " successful.");
        } else {
            logWarning("Could't unlock local file " + file
                    + "with ONLYOFFICE session ID " + session.getId());
        }
        // Deletes the stored session. A stale-state error means another cluster node already
        // deleted it, and any other runtime error propagates.
        if (closeRemote) {
            try {
                logInfo("Closing ONLYOFFICE session: ID=" + session.getId() + ". "
                        + session.createFileInfo());
                getDAOProvider().getOnlyOfficeSessionDAO().deleteSession(session.getId());
            } catch (RuntimeException e) {
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                // Already done on another cluster server.
                logFine("Cleanup of ONLYOFFICE session " + session.getId()
                                + " already done on other server: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the body of the document server's HTTP response through the shared reader.
     */
    private StringBuilder readResponseBody(HttpResponse response) throws IOException {
        return readBody(null, response);
    }

    /**
     * Reads the body of the incoming servlet request through the shared reader.
     */
    private StringBuilder readRequestBody(HttpServletRequest request)
            throws IOException {
        return readBody(request, null);
    }

    /**
     * Exactly one of the two arguments must be non-null. The stream is decoded as UTF-8 and read
     * line by line, and the lines are joined without separators, so "a\nb" becomes "ab".
     */
    private StringBuilder readBody(HttpServletRequest request, HttpResponse response)
            throws IOException {
        InputStream input;
        if (request != null) {
            input = request.getInputStream();
        } else {
            input = response.getEntity().getContent();
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // Closes the source stream once the last line has been read.
        input.close();
        return sb;
    }

    /**
     * The last entry of the "users" array is taken as the editor and looked up as an account OID;
     * ["a","b"] yields "b". A blank entry, an unknown account or a failed checkPermission returns
     * null, and callers then fall back to other accounts.
     */
    private Account findEditorAccount(JSONObject inBody, OnlyOfficeSession session) {
        JSONArray users = inBody.optJSONArray("users");
        if (users != null && users.length() != 0) {
            // optString with a null default returns null for a missing index instead of throwing.
            String username = users.optString(users.length() - 1, null);
            if (StringUtils.isBlank(username)) {
                return null;
            }
            Account account = getDAOProvider().getAccountDAO().findByOID(username);
            if (account == null) {
                logWarning(session + ": ONLYOFFICE reported unknown account as editor: "
                                + username);
                return null;
            }
            try {
                // Permission is checked against the session, so a reported editor is only used
                // when the session's check accepts that account.
                session.checkPermission(account);
            } catch (SecurityException e) {
                logWarning(session
                        + ": ONLYOFFICE reported account without write permission as editor: "
                        + account);
                return null;
            }
            return account;
        }
        return null;
    }

    /**
     * Saves changed uploaded file to local disk.
     *
     * @param isFirst
     *            true (initial call) on first attept, otherwise false (recursive calls)
     *            if the first connect fails
     */
    private boolean downloadAndUpdateFile(HttpServletRequest req,
            HttpServletResponse resp, OnlyOfficeSession session, boolean isFirst,
            String fileUrl, Account editor) {
        // A blank URL throws before the temporary file is created.
        Reject.ifBlank(fileUrl, "File URL not found");
        // Extra protection.
        session.checkWriteAllowed();
        Path tempDownloadFile = null;
        try {
            // The temporary file is deleted in the finally block on every exit path, including the
            // retry path.
            tempDownloadFile = Files.createTempFile(
                    "onlyoffice_downloadAndUpdateFile", ".temp");
            String oOnlyOffice = OnlyOfficeUtils.getURL(getController());
            // The URL must start with the configured server base or the optional free base, each
            // followed by a slash; otherwise SecurityException is thrown and nothing is
            // downloaded.
            if (!isOnlyOfficeUrl(fileUrl)) {
                throw new SecurityException(
                        "only ONLYOFFICE URLs allowed. Expected: " + oOnlyOffice
                                + " Got: " + fileUrl);
            }
            String fileName = session.getRelativeName();
            // Takes the extension after the last dot of the URL, so a URL ending in "output.docx"
            // yields "docx".
            String fileExt = fileUrl.substring(fileUrl.lastIndexOf(".") + 1,
                                               fileUrl.length());
            String fileNamePartExt = fileName.substring(fileName.lastIndexOf(".") + 1,
                                                        fileName.length());
            // Files named .doc, .xls or .ppt are never converted; their content is stored as
            // delivered.
            boolean fileIsLuckyCase1 = fileNamePartExt.equals("doc")
                    || fileNamePartExt.equals("xls")
                    || fileNamePartExt.equals("ppt");
            // A file "report.odt" whose URL ends in "docx" is converted first: the request says
            // filetype docx, outputtype odt.
            if (!fileIsLuckyCase1 && !fileExt.equals(fileNamePartExt)) {
                String fileConvertUrl = oOnlyOffice + "/ConvertService.ashx";
                JSONObject convertInBody;
                try {
                    convertInBody = new JSONObject();
                    convertInBody.put("async", false);
                    convertInBody.put("filetype", fileExt);
                    // A fresh random key is sent with every conversion request.
                    convertInBody.put("key", UUID.randomUUID());
                    convertInBody.put("outputtype", fileNamePartExt);
                    convertInBody.put("title", fileName);
                    convertInBody.put("url", fileUrl);
                    // fileUrl is replaced by the converted file's URL. If the conversion fails it
                    // becomes null and is only logged; opening a null URL below then throws an
                    // IOException, handled by the IOException branch.
                    fileUrl = convertFile(convertInBody);
                    if (fileUrl == null) {
                        logWarning("Failed to handle response from ONLYOFFICE "
                                + "FileConversionService on " + fileConvertUrl
                                + " for file " + fileName);

                    }
                } catch (JSONException e) {
                    logWarning("Failed to build json request for ONLYOFFICE FileConversionService on "
                            + fileConvertUrl
                            + " for file " + fileName
                            + " " + e);

                }
            }

            // Downloads into the temporary file and replaces its empty content. A ConnectException
            // here leads to one retry.
            try (InputStream inputStream = new BufferedInputStream(
                    new URL(fileUrl).openStream())) {
                Files.copy(inputStream, tempDownloadFile,
                        StandardCopyOption.REPLACE_EXISTING);
            }

            // The account may be null; then fall back to the account of the session.
            AccountInfo aInfo = null;

            // The modifier is chosen in this order: the logged-in account, then the passed editor,
            // then the session's account further below.
            Account account = getAccount() != null ? getAccount() : editor;
            if (account != null) {
                aInfo = account.createInfo();
            }
            if (aInfo == null) {
                // A blank session OID leaves aInfo null; the upload still proceeds, only with a
                // warning.
                if (!StringUtils.isNotBlank(session.getAccountOID())) {
                    logWarning(
                            "No changer found for file update: " + fileName + ". "
                                    + session);
                } else {
                    Account sesAcc = getDAOProvider().getAccountDAO()
                            .findByOID(session.getAccountOID());
                    if (sesAcc != null) {
                        aInfo = sesAcc.createInfo();
                    }
                }
            }

            // The upload target is built from the session's folder ID and the name that
            // getNativeFilename derives from the session's relative name.
            String nativeFileName = OnlyOfficeUtils.getNativeFilename(fileName);
            FileInfo fInfo = FileInfoFactory
                    .lookupInstance(FolderInfoFactory.lookupInstance(session.getFolderID()),
                                    nativeFileName);
            try {
                // Each account or folder failure is mapped to its own status code and makes the
                // method return false, so callers close the session.
                WebFileUploader.uploadFile(getController(), fInfo, aInfo,
                                           tempDownloadFile);
            } catch (FolderException e) {
                logWarning("Received illegal upload request (Folder not found) from "
                        + req.getRemoteAddr() + " / " + getAccount() + ". " + e);
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
                return false;
            } catch (AccountLimitException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
                return false;
            } catch (AccountDeniedException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Storage exceeded");
                return false;
            } catch (AccountMissingException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                               "Unable to retrieve storage");
                return false;
            } catch (AccountException e) {
                // A generic AccountException is only logged; no status is set on the response.
                logSevere(e);
                return false;
            }
        } catch (ConnectException e) {
            // Retries exactly once: the recursive call passes isFirst false with the same,
            // possibly converted, URL and creates its own temporary file. A second connect failure
            // sends 500.
            if (isFirst) {
                return downloadAndUpdateFile(req, resp, session, false, fileUrl, editor);
            } else {
                try {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                   "IOException: " + e.getMessage());
                } catch (IOException ignore) {
                }
                logWarning("Unable to connect to ONLYOFFICE server. session ID: "
                        + session.getId());
            }
            return false;
        } catch (IOException e) {
            // Any other I/O failure, including a malformed URL, sends 500. An IOException from
            // sendError is ignored because the response may already be committed.
            try {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                               "IOException: " + e.getMessage());
            } catch (IOException ignore) {
            }
            logWarning("Exception: ONLYOFFICE session ID: " + session.getId() + ": "
                    + e.toString(), e);
            return false;
        } finally {
            try {
                // Removes the temporary copy whether the upload succeeded, failed or was retried.
                Files.deleteIfExists(tempDownloadFile);
            } catch (IOException ignore) {
            }
        }
        return true;
    }

    /**
     * Throws if ONLYOFFICE is not configured.
     */
    private void ensureEnabled() throws ServletException {
        // The configured URL decides; the exception message names the config key to set.
        if (OnlyOfficeUtils.isEnabled(getController())) {
            return;
        }
        throw new ServletException("ONLYOFFICE URL not set. Set it via "
                + InlineViewProvider.ONLYOFFICE
                        .getConfigKey(InlineViewProvider.ConfigEntryType.URL));
    }

    private OnlyOfficeSession findSession(HttpServletRequest req) {
        // The lookup key is the sanitised id from extractSessionId. A miss is logged at fine level
        // together with a request dump.
        String sessionToken = extractSessionId(req);
        OnlyOfficeSession session = getDAOProvider().getOnlyOfficeSessionDAO()
                .findByID(sessionToken);
        if (session == null) {
            logFine("Session expired/invalid/not found: " + sessionToken + ".\n"
                    + RequestUtil.dumpRequest(req));
        }
        return session;
    }

    private String extractSessionId(HttpServletRequest req) {
        // "/folderId/sessionId" yields "sessionId" and "/sessionId" yields "sessionId" too. The
        // leading slash is dropped first, so pos > 0 only cuts when something precedes the slash,
        // and "/a/b/c" yields "b/c".
        String pathId = req.getPathInfo().substring(1);
        // Exclude folder
        int pos = pathId.indexOf('/');
        if (pos > 0) {
            pathId = pathId.substring(pos + 1);
        }
        // The id passes through escapeXSite before it is used for the lookup and in log messages.
        return VelocityTools.escapeXSite(pathId).toString();
    }

    /**
     * Uses the ONLYOFFICE ConversionService to convert given file.
     *
     * @return the new file url, null if failed.
     */
    private String convertFile(JSONObject convertInBody) {
        // Posts the JSON body synchronously to the server's conversion endpoint and reads the XML
        // answer.
        String oOnlyOffice = OnlyOfficeUtils.getURL(getController());
        String fileConvertURL = oOnlyOffice + "/ConvertService.ashx";
        String title = null;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost postRequest = new HttpPost(fileConvertURL);
            StringEntity params = new StringEntity(convertInBody.toString());
            // The JSON body is sent under a form content type.
            postRequest.addHeader("content-type", "application/x-www-form-urlencoded");
            postRequest.setEntity(params);
            HttpResponse response = client.execute(postRequest);
            String responseBody = readResponseBody(response).toString();
            // title is read only after the call succeeds, so an earlier failure logs a null title.
            title = convertInBody.getString("title");
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // No DOCTYPE, so no external entities are resolved.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The parser is configured before it is created so the doctype restriction applies to
            // this parse.
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder
                    .parse(new InputSource(new StringReader(responseBody)));
            doc.getDocumentElement().normalize();
            try {
                // If the response has no Error element, item(0) is null and getTextContent throws
                // NullPointerException; the catch below takes that as success and returns FileUrl.
                String errorCode = doc.getElementsByTagName("Error").item(0)
                        .getTextContent();
                StringBuilder errorText = new StringBuilder();
                errorText.append("Failed to parse XML response from "
                        + "ONLYOFFICE ConversionService " + fileConvertURL
                        + " for file " + title + " with error code ");
                // Maps the known error codes to text. Any other code leaves the message ending in
                // "with error code " with nothing appended.
                switch (errorCode) {
                case "-1":
                    errorText.append("Unknown error");
                    break;
                case "-2":
                    errorText.append("Timeout conversion error");
                    break;
                case "-3":
                    errorText.append("Conversion error");
                    break;
                case "-4":
                    errorText.append("Error while downloading "
                            + "the document file to be converted");
                    break;
                case "-6":
                    errorText.append("Error while accessing the "
                            + "conversion result database");
                    break;
                case "-8":
                    errorText.append("Invalid token");
                    break;
                }
                // When an Error element is present it is only logged, and the method returns null.
                logWarning(errorText.toString());
            } catch (NullPointerException e) {
                // Success path: the converted file's URL from the first FileUrl element.
                return doc.getElementsByTagName("FileUrl").item(0).getTextContent();
            }
        } catch (JSONException e) {
            // Raised if the request body lacks "title".
            logWarning("Failed to build json request for ONLYOFFICE FileConversionService on "
                    + fileConvertURL + " " + e);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logWarning("Failed to parse XML response from "
                    + "ONLYOFFICE FileConversionService on " + fileConvertURL
                    + " for file " + title + " " + e);
        }
        // Reached on every failure path, and callers treat null as conversion failed.
        return null;
    }

    /**
     * Gets disk path of local file.
     */
    private String localFilePath(OnlyOfficeSession session) {
        // Used only for log messages. A null session is rejected, and null is returned when the
        // file or its disk path cannot be resolved.
        Reject.ifNull(session, "OnlyOfficeSession");
        FileInfo fileInfo = session.createFileInfo();
        if (fileInfo != null) {
            Path file = fileInfo.getDiskFile(getController().getFolderRepository());
            if (file == null) {
                return null;
            }
            // On an encrypted file system the physical storage path is logged instead of the
            // virtual one.
            if (EncryptedFileSystemUtils.isCryptoInstance(file)) {
                file = EncryptedFileSystemUtils.getPhysicalStorageLocation(file);
            }

            return file.toString();
        }
        return null;
    }

    /**
     * Find the current user account. Prefer the logged in account over the account of
     * the session.
     */
    private Account resolveAccount(OnlyOfficeSession session) {
        // saveAs and rename accept this fallback, while restore insists on a logged-in account.
        Account account = getAccount();
        if (account == null && session != null
                && StringUtils.isNotBlank(session.getAccountOID())) {
            account = getDAOProvider().getAccountDAO().findByOID(session.getAccountOID());
        }
        return account;
    }

    // === Editor File menu (Save As / Rename / Version Restore) =========

    /**
     * Saves the editor's current content under a new name in the same folder (File menu
     * {@code saveAs}). The previous file stays intact; for the currently open document
     * this is a "Save a copy as" - the editor keeps editing the original session.
     */
    private void saveAs(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A read-only document server configuration refuses copies with 403 before any session
        // lookup.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            sendMessageWithStatus(req, resp, "The document server is read-only",
                    StatusCode.FORBIDDEN);
            return;
        }
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp, "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        // An inactive session throws rather than sending a status.
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        Account account = resolveAccount(session);
        if (account == null) {
            sendMessageWithStatus(req, resp, "Not logged in", StatusCode.UNAUTHORIZED);
            return;
        }

        // url is the content to copy and title the requested name, and both are required.
        String url = req.getParameter("url");
        String title = req.getParameter("title");
        if (StringUtils.isBlank(url) || StringUtils.isBlank(title)) {
            sendMessageWithStatus(req, resp, "Missing url or title",
                    StatusCode.BAD_REQUEST);
            return;
        }
        // SSRF guard: only the configured document server is contacted.
        if (!isOnlyOfficeUrl(url)) {
            throw new SecurityException(
                    "only ONLYOFFICE URLs allowed. Expected: "
                            + OnlyOfficeUtils.getURL(getController()) + " Got: "
                            + url);
        }

        FolderInfo folderInfo = FolderInfoFactory
                .lookupInstance(session.getFolderID());
        // "docs/a.docx" gives "docs/", while a file in the folder root gives "".
        String parentPath = parentFolderPath(session.getRelativeName());
        // buildFileName removes any path in the title and adds an extension; title "Q3/draft" with
        // fileType "pdf" becomes "draft.pdf".
        String requestedName = buildFileName(title, session.getRelativeName(),
                req.getParameter("fileType"));
        // Names with characters PathUtils rejects are answered with 406.
        if (PathUtils.containsInvalidChar(requestedName)) {
            sendMessageWithStatus(req, resp, "Invalid file name",
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }
        // Write permission is checked on the parent directory, because the target file does not
        // exist yet.
        if (!account.hasWritePermissions(folderInfo, parentPath)) {
            throw new SecurityException(
                    "Permission denied for " + account.getUsername());
        }
        // Copy semantics: pick a name that is not taken yet.
        String fileName = findAvailableName(folderInfo, parentPath, requestedName);

        Path tempDownloadFile = null;
        try {
            tempDownloadFile = Files.createTempFile("onlyoffice_saveAs", ".temp");
            // Unlike downloadAndUpdateFile, there is no retry and no conversion here; the bytes
            // are stored as delivered.
            try (InputStream inputStream = new BufferedInputStream(
                    new URL(url).openStream())) {
                Files.copy(inputStream, tempDownloadFile,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            FileInfo targetInfo = FileInfoFactory.lookupInstance(folderInfo, fileName);
            // Stores the copy as a new file with this account as modifier. The original file, its
            // lock and the session stay unchanged.
            WebFileUploader.uploadFile(getController(), targetInfo,
                    account.createInfo(), tempDownloadFile);
            logInfo(fileName + ": Copy stored for " + account
                    + " (ONLYOFFICE session ID: " + session.getId() + ")");
            // The answer carries the relative path including the parent directory, for example
            // "docs/a (2).docx".
            sendJSONObject(req, resp, new JSONObject().put("name", fileName));
        } catch (AccountDeniedException e) {
            // Account-related rejections map to 403, each with its own message.
            sendMessageWithStatus(req, resp, "Storage exceeded", StatusCode.FORBIDDEN);
        } catch (AccountLimitException e) {
            sendMessageWithStatus(req, resp, "Account disabled", StatusCode.FORBIDDEN);
        } catch (FolderException | AccountException | IOException e) {
            // Folder, account and I/O failures are logged and answered with 500.
            logWarning(fileName + ": Unable to store the copy of "
                    + session.getRelativeName() + ". " + e, e);
            sendMessageWithStatus(req, resp, "Unable to store copy",
                    StatusCode.INTERNAL_SERVER_ERROR);
        } finally {
            // The temporary copy is removed whether storing succeeded or not.
            if (tempDownloadFile != null) {
                try {
                    Files.deleteIfExists(tempDownloadFile);
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Restores an archived version as the new current version (File menu revision
     * history, {@code restore}). The lock of the editor is kept.
     */
    private void restore(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Restoring requires a live session and a logged-in account from requiresLogin, with no
        // fallback to the session's account.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp, "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        Account account = requiresLogin();

        String vParam = req.getParameter("version");
        // A missing version parameter gives 400 before the number is parsed.
        if (StringUtils.isBlank(vParam)) {
            sendMessageWithStatus(req, resp, "Missing version", StatusCode.BAD_REQUEST);
            return;
        }
        int requested;
        try {
            // Negative numbers pass here; findArchivedVersion then picks the first archived entry,
            // since no version is below them.
            requested = Integer.parseInt(vParam.trim());
        } catch (NumberFormatException e) {
            sendMessageWithStatus(req, resp, "Invalid version", StatusCode.BAD_REQUEST);
            return;
        }

        String fileName = session.getRelativeName();
        FolderInfo folderInfo = FolderInfoFactory
                .lookupInstance(session.getFolderID());
        // Write permission is checked on the file itself, not on its directory.
        if (!account.hasWritePermissions(folderInfo, fileName)) {
            throw new SecurityException(
                    "Permission denied for " + account.getUsername());
        }
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        // A missing folder or an unknown file both lead to 404.
        FileInfo remote = folder != null
                ? folder.getFile(FileInfoFactory.lookupInstance(folderInfo, fileName))
                : null;
        if (remote == null) {
            sendMessageWithStatus(req, resp, "File not found", StatusCode.NOT_FOUND);
            return;
        }
        // May return an archived entry newer than the requested one when no exact match exists.
        FileInfo archivedInfo = findArchivedVersion(folder, remote, requested);
        if (archivedInfo == null) {
            sendMessageWithStatus(req, resp, "Version not found", StatusCode.NOT_FOUND);
            return;
        }

        // Release the own lock during the restore and re-apply it on the new current
        // version afterwards.
        boolean wasLocked = remote.isLocked(getController());
        // The lock is released so the archiver can overwrite the current disk file.
        if (wasLocked) {
            remote.unlock(getController());
        }
        FileInfo newVersion;
        try {
            Path source = remote.getDiskFile(getController().getFolderRepository());
            // Writes the archived content over the current file. If restore returns false the
            // answer is 500, and the finally block still re-applies the lock.
            if (!folder.getFileArchiver().restore(archivedInfo, folder.getFile(remote),
                    source)) {
                sendMessageWithStatus(req, resp, "Unable to restore",
                        StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            // Synchronous scan, then resolve the new current version.
            folder.scanChangedFile(remote);
            // The file and its parent directories are scanned synchronously, so the lookup below
            // sees the new current version.
            folder.scanAllParentDirectories(remote);
            newVersion = folder.getFile(
                    FileInfoFactory.lookupInstance(folderInfo, fileName));
        } finally {
            // Runs even when the restore failed or threw. The lock is re-applied for the logged-in
            // account, which need not be the previous holder.
            if (wasLocked) {
                FileInfo current = FileInfoFactory.lookupInstance(folderInfo, fileName);
                FileInfo localInfo = current
                        .getLocalFileInfo(getController().getFolderRepository());
                (localInfo != null ? localInfo : current)
                        .lock(getController(), account.createInfo());
            }
        }
        // If the file cannot be resolved after the scan, the requested number is reported instead.
        int newNumber = newVersion != null ? newVersion.getVersion() : requested;
        logInfo(fileName + ": Restored version " + requested + " as version "
                + newNumber + " by " + account
                + " (ONLYOFFICE session ID: " + session.getId() + ")");
        sendJSONObject(req, resp, new JSONObject().put("version", newNumber));
    }

    /**
     * Resolves an archived version by number via the archive listing. Returns the
     * archived entry with the requested version number, or else an archived entry with
     * a higher version number.
     *
     * @param fileInfo
     *            the current version
     * @return archived entry, or {@code null} if the number is beyond the history
     */
    private FileInfo findArchivedVersion(Folder folder, FileInfo fileInfo,
            int requested) {
        // With archived versions 1, 2 and 4, requesting 3 skips 1 and 2 and returns 4, while
        // requesting 2 returns 2. Requesting 5 returns null. Without an exact match the last
        // non-older entry in listing order wins.
        FileInfo closest = null;
        for (FileInfo archived : folder.getFileArchiver()
                .getArchivedFilesInfos(fileInfo)) {
            if (requested > archived.getVersion()) {
                continue;
            }
            // Not older than requested: remember it, stop on an exact match.
            closest = archived;
            if (requested == archived.getVersion()) {
                break;
            }
        }
        return closest;
    }

    /**
     * Renames the open file within its directory (File menu {@code rename}).
     */
    private void rename(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A read-only document server configuration refuses renames with 403.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            sendMessageWithStatus(req, resp, "The document server is read-only",
                    StatusCode.FORBIDDEN);
            return;
        }
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp, "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        // A logged-in account is preferred, with a fallback to the session's account; if neither
        // exists the answer is 401.
        Account account = resolveAccount(session);
        if (account == null) {
            sendMessageWithStatus(req, resp, "Not logged in", StatusCode.UNAUTHORIZED);
            return;
        }

        String title = req.getParameter("title");
        if (StringUtils.isBlank(title)) {
            sendMessageWithStatus(req, resp, "Missing title", StatusCode.BAD_REQUEST);
            return;
        }
        String fileName = session.getRelativeName();
        // Adds the original extension when it is missing: title "Notes" for "a/b.docx" becomes
        // "Notes.docx", while "notes.DOCX" stays as given.
        String newFileName = ensureExtension(title, fileName);
        // Separators are rejected so the rename stays inside the same directory.
        if (newFileName.contains("/") || newFileName.contains("\\")
                || PathUtils.containsInvalidChar(newFileName)) {
            sendMessageWithStatus(req, resp, "Invalid file name",
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }
        // "a/b.docx" renamed to "Notes.docx" gives "a/Notes.docx".
        String newRelativePath = parentFolderPath(fileName) + newFileName;

        FolderInfo folderInfo = FolderInfoFactory
                .lookupInstance(session.getFolderID());
        // Permission is checked on the current path only.
        if (!account.hasWritePermissions(folderInfo, fileName)) {
            throw new SecurityException(
                    "Permission denied for " + account.getUsername());
        }
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        FileInfo fileInfo = folder != null
                ? folder.getFile(FileInfoFactory.lookupInstance(folderInfo, fileName))
                : null;
        if (fileInfo == null) {
            sendMessageWithStatus(req, resp, "File not found", StatusCode.NOT_FOUND);
            return;
        }

        Path source = fileInfo.getDiskFile(getController().getFolderRepository());
        // The target is placed next to the source on disk under the new name.
        Path target = source.toAbsolutePath().getParent().resolve(newFileName);
        // An existing target gives 409; unlike saveAs, no numbered alternative is tried.
        if (Files.exists(target)) {
            sendMessageWithStatus(req, resp, "Already exists", StatusCode.CONFLICT);
            return;
        }

        // Release the own lock during the rename and re-apply it on the renamed file.
        boolean wasLocked = fileInfo.isLocked(getController());
        // The lock is released before the file moves and re-applied on success or on failure.
        if (wasLocked) {
            fileInfo.unlock(getController());
        }
        FileInfo renamed;
        try {
            try {
                // If the move fails, for example across file stores, the file is copied and the
                // source deleted. If that delete fails, the copy is removed again so only the
                // source remains, and the error is rethrown.
                Files.move(source, target);
            } catch (IOException e) {
                Files.copy(source, target);
                try {
                    Files.delete(source);
                } catch (IOException deleteFailed) {
                    Files.deleteIfExists(target);
                    throw deleteFailed;
                }
            }
            // Record this account as the modifier.
            renamed = FileInfoFactory.modifiedFile(fileInfo, folder, target,
                    getController().getMySelf().getInfo(), account.createInfo(),
                    fileInfo.getHashes());
            // Scan old and new name synchronously.
            folder.scanChangedFile(fileInfo);
            // Both the old and the new name are scanned so the folder records the removal and the
            // new file.
            folder.scanChangedFile(renamed);
        } catch (IOException e) {
            logWarning(fileInfo + ": Unable to rename to " + newRelativePath + ". " + e,
                    e);
            // On failure the lock goes back on the old file and the answer is 500.
            if (wasLocked) {
                fileInfo.lock(getController(), account.createInfo());
            }
            sendMessageWithStatus(req, resp, "Unable to rename",
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        // On success the lock moves to the renamed file's repository entry, or to the new info if
        // there is none.
        if (wasLocked) {
            FileInfo localRenamed = renamed
                    .getLocalFileInfo(getController().getFolderRepository());
            (localRenamed != null ? localRenamed : renamed).lock(getController(),
                    account.createInfo());
        }
        // Other open sessions on the old path are moved to the new name.
        logInfo(newRelativePath + ": Renamed from " + fileName + " by " + account
                + " in " + getDAOProvider().getOnlyOfficeSessionDAO()
                        .renameSessions(session.getFolderID(), fileName, newRelativePath)
                + " ONLYOFFICE session(s) (session ID: "
                + session.getId() + ")");
        // The answer carries only the new name without its parent path, unlike saveAs.
        sendJSONObject(req, resp, new JSONObject().put("name", newFileName));
    }

    // === Shared helpers ===========================================================

    /**
     * Signs the given config JSON and returns it as JWT token, or an empty JSON object if
     * JWT is not configured.
     */
    private void signConfig(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Signing requires a live session.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp, "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        // configJson is the editor configuration supplied by the client, signed as given.
        String jsonString = req.getParameter("configJson");
        if (StringUtils.isBlank(jsonString)) {
            logWarning("Signing error: Missing configJson");
            sendMessageWithStatus(req, resp, "Missing configJson",
                    StatusCode.BAD_REQUEST);
            return;
        }
        try {
            OnlyOfficeJwtSigner signer = new OnlyOfficeJwtSigner(getController());
            // Without JWT configuration the answer is an empty JSON object instead of a token.
            if (signer.isJwtConfigured()) {
                String token = signer.signRequest(new JSONObject(jsonString));
                sendJSONObject(req, resp, new JSONObject().put("token", token));
            } else {
                sendJSONObject(req, resp, new JSONObject());
            }
        } catch (Exception e) {
            // Any failure, including invalid JSON, is answered with 400, and only the message is
            // logged.
            logWarning("Signing error: " + e.getMessage());
            sendMessageWithStatus(req, resp, "Error signing OnlyOffice config",
                    StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Ensures the target name carries the extension of the original file.
     */
    private String ensureExtension(String title, String fileName) {
        // The title is trimmed first. The extension is compared case-insensitively, and with pos >
        // 0 a name like ".profile" yields no extension, so nothing is appended.
        String name = title.trim();
        int pos = fileName.lastIndexOf('.');
        String ext = pos > 0 ? fileName.substring(pos + 1) : "";
        if (StringUtils.isNotBlank(ext)
                && !name.toLowerCase().endsWith("." + ext.toLowerCase())) {
            name = name + '.' + ext;
        }
        return name;
    }

    private boolean isOnlyOfficeUrl(String fileUrl) {
        // The free URL is optional; only the configured URL is mandatory.
        String configured = OnlyOfficeUtils.getURL(getController());
        String freeUrl = OnlyOfficeUtils.getFreeURL(getController());
        // A URL passes if it lies under either base, which is how saveAs and downloadAndUpdateFile
        // decide whether to fetch it.
        return startsWithBase(fileUrl, configured)
                || (freeUrl != null && startsWithBase(fileUrl, freeUrl));
    }

    private static boolean startsWithBase(String url, String base) {
        // A slash is appended to the base when missing, so a host name that merely starts with the
        // configured one does not match.
        String prefix = base.endsWith("/") ? base : base + "/";
        return url.startsWith(prefix);
    }

    private String parentFolderPath(String fileName) {
        // "a/b/c.txt" gives "a/b/", and a name without a slash gives "".
        int pos = fileName.lastIndexOf('/');
        return pos > 0 ? fileName.substring(0, pos + 1) : "";
    }

    private String buildFileName(String title, String fileName, String fileType) {
        // Any path part before the last slash or backslash is dropped, so only a plain name
        // remains.
        String name = title.trim();
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        if (name.contains("\\")) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        // The fileType parameter wins; otherwise the extension of the open file is used.
        String ext = StringUtils.isNotBlank(fileType) ? fileType.trim()
                : fileName.substring(fileName.lastIndexOf('.') + 1);
        if (!name.toLowerCase().endsWith("." + ext.toLowerCase())) {
            name = name + '.' + ext;
        }
        return name;
    }

    private String findAvailableName(FolderInfo folderInfo, String parentPath,
            String fileName) {
        // Splits at the last dot so the counter sits before the extension; a leading dot does not
        // count as an extension.
        String base = fileName;
        String ext = "";
        int pos = fileName.lastIndexOf('.');
        if (pos > 0) {
            base = fileName.substring(0, pos);
            ext = fileName.substring(pos);
        }
        // For "docs/" and "r.docx" the candidates are "docs/r.docx", then "docs/r (2).docx", up to
        // "docs/r (99).docx", each checked for existence on disk.
        for (int i = 1; i <= MAX_NAME_ATTEMPTS; i++) {
            String candidate = parentPath
                    + (i == 1 ? fileName : base + " (" + i + ')' + ext);
            FileInfo info = FileInfoFactory.lookupInstance(folderInfo, candidate);
            if (Files.notExists(info.getDiskFile(getController().getFolderRepository()))) {
                return candidate;
            }
        }
        // All candidates taken: fall back to the requested name.
        return parentPath + fileName;
    }

    /**
     * Visitor passed to the purge. For each expired session it mounts the folder and unlocks the
     * file, and it returns whether the unlock succeeded.
     */
    private class SessionTimeoutVisitor implements Visitor<OnlyOfficeSession> {
        @Override
        public boolean visit(OnlyOfficeSession session) {
            // The file info is built with the controller so it can be unlocked through the
            // repository.
            FileInfo fInfo = session.createFileInfo(getController());
            if (isFine()) {
                logFine(fInfo + ": Timeout of ONLYOFFICE session ID " + session.getId());
            }

            // Refresh the folder before unlocking.
            ServerContext.getInstance(getController()).getFolderMounter()
                    .mountFolder(fInfo.getFolderInfo());

            // A false result means nothing was unlocked; it is returned as is and not logged.
            boolean stoleFile = fInfo.unlock(getController());

            if (stoleFile) {
                if (isFine()) {
                    logFine("Auto unlocked file edited with ONLYOFFICE: " + fInfo);
                }
                return true;
            }
            return false;
        }

    }
}
