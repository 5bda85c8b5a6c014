/*
 * Builds search filters for accounts, groups and folder settings from the requesting account and a
 * search term. Each builder adds the name or keyword only when it is non-blank. Organization
 * limits come from the account's permissions: each OrganizationAdminPermission adds its
 * organization OID. The group and folder-settings filters also add the account's own organization
 * for accounts without AdminPermission.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;

public class FilterModelFactory {

    public AccountFilterModel buildAccountFilter(Account account,
        boolean organizationFilter, String querySearchName,
        String organizationFilterOid, int nResults) {
        AccountFilterModel aFilter = new AccountFilterModel();
        if (StringUtils.isNotBlank(querySearchName)) {
            aFilter.setQueryname(querySearchName);
        }
        // Any non-null OID, even a blank one, takes this branch, so the permission-based branch
        // below is reached only when the OID is null.
        if (organizationFilter && organizationFilterOid != null) {
            aFilter.setMemberOfOrganizationOID(organizationFilterOid);

        } else if (organizationFilter
            && StringUtils.isBlank(organizationFilterOid)) {
            Collection<Permission> permissions = account.getPermissions();
            for (Permission permission : permissions) {
                if (permission instanceof OrganizationCreatePermission) {
                    // Holders of OrganizationCreatePermission get the reseller flag and an empty
                    // member OID, alongside any admin OIDs collected in the same loop.
                    aFilter.setReseller(true);
                    aFilter.setMemberOfOrganizationOID("");
                } else if (permission instanceof OrganizationAdminPermission) {
                    aFilter
                        .addAdminOfOrganizationOIDs(((OrganizationAdminPermission) permission)
                            .getOrganizationOID());
                }
            }
        }
        // Without organizationFilter no organization limit is set; only the name and the result
        // cap apply.
        aFilter.setMaxResults(nResults);
        return aFilter;
    }

    public GroupFilterModel buildGroupFilter(Account account,
        String querySearchName) {
        GroupFilterModel groupFilter = GroupFilterModel.all(-1);
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            if (account.isMemberOfOrganization()) {
                groupFilter.setMemberOfOrganizationOID(account
                    .getOrganizationOID());
            }
            Collection<Permission> permissions = account.getPermissions();
            for (Permission permission : permissions) {
                if (permission instanceof OrganizationAdminPermission) {
                    groupFilter
                        .addAdminOfOrganizationOIDs(((OrganizationAdminPermission) permission)
                            .getOrganizationOID());
                }
                // This check runs after each permission. A non-admin permission seen before any
                // OrganizationAdminPermission therefore leaves an empty OID in the list, and an
                // account with no permissions gets no entry at all.
                if (groupFilter.getAdminOfOrganizationOIDs() == null) {
                    groupFilter.addAdminOfOrganizationOIDs("");
                }
            }
        }
        if (StringUtils.isNotBlank(querySearchName)) {
            groupFilter.setQueryname(querySearchName);
        }
        return groupFilter;
    }

    public FolderSettingsFilterModel buildFolderSettingsFilter(Account account,
        String querySearchName, int maxresults) {
        FolderSettingsFilterModel filter;
        if (StringUtils.isNotBlank(querySearchName)) {
            filter = FolderSettingsFilterModel.byKeyword(querySearchName,
                maxresults);
        } else {
            // Without a keyword the filter comes from all(0), and maxresults is not applied.
            filter = FolderSettingsFilterModel.all(0);
        }
        // Limits apply only to accounts that lack AdminPermission and administer some
        // organization; all other accounts keep the unrestricted filter.
        if (!account.hasPermission(AdminPermission.INSTANCE)
            && account.isAdminOfAnyOrganization()) {
            if (account.isMemberOfOrganization()) {
                filter.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            Collection<Permission> permissions = account.getPermissions();
            for (Permission permission : permissions) {
                if (permission instanceof OrganizationAdminPermission) {
                    filter
                        .addAdminOfOrganizationOIDs(((OrganizationAdminPermission) permission)
                            .getOrganizationOID());
                }
                // Empty OIDs are placed per permission here in the same way as in
                // buildGroupFilter.
                if (filter.getAdminOfOrganizationOIDs() == null) {
                    filter.addAdminOfOrganizationOIDs("");
                }
            }
        }
        return filter;
    }

}
