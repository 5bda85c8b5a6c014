/*
 * Plain mutable holder for one CRM opportunity. SugarCrmClient.storeOpportunity maps its fields to
 * entries in the Opportunities module, leaves out blank ones and writes the CRM id back into id.
 */
package de.prinonor.powerfolder.server.crm;

import java.util.Date;

/**
 * Model class for an opportunity in CRM
 */
public class Opportunity {
    /**
     * Blank for a new opportunity; after storeOpportunity succeeds it holds the id returned by the
     * CRM, which relateLeadToOpportunity reads.
     */
    private String id;
    private String name;
    private String description;
    /**
     * Kept as text and sent unchanged apart from trimming, e.g. 1337.
     */
    private String amount;
    /**
     * Sent as sales_stage, e.g. Closed Won in the sample run in SugarCrmClient.main.
     */
    private String salesStage;
    private String opportunityType;
    /**
     * Sent as a day only, in yyyy-MM-dd form; when null, date_closed is left out.
     */
    private Date dateClosed;
    private String accountName;
    private String accountId;
    private String nextStep;
    /**
     * -1 marks the value as unset: storeOpportunity sends probability only when it is 0 or
     * greater, so 0 is sent and -1 is not.
     */
    private int probability = -1;
    private String leadSource;
    private String campaignId;
    /**
     * Sent as avangate_order_reference_c.
     */
    private String avangateReference;

    public String getId() {
        return id;
    }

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

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSalesStage() {
        return salesStage;
    }

    public void setSalesStage(String salesStage) {
        this.salesStage = salesStage;
    }

    public Date getDateClosed() {
        return dateClosed;
    }

    public void setDateClosed(Date dateClosed) {
        this.dateClosed = dateClosed;
    }

    public String getLeadSource() {
        return leadSource;
    }

    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNextStep() {
        return nextStep;
    }

    public void setNextStep(String nextStep) {
        this.nextStep = nextStep;
    }

    public int getProbability() {
        return probability;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }

    public String getOpportunityType() {
        return opportunityType;
    }

    public void setOpportunityType(String opportunityType) {
        this.opportunityType = opportunityType;
    }

    public String getAvangateReference() {
        return avangateReference;
    }

    public void setAvangateReference(String avangateReference) {
        this.avangateReference = avangateReference;
    }
}
