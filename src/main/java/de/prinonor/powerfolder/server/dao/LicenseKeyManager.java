/*
 * Manages the licence key files of accounts. An account holds relative names, and each one is
 * resolved against the local base of the ServerContext server folder, then read or written through
 * LicenseKeyLoader. Reads skip names that yield no key, so an unmounted server folder gives no
 * keys and no valid licence. Removal only drops names from the account, and addLicenseKey adds a
 * name only after its file was written. No method here stores the account itself.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyLoader;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The licence keys of the accounts: key files in the server folder, listed
 * by their relative names in the account (Account.getLicenseKeyFiles()). A
 * key counts as valid licence only if the vendor's signature on it verifies
 * (LicenseLimits); this server holds no signing key, so it makes no valid
 * key.
 */
public class LicenseKeyManager extends PFComponent {

    /** Directory of the key files this manager writes, in the server folder. */
    private static final String KEYS_DIRECTORY = "licenses";

    public LicenseKeyManager(Controller controller) {
        super(controller);
    }

    /**
     * @return true if one of the account's keys is signed by the vendor and
     *         valid now.
     */
    public boolean hasValidLicense(Account account) {
        for (LicenseKey key : getLicenseKeys(account)) {
            // Both checks must pass: a key that is current but unsigned, such as one written with
            // the null signature from signKey, does not count.
            if (key.isValid() && LicenseLimits.isSignedByVendor(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the keys of the account's key files that can be read.
     */
    public List<LicenseKey> getLicenseKeys(Account account) {
        Reject.ifNull(account, "Account is null");
        List<LicenseKey> keys = new ArrayList<>();
        for (String relativeName : account.getLicenseKeyFiles()) {
            // Any name that yields no key, for example while the server folder is unmounted and
            // resolve gives null, is left out of the list.
            LicenseKey key = LicenseKeyLoader.getInstance().load(resolve(relativeName));
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * @return the text of each of the account's key files that exists.
     */
    public List<String> getKeyContents(Account account) {
        Reject.ifNull(account, "Account is null");
        List<String> contents = new ArrayList<>();
        for (String relativeName : account.getLicenseKeyFiles()) {
            Path file = resolve(relativeName);
            // Missing files and directories are skipped silently; only read errors are logged.
            if (file == null || !Files.isRegularFile(file)) {
                continue;
            }
            try {
                // Reads the whole file as UTF-8 text; a file that fails to read is logged and left
                // out, so the list can be shorter than the account's list of names.
                contents.add(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                logWarning("Unable to read licence key file " + file + " of "
                    + account.getUsername() + ": " + e);
            }
        }
        return contents;
    }

    /**
     * Takes the account's keys of that type off the account (the files stay).
     *
     * @param productId
     *            the product the keys are for; the type names the product.
     */
    public void removeLicenseKeys(Account account, int productId,
        LicenseKey.LicenseKeyType type)
    {
        removeKeysWhere(account, key -> key.getType() == type);
    }

    /**
     * Takes the account's pool keys (keys for more than one user) off the
     * account (the files stay).
     */
    public void removeLicensePools(Account account) {
        // A key for exactly one user stays: a key with users 1 is kept, one with users 5 is
        // removed.
        removeKeysWhere(account, key -> key.getUsers() > 1);
    }

    /**
     * Prepares the account for a new key of that type: its keys of that type
     * are taken off, the new key file is added by the caller.
     *
     * @param users
     *            the number of users the new key is for.
     */
    public void assignLicense(Account account, int users, LicenseKey.LicenseKeyType type) {
        // Only the old keys of that type are removed here; the users count is used for the log
        // line alone.
        removeKeysWhere(account, key -> key.getType() == type);
        logInfo("Licence of " + users + " users (" + type + ") assigned to "
            + account.getUsername());
    }

    private void removeKeysWhere(Account account,
        java.util.function.Predicate<LicenseKey> condition)
    {
        Reject.ifNull(account, "Account is null");
        // Removes through the iterator so entries can be dropped while walking the collection that
        // getLicenseKeyFiles returns.
        Iterator<String> it = account.getLicenseKeyFiles().iterator();
        while (it.hasNext()) {
            LicenseKey key = LicenseKeyLoader.getInstance().load(resolve(it.next()));
            // A name whose file cannot be loaded stays on the account whatever the condition,
            // since the condition is tested only on loaded keys.
            if (key != null && condition.test(key)) {
                it.remove();
            }
        }
    }

    /**
     * This server holds no signing key, so a key it makes stays unsigned and
     * never counts as a valid licence.
     *
     * @return no signature: null.
     */
    public String signKey(LicenseKey key, String keyId) {
        logWarning("No licence signing key on this server. Key " + keyId
            + " stays unsigned and is no valid licence");
        return null;
    }

    /**
     * Writes the key with the signature into the server folder and adds the
     * file to the account.
     *
     * @param signature
     *            the signature of the key, null for none.
     */
    public void addLicenseKey(Account account, LicenseKey key, String signature) {
        Reject.ifNull(account, "Account is null");
        Reject.ifNull(key, "Key is null");
        // The signature is set before the key is handed to store, so it is written with the key;
        // null writes the key unsigned.
        key.setSignature(signature);
        Folder serverFolder = ServerContext.getInstance(getController()).getServerFolder();
        // Without a mounted server folder there is nowhere to write, so this throws instead of
        // adding a name that resolve could not find.
        if (serverFolder == null) {
            throw new IllegalStateException("No server folder to keep licence key "
                + key.getKeyId() + " in");
        }
        // Invalid filename characters are removed from the key id, so key id k1 becomes
        // licenses/k1.key; two ids that differ only in removed characters map to the same name.
        String relativeName = KEYS_DIRECTORY + "/"
            + PathUtils.removeInvalidFilenameChars(key.getKeyId()) + ".key";
        Path file = serverFolder.getLocalBase().resolve(relativeName);
        try {
            // Creates the licenses directory on first use; the name is added to the account only
            // after the write, so a failed write leaves the account unchanged.
            Files.createDirectories(file.getParent());
            LicenseKeyLoader.getInstance().store(key, file);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write licence key file " + file, e);
        }
        account.addLicenseKeyFile(relativeName);
    }

    /**
     * @return the key file of that relative name in the server folder, null
     *         if the server folder is not mounted.
     */
    private Path resolve(String relativeName) {
        Folder serverFolder = ServerContext.getInstance(getController()).getServerFolder();
        // Returns null instead of throwing, so readers can skip keys while the server folder is
        // unmounted.
        return serverFolder != null ? serverFolder.getLocalBase().resolve(relativeName) : null;
    }
}
