/*
 * Persists FolderSettings rows through Hibernate and answers lookups, counts, bulk updates and
 * storage statistics over them. Most public methods open a transactional session from
 * hibernateManager, run one Criteria, HQL or JDBC statement, and commit either in finally or on
 * success, rolling back on a runtime failure. Several of them return -1, false or null instead of
 * throwing. Statistics flow both ways: getStatistics and getTotalStorage read usedStorage,
 * archivedStorage, itemsCount and blocks, while updateStatistics writes the first three after
 * needsStatisticsUpdate compares them with the previous in-memory statistic. getTotalStorage keeps
 * a five-second cache of sums, and updateStatistics keeps running counts of written and skipped
 * updates.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

/**
 * DAO for FolderSettings built on AbstractHibernateDAO. getIdOfClass supplies the id that the
 * inherited store and findByID work with.
 */
public class HibernateFolderSettingsStore extends AbstractHibernateDAO<FolderSettings> implements FolderSettingsDao {
    /**
     * Sums from getTotalStorage may be up to 5 seconds old. Keyed by the list of ids: an array
     * key is compared by identity and never hit.
     */
    private final SimpleCache<List<String>, long[]> statisticsCache = new SimpleCache<>(5L, TimeUnit.SECONDS);
    /**
     * Running totals of updateStatistics calls that changed a row or found nothing to change. They
     * are used only to log progress on every hundredth call.
     */
    private int updatedCount, skippedCount;

    public HibernateFolderSettingsStore(DAOProvider dProvider)
    {
        super(dProvider);
    }

    @Override
    public void store(FolderSettings s)
    {
        // The FolderInfo is stored before the settings in the same transactional session, so both
        // are committed or rolled back together. A RuntimeException is logged and rolled back
        // rather than propagated.
        FolderInfoDAO folderInfoDAO = daoProvider.getFolderInfoDAO();
        Session session = hibernateManager.getTransactionalSession();
        try {
            folderInfoDAO.store(s.getFolder());
            super.store(s);
            if(isFine()) logFine("Stored: " + s);
            hibernateManager.commit(session);
        } catch(RuntimeException e) {
            logWarning("Unable to store folder settings " + s + ". " + e);
            hibernateManager.rollback(session);
        }
    }

    @Override
    protected String getIdOfClass(FolderSettings s) {
        return s.getId();
    }

    @Override
    public Collection<FolderSettings> findByServer(ServerInfo server) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            // A null server selects settings that have no server assigned, not all settings.
            if(server != null) criteria.add(Restrictions.eq("server", server));
            else criteria.add(Restrictions.isNull("server"));
            criteria.setCacheable(true);
            return criteria.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Collection<FolderSettings> findByAccount(@NotNull Account account, ServerInfo server) {
        Reject.ifNull(account, "Account");

        // An account without folders returns at once without opening a session. Otherwise the
        // query keeps only rows whose id is one of the account's folder ids and whose server
        // matches, with null meaning no server.
        if (account.getFolders().isEmpty()) {
            return Collections.emptyList();
        } else {
            Session session = hibernateManager.getTransactionalSession();
            try {
                Criteria criteria = session.createCriteria(FolderSettings.class);
                if(server != null) criteria.add(Restrictions.eq("server", server));
                else criteria.add(Restrictions.isNull("server"));
                List<String> allFolderIds = new ArrayList<>(account.getFolders().size());
                for (FolderInfo folderInfo : account.getFolders()) {
                    allFolderIds.add(folderInfo.getId());
                }
                criteria.add(Restrictions.in("id", allFolderIds));
                criteria.setCacheable(true);

                return criteria.list();
            } finally {
                hibernateManager.commit(session);
            }
        }
    }

    @Override
    public boolean isStoredInCloud(FolderInfo foInfo) {
        // A folder without a settings row counts as not stored in the cloud. isStoredInFederation
        // below treats a missing row the same way.
        FolderSettings folderSettings = findByID(foInfo.id);
        return folderSettings != null && folderSettings.isStoredInCloud();
    }

