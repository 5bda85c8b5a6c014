/*
 * Collects the criteria of an organization search as a Serializable value that can travel as the
 * argument of AccountService.getAll. The OID limit is a set that is never null and grows only
 * through addOrgOID.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filter for organization searches, see
 * {@link AccountService#getAll(OrganizationFilterModel)} and the organization
 * DAO.
 */
public class OrganizationFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String adminAccountOID;
    /**
     * Final and never null. The LinkedHashSet keeps insertion order and drops duplicates: adding
     * A, B, A leaves [A, B].
     */
    private final Set<String> orgOIDs = new LinkedHashSet<>();
    /**
     * -1 by default, so a new filter returns all matches.
     */
    private int maxResults = -1;

    /** @return the text to search in organization names, or null. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return the OID of an account whose administered organizations match, or null. */
    public String getAdminAccountOID() {
        return adminAccountOID;
    }

    public void setAdminAccountOID(String adminAccountOID) {
        this.adminAccountOID = adminAccountOID;
    }

    /** Adds an organization OID to match. */
    public void addOrgOID(String orgOID) {
        orgOIDs.add(orgOID);
    }

    /** @return the organization OIDs to match; empty for no such limit. */
    public Set<String> getOrgOIDs() {
        // Returns the live set, so changes made through it change this filter.
        return orgOIDs;
    }

    public boolean isEmptyOrgOIDs() {
        return orgOIDs.isEmpty();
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
        return "OrganizationFilterModel [name=" + name + ", adminAccountOID=" + adminAccountOID
            + ", orgOIDs=" + orgOIDs + ", maxResults=" + maxResults + "]";
    }
}
