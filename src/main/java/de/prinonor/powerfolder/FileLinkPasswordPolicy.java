package de.prinonor.powerfolder;

/**
 * Whether file links must be protected by a password. Stored by name in
 * {@link ConfigurationServerEntry#FILE_LINK_PASSWORD_POLICY}.
 */
public enum FileLinkPasswordPolicy {
    /** A password may be set on a link, but need not be. */
    OPTIONAL,
    /** Every link must have a password. */
    REQUIRED
}
