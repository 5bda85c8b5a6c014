/*
 * Carries the facts an online office client needs about one opened document and its user, and
 * turns them into a signed HS256 JWT and back. encode() writes every field as a claim, adds a
 * ten-hour expiry and signs with the key from secret(true), which makes and saves a key on first
 * use. create(request) reads the access_token parameter, checks the signature and expiry using
 * secret(false), and rebuilds the fields. Both sides use the same claim names, so a field added to
 * one must be added to the other. The write right that callers see combines userCanWrite and
 * readOnly.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.dao.DaoContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * The access token the WOPI client (online office) presents when it calls
 * this server for a document: which file, which user and what the user may
 * do. It travels as the signed "access_token" parameter
 * ({@link #encode()}, {@link #create(HttpServletRequest)}) and is valid for
 * ten hours. The signing key is the setting WOPI_TOKEN_SECRET.
 */
public class WOPIToken {

    private static final Logger LOG = Logger.getLogger(WOPIToken.class
        .getName());

    /** How long a token is valid. */
    private static final long TTL_MILLIS = 10L * 60 * 60 * 1000;

    /** The request parameter that carries the token. */
    private static final String ACCESS_TOKEN_PARAMETER = "access_token";

    /**
     * What the token allows on its document.
     */
    public enum Type {
        /** Editing, shared with everyone editing the same file. */
        COLLABORATIVE_EDIT
    }

    /**
     * Goes into the JWT ID claim and is read back from it, so a decoded token keeps the id it was
     * encoded with.
     */
    private final String id;
    private String baseFileName;
    private String userFriendlyName;
    private boolean anonymousUser;
    private String userId;
    private boolean userCanReview;
    private boolean userCanWrite;
    private Date lastModifiedTime;
    private Type type;
    private String folderId;
    private String relativeFileName;
    private long fileSize;
    private String fileLinkId;
    /**
     * Vetoes writing: when true, isUserCanWrite() returns false whatever userCanWrite holds. Both
     * flags are encoded as separate claims.
     */
    private boolean readOnly;

