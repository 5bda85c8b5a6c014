package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.MemberInfoDAO;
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
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Servers are listed by node nickname in ascending order. The left join keeps the
            // servers without node (ORDER BY node.nick alone is an inner join that drops them).
            // The session is closed in every case, so returned entities are detached.
            Query q = session.createQuery(
                "SELECT s FROM ServerInfo s LEFT JOIN s.node n ORDER BY n.nick ASC");
            q.setCacheable(true);
            return q.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    /**
     * Overrides the store method to also persist the node of the server. A node without connect address is only
     * stored if it is not known yet.
     */
    @Override
    public void store(ServerInfo serverInfo) {

        MemberInfoDAO memberDAO = daoProvider.getMemberInfoDAO();

        MemberInfo node = serverInfo.getNode();

        if (node != null) {

            // A node without a connect address is stored only when unknown, so an existing record
            // never loses its address to a bare node.
            if (node.getConnectAddress() == null) {

                if (memberDAO.findByID(node.id) == null) {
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

        Session session = hibernateManager.getTransactionalSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NOT NULL ORDER BY node.nick ASC");
            query.setCacheable(true);

            return query.list();

        } finally {

            hibernateManager.commit(session);
        }
    }

    /**
     * Finds the unlinked servers
     * 
     * @return the list of unlinked servers
     */
    @Override
    public List<ServerInfo> getUnlinkedServers() {

        Session session = hibernateManager.getTransactionalSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NULL");
            query.setCacheable(true);

            return query.list();

        } finally {

            hibernateManager.commit(session);
        }
    }

    /**
     * Finds the unlinked servers for which a validation was both sent and received.
     * 
     * @return the list of unlinked servers
     */
    @Override
    public List<ServerInfo> getValidatedUnlinkedServers() {

        Session session = hibernateManager.getTransactionalSession();

        try {

            Query query = session
                .createQuery("FROM ServerInfo WHERE node IS NULL AND validationReceived IS NOT NULL AND validationSend IS NOT NULL");
            query.setCacheable(true);

            return query.list();

        } finally {

            hibernateManager.commit(session);
        }
    }

    @Override
    public ServerInfo findByWebUrl(String webURL)
    {
        Reject.ifNull(webURL, "String is null");
        Session session = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            // The URL is matched trimmed and lower-cased, so only stored values already in that
            // form can match. Only servers without a node are considered.
            Criteria crit = session.createCriteria(ServerInfo.class)
                                   .add(Restrictions.isNull("node"))
                                   .add(Restrictions.eq("webUrl", webURL.trim().toLowerCase()));
            crit.setCacheable(true);
            return uniqueResult(crit);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(session);
            }
        }
    }

    @Override
    public Date getLastUpTimeById(@NotNull String serverId) {
        Session session = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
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
            hibernateManager.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(session);
            }
        }
    }

    @Override
    public synchronized void delete(ServerInfo si) {
        Session session = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            // For federated services the order is: federation link, service permissions, service
            // accounts, folder permissions, folder records. After that come the service record and
            // the server info itself.
            if (si.isFederatedService()) {
                // remove fed link (the tokens issued for the service)
                daoProvider.getTokenDAO().deleteByService(si);

                // Remove service permissions of the deleted service
                daoProvider.getAccountDAO().deleteTokensByServer(si);
                // Remove all SPA from deleted service
                daoProvider.getAccountDAO().deleteByServer(si);

                // remove all fed folder
                for (FolderSettings fs : daoProvider.getFolderSettingsDao()
                        .findByServer(si)) {
                    // Folders not marked as stored in the federation keep their account and group
                    // permissions. Their folder records are still removed by deleteByService
                    // below.
                    if (!fs.isStoredInFederation()) {
                        logWarning(fs.getFolder()
                                + ": should be in federation. not removing permissions to it.");
                        continue;
                    }
                    // Remove permissions to it.
                    Collection<Account> affectedAccounts = daoProvider
                            .getAccountDAO().findByFolderPermission(
                                    fs.getFolder());
                    for (Account acc : affectedAccounts) {
                        acc.revokeAllFolderPermission(fs.getFolder());
                        // store changed permissions
                        daoProvider.getAccountDAO().store(acc);
                    }
                    Collection<Group> affectedGroups = daoProvider.getGroupDAO()
                            .findWithFolderPermission(fs.getFolder());
                    for (Group g : affectedGroups) {
                        g.revokeAllFolderPermissions(fs.getFolder());
                        daoProvider.getGroupDAO().store(g);
                    }
                }
                // Remove the folder records
                daoProvider.getFolderSettingsDao().deleteByServer(si);
            }

            // remove service record: no folder stays mounted on the server (no folder has the
            // empty id, so this takes all of them off it)
            daoProvider.getFolderSettingsDao().unsetServerExcept(si, "");
            // and the storage paths of the server
            session.createQuery("DELETE FROM StoragePath WHERE server.id = :id")
                .setString("id", si.getId()).executeUpdate();
            // remove serverinfo
            ServerInfo serverInfo = findByID(si.getId());
            super.delete(serverInfo);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(session);
            }
        }
    }

    @Override
    public ServerInfo findByID(String id) {
        return super.findByID(id);
    }
}
