/*
 * Jackson model of one Alfresco node as returned by the node, children and search endpoints, with
 * nested types for its content data and creator. NodeQueryResponse wraps it once per search hit.
 * Unknown JSON fields are ignored. Several JSON names are bound through @JsonProperty to accessors
 * with other names, which also makes serialization write the JSON names back. Parts the answer
 * does not carry stay null, and the isFolder and isFile flags stay false when absent.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A node (folder or document) of the Alfresco REST API v1 / search API: the "entry" of
 * /nodes/{id}, /nodes/{id}/children and search results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlfrescoNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String nodeType;
    private boolean folder;
    private boolean file;
    private String parentId;
    private List<String> aspectNames;
    /**
     * Holds whatever property values the JSON carried, with the types Jackson chose, so readers
     * convert them themselves as getDescription does.
     */
    private Map<String, Object> properties;
    private String path;
    private ContentInfo content;
    private UserInfo createdByUser;
    /**
     * Null when the JSON has no permissions object.
     */
    private AclSpec permissions;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** @return the content model type, e.g. "cm:folder" */
    @JsonProperty("nodeType")
    public String getType() { return nodeType; }
    @JsonProperty("nodeType")
    public void setType(String nodeType) { this.nodeType = nodeType; }
    @JsonProperty("isFolder")
    public boolean isFolder() { return folder; }
    @JsonProperty("isFolder")
    public void setFolder(boolean folder) { this.folder = folder; }
    @JsonProperty("isFile")
    public boolean isFile() { return file; }
    @JsonProperty("isFile")
    public void setFile(boolean file) { this.file = file; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    @JsonProperty("aspectNames")
    public List<String> getAspects() { return aspectNames; }
    @JsonProperty("aspectNames")
    public void setAspects(List<String> aspectNames) { this.aspectNames = aspectNames; }
    public Map<String, Object> getProperties() { return properties; }
    public void setProperties(Map<String, Object> properties) { this.properties = properties; }

    /** @return the path of the node's parent ("/Company Home/Sites/x/documentLibrary/a") */
    public String getPath() { return path; }

    /** Takes Alfresco's path object ({name, isComplete, elements}) or a plain path text. */
    @JsonProperty("path")
    public void setPath(Object path) {
        // Jackson hands a JSON object over as a Map and text as a String, hence the Object
        // parameter. From a map only name is kept: {name: "/Company Home/Sites/x/documentLibrary"}
        // stores that text and drops isComplete and elements, and a map without name stores null.
        if (path instanceof Map<?, ?> m) {
            Object n = m.get("name");
            this.path = n != null ? n.toString() : null;
        } else {
            // getPath shares the path property but returns text, so serializing writes a plain
            // string that this branch reads back.
            this.path = path != null ? path.toString() : null;
        }
    }

    @JsonProperty("content")
    public ContentInfo getContentData() { return content; }
    @JsonProperty("content")
    public void setContentData(ContentInfo content) { this.content = content; }
    @JsonProperty("createdByUser")
    public UserInfo getOwner() { return createdByUser; }
    @JsonProperty("createdByUser")
    public void setOwner(UserInfo owner) { this.createdByUser = owner; }
    @JsonProperty("permissions")
    public AclSpec getAcl() { return permissions; }
    @JsonProperty("permissions")
    public void setAcl(AclSpec acl) { this.permissions = acl; }

    /** @return the cm:description property, null if not included. */
    public String getDescription() {
        // A value of any type is turned into text with toString; a missing properties map is
        // treated like a missing key.
        Object d = properties != null ? properties.get("cm:description") : null;
        return d != null ? d.toString() : null;
    }

    /** The "content" of a document: MIME type and size. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String mimeType;
        /**
         * Primitive, so a content block without sizeInBytes reports 0.
         */
        private long sizeInBytes;

        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
        @JsonProperty("sizeInBytes")
        public long getSize() { return sizeInBytes; }
        @JsonProperty("sizeInBytes")
        public void setSize(long size) { this.sizeInBytes = size; }
    }

    /** A user reference (createdByUser, modifiedByUser). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Read from the JSON id and exposed as getUserName.
         */
        private String id;
        private String displayName;

        @JsonProperty("id")
        public String getUserName() { return id; }
        @JsonProperty("id")
        public void setUserName(String id) { this.id = id; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
    }
}
