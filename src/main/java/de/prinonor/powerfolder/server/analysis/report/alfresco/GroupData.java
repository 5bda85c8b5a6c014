/*
 * Jackson model of one site membership entry; unknown fields are ignored, and all three values
 * stay null when absent.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/** A member of an Alfresco site (/sites/{id}/members): the person and its site role. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The nested person object, read as an AlfrescoPerson with that class's defaults, such as
     * enabled being true.
     */
    private AlfrescoPerson person;
    private String role;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public AlfrescoPerson getPerson() { return person; }
    public void setPerson(AlfrescoPerson person) { this.person = person; }
    /** @return the site role, e.g. "SiteManager" */
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
