/*
 * Talks to a SugarCRM REST service by posting JSON-encoded rest_data in multipart form requests.
 * login hashes the password with MD5, sends it and keeps the returned session id in sessionId,
 * which every later request embeds, so login has to come first. The store methods build a name and
 * value list through addField, which drops blank values. They send it with set_entry and write the
 * id found in the response back onto the passed object. The relate methods then read those ids and
 * send set_relationship through addRelationship. The static guess helpers derive a country or
 * website from phone numbers and email addresses without contacting the CRM.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Very simple and preliminary SugarCRM Client
 */
public class SugarCrmClient extends Loggable {
    public static final String DEFAULT_TEAM_ID = "dadc0ee1-36d6-1c71-5b97-54277f759f5b";
    public static final String DEFAULT_ASSIGNED_USER_ID = "98515b2f-4aa7-75a6-1042-542c80d386bc";
    public static final String CONTACT = "Contact";
    public static final String SALES = "Sales";
    public static final String SUPPORT = "Support";
    public static final String INBOUND_CALL = "Inbound_Call";
    private static final String DEFAULT_CAMPAIGN_ID =
        "f366765f-78b8-bef6-7227-54276c8a8d97";
    /**
     * Pattern for every date sent to the CRM, so the time of day is always dropped.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private String baseUrl;
    /**
     * Set by a successful login and reset to null by a failed one. Every request body embeds it by
     * string concatenation, so without a login the text null is sent as the session.
     */
    private String sessionId;
    private String userName;
    private String password;

    /**
     * @param baseUrl
     *            the base URL of the CRM, without the REST service path
     */
    public SugarCrmClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @param controller
     *            the controller to read the configuration from
     * @return client for the settings in the configuration, logged in if
     *         user name and password are set.
     * @throws IOException
     *             if the login request fails
     */
    public static SugarCrmClient fromConfiguration(Controller controller)
        throws IOException
    {
        // Logs in only when the URL and both credentials are non-blank. A login that returns false
        // still yields the client, whose requests then carry a null session; only an IOException
        // from the request reaches the caller.
        String url = ConfigurationServerEntry.SUGAR_URL.getValue(controller);
        String userName = ConfigurationServerEntry.SUGAR_USERNAME
            .getValue(controller);
        String password = ConfigurationServerEntry.SUGAR_PASSWORD
            .getValue(controller);
        SugarCrmClient client = new SugarCrmClient(url);
        if (client.isUrlSet() && StringUtils.isNotBlank(userName)
            && StringUtils.isNotBlank(password))
        {
            client.login(userName, password);
        }
        return client;
    }

    /**
     * @param controller
     *            the controller to read the configuration from
     * @return if URL is configured.
     */
    public static boolean isConfigured(Controller controller) {
        // Checks only the URL, so it is true even when the credentials are missing and
        // fromConfiguration would not log in.
        return StringUtils.isNotBlank(ConfigurationServerEntry.SUGAR_URL
            .getValue(controller));
    }

    /**
     * @return the url is not blank.
     */
    public boolean isUrlSet() {
        return StringUtils.isNotBlank(baseUrl);
    }

