/*
 * Sets a single folder access mode for a group and stores it. Group admins and admins of the
 * folder named by folderID pass checkPermissions, but execute then demands folder admin rights on
 * the resolved folder in every case. Any earlier permissions of the group on that folder are
 * revoked before the new one is granted. Then the group is stored and a folder permission snapshot
 * is written.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Adds a new access mode to a group
 */
public class GrantAction extends AbstractGroupAPIAction {
    public GrantAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        if (isAtLeastGroupAdmin(request)) {
            return true;
        }
        if (!isLoggedIn()) {
            return false;
        }
        // This lookup uses the raw folderID parameter; execute resolves the folder again with
        // resolveFolderInfo.
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(request.getParameter("folderID"));
        return isFolderAdmin(getAccount(), folderInfo);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (group == null) {
            notFound(request, response, "Group not found with id=" + request.getParameter("id"));
            return;
        }
        FolderInfo fi = resolveFolderInfo(request, response);
        // A null folder ends the request here without this method writing a response.
        if (null == fi) {
            return;
        }
        if (!isFolderAdmin(account, fi)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "Permission denied for folder " + fi);
            return;
        }
        AccessMode mode = AccessMode.fromString(request.getParameter("permission"), null);
        // NO_ACCESS cannot be granted; it ends in the 404 api.permission_not_found branch, just
        // like a missing permission.
        FolderPermission permission = AccessMode.NO_ACCESS == mode ? null : FolderPermission.get(fi, mode);
        if (null == permission) {
            sendMessageWithStatus(request, response, StatusCode.NOT_FOUND.getCode(), "api.permission_not_found");
            return;
        }
        // OWNER is never granted to a group and is answered with 406.
        if (AccessMode.OWNER == permission.getMode()) {
            sendMessageWithStatus(request, response, StatusCode.NOT_ACCEPTABLE.getCode(), "api.permission_not_allowed");
            return;
        }
        logAPI("GroupAPI#grant - called by [ %s @ %s ] Group : %s, Folder : %s, Permission : %s", account.getDisplayName(), request.getRemoteAddr(), group, fi, permission);
        // existing is computed before the revoke below removes the old permission, and it decides
        // between 200 api.data_updated and 201 api.data_created.
        boolean existing = group.getPermissionFor(fi) != null && AccessMode.NO_ACCESS != group.getPermissionFor(fi).getMode();
        group.revokeAllFolderPermissions(fi);
        group.grant(permission);
        getDAOProvider().getGroupDAO().store(group);
        // The folder permission snapshot is written only after the group has been stored.
        new FolderPermissionSnapshot(fi).store(getController());
        if (existing) {
            sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_updated");
        } else {
            sendMessageWithStatus(request, response, StatusCode.CREATED.getCode(), "api.data_created");
        }
    }

}
