/*
 * Keeps one ServerDetails per server as an XMLEncoder file in a servers directory, with one-second
 * caches in front of the files and each server's last up time also stored in the server database
 * table. Every public read and write first calls refreshPaths, which picks the directory. When
 * folders are not mounted dynamically, the directory is inside the server folder's meta folder and
 * changed files are handed to that folder for scanning. Otherwise it is under the first storage
 * path or the folders base directory. Files are checked against a whitelist of XML elements and
 * classes before XMLDecoder runs them.
 */
package de.prinonor.powerfolder.server.servers;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.dao.ServerDetailsDao;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Methods that touch files and the details cache are synchronized on this instance; getLastUpTime,
 * loadAll and usesDynamicFolders are not.
 */
public class ServerStore extends PFComponent implements ServerDetailsDao {

    /** The classes a details file may name: the decoder, ServerDetails and its values. */
    private static final Set<String> DETAILS_CLASSES = Set.of(XMLDecoder.class.getName(),
        ServerDetails.class.getName(), Date.class.getName(), BigDecimal.class.getName());
    /** The elements XMLEncoder writes for a ServerDetails. */
    private static final Set<String> DETAILS_ELEMENTS = Set.of("java", "object", "void", "null",
        "string", "boolean", "char", "byte", "short", "int", "long", "float", "double");

    /**
     * Used directly by store, writeDetails, removeById and the read path; the remaining warnings
     * go through logWarning from PFComponent.
     */
    private static final Logger logger =
            Logger.getLogger(ServerStore.class.getName());

    /** The subdirectory of the system folder which contains all server infos */
    private static final String serversDirName = "servers";

    /** Where the keep-alive files are kept inside a special folder. */
    private static final String serversSubPath =
            Constants.POWERFOLDER_SYSTEM_SUBDIR + '/' + serversDirName;

    /**
     * Directory of the details files, set by refreshPaths on every access. In static mode it keeps
     * its earlier value when no meta folder is found.
     */
    private Path serversPath;

    /** A special folder which contains all server infos */
    public static final String SERVERS_DIR = "servers";

    /**
     * Null in dynamic mode. When set, it chooses the meta-folder layout and makes notifyChanged
     * scan changed files.
     */
    private Folder metaFolder;
    /**
     * Entries are keyed by server ID and stay valid for one second; a hit skips both the directory
     * refresh and the disk read.
     */
    private SimpleCache<String, ServerDetails> detailsCache;

    /**
     * Knows the last up time only. Filled from the database when the last up
     * time is read, invalidated when server details are written.
     */
    private final SimpleCache<String, Date> lastUpdateCache =
            new SimpleCache<String, Date>(1, TimeUnit.SECONDS);

    /**
     * Constructor
     *
     * @param controller
     */
    public ServerStore(Controller controller) {
        super(controller);
        detailsCache = new SimpleCache<String, ServerDetails>(1, TimeUnit.SECONDS);
        // Resolves serversPath at construction, so it is non-null before any store or read.
        refreshPaths();
    }

