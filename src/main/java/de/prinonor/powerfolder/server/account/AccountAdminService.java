package de.prinonor.powerfolder.server.account;

/**
 * Remote service interface for the administration of accounts. Listed among the services that
 * need no {@code <method>Allowed} authorization companion.
 */
public interface AccountAdminService {
}
