/*
 * Unchecked exception whose message names the account's username and folder limit; the account
 * must not be null, since the constructor reads both.
 */
package de.prinonor.powerfolder.server.cluster.exception;

import de.prinonor.powerfolder.security.Account;

/**
 * A folder is refused: the account has its maximum number of folders.
 */
public class MaxFoldersExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MaxFoldersExceededException(Account account) {
        super(account.getUsername() + " already has its maximum of " + account.getMaxFolders()
            + " folders");
    }
}
