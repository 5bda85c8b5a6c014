package de.prinonor.powerfolder.server.webdav;

import java.security.Principal;

/**
 * One WebDAV request's access to a {@link WebDavStore}, begun with
 * {@link WebDavStore#begin(Principal)}.
 */
public interface WebDavSession {

    /** @return the authenticated user of the request, may be null. */
    Principal getPrincipal();
}
