/*
 * Gives each subclass Hibernate persistence for one entity type. The constructor reads that type
 * from the subclass's generic superclass. Each operation opens a transactional session from the
 * shared manager, does its work and commits. On a runtime failure it rolls back and rethrows, and
 * it times itself with a profiling entry. Writes go through store, which retries saveEntity on
 * MySQL deadlocks until the waiter times out; saveEntity chooses between persist and merge by
 * looking the id up first. Subclasses supply the id through getIdOfClass and reuse the query
 * helpers, LIKE escaping and chunked per-folder permission counting.
 */
package de.prinonor.powerfolder.server.dao2;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.dao.HibernateManager;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.db.GenericDAO;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Subclasses must name a concrete type argument, as in extends AbstractHibernateDAO<FileLink>,
 * because the constructor reads it by reflection.
 */
public abstract class AbstractHibernateDAO<T> extends Loggable implements
    GenericDAO<T>
{
    protected HibernateManager hibernateManager;
    protected DAOProvider daoProvider;

    private Class<T> persistentClass;

    @SuppressWarnings("unchecked")
    public AbstractHibernateDAO(DAOProvider daoProvider)
    {
        hibernateManager = daoProvider.getHibernateManager();
        this.daoProvider = daoProvider;
        // Only the direct superclass is inspected, so a subclass of a concrete DAO whose own
        // superclass is not parameterized would make this cast throw a ClassCastException.
        this.persistentClass = (Class<T>) ((ParameterizedType) getClass()
            .getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * The returned value is passed to session.get in saveEntity, so it must be the mapped primary
     * key for the insert-or-update check to find existing rows.
     */
    protected abstract String getIdOfClass(T o);

    protected Class<T> getPersistentClass() {
        return persistentClass;
    }

    @Override
    public synchronized void delete(T o) {
        ProfilingEntry profilingEntry = Profiling.start();
        Session session = hibernateManager.getTransactionalSession();
        try {
            session.delete(o);
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            // A stale state exception means the row was already changed or removed elsewhere;
            // after the rollback the delete counts as done and nothing is thrown.
            if (Util.isStaleStateException(e)) {
                // Ignore stale state
                return;
            }
            throw e;
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    @Override
    public T findByID(String id) {
        ProfilingEntry profilingEntry = Profiling.start();
        Session session = hibernateManager.getTransactionalSession();
        try {
            // session.get returns null when no row has this id, so a missing entity reaches the
            // caller as null rather than as an exception.
            T entity = getWithSession(id, session);
            hibernateManager.commit(session);
            return entity;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    /**
     * @return every stored entity of this DAO's class.
     */
    @SuppressWarnings("unchecked")
    public Collection<T> findAll() {
        ProfilingEntry profilingEntry = Profiling.start();
        Session session = hibernateManager.getTransactionalSession();
        try {
            // A criteria with no restrictions selects every row of the persistent class.
            List<T> all = session.createCriteria(persistentClass).list();
            hibernateManager.commit(session);
            return all;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    @Override
    public void store(T o) {
        RuntimeException last = null;
        // Only deadlocks are retried, with a pause between attempts; any other runtime exception
        // leaves store at once. When time runs out, the last deadlock is rethrown.
        Waiter w = new Waiter(5000);
        while (!w.isTimeout()) {
            try {
                saveEntity(o);
                return;
            } catch (RuntimeException e) {
                // Catch deadlock and retry
                if (!Util.isMySQLDeadlock(e)) {
                    throw e;
                }
                last = e;
            }
            w.waitABit();
        }
        if (last != null) {
            throw last;
        }
    }

    private synchronized void saveEntity(T o) {
        ProfilingEntry profilingEntry = Profiling.start();
        Session session = hibernateManager.getTransactionalSession();
        try {
            // The existence check runs in the same session as the write. A new row gets creation
            // audit data and is persisted, while an existing one gets modification data and is
            // merged. Both use the account from WebAuth.
            if (getWithSession(getIdOfClass(o), session) == null) {
                if (o instanceof Auditable) {
                    ((Auditable) o)
                        .setCreatedNowBy(WebAuth.getAccount());
                }
                session.persist(o);
            } else {
                if (o instanceof Auditable) {
                    ((Auditable) o)
                        .setModifiedNowBy(WebAuth.getAccount());
                }
                // merge copies the state onto the session's managed instance, so o itself is not
                // attached to the session afterwards.
                session.merge(o);
            }
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    @SuppressWarnings("unchecked")
    private T getWithSession(String oid, Session session) {
        return (T) session.get(persistentClass, oid);
    }

    @SuppressWarnings("unchecked")
    private T loadIfExists(String oid, Session session) {
        try {
            // load can hand back an uninitialized proxy; a missing row then surfaces as
            // ObjectNotFoundException while initializeEntity forces loading, and that becomes
            // null.
            return (T) initializeEntity(session.load(persistentClass, oid));
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    protected T uniqueResult(Criteria criteria)
    {
        // With several rows a warning is logged and the first row in list order is returned, so
        // the caller still gets one entity.
        List results = criteria.list();
        if (results.isEmpty()) {
            return null;
        } else if (results.size() > 1) {
            logWarning("Found multiple entries of "
                + getPersistentClass()
                + " where only one should have been found: " + results);
        }
        return (T) results.iterator().next();
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     * Several results are expected here (unlike uniqueResult), so they are not warned about.
     */
    protected List<T> findResults(Criteria criteria) {
        List results = criteria.list();
        if (results.isEmpty()) {
            return null;
        }
        return results;
    }

    /**
     * Forces lazy loading, then replaces a proxy with its real implementation so the caller holds
     * the concrete entity object.
     */
    private static <T> T initializeEntity(T entity)
    {
        if (entity == null) {
            throw new NullPointerException(
                "Entity passed for initialization is null");
        }

        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity)
                .getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }

    /**
     * Example: folder id "ab_c" gives "ab!_c!_FP!_%", a prefix match for permission elements that
     * begin with the id and "_FP_". The query must declare ! as its LIKE escape character.
     */
    protected static String folderPermissionLikePattern(String folderId) {
        return escapeLike(folderId) + escapeLike("_FP_") + "%";
    }

    /**
     * Example: id "42" gives "42_GP_GroupAdminPermission".
     */
    protected static String groupAdminPermissionId(String id) {
        return id + "_GP_"
            + GroupAdminPermission.class.getSimpleName();
    }

    protected static String escapeLike(String s) {
        // The escape character is doubled first, so the escapes added by the later replacements
        // are not doubled again; "a!_%" becomes "a!!!_!%".
        return s.replace("!", "!!").replace("_", "!_").replace("%", "!%");
    }

    protected String encodeParameter(String s) {
        // On SQL Server a [ opens a character class in LIKE, and "[[]" matches a literal bracket;
        // "f[1]%" becomes "f[[]1]%".
        if (hibernateManager.isMsSql()) {
            s = s.replace("[", "[[]");
        }
        return s;
    }

    /**
     * The given sql is the query head. The method appends OR-joined LIKE conditions and a GROUP
     * BY, so sql must end where such conditions may follow and must select columns named element
     * and count.
     */
    protected Map<FolderInfo, Integer> countPermissionsPerFolder(
        Collection<FolderInfo> folders, String sql)
    {
        Map<FolderInfo, Integer> result = new HashMap();
        // Null or empty input returns an empty map without opening a session.
        if (folders == null || folders.isEmpty()) {
            return result;
        }

        // Null folders are skipped. Folders sharing an id collapse into one entry, and the last
        // one seen is the key in the result.
        Map<String, FolderInfo> byFolderID = new HashMap();
        for (FolderInfo folder : folders) {
            if (folder != null) {
                byFolderID.put(folder.getId(), folder);
            }
        }
        ProfilingEntry profilingEntry = Profiling.start();
        Session session = hibernateManager.getTransactionalSession();
        try {
            List<String> folderIDs = new ArrayList(byFolderID.keySet());
            // Queries go out in chunks of at most 2000 ids so each one carries a bounded number of
            // parameters; all chunks share one session and one commit.
            for (List<String> chunk : chunk(folderIDs)) {
                StringBuilder builder = new StringBuilder(sql);
                for (int i = 0; i < chunk.size(); i++) {
                    // A chunk of three ids gives "p.element LIKE ? OR p.element LIKE ? OR
                    // p.element LIKE ?", followed by the GROUP BY.
                    builder.append(i > 0 ? " OR " : "")
                        .append("p.element LIKE ?");
                }
                builder.append(" GROUP BY p.element");
                SQLQuery query = session.createSQLQuery(builder.toString())
                    .addScalar("element", StringType.INSTANCE)
                    .addScalar("count", LongType.INSTANCE);
                query.setCacheable(true);

                for (int i = 0; i < chunk.size(); i++) {
                    // Each parameter is the folder id followed by %, a prefix match, with brackets
                    // encoded on SQL Server.
                    query.setParameter(i, encodeParameter(chunk.get(i) + "%"));
                }
                List<Object[]> resultList = query.list();

                for (Object[] row : resultList) {
                    String permissionElement = (String) row[0];
                    int count = ((Number) row[1]).intValue();
                    // Cutting at the last "_FP_" recovers the folder id, so "abc_FP_read" maps to
                    // "abc". With no marker, or a marker at index 0, the whole element is used as
                    // the key.
                    int permissionIdIndex = permissionElement.lastIndexOf("_FP_");
                    String folderId = permissionIdIndex > 0 ? permissionElement.substring(0, permissionIdIndex) : permissionElement;
                    FolderInfo folder = byFolderID.get(folderId);
                    if (folder != null) {
                        // Rows with the same folder id are summed: "abc_FP_read" with 2 and
                        // "abc_FP_write" with 3 give abc a count of 5.
                        result.merge(folder, count, Integer::sum);
                    }
                }
            }

            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    /**
     * The chunks are subList views over ids. 4500 ids give the ranges 0–2000, 2000–4000 and
     * 4000–4500, and an empty list gives no chunks.
     */
    protected List<List<String>> chunk(List<String> ids) {
        List<List<String>> chunks = new ArrayList();
        int chunkSize = 2000;
        for (int i = 0; i < ids.size(); i += chunkSize) {
            chunks.add(ids.subList(i, Math.min(ids.size(), i + chunkSize)));
        }
        return chunks;
    }
}