    /**
     * @param id
     *            the id of the token, also the WOPI file id.
     */
    public WOPIToken(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getBaseFileName() {
        return baseFileName;
    }

    public void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }

    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    public void setUserFriendlyName(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    /**
     * @return the OID of the account the token was made for.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isUserCanReview() {
        return userCanReview;
    }

    public void setUserCanReview(boolean userCanReview) {
        this.userCanReview = userCanReview;
    }

    public boolean isUserCanWrite() {
        // Write is granted only when both flags agree. For example, userCanWrite true with
        // readOnly true gives false.
        return userCanWrite && !readOnly;
    }

    public void setUserCanWrite(boolean userCanWrite) {
        this.userCanWrite = userCanWrite;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Keeps the given Date object itself. encode() reads its millisecond value at the time of
     * encoding.
     */
    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return the id of the folder of the document.
     */
    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return the relative name of the document in its folder.
     */
    public String getRelativeFileName() {
        return relativeFileName;
    }

    public void setRelativeFileName(String relativeFileName) {
        this.relativeFileName = relativeFileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the id of the file link the document was opened through, null
     *         if none.
     */
    public String getFileLinkId() {
        return fileLinkId;
    }

    public void setFileLinkId(String fileLinkId) {
        this.fileLinkId = fileLinkId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    // Encoding ***************************************************************

    /**
     * @return the signed token, valid for ten hours, as it goes into the
     *         access_token parameter.
     */
    public String encode() {
        // Every field becomes a claim under its own name. The date goes in as epoch milliseconds
        // and the enum as its name, with null for unset ones, which create() reads back as null.
        // The raw userCanWrite is stored rather than isUserCanWrite(), because readOnly travels
        // beside it.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().jwtID(id)
            .expirationTime(new Date(System.currentTimeMillis() + TTL_MILLIS))
            .claim("baseFileName", baseFileName)
            .claim("userFriendlyName", userFriendlyName)
            .claim("anonymousUser", anonymousUser).claim("userId", userId)
            .claim("userCanReview", userCanReview)
            .claim("userCanWrite", userCanWrite)
            .claim("lastModifiedTime",
                lastModifiedTime != null ? lastModifiedTime.getTime() : null)
            .claim("type", type != null ? type.name() : null)
            .claim("folderId", folderId)
            .claim("relativeFileName", relativeFileName)
            .claim("fileSize", fileSize).claim("fileLinkId", fileLinkId)
            .claim("readOnly", readOnly);
        // HS256 signs header and claims with HMAC-SHA256. The key from secret(true) is 32 bytes,
        // which is the 256 bits this signer requires.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
            claims.build());
        try {
            // secret(true) makes and saves a key if none exists, so the first encode() also sets
            // up the key that later create() calls verify with. A malformed stored key makes
            // Base64 decoding throw IllegalArgumentException, which is not caught here.
            jwt.sign(new MACSigner(secret(true)));
        } catch (JOSEException e) {
            throw new IllegalStateException("Unable to sign WOPI token " + id, e);
        }
        // Returns the compact form: three Base64URL parts joined by dots, usable as a URL
        // parameter value.
        return jwt.serialize();
    }

    /**
     * @return the valid token the request carries in its access_token
     *         parameter, null if it has none or an invalid or expired one.
     */
    public static WOPIToken create(HttpServletRequest request) {
        String encoded = request.getParameter(ACCESS_TOKEN_PARAMETER);
        // A missing or blank parameter means no token, and the key is never read.
        if (StringUtils.isBlank(encoded)) {
            return null;
        }
        try {
            // secret(false) never creates a key, so until encode() has made one no token can
            // verify and null is returned. A missing controller still throws
            // IllegalStateException, which the catch below does not cover.
            byte[] secret = secret(false);
            if (secret == null) {
                return null;
            }
            // The string is trimmed before parsing. A malformed string throws ParseException,
            // which is caught below.
            SignedJWT jwt = SignedJWT.parse(encoded.trim());
            // The signature is checked before any claim is trusted. A changed claim, such as
            // userCanWrite flipped to true, fails here and is logged with the caller's address.
            if (!jwt.verify(new MACVerifier(secret))) {
                LOG.warning("WOPI token with wrong signature from "
                    + request.getRemoteAddr());
                return null;
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            // A token without an expiry is refused just like an expired one. The expiry is
            // compared with the current time, so a token is refused once ten hours have passed
            // since encode().
            if (claims.getExpirationTime() == null
                || claims.getExpirationTime().before(new Date()))
            {
                LOG.fine("Expired WOPI token " + claims.getJWTID());
                return null;
            }
            // Fields are set directly, not through the setters. Missing booleans become false
            // through isTrue, a missing size becomes 0, and a missing date or type stays null.
            WOPIToken token = new WOPIToken(claims.getJWTID());
            token.baseFileName = claims.getStringClaim("baseFileName");
            token.userFriendlyName = claims.getStringClaim("userFriendlyName");
            token.anonymousUser = isTrue(claims.getBooleanClaim("anonymousUser"));
            token.userId = claims.getStringClaim("userId");
            token.userCanReview = isTrue(claims.getBooleanClaim("userCanReview"));
            token.userCanWrite = isTrue(claims.getBooleanClaim("userCanWrite"));
            Long modified = claims.getLongClaim("lastModifiedTime");
            token.lastModifiedTime = modified != null ? new Date(modified) : null;
            String type = claims.getStringClaim("type");
            // An unknown type name makes valueOf throw IllegalArgumentException, which turns the
            // whole result into null below.
            token.type = type != null ? Type.valueOf(type) : null;
            token.folderId = claims.getStringClaim("folderId");
            token.relativeFileName = claims.getStringClaim("relativeFileName");
            Long size = claims.getLongClaim("fileSize");
            token.fileSize = size != null ? size : 0L;
            token.fileLinkId = claims.getStringClaim("fileLinkId");
            token.readOnly = isTrue(claims.getBooleanClaim("readOnly"));
            return token;
        } catch (ParseException | JOSEException | IllegalArgumentException e) {
            LOG.log(Level.FINE, "Invalid WOPI token from "
                + request.getRemoteAddr() + ": " + e, e);
            return null;
        }
    }

    private static boolean isTrue(Boolean value) {
        // Null-safe: only Boolean.TRUE gives true, so a missing claim counts as false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * @param create
     *            true to make and store a key if there is none yet.
     * @return the signing key, null if there is none and create is false.
     */
    private static synchronized byte[] secret(boolean create) {
        // The method is synchronized so that two threads finding no key at the same moment cannot
        // each create and save a different one; tokens signed with the first key would then fail
        // verification against the second.
        Controller controller = DaoContext.controller;
        if (controller == null) {
            throw new IllegalStateException("No controller to read the WOPI token key from");
        }
        String value = ConfigurationServerEntry.WOPI_TOKEN_SECRET.getValue(controller);
        if (StringUtils.isBlank(value)) {
            if (!create) {
                return null;
            }
            // Makes 32 random bytes from SecureRandom, stores them Base64 encoded in the
            // configuration and saves it at once. The key therefore survives a restart, and tokens
            // issued before the restart still verify.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            value = Base64.getEncoder().encodeToString(key);
            ConfigurationServerEntry.WOPI_TOKEN_SECRET.setValue(controller, value);
            controller.saveConfig();
        }
        // Trimmed because whitespace in the stored value would make the decoder throw
        // IllegalArgumentException.
        return Base64.getDecoder().decode(value.trim());
    }

    @Override
    public String toString() {
        // Write is shown using the same rule as isUserCanWrite().
        return "WOPIToken " + id + " " + folderId + "/" + relativeFileName
            + " for " + userId + (userCanWrite && !readOnly ? " (write)" : "");
    }
}
