/*
 * Stores and queries file links on top of the base DAO and keeps a cache of links by id. A store
 * first makes sure the link's folder info is stored, then saves through the base retry path and
 * caches the link. findByID reads the cache before the database and fills it on a hit in the
 * database. Deleting one link drops only its cache entry, while deleting by account, folder or
 * file clears the whole cache once a row is removed. Lookups and deletes by file map a subfolder
 * that inherits permissions to its top folder first, and every query commits its session in a
 * finally block.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

public class HibernateFileLinkDAO extends AbstractHibernateDAO<FileLink>
    implements de.prinonor.powerfolder.server.dao.FileLinkDAO {
    /**
     * Cache of file links by ID. Once deleted, cache entry will be removed
     */
    private final SimpleCache<String, FileLink> linkCache =
        new SimpleCache<String, FileLink>(60, TimeUnit.SECONDS);

    public HibernateFileLinkDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    public void store(FileLink fileLink) {
        // First store folder info
        daoProvider.getFolderInfoDAO().storeIfMissing(
            fileLink.getFolderInfo());

        // The cache is updated only after super.store returns, so a store that throws leaves the
        // cache as it was.
        super.store(fileLink);
        linkCache.put(getIdOfClass(fileLink), fileLink);
    }

    @Override
    public void storeAll(Collection<FileLink> objects) {
        // Each link goes through store, so each gets the folder-info check, the deadlock retry and
        // caching; an exception stops the loop at that link.
        Session session = hibernateManager.getTransactionalSession();
        try {
            for (FileLink fileLink : objects) {
                store(fileLink);
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public FileLink findByFileInfo(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "FileInfo is blank");
        // Always use parent of subfolders that inherit permissions
        FolderInfo folderInfo = fileInfo.getFolderInfo();
        if (folderInfo.isSubFolder() && folderInfo.inheritsPermissions()) {
            // Transform to be the top folder
            fileInfo = FileInfoFactory.mapToTopFolder(fileInfo);
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FileLink.class).add(
                Restrictions.eq("folderInfo", fileInfo.getFolderInfo())).add(
                Restrictions.eq("relativeName", fileInfo.getRelativeName()));
            criteria.setCacheable(true);
            // Null when the file has no link; with several matches the first is returned and a
            // warning is logged.
            FileLink fl = uniqueResult(criteria);
            return fl;
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public List<FileLink> findByFilter(FileLinkFilterModel filterModel) {
        // A null folder list means no folder restriction, while an empty list means no folder can
        // match, so no query is run.
        if (filterModel.getFolders() != null
            && filterModel.getFolders().isEmpty())
        {
            // Empty => fast response
            return Collections.emptyList();
        }
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FileLink.class);
            if (filterModel.getFolders() != null
                && !filterModel.getFolders().isEmpty())
            {
                criteria.add(Restrictions.in("folderInfo", filterModel
                    .getFolders()));
            }
            if (StringUtils.isNotBlank(filterModel.getQuery())) {
                Junction disjunctionRestriction = Restrictions
                    .disjunction();
                // The search is a case-insensitive prefix match with * as a wildcard: "Rep*"
                // becomes "rep%" and "a" becomes "a%". It matches either the relative name or the
                // link id.
                String queryValue = filterModel.getQuery().toLowerCase()
                    .replace("*", "%");
                if (!queryValue.endsWith("%")) {
                    queryValue += "%";
                }
                disjunctionRestriction.add(Restrictions.ilike("relativeName",
                    queryValue));
                disjunctionRestriction.add(Restrictions.ilike("id", queryValue));
                criteria.add(disjunctionRestriction);
            }
            // Newest links come first.
            criteria.addOrder(Order.desc("creationDate"));
            return criteria.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Collection<FileLink> findByFolder(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            return session.createCriteria(FileLink.class).add(
                Restrictions.eq("folderInfo", folderInfo)).list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Collection<FileLink> findByFolderAndName(FolderInfo folderInfo,
        String start)
    {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(FileLink.class).add(
                Restrictions.eq("folderInfo", folderInfo));
            // A blank start returns every link of the folder; otherwise the same prefix pattern as
            // in findByFilter is applied to the relative name.
            if (StringUtils.isNotBlank(start)) {
                String lcStart = start.toLowerCase().replace("*", "%");
                if (!lcStart.endsWith("%")) {
                    lcStart += "%";
                }
                criteria.add(Restrictions.ilike("relativeName", lcStart));
            }
            return criteria.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public FileLink findByFolderRoot(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // A link on the folder root is stored with an empty relative name, so it is found by
            // folder plus "".
            Criteria criteria = session
                .createCriteria(FileLink.class)
                .add(Restrictions.eq("folderInfo", folderInfo))
                .add(Restrictions.eq("relativeName", ""));
            criteria.setCacheable(true);
            FileLink fl = uniqueResult(criteria);
            return fl;
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public void deleteByAccount(Account account) {
        Reject.ifNull(account, "Account is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            // A bulk HQL delete does not tell which ids went, so the whole cache is cleared
            // whenever at least one row was removed.
            Query q = session.createQuery("delete from " + FileLink.class.getSimpleName()
                + " where oid= :accountOID");
            q.setParameter("accountOID", account.getOID());
            boolean deleted = q.executeUpdate() > 0;
            if (deleted) {
                // Invalidate cache
                linkCache.invalidateAll();
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public void deleteByFolder(@NotNull FolderInfo folder) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Counting first skips the bulk delete and the cache clearing when the folder has no
            // links.
            if (countByFolder(session, folder) == 0) {
                return;
            }

            Query q = session.createQuery("delete from " + FileLink.class.getSimpleName()
                + " where folderInfo_id=:folderInfoID");
            q.setParameter("folderInfoID", folder.getId());
            boolean deleted = q.executeUpdate() > 0;
            if (deleted) {
                // Invalidate cache
                linkCache.invalidateAll();
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    private int countByFolder(Session session,
        FolderInfo folder)
    {
        return ((Number) session.createCriteria(FileLink.class)
            .add(Restrictions.eq("folderInfo", folder))
            .setProjection(Projections.rowCount()).uniqueResult()).intValue();
    }

    @Override
    public void deleteByFileInfo(@NotNull FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "fileInfo");

        // Always use parent of subfolders that inherit permissions
        FolderInfo folderInfo = fileInfo.getFolderInfo();
        // The same top-folder mapping as in findByFileInfo, so the delete hits the row that lookup
        // would return.
        if (folderInfo.isSubFolder() && folderInfo.inheritsPermissions()) {
            // Transform to be the top folder
            fileInfo = FileInfoFactory.mapToTopFolder(fileInfo);
        }

        Session session = hibernateManager.getTransactionalSession();
        try {
            // The links are loaded and deleted one by one through the session rather than by a
            // bulk statement.
            Query q = session
                .createQuery("from " + FileLink.class.getSimpleName()
                    + " where folderInfo_id=:folderInfoID AND relativeName = :dirname");
            q.setParameter("folderInfoID", fileInfo.getFolderInfo().getId());
            q.setParameter("dirname", fileInfo.getRelativeName());
            Collection<FileLink> deleteList = q.list();
            for (FileLink link : deleteList) {
                session.delete(link);
            }
            if (!deleteList.isEmpty()) {
                linkCache.invalidateAll();
            }
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public Collection<FileLink> findByAccount(Account account) {
        Reject.ifNull(account, "Account is null");
        Session session = hibernateManager.getTransactionalSession();
        try {
            Query q = session.createQuery("from " + FileLink.class.getSimpleName()
                + " where oid= :accountOID");
            q.setParameter("accountOID", account.getOID());
            // Marked cacheable, so Hibernate may answer repeated calls with the same account from
            // its query cache.
            q.setCacheable(true);
            return q.list();
        } finally {
            hibernateManager.commit(session);
        }
    }

    @Override
    public FileLink findByID(String id) {
        // A cache hit returns without touching the database.
        FileLink link = linkCache.getValidEntry(id);
        if (link != null) {
            return link;
        }
        link = super.findByID(id);
        // Only found links are cached, so an unknown id goes to the database on every call.
        if (link != null) {
            linkCache.put(id, link);
        }
        return link;
    }

    @Override
    public void delete(FileLink fileLink) {
        // The cache entry is dropped only after super.delete returns. That also happens when the
        // base class ignored a stale state exception, but not when the delete throws.
        super.delete(fileLink);
        linkCache.invalidate(getIdOfClass(fileLink));
    }

    @Override
    protected String getIdOfClass(FileLink o) {
        return o.getId();
    }
}
