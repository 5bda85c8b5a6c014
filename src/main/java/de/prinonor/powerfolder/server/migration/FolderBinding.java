package de.prinonor.powerfolder.server.migration;

/**
 * Immutable value that pairs a site's name and display name with its migration state and last
 * message.
 */
public final class FolderBinding {

    private final String name;
    private final String displayName;
    private final SiteState state;
    private final String message;

    public FolderBinding(String name, String displayName, SiteState state, String message) {
        this.name        = name;
        this.displayName = displayName;
        this.state       = state;
        this.message     = message;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SiteState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