    @Override
    public boolean isStoredInFederation(FolderInfo foInfo) {
        FolderSettings folderSettings = findByID(foInfo.id);
        return folderSettings != null && folderSettings.isStoredInFederation();
    }

    @Override
    public Collection<FolderSettings> findByIds(String... foids)
    {
        if(foids.length == 0) return new ArrayList<>();
        Session session = hibernateManager.getTransactionalSession();
        try {
            // The ids are split into chunks of at most 2000, one IN query each, all in the same
            // session. For example, 4500 ids run as chunks of 2000, 2000 and 500, and the three
            // results are concatenated in chunk order.
            if(foids.length <= 2000) {
                return findByIdsInSession(session, foids);
            } else {
                List<String[]> foidsChunks = Util.splitArray(foids, 2000);
                List<FolderSettings> result = new ArrayList<>(foids.length);
                for(String[] foidsChunk : foidsChunks) result.addAll(findByIdsInSession(session, foidsChunk));
                return result;
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    /**
     * Runs in the caller's session and neither commits nor rolls back, so the caller owns the
     * transaction. An empty id array returns an empty list without querying.
     */
    public Collection<FolderSettings> findByIdsInSession(Session session, String... foids) {
        if(foids.length == 0) return new ArrayList<>();
        Criteria criteria = session.createCriteria(FolderSettings.class);
        criteria.add(Restrictions.in("id", foids));
        criteria.setCacheable(true);
        return criteria.list();
    }

    @Override
    public int count() {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount());
            criteria.setCacheable(true);
            // A rowCount projection yields a single row holding the count, read as a Number so any
            // numeric type returned by the driver works.
            int result = ((Number) criteria.list().get(0)).intValue();
            hibernateManager.commit(session);
            return result;
        } catch(RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countOnServerExcept(ServerInfo server, String foidExcept)
    {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount());
            criteria.add(Restrictions.eq("server", server));
            // When foidExcept is null, every folder on the server is counted. Otherwise that one
            // folder is left out.
            if(foidExcept != null) criteria.add(Restrictions.ne("id", foidExcept));
            criteria.setCacheable(true);
            int result =  ((Number) criteria.list().get(0)).intValue();
            hibernateManager.commit(session);
            return result;
        } catch(RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByBasePathPrefix(StoragePath sp) {
        Reject.ifNull(sp, "StoragePath");
        Reject.ifBlank(sp.getPath(), "StoragePath is blank");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount());
            // Counts settings whose basePath starts with the given path, because MatchMode.START
            // appends the wildcard. Each backslash is doubled so that, where backslash is the LIKE
            // escape character, a Windows-style path matches its backslashes literally. The
            // comparison is case-sensitive, unlike hasFolderUnderPath.
            criteria.add(Restrictions.like("basePath", sp.getPath().replace("\\", "\\\\"), MatchMode.START));
            criteria.setCacheable(true);
            int result =  ((Number) criteria.list().get(0)).intValue();
            hibernateManager.commit(session);
            return result;
        } catch(RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByOrganization(Organization org) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Counts settings whose organizationOID equals the organization's OID. On any failure
            // the session is rolled back and the exception is rethrown.
            Criteria crit = session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.eq("organizationOID", org.getOID()));
            crit.setCacheable(true);
            int folders = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return folders;
        } catch (Exception e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<FolderSettings> findByFilter(FolderSettingsFilterModel filter) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            Criteria orCrit = null;

            // A keyword joins the folder association and matches either a case-insensitive
            // substring of the folder name or the exact folder id. Results are then ordered by
            // folder name. For example, keyword "Doc" matches the names "My docs" and "DOCUMENTS",
            // and an id equal to "Doc".
            if (StringUtils.isNotBlank(filter.getKeyword())) {
                orCrit = crit.createCriteria("folder");
                Junction whereCond = Restrictions.disjunction();
                whereCond.add(Restrictions.ilike("name", "%" + filter.getKeyword().toLowerCase() + "%"));
                whereCond.add(Restrictions.eq("id", filter.getKeyword()));
                orCrit.add(whereCond);
                orCrit.addOrder(Order.asc("name"));
            }

            if (filter.isTopFoldersOnly()) {
                // Reuses the join created for the keyword, if there is one, so the folder
                // association is joined only once. The join then keeps only folders without a top
                // folder.
                if (orCrit == null)
                    orCrit = crit.createCriteria("folder");
                orCrit.add(Restrictions.isNull("topFolder"));
            }

            // A null inCloud leaves server unfiltered. True keeps settings with a server and false
            // keeps those without one.
            if (filter.getInCloud() != null) {
                if (filter.getInCloud()) {
                    crit.add(Restrictions.isNotNull("server"));

                } else {
                    crit.add(Restrictions.isNull("server"));
                }
            }

            if (filter.getModerated() != null) {
                crit.add(Restrictions.eq("moderated", filter.getModerated()));
            }

            // Without a member organization, only settings that belong to no organization are
            // kept, meaning an organizationOID that is null or empty.
            if (filter.getMemberOfOrganizationOID() == null) {
                crit.add(Restrictions.disjunction().add(Restrictions.isNull("organizationOID"))
                        .add(Restrictions.eq("organizationOID", "")));
            }

            Disjunction whereCond = Restrictions.disjunction();
            // The member organization is added as an alternative only when
            // isMemberOfAnyOrganization is false. Each organization the user administers is
            // another alternative, and a row may match any one of them.
            if (!filter.isMemberOfAnyOrganization() && filter.getMemberOfOrganizationOID() != null) {
                whereCond.add(Restrictions.eq("organizationOID", filter.getMemberOfOrganizationOID()));
            }
            if (filter.getAdminOfOrganizationOIDs() != null) {
                for (String organizationOID : filter.getAdminOfOrganizationOIDs()) {
                    whereCond.add(Restrictions.eq("organizationOID", organizationOID));
                }
            }

            crit.add(whereCond);

            crit.setCacheable(true);
            // A maxResults of zero or less leaves the result size unlimited.
            if (filter.getMaxResults() > 0) {
                crit.setMaxResults(filter.getMaxResults());
            }
            return crit.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public boolean hasFolderUnderPath(String path) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Same prefix test as countByBasePathPrefix, but case-insensitive via ilike, and
            // returns whether at least one folder matches.
            Criteria countFoldersCrit = session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.ilike("basePath", path.replace("\\", "\\\\"), MatchMode.START));
            int folders = ((Number) countFoldersCrit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return folders >= 1;
        } catch(RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int unsetServerExcept(ServerInfo server, String foidExcept)
    {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Clears the server on every folder of that server except foidExcept. Returns the
            // number of rows changed, or -1 after logging and rolling back on failure.
            Query query = session.createQuery("UPDATE FolderSettings SET server = NULL WHERE server = ? AND id != ?");
            query.setParameter(0, server);
            query.setParameter(1, foidExcept);
            int result = query.executeUpdate();
            hibernateManager.commit(session);
            return result;
        } catch(RuntimeException e) {
            logWarning("Unable to set server to null on folders. " + e);
            hibernateManager.rollback(session);
            return -1;
        }
    }

    @Override
    public int updateSyncProfileExcept(SyncProfile sp, String foidExcept)
    {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Writes the profile's field list to every settings row except foidExcept, on all
            // servers. Returns the number of rows changed, or -1 on failure.
            Query query = session.createQuery("UPDATE FolderSettings SET syncProfile = ? WHERE id != ?");
            query.setParameter(0, sp.getFieldList());
            query.setParameter(1, foidExcept);
            int result = query.executeUpdate();
            hibernateManager.commit(session);
            return result;
        } catch(RuntimeException e) {
            logWarning("Unable to set sync profile to " + sp + " on folders. " + e);
            hibernateManager.rollback(session);
            return -1;
        }
    }

