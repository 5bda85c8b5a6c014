/*
 * Removes every permission a group holds on one folder, then stores the group and writes a folder
 * permission snapshot. As with granting, group admins and admins of the folderID folder pass
 * checkPermissions, but execute also requires folder admin rights on the folder returned by
 * resolveFolderInfo.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Revokes all permissions a group has on a folder.
 */
public class RevokeAllAction extends AbstractGroupAPIAction {
    public RevokeAllAction(Controller controller) {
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
        // Only callers who are not group admins reach this folder check.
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
        if (null == fi) {
            return;
        }
        // This second check applies to group admins too, so being group admin alone is never
        // enough to revoke.
        if (!isFolderAdmin(account, fi)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "Permission denied for folder " + fi);
            return;
        }
        logAPI("GroupAPI#revokeAll - called by [ %s @ %s ] Group : %s, Folder : %s", account.getDisplayName(), request.getRemoteAddr(), group, fi);
        // The revoke runs unconditionally, so calling it for a group with no permission on the
        // folder still stores the group and answers 200 api.data_deleted.
        group.revokeAllFolderPermissions(fi);
        getDAOProvider().getGroupDAO().store(group);
        new FolderPermissionSnapshot(fi).store(getController());
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_deleted");
    }
}
