package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.MemberDAO;
import de.prinonor.powerfolder.server.dao.ServerInfoDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

/**
 * Stored Server linkage.
 */
public class HibernateServerInfoDAO extends AbstractHibernateDAO<ServerInfo>
    implements ServerInfoDAO
{

    private final static String NODE_NICK_PROPERTY = "node.nick";
    private final static String NODE_ID_PROPERTY = "node.id";

    public HibernateServerInfoDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    // Methods ****************************************************************

    /**
     * Retrives all servers.
     */
    @Override
    public List<ServerInfo> getAllServers() {
        Session session = sProvider.getSession();
        try {
            // Servers are listed by node nickname in ascending order. The session is closed in
            // every case, so returned entities are detached.
            Query q = session.createQuery("FROM ServerInfo ORDER BY node.nick ASC");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.closeSession(session);
        }
    }

    /**
     * Overrides the store method to also persist the node of the server. A node without connect address is only
     * stored if it is not known yet.
     */
    @Override
    public void store(ServerInfo serverInfo) {

        MemberDAO memberDAO = dProvider.getMemberDAO();

        MemberInfo node = serverInfo.getNode();

        if (node != null) {

            // A node without a connect address is stored only when unknown, so an existing record
            // never loses its address to a bare node.
            if (node.getConnectAddress() == null) {

                if (memberDAO.findById(node.id) == null) {
                    memberDAO.store(node);
                }
            } else {
                memberDAO.store(node);
            }
        }
        // The node is stored before the server info that references it.
        super.store(serverInfo);
    }

    @Override
    protected String getIdOfClass(ServerInfo serverInfo) {
        // Instances without an id get one assigned here, and the instance itself is changed before
        // its id is used as the key.
        if (serverInfo.getId() == null) {
            serverInfo.migrateId();
        }
        return serverInfo.getId();
    }

    /**
     * Finds the linked Servers
     * 
     * @return the list of linked servers
     */
    @Override
    public List<ServerInfo> getLinkedServers() {

        Session session = sProvider.getSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NOT NULL ORDER BY node.nick ASC");
            query.setCacheable(true);

            return query.list();

        } finally {

            sProvider.closeSession(session);
        }
    }

    /**
     * Finds the unlinked servers
     * 
     * @return the list of unlinked servers
     */
    @Override
    public List<ServerInfo> getUnlinkedServers() {

        Session session = sProvider.getSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NULL");
            query.setCacheable(true);

            return query.list();

        } finally {

            sProvider.closeSession(session);
        }
    }

    /**
     * Finds the unlinked servers for which a validation was both sent and received.
     * 
     * @return the list of unlinked servers
     */
    @Override
    public List<ServerInfo> getValidatedUnlinkedServers() {

        Session session = sProvider.getSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NULL AND validationReceived IS NOT NULL AND validationSend IS NOT NULL");
            query.setCacheable(true);

            return query.list();

        } finally {

            sProvider.closeSession(session);
        }
    }

    @Override
    public ServerInfo findByWebUrl(String webURL)
    {
        Reject.ifNull(webURL, "String is null");
        Session session = sProvider.getSession();
        try {
            // The URL is matched trimmed and lower-cased, so only stored values already in that
            // form can match. Only servers without a node are considered.
            Criteria crit = session.createCriteria(ServerInfo.class)
                                   .add(Restrictions.isNull("node"))
                                   .add(Restrictions.eq("webUrl", webURL.trim().toLowerCase()));
            crit.setCacheable(true);
            return uniqueResult(crit);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        } finally {
            sProvider.closeSession(session);
        }
    }

    @Override
    public Date getLastUpTimeById(@NotNull String serverId) {
        Session session = sProvider.getSession();
        try {
            Criteria crit = session
                .createCriteria(ServerInfo.class)
                .add(Restrictions.eq("id", serverId))
                .setProjection(Projections.property("lastUpTime"));
            crit.setCacheable(true);
            Date uniqueResult = (Date) crit.uniqueResult();
            if (uniqueResult != null) {
                return uniqueResult;
            } else {
                // An unknown id or a missing lastUpTime gives the epoch (time 0), never null, so
                // callers can compare without a null check.
                return new Date(0);
            }
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        } finally {
            sProvider.closeSession(session);
        }
    }

    @Override
    public synchronized void delete(ServerInfo si) {
        Session session = sProvider.getSession();
        try {
            // For federated services the order is: federation link, service permissions, service
            // accounts, folder permissions, folder records. After that come the service record and
            // the server info itself.
            if (si.isFederatedService()) {
                // remove fed link
                dProvider.getFederatedServiceDAO().removeFederatedService(
                        si.getId());

                // Remove service permissions of the deleted service
                dProvider.getAccountDAO().removeServicePermissions(si);
                // Remove all SPA from deleted service
                dProvider.getAccountDAO().removeServiceAccounts(si);

                // remove all fed folder
                for (FolderSettings fs : dProvider.getFolderSettingsDAO()
                        .findByService(si)) {
                    // Folders not marked as stored in the federation keep their account and group
                    // permissions. Their folder records are still removed by deleteByService
                    // below.
                    if (!fs.isStoredInFederation()) {
                        logWarning(fs.getFolder()
                                + ": should be in federation. not removing permissions to it.");
                        continue;
                    }
                    // Remove permissions to it.
                    Collection<Account> affectedAccounts = dProvider
                            .getAccountDAO().findAccountsWithFolderPermission(
                                    fs.getFolder());
                    for (Account acc : affectedAccounts) {
                        acc.revokeAllFolderPermission(fs.getFolder());
                        // store changed permissions
                        dProvider.getAccountDAO().store(acc);
                    }
                    Collection<Group> affectedGroups = dProvider.getGroupDAO()
                            .findWithFolderPermission(fs.getFolder());
                    for (Group g : affectedGroups) {
                        g.revokeAllFolderPermissions(fs.getFolder());
                        dProvider.getGroupDAO().store(g);
                    }
                }
                // Remove the folder records
                dProvider.getFolderSettingsDAO().deleteByService(si);
            }

            // remove service record
            dProvider.getServiceDAO().deleteServiceRecord(si);
            // remove serverinfo
            ServerInfo serverInfo = getById(si.getId());
            super.delete(serverInfo);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        } finally {
            sProvider.closeSession(session);
        }
    }

    @Override
    public ServerInfo findByID(String id) {
        return super.getById(id);
    }
}