    @Override
    public boolean hasBlocks(String foid)
    {
        // A blank id is rejected before any session is opened. A missing row or a NULL blocks
        // column both give false, and only a positive count gives true.
        Reject.ifBlank(foid, "FolderID");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Query query = session.createQuery("SELECT fs.blocks FROM FolderSettings fs WHERE fs.id = ?");
            query.setString(0, foid);
            Number blocks = (Number) query.uniqueResult();
            return blocks != null && blocks.intValue() > 0;
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public ServerInfo findServerOfFolder(FolderInfo fi)
    {
        Reject.ifNull(fi, "FolderInfo");
        // A sub folder is looked up through its top folder's id, so it reports the server of the
        // top folder.
        FolderInfo top = fi.getTopFolder();
        String foid = top != null ? top.getId() : fi.getId();
        Session session = hibernateManager.getTransactionalSession();
        try {
            return findServerById(session, foid);
        } finally {
            hibernateManager.commit(session);
        }
    }

    private ServerInfo findServerById(Session session, String foid)
    {
        // Returns null when no row has this id or when the row has no server.
        Query query = session.createQuery("SELECT fs.server FROM FolderSettings fs WHERE fs.id = ?");
        query.setString(0, foid);
        return (ServerInfo) query.uniqueResult();
    }

    @Override
    public int deleteByServer(ServerInfo serverInfo)
    {
        Reject.ifNull(serverInfo, "ServerInfo is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Deletes by the server's id and returns the number of rows removed. Any exception is
            // rolled back and reported only as -1, without logging.
            int result = session.createQuery("DELETE FROM FolderSettings WHERE server.id = :id")
                    .setString("id", serverInfo.getId())
                    .executeUpdate();
            if(result>0) logInfo("Deleted " + result + " FolderSettings of service " + serverInfo.getId());
            hibernateManager.commit(session);
            return result;
        } catch(Exception e) {
            hibernateManager.rollback(session);
            return -1;
        }
    }

    @Override
    public FolderSettings findByBasePath(String basePath) {
        Reject.ifBlank(basePath, "BasePath");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            criteria.add(Restrictions.eq("basePath", basePath));
            // At most two rows are loaded, which is enough to detect a duplicate basePath without
            // reading all of them. When there is a duplicate, a warning is logged and the first
            // row returned is used.
            criteria.setMaxResults(2);
            criteria.setCacheable(true);
            Collection<FolderSettings> result = criteria.list();
            if (result.isEmpty()) {
                return null;
            } else {
                if(result.size()>=2)
                    logWarning("Found duplicate folder settings on basePath: " + basePath + ": " + result);
                return result.iterator().next();
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getStatistics(@NotNull Collection<FolderInfo> foInfos) {
        Reject.ifNull(foInfos, "foInfos");
        if(foInfos.isEmpty())
            return Collections.emptyMap();

        // The ids array feeds the IN query. foInfosById maps each returned id back to the caller's
        // FolderInfo, so the result map is keyed by the caller's own objects.
        String[] ids = new String[foInfos.size()];

        Map<String, FolderInfo> foInfosById = new HashMap<>();

        int i = 0;
        for (FolderInfo foInfo : foInfos) {
            ids[i] = foInfo.id;
            foInfosById.put(foInfo.id, foInfo);
            i++;
        }

        Map<FolderInfo, FolderStatisticInfo> folderStatistics = new HashMap<>();
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Only rows that exist are returned, so folders without settings are absent from the
            // result map rather than present with empty values.
            Query query = session.createQuery("SELECT fs.id, fs.usedStorage, fs.archivedStorage, fs.itemsCount, fs.blocks FROM FolderSettings fs WHERE fs.id IN :ids");
            query.setParameterList("ids", ids);
            List<Object[]> result = query.list();
            for (Object[] row : result) {
                String id = String.valueOf(row[0]);
                // A NULL size or count becomes -1, meaning unknown, while a NULL blocks becomes 0.
                // fillInheritedStatistics later clamps the -1 to 0 before adding to it.
                long usedStorage = row[1] != null ? ((Number) row[1]).longValue() : -1;
                long archivedStorage = row[2] != null ? ((Number) row[2]).longValue() : -1;
                int itemsCount = row[3] != null ? ((Number) row[3]).intValue() : -1;
                int blocks = row[4] != null ? ((Number) row[4]).intValue() : 0;
                FolderInfo foInfo = foInfosById.get(id);

                FolderStatisticInfo stat = new FolderStatisticInfo(foInfo);
                stat.setTotalSize(usedStorage);
                stat.setArchiveSize(archivedStorage);
                stat.setTotalFilesCount(itemsCount);
                stat.setBlocks(blocks);
                folderStatistics.put(foInfo, stat);
            }

            fillInheritedStatistics(session, folderStatistics);
            return folderStatistics;
        } finally {
            hibernateManager.commit(session);
        }
    }

    // Adds the statistics of sub folders that do not inherit permissions to the folders containing them
    private void fillInheritedStatistics(Session session, Map<FolderInfo, FolderStatisticInfo> folderStatistics) {
        // When the inheritance-interruption feature is off, the statistics stay as read from each
        // folder's own row.
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled())
            return;

        // Collects the top folder id of each requested folder, or its own id if it is a top
        // folder, so a single query can fetch every non-inheriting sub folder below all of them.
        Set<String> topFolderIds = new HashSet<>();
        for (FolderInfo foInfo : folderStatistics.keySet())
            topFolderIds.add(foInfo.isSubFolder() && foInfo.getTopFolder() != null ? foInfo.getTopFolder().id : foInfo.id);

        if (topFolderIds.isEmpty())
            return;

        // Each row holds the top folder id, the sub folder's topPath and name, and its three
        // statistics. Only sub folders with inheritsPermissions false are returned.
        List<Object[]> result = (List<Object[]>)session.createQuery(
                "SELECT fi.topFolder.id, fi.topPath, fi.name, " +
                        "fs.usedStorage, fs.archivedStorage, fs.itemsCount " +
                        "FROM FolderSettings fs, FolderInfo fi " +
                        "WHERE fs.id = fi.id AND fi.inheritsPermissions = :inherits AND fi.topFolder.id IN :tops")
                .setBoolean("inherits", false).setParameterList("tops", topFolderIds).list();

        // O(FolderCount*SubFolderCount)
        for (Map.Entry<FolderInfo, FolderStatisticInfo> entry : folderStatistics.entrySet()) {
            FolderInfo foInfo = entry.getKey();
            FolderStatisticInfo stat = entry.getValue();

            String topId = foInfo.isSubFolder() && foInfo.getTopFolder() != null ? foInfo.getTopFolder().id : foInfo.id;
            // A top folder uses an empty root path, so every returned sub folder below it matches.
            // A sub folder at location "a/b" uses "a/b/", and the trailing slash keeps "a/bc" from
            // matching.
            String rootPath = foInfo.isSubFolder() ? foInfo.locationPath() + "/" : "";

            for (Object[] row : result) {
                // Builds the sub folder's path below its top folder. A blank topPath means it sits
                // directly under the top, so the path is its name alone. Otherwise topPath "a/b"
                // with name "c" gives "a/b/c".
                String path = StringUtils.isBlank((String)row[1]) ? (String)row[2] : row[1] + "/" + row[2];

                if (topId.equals(row[0]) && path.startsWith(rootPath)) {
                    // Any -1 sentinel is clamped to 0 before the sub folder's values are added.
                    // For example, a total of -1 plus a sub folder's 300 gives 300, not 299.
                    stat.setTotalSize(Math.max(0L, stat.getTotalSize()) + toNonNegativeLong(row[3]));
                    stat.setArchiveSize(Math.max(0L, stat.getArchiveSize()) + toNonNegativeLong(row[4]));
                    stat.setTotalFilesCount((int)(Math.max(0, stat.getTotalFilesCount()) + toNonNegativeLong(row[5])));
                }
            }
        }
    }

    private static long toNonNegativeLong(Object value) {
        // Turns a NULL or negative column value into 0, so a missing sub folder statistic adds
        // nothing.
        return value instanceof Number ? Math.max(0L, ((Number)value).longValue()) : 0L;
    }

    @Override
    @NotNull
    public long[] getTotalStorage(@NotNull String... foids) {
        // Returns {usedStorage, archivedStorage} summed over the given folders. An empty id list
        // gives {0, 0} without touching the cache or the database.
        if(foids.length==0) return new long[] {0, 0};
        // The cache key is the id list, compared by content and order. So ["a","b"] and ["b","a"]
        // are cached separately.
        long[] sizes = statisticsCache.getValidEntry(Arrays.asList(foids));
        if(sizes!=null) return sizes;

        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            criteria.setProjection(Projections.projectionList()
                    .add(Projections.sum("usedStorage")).add(Projections.sum("archivedStorage")));
            criteria.add(Restrictions.in("id", foids));

            // Rows where either column is NULL are left out of both sums, not counted as zero in
            // one of them.
            criteria.add(Restrictions.isNotNull("usedStorage"));
            criteria.add(Restrictions.isNotNull("archivedStorage"));

            criteria.setCacheable(true);
            List<Object[]> results = criteria.list();
            // A SUM over no matching rows yields a row of NULLs, which becomes {0, 0} below.
            if(results.size() < 1) { hibernateManager.commit(session); return new long[] {0, 0}; }
            else {
                Object[] resultRow = results.get(0);
                if (resultRow.length >= 2) {
                    long usedSpace = resultRow[0] != null ? ((Number) resultRow[0]).longValue() : 0L;
                    long archivedSpace = resultRow[1] != null ? ((Number) resultRow[1]).longValue() : 0L;
                    sizes = new long[]{usedSpace, archivedSpace};
                } else {
                    sizes = new long[]{0, 0};
                }
            }
            // Only successful sums are cached. On failure the key is invalidated and {-1, -1} is
            // returned instead of throwing.
            statisticsCache.put(Arrays.asList(foids), sizes);

            hibernateManager.commit(session);
            return sizes;
        } catch(RuntimeException e) {
            statisticsCache.invalidate(Arrays.asList(foids));
            hibernateManager.rollback(session);
            return new long[]{-1, -1};
        }
    }

