/*
 * Creates a trial organization for an existing account. The organization copies the account's
 * storage size and validity end, is stored, and the account is then linked to it as member and
 * organization admin.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

/**
 * Server service for organizations.
 */
public class ServerOrganizationService extends AbstractServerService
    implements OrganizationService
{

    public ServerOrganizationService(Controller controller) {
        super(controller);
    }

    /**
     * Stores a new organization with the name, the storage and validity of the account, and the
     * stored account as its member and organization admin.
     */
    @Override
    public void createTrial(String organizationName, Account account) {
        Reject.ifBlank(organizationName, "Organization name");
        Reject.ifNull(account, "Account");
        // The stored account is used, so changes are made to its persisted state, not to the
        // caller's copy.
        Account stored = getDAOProvider().getAccountDAO().findByOID(account.getOID());
        Reject.ifNull(stored, "Account not found");
        // Each trial gets a fresh generated id, so calling twice creates two organizations.
        Organization organization = new Organization(IdGenerator.makeId());
        // Reject.ifBlank has already refused a blank name, so trimming cannot leave it blank.
        organization.setName(organizationName.trim());
        // The trial holds the account's storage for the account's time.
        organization.getOSSubscription().setStorageSize(
            stored.getOSSubscription().getStorageSize());
        organization.getOSSubscription().setValidTill(stored.getOSSubscription().getValidTill());
        // Stored before the account refers to its OID, so the link never points at an unsaved
        // organization.
        getDAOProvider().getOrganizationDAO().store(organization);
        stored.setOrganizationOID(organization.getOID());
        // Grants organization admin rights on the new organization to the account.
        stored.grant(new OrganizationAdminPermission(organization.getOID()));
        getDAOProvider().getAccountDAO().store(stored);
        logInfo(stored.getUsername() + ": Created trial organization " + organization.getName()
            + " (" + organization.getOID() + ")");
    }
}
