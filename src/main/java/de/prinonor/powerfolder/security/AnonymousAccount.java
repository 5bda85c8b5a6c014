/*
 * Models an account without a stored user, used for anonymous access and internal server work; it
 * always reports itself invalid.
 */
package de.prinonor.powerfolder.security;

/**
 * An account that stands for no stored user: anonymous web access (e.g. through a file link) or
 * internal work of the server. It is never valid and never stored.
 */
public class AnonymousAccount extends Account {

    private static final long serialVersionUID = 100L;

    public AnonymousAccount() {
        super();
    }

    /**
     * @return false: an anonymous account is no real account.
     */
    @Override
    public boolean isValid() {
        // This always returns false, whatever the inherited state, so checks that require a valid
        // account reject it.
        return false;
    }
}
