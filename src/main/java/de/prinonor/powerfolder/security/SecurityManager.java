/*
 * Contract for logging nodes and web requests in and out, and for answering permission questions.
 * A caller authenticates either by token or by login and credentials, which yields an Account or
 * null; refusals come as the unchecked SecurityException. When a node's account state may have
 * changed, nodeAccountStateChanged re-checks it and tells the SecurityManagerListeners registered
 * through addListener. The hasPermission overloads answer for the same subject in three forms.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * Authenticates users and nodes and decides about permissions. The controller holds the one in
 * use ({@code Controller.getSecurityManager()}).
 */
public interface SecurityManager {

    /**
     * Logs in by token (access token or one-time password) for the calling node or web request.
     *
     * @return the account, null if the token is blank, expired or unusable
     * @throws SecurityException
     *             if authentication failed or the account may not log in
     */
    Account authenticate(String token);

    /**
     * Logs in by username (or email) and credentials (usually a char[] password).
     *
     * @return the account, null if login or credentials are blank
     * @throws SecurityException
     *             if authentication failed or the account may not log in
     */
    Account authenticate(String login, Object credentials);

    /**
     * Completes the login of an account authenticated by Shibboleth (SAML).
     */
    void processAfterShibbolethLogin(Account account);

    /**
     * Logs out the calling node or web request.
     */
    void logout();

    /**
     * @return the account the node is logged in with, null if none.
     */
    AccountInfo getAccountInfo(Member node);

    /**
     * The account state of the node may have changed: re-check its session and tell listeners.
     *
     * @param synchronizeFolders
     *            true to synchronize the node's folder memberships afterwards
     */
    void nodeAccountStateChanged(Member node, boolean synchronizeFolders);

    /**
     * The same question is asked for a node, for the lightweight account info, or for the full
     * account; each overload answers whether that subject holds the given permission.
     */
    boolean hasPermission(MemberInfo node, Permission permission);

    boolean hasPermission(AccountInfo account, Permission permission);

    boolean hasPermission(Account account, Permission permission);

    /**
     * Listeners registered here are the ones told by nodeAccountStateChanged(Member, boolean).
     */
    void addListener(SecurityManagerListener listener);

    void removeListener(SecurityManagerListener listener);
}
