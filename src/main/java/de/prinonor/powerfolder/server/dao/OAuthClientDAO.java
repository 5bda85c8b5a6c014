package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Store of the registered OAuth clients.
 */
public interface OAuthClientDAO extends GenericDAO<OAuthCredentials> {

    /**
     * @return true if a client with that id is registered
     */
    boolean exists(String clientId);
}
