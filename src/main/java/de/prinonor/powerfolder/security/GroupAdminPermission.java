/*
 * Names the right to administer one group by its OID alone; equality and storage both run through
 * the id built in getId.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Reject;

/**
 * Allows to manage one group: its members, subgroups and folders. Id:
 * {@code <groupOID>_GP_GroupAdminPermission}.
 */
public class GroupAdminPermission extends Permission {

    private static final long serialVersionUID = 100L;

    private final String groupOID;

    public GroupAdminPermission(Group group) {
        this(group != null ? group.getOID() : null);
    }

    public GroupAdminPermission(String groupOID) {
        Reject.ifBlank(groupOID, "Group OID is blank");
        this.groupOID = groupOID;
    }

    public String getGroupOID() {
        return groupOID;
    }

    @Override
    public String getId() {
        // For OID g1 this gives g1_GP_GroupAdminPermission, which Permission.fromId splits at the
        // last _GP_ to rebuild the permission.
        return groupOID + GROUP_SEPARATOR + GroupAdminPermission.class.getSimpleName();
    }
}
