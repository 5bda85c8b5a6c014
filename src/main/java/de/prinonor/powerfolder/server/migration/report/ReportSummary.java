/*
 * Immutable record of one role group's top-folder grant, built by a single constructor call with
 * all eleven values and read only through getters. MigrationReport2 counts the instances whose
 * safe flag is true as its simplified count. Nothing here checks that the counts agree with each
 * other or with the size of the stranded member list.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.util.List;

/**
 * A site role group's grant on the top folder in a redundant-grant report: its members, how
 * many of them keep access otherwise (covered, via subfolders) or would lose it (stranded), and
 * whether removing the grant is safe.
 */
public class ReportSummary {
    private final String role;
    private final String groupName;
    private final String groupOid;
    private final String mode;
    private final int members;
    private final int covered;
    private final int viaSubfolders;
    private final int stranded;
    private final List<Pair> strandedMembers;
    private final boolean safe;
    private final String reason;

    public ReportSummary(String role, String groupName, String groupOid, String mode, int members,
        int covered, int viaSubfolders, int stranded, List<Pair> strandedMembers, boolean safe,
        String reason)
    {
        this.role = role;
        this.groupName = groupName;
        this.groupOid = groupOid;
        this.mode = mode;
        this.members = members;
        this.covered = covered;
        this.viaSubfolders = viaSubfolders;
        this.stranded = stranded;
        // The given reference is stored, not copied, so a caller that later changes that list also
        // changes this record.
        this.strandedMembers = strandedMembers;
        // The only field that MigrationReport2.getSimplifiedCount reads.
        this.safe = safe;
        this.reason = reason;
    }

    public String getRole() { return role; }
    public String getGroupName() { return groupName; }
    public String getGroupOid() { return groupOid; }
    public String getMode() { return mode; }
    public int getMembers() { return members; }
    public int getCovered() { return covered; }
    public int getViaSubfolders() { return viaSubfolders; }
    public int getStranded() { return stranded; }
    public List<Pair> getStrandedMembers() { return strandedMembers; }
    public boolean isSafe() { return safe; }
    public String getReason() { return reason; }
}
