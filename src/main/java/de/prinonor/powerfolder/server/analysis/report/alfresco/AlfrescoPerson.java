/*
 * Jackson model of a person from the people API, with the person's company contact data nested as
 * ContactInfo. Unknown fields are ignored. telephone, avatarId and company are bound to accessors
 * with other names, and serialization writes those JSON names back.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A person of Alfresco's /people API; its id is the Alfresco user name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlfrescoPerson implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    private String displayName;
    private String email;
    /**
     * Defaults to true, so a person whose JSON lacks enabled counts as enabled.
     */
    private boolean enabled = true;
    private String jobTitle;
    private String location;
    private String telephone;
    /**
     * Holds the avatarId text unchanged; nothing here builds anything from it.
     */
    private String avatarId;
    /**
     * Null when the JSON has no company object.
     */
    private ContactInfo company;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    @JsonProperty("telephone")
    public String getPhone() { return telephone; }
    @JsonProperty("telephone")
    public void setPhone(String phone) { this.telephone = phone; }
    /** @return the id of the person's avatar, null if the person has none */
    @JsonProperty("avatarId")
    public String getAvatarUrl() { return avatarId; }
    @JsonProperty("avatarId")
    public void setAvatarUrl(String avatarId) { this.avatarId = avatarId; }
    @JsonProperty("company")
    public ContactInfo getContactInfo() { return company; }
    @JsonProperty("company")
    public void setContactInfo(ContactInfo company) { this.company = company; }
}
