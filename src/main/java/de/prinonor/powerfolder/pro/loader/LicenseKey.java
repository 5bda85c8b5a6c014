/*
 * Holds the fields of one licence key and derives from them whether it is valid now and how many
 * accounts it allows. The fields are set one by one through setters, and getKeyId, isValid,
 * isAccountLimited and getMaxAccounts compute their answers from the current values on each call.
 * getSignedContent renders the fields in a fixed line format; changing that format changes the
 * text a signature covers.
 */
package de.prinonor.powerfolder.pro.loader;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A licence key: what it licenses (type), for whom (e-mail, order), how much (servers, users)
 * and how long (valid from / to). Written to and read from key files by
 * {@link LicenseKeyLoader}; a key issued by the vendor carries its signature.
 */
public class LicenseKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A number of users at or above this counts as unlimited. */
    public static final int UNLIMITED = 999999999;

    /**
     * The products a licence key can be for.
     */
    public enum Product {
        /**
         * SERVER is the only product for which isServer is true.
         */
        CLIENT(false), SERVER(true);

        private final boolean server;

        Product(boolean server) {
            this.server = server;
        }

        /**
         * @return true if the product is the server
         */
        public boolean isServer() {
            return server;
        }
    }

    /**
     * The kinds of licence keys.
     */
    public enum LicenseKeyType {
        /** Licence of a desktop client. */
        CLIENT(Product.CLIENT),
        /** Licence of a server. */
        SERVER(Product.SERVER),
        /** Licence of a server with its clients. */
        SERVERCL(Product.SERVER);

        /**
         * Each type maps to one product: SERVER and SERVERCL both map to Product.SERVER.
         */
        private final Product product;

        LicenseKeyType(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    /**
     * A fresh random id for every new key, used only when the key has no non-blank serial.
     */
    private String keyId = UUID.randomUUID().toString();
    private LicenseKeyType type;
    private String email;
    private String serial;
    private String orderNumber;
    private int servers;
    private int users;
    private Date validFrom;
    private Date validTo;
    private String signature;

    /**
     * @return the id of the key: its serial if it has one, else a random id
     */
    public String getKeyId() {
        // A serial of only spaces counts as none, so the random keyId is returned instead.
        return serial != null && !serial.isBlank() ? serial : keyId;
    }

    void setKeyId(String keyId) {
        // Null or blank ids are ignored, so the key keeps an id.
        if (keyId != null && !keyId.isBlank()) {
            this.keyId = keyId;
        }
    }

    public LicenseKeyType getType() {
        return type;
    }

    public void setType(LicenseKeyType type) {
        this.type = type;
    }

    /**
     * @return the product the key is for, or null without type
     */
    public Product getProduct() {
        return type != null ? type.getProduct() : null;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * @return the number of servers (installations) licensed
     */
    public int getServers() {
        return servers;
    }

    public void setServers(int servers) {
        this.servers = servers;
    }

    /**
     * @return the number of users (accounts) licensed; 0 or {@link #UNLIMITED} for no limit
     */
    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * @return the end of the validity, null for no end
     */
    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * @return the vendor's signature of the key (Base64), or null
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * @return true if the key has a type and is valid now (between valid from and valid to)
     */
    public boolean isValid() {
        Date now = new Date();
        // validFrom is inclusive and validTo exclusive: a key valid from the current moment is
        // valid, one valid to it is already invalid. A key without type is never valid.
        return type != null && (validFrom == null || !now.before(validFrom))
            && (validTo == null || now.before(validTo));
    }

    /**
     * @return true if the number of accounts is limited
     */
    public boolean isAccountLimited() {
        // Example: users 50 gives a limit of 50, while users 0, a negative count or UNLIMITED and
        // above mean no limit, so getMaxAccounts returns -1.
        return users > 0 && users < UNLIMITED;
    }

    /**
     * @return the most accounts allowed, -1 for no limit
     */
    public int getMaxAccounts() {
        return isAccountLimited() ? users : -1;
    }

    /**
     * @return true if the key is for the free community edition
     */
    public boolean isCommunityEdition() {
        // Decided by the serial's prefix alone; a key without serial is never a community edition.
        return serial != null && (serial.startsWith("EDITION-FREE-")
            || serial.startsWith("EDITION-EDU_COMMUNITY-"));
    }

    /**
     * @return the content the vendor's signature covers, one line per field
     */
    String getSignedContent() {
        // Uses getKeyId, so the serial fills the keyId line when present. Null strings appear as
        // "null", dates as milliseconds since the epoch and missing dates as empty values, all in
        // a fixed order; the signature itself is not included.
        return "keyId=" + getKeyId() + '\n' + "type=" + type + '\n' + "email=" + email + '\n'
            + "serial=" + serial + '\n' + "orderNumber=" + orderNumber + '\n' + "servers="
            + servers + '\n' + "users=" + users + '\n' + "validFrom="
            + (validFrom != null ? validFrom.getTime() : "") + '\n' + "validTo="
            + (validTo != null ? validTo.getTime() : "") + '\n';
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("License ").append(type);
        if (orderNumber != null) {
            b.append(" order ").append(orderNumber);
        }
        if (email != null) {
            b.append(" for ").append(email);
        }
        // Users print as "unlimited" whenever isAccountLimited is false, including for 0.
        b.append(": ").append(servers).append(" server(s), ")
            .append(isAccountLimited() ? String.valueOf(users) : "unlimited")
            .append(" user(s)");
        if (validTo != null) {
            // %tF prints the date as year-month-day.
            b.append(", valid to ").append(String.format("%tF", validTo));
        }
        return b.toString();
    }
}
