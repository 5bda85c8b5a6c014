/*
 * Collects the outcome of one site's redundant-grant check in a mutable bean. The name pair is
 * fixed at construction. The three lists are final and filled in place through their getters, and
 * the flag, status and counts are set afterwards. The revoked and simplified totals are not stored
 * but counted from the lists on each call, so they always match the rows present.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The redundant-grant report of one migrated site: the folder grants (revoked or kept), the
 * role groups on the top folder and the groups unrelated to the site.
 */
public class MigrationReport2 {
    private final String name;
    private final String displayName;
    private boolean applied;
    private String status;
    /**
     * Both counts are set by the caller; unlike the revoked and simplified totals, nothing here
     * derives them from the lists.
     */
    private int nonInheritingCount;
    private int unrelatedCount;
    private final List<JobInfo> grantRows = new ArrayList<>();
    private final List<ReportSummary> roleGroups = new ArrayList<>();
    private final List<String> unrelatedNames = new ArrayList<>();

    public MigrationReport2(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    /** @return true if the grants were revoked, false for a preview */
    public boolean isApplied() { return applied; }
    public void setApplied(boolean applied) { this.applied = applied; }
    /** @return null, or why nothing was examined: "NOT_MIGRATED", "NO_INTERRUPTIONS" */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getNonInheritingCount() { return nonInheritingCount; }
    public void setNonInheritingCount(int nonInheritingCount) { this.nonInheritingCount = nonInheritingCount; }
    public int getUnrelatedCount() { return unrelatedCount; }
    public void setUnrelatedCount(int unrelatedCount) { this.unrelatedCount = unrelatedCount; }
    public List<JobInfo> getGrantRows() { return grantRows; }
    public List<ReportSummary> getRoleGroups() { return roleGroups; }
    public List<String> getUnrelatedNames() { return unrelatedNames; }

    /** @return the folder grants that are (to be) revoked */
    public int getRevokedCount() {
        // Streams over the rows on every call, e.g. five rows of which two have isRevoke true give
        // 2; the long count is cast to int.
        return (int) grantRows.stream().filter(JobInfo::isRevoke).count();
    }

    /** @return the role groups whose top-folder grant is (to be) removed */
    public int getSimplifiedCount() {
        return (int) roleGroups.stream().filter(ReportSummary::isSafe).count();
    }
}
