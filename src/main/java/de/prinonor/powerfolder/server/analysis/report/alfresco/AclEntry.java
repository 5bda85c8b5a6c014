/*
 * Jackson-mapped access control entry read from an Alfresco permissions list; unknown JSON fields
 * are skipped.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** One access control entry of an Alfresco node: authority, permission (role) and ALLOWED/DENIED. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AclEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String authorityId;
    private String name;
    private String accessStatus;

    /**
     * The JSON names authorityId and name are bound to getAuthority and getPermission, so
     * serializing writes those same JSON names back.
     */
    @JsonProperty("authorityId")
    public String getAuthority() { return authorityId; }
    @JsonProperty("authorityId")
    public void setAuthority(String authority) { this.authorityId = authority; }
    /** @return the permission or role name, e.g. "SiteCollaborator" or "Read" */
    @JsonProperty("name")
    public String getPermission() { return name; }
    @JsonProperty("name")
    public void setPermission(String permission) { this.name = permission; }
    /**
     * Kept as the raw text, e.g. ALLOWED or DENIED; nothing here checks the value.
     */
    public String getAccessStatus() { return accessStatus; }
    public void setAccessStatus(String accessStatus) { this.accessStatus = accessStatus; }
}
