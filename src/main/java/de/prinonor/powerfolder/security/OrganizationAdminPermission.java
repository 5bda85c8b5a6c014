/*
 * Names the right to administer one organization by its OID and extends Permission.implies with a
 * pluggable rule. Beyond an equal permission, whatever it grants is decided by the shared
 * ORGANIZATION_PERMISSION_HELPER, which other code may set or clear at any time.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Reject;

import java.util.function.BiPredicate;

/**
 * Allows to manage one organization: its accounts and groups, and, where the security settings
 * say so, its folders. Id: {@code <organizationOID>_OP_OrganizationAdminPermission}.
 */
public class OrganizationAdminPermission extends Permission {

    private static final long serialVersionUID = 100L;

    /**
     * Decides whether the held organization admin permission implies a requested permission of
     * another kind (folder, group admin). Installed by the server security manager while its
     * services run; null: only the same organization admin permission is implied.
     */
    public static volatile BiPredicate<OrganizationAdminPermission, Permission> ORGANIZATION_PERMISSION_HELPER;

    private final String organizationOID;

    public OrganizationAdminPermission(Organization organization) {
        this(organization != null ? organization.getOID() : null);
    }

    public OrganizationAdminPermission(String organizationOID) {
        Reject.ifBlank(organizationOID, "Organization OID is blank");
        this.organizationOID = organizationOID;
    }

    public static OrganizationAdminPermission of(String organizationOID) {
        return new OrganizationAdminPermission(organizationOID);
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    @Override
    public String getId() {
        // For OID o1 this gives o1_OP_OrganizationAdminPermission.
        return organizationOID + ORGANIZATION_SEPARATOR
            + OrganizationAdminPermission.class.getSimpleName();
    }

    @Override
    public boolean implies(Permission requested) {
        if (requested == null) {
            return false;
        }
        if (equals(requested)) {
            return true;
        }
        // Another organization's admin permission is refused before the helper runs, so the helper
        // can never widen one organization's admin to another.
        if (requested instanceof OrganizationAdminPermission) {
            return false;
        }
        // Reads the volatile field once, so the null check and the test use the same helper even
        // if it is replaced in between.
        BiPredicate<OrganizationAdminPermission, Permission> helper = ORGANIZATION_PERMISSION_HELPER;
        return helper != null && helper.test(this, requested);
    }
}
