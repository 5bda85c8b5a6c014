package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.security.Account;

/**
 * Remote service for organizations.
 */
public interface OrganizationService {

    /**
     * Creates a trial organization with the given name and makes the account
     * its administrator.
     */
    void createTrial(String organizationName, Account account);
}
