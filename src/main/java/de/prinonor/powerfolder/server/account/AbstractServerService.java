/*
 * Base class whose helpers identify the caller of a service method and refuse calls that lack a
 * login or a permission. getAccount asks ServerSecurityManager for the current account, and
 * requiresLogin turns null into NotLoggedInException. requiresPermission builds on requiresLogin
 * and checks the permission through the controller's ServerSecurityManager, throwing
 * NotAuthorizedException on denial. Subclasses call one of these at the start of a method, then
 * reach storage through getDAOProvider and other services through getService.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

/**
 * Base of the server's services. The caller of a service method is the account of the current
 * web request or of the device that made the remote call; the helpers here find it and refuse
 * the call when it lacks a login or a permission.
 */
public abstract class AbstractServerService extends PFComponent {

    protected AbstractServerService(Controller controller) {
        super(controller);
    }

    /**
     * @return the service registered for the interface on this server.
     */
    protected <T> T getService(Class<T> serviceInterface) {
        // Looks up the service in RemoteServiceRegistry for this controller.
        return RemoteServiceRegistry.getService(getController(), serviceInterface);
    }

    /**
     * @return the device that made the current remote call, null for local and web calls.
     */
    protected Member getCallSource() {
        return RemoteServiceRegistry.getCallSource();
    }

    /**
     * @return the account of the caller, null if not logged in.
     */
    protected Account getAccount() {
        return ServerSecurityManager.getCurrentAccount(getController());
    }

    /**
     * @return the account of the caller.
     * @throws NotLoggedInException
     *             if the caller is not logged in
     */
    protected Account requiresLogin() {
        Account account = getAccount();
        if (account == null) {
            // For remote calls the message names the calling device's nick; local and web calls
            // get only "Not logged in".
            throw new NotLoggedInException("Not logged in"
                + (getCallSource() != null ? " at " + getCallSource().getNick() : ""));
        }
        return account;
    }

    /**
     * @return the account of the caller, which holds the admin permission.
     * @throws NotAuthorizedException
     *             if the caller is no admin
     */
    protected Account requiredAdminPermission() {
        // The same chain with the admin permission, so a caller who is not logged in still gets
        // NotLoggedInException rather than NotAuthorizedException.
        return requiresPermission(AdminPermission.INSTANCE);
    }

    /**
     * @return the account of the caller, which holds the permission.
     * @throws NotAuthorizedException
     *             if the caller lacks the permission
     */
    protected Account requiresPermission(Permission permission) {
        // A null permission fails before the login check, so a programming error is not reported
        // as a missing login.
        Reject.ifNull(permission, "Permission");
        // The login is checked first, so an anonymous caller gets NotLoggedInException, not
        // NotAuthorizedException.
        Account account = requiresLogin();
        if (!getSecurityManager().hasPermission(account, permission)) {
            // The denial is logged at fine level with the username and permission before the
            // exception is thrown.
            logFine(account.getUsername() + ": Denied " + permission);
            throw new NotAuthorizedException(account.getUsername()
                + ": Permission denied " + permission);
        }
        return account;
    }

    protected DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }

    /**
     * @return the node of this server.
     */
    protected Member getMySelf() {
        return getController().getMySelf();
    }

    /**
     * @return true if the current remote call comes from a server node.
     */
    protected boolean callFromServerNode() {
        Member source = getCallSource();
        // Local and web calls have no call source and therefore count as not coming from a server
        // node.
        return source != null && source.isServer();
    }

    protected ServerSecurityManager getSecurityManager() {
        // The controller's server security manager, which requiresPermission asks.
        return ServerSecurityManager.ofController(getController());
    }
}
