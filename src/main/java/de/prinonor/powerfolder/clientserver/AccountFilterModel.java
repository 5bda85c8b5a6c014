/*
 * Serializable set of search criteria for account lookups, filled by the caller and read by the
 * search code. Unset fields mean no restriction, except the member-of organization, which starts
 * as ANY_ORGANIZATION and narrows the search when set to an OID, to "" or to null. maxResults is
 * both an input limit and, after a search, the output slot for the total.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Filter for account searches, see {@link AccountService#getAll(AccountFilterModel)}
 * and the account DAO.
 * <p>
 * By default the member-of organization is {@link #ANY_ORGANIZATION}, which matches every
 * account; set to null, only accounts of no organization match.
 */
public class AccountFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Member-of organization OID that stands for any organization. */
    public static final String ANY_ORGANIZATION = "*";

    private String username;
    private String queryname;
    /**
     * Starts at "*", so a new filter matches accounts of every organization until the caller
     * narrows it.
     */
    private String memberOfOrganizationOID = ANY_ORGANIZATION;
    private Collection<String> adminOfOrganizationOIDs;
    private boolean reseller;
    private String[] filterByPermission;
    private boolean proUsersOnly;
    private boolean disabledOnly;
    /**
     * Boolean rather than boolean, so that null can mean no restriction.
     */
    private Boolean activatedOnly;
    private Boolean expiredOnly;
    /**
     * -1 by default, which falls in the range that means no limit.
     */
    private int maxResults = -1;
    private int offset;
    private String sortingProperty;
    /**
     * Ascending by default.
     */
    private boolean sortingAscending = true;

    /** @return the exact username to match, or null. */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** @return the text to search in usernames, e-mails and names, or null. */
    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    /**
     * @return the OID of the organization the accounts must be members of, ""
     *         for none, {@link #ANY_ORGANIZATION} (the default) for any or null
     *         for accounts without organization.
     */
    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    public void setMemberOfOrganizationOID(String memberOfOrganizationOID) {
        this.memberOfOrganizationOID = memberOfOrganizationOID;
    }

    /** @return true if members of any organization match. */
    public boolean isMemberOfAnyOrganization() {
        // The constant is compared on the left, so a null OID just gives false.
        return ANY_ORGANIZATION.equals(memberOfOrganizationOID);
    }

    /**
     * @return the OIDs of the organizations the searching account administers,
     *         whose members match too, or null.
     */
    public Collection<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        // The list is created on the first add, so the getter returns null until something is
        // added; duplicates are kept.
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
    }

    /** @return true if the searching account is a reseller of organizations. */
    public boolean isReseller() {
        return reseller;
    }

    public void setReseller(boolean reseller) {
        this.reseller = reseller;
    }

    /** @return patterns of permissions the accounts must hold, or null. */
    public String[] getFilterByPermission() {
        return filterByPermission;
    }

    public boolean isProUsersOnly() {
        return proUsersOnly;
    }

    public boolean isDisabledOnly() {
        return disabledOnly;
    }

    /** @return true for activated, false for not activated accounts only, null for both. */
    public Boolean getActivatedOnly() {
        return activatedOnly;
    }

    /** @return true for expired, false for active accounts only, null for both. */
    public Boolean getExpiredOnly() {
        return expiredOnly;
    }

    /**
     * @return the maximum number of results, &lt;= 0 for all. After a search
     *         the DAO sets the total number of matches here.
     */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** @return the index of the first result. */
    public int getOffset() {
        return offset;
    }

    /** @return the account property to sort by, or null for the username. */
    public String getSortingProperty() {
        return sortingProperty;
    }

    public boolean isSortingAscending() {
        return sortingAscending;
    }

    @Override
    public String toString() {
        // Only some of the criteria are shown; the permission, pro, disabled, activated, expired,
        // offset and sorting fields are not.
        return "AccountFilterModel [username=" + username + ", queryname=" + queryname
            + ", memberOfOrganizationOID=" + memberOfOrganizationOID
            + ", adminOfOrganizationOIDs=" + adminOfOrganizationOIDs
            + ", reseller=" + reseller + ", maxResults=" + maxResults + "]";
    }
}
