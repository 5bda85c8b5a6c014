package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * The four member roles of a site. Each role is backed by one role group per
 * site, whose OID is built by {@link #groupOidFor(String)}.
 * <p>
 * Declaration order goes from the lowest to the highest privileges.
 *
 */
public enum SiteRole {

    /**
     * Read-only access.
     */
    CONSUMER("SiteConsumer", "Verbraucher", AccessMode.READ),

    /**
     * Read and write access.
     */
    CONTRIBUTOR("SiteContributor", "Beitragender", AccessMode.READ_WRITE),

    /**
     * Read and write access.
     */
    COLLABORATOR("SiteCollaborator", "Mitarbeiter", AccessMode.READ_WRITE),

    /**
     * Administrator permissions.
     */
    MANAGER("SiteManager", "Manager", AccessMode.ADMIN);

    /**
     * Prefix of the group OID of a role group.
     */
    public static final String ROLE_PREFIX = "M_ROLE_";

    /**
     * Separator between the site identifier and the role name in a role group
     * OID.
     */
    private static final String SEPARATOR = "_";

    /**
     * Role name, used as the suffix of the role group OID.
     */
    private final String roleName;

    /**
     * German display label of the role.
     */
    private final String label;

    /**
     * Access mode of a <b>not</b> readonly site.
     */
    private final AccessMode accessMode;

    SiteRole(String roleName, String label, AccessMode accessMode) {
        this.roleName = roleName;
        this.label = label;
        this.accessMode = accessMode;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getLabel() {
        return label;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    /**
     * @param readonly
     *            true if the whole site is readonly
     * @return READ for every role except the Manager on a readonly site,
     *         otherwise the access mode of this role
     */
    public AccessMode accessModeFor(boolean readonly) {
        // On a readonly site every role except MANAGER gets READ. MANAGER keeps ADMIN either way.
        return readonly && !isManager() ? AccessMode.READ : accessMode;
    }

    public boolean isManager() {
        return this == MANAGER;
    }

    /**
     * Only the Manager role group of the site keeps an ADMIN permission; an
     * ADMIN permission of any other group is reduced to READ_WRITE. Other
     * modes are returned unchanged.
     *
     * @param mode
     *            persisted access mode.
     * @param groupOid
     *            OID of the Group holding the permission.
     * @param siteId
     *            Identifier of the site.
     * @return the effective access mode.
     */
    public static AccessMode effectiveMode(AccessMode mode, String groupOid,
            String siteId) {
        if (mode != AccessMode.ADMIN) {
            return mode;
        }
        // Example for site "s1": ADMIN held by "M_ROLE_s1_SiteManager" stays ADMIN. ADMIN held by
        // "M_ROLE_s1_SiteCollaborator", or by a null OID, becomes READ_WRITE.
        return MANAGER.groupOidFor(siteId).equals(groupOid)
                ? AccessMode.ADMIN
                : AccessMode.READ_WRITE;
    }

    /**
     * Group OID calculated from the role and the site identifier.
     * <p>
     * <code>M_ROLE_$siteId_$roleName</code>
     *
     * @param siteId
     *            the site identifier.
     * @return OID.
     */
    public String groupOidFor(String siteId) {
        // Example: site "s1" with COLLABORATOR gives "M_ROLE_s1_SiteCollaborator".
        return ROLE_PREFIX + siteId + SEPARATOR + roleName;
    }

    /**
     * Inverse mapping from roleName to SiteRole (exact, after trimming).
     *
     * @param roleName
     *            corresponding roleName, e.g. "SiteManager".
     * @return matching SiteRole, null if there is none.
     */
    public static SiteRole fromRoleName(String roleName) {
        if (StringUtils.isBlank(roleName)) {
            return null;
        }
        // Matching is case-sensitive after trimming: " SiteManager " gives MANAGER, while
        // "sitemanager" gives null.
        roleName = roleName.trim();
        for (SiteRole role : values()) {
            if (role.roleName.equals(roleName)) {
                return role;
            }
        }
        return null;
    }

}
