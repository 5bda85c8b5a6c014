/*
 * Base of the news entities; Hibernate stores every subclass in one table, with the discriminator
 * column type telling which subclass a row is. The public constructors of the subclasses go
 * through the protected constructor here, which gives each item a generated id and the current
 * time. Identity, hashing and toString all rest on that id and on the subclass's getDescription().
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One entry of the activity stream (news) of an account: something an actor did that concerns the
 * account, e.g. on a folder. Persistent as table ActivityItem, one row per item with the kind in
 * column type.
 */
@Entity
@Table(name = "ActivityItem")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING, length = 32)
public abstract class ActivityItem implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    /** The account whose news this is. */
    @Column(length = 255)
    private String accountOID;

    /** Display name of who did it. */
    @Column(length = 512)
    private String actor;

    @Column(length = 255)
    private String folderId;

    @Column(length = 512)
    private String folderName;

    /**
     * Hibernate needs a no-argument constructor to build items from rows; it fills the fields
     * itself.
     */
    protected ActivityItem() {
        // For Hibernate
    }

    /**
     * @param accountOID
     *            the account whose news this is
     * @param actor
     *            display name of who did it
     * @param folder
     *            the folder concerned, null if none
     */
    protected ActivityItem(String accountOID, String actor, FolderInfo folder) {
        this.id = IdGenerator.makeId();
        this.date = new Date();
        this.accountOID = accountOID;
        this.actor = actor;
        // Without a folder, folderId and folderName stay null and are stored as null.
        if (folder != null) {
            this.folderId = folder.getId();
            // The localized name is copied when the item is built, so the item keeps showing the
            // name the folder had then.
            this.folderName = folder.getLocalizedName();
        }
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        // A copy is returned, so a caller that changes the Date cannot change the stored
        // timestamp.
        return date != null ? new Date(date.getTime()) : null;
    }

    public String getAccountOID() {
        return accountOID;
    }

    public String getActor() {
        return actor;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * @return a one-line description, e.g. "jane invited you to folder 'Projects' (READ_WRITE)".
     */
    public abstract String getDescription();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActivityItem)) {
            return false;
        }
        // Two items are equal when their ids are equal, whatever their class or other fields.
        return Objects.equals(getId(), ((ActivityItem) obj).getId());
    }

    @Override
    public int hashCode() {
        String i = getId();
        // Returns 0 for a null id, consistent with equals, which treats two null ids as equal.
        return i != null ? i.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getDate() + ": " + getDescription();
    }
}
