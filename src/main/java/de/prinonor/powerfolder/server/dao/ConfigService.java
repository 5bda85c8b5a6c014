/*
 * Loads client deployment profiles by file name from the client_deployment directory. That
 * directory sits under the server folder's local base, or under the misc files location while no
 * server folder is mounted. findConfig refuses names that could point outside the directory, reads
 * the file as UTF-8 properties and wraps it in a Config. The two getters only supply the fixed
 * default and Shibboleth file names. The directory is worked out anew on every call, so mounting
 * the server folder later changes where profiles are read from.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The client deployment profiles of the server: properties files in the
 * directory client_deployment of the server folder (of the data folder before
 * the server folder is mounted).
 */
public class ConfigService extends PFComponent {

    /** Directory of the profiles, also the web path clients load them from. */
    private static final String DIRECTORY = "client_deployment";

    /** The profile new accounts get. */
    private static final String DEFAULT_CONFIG = "default.config";

    /** The profile accounts logging in by Shibboleth get. */
    private static final String SHIBBOLETH_CONFIG = "shibboleth.config";

    public ConfigService(Controller controller) {
        super(controller);
    }

    /**
     * @param name
     *            the file name of the profile, e.g. "default.config".
     * @return the profile, null if there is none of that name.
     */
    public Config findConfig(String name) {
        // Names with a path separator or '..' are refused before resolving, so the lookup stays
        // inside the profile directory; e.g. '../x.config' yields null without touching the disk.
        if (StringUtils.isBlank(name) || name.contains("/") || name.contains("\\")
            || name.contains(".."))
        {
            return null;
        }
        // The trimmed name is used both to find the file and as the Config's name, so '
        // default.config ' finds default.config.
        Path file = getDirectory().resolve(name.trim());
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        // A UTF-8 reader is used because Properties.load(InputStream) would assume ISO-8859-1 and
        // garble non-Latin values.
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            logWarning("Unable to read profile " + file + ": " + e);
            return null;
        }
        return new Config(name.trim(), properties);
    }

    /**
     * @return the profile of new accounts, null if there is none.
     */
    public Config getConfig() {
        return findConfig(DEFAULT_CONFIG);
    }

    /**
     * @return the profile of accounts logging in by Shibboleth, null if there
     *         is none.
     */
    public Config getShibbolethConfig() {
        return findConfig(SHIBBOLETH_CONFIG);
    }

    private Path getDirectory() {
        Folder serverFolder = ServerContext.getInstance(getController()).getServerFolder();
        Path base = serverFolder != null ? serverFolder.getLocalBase()
            : Controller.getMiscFilesLocation();
        return base.resolve(DIRECTORY);
    }
}
