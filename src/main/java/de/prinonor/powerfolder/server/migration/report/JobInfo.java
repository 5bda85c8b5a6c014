/*
 * An immutable row: every field is final and set once by the constructor, and the class has
 * getters only. Unlike the other report beans, it is not Serializable.
 */
package de.prinonor.powerfolder.server.migration.report;

/**
 * One folder grant of a migrated site in a redundant-grant report: who holds it where, and
 * whether it is revoked (covered by a grant on a folder below, {@link #getCoveredByPath()}) or
 * kept (and why, {@link #getSkipReason()}).
 */
public class JobInfo {
    /**
     * kind is a free string; the constructor does not check it against "account" or "group".
     */
    private final String kind;
    private final String name;
    private final String oid;
    private final String relPath;
    private final String mode;
    private final boolean revoke;
    private final String skipReason;
    private final String coveredByPath;

    /**
     * Stores the arguments as given with no checks, so any of them may be null; mode stays a
     * string, not an AccessMode.
     */
    public JobInfo(String kind, String name, String oid, String relPath, String mode,
        boolean revoke, String skipReason, String coveredByPath)
    {
        this.kind = kind;
        this.name = name;
        this.oid = oid;
        this.relPath = relPath;
        this.mode = mode;
        this.revoke = revoke;
        this.skipReason = skipReason;
        this.coveredByPath = coveredByPath;
    }

    /** @return "account" or "group" */
    public String getKind() { return kind; }
    public String getName() { return name; }
    public String getOid() { return oid; }
    public String getRelPath() { return relPath; }
    public String getMode() { return mode; }
    public boolean isRevoke() { return revoke; }
    public String getSkipReason() { return skipReason; }
    public String getCoveredByPath() { return coveredByPath; }
}
