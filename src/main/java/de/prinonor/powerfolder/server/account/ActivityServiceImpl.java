/*
 * Server side of the activity service: it records device logins as last connect times and returns
 * the caller's news. Both methods require a login first, through the base class. recordLogin also
 * allows only the account itself or an admin. News comes from the ServerContext's ActivityManager
 * and is keyed by the caller's account OID.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.ActivityManager;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity service of the server: the news of the caller's account from the activity
 * stream in the database (which all servers of the cluster share), and the logins of devices.
 */
public class ActivityServiceImpl extends AbstractServerService implements ActivityService {

    public ActivityServiceImpl(Controller controller) {
        super(controller);
    }

    /**
     * Notes the time of the login on the device, as its last connect time (the removal of
     * inactive devices reads it).
     */
    @Override
    public void recordLogin(Account account, Member device) {
        Reject.ifNull(account, "Account");
        Account caller = requiresLogin();
        // Example: user A recording a login for account B is refused unless A holds
        // AdminPermission. The check uses Account.hasPermission directly.
        if (!caller.equals(account) && !caller.hasPermission(AdminPermission.INSTANCE)) {
            throw new NotAuthorizedException(caller.getUsername()
                + ": Not allowed to record a login of " + account.getUsername());
        }
        // With no device, or with the server's own node, the caller passes the checks but nothing
        // is stored.
        if (device == null || device.isMySelf()) {
            return;
        }
        MemberInfo info = device.getInfo();
        // Sets the time on the MemberInfo in place, then stores that info through the MemberInfo
        // DAO.
        info.setLastConnectTime(new Date());
        getDAOProvider().getMemberInfoDAO().store(info);
        logFine("Login of " + account.getUsername() + " from " + info);
    }

    @Override
    public List<ActivityItem> getNewsFromAllClusterNodes(int maxItems) {
        Account account = requiresLogin();
        ActivityManager activityManager = ServerContext.getInstance(getController())
            .getActivityManager();
        // With no activity manager or a non-positive limit the result is an empty immutable list.
        // The login check has already run, so an anonymous caller still gets NotLoggedInException.
        if (activityManager == null || maxItems <= 0) {
            return Collections.emptyList();
        }
        // News is read only for the caller's own OID, never for another account.
        return activityManager.getNews(account.getOID(), maxItems);
    }
}
