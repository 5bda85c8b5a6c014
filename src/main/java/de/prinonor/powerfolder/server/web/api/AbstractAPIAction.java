/*
 * Base class of the API actions a servlet dispatches to: each subclass supplies a permission check
 * and an execute step, and takes its dispatch name from its own class name. The shared helpers
 * send JSON status messages, translating text that looks like a translation key. They also answer
 * 400 for missing parameters and test the logged-in account's access to the folder the request
 * path names. A file's lock status is reported as one of two string constants or null.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One action of a JSON API servlet ({@link AbstractAPIServlet}), selected by the request
 * parameter "action". It uses the helpers of {@link BaseWebServlet} (account, DAOs, result
 * sets) and adds those the API actions share.
 */
@SuppressWarnings("serial")
public abstract class AbstractAPIAction extends BaseWebServlet {

    /** Lock status of a file opened for editing in an online editor. */
    protected static final String LOCK_STATUS_EDIT = "edit";

    /** Lock status of a file locked by a client. */
    protected static final String LOCK_STATUS_LOCKED = "locked";

    /**
     * Translation keys: lower-case words joined by dots, e.g. "api.data_updated".
     */
    private static final Pattern TRANSLATION_KEY = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)+");

    protected AbstractAPIAction(Controller controller) {
        super(controller);
    }

    /**
     * @return true if the logged-in account may run this action for the request.
     */
    public abstract boolean checkPermissions(HttpServletRequest request,
        HttpServletResponse response);

    /**
     * Runs the action and writes the response.
     */
    public abstract void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException;

    /**
     * Sends a JSON message with a status. A translation key (e.g. "api.data_updated") is sent
     * in the language of the request, any other text as it is.
     *
     * @param status
     *            the HTTP status
     * @param keyOrMessage
     *            a translation key or a message
     */
    protected final void sendMessageWithStatus(HttpServletRequest request,
        HttpServletResponse response, int status, String keyOrMessage) throws IOException
    {
        String message = keyOrMessage;
        // Only text with at least one dot and nothing but lower-case letters, digits and
        // underscores is translated. So "api.data_updated" is translated, while "Data updated" or
        // a single word such as "error" is sent unchanged. A null message passes through as null.
        if (keyOrMessage != null && TRANSLATION_KEY.matcher(keyOrMessage).matches()) {
            message = t(request, keyOrMessage);
        }
        sendMessageWithStatus(request, response, message, status);
    }

    /**
     * Answers 400 for missing request parameters.
     *
     * @param parameters
     *            the names of the missing parameters
     */
    protected final void missingParameters(HttpServletRequest request,
        HttpServletResponse response, String parameters) throws IOException
    {
        // The text is the translated prefix, a colon and the names as given, e.g. "...: name,
        // token, email". The parameter names themselves are not translated.
        sendMessageWithStatus(request, response,
            t(request, "api.missing_parameters") + ": " + parameters,
            HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * @return the folder, file and file link the request's path names.
     */
    protected final WebRequestContext fileRequest(HttpServletRequest request) {
        return WebRequestContext.getInstance(request);
    }

    /**
     * @param mode
     *            the access needed, e.g. {@link AccessMode#READ_WRITE}
     * @return true if an account is logged in and has that access to the folder (or the
     *         enclosing shared sub-folder) the request's path names.
     */
    protected final boolean isLoggedInAndHasAccess(HttpServletRequest request, AccessMode mode) {
        // Checks run cheapest first: login, then whether the path names a folder, then the
        // folder's own permission.
        if (!isLoggedIn()) {
            return false;
        }
        WebRequestContext context = fileRequest(request);
        Folder folder = context.getFolder();
        if (folder == null) {
            return false;
        }
        if (hasPermission(FolderPermission.get(folder.getInfo(), mode))) {
            return true;
        }
        // Falls back to a sub-folder only when the folder permission is missing. The folder found
        // counts only if its info marks it as a sub-folder, so getting a plain folder back cannot
        // grant access on the second check.
        Folder subFolder = context.getFolderOrEnclosingSubFolder(true);
        return subFolder != null && subFolder.getInfo().isSubFolder()
            && hasPermission(FolderPermission.get(subFolder.getInfo(), mode));
    }

    /**
     * @param fileInfo
     * @return {@value #LOCK_STATUS_EDIT} if the file is open in an online editor,
     *         {@value #LOCK_STATUS_LOCKED} if it is locked otherwise, null if not locked.
     */
    protected final String lockStatusOf(FileInfo fileInfo) {
        // Editing is tested first, so a file that is both open in an online editor and locked
        // reports "edit".
        if (getController().getFolderRepository().getLocking().isEditing(fileInfo)) {
            return LOCK_STATUS_EDIT;
        }
        return fileInfo.isLocked(getController()) ? LOCK_STATUS_LOCKED : null;
    }

    /**
     * @return the name of this action as the "action" parameter gives it: the class name
     *         without "Action", first letter lower-case (e.g. "sendTestEmail").
     */
    public String getName() {
        String name = getClass().getSimpleName();
        // The length test keeps a class named exactly "Action" from becoming empty; it yields
        // "action". Example: SendTestEmailAction becomes SendTestEmail, then sendTestEmail.
        if (name.endsWith("Action") && name.length() > "Action".length()) {
            name = name.substring(0, name.length() - "Action".length());
        }
        // An anonymous subclass has an empty simple name, which is returned as is instead of
        // failing on charAt(0).
        return StringUtils.isBlank(name)
            ? name
            : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
