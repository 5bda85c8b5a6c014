/*
 * Persists a group of accounts with its own permissions and a set of parent groups, whose
 * permissions its members inherit transitively. Permissions are kept as id strings and converted
 * through PermissionIds on every read or check. Parent links form a graph. addParent refuses links
 * that would make a cycle, and getAncestors does a breadth-first walk guarded by a seen set, so
 * lookups end even if a cycle slips in. After the session closes, call convertCollections before
 * using or serializing the group.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A group of accounts. Members of a group hold its permissions and those of all its parent groups
 * (transitively). Persistent as table AGroup; permissions in AGroup_permissions(AGroup_oid,
 * element) by id, parent links in AGroup_Parents(child_oid, parent_oid).
 */
@Entity
@Table(name = "AGroup")
public class Group implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * The identity of the group. equals and hashCode use only this value.
     */
    @Id
    @Column(length = 255)
    private String oid;

    @Column(length = 512)
    private String name;

    @Column(length = 100000)
    private String notes;

    @Column(length = 1024)
    private String ldapDN;

    /**
     * Null or blank means the group belongs to no organization. Both cases are treated alike
     * below.
     */
    @Column(length = 255)
    private String organizationOID;

    /**
     * Holds permission id strings, not Permission objects. It is loaded eagerly, because
     * hasPermission reads ancestors' sets directly.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "AGroup_permissions", joinColumns = @JoinColumn(name = "AGroup_oid"))
    @Column(name = "element", length = 1024)
    private Set<String> permissions = new HashSet<>();

    /**
     * Loaded eagerly, because the ancestor walk follows parents of parents outside any
     * lazy-loading context.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "AGroup_Parents", joinColumns = @JoinColumn(name = "child_oid"),
        inverseJoinColumns = @JoinColumn(name = "parent_oid"))
    private Set<Group> parents = new HashSet<>();

    protected Group() {
        // For Hibernate
    }

    /**
     * A new group with a fresh OID.
     */
    public Group(String name) {
        this(IdGenerator.makeId(), name);
    }

    public Group(String oid, String name) {
        // A blank OID is rejected because equality and the ancestor walk depend on it.
        Reject.ifBlank(oid, "Group OID is blank");
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void addNotesWithDate(String text) {
        notes = Notes.append(notes, text);
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    public GroupInfo createInfo() {
        return new GroupInfo(oid, name);
    }

    // Organization ***********************************************************

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isMemberOfOrganization() {
        // Whitespace-only OIDs count as no organization.
        return organizationOID != null && !organizationOID.trim().isEmpty();
    }

    /**
     * @return true if both belong to the same organization, or both to none.
     */
    public boolean isInSameOrganization(Group other) {
        // Uses blankToNull, so null, "" and "  " all compare as the same "no organization". A null
        // other group is never in the same organization.
        return other != null && Objects.equals(blankToNull(organizationOID),
            blankToNull(other.organizationOID));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    // Parents ****************************************************************

    /**
     * @return the direct parent groups.
     */
    public Collection<Group> getParents() {
        // Returns the backing set itself. Adding to it directly bypasses the cycle check in
        // addParent.
        return parents;
    }

    public void addParent(Group parent) {
        Reject.ifNull(parent, "Parent is null");
        // Asks the parent whether this group is the parent itself or one of the parent's
        // ancestors. For example, if C already has P as a parent, P.addParent(C) throws.
        if (parent.wouldCreateCycle(this)) {
            throw new IllegalArgumentException("Making " + this + " a child of "
                + parent + " would create a cycle");
        }
        parents.add(parent);
    }

    public boolean removeParent(Group parent) {
        // Returns whether a parent was linked. No cycle check is needed, since removing a link
        // cannot create one.
        return parents.remove(parent);
    }

    /**
     * @return true if making the candidate a child of this group would create a cycle: the
     *         candidate is this group or one of its (transitive) parents.
     */
    public boolean wouldCreateCycle(Group candidate) {
        if (candidate == null) {
            return false;
        }
        if (equals(candidate)) {
            return true;
        }
        for (Group ancestor : getAncestors()) {
            if (ancestor.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return all parent groups, transitively, without this group. Cycles are tolerated.
     */
    private List<Group> getAncestors() {
        // This is a breadth-first walk. Each group is visited once by OID, and this group's own
        // OID is seeded into the seen set, so a path back to it is neither listed nor followed.
        List<Group> ancestors = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(oid);
        Deque<Group> todo = new ArrayDeque<>(parents);
        while (!todo.isEmpty()) {
            Group g = todo.poll();
            // Skips null entries and groups already seen. This makes cycles and diamond-shaped
            // parent graphs end without duplicates.
            if (g == null || !seen.add(g.getOID())) {
                continue;
            }
            ancestors.add(g);
            todo.addAll(g.getParents());
        }
        return ancestors;
    }

    // Permissions ************************************************************

    /**
     * @return the permissions granted to this group directly (not those of its parents).
     */
    public Collection<Permission> getPermissions() {
        // Builds new Permission objects from the stored ids on every call.
        return PermissionIds.toPermissions(permissions);
    }

    /**
     * Grants the permissions. A folder permission replaces the group's other permission on the
     * same folder.
     */
    public void grant(Permission... toGrant) {
        // A null array is ignored. Otherwise each permission is passed to PermissionIds, which
        // applies the same-folder replacement.
        if (toGrant == null) {
            return;
        }
        for (Permission p : toGrant) {
            PermissionIds.grant(permissions, p);
        }
    }

    public void revoke(Permission... toRevoke) {
        if (toRevoke == null) {
            return;
        }
        for (Permission p : toRevoke) {
            PermissionIds.revoke(permissions, p);
        }
    }

    /**
     * Revokes every permission of this group on the folder.
     */
    public void revokeAllFolderPermissions(FolderInfo folder) {
        // Passing null as the third argument removes every stored permission on the folder.
        PermissionIds.revokeFolder(permissions, folder, null);
    }

    /**
     * @return true if this group or one of its parents holds or implies the permission.
     */
    public boolean hasPermission(Permission permission) {
        if (permission == null) {
            return false;
        }
        // The group's own ids are checked first. Ancestors are walked only if these fail, reading
        // their raw id sets.
        if (PermissionIds.implies(permissions, permission)) {
            return true;
        }
        for (Group ancestor : getAncestors()) {
            if (PermissionIds.implies(ancestor.permissions, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the folder permission granted to this group itself, null if none.
     */
    public FolderPermission getDirectPermissionFor(FolderInfo folder) {
        return PermissionIds.folderPermission(permissions, folder);
    }

    /**
     * @return the strongest folder permission on the folder held by this group or one of its
     *         parents, null if none.
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        // The direct permission is the starting candidate. An ancestor replaces it only with a
        // strictly higher AccessMode ordinal, so on a tie the direct permission wins. For example,
        // direct READ and an ancestor's ADMIN give ADMIN.
        FolderPermission best = getDirectPermissionFor(folder);
        for (Group ancestor : getAncestors()) {
            FolderPermission fp = ancestor.getDirectPermissionFor(folder);
            if (fp != null && (best == null
                || fp.getMode().ordinal() > best.getMode().ordinal()))
            {
                best = fp;
            }
        }
        return best;
    }

    /**
     * @return the folders this group holds a permission on directly.
     */
    public Collection<FolderInfo> getFolders() {
        return PermissionIds.folders(permissions);
    }

    /**
     * @return the folders this group or one of its parents holds a permission on.
     */
    public Collection<FolderInfo> getAllFolders() {
        // The list keeps order: the group's own folders first, then each ancestor's new ones in
        // walk order. contains makes deduplication linear per folder.
        List<FolderInfo> folders = new ArrayList<>(getFolders());
        for (Group ancestor : getAncestors()) {
            for (FolderInfo folder : ancestor.getFolders()) {
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    /**
     * @return the organization admin permissions granted to this group directly.
     */
    public Collection<OrganizationAdminPermission> getOrgAdminPermissions() {
        // Only direct grants are collected; parents' organization admin permissions are not
        // included.
        List<OrganizationAdminPermission> list = new ArrayList<>();
        for (Permission p : getPermissions()) {
            if (p instanceof OrganizationAdminPermission) {
                list.add((OrganizationAdminPermission) p);
            }
        }
        return list;
    }

    /**
     * Replaces the persistent collections by plain ones, so the group can be used and serialized
     * after its session is closed. Uninitialized collections are left as they are.
     */
    public void convertCollections() {
        // The check avoids touching uninitialized lazy collections, which would fail outside a
        // session.
        if (Hibernate.isInitialized(permissions)) {
            permissions = new HashSet<>(permissions);
        }
        if (Hibernate.isInitialized(parents)) {
            Set<Group> plain = new HashSet<>(parents);
            parents = plain;
            for (Group parent : plain) {
                // Stops at groups already converted, so cycles end.
                if (parent != null && parent.parents != null
                    && parent.parents.getClass() != HashSet.class)
                {
                    parent.convertCollections();
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Group)) {
            return false;
        }
        // Equality uses only the OID, so copies loaded in different sessions are equal. This lets
        // seen sets and contains checks work.
        return Objects.equals(getOID(), ((Group) obj).getOID());
    }

    @Override
    public int hashCode() {
        String o = getOID();
        // Consistent with equals. The 0 branch covers a group built by Hibernate's no-argument
        // constructor before its OID is set.
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Group '" + name + "' (" + oid + ")";
    }
}
