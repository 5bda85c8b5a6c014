/*
 * Jackson bean for one Alfresco site record. The JSON keys title, description, visibility and guid
 * are bound through @JsonProperty to the accessors getDisplayName, getPath, getFolderId and
 * getTargetPath, so the Java names differ from the keys they carry.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** An Alfresco site (/sites, /sites/{id}): short name, title, description and visibility. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String guid;
    private String title;
    private String description;
    private String visibility;

    /** @return the site's short name */
    public String getId() { return id; }
    /**
     * The id has no annotation and binds to the JSON key id by its bean name.
     */
    public void setId(String id) { this.id = id; }
    /**
     * Annotating both getter and setter keeps reading and writing on the key title rather than on
     * the displayName property that the accessor names would give.
     */
    @JsonProperty("title")
    public String getDisplayName() { return title; }
    @JsonProperty("title")
    public void setDisplayName(String title) { this.title = title; }
    /** @return the site's description */
    @JsonProperty("description")
    public String getPath() { return description; }
    @JsonProperty("description")
    public void setPath(String description) { this.description = description; }
    /** @return the visibility: PUBLIC, MODERATED or PRIVATE */
    @JsonProperty("visibility")
    public String getFolderId() { return visibility; }
    @JsonProperty("visibility")
    public void setFolderId(String visibility) { this.visibility = visibility; }
    /** @return the node id of the site */
    @JsonProperty("guid")
    public String getTargetPath() { return guid; }
    @JsonProperty("guid")
    public void setTargetPath(String guid) { this.guid = guid; }
}
