/*
 * Stores OAuth client credentials keyed by their client id, which getIdOfClass hands to the
 * generic Hibernate base; exists is a lookup by that id that returns false for a blank id.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Hibernate implementation of {@link OAuthClientDAO}.
 */
public class HibernateOAuthClientDAO extends AbstractHibernateDAO<OAuthCredentials>
    implements OAuthClientDAO
{

    public HibernateOAuthClientDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(OAuthCredentials o) {
        return o.getClientId();
    }

    @Override
    public boolean exists(String clientId) {
        // A blank id returns false before any lookup, so findByID never receives it.
        return StringUtils.isNotBlank(clientId) && findByID(clientId) != null;
    }
}
