/*
 * Keeps the SMB user name for each thread in a ThreadLocal, set and cleared through
 * SmbAuthenticator, so log output can name the user a request belongs to.
 */
package de.prinonor.powerfolder.server.share;

/**
 * The SMB user whose request the current thread serves, for logs. Set by the
 * {@link SmbAuthenticator} when the file server switches to a session.
 */
public final class SmbContext {

    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    private SmbContext() {
    }

    /** @return the user name of the SMB session the thread serves, null if none. */
    public static String getCurrentUser() {
        return CURRENT_USER.get();
    }

    /**
     * Package-private, so only the share package can change the current user.
     */
    static void setCurrentUser(String userName) {
        // Null removes the entry instead of storing null, so a reused thread keeps no stale name.
        if (userName == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userName);
        }
    }
}
