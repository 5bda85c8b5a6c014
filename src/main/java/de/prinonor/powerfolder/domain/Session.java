/*
 * Records a node's login as a persisted row keyed by the node's id, so there is at most one row
 * per node. The constructor makes the login active with the current time. This class offers no way
 * to change the account or the active flag afterwards. Equality and hashing use the id.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The login of a node (device or server): which account it is logged in
 * with. Kept in the database, so all servers of a cluster know it. The id is
 * the node's id.
 */
@Entity
@Table(name = "Session")
public class Session implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String id;

    /**
     * Embedded, so the account's fields are columns of this row.
     */
    @Embedded
    private AccountInfo accountInfo;

    /**
     * The constructor sets it true and nothing here clears it. Only rows loaded from the database
     * can be inactive.
     */
    private boolean active;

    @Temporal(TemporalType.TIMESTAMP)
    private Date loginDate;

    protected Session() {
        // For Hibernate
    }

    /**
     * A new, active login of the node with the account.
     */
    public Session(MemberInfo node, AccountInfo accountInfo) {
        // node is dereferenced, so null throws NullPointerException. Using its id as the key ties
        // the row to that node.
        this.id = node.getId();
        this.accountInfo = accountInfo;
        this.active = true;
        this.loginDate = new Date();
    }

    /**
     * @return the id of the logged in node.
     */
    public String getId() {
        return id;
    }

    /**
     * @return the account the node is logged in with.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * @return true while the login is valid.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Session && id != null
            && id.equals(((Session) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Session of " + id + " as " + accountInfo
            + (active ? "" : " (inactive)");
    }
}
