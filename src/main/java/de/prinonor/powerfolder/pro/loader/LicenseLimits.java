/*
 * Works out the account limit of the server from its licence key file. getInstance reads the key
 * once per controller, keeps the result in a weak map and copies the limit into the static
 * MAX_ACCOUNTS. readVerifiedKey loads the file through LicenseKeyLoader and drops any key whose
 * signature does not verify. isSignedByVendor checks an SHA256withRSA signature over the key's
 * signed content against an RSA public key read from the classpath. A missing file, a missing
 * resource or a verification error leads to the unlicensed limit, never to an exception for the
 * caller.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * The licence of this server and the limits it sets. The licence key is read from the file
 * {@value #KEY_FILE_NAME} in the program's data folder; it counts only if the vendor's
 * signature on it verifies against the vendor's public key (classpath resource
 * {@value #VENDOR_KEY_RESOURCE}). Without such a key the server is unlicensed and keeps to
 * {@link #UNLICENSED_MAX_ACCOUNTS} accounts.
 */
public class LicenseLimits {

    private static final Logger LOG = Logger.getLogger(LicenseLimits.class.getName());

    /** Name of the server's licence key file in the data folder. */
    public static final String KEY_FILE_NAME = "license.key";

    /** Classpath resource of the vendor's public key (X.509, Base64). */
    public static final String VENDOR_KEY_RESOURCE = "license/vendor-public.key";

    /** The most accounts of an unlicensed server. */
    public static final int UNLICENSED_MAX_ACCOUNTS = 25;

    /**
     * The most accounts the server may hold under its licence; 0 or less for no limit. Set when
     * the licence is read.
     */
    public static volatile int MAX_ACCOUNTS = UNLICENSED_MAX_ACCOUNTS;

    /**
     * Weak keys let a discarded controller and its licence be garbage-collected. The map itself is
     * not synchronized, so every access goes through the synchronized block in getInstance.
     */
    private static final Map<Controller, LicenseLimits> INSTANCES = new WeakHashMap<>();

    private final LicenseKey licenseKey;

    private LicenseLimits(LicenseKey licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * @return the licence of the server of the controller, read on the first call
     */
    public static LicenseLimits getInstance(Controller controller) {
        synchronized (INSTANCES) {
            LicenseLimits limits = INSTANCES.get(controller);
            if (limits == null) {
                // The key file path comes from the static misc files location, not from the
                // controller passed in, so every controller reads the same file and only the
                // cached object differs.
                limits = new LicenseLimits(readVerifiedKey(
                    Controller.getMiscFilesLocation().resolve(KEY_FILE_NAME)));
                INSTANCES.put(controller, limits);
                // MAX_ACCOUNTS is written only when a controller is seen for the first time, so it
                // holds the limit of the most recently created instance.
                MAX_ACCOUNTS = limits.getMaxAccounts();
            }
            return limits;
        }
    }

    /**
     * @return true if the server has a licence key signed by the vendor
     */
    public boolean isLicensed() {
        return licenseKey != null;
    }

    /**
     * @return true if the server has a licence key signed by the vendor that is valid now
     */
    public boolean isLicenseValid() {
        return licenseKey != null && licenseKey.isValid();
    }

    /**
     * Same as {@link #isLicenseValid()}.
     */
    public boolean isValid() {
        return isLicenseValid();
    }

    /**
     * @return the server's licence key (signed by the vendor), or null if unlicensed
     */
    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the most accounts allowed; 0 or less for no limit
     */
    public int getMaxAccounts() {
        // A server that is unlicensed, or whose key is not valid now by LicenseKey.isValid, falls
        // back to UNLICENSED_MAX_ACCOUNTS.
        if (!isLicenseValid()) {
            return UNLICENSED_MAX_ACCOUNTS;
        }
        // 0 is the "no limit" value that MAX_ACCOUNTS documents. A valid key without an account
        // limit gives 0, and one limited to 100 accounts gives 100.
        return licenseKey.isAccountLimited() ? licenseKey.getMaxAccounts() : 0;
    }

    private static LicenseKey readVerifiedKey(Path keyFile) {
        LicenseKey key = LicenseKeyLoader.getInstance().load(keyFile);
        if (key == null) {
            LOG.info("No license key at " + keyFile + ", running unlicensed (at most "
                + UNLICENSED_MAX_ACCOUNTS + " accounts)");
            return null;
        }
        if (!isSignedByVendor(key)) {
            LOG.warning("License key at " + keyFile
                + " is not signed by the vendor, running unlicensed");
            return null;
        }
        return key;
    }

    public static boolean isSignedByVendor(LicenseKey key) {
        // A key without a signature fails at once, before the vendor key resource is read.
        if (key.getSignature() == null || key.getSignature().isBlank()) {
            return false;
        }
        // The vendor key is read and parsed again on every check, because nothing keeps it between
        // calls.
        PublicKey vendorKey = vendorKey();
        if (vendorKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(vendorKey);
            verifier.update(key.getSignedContent().getBytes(StandardCharsets.UTF_8));
            // The signature property is Base64. A malformed value makes the decoder throw
            // IllegalArgumentException, which the catch below turns into a failed check.
            return verifier.verify(Base64.getDecoder().decode(key.getSignature().trim()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOG.warning("Unable to verify license key signature: " + e);
            return false;
        }
    }

    private static PublicKey vendorKey() {
        try (InputStream in = LicenseLimits.class.getClassLoader()
            .getResourceAsStream(VENDOR_KEY_RESOURCE))
        {
            if (in == null) {
                LOG.warning("No vendor public key (" + VENDOR_KEY_RESOURCE
                    + "), license keys cannot be verified");
                return null;
            }
            // Stripping the armour lines and all whitespace accepts both a bare Base64 key and a
            // PEM-style file. The text that remains must decode to an X.509 SubjectPublicKeyInfo.
            String base64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            LOG.warning("Unable to read vendor public key: " + e);
            return null;
        }
    }
}
