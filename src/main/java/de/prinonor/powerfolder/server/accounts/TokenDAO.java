package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * Stores the tokens: access tokens for token login, one-time registration, password reset,
 * merge and close-account tokens. {@link #findByID(String)} looks a token up by its id.
 */
public interface TokenDAO extends GenericDAO<Token> {

    /**
     * @return the tokens issued to the account.
     */
    Collection<Token> findByAccount(String accountOID);

    /**
     * @return the tokens whose id starts with the prefix, e.g. "password_reset:" + account OID.
     */
    Collection<Token> findByPrefix(String idPrefix);

    /**
     * Deletes every token issued to the account.
     *
     * @return the number of deleted tokens.
     */
    int deleteByAccountOID(String accountOID);

    /**
     * Deletes the tokens issued for that service of the federation (its link to this server).
     *
     * @return the number of deleted tokens.
     */
    int deleteByService(ServerInfo service);
}
