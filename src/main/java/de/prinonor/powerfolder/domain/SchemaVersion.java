/*
 * Maps one database row that pairs a schema part's name, the key, with its version number. Code
 * gets no public constructor or setters, so the values come only from rows loaded through JPA.
 */
package de.prinonor.powerfolder.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The version of a part of the database schema, one row per part.
 */
@Entity
@Table(name = "SchemaVersion")
public class SchemaVersion implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String name;

    private int version;

    protected SchemaVersion() {
        // For Hibernate
    }

    @Override
    public String toString() {
        return "SchemaVersion " + name + " v" + version;
    }
}
