package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.security.Account;

import java.util.List;

/**
 * Remote service for the activity stream (news) of the logged in account.
 */
public interface ActivityService {

    /** Records a login of the account from the given device. */
    void recordLogin(Account account, Member device);

    /**
     * @param maxItems
     *            the maximum number of items to return
     * @return the newest activities of the caller's account, collected from
     *         all servers of the cluster, newest first.
     */
    List<ActivityItem> getNewsFromAllClusterNodes(int maxItems);
}
