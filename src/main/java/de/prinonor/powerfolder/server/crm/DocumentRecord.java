package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.server.servlet.GeoIpLookup;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

/**
 * A document record
 */
public class DocumentRecord {

    private String id;
    private String email;
    private String description;
    private String status;
    private String statusDescription;
    private String leadSource;
    private String leadSourceDescription;
    private String referredBy;
    private String campaignId;
    private String opportunityAmount;
    private String firstName;
    private String lastName;
    private String title;
    private String department;
    private String accountName;
    private String source;
    private String phoneWork;
    private String phoneMobile;
    private String phoneFax;
    private String website;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private Date lastLoginDate;
    private Date modifiedDate;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String value) {
        statusDescription = value;
    }

    public String getLeadSource() {
        return leadSource;
    }

    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    public String getLeadSourceDescription() {
        return leadSourceDescription;
    }

    public void setLeadSourceDescription(String leadSourceDescription) {
        this.leadSourceDescription = leadSourceDescription;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String value) {
        campaignId = value;
    }

    public String getOpportunityAmount() {
        return opportunityAmount;
    }

    public void setOpportunityAmount(String value) {
        opportunityAmount = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        lastName = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String value) {
        department = value;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String value) {
        accountName = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        source = value;
    }

    public String getPhoneWork() {
        return phoneWork;
    }

    public void setPhoneWork(String value) {
        phoneWork = value;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public void setPhoneMobile(String value) {
        phoneMobile = value;
    }

    public String getPhoneFax() {
        return phoneFax;
    }

    public void setPhoneFax(String value) {
        phoneFax = value;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String value) {
        website = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        street = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        city = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        state = value;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        postalCode = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Both fields are derived from email. Each is set only when blank, including
     * whitespace-only, unless force is true.
     */
    public void deriveWebsiteAndCountry(boolean force) {
        if (StringUtils.isBlank(website) || force) {
            website = SugarCrmClient.guessWebsiteFromEmail(email);
        }
        if (StringUtils.isBlank(country) || force) {
            country = SugarCrmClient.guessCountryFromEmail(email);
        }
    }

    /**
     * Sources are tried in order: phoneWork, phoneMobile, phoneFax. The first non-blank one
     * wins. If all three are blank, country stays as it was, even when force is true.
     */
    public void deriveCountryFromPhone(boolean force) {
        if (StringUtils.isBlank(country) || force) {
            if (StringUtils.isNotBlank(phoneWork)) {
                country = SugarCrmClient.guessCountryFromPhone(phoneWork);
            } else if (StringUtils.isNotBlank(phoneMobile)) {
                country = SugarCrmClient.guessCountryFromPhone(phoneMobile);
            } else if (StringUtils.isNotBlank(phoneFax)) {
                country = SugarCrmClient.guessCountryFromPhone(phoneFax);
            }

        }
    }

    /**
     * A blank or unparseable remoteAddress leaves every field untouched, even when force is true.
     */
    public void mergeGeoIp(String remoteAddress, boolean force) {
        if (StringUtils.isBlank(remoteAddress)) {
            return;
        }
        GeoIpLookup geoIp = new GeoIpLookup(remoteAddress);

        if (! geoIp.hasResult()) {
            return;
        }

        // A country that equals the looked-up country code, ignoring case, is upgraded to the
        // country name when one exists. For example, "de" becomes the name when the code is
        // "DE". This happens regardless of force.
        if (StringUtils.isNotBlank(country) && country.equalsIgnoreCase(geoIp.getCountryCode())) {
            if (StringUtils.isNotBlank(geoIp.getCountry())) {
                country = geoIp.getCountry();
            }
        }

        // The country name is preferred and the code is the fallback. With force, country can
        // end up blank when both are blank.
        if (StringUtils.isBlank(country) || force) {
            country = geoIp.getCountry();
            if (StringUtils.isBlank(country)) {
                country = geoIp.getCountryCode();
            }
        }
        // Takes the region, else the region code. The field stays blank if both are blank.
        if (StringUtils.isBlank(state) || force) {
            state = geoIp.getRegion();
            if (StringUtils.isBlank(state)) {
                state = geoIp.getRegionCode();
            }
            if (StringUtils.isBlank(state)) {
                state = geoIp.getRegionCode();
            }
        }
        // With force, the looked-up city replaces the current one even when it is blank.
        if (StringUtils.isBlank(city) || force) {
            city = geoIp.getCity();
        }
    }

}
