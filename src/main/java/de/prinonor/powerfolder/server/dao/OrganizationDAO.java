package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

/**
 * The stored organizations.
 */
public interface OrganizationDAO extends GenericDAO<Organization> {

    /**
     * @return the organization of that name, null if none.
     */
    Organization findByName(String name);

    /**
     * @return the organization imported from that LDAP entry, null if none.
     */
    Organization findByLdapDN(String ldapDN);

    /**
     * @return the organizations that match the filter, ordered by name.
     */
    List<Organization> findByFilter(OrganizationFilterModel filter);

    /**
     * @param except
     *            an account not to count, null to count all.
     * @return the storage the subscriptions of the organization's member
     *         accounts take, in bytes.
     */
    long calculateUsedStorage(Organization organization, Account except);

    /**
     * @return the number of accounts in the organization of that OID (null:
     *         of the accounts in no organization).
     */
    long countMembers(String organizationOID);

    /**
     * @return true if an organization lists the domain of the username (an
     *         email address).
     */
    boolean matchesDomain(String username);
}