    /**
     * @return true if the folder statistics have been updated in DB
     */
    @Override
    public boolean updateStatistics(FolderStatistic folderStatistic) {
        Reject.ifNull(folderStatistic, "folderStatistic");
        // Returns false without touching the database when the values match the previous in-memory
        // statistic.
        if(!needsStatisticsUpdate(folderStatistic)) return false;

        FolderInfo fi = folderStatistic.getInfo().getFolder();
        String foid = fi.getId();
        // Captured before the session is opened so that the JDBC statement and every log line use
        // the same values.
        long size = folderStatistic.getLocalSize();
        long archiv = folderStatistic.getArchiveSize();
        long files = folderStatistic.getLocalFilesCount();

        Session session = hibernateManager.getTransactionalSession();
        SessionFactory sFactory = session.getSessionFactory();
        try {
            AtomicBoolean updated = new AtomicBoolean(false);
            // The update runs as plain JDBC, which bypasses Hibernate's caches. The WHERE clause
            // also matches no row when the stored values already equal the new ones, so a row
            // count of 0 means "nothing changed", not "folder missing". NULL columns (no
            // statistics stored yet) count as changed: "!=" alone is never true for NULL.
            session.doWork(conn -> {
                try(PreparedStatement s = conn.prepareStatement("UPDATE FolderSettings SET usedStorage = ?, archivedStorage = ?, itemsCount = ? WHERE id = ? AND (usedStorage IS NULL OR archivedStorage IS NULL OR itemsCount IS NULL OR usedStorage != ? OR archivedStorage != ? OR itemsCount != ?)")) {
                    s.setLong(1, size);
                    s.setLong(2, archiv);
                    s.setLong(3, files);
                    s.setString(4, foid);
                    s.setLong(5, size);
                    s.setLong(6, archiv);
                    s.setLong(7, files);
                    updated.set(s.executeUpdate() > 0);
                }
            });
            boolean success = updated.get();
            // A row count of 0 is counted as skipped, because the WHERE clause matched nothing
            // that needed changing.
            if(success) updatedCount++;
            else skippedCount++;
            // Logs progress once per hundred calls, counting written and skipped calls together.
            if((updatedCount + skippedCount)%100==0 && isFine()) logFine(fi + ": updateStatistics to DB skipped/done " + skippedCount + "/" + updatedCount);
            if(isFine()) {
                if(success) logFine(fi + ": updateStatistics with values usedSpace=" + size + ", archivedSize=" + archiv + ", itemsCount=" + files);
                else if(isFiner()) logFiner(fi + ": NO updateStatistics necessary with values usedSpace=" + size + ", archivedSize=" + archiv + ", itemsCount=" + files);
            }
            hibernateManager.commit(session);
            // The evict runs after the commit and only when a row changed, so the next Hibernate
            // read of this folder's settings loads the values written by JDBC instead of a stale
            // cached copy.
            if(success) sFactory.evict(FolderSettings.class, foid);
            return success;
        } catch(RuntimeException e) {
            // MySQL deadlocks are rolled back silently, and every other runtime failure is logged
            // with the values. Both cases return false.
            if(!Util.isMySQLDeadlock(e))
                logWarning(fi + ": Unable to update statistics with values usedSpace=" + size + ", archivedSize=" + archiv + ", itemsCount=" + files + ". " + e);
            hibernateManager.rollback(session);
            return false;
        }
    }

