package de.prinonor.powerfolder.server.migration;

/** A folder binding of the run, for the report. */
public final class MigratedItem {

    private final String name;
    private final String detail;
    private final SiteState status;
    private final String kind;

    /**
     * The argument context becomes the status and label becomes the kind.
     */
    public MigratedItem(String name, String detail, SiteState context, String label) {
        this.name = name;
        this.detail = detail;
        this.status = context;
        this.kind = label;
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
