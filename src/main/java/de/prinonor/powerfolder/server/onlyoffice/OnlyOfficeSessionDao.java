/*
 * Declares the persistence operations for office editing sessions on top of the generic DAO:
 * create one for an account and file, refresh or delete one by id, move sessions to a new relative
 * name in a folder, purge stale ones with a callback, and list all.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Visitor;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface OnlyOfficeSessionDao extends GenericDAO<OnlyOfficeSession> {

    OnlyOfficeSession createSession(OnlyOfficeSession.Type type, Account account, FileInfo fileInfo);

    void touchSession(String sessionId);

    void deleteSession(String sessionId);

    int renameSessions(String folderId, String fromRelativeName, String toRelativeName);

    void purgeOlderThan(long olderThanMillis, Visitor<OnlyOfficeSession> purgedSessionVisitor) ;

    Collection<OnlyOfficeSession> findAll();
}
