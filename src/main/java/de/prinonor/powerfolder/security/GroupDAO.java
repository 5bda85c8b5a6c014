/*
 * Declares the queries the rest of the code uses to load, store, count and bulk-delete groups.
 * Lookups run by organization, LDAP DN, name, folder permission, parent group and group admin
 * account, and the count methods mirror the find methods for the same criteria.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Store of {@link Group}s. Implemented by server.accounts.GroupHibernateDAO.
 */
public interface GroupDAO extends GenericDAO<Group> {

    /**
     * Deletes all groups whose OID starts with the prefix, with their references.
     *
     * @return the number of groups deleted
     */
    int deleteByOidPrefix(String oidPrefix);

    /**
     * Stores the groups in one transaction.
     */
    void store(Group... groups);

    Collection<Group> findByOrgID(String orgID);

    Group findByLdapDN(String ldapDN);

    List<Group> findByLdapDNSuffix(String ldapSubDN);

    List<Group> getLdapGroups(String suffix);

    Collection<Group> findByName(String groupName);

    List<Group> getGroups();

    /**
     * Takes the same filter model as countGroups, so one filter can drive both a result page and
     * its total.
     */
    List<Group> getGroups(GroupFilterModel filter);

    Collection<Group> findWithFolderPermission(Collection<FolderInfo> folders);

    Collection<Group> findWithFolderPermission(FolderInfo folder);

    Collection<Group> findChildrenOf(Group parent);

    Collection<Group> findChildrenOf(Group parent, int limit);

    int countChildrenOf(Group parent);

    int countWithFolderPermission(FolderInfo folder);

    /**
     * Counts for many folders in one call, keyed by folder.
     */
    Map<FolderInfo, Integer> countWithFolderPermission(Collection<FolderInfo> folders);

    Collection<Group> findWithGroupAdmin(String accountOID);

    int countGroupsWithOrganization(Organization org);

    int countWithLdapDN();

    int countGroups(GroupFilterModel filter);
}
