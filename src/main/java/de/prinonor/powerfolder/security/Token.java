/*
 * Creates, persists and checks time-limited tokens for account access and one-time links. A
 * factory sets a random 24-character id, the purpose and a lifetime. generateSecret then makes a
 * fresh random secret, keeps only its SHA-256 and returns the token string. The token is stored
 * after that call so that the hash is saved with it. validate later checks expiry, the id in the
 * string and the hash of its secret. Static helpers read the id or the expiry straight from a
 * string through Parts, without loading a token.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A token that authenticates one purpose for a limited time: an access token of an account (for
 * web, apps, WebDAV or a bound device), or a one-time link token (registration, merge, email
 * verification, account close, password reset).
 * <p>
 * Only a hash of its secret is stored. {@link #generateSecret()} hands out the token string
 * {@code <id>-<valid till, base 36 millis>-<secret>}: the id locates the stored token, the expiry
 * can be read without it ({@link #isExpired(String)}), the secret proves possession. Ids of
 * tokens never contain '-'. Persistent as table Token; the account is the embedded property
 * accountInfo (columns oid, username).
 */
@Entity
@Table(name = "Token")
public class Token implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Separates the three parts of the token string. Ids and account OIDs containing it are
     * rejected, and the expiry is base 36 of a non-negative number, so the last two separators
     * always close the id.
     */
    private static final char SEPARATOR = '-';

    /** Id prefix of password reset tokens, followed by the account OID. */
    public static final String PASSWORD_RESET_PREFIX = "password_reset:";

    /**
     * One day in milliseconds, 86400000. The long literal keeps 30 * DAY_MILLIS = 2592000000 from
     * overflowing int, whose maximum is 2147483647.
     */
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * One shared SecureRandom supplies both the ids and the secrets.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 36 lowercase letters and digits, none of them '-', so generated ids always pass the
     * constructor check; 24 characters give about 124 bits.
     */
    private static final char[] ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /** The kinds of tokens, stored as name. */
    enum Purpose {
        /**
         * Kept in the purpose column as name(), so renaming a constant changes what new rows store
         * while old rows keep the old name.
         */
        ACCESS, MERGE, ADD_EMAIL, REGISTRATION, CLOSE_ACCOUNT, PASSWORD_RESET,
        INITIAL_PASSWORD, AFTER_MIGRATION_PASSWORD
    }

    /**
     * Primary key. The 512 length fits the password prefix, an account OID and a random id.
     */
    @Id
    @Column(length = 512)
    private String id;

    @Embedded
    private AccountInfo accountInfo;

    /** The device the token is bound to, null for any. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "nodeInfo_id")
    private MemberInfo nodeInfo;

    /** The service a federation token was issued for, null for tokens of this service. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "serviceInfo_id")
    private ServerInfo serviceInfo;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTill;

    /** SHA-256 of the secret, hex. */
    @Column(length = 128)
    private String secretHash;

    /**
     * The purpose name as a plain string; toString prints it lower-cased.
     */
    @Column(length = 64)
    private String purpose;

    /** Purpose data: the email to verify, the account to merge. */
    @Column(length = 1024)
    private String data;

    /**
     * A one-way flag: setAndroid sets it and nothing here clears it.
     */
    private boolean android;

    private boolean webDAV;

    protected Token() {
        // For Hibernate
    }

    /**
     * Every factory goes through here, so every id is non-blank and free of '-'.
     */
    private Token(String id, Purpose purpose, long validMillis, AccountInfo accountInfo,
        MemberInfo nodeInfo, String data)
    {
        Reject.ifBlank(id, "Token id is blank");
        Reject.ifTrue(id.indexOf(SEPARATOR) >= 0, "Token id contains '-'");
        this.id = id;
        this.purpose = purpose.name();
        this.created = new Date();
        // A negative lifetime is clamped to 0, which makes validTill equal to created; the token
        // is then expired from the next millisecond, because isExpired tests for strictly less
        // than now.
        this.validTill = new Date(created.getTime() + Math.max(0L, validMillis));
        this.accountInfo = accountInfo;
        this.nodeInfo = nodeInfo;
        this.data = data;
    }

    // Factories **************************************************************

    /**
     * @param validMillis
     *            lifetime in milliseconds
     * @param node
     *            the device the token is bound to, null for any
     */
    public static Token newAccessToken(long validMillis, AccountInfo account, MemberInfo node) {
        // Only access tokens reject a null account here; the link factories pass their account on
        // unchecked.
        Reject.ifNull(account, "Account is null");
        return new Token(newId(), Purpose.ACCESS, validMillis, account, node, null);
    }

    /**
     * A token to confirm merging an account into the given one. Valid 30 days.
     *
     * @param mergeAccountOID
     *            the OID of the account that asked for the merge
     */
    public static Token newMergeToken(AccountInfo account, String mergeAccountOID) {
        // The OID of the account asking for the merge is kept in the data column.
        return new Token(newId(), Purpose.MERGE, 30 * DAY_MILLIS, account, null,
            mergeAccountOID);
    }

    /**
     * A token to verify an email address to be added to the account. Valid 30 days.
     */
    public static Token newAddEmailToken(AccountInfo account, String email) {
        return new Token(newId(), Purpose.ADD_EMAIL, 30 * DAY_MILLIS, account, null, email);
    }

    /**
     * A token to complete a registration (or accept an invitation). Valid 30 days.
     */
    public static Token newRegistrationToken(AccountInfo account) {
        return new Token(newId(), Purpose.REGISTRATION, 30 * DAY_MILLIS, account, null,
            null);
    }

    /**
     * A token to confirm closing the own account. Valid 30 days.
     */
    public static Token newCloseAccountToken(AccountInfo account) {
        return new Token(newId(), Purpose.CLOSE_ACCOUNT, 30 * DAY_MILLIS, account, null,
            null);
    }

    /**
     * A token to reset a forgotten password. Valid 1 day.
     */
    public static Token newPasswordResetToken(String accountOID) {
        return newPasswordToken(accountOID, Purpose.PASSWORD_RESET, DAY_MILLIS);
    }

    /**
     * A token to set the first password of an account. Valid 14 days.
     */
    public static Token newInitialPasswordToken(String accountOID) {
        return newPasswordToken(accountOID, Purpose.INITIAL_PASSWORD, 14 * DAY_MILLIS);
    }

    /**
     * A token to set the password of an account migrated from another system. Valid 30 days.
     */
    public static Token newAfterMigrationPasswordToken(String accountOID) {
        return newPasswordToken(accountOID, Purpose.AFTER_MIGRATION_PASSWORD,
            30 * DAY_MILLIS);
    }

    /**
     * All three password purposes share PASSWORD_RESET_PREFIX, so isPasswordReset is true for
     * each. The OID is checked for '-' first, which gives a clearer message than the constructor's
     * check would.
     */
    private static Token newPasswordToken(String accountOID, Purpose purpose, long validMillis) {
        Reject.ifBlank(accountOID, "Account OID is blank");
        Reject.ifTrue(accountOID.indexOf(SEPARATOR) >= 0,
            "Account OID contains '-': " + accountOID);
        // The id becomes prefix + OID + ':' + random id, for example password_reset:abc123:<24
        // chars>. The AccountInfo is built from the OID alone, with a null username.
        return new Token(PASSWORD_RESET_PREFIX + accountOID + ':' + newId(), purpose,
            validMillis, new AccountInfo(accountOID, null), null, null);
    }

    /**
     * Draws 24 characters uniformly from ID_CHARS.
     */
    private static String newId() {
        char[] chars = new char[24];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ID_CHARS[RANDOM.nextInt(ID_CHARS.length)];
        }
        return new String(chars);
    }

    // Secret *****************************************************************

    /**
     * Creates a new secret (replacing any earlier one) and keeps only its hash.
     *
     * @return the token string to hand to the holder
     */
    public String generateSecret() {
        // Each call replaces the stored hash, so token strings handed out earlier stop validating.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder secret = new StringBuilder(64);
        for (byte b : bytes) {
            // Two hex digits per byte, high nibble first. The mask removes sign extension: byte
            // 0xA7 is -89, -89 >> 4 is -6, and -6 & 0xF is 10, giving 'a'; then 7 gives '7'.
            secret.append(Character.forDigit((b >> 4) & 0xF, 16))
                .append(Character.forDigit(b & 0xF, 16));
        }
        secretHash = sha256(secret.toString());
        // The expiry is written in base 36; for example, validTill 1000000 ms becomes "lfls",
        // giving id-lfls-secret. The secret itself survives only in this returned string.
        return id + SEPARATOR + Long.toString(validTill.getTime(), 36) + SEPARATOR + secret;
    }

    /**
     * @return true if the token string was generated by this token and the token has not expired.
     */
    public boolean validate(String token) {
        // Cheap checks come first. A token that never got a secret never validates.
        if (token == null || secretHash == null || isExpired()) {
            return false;
        }
        Parts parts = Parts.parse(token);
        // The id in the string must be this token's own, so a string issued for another token
        // fails here.
        if (parts == null || !id.equals(parts.id)) {
            return false;
        }
        // MessageDigest.isEqual does not stop at the first differing byte, and both sides are 64
        // lowercase hex characters. The expiry part of the string is not compared; only the stored
        // validTill counts.
        return MessageDigest.isEqual(
            secretHash.getBytes(StandardCharsets.US_ASCII),
            sha256(parts.secret).getBytes(StandardCharsets.US_ASCII));
    }

    // Static helpers on token strings ****************************************

    /**
     * @return the token id of a token string, null if the string is no token string (e.g. a
     *         one-time password).
     */
    public static String extractId(String token) {
        Parts parts = Parts.parse(token);
        return parts != null ? parts.id : null;
    }

    /**
     * @return true for null or blank, and for a token string whose expiry has passed. Strings that
     *         are no token strings (e.g. one-time passwords) do not expire here.
     */
    public static boolean isExpired(String token) {
        // Null or blank counts as expired. A string that does not parse returns false, so its
        // expiry is left to the caller.
        if (token == null || token.trim().isEmpty()) {
            return true;
        }
        Parts parts = Parts.parse(token);
        return parts != null && parts.validTill < System.currentTimeMillis();
    }

    /**
     * @return true if the characters have the form of a token string.
     */
    public static boolean looksLikeToken(char[] chars) {
        // Null and empty arrays are rejected before a String is built.
        return chars != null && chars.length > 0 && Parts.parse(new String(chars)) != null;
    }

    /**
     * The parts of a token string: id, expiry and secret.
     */
    private static final class Parts {
        final String id;
        final long validTill;
        final String secret;

        private Parts(String id, long validTill, String secret) {
            this.id = id;
            this.validTill = validTill;
            this.secret = secret;
        }

        /**
         * Parses from the right: the secret follows the last '-', the expiry follows the one
         * before, and everything to the left is the id. For example, "abc-lfls-<64 hex>" gives id
         * "abc" and validTill 1000000.
         */
        static Parts parse(String token) {
            if (token == null) {
                return null;
            }
            // Surrounding whitespace is ignored.
            String t = token.trim();
            int last = t.lastIndexOf(SEPARATOR);
            // last <= 0 rejects a string with no '-' or one that starts with it; a '-' at the very
            // end would leave an empty secret.
            if (last <= 0 || last == t.length() - 1) {
                return null;
            }
            int middle = t.lastIndexOf(SEPARATOR, last - 1);
            // middle <= 0 means an empty id or only one separator. An empty expiry (middle == last
            // - 1) is rejected by parseLong below.
            if (middle <= 0) {
                return null;
            }
            String secret = t.substring(last + 1);
            if (!isHex(secret)) {
                return null;
            }
            try {
                // An overflowing value or a character that is not base 36 throws
                // NumberFormatException, and the string then counts as no token.
                long validTill = Long.parseLong(t.substring(middle + 1, last), 36);
                return new Parts(t.substring(0, middle), validTill, secret);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static boolean isHex(String s) {
            // Shorter strings are not accepted as secrets; generated secrets have 64 characters.
            if (s.length() < 16) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                // Character.digit accepts both cases, but sha256 hashes the secret exactly as
                // given, so an upper-cased secret parses and then fails validate.
                if (Character.digit(s.charAt(i), 16) < 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Hashes the UTF-8 bytes and writes the digest as 64 lowercase hex characters, using the same
     * conversion as generateSecret. Every Java platform must support SHA-256.
     */
    private static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder(64);
            for (byte d : digest) {
                b.append(Character.forDigit((d >> 4) & 0xF, 16))
                    .append(Character.forDigit(d & 0xF, 16));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    // Getters ****************************************************************

    public String getId() {
        return id;
    }

    /**
     * @return the account the token belongs to.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * @return the device the token is bound to, null for any device.
     */
    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    /**
     * @return the other service this token was issued for, null for tokens of this service.
     */
    public ServerInfo getServiceInfo() {
        return serviceInfo;
    }

    public Date getValidTill() {
        return validTill;
    }

    public boolean isExpired() {
        // A missing validTill counts as expired; a validTill equal to now is still valid.
        return validTill == null || validTill.getTime() < System.currentTimeMillis();
    }

    /**
     * @return true if it has an id, a secret and has not expired.
     */
    public boolean isValid() {
        // Checks only state, not a token string; use validate to check a string the holder
        // presents.
        return id != null && secretHash != null && !isExpired();
    }

    /**
     * @return true for password reset tokens (also initial and after-migration password tokens).
     */
    public boolean isPasswordReset() {
        return id != null && id.startsWith(PASSWORD_RESET_PREFIX);
    }

    /**
     * @return the OID of the account whose password this token resets, null for other tokens.
     */
    public String getPasswordResetAccountOID() {
        if (!isPasswordReset()) {
            return null;
        }
        // Strips the prefix and cuts at the last ':' to drop the random id, so
        // "password_reset:abc123:k3x..." gives "abc123". An OID containing ':' stays whole, and
        // with no ':' the whole rest is returned.
        String rest = id.substring(PASSWORD_RESET_PREFIX.length());
        int i = rest.lastIndexOf(':');
        return i > 0 ? rest.substring(0, i) : rest;
    }

    public void setAndroid() {
        android = true;
    }

    public boolean isAndroid() {
        return android;
    }

    public void setWebDAV() {
        webDAV = true;
    }

    public boolean isWebDAV() {
        return webDAV;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Token)) {
            return false;
        }
        // Equality and hash use the id only, so two loaded copies of the same row are equal
        // whatever their secret or expiry.
        return Objects.equals(getId(), ((Token) obj).getId());
    }

    @Override
    public int hashCode() {
        String i = getId();
        return i != null ? i.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so ADD_EMAIL
        // always prints as add_email. The secret hash is never printed.
        return "Token " + id + " (" + (purpose != null ? purpose.toLowerCase(Locale.ROOT) : "")
            + ", " + accountInfo + ", valid till " + validTill + ')';
    }
}
