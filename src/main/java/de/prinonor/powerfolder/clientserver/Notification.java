/*
 * Stores a notification text as a JPA entity whose id is assigned by the caller and whose creation
 * time is fixed when the object is constructed.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A notification text shown to the users of the server, stored in the
 * database.
 */
@Entity
public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No generated value is declared, so the caller's id is the primary key and two notifications
     * with the same id collide.
     */
    @Id
    private String id;

    /**
     * The column holds up to 4096 characters of text.
     */
    @Column(length = 4096)
    private String text;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /** For Hibernate. */
    protected Notification() {
    }

    public Notification(String id, String text) {
        this.id = id;
        this.text = text;
        // The time of construction, not the time of persisting, and nothing in this class changes
        // it afterwards.
        this.created = new Date();
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "Notification " + id + ": " + text;
    }
}
