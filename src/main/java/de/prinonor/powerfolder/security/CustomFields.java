/*
 * Stores the labels of the three custom account fields for one scope, either the server or an
 * organization, as a JPA entity keyed by that scope. Labels are read and written through a field
 * number from 1 to 3.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The labels of the three free custom fields of accounts (custom1 to custom3), per scope: the
 * server ({@value #SERVER_SCOPE}) or an organization (its OID). Persistent as table CustomFields.
 */
@Entity
@Table(name = "CustomFields")
public class CustomFields implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Scope of the server-wide labels. */
    public static final String SERVER_SCOPE = "server";

    /**
     * The scope is the primary key, so there is at most one label row per scope.
     */
    @Id
    @Column(length = 255)
    private String scope;

    @Column(length = 255)
    private String label1;

    @Column(length = 255)
    private String label2;

    @Column(length = 255)
    private String label3;

    protected CustomFields() {
        // For Hibernate
    }

    /**
     * The scope is stored as given: SERVER_SCOPE, or an organization's OID.
     */
    public CustomFields(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * @param field
     *            1, 2 or 3
     * @return the label of the custom field, null if none
     */
    public String getLabel(int field) {
        // Any number outside 1..3, such as 0 or 4, throws instead of returning null.
        switch (field) {
            case 1 :
                return label1;
            case 2 :
                return label2;
            case 3 :
                return label3;
            default :
                throw new IllegalArgumentException("No custom field " + field);
        }
    }

    /**
     * Accepts the same range as getLabel. Passing null clears a label, and any other field number
     * throws.
     */
    public void setLabel(int field, String label) {
        switch (field) {
            case 1 :
                label1 = label;
                break;
            case 2 :
                label2 = label;
                break;
            case 3 :
                label3 = label;
                break;
            default :
                throw new IllegalArgumentException("No custom field " + field);
        }
    }
}
