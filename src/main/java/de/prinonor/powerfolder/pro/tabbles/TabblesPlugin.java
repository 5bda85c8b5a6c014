/*
 * Links the synced folders with an external tagging program on Windows. start rewrites the
 * program's config.xml under the user's Documents folder, writes an equivalent-path XML file into
 * a subdirectory of each folder's meta folder, launches the program's executable from Program
 * Files, and then listens for folder creation and moves to repeat the config and path writing for
 * that folder. The config lists each meta folder subdirectory as cloud sharing input and output
 * folder, and those meta folders are set to automatic synchronization. stop removes the listener
 * and asks the program to exit.
 */
package de.prinonor.powerfolder.pro.tabbles;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.os.OSUtil;
import de.prinonor.powerfolder.util.os.Win32.WinUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Experimental plugin integrating Tabbles.
 */
public class TabblesPlugin extends AbstractPFPlugin {

    /**
     * Resolved against the Program Files directory from the environment in both launch and stop.
     */
    private static final String TABBLES_EXE_PATH = "Yellow blue soft/Tabbles/Tabbles.exe";
    private static final String PROVIDER = "powerfolder";
    private static final String CONFIG_PATH = "Tabbles/Config/config.xml";
    /**
     * Written as the license key attribute only when the config has no license element yet.
     */
    private static final String LICENSE_KEY = "TABBLES_LICENSE_KEY";

    /**
     * One instance, so stop removes exactly the listener start added.
     */
    private final TabblesFolderListener folderListener = new TabblesFolderListener();

