/*
 * Holds a stored user account: identity, credentials, emails, devices, tokens, groups and directly
 * granted permissions, and answers access questions from them. Permissions are stored as id
 * strings and converted through PermissionIds. Access checks combine direct permissions, group
 * permissions and inheritance from a subfolder to the folder that encloses it. Emails are kept raw
 * with an optional source suffix, so LDAP and SAML synchronisation can remove only the addresses
 * they added. convertCollections swaps the persistence collections for plain ones before a
 * detached account is used or serialized, and writeObject sends the known folders along.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account: identity, password, emails, profile, organization, online storage
 * subscription, permissions (direct and through groups), devices, tokens for other services.
 * Equal when the OIDs are equal. Persistent as table Account:
 * <ul>
 * <li>Account_emails(Account_oid, element): raw emails, lower case; an email delivered by an
 * identity source carries it as suffix after ':' ({@code jane@example.com:SAML},
 * {@code jane@example.com:<LDAP server or search base>})</li>
 * <li>Account_permissions(Account_oid, element): ids of the directly granted permissions</li>
 * <li>Account_Groups(Account_oid, AGroup_oid): group memberships</li>
 * <li>Account_tokens(Account_oid, serviceInfo_id, token): access tokens for other services</li>
 * <li>Account_devices(Account_oid, devices_id), Account_licenseKeyFileList(Account_oid, element)</li>
 * </ul>
 * Authentication source: LDAP if an LDAP DN is set, Shibboleth if a persistent id is set, RADIUS
 * if the password starts with {@value #RADIUS_PASSWORD_PREFIX}, else the database (salted password
 * hash).
 */
@Entity
@Table(name = "Account")
public class Account implements Serializable, Auditable {

    private static final long serialVersionUID = 100L;

    /** Password prefix marking an account that authenticates against RADIUS. */
    public static final String RADIUS_PASSWORD_PREFIX = "RADIUS:";

    /** Suffix source of emails delivered by SAML (Shibboleth). */
    public static final String SAML_EMAIL_SOURCE = "SAML";

    /**
     * Separates the address from its source in raw emails. Only the first ':' splits, so a source
     * may itself contain ':'.
     */
    private static final char EMAIL_SOURCE_SEPARATOR = ':';

    private static final int OTP_LENGTH = 32;
    /**
     * The alphabet has 62 letters and digits. 32 characters drawn uniformly give about 190 bits of
     * randomness (32 × log2 62 ≈ 32 × 5.95).
     */
    private static final char[] OTP_CHARS = (
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789").toCharArray();
    /**
     * One SecureRandom serves all accounts, and SecureRandom can be called from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The OID is the primary key and the only basis of equals and hashCode, so it must not change
     * once the account is stored or placed in a set.
     */
    @Id
    @Column(length = 255)
    private String oid;

    @Column(length = 512)
    private String username;

    /** Salted password hash (see {@link LoginUtil#hashPassword(char[])}) or a prefixed token. */
    @Column(length = 1024)
    private String password;

    @Column(length = 255)
    private String otp;

    @Column(length = 1024)
    private String twoFactorAuthenticationToken;

    @Column(length = 1024)
    private String encodedRecoveryPhrase;

    @Column(length = 255)
    private String firstname;

    @Column(length = 255)
    private String surname;

    @Column(length = 255)
    private String title;

    @Column(length = 255)
    private String telephone;

    @Column(length = 64)
    private String language;

    @Column(length = 1024)
    private String custom1;

    @Column(length = 1024)
    private String custom2;

    @Column(length = 1024)
    private String custom3;

    @Column(length = 100000)
    private String notes;

    /**
     * Holds the JSON object as text. Every put parses and re-serializes the whole of it.
     */
    @Column(length = 100000)
    private String jsonData;

    @Column(length = 1024)
    private String ldapDN;

    @Column(length = 1024)
    private String shibbolethPersistentID;

    /**
     * Any non-blank value makes the account a member of that organization;
     * isAdminOfOwnOrganization looks up the admin permission by this OID.
     */
    @Column(length = 255)
    private String organizationOID;

    /** Storage location of the account's folders on the server, null for the default. */
    @Column(length = 2048)
    private String basePath;

    @Temporal(TemporalType.TIMESTAMP)
    private Date registerDate;

    /** Activation date, null while not activated. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date activated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastLoginDate;

    /**
     * Holds the node of the last client login. It becomes null after a web login, or when that
     * device is removed.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "lastLoginFrom_id")
    private MemberInfo lastLoginFrom;

    /** The server hosting the account; null if unassigned. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "server_id")
    private ServerInfo server;

    /** True if the account must stay on its server (no automatic move). */
    private boolean serverStatic;

    private boolean proUser;

    /** Maximum number of own folders, null or negative for unlimited. */
    private Integer maxFolders;

    /** Number of devices (computers) the subscription covers. */
    private int autoRenewDevices;

    @Temporal(TemporalType.TIMESTAMP)
    private Date autoRenewTill;

    private int agreedToSVersion;

    /**
     * New accounts send email unless this is switched off.
     */
    private boolean sendEmail = true;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "defaultSynchronizedFolder_id")
    private FolderInfo defaultSynchronizedFolder;

