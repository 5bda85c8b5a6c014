/*
 * Declares the remote calls for login, tokens, account lookup, folder permissions, invitations and
 * join requests. ServerClient gets a stub of it for the server node through
 * RemoteServiceStubFactory. It logs in through the char array variant and reads the account
 * details right after a successful login. It asks for a WebDAV token only on demand. A failing
 * call reaches ServerClient as a RemoteCallException.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.account.InheritanceInterruptMode;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Remote service for login, tokens, permissions and invitations.
 */
public interface SecurityService {

    /**
     * ServerClient passes the configured username and a char array that it wipes after the call
     * returns. A false result leaves the client not logged in, and the next scheduled run tries
     * again.
     */
    boolean login(String loginData, char[] password);

    boolean login(String loginData, byte[] password);

    /** Login by token. */
    boolean login(String loginData);

    void logout();

    boolean isLoggedIn();

    /**
     * ServerClient calls this once after each successful login and keeps the result until the next
     * login.
     */
    AccountDetails getAccountDetails();

    String requestOTP();

    String requestToken();

    Map<String, String> requestTokensIOS();

    /**
     * ServerClient caches the result until the next login and appends it to web URLs as the
     * parameter "Token".
     */
    String requestWebDAVToken();

    Map<MemberInfo, AccountInfo> getAccountInfos(Collection<MemberInfo> nodes);

    Collection<MemberInfo> searchNodes(String query);

    boolean hasPermission(AccountInfo accountInfo, Permission permission);

    List<Boolean> hasPermissions(AccountInfo accountInfo,
        List<Permission> permissions);

    Map<AccountInfo, FolderPermission> getFolderPermissions(
        FolderInfo folderInfo);

    Map<Serializable, FolderPermission> getAllFolderPermissions(
        FolderInfo folderInfo);

    /** Grants the caller ownership of a folder nobody else owns. */
    FolderPermission obtainFolderPermission(FolderInfo folderInfo);

    Collection<FolderPermission> getInvitations();

    Map<AccountInfo, FolderPermission> getInvitations(FolderInfo folderInfo);

    void acceptInvitation(Invitation invitation);

    void declineInvitation(Invitation invitation);

    void requestJoin(Invitation invitation);

    boolean approveJoinRequest(Invitation invitation,
        Collection<String> groupOIDs, String comment, boolean permissionGranted);

    boolean declineJoinRequest(Invitation invitation, String comment);

    void setFolderPermission(AccountInfo accountInfo, FolderInfo folderInfo,
        FolderPermission folderPermission);

    void interruptInheritance(FolderInfo folderInfo,
        InheritanceInterruptMode mode);

    void restoreInheritance(FolderInfo folderInfo);

    ServerInfo getHostingService(String username);

    void notifyAccountStateChanged(Account... accounts);
}
