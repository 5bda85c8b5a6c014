/*
 * Translates Alfresco ACL entries with string rules alone and no lookups; null means no mapping.
 * toAccessMode tries site role names before a fixed repository table. toSubject filters out pseudo
 * authorities, then tests site role groups before plain groups and users.
 */
package de.prinonor.powerfolder.server.migration.access;

import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.server.migration.SiteRole;

import java.util.Locale;

/**
 * Maps the entries of Alfresco ACLs onto this server: a permission (role) name onto an
 * {@link AccessMode}, an authority onto the OID of the migrated group or account.
 */
public class AccessRegistry {

    private static final String GROUP_PREFIX = "GROUP_";
    private static final String SITE_GROUP_PREFIX = "GROUP_site_";
    private static final String OID_PREFIX = "M_";

    /** What a subject of a grant is on this server. */
    public enum AccessSubjectType {
        GROUP, ACCOUNT
    }

    /** The holder of a grant, by the OID it has on this server. */
    public static final class AccessSubject {
        private final String id;
        private final AccessSubjectType type;

        AccessSubject(String id, AccessSubjectType type) {
            this.id = id;
            this.type = type;
        }

        /** @return the OID of the migrated group or account */
        public String getId() {
            return id;
        }

        public AccessSubjectType getType() {
            return type;
        }
    }

    /**
     * @param role
     *            an Alfresco permission or role name: a site role (SiteConsumer, ...) or a
     *            repository role (Consumer, Contributor, Collaborator, Editor, Coordinator, ...)
     * @return the mode it maps to, null if unknown
     */
    public AccessMode toAccessMode(String role) {
        // Null or blank input maps to no mode, as do names matched by neither the site roles nor
        // the table below.
        if (role == null || role.isBlank()) {
            return null;
        }
        SiteRole siteRole = SiteRole.fromRoleName(role);
        if (siteRole != null) {
            return siteRole.accessModeFor(false);
        }
        // Trimmed and lower-cased first, so " Editor " gives READ_WRITE and "FullControl" gives
        // ADMIN.
        switch (role.trim().toLowerCase(Locale.ROOT)) {
            case "consumer":
            case "read":
                return AccessMode.READ;
            case "contributor":
            case "collaborator":
            case "editor":
            case "write":
                return AccessMode.READ_WRITE;
            case "coordinator":
            case "all":
            case "fullcontrol":
                return AccessMode.ADMIN;
            default:
                return null;
        }
    }

    /**
     * @param authority
     *            an Alfresco authority id: a user, a group (GROUP_...) or a site role group
     *            (GROUP_site_&lt;site&gt;_&lt;Role&gt;)
     * @return the migrated holder: M_ROLE_&lt;site&gt;_&lt;Role&gt; for a site role group,
     *         M_&lt;authority&gt; for another group or a user; null for pseudo authorities
     *         (ROLE_..., GROUP_EVERYONE) and blanks.
     */
    public AccessSubject toSubject(String authority) {
        if (authority == null || authority.isBlank()) {
            return null;
        }
        // Trimmed first, so " user1 " and "user1" map to the same M_user1.
        String a = authority.trim();
        if (a.startsWith("ROLE_") || a.equals("GROUP_EVERYONE")) {
            return null;
        }
        if (a.startsWith(SITE_GROUP_PREFIX)) {
            String rest = a.substring(SITE_GROUP_PREFIX.length());
            for (SiteRole role : SiteRole.values()) {
                String suffix = "_" + role.getRoleName();
                // Example, for a role named SiteConsumer: GROUP_site_mkt_SiteConsumer leaves rest
                // mkt_SiteConsumer and site mkt. The length check rejects an empty site, so
                // GROUP_site__SiteConsumer falls through to a plain group. Roles are tried in
                // declaration order, and the first matching suffix wins.
                if (rest.endsWith(suffix) && rest.length() > suffix.length()) {
                    String site = rest.substring(0, rest.length() - suffix.length());
                    return new AccessSubject(role.groupOidFor(site), AccessSubjectType.GROUP);
                }
            }
        }
        // Other groups, including site groups whose suffix matches no role, keep their GROUP_
        // prefix: GROUP_sales becomes M_GROUP_sales.
        if (a.startsWith(GROUP_PREFIX)) {
            return new AccessSubject(OID_PREFIX + a, AccessSubjectType.GROUP);
        }
        // Every remaining authority is treated as an account: user1 becomes M_user1.
        return new AccessSubject(OID_PREFIX + a, AccessSubjectType.ACCOUNT);
    }
}
