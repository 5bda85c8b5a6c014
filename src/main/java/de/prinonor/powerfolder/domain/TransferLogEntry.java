/*
 * Stores one transfer as a persisted row with a caller-supplied OID key and the file name.
 * Equality, hashing and toString use the OID. Only the OID has a getter.
 */
package de.prinonor.powerfolder.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A logged transfer of a file, found by its file name.
 */
@Entity
@Table(name = "TransferLogEntry")
public class TransferLogEntry implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String oid;

    /**
     * Up to 1024 characters. The constructor does not shorten longer names.
     */
    @Column(length = 1024)
    private String filename;

    protected TransferLogEntry() {
        // For Hibernate
    }

    /**
     * @param oid
     *            the id of the entry.
     * @param filename
     *            the name of the transferred file.
     */
    public TransferLogEntry(String oid, String filename) {
        // Unlike the entities that call IdGenerator, the key is not generated here. The caller
        // supplies it, and JPA needs it non-null to store the row.
        this.oid = oid;
        this.filename = filename;
    }

    public String getOID() {
        return oid;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TransferLogEntry && oid != null
            && oid.equals(((TransferLogEntry) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TransferLogEntry " + oid + ": " + filename;
    }
}
