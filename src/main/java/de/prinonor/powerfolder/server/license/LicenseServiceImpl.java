/*
 * Stands in for a licence service client. The constructor keeps only the username and wipes the
 * password array, and checkConnection always logs a warning naming the user and reports failure.
 */
package de.prinonor.powerfolder.server.license;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Client of the vendor's licence service. There is no licence service for this server: the
 * client refuses every request, so no licence is obtained through it and the server keeps the
 * limits of its own licence check.
 */
public class LicenseServiceImpl {

    private static final Logger LOG = Logger.getLogger(LicenseServiceImpl.class.getName());

    private final String username;

    /**
     * @param username
     *            the account at the licence service
     * @param password
     *            its password; cleared here, since it is never sent
     */
    public LicenseServiceImpl(String username, char[] password) {
        this.username = username;
        if (password != null) {
            // Overwrites the caller's array in place, so the password no longer sits in that array
            // once the constructor returns.
            Arrays.fill(password, '\0');
        }
    }

    /**
     * @return false: the licence service refuses the connection.
     */
    public boolean checkConnection() {
        LOG.warning("Licence service refused the connection for " + username
            + ": no licence service is available for this server");
        return false;
    }
}
