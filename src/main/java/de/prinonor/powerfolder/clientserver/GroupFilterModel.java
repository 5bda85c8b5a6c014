/*
 * Collects the criteria of a group search as a Serializable value that can travel as the argument
 * of AccountService.getAll. The organization field has three states: null selects groups of no
 * organization, an organization OID selects that organization, and the ANY_ORGANIZATION marker
 * selects all organizations. The factory method all is the shortcut for that last case. Paging
 * comes from firstResult and maxResults, and the remaining flags narrow the match.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter for group searches, see {@link AccountService#getAll(GroupFilterModel)}
 * and the group DAO.
 * <p>
 * Without a member-of organization only groups of no organization match;
 * {@link #all(int)} matches the groups of every organization.
 */
public class GroupFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Member-of organization OID that stands for any organization. */
    public static final String ANY_ORGANIZATION = "*";

    private String queryname;
    /**
     * Defaults to true, so a query also looks at folder names unless a caller turns this off.
     */
    private boolean searchFolders = true;
    /**
     * Null does not mean any organization. Only the exact string held by ANY_ORGANIZATION widens
     * the search, and it is detected by equals in isMemberOfAnyOrganization.
     */
    private String memberOfOrganizationOID;
    /**
     * Stays null until the first addAdminOfOrganizationOIDs call, so readers must handle null. No
     * setter or remover exists.
     */
    private Collection<String> adminOfOrganizationOIDs;
    private List<String> groupOIDs;
    private boolean withoutMembers;
    private boolean hasSubgroups;
    private boolean withoutFolders;
    private boolean topLevel;
    /**
     * A new filter starts at index 0 and has maxResults -1, so it returns every match from the
     * start.
     */
    private int firstResult;
    private int maxResults = -1;

    /**
     * @param maxResults
     *            the maximum number of results, &lt;= 0 for all
     * @return a filter matching all groups of any organization.
     */
    public static GroupFilterModel all(int maxResults) {
        // For example, all(50) yields a filter with member-of set to * and at most 50 results.
        // Every other field keeps its default, including searchFolders true and a null queryname.
        GroupFilterModel model = new GroupFilterModel();
        model.setMemberOfOrganizationOID(ANY_ORGANIZATION);
        model.setMaxResults(maxResults);
        return model;
    }

    /** @return the text to search in group names and OIDs, or null. */
    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    /** @return true if the query also matches the names of the groups' folders. */
    public boolean isSearchFolders() {
        return searchFolders;
    }

    public void setSearchFolders(boolean searchFolders) {
        this.searchFolders = searchFolders;
    }

    /**
     * @return the OID of the organization of the groups, {@link #ANY_ORGANIZATION}
     *         for any or null for groups without organization.
     */
    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    public void setMemberOfOrganizationOID(String memberOfOrganizationOID) {
        this.memberOfOrganizationOID = memberOfOrganizationOID;
    }

    /** @return true if groups of any organization match. */
    public boolean isMemberOfAnyOrganization() {
        // Calls equals on the constant, so a null OID yields false instead of throwing.
        return ANY_ORGANIZATION.equals(memberOfOrganizationOID);
    }

    /**
     * @return the OIDs of the organizations the searching account administers,
     *         whose groups match too, or null.
     */
    public Collection<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        // The list is created on the first add. Because it is an ArrayList, adding the same OID
        // twice keeps both entries.
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
    }

    /** @return the only group OIDs to match, or null for no such limit. */
    public List<String> getGroupOIDs() {
        return groupOIDs;
    }

    public void setGroupOIDs(List<String> groupOIDs) {
        this.groupOIDs = groupOIDs;
    }

    public boolean isWithoutMembers() {
        return withoutMembers;
    }

    public void setWithoutMembers(boolean withoutMembers) {
        this.withoutMembers = withoutMembers;
    }

    public boolean isHasSubgroups() {
        return hasSubgroups;
    }

    public void setHasSubgroups(boolean hasSubgroups) {
        this.hasSubgroups = hasSubgroups;
    }

    public boolean isWithoutFolders() {
        return withoutFolders;
    }

    public void setWithoutFolders(boolean withoutFolders) {
        this.withoutFolders = withoutFolders;
    }

    /** @return true if only groups without parent group match. */
    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    /** @return the index of the first result. */
    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    /** @return the maximum number of results, &lt;= 0 for all. */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public String toString() {
        // Leaves out the boolean flags and firstResult, so two filters that print the same can
        // still match differently.
        return "GroupFilterModel [queryname=" + queryname + ", memberOfOrganizationOID="
            + memberOfOrganizationOID + ", adminOfOrganizationOIDs=" + adminOfOrganizationOIDs
            + ", groupOIDs=" + groupOIDs + ", maxResults=" + maxResults + "]";
    }
}
