package de.prinonor.powerfolder.server.migration;

/**
 * Immutable value that pairs a name and path with a migration state and a label.
 */
public final class FolderBinding {

    private final String name;
    private final String path;
    private final SiteState context;
    private final String label;

    public FolderBinding(String name, String path, SiteState context, String label) {
        this.name    = name;
        this.path    = path;
        this.context = context;
        this.label   = label;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public SiteState getContext() {
        return context;
    }

    public String getLabel() {
        return label;
    }
}
