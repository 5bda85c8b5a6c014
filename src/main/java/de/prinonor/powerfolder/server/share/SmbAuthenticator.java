/*
 * Connects JFileServer's SMB logins to the server's accounts. authenticateUser looks the user up
 * by name or e-mail, then checks that the account is valid and that the clear-text password
 * matches. On success it stores the account OID under the session's unique id.
 * authenticateShareConnect and accountFor read that map, so a session reaches the share only after
 * a login. accountFor re-reads the account each time, so disabling an account cuts off sessions
 * that are already logged in.
 */
package de.prinonor.powerfolder.server.share;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.filesys.server.SrvSession;
import org.filesys.server.auth.ClientInfo;
import org.filesys.server.auth.SMBAuthenticator;
import org.filesys.server.core.SharedDevice;
import org.filesys.smb.server.SecurityMode;

/**
 * Logs SMB sessions in with the accounts of the server. The stored password
 * hashes allow no challenge-response check, so the clients send their
 * password in clear text (user level security without encrypted passwords);
 * run the share over a protected network only. The share itself is open to
 * every logged-in account; {@link FolderDisk} checks the folder permissions.
 */
public class SmbAuthenticator extends SMBAuthenticator {

    private final Controller controller;

    /** Unique session id -> OID of the logged-in account. */
    private final Map<String, String> accountOIDs = new ConcurrentHashMap<>();

    public SmbAuthenticator(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
        // Without extended security, the session setup carries the plain password fields that
        // unicodePassword and the ANSI fallback read.
        setSecurityMode(SecurityMode.UserMode);
        setExtendedSecurity(false);
    }

    @Override
    public AuthStatus authenticateUser(ClientInfo client, SrvSession sess,
        PasswordAlgorithm alg)
    {
        // Anonymous sessions and setups without a user name are turned away before any database
        // lookup.
        if (client == null || client.isNullSession() || !client.hasUserName()) {
            return AuthStatus.DISALLOW;
        }
        Account account = DAOProvider.getInstance(controller).getAccountDAO()
            .findByNameOrEmail(client.getUserName());
        if (account == null) {
            return AuthStatus.BAD_USER;
        }
        if (!account.isValid()) {
            return AuthStatus.ACCOUNT_DISABLED;
        }
        String password = unicodePassword(client);
        // The ANSI field is used only when the Unicode field gave nothing usable.
        if (StringUtils.isBlank(password) && client.hasANSIPassword()) {
            password = client.getANSIPasswordAsString();
        }
        // A blank password is rejected before any comparison, so an empty password never matches.
        if (StringUtils.isBlank(password) || !account.passwordMatches(password.toCharArray())) {
            return AuthStatus.BAD_PASSWORD;
        }
        // Replaces any earlier login on the same session id, so logging in again as another user
        // switches the account.
        accountOIDs.put(sess.getUniqueId(), account.getOID());
        return AuthStatus.AUTHENTICATED;
    }

    /**
     * @return the clear-text password as the session setup carries it: UTF-16LE ended by a NUL,
     *         behind an alignment byte where an ANSI password of even length (or none) leaves
     *         the field at an odd offset of the packet.
     */
    private static String unicodePassword(ClientInfo client) {
        byte[] field = client.getPassword();
        if (field == null) {
            return null;
        }
        byte[] ansi = client.getANSIPassword();
        // An ANSI field of 4 bytes, or none, gives start 1, skipping the pad byte; one of 3 bytes
        // gives start 0. Math.min keeps start inside an empty field.
        int start = Math.min(field.length, ansi == null || ansi.length % 2 == 0 ? 1 : 0);
        // The length is rounded down to whole UTF-16 units; an 11-byte field read from start 1
        // decodes 10 bytes, which is five characters, and every NUL, the terminator included, is
        // dropped.
        return new String(field, start, (field.length - start) / 2 * 2,
            StandardCharsets.UTF_16LE).replace("\0", "");
    }

    @Override
    public ShareStatus authenticateShareConnect(ClientInfo client, SharedDevice share,
        String sharePassword, SrvSession sess)
    {
        // There is no per-share check: a session with a stored login gets write access, and one
        // without gets none.
        return sess != null && accountOIDs.containsKey(sess.getUniqueId())
            ? ShareStatus.WRITEABLE : ShareStatus.NO_ACCESS;
    }

    @Override
    public void setCurrentUser(ClientInfo client) {
        // A null client clears the thread's user instead of storing null.
        SmbContext.setCurrentUser(client != null ? client.getUserName() : null);
    }

    /**
     * @return the account logged in on the session, read anew from the
     *         database; null if the session is not logged in.
     */
    public Account accountFor(SrvSession<?> sess) {
        if (sess == null) {
            return null;
        }
        String oid = accountOIDs.get(sess.getUniqueId());
        if (oid == null) {
            return null;
        }
        Account account = DAOProvider.getInstance(controller).getAccountDAO().findByOID(oid);
        // A deleted or no longer valid account also drops the session's entry, so later share
        // connects on that session are refused.
        if (account == null || !account.isValid()) {
            accountOIDs.remove(sess.getUniqueId());
            return null;
        }
        return account;
    }

    @Override
    public void closeAuthenticator() {
        // Forgets every stored login when the file server closes the authenticator.
        accountOIDs.clear();
        super.closeAuthenticator();
    }
}
