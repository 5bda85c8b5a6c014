/*
 * Persists folder records through Hibernate and keeps existing rows from being replaced by weaker
 * data. store first looks up the row with the same id. It refuses to replace a named row with a
 * nameless one, or a higher version with a lower one. storeIfMissing only stores records that are
 * absent and are not lookup instances. Lookup instances are reported with a stack dump once per
 * id, through a static size-capped id set shared by every DAO instance. Most queries open a
 * transactional session, commit on success, and roll back and rethrow on failure; the version
 * repair instead returns -1.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;

public class HibernateFolderInfoDAO extends AbstractHibernateDAO<FolderInfo> implements FolderInfoDAO {

    // Ids of lookup instances already reported with a stack dump, capped in size.
    private static final Set<String> trackedLookupIds =
            ConcurrentHashMap.newKeySet();
    /**
     * Once this many ids are tracked, no new id is added, so lookup instances of further ids are
     * only logged at finer level.
     */
    private static final int MAX_TRACKED_LOOKUP_IDS = 50_000;

    /**
     * Creates a Hibernate DAO.
     */
    public HibernateFolderInfoDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    /**
     * Returns true only for an id not yet in the set while the set holds fewer than
     * MAX_TRACKED_LOOKUP_IDS entries; a full set makes every call return false without adding.
     */
    private static boolean tryTrackLookupId(String folderId) {
        return trackedLookupIds.size() < MAX_TRACKED_LOOKUP_IDS && trackedLookupIds.add(folderId);
    }

    /**
     * Blank ids are rejected before the generic lookup; store and storeIfMissing both resolve the
     * existing row through this method.
     */
    public FolderInfo findByID(String id) {
        Reject.ifBlank(id, "ID is blank");
        return super.findByID(id);
    }

    @Override
    public void delete(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");
        super.delete(folder);
    }

    @Override
    public void storeIfMissing(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");
        // Goes through findByID, so a blank id fails here with the rejection message rather than
        // later during the store.
        FolderInfo foldInDb = findByID(folder.getId());
        // Already in?
        if (foldInDb != null) {
            return;
        }
        // A lookup instance?
        if (folder.isLookupInstance()) {
            // A lookup instance of a folder absent from the database is never stored. Only the
            // first report per id carries a stack dump showing the caller; repeats log at finer
            // level.
            if (tryTrackLookupId(folder.getId())) {
                logWarning(folder + ": Not storing lookup instance of an unknown folder", new StackDump());
            } else {
                if (isFiner()) {
                    logFiner(folder + ": Not storing lookup instance of an unknown folder");
                }
            }
            return;
        }
        // Actually store it
        store(folder);
    }
    
    @Override
    public void store(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");

        // The existing row drives both checks below: whether a nameless folder may be written, and
        // whether the incoming version is new enough.
        FolderInfo foldInDb = findByID(folder.getId());
        // A nameless folder is written only when there is no row or the row is nameless too.
        // Otherwise the named row wins and nothing is stored, and the warning is skipped for
        // lookup instances.
        if (StringUtils.isBlank(folder.getName())) {
            if (foldInDb == null || StringUtils.isBlank(foldInDb.getName())) {
                logWarning(folder + ": Storing FolderInfo without name" + folder, new StackDump());
            } else {
                if (!folder.isLookupInstance()) {
                    logWarning("Not updating FolderInfo without name: " + folder + ". Got and preserving in DB: " + foldInDb, new StackDump());
                }
                // keep the named entry in the database
                return;
            }
        }
        // Equal versions count as new enough. For example, a row at version 3 is replaced by an
        // incoming version 3 or 4, but kept against an incoming version 2.
        try {
            // Never overwrite a newer version in the database
            if (foldInDb == null || foldInDb.getVersion() <= folder.getVersion()) {
                if (folder.isLookupInstance() && tryTrackLookupId(folder.getId())) {
                    logWarning(folder + ": Storing lookup instance", new StackDump());
                }
                super.store(folder);
            } else {
                // Either way nothing is stored; only the logging differs. Identical content is
                // logged at fine level, while differing content warns with both detail strings and
                // a stack dump.
                if (folder.saysTheSameAs(foldInDb)) {
                    logFine("Not updating older version of identical content: " + folder + ". In DB: " + foldInDb);
                } else {
                    logWarning("Not updating older version: " + folder.toDetailString()
                               + ". Found and preserving in DB: " + foldInDb.toDetailString(), new StackDump());
                }
            }
        } catch (RuntimeException e) {
            // Re-reads by the raw id through the superclass, skipping the blank check. If another
            // writer inserted the row meanwhile, the failure is logged and swallowed; otherwise it
            // propagates.
            if (super.findByID(getIdOfClass(folder)) != null) {
                // Already stored meanwhile: skip instead of failing
                logWarning("FolderInfo for " + folder.getName() + "/" + folder.getId() + " already in database." +
                           " Skipping insert: " + e.getMessage());
            } else {
                throw e;
            }
        }
    }

    @Override
    public int repairLookupInstances() {
        Session sess = hibernateManager.getTransactionalSession();
        SessionFactory factory = sess.getSessionFactory();
        try {
            // Raises every negative version to 0 in one bulk update and returns the number of rows
            // changed.
            int corrected = sess.createQuery("UPDATE FolderInfo SET version = 0 WHERE version < 0").executeUpdate();
            hibernateManager.commit(sess);
            // Bulk HQL updates bypass the second-level cache, so cached FolderInfo entities would
            // keep their old versions unless the region is evicted.
            if (corrected > 0) {
                // Flush the cache for folder infos.
                factory.getCache().evictEntityRegion(FolderInfo.class);
            }
            return corrected;
        } catch (RuntimeException e) {
            logWarning("Unable to correct the stored lookup instances. " + e);
        }
        // Reached only after a failure: the rollback follows the logged exception, and -1 tells
        // the caller the repair did not happen.
        hibernateManager.rollback(sess);
        return -1;
    }

    @Override
    public int countMembers(FolderInfo fInfo) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // The same pattern is matched against both the account and the group permission
            // tables, with '!' declared as the LIKE escape character.
            String likePattern = encodeParameter(folderPermissionLikePattern(fInfo.getId()));
            SQLQuery usersQuery = session.createSQLQuery(
                    "SELECT count(*) AS count FROM Account_permissions WHERE element LIKE ? ESCAPE '!'")
                    .addScalar("count", LongType.INSTANCE);
            usersQuery.setParameter(0, likePattern);
            SQLQuery groupsQuery = session.createSQLQuery(
                    "SELECT count(*) AS count FROM AGroup_permissions WHERE element LIKE ? ESCAPE '!'")
                    .addScalar("count", LongType.INSTANCE);
            groupsQuery.setParameter(0, likePattern);

            // Sums both counts, so an account grant and a group grant count separately. For
            // example, 3 account rows and 2 group rows give 5.
            int result = ((Number) usersQuery.uniqueResult()).intValue()
                         + ((Number) groupsQuery.uniqueResult()).intValue();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * @param folderInfo the top folder infos.
     * @return the found folder infos
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Collection<FolderInfo> getSubFolders(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Top folder info is null");

        Session session = hibernateManager.getTransactionalSession();
        try {
            // Rows are limited to one top folder and sorted by name, with id breaking ties between
            // equal names.
            Criteria crit = session.createCriteria(FolderInfo.class)
                                   .add(Restrictions.eq("topFolder.id", folderInfo.getId()))
                                   .addOrder(Order.asc("topFolder"))
                                   .addOrder(Order.asc("name"))
                                   .addOrder(Order.asc("id"));
            List<FolderInfo> result = crit.list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * Finds folder which are at the same location:
     * - same topfolder
     * - same relative path (topPath)
     * - same name
     * - having a different FolderInfo ID
     *
     * @param folderInfo subfolder info
     * @return folders which similar location, but different IDs
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Collection<FolderInfo> findSameLocation(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Sub folder info is null");
        // Only subfolders have a location below a top folder; any other folder yields an empty
        // list without opening a session.
        if (!folderInfo.isSubFolder()) {
            return Collections.emptyList();
        }

        Session session = hibernateManager.getTransactionalSession();
        try {
            String topPath = folderInfo.getTopPath();
            Criteria crit = session.createCriteria(FolderInfo.class)
                    .add(Restrictions.eq("topFolder.id", folderInfo.getTopFolder().getId()))
                    .add(Restrictions.eq("name", folderInfo.getName()))
                    .add(Restrictions.ne("id", folderInfo.getId()));

            // A blank path may be stored either as null or as the empty string, so both forms are
            // matched for direct children.
            if (StringUtils.isBlank(topPath)) {
                // top folder child
                crit.add(Restrictions.or(Restrictions.isNull("topPath"), Restrictions.eq("topPath", "")));
            } else {
                // some deeper subfolder location
                crit.add(Restrictions.eq("topPath", topPath));
            }

            List<FolderInfo> result = crit.list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(FolderInfo folder) {
        // Reads the id field directly; store relies on it for the re-check in its exception
        // handler.
        return folder.id;
    }
    
}