    public TabblesPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translator.findOrCreate(null, null, null).get("exp.tabbles.name");
    }

    @Override
    public String getDescription() {
        return Translator.findOrCreate(null, null, null).get("exp.tabbles.description");
    }

    @Override
    public void start() {
        // The files are written before the launch so the program starts with them in place; the
        // listener is added last.
        writeConfig();
        writeEquivalentPaths();
        launchTabbles();
        getController().getFolderRepository().addFolderRepositoryListener(folderListener);
    }

    @Override
    public void stop() {
        getController().getFolderRepository().removeFolderRepositoryListener(folderListener);
        stopTabbles();
    }

    /**
     * Does nothing when the environment variable is unset or the executable is missing.
     */
    private void launchTabbles() {
        Path programFilesPath = getProgramFilesPath();
        if (programFilesPath == null) {
            return;
        }
        Path fil = programFilesPath.resolve(TABBLES_EXE_PATH);
        if (Files.notExists(fil)) {
            return;
        }
        PathUtils.openFile(fil);
    }

    private static Path getProgramFilesPath() {
        // On 64-bit platforms ProgramFiles(x86) is read, otherwise PROGRAMFILES; a blank or unset
        // value yields null, which both callers treat as not installed.
        String programFiles = System
            .getenv(OSUtil.is64BitPlatform() ? "ProgramFiles(x86)"
                : "PROGRAMFILES");
        if (StringUtils.isBlank(programFiles)) {
            return null;
        }
        return Paths.get(programFiles);
    }

    /**
     * Synchronized so overlapping stop calls run the exit command one at a time.
     */
    private synchronized void stopTabbles() {
        Path programFilesPath = getProgramFilesPath();
        if (programFilesPath == null) {
            return;
        }
        Path fil = programFilesPath.resolve(TABBLES_EXE_PATH);
        if (Files.notExists(fil)) {
            return;
        }
        try {
            // Runs the executable with the argument exit; the task scheduled below destroys the
            // process after 20000 ms (20 s) if it is still running.
            final Process exec = Runtime.getRuntime().exec(new String[]{
                fil.toAbsolutePath().toString(), "exit"});
            // Kill the process if it does not terminate in time
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    exec.destroy();
                }
            }, 20000);
            // The whole output is read before waitFor and decoded with the platform default
            // charset, only to be logged.
            byte[] output = StreamUtils.readIntoByteArray(exec
                .getInputStream());
            String outs = new String(output);

            int exitCode = exec.waitFor();
            logWarning("Stopped tabbles @ " + fil
                + ". exit code: " + exitCode + ". exit output: " + outs);
        } catch (Exception e) {
            // Any failure while stopping is only logged at fine level.
            logFine("Unable to stop Tabbles @ " + fil
                + ". " + e, e);
        }
    }

    /**
     * Loads the existing config or starts an empty config root, updates settings and folder
     * entries, then writes it back; without a Documents folder the changes, apart from the meta
     * folder sync profiles, are discarded.
     */
    private void writeConfig() {
        Document config;
        Path configFile = getConfigFilePath();
        logWarning("Tabbles config file: " + configFile);
        if (configFile == null || !Files.exists(configFile)) {
            config = DocumentHelper.createDocument();
            config.addElement("config");
        } else {
            SAXReader saxReader = new SAXReader();
            try {
                // External entities are switched off before parsing; if the parser rejects the
                // feature, reading still goes ahead.
                saxReader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
                saxReader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            } catch (SAXException e) {
                logFine("Unable to disable external XML entities. " + e);
            }
            try {
                // A parse or read failure returns before any write, so an unreadable config file
                // is never overwritten.
                config = saxReader.read(Files.newInputStream(configFile));
            } catch (DocumentException e) {
                logSevere("Unable to read tabbles config file. " + e);
                return;
            } catch (IOException e) {
                logSevere("Problem reading tabbles config file. " + e);
                return;
            }
        }

        Element root = config.getRootElement();

        // syncCloudSharingFolders runs even when no config path exists, so meta folder
        // subdirectories and sync profiles are still set up.
        configureSettings(root);
        syncCloudSharingFolders(root);

        // Without a Documents folder there is no place for the config file.
        if (configFile == null) {
            logWarning("No Documents folder found, not writing the Tabbles config");
            return;
        }

        // Write file
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            // Creates the missing parent directories of the config file before writing.
            Files.createDirectories(configFile.getParent());
            XMLWriter writer = new XMLWriter(
                Files.newOutputStream(configFile),
                format);
            writer.write(config);
            writer.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ " + configFile
                + ". " + e, e);
        }
    }

    /**
     * The three attributes are overwritten on every run; an existing license element is left
     * untouched.
     */
    private void configureSettings(Element root) {
        setAttribute(root, "unique_network_id", getClientId());
        setAttribute(root, "cloud_sharing_enabled", "True");
        setAttribute(root, "powerfolder_integration", "True");
        if (root.element("license") == null) {
            Element element = root.addElement("license");
            setAttribute(element, "key", LICENSE_KEY);
        }
    }

    /**
     * Rebuilds the cloud sharing entries for the meta folders. First run: no entries exist, so one
     * input and one output entry are added per path. Next run: the input entry is removed and its
     * path remembered, the output entry for that path is kept, then only the input entry is
     * re-added, so each path still has one of each. A path whose output entry was removed while
     * its input entry stayed gets no new output entry.
     */
    private void syncCloudSharingFolders(Element root) {
        Collection<Folder> folders = getController().getFolderRepository()
            .getFolders();

        // Collect the Tabbles directory paths of all meta folders
        Set<String> folderPaths = new HashSet<String>();
        for (Folder folder : folders) {
            try {
                Folder metaFolder = getController().getFolderRepository()
                    .getMetaFolder(folder.getInfo());
                Path tabblesDir = getTabblesDir(metaFolder);
                if (tabblesDir == null) {
                    continue;
                }
                // Real paths resolve links, giving the same string form written at the end, since
                // entries are matched by exact string.
                folderPaths.add(tabblesDir.toRealPath().toString());
            } catch (IOException e) {
                logWarning("Unable to retrieve path for folder " + folder
                    + ". " + e, e);
            }
        }

        Set<String> inputOnlyFolders = new HashSet<String>();
        // Entries for paths outside this client's meta folders are left as they are.
        for (Object child : root.elements("cloud_sharing_input_folder")) {
            Element folderRef = (Element) child;
            String path = folderRef.attributeValue("path");
            if (folderPaths.contains(path)) {
                root.remove(folderRef);
                inputOnlyFolders.add(path);
            }
        }

        for (Object child : root.elements("cloud_sharing_output_folder")) {
            Element folderRef = (Element) child;
            String path = folderRef.attributeValue("path");
            // Output entries of a path that had an input entry are kept, so a path without a
            // remembered input entry has its stale outputs dropped and a fresh one added below.
            if (folderPaths.contains(path) && !inputOnlyFolders.contains(path)) {
                root.remove(folderRef);
            }
        }

        for (Folder folder : folders) {
            try {
                Folder metaFolder = getController().getFolderRepository()
                    .getMetaFolder(folder.getInfo());
                Path tabblesDir = getTabblesDir(metaFolder);
                Files.createDirectories(tabblesDir);
                String folderPath = tabblesDir.toRealPath().toString();
                root
                    .addElement("cloud_sharing_input_folder").addAttribute(
                        "path", folderPath);
                if (!inputOnlyFolders.contains(folderPath)) {
                    logWarning("Adding cloud_sharing_output_folder: "
                        + folderPath);
                    root.addElement(
                        "cloud_sharing_output_folder").addAttribute(
                        "path",
                        folderPath);
                } else {
                    logWarning("NOT adding (only input) "
                        + "cloud_sharing_output_folder: " + folderPath);
                }
                // The sync profile is reset on every run, whatever it was before.
                metaFolder.setSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            } catch (Exception e) {
                logSevere("Unable to write Tabbles config entry for folder "
                    + folder + ". " + e, e);
            }
        }
    }

    /**
     * Returns the meta folder's Tabbles subdirectory, creating it when needed, or null after
     * logging when creation fails.
     */
    private Path getTabblesDir(Folder metaFolder) {
        Path localBase = metaFolder.getLocalBase();

        Path tabblesDir = localBase.resolve("Tabbles");
        try {
            Files.createDirectories(tabblesDir);
            return tabblesDir;
        } catch (IOException e) {
            logWarning("Could not create directory: "
                + tabblesDir.toAbsolutePath().toString() + "\n"
                + e.getMessage());
        }
        return null;
    }

    private void writeEquivalentPaths() {
        for (Folder folder : getController().getFolderRepository()
            .getFolders())
        {
            // Writes one equivalent-path file per folder in the repository.
            writeEquivalentPathFile(folder);
        }
    }

    /**
     * Tells tabbles that our client uses a certain path an id for the folder.
     */
    private void writeEquivalentPathFile(Folder folder) {
        // Links the folder id under the PROVIDER name to this client's id and the folder's real
        // local path, writes it into the meta folder subdirectory, and then requests a scan of the
        // meta folder on its next maintenance.
        Folder metaFolder = getController().getFolderRepository()
            .getMetaFolder(folder.getInfo());

        Document eqPathConfig = DocumentHelper.createDocument();

        eqPathConfig.addElement("equivalent_paths_section");
        Element root = eqPathConfig.getRootElement();
        root.clearContent();
        Element equivalenceGroup = root
            .addElement("equivalence_group");

        Element metaId = equivalenceGroup.addElement("meta_id");
        metaId.addAttribute("provider", PROVIDER);
        metaId.addAttribute("id", folder.getId());

        // The item element is added with client_id before the path lookup, so if that lookup fails
        // the file is still written with an item that has no path.
        try {
            String clientId = getClientId();
            Element item = equivalenceGroup.addElement("item");
            item.addAttribute("client_id", clientId);
            setAttribute(item, "path", folder.getLocalBase()
                .toRealPath().toString());
        } catch (IOException e) {
            logWarning("Unable to update Tabbles config. Folder: " + metaFolder
                + ". " + e, e);
        }

        // Write file.

        Path tabblesDir = getTabblesDir(metaFolder);
        if (tabblesDir == null) {
            return;
        }
        // The file name carries the client id, so clients with different ids write separate files
        // in the same directory.
        Path eqPathConfigFile = tabblesDir.resolve(
            "eq_path_" + getClientId() + ".xml");
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(Files
                .newOutputStream(eqPathConfigFile), format);
            writer.write(eqPathConfig);
            writer.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ "
                + eqPathConfigFile + ". " + e, e);
        }

        metaFolder.recommendScanOnNextMaintenance(true);
    }

    /**
     * Replaces an existing attribute's value rather than adding a second attribute of the same
     * name.
     */
    private void setAttribute(Element element, String name, String value) {
        Attribute attribute = element.attribute(name);
        if (attribute != null) {
            attribute.setValue(value);
        } else {
            element.addAttribute(name, value);
        }
    }

    /**
     * Joins the nick, @ and the Base64 of the member id's UTF-8 bytes without line breaks, e.g.
     * nick alice and id abc give alice@YWJj, then removes characters invalid in file names, as the
     * id is also part of the eq_path file name.
     */
    private String getClientId() {
        return PathUtils.removeInvalidFilenameChars(getController().getMySelf()
            .getNick()
            + "@"
            + Base64.encodeBytes(getController().getMySelf().getId().getBytes(
                Convert.UTF8), Base64.DONT_BREAK_LINES));
    }

    /**
     * On Windows the personal documents folder from the system is used; elsewhere ~/Documents is
     * used only if it exists, otherwise null is returned.
     */
    private Path getConfigFilePath() {
        Path configFile = null;
        if (WinUtils.isSupported()) {
            // My Documents
            configFile = Paths.get(WinUtils.getInstance()
                .getSystemFolderPath(
                    WinUtils.CSIDL_PERSONAL,
                    false),
                CONFIG_PATH);
        } else {
            Path myDocsPath = Paths.get(System.getProperty("user.home"),
                "Documents");
            if (Files.exists(myDocsPath)) {
                configFile = myDocsPath.resolve(CONFIG_PATH);
            }
        }
        return configFile;
    }

    /**
     * On folder creation or move, meta folders are switched to automatic synchronization, the
     * whole config is rewritten and the event folder's equivalent-path file is written.
     */
    private class TabblesFolderListener extends FolderRepositoryAdapter {

        @Override
        public void folderCreated(FolderRepositoryEvent event) {
            if (event.getFolderInfo().isMetaFolder()) {
                event.getFolder().setSyncProfile(
                    SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            }

            writeConfig();
            writeEquivalentPathFile(event.getFolder());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent event) {
            // A move is treated like a creation, so the config and path file pick up the new
            // location.
            folderCreated(event);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // False asks for delivery outside the UI event thread, as the handlers do file I/O.
            return false;
        }
    }
}
