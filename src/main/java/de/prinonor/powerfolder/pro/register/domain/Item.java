/*
 * Describes a chargeable product as an immutable value that is identified by its charge code
 * alone. equals and hashCode use only the charge, so two items with the same code but different
 * prices or currencies count as the same item in sets and maps.
 */
package de.prinonor.powerfolder.pro.register.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * A product that can be charged for: the charge code that identifies it, a description for
 * invoice lines, and its price per unit in a currency.
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String charge;
    private final String description;
    private final BigDecimal unitAmount;
    private final String currency;

    /**
     * @param charge
     *            the code that identifies the item in charges
     * @param description
     *            the text of invoice lines
     * @param unitAmount
     *            the price of one unit
     * @param currency
     *            the currency of the price (ISO code, e.g. "eur")
     */
    public Item(String charge, String description, BigDecimal unitAmount, String currency) {
        // charge is the identity used by equals and hashCode, so it is the only field that must
        // not be null. Description, amount and currency may be null.
        this.charge = Objects.requireNonNull(charge, "charge");
        this.description = description;
        this.unitAmount = unitAmount;
        this.currency = currency;
    }

    public String getCharge() {
        return charge;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getUnitAmount() {
        return unitAmount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Item other && charge.equals(other.charge);
    }

    @Override
    public int hashCode() {
        return charge.hashCode();
    }

    @Override
    public String toString() {
        // Null fields print as "null", for example "Item x (null, null null)".
        return "Item " + charge + " (" + description + ", " + unitAmount + " " + currency + ")";
    }
}
