/*
 * Immutable pair of two strings set once by the constructor; ReportSummary keeps a list of them
 * for its stranded members.
 */
package de.prinonor.powerfolder.server.migration.report;

/** An account in a report: display name and user name. */
public class Pair {
    private final String displayName;
    private final String username;

    public Pair(String displayName, String username) {
        this.displayName = displayName;
        this.username = username;
    }

    public String getDisplayName() { return displayName; }
    public String getUsername() { return username; }
}
