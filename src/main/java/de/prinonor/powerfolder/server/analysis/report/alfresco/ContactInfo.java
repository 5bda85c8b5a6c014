/*
 * Jackson model of the company block of a person, with every value kept as raw text. Unknown
 * fields are ignored. The @JsonProperty names bind organization, address1 to address3, postcode,
 * telephone and email to the differently named accessors in both directions, so renaming an
 * accessor keeps the JSON mapping.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The "company" of an Alfresco person: organization, address lines, post code, phone, fax, e-mail. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All fields stay null when absent from the JSON; nothing here trims, joins or checks them.
     */
    private String organization;
    private String address1;
    private String address2;
    private String address3;
    private String postcode;
    private String telephone;
    private String fax;
    private String email;

    /** @return the organization (department) */
    @JsonProperty("organization")
    public String getDepartment() { return organization; }
    @JsonProperty("organization")
    public void setDepartment(String organization) { this.organization = organization; }
    @JsonProperty("address1")
    public String getLine1() { return address1; }
    @JsonProperty("address1")
    public void setLine1(String line) { this.address1 = line; }
    @JsonProperty("address2")
    public String getLine2() { return address2; }
    @JsonProperty("address2")
    public void setLine2(String line) { this.address2 = line; }
    @JsonProperty("address3")
    public String getLine3() { return address3; }
    @JsonProperty("address3")
    public void setLine3(String line) { this.address3 = line; }
    @JsonProperty("postcode")
    public String getPostalLine() { return postcode; }
    @JsonProperty("postcode")
    public void setPostalLine(String postcode) { this.postcode = postcode; }
    @JsonProperty("telephone")
    public String getPhone() { return telephone; }
    @JsonProperty("telephone")
    public void setPhone(String phone) { this.telephone = phone; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    @JsonProperty("email")
    public String getCompanyEmail() { return email; }
    @JsonProperty("email")
    public void setCompanyEmail(String email) { this.email = email; }
}
