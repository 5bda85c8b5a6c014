/*
 * Unchecked base exception for licence limits that carries only a message; subclasses such as
 * MaxAccountsException add their details.
 */
package de.prinonor.powerfolder.server.cluster.license;

/**
 * A limit of the server's licence would be exceeded, e.g. the number of
 * accounts.
 */
public class LicenseLimitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseLimitException(String message) {
        super(message);
    }
}
