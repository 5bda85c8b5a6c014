/*
 * Persists and queries Group entities through Hibernate, mixing Criteria queries with native SQL
 * on the AGroup, AGroup_permissions, AGroup_Parents, Account_Groups and Account_permissions
 * tables. Most public methods follow one pattern. They take the transactional session from
 * hibernateManager, do their work and commit, and on failure they roll back and rethrow. Storing a
 * group first stores any missing folders named by its folder permissions, then inherits an
 * organization from a parent and pushes its organization down the child tree. Deletes of a single
 * group are serialized per OID through a lock map and remove join-table links before the row
 * itself, while the prefix delete does this set-based and evicts second-level caches afterwards.
 * Filtered listing and counting share one criteria builder, and folder-name searches widen
 * matching groups to their descendants in batched breadth-first steps.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Group DAO on top of AbstractHibernateDAO. The lock map below is an instance field, so deletes
 * are serialized only among callers that share one DAO object.
 */
public class GroupHibernateDAO
        extends AbstractHibernateDAO<Group>
        implements GroupDAO
{
    // Maximum element count per batched IN list.
    private static final int CHUNK_SIZE = 500;

    // Per group-OID reentrant locks serializing deletes of the SAME group.
    // Self-cleaning: the map holds entries only while a lock is held or
    // contended.
    private final java.util.Map<String, java.util.concurrent.locks.ReentrantLock>
            groupLocks = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Single init constructor.
     *
     * @param daoProvider
     */
    public GroupHibernateDAO(DAOProvider daoProvider) {
        // delete and storeGroup later reach the account and folder DAOs through daoProvider.
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Group entity) {
        // The OID is the identity the base class works with, which is why delete can reload a
        // group with findByID(group.getOID()).
        return entity.getOID();
    }

    @Override
    public void delete(Group group) {
        // A null group fails here, before any lock is taken or any session work starts.
        Reject.ifNull(group, "Group is null");
        // Hold the group lock across the whole delete so concurrent deletes
        // of the same group run one after the other.
        java.util.concurrent.locks.ReentrantLock lock =
                lockGroup(group.getOID());
        // lockGroup either returns a held lock or throws, so this try, and with it the finally
        // unlock, is only entered when a lock is actually held.
        try {
            // Reload inside the lock so a concurrent delete that already
            // removed the row is visible as a null group here (idempotent
            // delete).
            Group managedGroup = findByID(group.getOID());
            if (managedGroup == null) {
                // The group is already gone, so there is nothing to delete; the finally block
                // still releases the lock.
                return;
            }
            // Remove references to the group held elsewhere first.
            daoProvider.getAccountDAO().deleteGroupReferences(managedGroup);
            // Remove the links of the children to this group by hand.
            deleteParentLinks(managedGroup.getOID());
            // The row is removed last, after account references and parent links are gone.
            // deleteParentLinks has already committed its native delete through hibernateManager
            // by this point.
            super.delete(managedGroup);
        } finally {
            // Unlocks by the OID of the passed group, so the lock is freed even when the reload
            // returned null or one of the steps threw.
            unlockGroup(group.getOID(), lock);
        }
    }

    /**
     * Removes the {@link Group#parents} join-table links that point to the
     * given group as parent via set-based native SQL instead of loading the
     * (potentially huge) child set into the session.
     * <p>
     * Second-level cache entries of the affected children and of their
     * {@code Group#parents} collections are evicted afterwards, since a bulk
     * native DELETE bypasses Hibernate's cache management.
     */
    private void deleteParentLinks(String groupOID) {
        // The SessionFactory is kept because its second-level cache is evicted after the commit
        // below.
        Session session = hibernateManager.getTransactionalSession();
        org.hibernate.SessionFactory sessionFactory =
                session.getSessionFactory();
        java.util.List<String> childOIDs;
        try {
            // Child OIDs are read before the delete, because afterwards the rows naming them are
            // gone and the cache entries to evict could no longer be found.
            @SuppressWarnings("unchecked")
            java.util.List<String> affectedChildOIDs =
                    session.createSQLQuery(
                            "SELECT child_oid FROM AGroup_Parents "
                                    + "WHERE parent_oid = :oid")
                    .setString("oid", groupOID)
                    .list();
            childOIDs = affectedChildOIDs;
            org.hibernate.SQLQuery deleteQuery = session.createSQLQuery(
                    "DELETE FROM AGroup_Parents WHERE parent_oid = :oid");
            // Declaring AGroup_Parents as the touched query space lets Hibernate invalidate only
            // cached results on that table. Without a declared space, a native update makes
            // Hibernate invalidate every cached region.
            deleteQuery.addSynchronizedQuerySpace("AGroup_Parents");
            deleteQuery.setString("oid", groupOID);
            deleteQuery.executeUpdate();
            // Eviction comes only after this commit, so any entry reloaded later reads rows that
            // no longer have the removed links.
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            // On failure nothing is evicted. The rollback keeps the links, and the exception
            // reaches delete, whose finally block releases the group lock.
            hibernateManager.rollback(session);
            throw e;
        }
        // Collection cache role of Group.parents, keyed by the owning group's OID. For example, a
        // child with OID c1 loses both its entity entry and its parents-collection entry.
        String parentsRole = Group.class.getName() + ".parents";
        for (String childOID : childOIDs) {
            sessionFactory.evict(Group.class, childOID);
            sessionFactory.evictCollection(parentsRole, childOID);
        }
    }

    /**
     * Set-based mass delete of all groups whose oid starts with the given
     * prefix. Removes account memberships, group admin permissions of
     * accounts, parent links, group permissions and the group rows via
     * native SQL synchronized on the affected table spaces, then evicts the
     * affected second-level caches.
     *
     * @return the number of deleted groups
     */
    @Override
    public int deleteByOidPrefix(String oidPrefix) {
        // A blank prefix fails before any SQL runs.
        Reject.ifBlank(oidPrefix, "OID prefix");
        // The prefix goes through escapeLike before % is appended for any remaining OID text, and
        // every LIKE below declares '!' as its escape character to match.
        String oidLike = escapeLike(oidPrefix) + "%";
        // Group admin permissions are stored as element strings of the group OID, then _GP_, then
        // the GroupAdminPermission simple name, which is the same form findWithGroupAdmin joins
        // on. This pattern therefore matches the admin element of any group under the prefix.
        String permissionLike = oidLike
                + escapeLike("_GP_") + GroupAdminPermission.class.getSimpleName();
        Session session = hibernateManager.getTransactionalSession();
        org.hibernate.SessionFactory sessionFactory =
                session.getSessionFactory();
        java.util.List<String> accountRows;
        int deletedGroups;
        try {
            // Referencing accounts are read before the deletes remove the rows that name them. The
            // UNION also drops duplicates, so an account that is both member and admin counts once
            // in the log.
            @SuppressWarnings("unchecked")
            java.util.List<String> referencingAccounts =
                    session.createSQLQuery(
                            "SELECT Account_oid FROM Account_Groups WHERE "
                                    + "AGroup_oid LIKE :like ESCAPE '!' "
                                    + "UNION SELECT Account_oid "
                                    + "FROM Account_permissions WHERE "
                                    + "element LIKE :perm ESCAPE '!'")
                    .setString("like", oidLike)
                    .setString("perm", permissionLike)
                    .list();
            accountRows = referencingAccounts;
            // Link and permission tables are cleared before the AGroup rows, so no membership,
            // admin permission, parent link or group permission row is left naming a removed OID.
            executeSynchronizedDelete(session, "Account_Groups",
                    "DELETE FROM Account_Groups WHERE AGroup_oid LIKE "
                            + ":like ESCAPE '!'", "like", oidLike);
            executeSynchronizedDelete(session, "Account_permissions",
                    "DELETE FROM Account_permissions WHERE element LIKE "
                            + ":like ESCAPE '!'", "like", permissionLike);
            // Links are removed where a matched group is either the parent or the child, which
            // also covers links to groups outside the prefix.
            executeSynchronizedDelete(session, "AGroup_Parents",
                    "DELETE FROM AGroup_Parents WHERE parent_oid LIKE "
                            + ":like ESCAPE '!' OR child_oid LIKE :like "
                            + "ESCAPE '!'", "like", oidLike);
            executeSynchronizedDelete(session, "AGroup_permissions",
                    "DELETE FROM AGroup_permissions WHERE AGroup_oid LIKE "
                            + ":like ESCAPE '!'", "like", oidLike);
            org.hibernate.SQLQuery deleteQuery = session.createSQLQuery(
                    "DELETE FROM AGroup WHERE oid LIKE :like ESCAPE '!'");
            deleteQuery.addSynchronizedQuerySpace("AGroup");
            deleteQuery.setString("like", oidLike);
            // executeUpdate returns the affected row count, and that count becomes the method's
            // result.
            deletedGroups = deleteQuery.executeUpdate();
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
        // The affected account and group IDs are not tracked, so whole cache regions are evicted:
        // the Account.groups and Group.parents collections and all Account and Group entities.
        // This is reached only after a successful commit.
        sessionFactory.evictCollection(
                Account.class.getName() + ".groups");
        sessionFactory.evictCollection(Group.class.getName() + ".parents");
        sessionFactory.evict(Account.class);
        sessionFactory.evict(Group.class);
        // accountRows is used only for this log line.
        logInfo("Deleted " + deletedGroups + " group(s) with OID prefix '"
                + oidPrefix + "' set-based, " + accountRows.size()
                + " account(s) had references");
        return deletedGroups;
    }

    /**
     * Runs one native update with a single named parameter and declares the table as its query
     * space. It does not commit or roll back, because the caller owns the transaction.
     */
    private static void executeSynchronizedDelete(Session session,
            String table, String sql, String paramName, String paramValue) {
        org.hibernate.SQLQuery query = session.createSQLQuery(sql);
        query.addSynchronizedQuerySpace(table);
        query.setString(paramName, paramValue);
        query.executeUpdate();
    }

    // Group OID locking ======================================================

    /**
     * Acquires the per-group delete lock, creating it on demand. Deletes of
     * the same group queue up here.
     */
    private java.util.concurrent.locks.ReentrantLock lockGroup(String oid) {
        java.util.concurrent.locks.ReentrantLock lock;
        // Lookup and creation happen under the groupLocks monitor, which is the same monitor
        // unlockGroup holds when it removes idle entries.
        synchronized (groupLocks) {
            lock = groupLocks.computeIfAbsent(oid,
                    k -> new java.util.concurrent.locks.ReentrantLock());
        }
        try {
            // Acquisition is interruptible and happens outside the monitor, so a thread waiting on
            // a slow delete does not block lockGroup or unlockGroup for other OIDs.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so callers further up still see it. No
            // lock is held at this point, and delete never reaches its finally block.
            Thread.currentThread().interrupt();
            throw new RuntimeException(
                    "Interrupted while locking group " + oid + " for delete");
        }
        return lock;
    }

    private void unlockGroup(String oid,
            java.util.concurrent.locks.ReentrantLock lock) {
        // Unlock and the idle cleanup are atomic under groupLocks, so no
        // thread can fetch a lock that is removed from the map right after.
        synchronized (groupLocks) {
            try {
                // Unlocking from a thread that does not hold the lock raises
                // IllegalMonitorStateException, which is only logged at fine level.
                lock.unlock();
            } catch (IllegalMonitorStateException e) {
                logFine("Unable to release lock on group " + oid + ". " + e);
            }
            // The map entry is dropped only when no thread holds the lock and none is queued. With
            // a reentrant hold still counted, both the lock and the entry stay.
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                groupLocks.remove(oid);
            }
        }
    }

    // Store ==================================================================

    @Override
    public void store(Group group) {
        // One transaction per call. storeGroup may also store folders and child groups, and all of
        // it commits or rolls back together.
        Session session = hibernateManager.getTransactionalSession();
        try {
            storeGroup(group);
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public void store(Group... groups) {
        // A null array fails here. A null element fails inside storeGroup, and that rolls back
        // every group of the call.
        Reject.ifNull(groups, "No groups passed");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Groups are stored in array order within the one session, and an empty array just
            // commits an empty transaction.
            for (Group group : groups) {
                storeGroup(group);
            }
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    // Store a group. Assumes that a session has been created.
    private void storeGroup(Group group) {
        // A null group or one with a blank name fails before anything is written.
        Reject.ifNull(group, "Group is null");
        Reject.ifBlank(group.getName(), "Group name is empty");

        FolderInfoDAO folderInfoDAO = daoProvider.getFolderInfoDAO();
        // Handle folder links, and also Folder Permissions here.
        for (Permission permission : group.getPermissions()) {
            // Only FolderPermission entries carry a folder. Each such folder is stored if missing
            // before the group itself, so the stored permissions refer to existing folders.
            if (permission instanceof FolderPermission) {
                FolderPermission folderPermission =
                        (FolderPermission) permission;
                folderInfoDAO.storeIfMissing(folderPermission.getFolder());
            }
        }

        // Inherit the organization link from a parent.
        inheritOrganization(group);
        // Inheritance runs before this store so the row is written with the inherited
        // organization. Propagation runs after it, once the group's own organization is settled.
        super.store(group);
        propagateOrganizationToChildren(group);
    }

    /** Copies the organization link from the first parent that is a member
     * of one. */
    static void inheritOrganization(Group group) {
        // Parents are checked in getParents order and null entries are skipped. The first parent
        // in an organization decides: if the group already shares that organization nothing
        // changes, and either way the loop stops there. A group without such a parent keeps
        // whatever organization it has.
        for (Group parent : group.getParents()) {
            if (parent != null && parent.isMemberOfOrganization()) {
                if (!parent.isInSameOrganization(group)) {
                    group.setOrganizationOID(parent.getOrganizationOID());
                }
                return;
            }
        }
    }

    /** Re-links the whole subtree below a group that is linked to an
     * organization. */
    private void propagateOrganizationToChildren(Group group) {
        // A group outside every organization pushes nothing down, so its children keep their own
        // links.
        if (!group.isMemberOfOrganization()) {
            return;
        }
        // The list is a FIFO queue walked by index, which gives a breadth-first pass. visited
        // stops a group from being handled twice when it is reachable through several parents or
        // through a cycle.
        java.util.List<Group> queue = new java.util.ArrayList<>(
                java.util.Collections.singleton(group));
        java.util.Set<Group> visited = new java.util.HashSet<>(queue);
        for (int i = 0; i < queue.size(); i++) {
            // Each queued group costs one findChildrenOf query for its direct children.
            for (Group child : findChildrenOf(queue.get(i))) {
                if (visited.add(child)) {
                    queue.add(child);
                    // Children are compared with the root group, not with their direct parent, so
                    // every descendant ends up in the root's organization. For example, with root
                    // in org A, child in B and grandchild in A, the child is rewritten and stored
                    // while the grandchild is left alone but still walked.
                    if (!group.isInSameOrganization(child)) {
                        child.setOrganizationOID(group.getOrganizationOID());
                        // This uses super.store rather than storeGroup, so a child's folder
                        // permissions are not processed and no nested propagation starts; the
                        // outer walk already covers the subtree.
                        super.store(child);
                    }
                }
            }
        }
    }

    @Override
    public Collection<Group> findByOrgID(String orgID) {
        Reject.ifBlank(orgID, "orgID is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(Group.class)
                    .add(Restrictions.eq("organizationOID", orgID));
            // Marks the query cacheable, so repeated lookups for the same organization can come
            // from Hibernate's query cache, which native deletes invalidate through their declared
            // query spaces.
            criteria.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Group> list = criteria.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Group findByLdapDN(String ldapDN) {
        Reject.ifBlank(ldapDN, "LDAP DN is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Group.class).add(
                    Restrictions.eq("ldapDN", ldapDN)
            );
            crit.setCacheable(true);
            // uniqueResult comes from the base class; the lookup treats an LDAP DN as naming at
            // most one group.
            Group group = uniqueResult(crit);
            hibernateManager.commit(session);
            return group;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public List<Group> findByLdapDNSuffix(String ldapSubDN) {
        Reject.ifBlank(ldapSubDN, "LDAP DN suffix is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Case-insensitive match.
            Criteria crit = session.createCriteria(Group.class).add(
                    Restrictions.ilike("ldapDN", "%" + ldapSubDN));
            // The suffix gets a leading % but is not escaped, so % or _ inside it still act as
            // wildcards. For example, ou=dev matches any DN ending in ou=dev, regardless of case.
            crit.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Group> groups = crit.list();
            hibernateManager.commit(session);
            return groups;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public List<Group> getLdapGroups(String suffix) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // A null suffix becomes %, which matches every group whose ldapDN is not null, because
            // LIKE never matches NULL.
            if (suffix == null) {
                suffix = "%";
            }
            // A suffix that already starts with % is used as is; otherwise % is prepended, so ou=x
            // becomes %ou=x.
            if (!suffix.startsWith("%")) {
                suffix = "%" + suffix;
            }
            // Case-insensitive match.
            Criteria crit = session.createCriteria(Group.class).add(
                    Restrictions.ilike("ldapDN", suffix));
            crit.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Group> list = crit.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * The list of homonymous group objects should normally contain just one
     * member.
     */
    @Override
    public Collection<Group> findByName(String groupName) {
        Reject.ifBlank(groupName, "Groupname is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Group.class).add(
                    Restrictions.eq("name", groupName)
            );
            crit.setCacheable(true);
            // findResults comes from the base class and is given all rows with exactly this name.
            List<Group> list = findResults(crit);
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public synchronized List<Group> getGroups() {
        // The method is synchronized on this DAO instance, so concurrent calls to it run one at a
        // time. It loads every group with no filter, order or cache flag.
        Session s = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = s.createCriteria(Group.class);
            List<Group> list = crit.list();
            hibernateManager.commit(s);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        }
    }

    @Override
    public Collection<Group> findWithFolderPermission(
            Collection<FolderInfo> folders)
    {
        // Null input, empty input and a collection holding only null folders all return an empty
        // list without touching the session.
        if (folders == null || folders.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> folderIDs = new ArrayList<>(folders.size());
        for (FolderInfo folder : folders) {
            if (folder != null) {
                folderIDs.add(folder.getId());
            }
        }
        if (folderIDs.isEmpty()) {
            return Collections.emptyList();
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Keyed by OID, this map removes groups found in several chunks, since DISTINCT only
            // works within one query. It also keeps the order in which groups were first found.
            Map<String, Group> groups = new LinkedHashMap<>();
            // Chunked OR-combination of LIKE terms, results de-duplicated
            // by group OID.
            for (List<String> chunk : chunk(folderIDs)) {
                StringBuilder query = new StringBuilder("SELECT DISTINCT "
                    + "g.* FROM AGroup AS g JOIN AGroup_permissions AS p ON "
                        + "g.oid = p.AGroup_oid WHERE ");
                // Adds one LIKE term per folder ID in the chunk, joined by OR; a chunk of three
                // IDs yields three terms with positional parameters 0 to 2.
                for (int i = 0; i < chunk.size(); i++) {
                    query.append(i > 0 ? " OR " : "")
                            .append("p.element LIKE ? ESCAPE '!'");
                }
                org.hibernate.SQLQuery sql = session.createSQLQuery(
                        query.toString()).addEntity("g", Group.class);
                sql.setCacheable(true);
                // Parameters are bound by position in the same order as the terms. Each pattern
                // comes from folderPermissionLikePattern and passes through encodeParameter.
                for (int i = 0; i < chunk.size(); i++) {
                    sql.setParameter(i, encodeParameter(
                            folderPermissionLikePattern(chunk.get(i))));
                }
                @SuppressWarnings("unchecked")
                List<Group> list = sql.list();
                for (Group group : list) {
                    // A group found again in a later chunk replaces the stored value but keeps its
                    // first position.
                    groups.put(group.getOID(), group);
                }
            }
            hibernateManager.commit(session);
            // Returns the values view of the map, in first-found order.
            return groups.values();
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<Group> findWithFolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "folder is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            org.hibernate.SQLQuery query = session.createSQLQuery(
                    "SELECT DISTINCT g.* FROM AGroup AS g JOIN "
                            + "AGroup_permissions AS p ON g.oid = "
                            + "p.AGroup_oid WHERE p.element LIKE ? "
                            + "ESCAPE '!'")
                    .addEntity("g", Group.class);
            query.setCacheable(true);
            query.setParameter(0,
                    encodeParameter(folderPermissionLikePattern(folder.id)));
            @SuppressWarnings("unchecked")
            List<Group> list = (List<Group>) query.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<Group> findChildrenOf(Group parent) {
        Reject.ifNull(parent, "parent is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Joins each group's parents collection and keeps groups that list this parent, so
            // only direct children are returned; deeper levels need repeated calls, as in
            // propagateOrganizationToChildren and collectDescendantOids.
            Criteria criteria = session.createCriteria(Group.class)
                    .createAlias("parents", "p")
                    .add(Restrictions.eq("p.oid", parent.getOID()));
            criteria.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Group> list = criteria.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<Group> findChildrenOf(Group parent, int limit) {
        Reject.ifNull(parent, "parent is null");
        // A negative limit means no limit and delegates to the unlimited query.
        if (limit < 0) {
            return findChildrenOf(parent);
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(Group.class)
                    .createAlias("parents", "p")
                    .add(Restrictions.eq("p.oid", parent.getOID()))
                    .setMaxResults(limit);
            criteria.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Group> list = criteria.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countChildrenOf(Group parent) {
        Reject.ifNull(parent, "parent is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(Group.class)
                    .createAlias("parents", "p")
                    .add(Restrictions.eq("p.oid", parent.getOID()))
                    .setProjection(Projections.rowCount());
            criteria.setCacheable(true);
            // The row-count projection yields a single Number, which is narrowed to int.
            int count = ((Number) criteria.uniqueResult()).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countWithFolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "folder is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            org.hibernate.SQLQuery sql = session.createSQLQuery(
                    "SELECT DISTINCT count(*) AS count FROM AGroup AS g "
                            + "JOIN AGroup_permissions AS p ON g.oid = "
                            + "p.AGroup_oid WHERE p.element LIKE ? "
                            + "ESCAPE '!'")
                    .addScalar("count", LongType.INSTANCE);
            sql.setCacheable(true);
            sql.setParameter(0,
                    encodeParameter(folderPermissionLikePattern(folder.id)));
            @SuppressWarnings("unchecked")
            List<Number> count = sql.list();
            // The aggregate returns one row, so the first element is the count.
            int result = count.get(0).intValue();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Map<FolderInfo, Integer> countWithFolderPermission(
            Collection<FolderInfo> folders)
    {
        // Passes countPermissionsPerFolder a query head that selects the permission element and a
        // count under the aliases element and count, ending at WHERE.
        return countPermissionsPerFolder(folders,
                "SELECT p.element AS element, count(*) AS count FROM "
                        + "AGroup AS g JOIN AGroup_permissions AS p ON "
                        + "g.oid = p.AGroup_oid WHERE ");
    }

    @Override
    public Collection<Group> findWithGroupAdmin(String accountOID) {
        Reject.ifNull(accountOID, "accountOID is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Joins on the full element string: group OID, then parameter 0, which is _GP_ plus
            // the GroupAdminPermission simple name. Only exact admin permissions of the account
            // match, in the same element form that deleteByOidPrefix removes.
            org.hibernate.SQLQuery sql = session.createSQLQuery(
                    "SELECT DISTINCT g.* FROM AGroup AS g JOIN "
                            + "Account_permissions AS p ON p.element = "
                            + "CONCAT(g.oid, ?) WHERE p.Account_oid = ?")
                    .addEntity(Group.class);
            sql.setCacheable(true);
            sql.setParameter(0,
                    "_GP_" + GroupAdminPermission.class.getSimpleName());
            sql.setParameter(1, accountOID);
            @SuppressWarnings("unchecked")
            List<Group> list = (List<Group>) sql.list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countGroupsWithOrganization(Organization org) {
        Reject.ifNull(org, "Organization is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(Group.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.eq("organizationOID", org.getOID()));
            criteria.setCacheable(true);
            // With a rowCount projection the list holds one Number.
            int sum = ((Number) criteria.list().get(0)).intValue();
            hibernateManager.commit(session);
            return sum;
        } catch (Exception e) {
            // Catches any Exception, but rethrows it unchanged after the rollback.
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countWithLdapDN() {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(Group.class)
                    .setProjection(Projections.rowCount()).add(
                            Restrictions.and(Restrictions.isNotNull("ldapDN"),
                                    Restrictions.ne("ldapDN", "")));
            criteria.setCacheable(true);
            int sum = ((Number) criteria.list().get(0)).intValue();
            hibernateManager.commit(session);
            return sum;
        } catch (Exception e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Group> getGroups(GroupFilterModel filter) {
        Reject.ifNull(filter, "Filter model is null");
        Session session = hibernateManager.getTransactionalSession();
        // Starts as an empty list, so the finally loop has something to iterate even if the query
        // fails before the assignment.
        List<Group> result = new ArrayList<>(0);
        try {
            Criteria criteria = buildFilterCriteria(session, filter);
            criteria.addOrder(Order.asc("name"));
            criteria.setCacheable(true);
            // Paging applies only to positive values; zero or negative firstResult and maxResults
            // leave it off.
            if (filter.getFirstResult() > 0) {
                criteria.setFirstResult(filter.getFirstResult());
            }
            if (filter.getMaxResults() > 0) {
                criteria.setMaxResults(filter.getMaxResults());
            }
            result = criteria.list();
            // Groups with folders are removed in memory after the database limit, so a page can
            // hold fewer than maxResults groups.
            if (filter.isWithoutFolders()) {
                result.removeIf(group -> !group.getAllFolders().isEmpty());
            }
            // setMaxResults already bounds the query, so this cut is a second guard. subList
            // returns a view of the first maxResults entries.
            if (filter.getMaxResults() > 0
                    && result.size() > filter.getMaxResults())
            {
                // Too many, cut down
                if (isFine()) {
                    logFine("Cutting down search result for " + filter);
                }
                result = result.subList(0, filter.getMaxResults());
            }
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            // Convert each group to arraylist types for serialization.
            for (Group group : result) {
                group.convertCollections();
            }
        }
    }

    // Builds the filter criteria without paging, sorting or projection, so
    // that getGroups() and countGroups() share one definition of the filter.
    private Criteria buildFilterCriteria(Session session,
                                         GroupFilterModel filter)
    {
        Criteria criteria = session.createCriteria(Group.class);
        if (StringUtils.isNotBlank(filter.getQueryname())) {
            String queryname = filter.getQueryname();
            // The name search is case-insensitive, uses * as a wildcard and adds % at both ends.
            // For example, Sales* becomes sales% and then %sales%.
            String like = queryname.toLowerCase().replace("*", "%");
            if (!like.startsWith("%")) {
                like = "%" + like;
            }
            if (!like.endsWith("%")) {
                like += "%";
            }
            Disjunction query = Restrictions.disjunction();
            query.add(Restrictions.ilike("name", like));
            // The OID alternative uses the raw query name, so an exact OID also finds its group.
            query.add(Restrictions.eq("oid", queryname));
            if (filter.isSearchFolders()) {
                Collection<String> foldersFound
                        = findFolderMatchOids(session, queryname);
                if (!foldersFound.isEmpty()) {
                    query.add(Restrictions.in("oid", foldersFound));
                }
            }
            criteria.add(query);
        }
        // Without a member organization OID, only groups with no organization pass. This term is
        // ANDed with the organization disjunction below.
        if (filter.getMemberOfOrganizationOID() == null) {
            criteria.add(Restrictions.isNull("organizationOID"));
        }
        Disjunction orgQuery = Restrictions.disjunction();
        // The member organization becomes an alternative only when the filter does not ask for any
        // organization.
        if (!filter.isMemberOfAnyOrganization()
                && filter.getMemberOfOrganizationOID() != null)
        {
            orgQuery.add(Restrictions.eq(
                    "organizationOID", filter.getMemberOfOrganizationOID()));
        }
        // Each admin organization adds one alternative. With no alternatives, the empty
        // disjunction adds no condition, since Hibernate renders an empty junction as always true.
        if (filter.getAdminOfOrganizationOIDs() != null) {
            for (String adminOfOrg : filter.getAdminOfOrganizationOIDs()) {
                orgQuery.add(Restrictions.eq("organizationOID", adminOfOrg));
            }
        }
        criteria.add(orgQuery);
        // A null list leaves the OID unrestricted.
        if (filter.getGroupOIDs() != null) {
            // An empty OID list matches no group.
            criteria.add(filter.getGroupOIDs().isEmpty()
                    ? Restrictions.sqlRestriction("1=0")
                    : Restrictions.in("oid", filter.getGroupOIDs()));
        }
        if (filter.isWithoutMembers()) {
            // Without members means two conditions: no account lists the group in its groups, and
            // no group names it as a parent. Such a group therefore has neither account members
            // nor subgroups.
            criteria.add(Subqueries.propertyNotIn("oid",
                    DetachedCriteria.forClass(Account.class)
                            .createAlias("groups", "mg")
                            .setProjection(Projections.property("mg.oid"))));
            criteria.add(Subqueries.propertyNotIn("oid",
                    DetachedCriteria.forClass(Group.class)
                            .createAlias("parents", "wmpar")
                            .setProjection(Projections.property("wmpar.oid"))));
        }
        if (filter.isHasSubgroups()) {
            // Has subgroups means the OID appears as some group's parent.
            criteria.add(Subqueries.propertyIn("oid",
                    DetachedCriteria.forClass(Group.class)
                            .createAlias("parents", "par")
                            .setProjection(Projections.property("par.oid"))));
        }
        if (filter.isTopLevel()) {
            // Top level means the OID is not among the groups that have at least one parent.
            criteria.add(Subqueries.propertyNotIn("oid",
                    DetachedCriteria.forClass(Group.class, "child")
                            .createAlias("child.parents", "par")
                            .setProjection(Projections.property("child.oid"))));
        }
        return criteria;
    }

    @Override
    public int countGroups(GroupFilterModel filter) {
        Reject.ifNull(filter, "Filter model is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Uses the same filter as getGroups but without paging, order or the in-memory
            // withoutFolders step, so this count can be higher than the list getGroups returns for
            // that filter.
            Criteria criteria = buildFilterCriteria(session, filter);
            criteria.setProjection(Projections.rowCount());
            criteria.setCacheable(true);
            Number count = (Number) criteria.uniqueResult();
            hibernateManager.commit(session);
            // A null count reads as 0.
            return count == null ? 0 : count.intValue();
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * Collect all group OIDs of groups where at least one of the permissions
     * on a folder with names like the given queryname matches, together with
     * all their descendant groups.
     */
    private Collection<String> findFolderMatchOids(Session session,
                                                   String queryname)
    {
        // This pattern follows buildFilterCriteria but is not lowercased; the ilike below matches
        // case-insensitively anyway.
        String like = queryname.replace("*", "%");
        if (!like.startsWith("%")) {
            like = "%" + like;
        }
        if (!like.endsWith("%")) {
            like += "%";
        }
        // Matches folders by name, by exact id, or by a topFolderInfo_id column equal to the
        // query, capped at 1000 IDs.
        Criteria crit = session.createCriteria(FolderInfo.class).add(
                Restrictions.disjunction()
                        .add(Restrictions.ilike("name", like))
                        .add(Restrictions.eq("id", queryname))
                        // Folders whose top folder has the given id match
                        // too.
                        .add(Restrictions.sqlRestriction(
                                "{alias}.topFolderInfo_id = ?", queryname,
                                StringType.INSTANCE))
                ).setProjection(
                        Projections.property("id")).setMaxResults(1000);
        crit.setCacheable(true);
        @SuppressWarnings("unchecked")
        List<String> foundFolderIDs = (List<String>) crit.list();
        // When no folder matches, an empty set is returned and no permission query runs.
        if (foundFolderIDs.isEmpty()) {
            return Collections.emptySet();
        }
        // One OR-combined LIKE query over all found folder IDs.
        StringBuilder query = new StringBuilder("SELECT DISTINCT "
                + "p.AGroup_oid AS oid FROM AGroup_permissions AS p WHERE ");
        // Unlike findWithFolderPermission, this query is not chunked: up to 1000 LIKE terms and
        // parameters go into one statement.
        for (int i = 0; i < foundFolderIDs.size(); i++) {
            if (i > 0) {
                query.append(" OR ");
            }
            query.append("p.element LIKE ? ESCAPE '!'");
        }
        org.hibernate.SQLQuery sql = session.createSQLQuery(query.toString());
        sql.addScalar("oid", StringType.INSTANCE);
        for (int i = 0; i < foundFolderIDs.size(); i++) {
            sql.setParameter(i, encodeParameter(
                    folderPermissionLikePattern(foundFolderIDs.get(i))));
        }
        sql.setCacheable(true);
        // Duplicate OIDs collapse in the set before the tree walk.
        Set<String> ids = new HashSet<>(sql.list());
        // Every group found directly is widened by all its descendants.
        return collectDescendantOids(session, ids);
    }

    // Adds all not yet visited children of a batch of parents to visited
    // and newOids — one step of the chunked breadth-first walk.
    private void collectChildOids(Session session, List<String> batch,
                                  Set<String> visited, Set<String> newOids)
    {
        // An empty batch occurs when the last batch of a level is flushed right after a full one;
        // the query is skipped.
        if (batch.isEmpty()) {
            return;
        }
        // Selects OIDs of groups whose parents include any OID of the batch, so the IN list holds
        // at most CHUNK_SIZE entries.
        @SuppressWarnings("unchecked")
        List<String> children = session.createCriteria(Group.class)
                .createAlias("parents", "p")
                .add(Restrictions.in("p.oid", batch))
                .setProjection(Projections.property("oid"))
                .setCacheable(true)
                .list();
        for (String oid : children) {
            // visited.add is true only the first time an OID is seen, so each OID is expanded once
            // and cycles in the parent graph still end the walk.
            if (visited.add(oid)) {
                newOids.add(oid);
            }
        }
    }

    /**
     * Union of the given OIDs and all their descendants in the group tree.
     */
    private Collection<String> collectDescendantOids(Session session,
                                                     Set<String> startOids)
    {
        // all holds every OID seen so far and serves as the visited set, while newOids is the
        // current tree level.
        Set<String> all = new HashSet<>(startOids);
        Collection<String> newOids = startOids;
        // Each pass handles one level, and the walk stops when a level yields no unseen OID.
        while (!newOids.isEmpty()) {
            Set<String> next = new HashSet<>();
            List<String> batch = new ArrayList<>(CHUNK_SIZE);
            for (String parentOid : newOids) {
                batch.add(parentOid);
                // Full batches are flushed at CHUNK_SIZE. For example, 1200 parents give queries
                // of 500 and 500, and the 200 left go in the call after the loop; with exactly
                // 1000, that last batch is empty and skipped.
                if (batch.size() == CHUNK_SIZE) {
                    collectChildOids(session, batch, all, next);
                    batch.clear();
                }
            }
            collectChildOids(session, batch, all, next);
            newOids = next;
        }
        // The result includes the start OIDs themselves.
        return all;
    }
}