    /**
     * Logs into CRM
     * 
     * @param userName
     *            User to log in with.
     * @param password
     *            the password
     * @return if the login succeeded
     * @throws IOException
     *             if the login request fails
     */
    public boolean login(String userName, String password) throws IOException {
        // The credentials are kept on the client; the request itself carries only the MD5 hash of
        // the password.
        this.userName = userName;
        this.password = password;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes with a charset name can throw UnsupportedEncodingException, which is an
            // IOException and passes out of this method.
            byte[] thedigest = md.digest(password.getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, so the hex string has no minus sign.
            // The format gives 32 lower-case hex digits, padded with leading zeros.
            BigInteger bigInt = new BigInteger(1, thedigest);
            String passwordMd5 = String.format("%032x", bigInt);
            // Built by concatenation: the user name is escaped with JSONObject.quote, while the
            // hash consists only of hex digits and needs no escaping.
            String restData = "{\"user_auth\":{\"user_name\":"
                + JSONObject.quote(userName) + ",\"password\":\"" + passwordMd5
                + "\",\"version\":\"1\"}, \"application_name\":\"RestClient\"}";
            if (isFine()) {
                logFine("Logging into " + baseUrl + ", user: " + userName);
            }
            String result = post("login", restData);
            // The session id is found by text search, not JSON parsing. For a response starting
            // {"id":"abc123", i is 0, the value starts 7 characters later and ends at the next
            // quote, index 13, giving abc123. The search for that quote begins at i + 9, two
            // characters into the value.
            int i = result.indexOf("{\"id\":\"");
            if (i >= 0) {
                int l = result.indexOf("\"", i + 9);
                if (l > 0) {
                    sessionId = result.substring(i + 7, l);
                    if (isFine()) {
                        logFine("Login successful " + baseUrl + ", user: "
                            + userName);
                    }
                    return true;
                }
            }
            // Any response without that marker, such as an error object, counts as a failure and
            // clears the session.
            logWarning("Login into " + baseUrl + ", user: " + userName
                + " FAILED. Response: " + result);
            sessionId = null;
            return false;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 for MessageDigest, so this path is not
            // expected; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Manual check against the CRM (system property sugar.url, else a fixed host): logs in, writes a sample account, opportunity and two
     * leads, then links them. Exits with status 0 also on wrong usage.
     */
    public static void main(String... args) throws IOException {
        if (args.length != 2) {
            System.out
                .println("Please specify username and password as parameter.");
            System.out.println("Usage: SugarCRM <username> <password>");
            System.exit(0);
        }
        String userName = args[0];
        String password = args[1];

        // The system property sugar.url (the config key of the CRM) points it elsewhere.
        SugarCrmClient client = new SugarCrmClient(System.getProperty(
            ConfigurationServerEntry.SUGAR_URL.getConfigKey(), "https://www.crm-host.example/crm"));
        client.login(userName, password);
        // The account has a fixed id, so storeAccount sends that id instead of leaving the field
        // out.
        Account2 account = new Account2();
        account.setId("a6178e33-efd2-03d9-6c3d-54200fb7daf5");
        account.setName("Test");
        account
            .setDescription("Test Account für Cloud Sugar API integration. Nicht löschen");
        account.setBillingStreet("Straße 1");
        account.setBillingPostalCode("12345");
        account.setBillingCity("Stadt");
        account.setBillingState("BY");
        account.setBillingCountry("Germany");
        account.setAccountType("Customer");
        account.setCampaignId("f366765f-78b8-bef6-7227-54276c8a8d97");
        account.setEmail("testmail@crm-host.example");
        account.setPhoneFax("+4922133-FAX");
        account.setPhoneOffice("+491234567890");
        account.setWebsite("test.de");
        // Stored before the opportunity and the leads, because the relation made at the end reads
        // the account id.
        client.storeAccount(account);

        Opportunity opportunity = new Opportunity();

        opportunity.setName("Test Opportunity");
        opportunity.setDescription("This is a description");
        opportunity.setDateClosed(new Date());
        opportunity.setSalesStage("Closed Won");
        opportunity.setAmount("1337");
        opportunity.setOpportunityType("Existing Business");
        opportunity.setAccountId("a6178e33-efd2-03d9-6c3d-54200fb7daf5");
        opportunity.setLeadSource("Registration_in_Client");
        // 107 passes the probability >= 0 check in storeOpportunity and is sent as the text 107.
        opportunity.setProbability(107);
        opportunity.setNextStep("Delete this test");
        opportunity.setCampaignId("f366765f-78b8-bef6-7227-54276c8a8d97");

        // The opportunity has no id, so id is left out of the request, and the id from the
        // response is written back for relateLeadToOpportunity to use.
        client.storeOpportunity(opportunity);

        DocumentRecord lead = new DocumentRecord();
        // 390 days in milliseconds is 1000 * 60 * 60 * 24 * 390 = 33,696,000,000, beyond the int
        // range, so the first factor has to be the long 1000L.
        lead.setModifiedDate(new Date(System.currentTimeMillis() + (1000L * 60
            * 60 * 24 * 390)));
        lead.setStatus("Assigned");
        lead.setStatusDescription("Testlead. Kann gelöscht werden");
        lead.setLeadSource("Test");
        lead.setLeadSourceDescription("Our website");
        lead.setCampaignId("f366765f-78b8-bef6-7227-54276c8a8d97");
        lead.setReferredBy("sales@partner");
        lead.setEmail("test@crm-host.example");
        lead.setFirstName("Heinz");
        lead.setLastName("Stockhausen");
        lead.setTitle("Musiker");
        lead.setDepartment("Sirius A");
        lead.setAccountName("Sirius");
        lead.setPhoneWork("+49331222");
        lead.setPhoneFax("+497448-FAX");
        // A mobile number: sent as phone_mobile.
        lead.setPhoneMobile("+4916012345678");
        lead.setWebsite("en.wikipedia.org/wiki/Karlheinz_Stockhausen");
        lead.setStreet("Karlheinz-Stockhausen-Platz 1");
        lead.setPostalCode("51515");
        lead.setCity("Kürten");
        lead.setState("NRW");
        lead.setCountry("Germany");
        lead.setDescription("Erster lead mit der automatischen Anbindung");
        lead.setOpportunityAmount("10 User");
        // Because modifiedDate is set, this request sends date_modified together with
        // update_date_modified set to 0.
        client.storeLead(lead);
        DocumentRecord lead2 = new DocumentRecord();
        // storeLead wrote the CRM id into the first lead's id, so lead2 sends that same id and
        // adds only lastlogin_c to it.
        lead2.setId(lead.getId());
        lead2.setLastLoginDate(new Date());
        client.storeLead(lead2);
        // Both relations rely on the ids written back by the store calls above.
        client.relateLeadToOpportunity(lead, opportunity);
        client.relateLeadToAccount(lead, account);
    }

    /**
     * storeLead sends a lead's id and writes the returned CRM id back there.
     */
    public boolean relateLeadToAccount(DocumentRecord lead, Account2 account)
        throws IOException
    {
        // Links the lead through the leads link field of the Accounts module, and addRelationship
        // also sends lead_role Other. Both ids must already be set, normally by storeAccount and
        // storeLead.
        return addRelationship("Accounts", account.getId(), "leads",
            lead.getId());
    }

    public boolean relateLeadToOpportunity(DocumentRecord lead,
        Opportunity opportunity) throws IOException
    {
        // Same as relateLeadToAccount but from the Opportunities side; the opportunity id normally
        // comes from storeOpportunity.
        return addRelationship("Opportunities", opportunity.getId(), "leads",
            lead.getId());
    }

    /**
     * Sends the account to the Accounts module with set_entry and returns the id found in the
     * response, or null when none is found. On success that id replaces the account's id. Blank
     * fields are dropped by addField, so they are not sent at all.
     */
    public String storeAccount(Account2 account) throws IOException {
        try {
            String json = "{\"session\":\"" + sessionId + "\"";
            json += ",\"module_name\":\"Accounts\"";
            JSONArray nameValueList = new JSONArray();
            nameValueList = addField(nameValueList, "id", account.getId());
            nameValueList = addField(nameValueList, "name", account.getName());
            nameValueList = addField(nameValueList, "description",
                account.getDescription());
            nameValueList = addField(nameValueList, "email1",
                account.getEmail());
            nameValueList = addField(nameValueList, "account_type",
                account.getAccountType());
            nameValueList = addField(nameValueList, "phone_office",
                account.getPhoneOffice());
            nameValueList = addField(nameValueList, "phone_fax",
                account.getPhoneFax());
            nameValueList = addField(nameValueList, "website",
                account.getWebsite());
            nameValueList = addField(nameValueList, "campaign_id",
                account.getCampaignId());
            nameValueList = addField(nameValueList, "billing_address_street",
                account.getBillingStreet());
            nameValueList = addField(nameValueList,
                "billing_address_postalcode",
                account.getBillingPostalCode());
            nameValueList = addField(nameValueList, "billing_address_city",
                account.getBillingCity());
            nameValueList = addField(nameValueList, "billing_address_state",
                account.getBillingState());
            nameValueList = addField(nameValueList, "billing_address_country",
                account.getBillingCountry());

            // Only the field list is serialized by JSONArray; the outer object around it is
            // assembled by hand.
            json += ",\"name_value_list\":" + nameValueList.toString();
            json += "}";
            String result = post("set_entry", json);
            String id = extractId(result);
            if (StringUtils.isNotBlank(id)) {
                account.setId(id);
                logInfo("Updated account in CRM: " + account.getName() + ": "
                    + nameValueList.toString());
            } else {
                // A response without an id is treated as a failure and yields null; no exception
                // is thrown.
                logWarning("Unable to store account: " + result);
            }
            return id;
        } catch (JSONException e) {
            // JSON errors from building the field list reach callers as IOException.
            throw new IOException(e);
        }
    }

    /**
     * Same flow as storeAccount, for the Opportunities module, with two fields that are added only
     * under a condition.
     */
    public String storeOpportunity(Opportunity opportunity) throws IOException {
        try {
            String json = "{\"session\":\"" + sessionId + "\"";
            json += ",\"module_name\":\"Opportunities\"";
            JSONArray nameValueList = new JSONArray();
            nameValueList = addField(nameValueList, "id", opportunity.getId());
            nameValueList = addField(nameValueList, "name",
                opportunity.getName());
            nameValueList = addField(nameValueList, "description",
                opportunity.getDescription());
            nameValueList = addField(nameValueList, "account_id",
                opportunity.getAccountId());
            nameValueList = addField(nameValueList, "account_name",
                opportunity.getAccountName());
            nameValueList = addField(nameValueList, "amount",
                opportunity.getAmount());
            nameValueList = addField(nameValueList, "opportunity_type",
                opportunity.getOpportunityType());
            nameValueList = addField(nameValueList, "next_step",
                opportunity.getNextStep());
            // The default -1 is left out; any value of 0 or greater is sent as its decimal text.
            if (opportunity.getProbability() >= 0) {
                nameValueList = addField(nameValueList, "probability",
                    String.valueOf(opportunity.getProbability()));
            }

            nameValueList = addField(nameValueList, "sales_stage",
                opportunity.getSalesStage());
            nameValueList = addField(nameValueList, "lead_source",
                opportunity.getLeadSource());
            nameValueList = addField(nameValueList, "campaign_id",
                opportunity.getCampaignId());
            nameValueList = addField(nameValueList,
                "avangate_order_reference_c",
                opportunity.getAvangateReference());
            // A null dateClosed is skipped. A new SimpleDateFormat is made on each call, since
            // that class is not thread-safe.
            if (opportunity.getDateClosed() != null) {
                String dateClosed = new SimpleDateFormat(DATE_FORMAT)
                    .format(opportunity.getDateClosed());
                nameValueList = addField(nameValueList, "date_closed",
                    dateClosed);
            }
            json += ",\"name_value_list\":" + nameValueList.toString();
            json += "}";
            String result = post("set_entry", json);
            String id = extractId(result);
            if (StringUtils.isNotBlank(id)) {
                opportunity.setId(id);
                logInfo("Updated opportunity in CRM: " + opportunity.getName()
                    + ": " + nameValueList.toString());
            } else {
                logWarning("Unable to store opportunity: " + result);
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds a lead to the crm
     * 
     * @param lead
     *            the lead to add
     * @return the added lead id
     * @throws IOException
     *             if the request fails
     */
    public String storeLead(DocumentRecord lead) throws IOException {
        try {
            String json = "{\"session\":\"" + sessionId + "\"";
            json += ",\"module_name\":\"Leads\"";
            JSONArray nameValueList = new JSONArray();
            // Blank values are dropped here as well, so a lead holding only an id and a last
            // login, like lead2 in main, sends only those fields.
            nameValueList = addField(nameValueList, "email1", lead.getEmail());
            nameValueList = addField(nameValueList, "id", lead.getId());
            // A set modifiedDate is sent as a day, together with update_date_modified set to 0.
            if (lead.getModifiedDate() != null) {
                String date = new SimpleDateFormat(DATE_FORMAT)
                    .format(lead.getModifiedDate());
                nameValueList = addField(nameValueList, "date_modified", date);
                nameValueList = addField(nameValueList,
                    "update_date_modified", "0");
            }
            nameValueList = addField(nameValueList, "first_name",
                lead.getFirstName());
            nameValueList = addField(nameValueList, "last_name",
                lead.getLastName());
            nameValueList = addField(nameValueList, "title",
                lead.getTitle());
            nameValueList = addField(nameValueList, "department",
                lead.getDepartment());
            nameValueList = addField(nameValueList, "account_name",
                lead.getAccountName());
            nameValueList = addField(nameValueList, "phone_work",
                lead.getPhoneWork());
            nameValueList = addField(nameValueList, "phone_mobile",
                lead.getPhoneMobile());
            nameValueList = addField(nameValueList, "phone_fax",
                lead.getPhoneFax());
            nameValueList = addField(nameValueList, "website",
                lead.getWebsite());

            nameValueList = addField(nameValueList, "primary_address_street",
                lead.getStreet());
            nameValueList = addField(nameValueList, "primary_address_city",
                lead.getCity());
            nameValueList = addField(nameValueList, "primary_address_state",
                lead.getState());
            nameValueList = addField(nameValueList,
                "primary_address_postalcode", lead.getPostalCode());

            nameValueList = addField(nameValueList,
                "primary_address_country", lead.getCountry());

            nameValueList = addField(nameValueList, "description",
                lead.getDescription());
            nameValueList = addField(nameValueList, "opportunity_amount",
                lead.getOpportunityAmount());
            nameValueList = addField(nameValueList, "lead_source",
                lead.getLeadSource());
            nameValueList = addField(nameValueList, "lead_source_description",
                lead.getLeadSourceDescription());

            nameValueList = addField(nameValueList, "refered_by",
                lead.getReferredBy());
            nameValueList = addField(nameValueList, "campaign_id",
                lead.getCampaignId());
            nameValueList = addField(nameValueList, "status",
                lead.getStatus());
            nameValueList = addField(nameValueList, "status_description",
                lead.getStatusDescription());
            if (lead.getLastLoginDate() != null) {
                // Only the day of the last login is sent.
                String lastLogin = new SimpleDateFormat(DATE_FORMAT)
                    .format(lead.getLastLoginDate());
                nameValueList = addField(nameValueList, "lastlogin_c",
                    lastLogin);
            }

            json += ",\"name_value_list\":" + nameValueList.toString();
            json += "}";
            String result = post("set_entry", json);
            String id = extractId(result);
            if (StringUtils.isNotBlank(id)) {
                // The returned id goes into the lead's id, where relateLeadToAccount and
                // relateLeadToOpportunity read it.
                lead.setId(id);
                // Leads without an email are logged only at fine level.
                if (StringUtils.isNotBlank(lead.getEmail())) {
                    logInfo("Updated lead in CRM: " + lead.getEmail() + ": "
                        + nameValueList.toString());
                } else {
                    logFine("Updated lead in CRM: " + nameValueList.toString());
                }
            } else {
                logWarning("Unable to store lead: " + result);
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * @param phone
     *            the phone number
     * @return the country guessed from the dialing prefix or null if unknown
     */
    public static String guessCountryFromPhone(String phone) {
        // Every + becomes 00, so +49 and 0049 match the same prefixes. Spaces are not removed, so
        // + 49 becomes 00 49 and matches nothing.
        phone = phone.replace("+", "00");
        // By operator precedence this reads as national 0 but not 00, or 0049. So 030123 and
        // +4930123 both give Germany, while 0033 goes on to France.
        if (!phone.startsWith("00") && phone.startsWith("0")
            || phone.startsWith("0049"))
        {
            return "Germany";
        }
        // Any number with country code 1 matches here.
        if (phone.startsWith("001")) {
            return "United States";
        }
        if (phone.startsWith("0041")) {
            return "Switzerland";
        }
        if (phone.startsWith("0031")) {
            return "Netherlands";
        }
        if (phone.startsWith("0033")) {
            return "France";
        }
        if (phone.startsWith("0034")) {
            return "Spain";
        }
        // Checking 0034 first does no harm, because 00353 begins with 0035, not 0034.
        if (phone.startsWith("00353")) {
            return "Ireland";
        }
        if (phone.startsWith("0039")) {
            return "Italy";
        }
        if (phone.startsWith("0043")) {
            return "Austria";
        }
        if (phone.startsWith("0044")) {
            return "United Kingdom";
        }
        if (phone.startsWith("0047")) {
            return "Norway";
        }
        if (phone.startsWith("0064")) {
            return "New Zealand";
        }
        if (phone.startsWith("0091")) {
            return "India";
        }
        // Any other prefix, including a number that does not start with 0 or +, gives null.
        return null;
    }

    /**
     * @param email
     *            the email address
     * @return the upper case two letter top level domain or null
     */
    public static String guessCountryFromEmail(String email) {
        if (email == null) {
            return null;
        }
        try {
            int i = email.lastIndexOf(".");
            if (i <= 0) {
                return null;
            }
            String code = email.substring(i + 1).trim().toUpperCase();
            return code.length() == 2 ? code : null;
        } catch (Exception e) {
            Logger.getLogger(SugarCrmClient.class.getName()).log(Level.SEVERE,
                "Unable to parse/guess country from email: " + email + ". " + e,
                e);
            return null;
        }
    }

    /**
     * @param email
     *            the email address
     * @return the website of the email's domain or null for free mail
     *         addresses
     */
    public static String guessWebsiteFromEmail(String email) {
        if (email == null) {
            return null;
        }
        try {
            // Free mail addresses and any address containing switchdata, in any letter case, give
            // null.
            if (MailService.isFreeMailAddress(email)
                || email.toLowerCase().contains("switchdata"))
            {
                return null;
            }
            int i = email.indexOf("@");
            String host = email.substring(i + 1).trim().toLowerCase();
            return "www." + host;
        } catch (Exception e) {
            Logger.getLogger(SugarCrmClient.class.getName()).log(Level.SEVERE,
                "Unable to parse/guess website from email: " + email + ". " + e,
                e);
            return null;
        }
    }

    /**
     * Text search for the first key ending in id that has a string value. In
     * {"id":"abc","entry_list":{}} the marker is at index 2, the value starts 5 characters later
     * at 7, and the closing quote, searched for from 9, is at 10, giving abc. Returns null when
     * the marker or the closing quote is missing.
     */
    private String extractId(String result) {
        int i = result.indexOf("id\":\"");
        if (i >= 0) {
            int l = result.indexOf("\"", i + 7);
            if (l > 0) {
                return result.substring(i + 5, l);
            }
        }
        return null;
    }

    /**
     * Adds a name/value pair unless the value is blank.
     *
     * @return the jsonArray
     * @throws JSONException
     */
    private JSONArray addField(JSONArray jsonArray, String name, String value)
        throws JSONException
    {
        // Null and blank values are dropped, so a null getter result never reaches the JSON. Kept
        // values are trimmed and passed through VelocityTools.escapeXSite before they are sent.
        if (StringUtils.isBlank(value)) {
            return jsonArray;
        }
        JSONObject jsonOject = new JSONObject().put("name", name).put("value",
            VelocityTools.escapeXSite(value.trim()).toString());
        jsonArray.put(jsonOject);
        // Returns the same array it was given, which lets callers chain calls by reassigning.
        return jsonArray;
    }

    /**
     * Adds a relationship
     *
     * @return if the relationship was added
     * @throws IOException
     */
    private boolean addRelationship(String module, String moduleId,
        String linkFieldName, String... relatedIds) throws IOException
    {
        try {
            // Module, module id and link field are concatenated into the JSON as they are; the
            // related ids become a JSON array, one entry per id, in the given order.
            String json = "{\"session\":\"" + sessionId + "\"";
            json += ",\"module_name\":\"" + module + "\"";
            json += ",\"module_id\":\"" + moduleId + "\"";
            json += ",\"link_field_name\":\"" + linkFieldName + "\"";
            JSONArray relatedIdsArray = new JSONArray();
            for (String relatedId : relatedIds) {
                relatedIdsArray.put(relatedId);
            }
            json += ",\"related_ids\":" + relatedIdsArray.toString();
            JSONArray nameValueList = new JSONArray();

            // Every relationship is sent with lead_role Other.
            nameValueList = addField(nameValueList, "lead_role", "Other");
            json += ",\"name_value_list\":" + nameValueList.toString();

            json += "}";
            String result = post("set_relationship", json);
            // Success when the response reports at least one created and no failed relation,
            // e.g. {"created":1,"failed":0}; {"created":0,"failed":0} or no JSON is a failure.
            boolean ok = false;
            if (result != null) {
                try {
                    JSONObject response = new JSONObject(result);
                    ok = response.optInt("created", 0) > 0
                        && response.optInt("failed", 0) == 0;
                } catch (JSONException e) {
                    ok = false;
                }
            }
            if (ok) {
                logInfo("Added to " + module + " " + moduleId + ": "
                    + linkFieldName);
            } else {
                logWarning("Failed to add to " + module + " " + moduleId + ": "
                    + linkFieldName + ": " + result);
            }
            return ok;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends one REST call as a UTF-8 multipart form to baseUrl plus /service/v4_1/rest.php?, with
     * method, JSON input and response types, and the payload in rest_data. The HTTP status is not
     * examined: any response body is returned as UTF-8 text and left to the caller's parsing.
     */
    private String post(String method, String restData) throws IOException {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setCharset(Convert.UTF8);
        entityBuilder.addTextBody("method", method);
        entityBuilder.addTextBody("input_type", "JSON");
        entityBuilder.addTextBody("response_type", "JSON");
        entityBuilder.addTextBody("rest_data", restData, ContentType
            .create("text/plain", Convert.UTF8));
        String strUrl = baseUrl + "/service/v4_1/rest.php?";
        HttpPost httpPost = new HttpPost(strUrl);
        httpPost.setEntity(entityBuilder.build());
        // A new HTTP client is built for each call and closed in the finally block, even when the
        // request or the read fails.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            HttpResponse response;
            try {
                response = client.execute(httpPost);
            } catch (ClientProtocolException e) {
                // Protocol errors are wrapped so that callers deal only with IOException.
                throw new IOException(e);
            }
            byte[] data = StreamUtils
                .readIntoByteArray(response.getEntity().getContent());
            return new String(data, Convert.UTF8);
        } finally {
            client.close();
        }
    }
}
