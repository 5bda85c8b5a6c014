/*
 * Unchecked exception naming the refused account and its organization; a null organization is
 * allowed and shows as "null" in the message.
 */
package de.prinonor.powerfolder.server.cluster.exceptions;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Organization;

/**
 * An account is refused as member of an organization: its username is not in
 * the domains the organization is restricted to.
 */
public class DomainRestrictedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The account goes into the message through its toString.
     */
    public DomainRestrictedException(Organization organization, AccountInfo account) {
        super(account + " is not in the domains of organization "
            + (organization != null ? organization.getName() : null));
    }
}
