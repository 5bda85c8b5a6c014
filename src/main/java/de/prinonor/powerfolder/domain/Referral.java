/*
 * Records a referral as a persisted row keyed by the invited account's OID, so each account has at
 * most one referral. A new referral starts OPEN with its creation time. The referring account and
 * later status changes are set afterwards through setters. This class checks no order among the
 * statuses.
 */
package de.prinonor.powerfolder.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One account brought in by another: the invited account (target) and the
 * account that invited it (by).
 */
@Entity
@Table(name = "Referral")
public class Referral implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Where a referral stands.
     */
    public enum Status {
        /** The invited account exists, the referral is not confirmed yet. */
        OPEN,
        /** Confirmed: counts for the referring account. */
        CONFIRMED,
        /** Confirmed and already credited to the referring account. */
        USED
    }

    @Id
    @Column(length = 255)
    private String targetOID;

    /**
     * Not taken by the constructor, so it stays null until setByOID is called.
     */
    @Column(length = 255)
    private String byOID;

    @Column(length = 255)
    private String confirmedBy;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Status status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    protected Referral() {
        // For Hibernate
    }

    /**
     * @param targetOID
     *            the OID of the invited account.
     */
    public Referral(String targetOID) {
        this.targetOID = targetOID;
        // Every new referral starts OPEN. setStatus may later set any constant, since no
        // transition is checked here.
        this.status = Status.OPEN;
        this.created = new Date();
    }

    /**
     * @return the OID of the invited account.
     */
    public String getTargetOID() {
        return targetOID;
    }

    /**
     * @param byOID
     *            the OID of the account that invited the target.
     */
    public void setByOID(String byOID) {
        this.byOID = byOID;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows the primary key, so two objects for the same invited account are equal
        // regardless of referrer or status.
        return obj instanceof Referral && targetOID != null
            && targetOID.equals(((Referral) obj).targetOID);
    }

    @Override
    public int hashCode() {
        return targetOID != null ? targetOID.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Referral " + targetOID + " by " + byOID + " (" + status + ")";
    }
}