    private void refreshPaths() {

        // Static mode looks up the meta folder again on every call; dynamic mode takes the path
        // from the storage paths instead.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            // If the user creates the meta folder AFTER server launch
            // detect him!
            Folder resolvedMetaFolder = ServerContext.getInstance(getController()).getServerFolder();
            if (getController().getFolderRepository().getMetaFolder(
                    resolvedMetaFolder.getInfo()) != null) {
                this.metaFolder = getController().getFolderRepository()
                        .getMetaFolder(resolvedMetaFolder.getInfo());
                serversPath = metaFolder.getLocalBase().resolve(
                        ServerStore.SERVERS_DIR);
            } else if (serversPath == null) {
                // Used only when no path was chosen before, so a path resolved on an earlier call
                // is kept if the meta folder later disappears.
                serversPath = getController().getFolderRepository()
                        .getFoldersBasedir().resolve(serversSubPath);
            }
            Path serversDirectory = metaFolder != null ? metaFolder.getLocalBase().resolve(
                    serversDirName) : null;
            if (serversDirectory != null && Files.exists(serversDirectory) && Files.isDirectory(serversDirectory)) {
                // Moves the meta folder's servers directory only when the target is missing. A
                // failed move is just logged, and serversPath is still used.
                if (Files.notExists(serversPath)) {
                    try {
                        PathUtils.recursiveMoveVisitor(serversDirectory, serversPath);
                    } catch (IOException e) {
                        logWarning("Unable to migrate server keep-alive information from "
                                + serversDirectory + " to " + serversPath + ": " + e);
                    }
                }
            }
        } else {
            // Clearing the folder turns notifyChanged into a no-op and makes usesDynamicFolders
            // return true.
            metaFolder = null;

            boolean serversPathFound = false;
            List<StoragePath> list = DAOProvider.getInstance(getController()).getStoragePathDAO().findAll();
            // Only the first storage path returned by findAll is used; the loop breaks after one
            // pass.
            for (StoragePath sp : list) {
                serversPath = sp.getPathObject().resolve(serversSubPath);
                serversPathFound = true;
                break;
            }

            // Safeguard
            if (!serversPathFound) {
                Path defaultPath = getController().getFolderRepository()
                        .getFoldersBasedir().resolve(serversSubPath);
                serversPath = defaultPath;
            }
        }
    }

    @Override
    public boolean usesDynamicFolders() {
        return metaFolder == null;
    }

    @Override
    public synchronized void store(@NotNull ServerDetails details) {
        // A blank ID is refused before anything is cached or written.
        Reject.ifBlank(details.getID(), "ID is null");

        // The cache is filled before the file is written, so findByID returns this object for one
        // second even if the write below fails.
        detailsCache.put(details.getID(), details);

        lastUpdateCache.invalidate(details.getID());

        refreshPaths();

        // Update last up time on server info level
        ServerInfo serverInfo = DAOProvider.getInstance(getController()).getServerDAO().findByID(details.getID());

        // Store the last up time
        final Date lastUpTime = details.getLastUpdate();

        if (serverInfo != null) {
            // Always store is database
            if (!details.isShutdown()) {
                serverInfo.setLastUpTime(lastUpTime);
                DAOProvider.getInstance(getController()).getServerDAO().store(serverInfo);
            }
        } else {
            logger.warning("Failed to update last up time. ServerInfo not found: "
                    + details.toString());
        }

        Path targetFile = null;
        Path tmp = null;
        try {
            // The temp file is made in the default temp directory with the XML file name as its
            // prefix. It is deleted at once so writeDetails creates it fresh.
            tmp = Files.createTempFile(xmlFileName(details.getID()), ".writing");
            // we don't want a 0 byte file there.
            Files.delete(tmp);

            // Recover it after store in DB.
            details.setLastUpdate(lastUpTime);
            // writeDetails logs and swallows its own errors, so the move below runs either way.
            writeDetails(details, tmp);

            if (Files.notExists(serversPath)) {
                Files.createDirectories(serversPath);
            }

            targetFile = serversPath.resolve(xmlFileName(details.getID()));

            // The modification time is set before the move and again after it, so the final file's
            // timestamp equals the last update. A null last update throws a NullPointerException
            // here, which the IOException handler does not catch.
            Files.setLastModifiedTime(tmp, FileTime.fromMillis(lastUpTime.getTime()));

            // Replaces any earlier file for the same ID.
            Files.move(tmp, targetFile, StandardCopyOption.REPLACE_EXISTING);

            Files.setLastModifiedTime(targetFile, FileTime.fromMillis(lastUpTime.getTime()));

            notifyChanged(targetFile);

        } catch (IOException e) {
            // Reached only after the target was resolved. Files.copy without REPLACE_EXISTING
            // fails if the target already exists, and that failure is only logged.
            if (tmp != null && targetFile != null) {
                // Move to final location.
                try {
                    Files.copy(tmp, targetFile);
                    Files.delete(tmp);
                } catch (IOException ex) {
                    logger.warning("Unable to write ServerDetails. Unable to store to file " + targetFile + ": " + ex);
                }
            } else {
                // The failure happened before the target was known, for example while creating the
                // temp file or the directory.
                logger.warning("Unable to write ServerDetails: " + details.toString() + ". " + e);
            }
        }
    }

    /**
     * Closing the encoder in try-with-resources finishes the XML document. Any exception,
     * including a runtime one, is logged at SEVERE and not rethrown.
     */
    private synchronized void writeDetails(@NotNull ServerDetails details, Path tempFile) {
        try {
            try (XMLEncoder enc = new XMLEncoder(Files
                    .newOutputStream(tempFile))) {
                configureEncoder(enc);
                enc.writeObject(details);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to save ServerDetails (" + details
                    + ") to file " + tempFile + ". " + e, e);
        }
    }

    @Override
    public void delete(@NotNull ServerDetails details) {
        removeById(details.getID());
    }

    public synchronized void removeById(@NotNull String oid) {
        Reject.ifBlank(oid, "OID is null");

        // Both caches are cleared before the files are touched, so a later read falls through to
        // the disk.
        detailsCache.invalidate(oid);
        lastUpdateCache.invalidate(oid);
        refreshPaths();

        // 1) Delete old legacy version
        if (Files.notExists(serversPath)) {
            // With no directory there are no files to delete; the caches have already been
            // cleared.
            return;
        }

        // The legacy file is the cleaned ID without the .xml suffix. The meta folder is notified
        // even when nothing was there.
        Path oldFormatFile = serversPath.resolve(safeFileName(oid));
        try {
            Files.deleteIfExists(oldFormatFile);
            notifyChanged(oldFormatFile);
        } catch (IOException e) {
            logger.warning("Could not delete file " + oldFormatFile + ". " + e);
        }

        // 2) Delete XML version
        Path xmlFormatFile = serversPath.resolve(xmlFileName(oid));
        try {
            Files.deleteIfExists(xmlFormatFile);
            notifyChanged(xmlFormatFile);
        } catch (IOException e) {
            logger.warning("Could not delete file " + xmlFormatFile + ". " + e);
        }
    }

    public synchronized ServerDetails findByID(@NotNull String oid) {
        Reject.ifBlank(oid, "OID is null");
        ServerDetails details;

        // A cache hit returns the same instance that was stored or read, without a disk access.
        details = detailsCache.getValidEntry(oid);
        if (details != null) {
            return details;
        }

        refreshPaths();

        // A missing directory returns null without invalidating the details cache.
        if (Files.notExists(serversPath)) {
            return null;
        }

        // 1) Try load new Version XML
        Path xmlFile = serversPath.resolve(xmlFileName(oid));
        // This can block for about five seconds when the file exists but keeps failing to read.
        details = readDetails(xmlFile);
        // if found set cache
        if (details != null) {
            detailsCache.put(oid, details);
        } else {
            // A miss is never cached, so each lookup for an unknown ID reads the disk again.
            detailsCache.invalidate(oid);
        }
        lastUpdateCache.invalidate(oid);
        return details;
    }

    @Override
    public Date getLastUpTime(@NotNull String oid) {
        // Checked in this order: the details cache, then the last-up-time cache, then the
        // database.
        ServerDetails details = detailsCache.getValidEntry(oid);
        if (details != null) {
            return details.getLastUpdate();
        }

        Date lastUpdate = lastUpdateCache.getValidEntry(oid);
        if (lastUpdate != null) {
            return lastUpdate;
        }

        refreshPaths();

        // A null result is not cached, so every lookup for an unknown server queries the database
        // again.
        lastUpdate = DAOProvider.getInstance(getController()).getServerDAO().getLastUpTimeById(oid);
        if (lastUpdate != null) {
            lastUpdateCache.put(oid, lastUpdate);
        } else {
            logger.warning("Failed to get last up time. ServerInfo not found.");
        }

        return lastUpdate;
    }

    @Override
    public List<ServerDetails> loadAll() {

        refreshPaths();

        // Only *.xml files are listed, so legacy files without the suffix are skipped. Unreadable
        // files are dropped, and a missing directory throws IOException and yields an empty list.
        // Results are not added to the cache.
        try (DirectoryStream<Path> filesFromServersPath = Files
                .newDirectoryStream(serversPath, "*.xml")) {
            List<ServerDetails> details = new ArrayList<>();

            for (Path file : filesFromServersPath) {
                ServerDetails found = readDetails(file);
                if (found != null) {
                    details.add(found);
                }
            }
            return details;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private String xmlFileName(@NotNull String oid) {
        // IDs that differ only in characters the helper strips share one file.
        return PathUtils.removeInvalidFilenameChars(oid) + ".xml";
    }

    private String safeFileName(@NotNull String oid) {
        return PathUtils.removeInvalidFilenameChars(oid);
    }

    private synchronized ServerDetails readDetails(@NotNull Path file) {
        return readDetailsRetry(file, 0);
    }

    /**
     * A missing file returns null at once. Any other exception, including content refused by the
     * check, is retried after 100 ms. Retries run from 0 up to 50, so the file is read at most 51
     * times. Only the last level, or one whose sleep was interrupted, logs the warning and returns
     * null.
     */
    private synchronized ServerDetails readDetailsRetry(@NotNull Path file, int retry) {

        if (Files.notExists(file)) {
            return null;
        }
        try {
            byte[] content = Files.readAllBytes(file);
            // The content check runs on the same bytes the decoder later reads, so the file cannot
            // change between the two steps.
            checkDetailsContent(content);
            try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(content))) {
                // If the top-level object is another allowed class such as Date, the cast throws
                // and the read is retried.
                ServerDetails details = (ServerDetails) dec.readObject();
                return details;
            }
        } catch (Exception e) {
            if (retry < 50) {
                try {
                    Thread.sleep(100);
                    retry++;
                    return readDetailsRetry(file, retry);
                } catch (Exception t) {
                    // Ignore, just take it finally
                }
            }
            logger.log(Level.WARNING, "Unable to load ServerDetails from file "
                    + file + ". " + e);
            return null;
        }
    }

    /**
     * Lets the meta folder pick up a changed file, if there is a meta folder.
     *
     * @param path
     */
    private void notifyChanged(@NotNull Path path) {
        // Does nothing in dynamic mode, where files live outside any folder.
        if (metaFolder != null) {
            metaFolder.scanChangedFile(FileInfoFactory.lookupInstance(metaFolder, path));
        }
    }

    /**
     * Refuses a details file before XMLDecoder runs it, unless it holds only what XMLEncoder
     * writes for a ServerDetails: its constructor values and property setters.
     */
    private static void checkDetailsContent(byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turning on disallow-doctype-decl makes any document with a DOCTYPE fail to parse, so no
        // entities are declared or expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList elements = factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(content)).getElementsByTagName("*");
        // getElementsByTagName("*") lists every element in document order, starting with the root
        // java element.
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // && binds tighter than ||, so a class attribute causes rejection only when it is
            // present and not whitelisted. For example, <object class="java.util.Date"> passes,
            // and <void property="name"> passes because property setters carry no method
            // attribute, but any <void method="..."> is refused.
            if (!DETAILS_ELEMENTS.contains(element.getTagName())
                || element.hasAttribute("method") || element.hasAttribute("field")
                || element.hasAttribute("class")
                && !DETAILS_CLASSES.contains(element.getAttribute("class")))
            {
                throw new IOException("Unexpected element in ServerDetails: "
                    + element.getTagName());
            }
        }
    }

    /**
     * Both delegates shape the XML that checkDetailsContent later accepts: constructor arguments
     * and property values only.
     */
    private void configureEncoder(@NotNull XMLEncoder enc) {
        // Just a BigDecimal is not enough mapped in XMLEncoder, impl a
        // spec. handler:
        enc.setPersistenceDelegate(BigDecimal.class,
                new DefaultPersistenceDelegate() {

                    @Override
                    protected Expression instantiate(Object bigDec, Encoder encoder)
                    {
                        // BigDecimal is rebuilt through new BigDecimal(String) from toString().
                        // For example, 12.50 is written as the string "12.50", which keeps its
                        // scale of 2.
                        BigDecimal bigDecimal = (BigDecimal) bigDec;
                        String number = bigDecimal.toString();
                        final Expression instantiate = new Expression(bigDec, bigDec
                                .getClass(), "new", new Object[]{number});
                        return instantiate;
                    }
                });
        enc.setPersistenceDelegate(ServerDetails.class,
                new DefaultPersistenceDelegate()
                {
                    @Override
                    protected Expression instantiate(Object oldInstance, Encoder out)
                    {
                        // The decoder calls the (ID, name) constructor, then
                        // DefaultPersistenceDelegate adds setters for properties that differ from
                        // a freshly constructed instance. Reading therefore requires that
                        // constructor to exist.
                        ServerDetails details = (ServerDetails) oldInstance;
                        return new Expression(oldInstance, oldInstance.getClass(),
                                "new", new Object[]{details.getID(), details.getName()});
                    }
                });

    }

    @Override
    public Object getById(@NotNull String oid) {
        // Goes through findByID, so it shares its cache and its null result for unknown IDs.
        return findByID(oid);
    }
}
