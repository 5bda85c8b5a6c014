/*
 * Jackson model of a node's permissions block; getEntries merges the local and inherited lists
 * into the entries that apply to the node.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "permissions" of an Alfresco node (include=permissions): whether it inherits its parent's
 * permissions, and the locally set and inherited access control entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AclSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so when the JSON omits isInheritanceEnabled the inherited entries are
     * counted.
     */
    private boolean inheritanceEnabled = true;
    private List<AclEntry> locallySet = new ArrayList<>();
    private List<AclEntry> inherited = new ArrayList<>();

    @JsonProperty("isInheritanceEnabled")
    public boolean isInheritanceEnabled() { return inheritanceEnabled; }
    @JsonProperty("isInheritanceEnabled")
    public void setInheritanceEnabled(boolean inheritanceEnabled) { this.inheritanceEnabled = inheritanceEnabled; }
    public List<AclEntry> getLocallySet() { return locallySet; }
    /**
     * Null is replaced by an empty list here and in setInherited, so getEntries never meets a null
     * list.
     */
    public void setLocallySet(List<AclEntry> locallySet) { this.locallySet = locallySet != null ? locallySet : new ArrayList<>(); }
    public List<AclEntry> getInherited() { return inherited; }
    public void setInherited(List<AclEntry> inherited) { this.inherited = inherited != null ? inherited : new ArrayList<>(); }

    /** @return the node's effective entries: the locally set ones, then the inherited ones. */
    @JsonIgnore
    public List<AclEntry> getEntries() {
        // A fresh copy, so changing the result leaves both lists untouched, and @JsonIgnore keeps
        // it out of serialized JSON. With 2 local and 3 inherited entries the result has 5 when
        // inheritance is on and 2 when it is off; duplicates are kept.
        List<AclEntry> all = new ArrayList<>(locallySet);
        if (inheritanceEnabled) {
            all.addAll(inherited);
        }
        return all;
    }
}
