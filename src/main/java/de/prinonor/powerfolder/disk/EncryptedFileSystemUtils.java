/*
 * Turns a plain directory into a cryptofs data vault and hands out its clear text root.
 * getEncryptedFileSystem creates the key and vault configuration on first use, opens the vault
 * with the configured passphrase and caches the open file system by physical directory; close
 * removes it again. The other helpers tell clear text vault paths from ordinary ones by their file
 * system and map a clear text path to its encrypted file or vault directory. The only state is the
 * static map of open vaults, shared by all callers in the process, so a vault opened once is
 * reused until closed.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cryptomator.cryptofs.CryptoFileSystem;
import org.cryptomator.cryptofs.CryptoFileSystemProperties;
import org.cryptomator.cryptofs.CryptoFileSystemProvider;
import org.cryptomator.cryptofs.CryptoFileSystemUri;
import org.cryptomator.cryptofs.DirStructure;
import org.cryptomator.cryptolib.api.CryptorProvider;
import org.cryptomator.cryptolib.api.Masterkey;
import org.cryptomator.cryptolib.api.MasterkeyLoader;
import org.cryptomator.cryptolib.api.MasterkeyLoadingFailedException;
import org.cryptomator.cryptolib.common.MasterkeyFileAccess;

/**
 * Encrypted folders (data vaults): a folder whose directory name ends with
 * {@link #ENCRYPTION_SUFFIX} keeps its files encrypted (cryptofs). The folder
 * works on the clear text paths of the vault's file system; the physical
 * directory holds the encrypted data. The vault key is protected by
 * {@link ConfigurationEntry#ENCRYPTED_STORAGE_PASSPHRASE}.
 */
public final class EncryptedFileSystemUtils {

    /** Suffix of the physical directory of a data vault. */
    public static final String ENCRYPTION_SUFFIX = ".crypto";

    private static final String VAULT_CONFIG_FILE = "vault.cryptomator";
    private static final String MASTERKEY_FILE = "masterkey.cryptomator";

    /**
     * One provider instance creates every vault file system directly, without looking up installed
     * providers.
     */
    private static final CryptoFileSystemProvider PROVIDER = new CryptoFileSystemProvider();

    /** The open vaults, by their physical directory. */
    private static final Map<Path, CryptoFileSystem> OPEN_VAULTS = new ConcurrentHashMap<>();

    private EncryptedFileSystemUtils() {
    }

    /** @return true if folders may be stored encrypted on this server. */
    public static boolean isEncryptionActivated(Controller controller) {
        return ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(controller);
    }

    /** @return true if new folders are stored encrypted by default. */
    public static boolean isEncryptionActivatedAndDefault(Controller controller) {
        return isEncryptionActivated(controller)
            && ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getValueBoolean(controller);
    }

    /** @return true if the path is a clear text path inside a data vault. */
    public static boolean isCryptoInstance(Path path) {
        return path != null && path.getFileSystem() instanceof CryptoFileSystem;
    }

    /**
     * @return true if the path names a data vault directory. For a path inside
     *         a vault the vault directory is checked.
     */
    public static boolean endsWithEncryptionSuffix(Path path) {
        if (path == null) {
            return false;
        }
        // For a clear text path the vault's physical directory is checked, so every path inside
        // "x.crypto" counts as well.
        Path physical = isCryptoInstance(path)
            ? ((CryptoFileSystem) path.getFileSystem()).getPathToVault()
            : path;
        Path name = physical.getFileName();
        return name != null && name.toString().endsWith(ENCRYPTION_SUFFIX);
    }

    /**
     * @param path
     *            a clear text path inside a vault
     * @return the physical file of the path: its encrypted file, or the vault
     *         directory for the root of the vault. A path outside any vault is
     *         returned as is.
     */
    public static Path getPhysicalStorageLocation(Path path) {
        if (!isCryptoInstance(path)) {
            return path;
        }
        CryptoFileSystem fs = (CryptoFileSystem) path.getFileSystem();
        Path root = fs.getPath("/");
        // The vault root is reported as the vault directory itself rather than as its encrypted
        // counterpart.
        if (path.toAbsolutePath().equals(root)) {
            return fs.getPathToVault();
        }
        try {
            return fs.getCiphertextPath(path);
        } catch (IOException e) {
            // If the encrypted path cannot be determined, the vault directory is returned instead
            // of an error.
            return fs.getPathToVault();
        }
    }

