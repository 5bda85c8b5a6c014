/*
 * Stores office editing sessions through Hibernate, with each public operation run as its own unit
 * of work. Each operation obtains the transactional session from hibernateManager, does its
 * queries and store or delete calls, then commits; on a RuntimeException it rolls back and
 * rethrows. Sessions are matched by folder id and relative name. Their touch date, which
 * createSession and touchSession refresh, is what purgeOlderThan compares against. Delete and
 * purge swallow StaleStateException and treat a row changed or removed concurrently as already
 * handled.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Visitor;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Restrictions;

public class OnlyOfficeSessionDaoImpl extends AbstractHibernateDAO<OnlyOfficeSession> implements OnlyOfficeSessionDao {

    public OnlyOfficeSessionDaoImpl(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(OnlyOfficeSession obj) {
        return obj.getId();
    }

    @Override
    public OnlyOfficeSession createSession(OnlyOfficeSession.Type type, Account account, FileInfo fileInfo) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Collaborative edits share one record per file, so an existing record is reused
            // whichever account created it, while every other type gets a new record. Both
            // branches dereference account, so a null account fails here and the transaction rolls
            // back.
            var officeSession = type == OnlyOfficeSession.Type.COLLABORATIVE_EDIT
                    ? findCollaborativeSession(fileInfo, session, account.getOID())
                    : new OnlyOfficeSession(type, fileInfo, account.getOID());
            // Touching before store stamps new and reused sessions alike, so a reused session is
            // judged for purging by this call rather than by when it was created.
            officeSession.touch();
            store(officeSession);
            hibernateManager.commit(session);
            return officeSession;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    private OnlyOfficeSession findCollaborativeSession(FileInfo fileInfo, Session session, String accountOID) {
        Criteria criteria = session.createCriteria(OnlyOfficeSession.class);
        Conjunction conjunction = new Conjunction();
        // Only type, folder id and relative name are matched, not the account. If several rows
        // match, the first in list order is returned; if none match, a new unsaved session is
        // built for the given account.
        conjunction.add(Restrictions.eq("type", OnlyOfficeSession.Type.COLLABORATIVE_EDIT));
        conjunction.add(Restrictions.eq("folderID", fileInfo.getFolderInfo().getId()));
        conjunction.add(Restrictions.eq("relativeName", fileInfo.getRelativeName()));
        criteria.add(conjunction);
        List list = criteria.list();
        return list.isEmpty()
                ? new OnlyOfficeSession(OnlyOfficeSession.Type.COLLABORATIVE_EDIT, fileInfo, accountOID)
                : (OnlyOfficeSession) list.get(0);
    }

    @Override
    public void touchSession(String sessionId) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            OnlyOfficeSession officeSession = findByID(sessionId);
            // An unknown id is a no-op, yet the transaction still commits.
            if (officeSession != null) {
                officeSession.touch();
                store(officeSession);
            }
            hibernateManager.commit(session);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public void deleteSession(String sessionId) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            OnlyOfficeSession officeSession = findByID(sessionId);
            if (officeSession != null) {
                // A StaleStateException from delete is ignored here, and one from commit is caught
                // by the outer handler, so in either case the method returns without throwing.
                try {
                    delete(officeSession);
                } catch (StaleStateException sse) {
                    // Already removed or changed concurrently
                }
            }
            hibernateManager.commit(session);
        } catch (StaleStateException sse) {
            // Already removed or changed concurrently
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public int renameSessions(String folderId, String fromRelativeName, String toRelativeName) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria criteria = session.createCriteria(OnlyOfficeSession.class);
            Conjunction conjunction = new Conjunction();
            // Any session type matches, collaborative or not. The count returned is the number of
            // rows found, which is zero when nothing matches, and the commit runs even then.
            conjunction.add(Restrictions.eq("folderID", folderId));
            conjunction.add(Restrictions.eq("relativeName", fromRelativeName));
            criteria.add(conjunction);
            List list = criteria.list();
            list.forEach(
                    obj -> {
                        OnlyOfficeSession officeSession = (OnlyOfficeSession) obj;
                        officeSession.setRelativeName(toRelativeName);
                        store(officeSession);
                    }
            );
            hibernateManager.commit(session);
            return list.size();
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public void purgeOlderThan(long olderThanMillis, Visitor<OnlyOfficeSession> purgedSessionVisitor) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // The threshold is inclusive: with olderThanMillis 60000 and a current time of 1000000
            // ms, every session touched at or before 940000 ms is selected.
            Date purgeBeforeDate = new Date(System.currentTimeMillis() - olderThanMillis);
            List sessions = session.createQuery("FROM OnlyOfficeSession s WHERE touchDate <= :threshold")
                    .setTimestamp("threshold", purgeBeforeDate)
                    .list();
            sessions.forEach(
                    obj -> {
                        OnlyOfficeSession officeSession = (OnlyOfficeSession) obj;
                        // The visitor, which may be null, sees each stale session before its
                        // deletion is attempted, including sessions that the recheck below then
                        // skips.
                        if (purgedSessionVisitor != null) {
                            purgedSessionVisitor.visit(officeSession);
                        }
                        // The lookup by id rechecks that the row still exists before deleting it,
                        // since another call may have removed it after the query ran.
                        if (findByID(officeSession.getId()) != null) {
                            try {
                                delete(officeSession);
                            } catch (StaleStateException sse) {
                                // Already removed or changed concurrently
                            }
                        }
                    }
            );
            hibernateManager.commit(session);
        } catch (StaleStateException sse) {
            // Already removed or changed concurrently
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<OnlyOfficeSession> findAll() {
        Session session = hibernateManager.getTransactionalSession();
        try {
            // Returns every session of every type, and the list is handed back after the commit.
            List list = session.createQuery("FROM OnlyOfficeSession s").list();
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }
}
