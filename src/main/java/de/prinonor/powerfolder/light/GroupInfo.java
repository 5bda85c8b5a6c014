/*
 * Serializable value naming a group by OID and display name. equals and hashCode use only the OID,
 * so two instances with the same OID but different names are one key in sets and maps, and two
 * instances with null OIDs are equal.
 */
package de.prinonor.powerfolder.light;

import java.io.Serializable;
import java.util.Objects;

/**
 * Short reference to a group: OID and name. Equal when the OIDs are equal.
 */
public class GroupInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    private final String oid;
    private final String name;

    public GroupInfo(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupInfo)) {
            return false;
        }
        return Objects.equals(oid, ((GroupInfo) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Group '" + name + "'";
    }
}
