/*
 * Unchecked exception for an organization at its user limit; the limit and the organization's name
 * go into the message, and a null organization prints as "null".
 */
package de.prinonor.powerfolder.server.cluster.exceptions;

import de.prinonor.powerfolder.security.Organization;

/**
 * An account is refused as member of an organization: the organization has
 * its maximum number of users.
 */
public class MaxUsersException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MaxUsersException(int maxUsers, Organization organization) {
        super("Organization " + (organization != null ? organization.getName() : null)
            + " already has its maximum of " + maxUsers + " users");
    }
}