    /**
     * Opens the data vault in the given directory, creating it if the
     * directory is no vault yet.
     *
     * @param controller
     *            the controller, for the passphrase
     * @param vaultDir
     *            the physical directory of the vault; it must exist
     * @return the root of the vault's clear text file system.
     * @throws IOException
     *             if the vault cannot be created or opened, e.g. because of a
     *             wrong passphrase
     */
    public static Path getEncryptedFileSystem(Controller controller, Path vaultDir)
        throws IOException
    {
        Reject.ifNull(vaultDir, "Vault directory is null");
        // A path that is already clear text is returned as is, so a second call on the result does
        // nothing.
        if (isCryptoInstance(vaultDir)) {
            return vaultDir;
        }
        String passphrase = ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.getValue(controller);
        // A blank passphrase fails before anything is created on disk.
        if (StringUtils.isBlank(passphrase)) {
            throw new IOException("Unable to open data vault " + vaultDir + ": "
                + ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.getConfigKey() + " is not set");
        }
        Path key = vaultDir.toAbsolutePath().normalize();
        CryptoFileSystem open = OPEN_VAULTS.get(key);
        // Fast path without the lock. A vault that was closed in the meantime is opened again and
        // replaces the stale entry.
        if (open != null && open.isOpen()) {
            return open.getPath("/");
        }
        synchronized (OPEN_VAULTS) {
            open = OPEN_VAULTS.get(key);
            // Checked again under the lock so two threads opening the same directory do not both
            // create or open the vault.
            if (open != null && open.isOpen()) {
                return open.getPath("/");
            }
            // Creates the directory and any missing parents if they do not exist yet.
            Files.createDirectories(key);
            MasterkeyFileAccess keyAccess = new MasterkeyFileAccess(new byte[0], secureRandom());
            Path masterkeyFile = key.resolve(MASTERKEY_FILE);
            // Loads the key from the masterkey file with the passphrase whenever cryptofs asks;
            // the key URI passed in is not used.
            MasterkeyLoader loader = uri -> keyAccess.load(masterkeyFile, passphrase);
            CryptoFileSystemProperties properties = CryptoFileSystemProperties
                .cryptoFileSystemProperties()
                .withKeyLoader(loader)
                .withCipherCombo(CryptorProvider.Scheme.SIV_GCM)
                .build();
            try {
                // The directory counts as a vault only when the layout check reports both the
                // configuration and the key file.
                DirStructure structure = DirStructure.checkDirStructure(key, VAULT_CONFIG_FILE,
                    MASTERKEY_FILE);
                if (structure != DirStructure.VAULT) {
                    // The new key is written with the passphrase before the vault configuration
                    // that refers to it. try-with-resources closes the in-memory key afterwards.
                    try (Masterkey masterkey = Masterkey.generate(secureRandom())) {
                        keyAccess.persist(masterkey, masterkeyFile, passphrase);
                    }
                    CryptoFileSystemProvider.initialize(key, properties,
                        URI.create("masterkeyfile:" + MASTERKEY_FILE));
                }
                // Through the provider itself: it need not be installed in the system class
                // loader.
                CryptoFileSystem fs = PROVIDER.newFileSystem(CryptoFileSystemUri.create(key),
                    properties);
                // Stored only after a successful open, so a failed attempt leaves no entry behind.
                OPEN_VAULTS.put(key, fs);
                return fs.getPath("/");
            } catch (MasterkeyLoadingFailedException e) {
                // A wrong passphrase surfaces here and is rethrown as an IOException with the
                // original cause.
                throw new IOException("Unable to open data vault " + key + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Closes the vault of the given clear text path, if it is open.
     */
    public static void close(Path path) {
        if (!isCryptoInstance(path)) {
            return;
        }
        CryptoFileSystem fs = (CryptoFileSystem) path.getFileSystem();
        // Removed by value, since the caller holds a clear text path and not the directory key.
        OPEN_VAULTS.values().remove(fs);
        try {
            // Any failure while closing is ignored; the entry is already gone from the map.
            fs.close();
        } catch (IOException e) {
            // Closing only releases the keys.
        }
    }

    private static SecureRandom secureRandom() {
        // A new generator on each call, used for key generation and key file writing.
        return new SecureRandom();
    }
}
