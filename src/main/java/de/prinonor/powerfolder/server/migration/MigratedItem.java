/*
 * Immutable value for one entry in the failure list of MigrationReport, which fills it from a
 * folder binding whose state is FAILED or VERIFICATION_FAILED and passes the binding's message as
 * kind.
 */
package de.prinonor.powerfolder.server.migration;

/** A folder binding of the run, for the report. */
public final class MigratedItem {

    private final String name;
    private final String detail;
    private final SiteState status;
    private final String kind;

    public MigratedItem(String name, String detail, SiteState status, String kind) {
        this.name = name;
        this.detail = detail;
        this.status = status;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public SiteState getStatus() {
        return status;
    }

    public String getKind() {
        return kind;
    }
}
