/*
 * Gives each controller one manager holding the key store path, resolved from the misc files
 * location and the fixed file name. The manager only computes the location; it neither reads nor
 * creates the file.
 */
package de.prinonor.powerfolder.server.ssl;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Locates the key store of the web interface's HTTPS connector. The key store is a file in the
 * program's data folder; the web interface serves HTTPS only when it exists.
 */
public class KeyStoreManager {

    /**
     * File name of the key store in the data folder.
     */
    public static final String KEYSTORE_FILENAME = "keystore.jks";

    /**
     * Accessed only inside the synchronized getInstance, because WeakHashMap itself is not
     * thread-safe.
     */
    private static final Map<Controller, KeyStoreManager> INSTANCES = new WeakHashMap<>();

    private final Path keyStorePath;

    private KeyStoreManager(Path keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * @param controller
     * @return the key store manager of that controller.
     */
    public static synchronized KeyStoreManager getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // The path is fixed on the first request, so a later change of the misc files location
        // does not affect an existing manager.
        return INSTANCES.computeIfAbsent(controller,
            c -> new KeyStoreManager(Controller.getMiscFilesLocation().resolve(KEYSTORE_FILENAME)));
    }

    /**
     * @return the path of the key store file. The file may not exist.
     */
    public Path getKeyStorePath() {
        return keyStorePath;
    }
}