    /**
     * This embedded value can come back null from the database, and getOSSubscription repairs that
     * when it is next read.
     */
    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();

    /**
     * Stores raw emails, each an address with an optional ":source". A List keeps the order in
     * which they were added, so getEmail picks the first one.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_emails", joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element", length = 1024)
    private List<String> emails = new ArrayList<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_licenseKeyFileList",
        joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element", length = 1024)
    private List<String> licenseKeyFileList = new ArrayList<>();

    /**
     * Stores permission ids, which PermissionIds converts on each read. As a Set of strings, a
     * granted id is stored only once.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_permissions", joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element", length = 1024)
    private Set<String> permissions = new HashSet<>();

    /** The folders of the permissions as known here, sent along so other servers know them. */
    @javax.persistence.Transient
    private Collection<FolderInfo> knownFolders;

    /**
     * Groups are loaded eagerly with the account, because every access check also asks each group.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "Account_Groups", joinColumns = @JoinColumn(name = "Account_oid"),
        inverseJoinColumns = @JoinColumn(name = "AGroup_oid"))
    private Set<Group> groups = new HashSet<>();

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "Account_devices", joinColumns = @JoinColumn(name = "Account_oid"),
        inverseJoinColumns = @JoinColumn(name = "devices_id"))
    private Set<MemberInfo> devices = new HashSet<>();

    /**
     * Tokens are keyed by the service's ServerInfo. setToken removes the entry for a null token
     * instead of storing null.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_tokens", joinColumns = @JoinColumn(name = "Account_oid"))
    @MapKeyJoinColumn(name = "serviceInfo_id")
    @Column(name = "token", length = 2048)
    private Map<ServerInfo, String> tokens = new HashMap<>();

    /**
     * The audit fields are written only by setCreatedNowBy and setModifiedNowBy.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Column(length = 512)
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    @Column(length = 512)
    private String modifiedBy;

    /**
     * A new account with a fresh OID. Use {@link AccountFactory} for accounts with the configured
     * defaults.
     */
    public Account() {
        // The OID is assigned at construction, so even an unsaved account has the identity that
        // equals uses.
        this.oid = IdGenerator.makeId();
    }

    /**
     * A new account with the given OID (e.g. "M_&lt;user&gt;" of a migrated account).
     */
    public Account(String oid) {
        // The OID is taken as given, null included; isValid and equals then work with that value.
        this.oid = oid;
    }

    // Identity ***************************************************************

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return first name and surname if known, else the username.
     */
    public String getDisplayName() {
        String first = firstname != null ? firstname.trim() : "";
        String last = surname != null ? surname.trim() : "";
        // Missing name parts become empty strings and the joined text is trimmed. Firstname "Ann"
        // with no surname gives "Ann", and with neither the result is the username.
        String name = (first + ' ' + last).trim();
        return name.isEmpty() ? username : name;
    }

    /**
     * @return true for a real account with OID and username (an {@link AnonymousAccount} is not).
     */
    public boolean isValid() {
        // A whitespace-only OID or username counts as missing.
        return oid != null && !oid.trim().isEmpty() && username != null
            && !username.trim().isEmpty();
    }

