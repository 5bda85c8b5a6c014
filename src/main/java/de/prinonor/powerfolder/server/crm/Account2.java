/*
 * Holds one CRM account as plain strings, each with a getter and a setter. Nothing is checked, so
 * any field may be null or empty, and setters simply replace the value. Only the id ties the
 * object to its CRM record across stores.
 */
package de.prinonor.powerfolder.server.crm;

/**
 * Model class for an account (a company or partner) in CRM.
 */
public class Account2 {
    /**
     * Null until stored; storeAccount writes the CRM id back here, and a set id is sent along on
     * later stores.
     */
    private String id;
    /**
     * The remaining fields are free text: no format, length or required rule is applied to them
     * here.
     */
    private String name;
    private String description;
    private String email;
    /**
     * Kept exactly as given; no set of allowed values is enforced in this class.
     */
    private String accountType;
    private String phoneOffice;
    private String phoneFax;
    private String website;
    private String campaignId;
    /**
     * The billing address is held in parts, each set and read on its own, with no check that
     * together they form a complete address.
     */
    private String billingStreet;
    private String billingPostalCode;
    private String billingCity;
    private String billingState;
    private String billingCountry;

    public String getId() {
        return id;
    }

    /**
     * Setting the id by hand makes later stores send that id along.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPhoneOffice() {
        return phoneOffice;
    }

    public void setPhoneOffice(String phoneOffice) {
        this.phoneOffice = phoneOffice;
    }

    public String getPhoneFax() {
        return phoneFax;
    }

    public void setPhoneFax(String phoneFax) {
        this.phoneFax = phoneFax;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getBillingStreet() {
        return billingStreet;
    }

    public void setBillingStreet(String billingStreet) {
        this.billingStreet = billingStreet;
    }

    public String getBillingPostalCode() {
        return billingPostalCode;
    }

    public void setBillingPostalCode(String billingPostalCode) {
        this.billingPostalCode = billingPostalCode;
    }

    public String getBillingCity() {
        return billingCity;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public String getBillingState() {
        return billingState;
    }

    public void setBillingState(String billingState) {
        this.billingState = billingState;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    @Override
    public String toString() {
        // Only id and name appear, never the contact or billing fields; an account not yet stored
        // prints as "Account2[null, name]".
        return "Account2[" + id + ", " + name + "]";
    }
}