    @Override
    @NotNull
    public List<FolderSettings> findEmptyStatistics() {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria settingsCrit = session
                    .createCriteria(FolderSettings.class);
            // Selects folders with no server whose item count, archived size or used size is zero
            // or NULL. For example, a folder with itemsCount 12, archivedStorage 0 and usedStorage
            // 500 is included because of the archived size.
            settingsCrit.add(Restrictions.isNull("server"));
            settingsCrit.add(Restrictions
                    .or(Restrictions.or(Restrictions.or(Restrictions.or(
                            Restrictions.or(Restrictions
                                    .eq("itemsCount", 0L), Restrictions
                                    .isNull("itemsCount")), Restrictions
                            .eq("archivedStorage", 0L)), Restrictions
                            .isNull("archivedStorage")), Restrictions.eq(
                            "usedStorage", 0L)), Restrictions
                            .isNull("usedStorage")));
            List<FolderSettings> settings = settingsCrit.list();
            if (settings == null || settings.isEmpty())
                return Collections.emptyList();
            return settings;
        } finally {
            hibernateManager.commit(session);
        }
    }

    /**
     * Decides whether updateStatistics must write. With no previous statistic it always writes.
     */
    private boolean needsStatisticsUpdate(FolderStatistic stat) {
        FolderInfo folder = stat.getInfo().getFolder();

        FolderStatisticInfo oldStat = stat.getPreviousInfo();
        if(oldStat==null) {
            if(isFine()) logFine(folder + ": No previous statistics, requires update");
            return true;
        }

        long size = stat.getLocalSize();
        long archiv = stat.getArchiveSize();
        long files = stat.getLocalFilesCount();

        // The previous size and file count are read for this node's own member, because the
        // previous statistic is keyed by member.
        MemberInfo minfo = stat.getController().getMySelf().getInfo();
        Long oldSize = oldStat.getSize(minfo);
        Integer oldFiles = oldStat.getFilesCount(minfo);
        // A write is skipped only when the previous size and count are known and all three values
        // are equal. For example, 100/5/3 against old 100/5/3 skips, while an unknown old file
        // count forces a write. The null checks come first because comparing a long with a null
        // Long would throw when it unboxes.
        boolean skip = oldSize!=null && size==oldSize && archiv==oldStat.getArchiveSize()
                && oldFiles!=null && files==oldFiles;
        if(skip) {
            if(isFiner()) logFiner(folder + ": Skipping updateStatistics [usedSpace: " + oldSize + " -> " + size + ", archivedSize: "
                    + oldStat.getArchiveSize() + " -> " + archiv + ", itemsCount: " + oldFiles + " -> " + files + "]");
            return false;
        }

        if(isFine()) logFine(folder + ": Performing updateStatistics [usedSpace: " + oldSize + " -> " + size + ", archivedSize: "
                + oldStat.getArchiveSize() + " -> " + archiv + ", itemsCount: " + oldFiles + " -> " + files + "]");
        return true;
    }
}
