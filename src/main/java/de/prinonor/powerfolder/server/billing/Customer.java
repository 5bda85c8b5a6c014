/*
 * Immutable pair of a billing-service customer id and the e-mail address it was found by; toString
 * shows both, but only the id has a getter.
 */
package de.prinonor.powerfolder.server.billing;

/**
 * A customer of the billing service.
 */
public class Customer {

    private final String id;
    private final String email;

    public Customer(String id, String email) {
        this.id = id;
        this.email = email;
    }

    /**
     * @return the id the billing service knows the customer by.
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Customer " + id + " (" + email + ")";
    }
}
