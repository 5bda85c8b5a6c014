/*
 * Jackson model shared by group listings and group member listings, so fields one endpoint does
 * not send stay null; unknown fields are ignored.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * An Alfresco authority: a group (/groups, /groups/{id}) or a member of a group
 * (/groups/{id}/members, memberType GROUP or PERSON). Its name is the authority id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemberData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String memberType;
    private List<String> parentIds;

    /**
     * The JSON id is exposed as getName, both when reading and when writing.
     */
    @JsonProperty("id")
    public String getName() { return id; }
    @JsonProperty("id")
    public void setName(String id) { this.id = id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    /** @return "GROUP" or "PERSON" for a group member, null for a group */
    @JsonProperty("memberType")
    public String getType() { return memberType; }
    @JsonProperty("memberType")
    public void setType(String memberType) { this.memberType = memberType; }
    /**
     * Null unless the answer carried parentIds.
     */
    public List<String> getParentIds() { return parentIds; }
    public void setParentIds(List<String> parentIds) { this.parentIds = parentIds; }
}
