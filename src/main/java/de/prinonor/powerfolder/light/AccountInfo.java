/*
 * A small value object holding an account's OID and username, embedded in entities through JPA and
 * kept in HTTP sessions. Identity rests on the OID alone, so the username serves only for display.
 */
package de.prinonor.powerfolder.light;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Short reference to an account: OID and username. Equal when the OIDs are equal. Serializable
 * (kept in HTTP sessions) and embeddable: embedded with columns {@code oid} and {@code username}.
 */
@Embeddable
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    @Column(name = "oid", length = 255)
    private String oid;

    @Column(name = "username", length = 512)
    private String username;

    protected AccountInfo() {
        // For Hibernate
    }

    public AccountInfo(String oid, String username) {
        this.oid = oid;
        this.username = username;
    }

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the name to show: the username, or the OID if it is unknown.
     */
    public String getDisplayName() {
        // A null or blank username falls back to the OID. For example, username "  " with OID x
        // shows x.
        return username != null && !username.trim().isEmpty() ? username : oid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountInfo)) {
            return false;
        }
        // Usernames are ignored: two infos with the same OID but different names are equal. Two
        // infos with null OIDs are also equal, which matches their shared hashCode of 0.
        return Objects.equals(oid, ((AccountInfo) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Account '" + username + "'";
    }
}
