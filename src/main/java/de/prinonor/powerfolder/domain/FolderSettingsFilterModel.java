/*
 * Holds the search criteria for folder settings as plain fields that a query reads through the
 * getters. The factories build on all(int), which sets the "*" organization marker and the
 * any-organization flag, and then add one criterion each. storedOfOrganization starts from the
 * constructor instead and sets an organization. Because setMemberOfOrganizationOID always clears
 * the any-organization flag, calling it after a factory narrows that filter. The list of
 * administered organizations is created lazily on the first add.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.security.Organization;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What to look for among the folder settings (see
 * FolderSettingsDao.findByFilter).
 * <p>
 * Organizations: a filter made by {@link #all(int)} and the other factories
 * matches folders of any organization. {@link #setMemberOfOrganizationOID}
 * narrows it to the folders of that organization, plus those of the
 * organizations added with {@link #addAdminOfOrganizationOIDs}. A filter made
 * with the constructor matches only the folders of no organization until an
 * organization is set.
 */
public class FolderSettingsFilterModel {

    /** Stands for "any organization" in {@link #getMemberOfOrganizationOID()}. */
    private static final String ANY_ORGANIZATION = "*";

    /**
     * Null means no keyword criterion. Only byKeyword sets it.
     */
    private String keyword;
    private boolean topFoldersOnly;
    /**
     * Three-valued: null leaves the cloud criterion out, and TRUE or FALSE selects one side. Only
     * mountedInCloud and notMountedInCloud set it.
     */
    private Boolean inCloud;
    private Boolean moderated;
    /**
     * Kept in step with memberOfAnyOrganization. all(int) writes "*" with true, and
     * setMemberOfOrganizationOID writes the given OID with false. With the bare constructor they
     * stay null and false.
     */
    private String memberOfOrganizationOID;
    private boolean memberOfAnyOrganization;
    /**
     * Null until the first addAdminOfOrganizationOIDs call. After that it holds distinct, non-null
     * OIDs in the order they were added.
     */
    private Collection<String> adminOfOrganizationOIDs;
    /**
     * Stays 0, meaning all results, for filters from the constructor and from
     * storedOfOrganization, since neither takes a limit.
     */
    private int maxResults;

    /**
     * A filter for the folders of no organization.
     */
    public FolderSettingsFilterModel() {
    }

    /**
     * @param maxResults
     *            the most results, 0 or less for all.
     * @return a filter for all folders.
     */
    public static FolderSettingsFilterModel all(int maxResults) {
        // The fields are written directly rather than through setMemberOfOrganizationOID, because
        // that setter would clear the any-organization flag set on the next line.
        FolderSettingsFilterModel filter = new FolderSettingsFilterModel();
        filter.memberOfOrganizationOID = ANY_ORGANIZATION;
        filter.memberOfAnyOrganization = true;
        filter.maxResults = maxResults;
        return filter;
    }

    /**
     * @return a filter for the folders whose name contains the keyword or
     *         whose id is the keyword.
     */
    public static FolderSettingsFilterModel byKeyword(String keyword, int maxResults) {
        // Built on all(maxResults), so the keyword search spans folders of every organization
        // until an organization is set.
        FolderSettingsFilterModel filter = all(maxResults);
        filter.keyword = keyword;
        return filter;
    }

    /**
     * @return a filter for the folders mounted on a server.
     */
    public static FolderSettingsFilterModel mountedInCloud(int maxResults) {
        FolderSettingsFilterModel filter = all(maxResults);
        filter.inCloud = Boolean.TRUE;
        return filter;
    }

    /**
     * @return a filter for the folders mounted on no server.
     */
    public static FolderSettingsFilterModel notMountedInCloud(int maxResults) {
        FolderSettingsFilterModel filter = all(maxResults);
        filter.inCloud = Boolean.FALSE;
        return filter;
    }

    /**
     * @return a filter for all folders of the organization.
     */
    public static FolderSettingsFilterModel storedOfOrganization(Organization organization) {
        // Starts from the constructor rather than all(...), so maxResults stays 0 and the
        // any-organization flag stays false. organization is dereferenced, so null throws
        // NullPointerException.
        FolderSettingsFilterModel filter = new FolderSettingsFilterModel();
        filter.setMemberOfOrganizationOID(organization.getOID());
        return filter;
    }

    /**
     * @return the text the folder name contains or the folder id is, null
     *         for any folder.
     */
    public String getKeyword() {
        return keyword;
    }

    public boolean isTopFoldersOnly() {
        return topFoldersOnly;
    }

    /**
     * @param topFoldersOnly
     *            true to leave out subfolders.
     */
    public void setTopFoldersOnly(boolean topFoldersOnly) {
        this.topFoldersOnly = topFoldersOnly;
    }

    /**
     * @return TRUE for folders on a server, FALSE for folders on none, null
     *         for both.
     */
    public Boolean getInCloud() {
        return inCloud;
    }

    /**
     * @return TRUE / FALSE for (not) moderated folders, null for both.
     */
    public Boolean getModerated() {
        return moderated;
    }

    /**
     * @return the organization whose folders match, "*" for any, null for
     *         the folders of no organization.
     */
    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    /**
     * Narrows the filter to the folders of the organization (and of those
     * added with {@link #addAdminOfOrganizationOIDs}).
     */
    public void setMemberOfOrganizationOID(String organizationOID) {
        this.memberOfOrganizationOID = organizationOID;
        // Clearing the flag is what turns an all(...) filter into an organization filter. Passing
        // null here gives the same organization state as the bare constructor.
        this.memberOfAnyOrganization = false;
    }

    /**
     * @return true if folders of any organization match.
     */
    public boolean isMemberOfAnyOrganization() {
        return memberOfAnyOrganization;
    }

    /**
     * @return the organizations whose folders match as well, null if none
     *         was added.
     */
    public Collection<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    /**
     * Adds an organization whose folders match (an organization the account
     * administers). The empty OID stands for the folders of no organization.
     */
    public void addAdminOfOrganizationOIDs(String organizationOID) {
        if (adminOfOrganizationOIDs == null) {
            // Created even when the OID passed is null. After any call, getAdminOfOrganizationOIDs
            // therefore returns a list rather than null.
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        // Null is skipped, and duplicates are dropped by a linear contains check. For example,
        // adding "A", then "B", then "A" leaves [A, B].
        if (organizationOID != null
            && !adminOfOrganizationOIDs.contains(organizationOID))
        {
            adminOfOrganizationOIDs.add(organizationOID);
        }
    }

    /**
     * @return the most results, 0 or less for all.
     */
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        // memberOfAnyOrganization is not printed. A filter from all(...) shows up only as
        // memberOfOrganizationOID=*.
        return "FolderSettingsFilterModel [keyword=" + keyword
            + ", topFoldersOnly=" + topFoldersOnly + ", inCloud=" + inCloud
            + ", moderated=" + moderated + ", memberOfOrganizationOID="
            + memberOfOrganizationOID + ", adminOfOrganizationOIDs="
            + adminOfOrganizationOIDs + ", maxResults=" + maxResults + "]";
    }
}
