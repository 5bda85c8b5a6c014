/*
 * Unchecked exception for an account whose storage would exceed what its organization has left; a
 * null organization is allowed and prints as "null".
 */
package de.prinonor.powerfolder.server.cluster.exceptions;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Organization;

/**
 * An account is refused as member of an organization: its storage does not
 * fit into the storage the organization has left.
 */
public class StorageLimitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageLimitException(Organization organization, AccountInfo account) {
        super("Storage of " + account + " exceeds the storage left to organization "
            + (organization != null ? organization.getName() : null));
    }
}
