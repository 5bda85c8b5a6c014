/*
 * Exercises the database-backed store of editor sessions through its DAO, with two helpers that
 * read and write the touch date by native SQL so the test can age a session without waiting. The
 * test walks one lifecycle in a fixed order: create and share, touch, rename, delete, then purge.
 * Each step relies on the rows the earlier steps left behind. Every helper opens a transactional
 * session and commits it, so the store sees the changed date on its next read.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.HibernateManager;
import de.prinonor.powerfolder.test.TestServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/**
 * P13: the store of the editor sessions, on the database the program's start opened.
 */
class OnlyOfficeSessionStoreJobsTest {

    /**
     * The store and the Hibernate manager both come from the DAO provider of the shared test
     * server's controller, so the test writes to the same database the server uses.
     */
    private final DAOProvider dao = DAOProvider.getInstance(TestServer.get().controller());
    private final OnlyOfficeSessionDao sessions = dao.getOnlyOfficeSessionDAO();
    private final HibernateManager hm = dao.getHibernateManager();

    /** P13: co-editors share a session; touched, renamed, deleted, purged when old. */
    @Test
    void editorSessions() {
        FolderInfo folder = FolderInfoFactory.newTopFolder("p13-folder");
        Account alice = new Account();
        alice.setUsername("p13-alice@example.com");
        Account bob = new Account();
        bob.setUsername("p13-bob@example.com");

        // A second collaborative-edit request for the same file returns the existing session
        // rather than a new one, and that session keeps the first creator's account; a view
        // request from the second account gets its own session.
        OnlyOfficeSession edit = sessions.createSession(OnlyOfficeSession.Type.COLLABORATIVE_EDIT,
            alice, FileInfoFactory.lookupInstance(folder, "plan.docx"));
        OnlyOfficeSession shared = sessions.createSession(OnlyOfficeSession.Type.COLLABORATIVE_EDIT,
            bob, FileInfoFactory.lookupInstance(folder, "plan.docx"));
        assertEquals(edit.getId(), shared.getId());
        assertEquals(alice.getOID(), shared.getAccountOID());
        OnlyOfficeSession view = sessions.createSession(OnlyOfficeSession.Type.USER_VIEW, bob,
            FileInfoFactory.lookupInstance(folder, "plan.docx"));
        assertNotEquals(edit.getId(), view.getId());

        // The date is first pushed far into the past, so the check after touching proves that
        // touchSession rewrote it to about now, within one minute.
        setTouchDate(edit.getId(), new Date(1_000_000L));
        sessions.touchSession(edit.getId());
        assertTrue(touchDate(edit.getId()).getTime() > System.currentTimeMillis() - 60_000L);

        // Two rows match the old name, the shared edit session and the view session; the second
        // edit request added no row.
        assertEquals(2, sessions.renameSessions(folder.getId(), "plan.docx", "plan-v2.docx"));
        assertEquals("plan-v2.docx", sessions.findByID(view.getId()).getRelativeName());

        sessions.deleteSession(view.getId());
        assertNull(sessions.findByID(view.getId()));
        // Deleting an id that no longer exists must pass without an exception.
        sessions.deleteSession(view.getId());

        // Only sessions untouched for longer than the age are purged; the visitor sees them.
        OnlyOfficeSession old = sessions.createSession(OnlyOfficeSession.Type.USER_VIEW, alice,
            FileInfoFactory.lookupInstance(folder, "old.xlsx"));
        // The date is set two hours back against a one-hour limit, so this session is purged while
        // the edit session touched above stays.
        setTouchDate(old.getId(), new Date(System.currentTimeMillis() - 2 * 3600_000L));
        List<String> purged = new ArrayList<>();
        sessions.purgeOlderThan(3600_000L, s -> purged.add(s.getId()));
        assertEquals(List.of(old.getId()), purged);
        assertNull(sessions.findByID(old.getId()));
        assertEquals(edit.getId(), sessions.findByID(edit.getId()).getId());
        sessions.deleteSession(edit.getId());
    }

    private void setTouchDate(String id, Date date) {
        // The native query takes zero-based positional parameters here: index 0 is the date and
        // index 1 the id.
        Session s = hm.getTransactionalSession();
        s.createSQLQuery("UPDATE OnlyOfficeSession SET touchDate = ? WHERE id = ?")
            .setTimestamp(0, date).setString(1, id).executeUpdate();
        hm.commit(s);
    }

    private Date touchDate(String id) {
        Session s = hm.getTransactionalSession();
        Object value = s.createSQLQuery("SELECT touchDate FROM OnlyOfficeSession WHERE id = ?")
            .setString(0, id).uniqueResult();
        hm.commit(s);
        // The column comes back as a Timestamp, which is a Date, so no conversion is needed; a
        // missing row gives null.
        return (Timestamp) value;
    }
}
