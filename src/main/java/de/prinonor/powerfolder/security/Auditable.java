package de.prinonor.powerfolder.security;

/**
 * An entity that records who created and last modified it, and when. The DAOs stamp it on store.
 */
public interface Auditable {

    /**
     * Stamps creation now by the account (null: the system).
     */
    void setCreatedNowBy(Account account);

    /**
     * Stamps a modification now by the account (null: the system).
     */
    void setModifiedNowBy(Account account);
}
