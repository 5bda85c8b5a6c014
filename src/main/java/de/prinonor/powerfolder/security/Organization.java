/*
 * Persists one organization keyed by its OID, with equality and hashing by OID alone. Its
 * subscription is an embedded OnlineStorageSubscription, which getOSSubscription recreates
 * whenever loading left it null. Its free JSON data is kept as text, parsed by JsonData on each
 * read and serialized on each write. Membership checks use maxUsers and isInDomainList, which
 * matches mail domains against the domains text separated by commas, semicolons or whitespace.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.json.JSONObject;

/**
 * An organization: a company or team whose accounts and groups share a subscription, an optional
 * user limit, an optional mail domain restriction and a branding. Persistent as table
 * Organization.
 */
@Entity
@Table(name = "Organization")
public class Organization implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String oid;

    @Column(length = 512)
    private String name;

    @Column(length = 100000)
    private String notes;

    @Column(length = 1024)
    private String ldapDN;

    @Column(length = 100000)
    private String jsonData;

    /** Maximum number of member accounts, 0 or less for unlimited. */
    private int maxUsers;

    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();

    /** Mail domains, comma separated, e.g. "example.com, example.org". */
    @Column(length = 4096)
    private String domains;

    /** Only accounts with a username in one of the domains may join. */
    private boolean restrictedToDomain;

    @Column(length = 32)
    private String color1;

    @Column(length = 32)
    private String color2;

    @Column(length = 32)
    private String color3;

    protected Organization() {
        // For Hibernate
    }

    public Organization(String oid) {
        Reject.ifBlank(oid, "Organization OID is blank");
        // The OID is passed to Reject.ifBlank before being stored, and it has no setter, so it
        // stays fixed for the object's lifetime.
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void addNotesWithDate(String text) {
        // Appends a time-stamped line through Notes.append; blank text leaves the notes unchanged.
        notes = Notes.append(notes, text);
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    /**
     * @return the stored JSON data, an empty object if none or unreadable. Changes take effect via
     *         {@link #setJSONObject(JSONObject)}.
     */
    public JSONObject getJSONObject() {
        // Parses on every call, so two calls return separate objects and edits to one are not seen
        // by the other.
        return JsonData.parse(jsonData);
    }

    public void setJSONObject(JSONObject json) {
        // A null object clears the stored text, which later reads turn into an empty object.
        jsonData = json != null ? json.toString() : null;
    }

    // Users ******************************************************************

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public void setUnlimitedUsers() {
        maxUsers = 0;
    }

    public boolean hasMaxUsers() {
        return maxUsers > 0;
    }

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // Hibernate leaves an embedded value null when all its columns are null.
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    // Domains ****************************************************************


    public boolean isRestrictedToDomain() {
        return restrictedToDomain;
    }


    /**
     * @param usernameOrEmail
     *            e.g. "jane@example.com"
     * @return true if the mail domain of the name is one of this organization's domains (also a
     *         subdomain of one).
     */
    public boolean isInDomainList(String usernameOrEmail) {
        if (usernameOrEmail == null || domains == null) {
            return false;
        }
        int at = usernameOrEmail.lastIndexOf('@');
        if (at < 0 || at == usernameOrEmail.length() - 1) {
            return false;
        }
        String domain = usernameOrEmail.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        // Splitting on runs of commas, semicolons and whitespace turns "@example.com; example.org"
        // into "@example.com" and "example.org"; a leading separator yields an empty first token,
        // which is skipped below.
        for (String d : domains.split("[,;\\s]+")) {
            String allowed = d.trim().toLowerCase(Locale.ROOT);
            if (allowed.startsWith("@")) {
                allowed = allowed.substring(1);
            }
            if (allowed.isEmpty()) {
                continue;
            }
            // The dot before the allowed domain lets sub.example.com match example.com while
            // notexample.com does not; both sides are lower-cased first, so case never matters.
            if (domain.equals(allowed) || domain.endsWith('.' + allowed)) {
                return true;
            }
        }
        return false;
    }

    // Branding ***************************************************************

    public String getColor1() {
        return color1;
    }


    public String getColor2() {
        return color2;
    }


    public String getColor3() {
        return color3;
    }


    /**
     * @return true if the organization has its own colors.
     */
    public boolean hasBranding() {
        // Any one non-blank color counts; whitespace-only values do not.
        return notBlank(color1) || notBlank(color2) || notBlank(color3);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Organization)) {
            return false;
        }
        // Uses getOID() and instanceof, so objects of subclasses with the same OID are equal; two
        // objects with null OIDs are also equal.
        return Objects.equals(getOID(), ((Organization) obj).getOID());
    }

    @Override
    public int hashCode() {
        String o = getOID();
        // Consistent with equals: 0 for a null OID, otherwise the OID's hash.
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Organization '" + name + "' (" + oid + ")";
    }
}
