/*
 * Configures Jetty's default in-memory session cache. Sessions are written to the backing store
 * when created and before each response commits, and sessions that fail to load are dropped, so
 * servers sharing the store see the same session state.
 */
package de.prinonor.powerfolder.server.web.core;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Session cache of the web interface when sessions are stored in the database (shared by the
 * servers of a cluster). Sessions stay in memory and are written through to the database, so
 * another server that receives the next request of the same browser finds them there.
 */
public class HandlerSessionCache extends DefaultSessionCache {

    /**
     * @param handler
     *            the session handler of the web context
     */
    public HandlerSessionCache(SessionHandler handler) {
        // The handler goes to Jetty's cache unchanged; the settings below apply to this cache
        // only.
        super(handler);
        // A new session is written at once, before its cookie reaches the browser.
        setSaveOnCreate(true);
        // Changes are written before the response is committed, so a redirect to another
        // server of the cluster already sees them.
        setFlushOnResponseCommit(true);
        // A stored session that cannot be read back (e.g. classes changed after an update) is
        // removed instead of failing every later request with its id.
        setRemoveUnloadableSessions(true);
    }
}