    public AccountInfo createInfo() {
        return new AccountInfo(oid, username);
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getNotes() {
        return notes;
    }

    public void addNotesWithDate(String text) {
        notes = Notes.append(notes, text);
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public int getAgreedToSVersion() {
        return agreedToSVersion;
    }

    public void setAgreedToSVersion(int agreedToSVersion) {
        this.agreedToSVersion = agreedToSVersion;
    }

    // JSON data **************************************************************

    /**
     * @return the stored JSON data, an empty object if none. Changes take effect via
     *         {@link #setJSONObject(JSONObject)}.
     */
    public JSONObject getJSONObject() {
        return JsonData.parse(jsonData);
    }

    public void setJSONObject(JSONObject json) {
        jsonData = json != null ? json.toString() : null;
    }

    /**
     * Sets one value in the JSON data.
     */
    public void put(String key, String value) {
        // The JSON is parsed, changed and written back whole, so each put replaces the entire
        // stored text.
        JSONObject json = getJSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The JSONException is turned into an unchecked IllegalArgumentException, so callers
            // need no JSON-specific handling.
            throw new IllegalArgumentException("Unable to set " + key + ": " + e, e);
        }
        setJSONObject(json);
    }

    // Password, OTP, 2FA *****************************************************

    /**
     * @return the stored password hash or prefixed token, null if none.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Stores a salted hash of the password.
     */
    public void setPasswordSalted(char[] plain) {
        Reject.ifNull(plain, "Password is null");
        // Only the salted hash from LoginUtil is kept in the field.
        password = LoginUtil.hashPassword(plain);
    }

    /**
     * Stores a salted hash of the password; null leaves the account without password (an
     * invited account, whose owner sets one through the invitation link).
     */
    public void setPasswordSalted(String plain) {
        if (plain == null) {
            password = null;
            return;
        }
        // The temporary char array is wiped in finally, also when hashing throws.
        char[] chars = plain.toCharArray();
        try {
            setPasswordSalted(chars);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Stores prefix + value as password without hashing: a marker of another authentication
     * source (e.g. a Shibboleth login token), never a user's password.
     */
    public void setPasswordPlain(String prefix, String value) {
        // Null parts become empty strings. setPasswordPlain("RADIUS:", "x") stores "RADIUS:x",
        // which authByRADIUS then recognises, and two nulls store "".
        password = (prefix != null ? prefix : "") + (value != null ? value : "");
    }

    /**
     * @return true if the password matches the stored hash.
     */
    public boolean passwordMatches(char[] plain) {
        // With no given password or no stored hash the result is false, so an invited account
        // without a password cannot log in by password.
        return plain != null && password != null
            && LoginUtil.passwordMatches(plain, password);
    }

    public void setEncodedRecoveryPhrase(String encodedRecoveryPhrase) {
        this.encodedRecoveryPhrase = encodedRecoveryPhrase;
    }

    /**
     * @return true if the recovery phrase matches the stored (hashed) one.
     */
    public boolean recoveryPhraseMatches(char[] phrase) {
        // Follows the same rule as passwordMatches: the phrase is checked against its stored hash
        // with LoginUtil.
        return phrase != null && encodedRecoveryPhrase != null
            && LoginUtil.passwordMatches(phrase, encodedRecoveryPhrase);
    }

    public String getTwoFactorAuthenticationToken() {
        return twoFactorAuthenticationToken;
    }

    public void setTwoFactorAuthenticationToken(String token) {
        this.twoFactorAuthenticationToken = token;
    }

    public boolean hasTwoFactorAuthenticationToken() {
        // A token made only of whitespace counts as absent.
        return twoFactorAuthenticationToken != null
            && !twoFactorAuthenticationToken.trim().isEmpty();
    }

    public String getOTP() {
        return otp;
    }

    /**
     * Sets a new one-time password: {@value #OTP_LENGTH} random letters and digits.
     *
     * @return the new one-time password
     */
    public String generateAndSetOTP() {
        char[] chars = new char[OTP_LENGTH];
        for (int i = 0; i < chars.length; i++) {
            // Each character is drawn on its own from the 62-character alphabet. Calling this
            // again replaces the previous OTP.
            chars[i] = OTP_CHARS[RANDOM.nextInt(OTP_CHARS.length)];
        }
        otp = new String(chars);
        return otp;
    }

    public void invalidateOTP() {
        otp = null;
    }

    // Authentication source **************************************************

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    public String getShibbolethPersistentID() {
        return shibbolethPersistentID;
    }

    public void setShibbolethPersistentID(String shibbolethPersistentID) {
        this.shibbolethPersistentID = shibbolethPersistentID;
    }

    public boolean authByLDAP() {
        return notBlank(ldapDN);
    }

    public boolean authByShibboleth() {
        return notBlank(shibbolethPersistentID);
    }

    public boolean authByRADIUS() {
        // The prefix test is case-sensitive, so "radius:x" does not mark a RADIUS account.
        return password != null && password.startsWith(RADIUS_PASSWORD_PREFIX);
    }

    public boolean authByDatabase() {
        // Any LDAP DN, Shibboleth id or RADIUS prefix takes the account off the database source.
        // This is true only when none of them applies.
        return !authByLDAP() && !authByShibboleth() && !authByRADIUS();
    }

    // Emails *****************************************************************

    /**
     * @return the email addresses without their source, lower case, without duplicates, in the
     *         order added.
     */
    public List<String> getEmails() {
        Set<String> result = new LinkedHashSet<>();
        for (String raw : emails) {
            String email = emailOf(raw);
            if (!email.isEmpty()) {
                result.add(email);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * @return the stored emails including their source suffix (e.g. "jane@example.com:SAML").
     */
    public Set<String> getRawEmails() {
        // Returns a copy, so changes to the result do not reach the account.
        return new LinkedHashSet<>(emails);
    }

    /**
     * @return the first email; the username if there is none and it is an email; else null.
     */
    public String getEmail() {
        List<String> list = getEmails();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        // Falls back to a username that contains '@', lower-cased the same way as stored emails.
        if (username != null && username.contains("@")) {
            return username.trim().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Adds an email entered by the user or an admin.
     *
     * @return true if added, false if blank or already present (in any form).
     */
    public boolean addEmail(String email) {
        return addEmail(email, null);
    }

    /**
     * Adds an email delivered by an LDAP directory.
     *
     * @param source
     *            the LDAP server or search base the email came from, null for none
     * @return true if added, false if blank or already present (in any form).
     */
    public boolean addEmail(String email, String source) {
        String e = normalizeEmail(email);
        // Duplicates are found by address whatever their source, so an address first added by an
        // admin is not added again with an LDAP or SAML source.
        if (e.isEmpty() || hasEmail(e)) {
            return false;
        }
        emails.add(notBlank(source) ? e + EMAIL_SOURCE_SEPARATOR + source.trim() : e);
        return true;
    }

    /**
     * Adds an email delivered by SAML (Shibboleth).
     *
     * @return true if added, false if blank or already present (in any form).
     */
    public boolean addSamlEmail(String email) {
        return addEmail(email, SAML_EMAIL_SOURCE);
    }

    /**
     * Removes an email: given with its source (as in {@link #getRawEmails()}) only that entry,
     * given as plain address all entries of that address.
     *
     * @return true if any entry was removed.
     */
    public boolean removeEmail(String email) {
        if (email == null) {
            return false;
        }
        String raw = email.trim();
        if (sourceOf(raw) != null) {
            return emails.removeIf(e -> e.equalsIgnoreCase(raw));
        }
        String address = emailOf(raw);
        // A plain address removes every entry with that address, whatever its source.
        return emails.removeIf(e -> emailOf(e).equals(address));
    }

    /**
     * Removes the SAML delivered emails not in the given list.
     *
     * @return true if any was removed.
     */
    public boolean removeNonExistingSamlEmails(List<String> current) {
        Set<String> keep = normalizedSet(current);
        // Only entries whose source is SAML can be removed. Entries added by an admin and LDAP
        // entries stay even when they are missing from the list, which is normalized the same way
        // as the stored addresses.
        return emails.removeIf(e -> SAML_EMAIL_SOURCE.equalsIgnoreCase(sourceOf(e))
            && !keep.contains(emailOf(e)));
    }

    /**
     * Removes the emails delivered by the given LDAP source that are not in the given list.
     *
     * @return true if any was removed.
     */
    public boolean removeNonExistingLdapEmails(List<String> current, String source) {
        Set<String> keep = normalizedSet(current);
        // A null source removes nothing. The argument is trimmed and compared ignoring case, while
        // the stored suffix is compared as stored.
        return emails.removeIf(e -> source != null && source.trim().equalsIgnoreCase(sourceOf(e))
            && !keep.contains(emailOf(e)));
    }

    /**
     * Removes all emails delivered by LDAP (those with a source other than SAML).
     *
     * @return true if any was removed.
     */
    public boolean removeLdapEmails() {
        return emails.removeIf(e -> {
            String source = sourceOf(e);
            // Any source other than SAML counts as LDAP, so entries without a source survive.
            return source != null && !SAML_EMAIL_SOURCE.equalsIgnoreCase(source);
        });
    }

    /**
     * Expects an address that is already normalized and compares it with the address part of each
     * raw entry.
     */
    private boolean hasEmail(String address) {
        for (String e : emails) {
            if (emailOf(e).equals(address)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> normalizedSet(Collection<String> list) {
        Set<String> set = new HashSet<>();
        if (list != null) {
            for (String s : list) {
                String e = normalizeEmail(s);
                if (!e.isEmpty()) {
                    set.add(e);
                }
            }
        }
        return set;
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : emailOf(email.trim().toLowerCase(Locale.ROOT));
    }

    private static String emailOf(String raw) {
        if (raw == null) {
            return "";
        }
        int i = raw.indexOf(EMAIL_SOURCE_SEPARATOR);
        // The text before the first ':' is the address; without a ':' the whole value is. The
        // result is trimmed and lower-cased, so blank input gives "".
        return (i >= 0 ? raw.substring(0, i) : raw).trim().toLowerCase(Locale.ROOT);
    }

    private static String sourceOf(String raw) {
        int i = raw != null ? raw.indexOf(EMAIL_SOURCE_SEPARATOR) : -1;
        // Returns everything after the first ':', untrimmed, or null when there is no ':'. Callers
        // treat null as an entry added by a user or an admin.
        return i >= 0 ? raw.substring(i + 1) : null;
    }

    // Dates and login ********************************************************

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    /**
     * @return the activation date, null while not activated.
     */
    public Date getActivationDate() {
        return activated;
    }

    public void setActivationDate(Date activationDate) {
        this.activated = activationDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public MemberInfo getLastLoginFrom() {
        return lastLoginFrom;
    }

    /**
     * Records a login now: sets the last login date, the node logged in from (null for a web
     * login) and adds that node to the devices.
     *
     * @return true if node or devices changed, which needs a full store of the account.
     */
    public boolean setLastLoginFrom(MemberInfo node) {
        // The date is set on every call but does not count as a change on its own.
        lastLoginDate = new Date();
        // Going from a client login to a web login (node null) also counts as a change.
        boolean changed = !Objects.equals(lastLoginFrom, node);
        lastLoginFrom = node;
        // Devices are only added here; removeDevice is the way to drop one.
        if (node != null && !devices.contains(node)) {
            devices.add(node);
            changed = true;
        }
        return changed;
    }

    // Server *****************************************************************

    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    /**
     * @return true if the account must stay on its server.
     */
    public boolean isServerStatic() {
        return serverStatic;
    }

    /**
     * @return true if the account is hosted by a federated service (another service).
     */
    public boolean isFederatedAccount() {
        // Delegates to ServerInfo, so an account without a server is never federated.
        return server != null && server.isFederatedService();
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    // Organization ***********************************************************

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isMemberOfOrganization() {
        return notBlank(organizationOID);
    }

    /**
     * @return true if the account may administrate at least one organization.
     */
    public boolean isAdminOfAnyOrganization() {
        // Scans direct and group permissions for an organization admin permission, whatever
        // organization it names.
        for (Permission p : getAllPermissions()) {
            if (p instanceof OrganizationAdminPermission) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the account administrates the organization it is a member of.
     */
    public boolean isAdminOfOwnOrganization() {
        // Needs an OrganizationAdminPermission equal to one for the account's own organization OID
        // among its direct or group permissions.
        return isMemberOfOrganization()
            && getAllPermissions().contains(new OrganizationAdminPermission(organizationOID));
    }

    // Subscription and limits ************************************************

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // Hibernate leaves an embedded value null when all its columns are null.
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    public boolean isProUser() {
        return proUser;
    }

    /**
     * @return true if the account has no storage of its own: it may not own folders and receives
     *         at most the configured limited-user permission.
     */
    public boolean isLimitedUser() {
        OnlineStorageSubscription sub = getOSSubscription();
        // An account is limited when its subscription is neither unlimited nor has positive
        // storage, unless it holds the admin permission. For example, storage 0 without unlimited
        // gives true for a non-admin and false for an admin.
        return !sub.isUnlimited() && sub.getStorageSize() <= 0
            && !hasPermission(AdminPermission.INSTANCE);
    }

    public int getAutoRenewDevices() {
        return autoRenewDevices;
    }

    /**
     * Sets the subscription terms.
     *
     * @param devices
     *            number of devices covered
     * @param till
     *            the end of the renewal period, null for none
     * @param pro
     *            true for a pro user
     */
    public void setAutoRenew(int devices, Date till, boolean pro) {
        this.autoRenewDevices = devices;
        this.autoRenewTill = till;
        this.proUser = pro;
    }

    /**
     * @return the maximum number of own folders, null or negative for unlimited.
     */
    public Integer getMaxFolders() {
        return maxFolders;
    }

    public void setMaxFolders(int maxFolders) {
        this.maxFolders = maxFolders;
    }

    public void setMaxFoldersUnlimited() {
        // -1 marks unlimited, and isMaxFoldersUnlimited treats any negative value or null the same
        // way.
        this.maxFolders = -1;
    }

    public boolean isMaxFoldersUnlimited() {
        return maxFolders == null || maxFolders < 0;
    }

    public List<String> getLicenseKeyFiles() {
        // Returns the live list, so changes the caller makes also change the account.
        return licenseKeyFileList;
    }

    public void addLicenseKeyFile(String file) {
        // Duplicate file names are ignored by exact string comparison.
        if (file != null && !licenseKeyFileList.contains(file)) {
            licenseKeyFileList.add(file);
        }
    }

    /**
     * Enables a disabled account: clears the warnings and disablings of its subscription and
     * re-enables the sync of its folders.
     */
    public void enable(Controller controller) {
        getOSSubscription().enable();
        enableSync(controller);
    }

    /**
     * Re-enables the sync of the own folders loaded on this server that were stopped (manual
     * synchronization) when the account was disabled.
     *
     * @return the number of folders whose sync was enabled
     */
    public int enableSync(Controller controller) {
        Reject.ifNull(controller, "Controller");
        int enabled = 0;
        // Only folders the account owns and that are loaded on this server are considered.
        for (FolderInfo folderInfo : getFoldersCharged()) {
            Folder folder = folderInfo.getFolder(controller);
            if (folder != null
                && SyncProfile.MANUAL_SYNCHRONIZATION.equals(folder.getSyncProfile()))
            {
                // Any owned folder on manual synchronization is switched to the controller's
                // default profile. The returned count includes only these folders.
                folder.setSyncProfile(SyncProfile.getDefault(controller));
                enabled++;
            }
        }
        return enabled;
    }

    // Devices and tokens *****************************************************

    /**
     * @return the devices (client nodes) the account logged in from.
     */
    public Collection<MemberInfo> getDevices() {
        // Returns the live set, so changes by the caller also change the account.
        return devices;
    }

    /**
     * @return true if the device was known and is removed.
     */
    public boolean removeDevice(MemberInfo device) {
        boolean removed = devices.remove(device);
        // The last login node is cleared when it is the removed device, so it does not keep
        // pointing at a device that is gone.
        if (removed && Objects.equals(lastLoginFrom, device)) {
            lastLoginFrom = null;
        }
        return removed;
    }

    /**
     * @return the access tokens for other services, by service.
     */
    public Map<ServerInfo, String> getTokens() {
        return tokens;
    }

    /**
     * @return the access token for the service, null if none.
     */
    public String getToken(ServerInfo service) {
        return tokens.get(service);
    }

    public void setToken(ServerInfo service, String token) {
        Reject.ifNull(service, "Service is null");
        // A null token removes the entry, so getToken then returns null for this service, as it
        // does for an unknown one.
        if (token == null) {
            tokens.remove(service);
        } else {
            tokens.put(service, token);
        }
    }

    public String removeToken(ServerInfo service) {
        return tokens.remove(service);
    }

    // Groups *****************************************************************

    public Collection<Group> getGroups() {
        return groups;
    }

    public boolean addGroup(Group group) {
        // A null group is ignored. The result is false when the account is already in the group.
        return group != null && groups.add(group);
    }

    public boolean removeGroup(Group group) {
        return groups.remove(group);
    }

    // Permissions ************************************************************

    /**
     * @return the permissions granted to this account directly (not through groups).
     */
    public Collection<Permission> getPermissions() {
        return PermissionIds.toPermissions(permissions);
    }

    /**
     * @return direct and group permissions.
     */
    private List<Permission> getAllPermissions() {
        // Direct permissions come first, followed by each group's own permissions; duplicates are
        // kept.
        List<Permission> all = new ArrayList<>(getPermissions());
        for (Group group : groups) {
            all.addAll(group.getPermissions());
        }
        return all;
    }

    /**
     * Grants the permissions. A folder permission replaces the account's other permission on the
     * same folder.
     */
    public void grant(Permission... toGrant) {
        if (toGrant == null) {
            return;
        }
        for (Permission p : toGrant) {
            // A null array is ignored. The elements are handed to PermissionIds in order, so a
            // later folder permission in the array replaces an earlier one for the same folder.
            PermissionIds.grant(permissions, p);
        }
    }

    public void revoke(Permission... toRevoke) {
        if (toRevoke == null) {
            return;
        }
        for (Permission p : toRevoke) {
            PermissionIds.revoke(permissions, p);
        }
    }

    /**
     * Revokes every direct permission of this account on the folder.
     */
    public void revokeAllFolderPermission(FolderInfo folder) {
        PermissionIds.revokeFolder(permissions, folder, null);
    }

    /**
     * @return true if the account holds the permission or one that implies it, directly or
     *         through a group (and the group's parents). A permission on a subfolder that inherits
     *         its permissions is held through the folder it inherits from.
     */
    public boolean hasPermission(Permission permission) {
        // What the account holds is checked first; the inheritance walk below runs only for folder
        // permissions that are not held.
        if (holds(permission)) {
            return true;
        }
        if (permission instanceof FolderPermission) {
            FolderPermission fp = (FolderPermission) permission;
            // The server's own record of the folder, not the info a client sent.
            FolderInfo folder = FolderInfoFactory.lookupInstance(fp.getFolder().getId());
            // For an inheriting subfolder, the source is the nearest enclosing subfolder with its
            // own permissions above it, found from the parent of its location path, or else the
            // top folder. The same question is then asked there, recursively.
            if (folder.isSubFolder() && folder.inheritsPermissions()) {
                FolderInfo top = folder.getTopFolder();
                FolderInfo above = FolderInfo.findEnclosingInterruptedSubFolder(top,
                    FileInfo.parentOfRelativeName(folder.locationPath()));
                FolderInfo from = above != null ? above : top;
                // A delete permission is asked again as a delete permission; any other folder
                // permission keeps its mode.
                return hasPermission(fp instanceof FolderDeletePermission
                    ? FolderPermission.delete(from) : FolderPermission.get(from, fp.getMode()));
            }
        }
        return false;
    }

    /**
     * @return true if the account holds the permission or one that implies it, directly or
     *         through a group.
     */
    private boolean holds(Permission permission) {
        if (permission == null) {
            return false;
        }
        if (PermissionIds.implies(permissions, permission)) {
            return true;
        }
        for (Group group : groups) {
            // Null entries in the group set are skipped.
            if (group != null && group.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the folder permission granted to this account itself, null if none.
     */
    public FolderPermission getDirectPermissionFor(FolderInfo folder) {
        return PermissionIds.folderPermission(permissions, folder);
    }

    /**
     * @return the strongest folder permission on the folder, granted directly or through a group,
     *         null if none.
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        FolderPermission best = getDirectPermissionFor(folder);
        for (Group group : groups) {
            FolderPermission fp = group != null ? group.getPermissionFor(folder) : null;
            // Only a strictly greater ordinal wins, so on equal modes the direct permission, or
            // else the first group's, is kept. Direct READ together with a group's ADMIN gives the
            // group's ADMIN permission.
            if (fp != null && (best == null
                || fp.getMode().ordinal() > best.getMode().ordinal()))
            {
                best = fp;
            }
        }
        return best;
    }

    public boolean hasOwnerPermission(FolderInfo folder) {
        return folder != null && hasPermission(FolderPermission.owner(folder));
    }

    public boolean hasAdminPermission(FolderInfo folder) {
        // An empty relative name means the folder itself, because governingFolder then returns the
        // folder unchanged.
        return hasAccess(folder, "", AccessMode.ADMIN);
    }

    public boolean hasReadPermissions(FolderInfo folder) {
        return hasAccess(folder, "", AccessMode.READ);
    }

    /**
     * @return true if the account may read the path inside the folder; the innermost subfolder
     *         with its own (not inherited) permissions that holds the path decides.
     */
    public boolean hasReadPermissions(FolderInfo folder, String relativeName) {
        return hasAccess(folder, relativeName, AccessMode.READ);
    }

    public boolean hasReadPermissions(FileInfo file) {
        return file != null
            && hasAccess(file.getFolderInfo(), file.getRelativeName(), AccessMode.READ);
    }

    public boolean hasWritePermissions(FolderInfo folder) {
        return hasAccess(folder, "", AccessMode.READ_WRITE);
    }

    /**
     * @return true if the account may write the path inside the folder; the innermost subfolder
     *         with its own (not inherited) permissions that holds the path decides.
     */
    public boolean hasWritePermissions(FolderInfo folder, String relativeName) {
        return hasAccess(folder, relativeName, AccessMode.READ_WRITE);
    }

    /**
     * @return the strongest access the account has to the folder, NO_ACCESS if none.
     */
    public AccessMode getAllowedAccess(FolderInfo folder) {
        return getAllowedAccess(folder, "");
    }

    /**
     * @return the strongest access the account has to the path inside the folder, NO_ACCESS if
     *         none.
     */
    public AccessMode getAllowedAccess(FolderInfo folder, String relativeName) {
        AccessMode[] modes = AccessMode.values();
        // Tries modes from the strongest (OWNER) down and stops at index 1, so NO_ACCESS is never
        // checked and serves as the fallback. An account with only READ tries OWNER, ADMIN and
        // READ_WRITE before READ succeeds.
        for (int i = modes.length - 1; i > 0; i--) {
            if (hasAccess(folder, relativeName, modes[i])) {
                return modes[i];
            }
        }
        return AccessMode.NO_ACCESS;
    }

    private boolean hasAccess(FolderInfo folder, String relativeName, AccessMode mode) {
        if (folder == null) {
            return false;
        }
        // The path selects the folder whose permissions decide. A permission on that folder, or
        // its inheritance chain, then gives the answer.
        return hasFolderAccess(governingFolder(folder, relativeName), mode, 0);
    }

    /**
     * Access to a folder: a permission on it, or, for a subfolder that inherits its permissions,
     * access to the folder it inherits from (the next enclosing subfolder with own permissions, or
     * the top folder).
     */
    private boolean hasFolderAccess(FolderInfo folder, AccessMode mode, int depth) {
        if (hasPermission(FolderPermission.get(folder, mode))) {
            return true;
        }
        // The limit of 64 levels ends the walk up a chain of inheriting subfolders, and the result
        // beyond it is false.
        if (folder.isSubFolder() && folder.inheritsPermissions() && depth < 64) {
            FolderInfo top = folder.getTopFolder();
            FolderInfo above = FolderInfo.findEnclosingInterruptedSubFolder(top,
                FileInfo.parentOfRelativeName(folder.locationPath()));
            // Moves up to the nearest enclosing subfolder with its own permissions, or else the
            // top folder, and asks for the same mode there.
            return hasFolderAccess(above != null ? above : top, mode, depth + 1);
        }
        return false;
    }

    /**
     * @return the innermost subfolder with its own permissions (interrupted inheritance) that holds
     *         the path; the folder itself for a blank path or if none does.
     */
    private static FolderInfo governingFolder(FolderInfo folder, String relativeName) {
        if (relativeName == null || relativeName.trim().isEmpty()) {
            return folder;
        }
        // For "a/b/c.txt" with a subfolder at "a" that has its own permissions, that subfolder
        // decides; without one, the folder passed in decides.
        FolderInfo enclosing = FolderInfo.findEnclosingInterruptedSubFolder(folder,
            relativeName);
        return enclosing != null ? enclosing : folder;
    }

    // Folders ****************************************************************

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        // The knownFolders field is not marked transient for Java serialization, so filling it
        // just for defaultWriteObject sends the folder infos along with the account. It is cleared
        // again afterwards.
        knownFolders = getFolders();
        out.defaultWriteObject();
        knownFolders = null;
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
        ClassNotFoundException
    {
        in.defaultReadObject();
        if (knownFolders != null) {
            // The folder infos received are handed to FolderInfo.intern, and the field is then
            // cleared.
            knownFolders.forEach(FolderInfo::intern);
            knownFolders = null;
        }
    }

    /**
     * @return the folders the account holds a permission on, directly or through a group.
     */
    public Collection<FolderInfo> getFolders() {
        // Folders from the direct permission ids come first, then each group's folders are
        // appended unless already present, which keeps the order without duplicates.
        List<FolderInfo> folders = PermissionIds.folders(permissions);
        for (Group group : groups) {
            if (group == null) {
                continue;
            }
            for (FolderInfo folder : group.getAllFolders()) {
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    /**
     * @return the folders the account owns: they are charged to its storage.
     */
    public Collection<FolderInfo> getFoldersCharged() {
        List<FolderInfo> folders = new ArrayList<>();
        // Only direct owner permissions count; ownership through a group is not charged to this
        // account.
        for (Permission p : getPermissions()) {
            if (p instanceof FolderOwnerPermission) {
                FolderInfo folder = ((FolderOwnerPermission) p).getFolder();
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    public FolderInfo getDefaultSynchronizedFolder() {
        return defaultSynchronizedFolder;
    }

    public void setDefaultSynchronizedFolder(FolderInfo folder) {
        this.defaultSynchronizedFolder = folder;
    }

    /**
     * @return the folder of the account's personal files (its default synchronized folder), null
     *         if none.
     */
    public FolderInfo getFolderPersonalFiles() {
        return defaultSynchronizedFolder;
    }

    // Merge ******************************************************************

    /**
     * Takes over the other account's permissions (the stronger one per folder), groups, emails,
     * devices, tokens, license keys and notes. Used when merging duplicate accounts; the other
     * account is deleted afterwards by the caller.
     */
    public void mergeAccounts(Account other) {
        Reject.ifNull(other, "Account to merge is null");
        // Merging an account with the same OID does nothing.
        if (other.equals(this)) {
            return;
        }
        for (Permission p : other.getPermissions()) {
            if (p instanceof FolderPermission) {
                FolderPermission theirs = (FolderPermission) p;
                FolderPermission mine = getDirectPermissionFor(theirs.getFolder());
                // A folder permission is skipped when the direct one here already includes its
                // mode; otherwise granting it replaces the weaker one. Mine READ_WRITE and theirs
                // ADMIN grants ADMIN, while mine ADMIN and theirs READ keeps ADMIN.
                if (mine != null && mine.getMode().includes(theirs.getMode())) {
                    continue;
                }
            }
            grant(p);
        }
        for (Group group : other.getGroups()) {
            addGroup(group);
        }
        for (String raw : other.emails) {
            // Raw entries are copied with their source, skipping exact duplicates and addresses
            // already present under any source.
            if (!emails.contains(raw) && !hasEmail(emailOf(raw))) {
                emails.add(raw);
            }
        }
        if (other.username != null && other.username.contains("@")) {
            // The other account's username that contains '@' is kept as an email without a source.
            addEmail(other.username);
        }
        for (MemberInfo device : other.devices) {
            devices.add(device);
        }
        for (Map.Entry<ServerInfo, String> token : other.tokens.entrySet()) {
            // Tokens already held here win; the other account's token is taken only for services
            // without one.
            tokens.putIfAbsent(token.getKey(), token.getValue());
        }
        for (String key : other.licenseKeyFileList) {
            addLicenseKeyFile(key);
        }
        // A merge note naming the other username and OID is added first, then the other account's
        // notes follow verbatim after a newline.
        addNotesWithDate("Merged account " + other.getUsername() + " ("
            + other.getOID() + ")");
        if (notBlank(other.notes)) {
            notes = notes + '\n' + other.notes;
        }
    }

    // Audit ******************************************************************

    @Override
    public void setCreatedNowBy(Account account) {
        // Created and modified share one timestamp and user, and a null account records no user.
        createdDate = new Date();
        createdBy = account != null ? account.getUsername() : null;
        modifiedDate = createdDate;
        modifiedBy = createdBy;
    }

    @Override
    public void setModifiedNowBy(Account account) {
        modifiedDate = new Date();
        modifiedBy = account != null ? account.getUsername() : null;
    }

    // Hibernate **************************************************************

    /**
     * Replaces the persistent collections by plain ones, so the account can be used and
     * serialized after its session is closed. Uninitialized collections are left as they are.
     */
    public void convertCollections() {
        // Only initialized collections are copied. An uninitialized one stays a Hibernate proxy,
        // and loading it later needs an open session.
        if (Hibernate.isInitialized(emails)) {
            emails = new ArrayList<>(emails);
        }
        if (Hibernate.isInitialized(licenseKeyFileList)) {
            licenseKeyFileList = new ArrayList<>(licenseKeyFileList);
        }
        if (Hibernate.isInitialized(permissions)) {
            permissions = new HashSet<>(permissions);
        }
        if (Hibernate.isInitialized(devices)) {
            devices = new HashSet<>(devices);
        }
        if (Hibernate.isInitialized(tokens)) {
            tokens = new HashMap<>(tokens);
        }
        if (Hibernate.isInitialized(groups)) {
            groups = new HashSet<>(groups);
            // Groups are reached through the account, so their collections are converted as well.
            for (Group group : groups) {
                if (group != null) {
                    group.convertCollections();
                }
            }
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    // Object *****************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Account)) {
            return false;
        }
        // Compares OIDs only, so two accounts with null OIDs are equal, which matches hashCode
        // giving 0 for them.
        return Objects.equals(getOID(), ((Account) obj).getOID());
    }

    @Override
    public int hashCode() {
        String o = getOID();
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Account '" + username + "'";
    }
}
