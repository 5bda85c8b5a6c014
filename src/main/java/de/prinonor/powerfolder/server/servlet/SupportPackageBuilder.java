package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCreateSupportPackage;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ThreadDumpRecorder;
import de.prinonor.powerfolder.util.logging.LoggingManager;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a support package in the support folder. It carries the debug
 * report, the logs, the recorded thread dumps, the client deployment profiles
 * and the CMIS migration data. The other servers of the cluster are asked to
 * deliver their part too.
 * <p>
 * Everything lands in <code>support/&lt;packageName&gt;/</code>, in a cluster
 * below a sub directory named after the nick of the delivering node.
 */
public class SupportPackageBuilder extends PFComponent {

    /**
     * Format of the timestamp in the package names.
     */
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH-mm";

    /**
     * The number of still running collectors per package.
     * <p>
     * <code>package path -> remaining collectors</code>.
     */
    private static final Map<String, AtomicInteger> collectionCounts =
        new ConcurrentHashMap<>();

    /**
     * Support packages are built and guarded through this instance. The collector registry is
     * static, so it is shared by all instances in this JVM.
     */
    public SupportPackageBuilder(Controller controller) {
        super(controller);
    }

    /**
     * Tells if the given file link points to a directory of a support
     * package in the support folder.
     *
     * @param controller the controller.
     * @param fileLink   the FileLink.
     * @return true if the file is a directory of a support package.
     */
    public static boolean isSupportPackageFile(Controller controller,
        FileLink fileLink)
    {
        return getSupportPackageName(controller, fileLink) != null;
    }

    /**
     * Checks if the given support package may be removed.
     * <p>
     * Not while the collectors are still working (see
     * {@link #startCollectors}) and not while files below the package path are
     * still incoming.
     *
     * @param controller the controller.
     * @param fileLink   the FileLink of the candidate.
     * @return true if the file is no support package at all or the package is
     *         free to go.
     */
    public static boolean canRemoveSupportPackage(Controller controller,
        FileLink fileLink)
    {
        String packagePath = getSupportPackageName(controller, fileLink);
        if (packagePath == null) {
            // Not our business at all.
            return true;
        }
        // The registry key has the form "support/<packageName>", the same key buildSupportPackage
        // registers. Any positive count blocks removal until the last collector is done.
        AtomicInteger count = collectionCounts.get(packagePath);
        if (count != null && count.get() > 0) {
            return false;
        }
        Folder folder = getFolderOf(controller);
        if (folder == null) {
            return true;
        }
        // The trailing "/" keeps one package from blocking another whose name only starts with it.
        // For example, a pending "support/AB/x" does not block removal of "support/A".
        for (FileInfo pending : folder.getIncomingFiles(false)) {
            if (pending.getRelativeName()
                .startsWith(packagePath + "/"))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the key of the collector registry - the relative path of the
     * package in the support folder - if the given file is an existing
     * directory below the support path of the support folder.
     *
     * @param controller the controller.
     * @param fileLink   the FileLink.
     * @return the registry key or null.
     */
    private static String getSupportPackageName(Controller controller,
        FileLink fileLink)
    {
        if (fileLink == null) {
            return null;
        }
        String relativeName = fileLink.getRelativeName();
        // This cheap check on the link's own name runs before any folder lookup or disk access.
        if (relativeName == null || !relativeName.startsWith("support/")) {
            return null;
        }
        Folder folder = getFolderOf(controller);
        // Only links into the support folder itself count. A "support/" directory in any other
        // folder is no package.
        if (folder == null || !folder.getInfo().equals(fileLink.getFolderInfo()))
        {
            return null;
        }
        java.nio.file.Path diskFile = fileLink.getDiskFile(controller);
        java.nio.file.Path localBase = folder.getLocalBase();
        if (diskFile == null || localBase == null || !diskFile.startsWith(localBase)
            || !Files.isDirectory(diskFile))
        {
            // Not physically there - nothing to protect.
            return null;
        }
        // The key is rebuilt from the physical location, with the platform separator turned into
        // '/'. This makes it match the keys in collectionCounts on every OS.
        String packagePath = localBase.relativize(diskFile).toString()
            .replace(File.separatorChar, '/');
        // The disk path is checked again, because the link's relative name alone does not prove
        // where the directory sits.
        return packagePath.startsWith("support/")
            ? packagePath : null;
    }

    /**
     * @return the default name of a new package, depending on the configured
     *         web title or the nick of this server.
     */
    public String buildPackageName() {
        String name;
        if (ConfigurationServerEntry.WEB_TITLE.hasNonBlankValue(getController()))
        {
            name = ConfigurationServerEntry.WEB_TITLE
                .getValue(getController());
        } else {
            name = getController().getMySelf().getNick();
        }
        // "+" becomes "_", and invalid file name characters are stripped below. For example, web
        // title "My+Server" gives "My_Server SP <yyyy-MM-dd HH-mm>". Two requests in the same
        // minute get the same name.
        name = name.trim().replace("+", "_");
        name += " SP " + new SimpleDateFormat(TIMESTAMP_PATTERN)
            .format(new Date());
        // Strip characters that are not allowed in file names.
        return PathUtils.removeInvalidFilenameChars(name);
    }

    /**
     * Creates the package and asks all other servers of the cluster to
     * deliver their part.
     *
     * @param packageName see on {@link #buildPackageName()}.
     * @return the top folder of the package, NEVER null.
     */
    public Path createSupportPackage(String packageName) throws IOException {
        return buildSupportPackage(packageName, true);
    }

    /**
     * Creates the package on THIS server only - no request to the other
     * servers.
     *
     * @param packageName see on {@link #buildPackageName()}.
     * @return the top folder of the package, NEVER null.
     */
    public Path createLocalSupportPackage(String packageName) throws IOException
    {
        return buildSupportPackage(packageName, false);
    }

    /**
     * Creates the package.
     *
     * @param packageName see on {@link #buildPackageName()}.
     * @param asAdmin     true to also ask the other servers of the cluster.
     * @return the top folder of the package, NEVER null.
     */
    private Path buildSupportPackage(String packageName, boolean asAdmin)
        throws IOException
    {
        Folder folder = getSupportFolder();
        String packagePath = "support/" + packageName;
        // A repeated request for a package that is still being collected returns its path and
        // leaves it alone. Otherwise the recursive delete below would remove files under running
        // collectors.
        AtomicInteger count = collectionCounts.get(packagePath);
        if (count != null && count.get() > 0) {
            logInfo("Support package " + packageName + " is already being "
                + "collected - ignoring the request to build it again");
            return folder.getLocalBase()
                .resolve("support").resolve(packageName);
        }
        if (folder.isScanning()) {
            // Abort a running scan of the folder.
            getController().getFolderRepository().getFolderScanner()
                .abortScan();
        }
        // Ask all other servers of this cluster to create the support package.
        List<ServerInfo> otherServers = DAOProvider.getInstance(getController())
            .getServerDAO().getAllServers()
            .stream().filter(info -> !getController().getMySelf().getId()
                .equals(info.getNode().getId()))
            .collect(Collectors.toList());
        // With asAdmin false (createLocalSupportPackage) no message goes out. The list of other
        // servers is still needed below to choose the layout.
        if (asAdmin && !otherServers.isEmpty()) {
            ClusterCreateSupportPackage ccsp =
                new ClusterCreateSupportPackage(packageName);
            for (ServerInfo server : otherServers) {
                SendMessageTask smt = new SendMessageTask(ccsp,
                    server.getNode().getId());
                smt.scheduleTask(getController());
            }
        }

        Path supportFolderTop = folder.getLocalBase()
            .resolve("support");
        // A failure here is only logged. The createDirectories call for the package folder below
        // throws if the location really is unusable.
        try {
            Files.createDirectories(supportFolderTop);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
                supportFolderTop));
        } catch (IOException ioe) {
            logWarning("Unable to create support directory at "
                + supportFolderTop + ". " + ioe);
        }

        Path fullTopSupportPath = supportFolderTop.resolve(packageName);
        // The flat layout is used only when this server starts the build and has no other servers.
        // A local build always writes into its own nick sub directory. For example, nodes A, B and
        // C deliver into <package>/A, <package>/B and <package>/C.
        boolean simpleMode = otherServers.isEmpty() && asAdmin;
        // In a single node setup the sub directory per delivering node is
        // redundant - the files sit directly in the top level of the package.
        Path packageFolder = simpleMode
            ? fullTopSupportPath
            : fullTopSupportPath.resolve(
                PathUtils.removeInvalidFilenameChars(
                    getController().getMySelf().getNick()));
        logInfo("Creating support package " + packageName + " at "
            + packageFolder);
        // Only this node's part is replaced, or the whole package in the flat layout. Parts
        // delivered by other nodes stay.
        if (Files.exists(packageFolder)) {
            logInfo("Replacing existing support package at " + packageFolder);
            PathUtils.recursiveDelete(packageFolder);
        }
        Files.createDirectories(packageFolder);
        // Both directories are registered in the folder before any collector writes into them.
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
            fullTopSupportPath));
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
            packageFolder));

        // The counter stays positive until every collector of this package is
        // done - until then the package must not be removed
        // (see canRemoveSupportPackage).
        startCollectors(packagePath, List.of(
            () -> tryWriteDebugReport(folder, packageFolder),
            () -> tryCopyLogs(folder, packageFolder),
            () -> copyThreadDumps(folder, packageFolder),
            () -> tryCopyClientProfiles(folder, packageFolder),
            () -> copyCmisMigration(folder, packageFolder)));
        // A scan on the next maintenance picks up anything the per-file scanChangedFile calls did
        // not register.
        folder.recommendScanOnNextMaintenance(true);
        // This is the top of the package, even when this node's files sit one level deeper.
        return fullTopSupportPath;
    }

    /**
     * Runs the given collectors in the IO pool and keeps the local key of the
     * package registered until all of them are done.
     *
     * @param localKey   see on {@link #collectionCounts}.
     * @param collectors the collect tasks.
     */
    private void startCollectors(String localKey, List<Runnable> collectors) {
        // The count is raised by the number of collectors before the first one starts. So it
        // cannot drop to 0 while collectors of this call are still unscheduled. If the key already
        // exists, the counts add up.
        AtomicInteger remaining = collectionCounts
            .computeIfAbsent(localKey, k -> new AtomicInteger());
        remaining.addAndGet(collectors.size());
        for (Runnable collector : collectors) {
            getController().getIOProvider().startIO(() -> {
                // The folder is looked up again inside the task and may be null, hence the check
                // below.
                Folder supportFolder = getSupportFolder();
                try {
                    collector.run();
                } finally {
                    // This runs in finally, so a collector that throws still counts down.
                    // Otherwise the package could never pass canRemoveSupportPackage. The key is
                    // removed once the last collector is done.
                    if (remaining.decrementAndGet() <= 0) {
                        collectionCounts.remove(localKey);
                        logInfo(localKey + ": all data collected");
                    }
                    if (supportFolder != null) {
                        supportFolder.recommendScanOnNextMaintenance(true);
                    }
                }
            });
        }
    }

    private void tryWriteDebugReport(Folder folder, Path folderPath) {
        try {
            writeDebugReport(folder, folderPath);
        } catch (IOException e) {
            logWarning(folderPath.getFileName() + ": unable to write the debug "
                + "report. " + e);
        }
    }

    private void writeDebugReport(Folder folder, Path folderPath)
        throws IOException
    {
        // Profiling.csv is only written while profiling is enabled. The debug report is always
        // written.
        if (Profiling.isEnabled()) {
            // Profiling
            Path profilingFile = folderPath.resolve("Profiling.csv");
            PathUtils.copyFromStreamToFile(
                new ByteArrayInputStream(
                    Profiling.dumpStats().getBytes("UTF-8")),
                profilingFile);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
                profilingFile));
        }
        // Debug Report
        Path debugReportfile = folderPath.resolve("Debug-report.txt");
        PathUtils.copyFromStreamToFile(
            new ByteArrayInputStream(
                getController().getDebugReport().getBytes("UTF-8")),
            debugReportfile);
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
            debugReportfile));
    }

    private void tryCopyLogs(Folder folder, Path folderPath) {
        try {
            copyLogs(folder, folderPath);
        } catch (IOException e) {
            logWarning(folderPath.getFileName() + ": unable to copy the logs "
                + "from " + LoggingManager.getDebugDir() + ". " + e);
        }
    }

    private void copyLogs(Folder folder, Path folderPath) throws IOException {
        // Skips lock files and the recorded thread dumps, which get their own
        // directory in the package.
        Path threadDumpDir = ThreadDumpRecorder.getDumpDir();
        // Lock files are skipped. Thread dumps below the debug directory are left out here,
        // because copyThreadDumps already copies them into their own directory.
        copyTree(folder, LoggingManager.getDebugDir(), folderPath,
            file -> !file.toString().endsWith(".lck")
                && (threadDumpDir == null || !file.startsWith(threadDumpDir)));
    }

    private void copyThreadDumps(Folder folder, Path folderPath) {
        Path threadDumpDir = ThreadDumpRecorder.getDumpDir();
        if (threadDumpDir == null || !Files.exists(threadDumpDir)) {
            logWarning(folderPath.getFileName()
                + ": no recorded thread dumps at " + threadDumpDir
                + " - the package goes out without them");
            return;
        }
        try {
            // The dump directory keeps its own name inside the package.
            Path target =
                folderPath.resolve(threadDumpDir.getFileName().toString());
            copyTree(folder, threadDumpDir, target,
                file -> !file.toString().endsWith(".lck"));
        } catch (IOException e) {
            logWarning(folderPath.getFileName() + ": unable to copy the "
                + "recorded thread dumps from " + threadDumpDir + ". " + e);
        }
    }

    private void tryCopyClientProfiles(Folder folder, Path folderPath) {
        try {
            copyClientProfiles(folder, folderPath);
        } catch (IOException e) {
            logWarning(folderPath.getFileName() + ": unable to copy the "
                + "client profiles. " + e);
        }
    }

    /**
     * Copies the client deployment profiles (.config and .txt files) of the
     * support folder.
     */
    private void copyClientProfiles(Folder folder, Path folderPath)
        throws IOException
    {
        Path profilesBase = folder.getLocalBase().resolve("client_deployment");
        // Directories must pass the matcher to be created and registered in the folder. The
        // profiles land in the package folder itself, not in a "client_deployment" sub directory.
        copyTree(folder, profilesBase, folderPath,
            file -> Files.isDirectory(file)
                || file.toString().endsWith(".config")
                || file.toString().endsWith(".txt"));
    }

    private void copyCmisMigration(Folder folder, Path folderPath) {
        Path migrationDir = folder.getLocalBase().resolve("cmis-migration");
        try {
            copyTree(folder, migrationDir,
                folderPath.resolve("cmis-migration"), file -> true);
        } catch (IOException e) {
            logWarning(folderPath.getFileName() + ": unable to copy the CMIS "
                + "migration data from " + migrationDir + ". " + e);
        }
    }

    /**
     * Copies the files of a directory recursively to the support folder.
     * Every copied file gets registered in the folder.
     * <p>
     * Newest files first. No single file can fail the whole package - each
     * copy error ends up in a Not-collected report next to the files.
     *
     * @param source  the source directory.
     * @param target  the target directory.
     * @param matcher selects the files and directories to copy.
     */
    private void copyTree(Folder folder, Path source, Path target,
        Predicate<Path> matcher) throws IOException
    {
        // A missing source is skipped silently, and no Not-collected report is written.
        if (source == null || !Files.exists(source)) {
            return;
        }
        List<Path> sourceFiles = new ArrayList<>();
        List<String> notCollected = new ArrayList<>();
        // The whole tree is listed before anything is copied, so the files can be copied newest
        // first.
        try (Stream<Path> walk = Files.walk(source)) {
            Iterator<Path> it = walk.iterator();
            while (it.hasNext()) {
                Path file = it.next();
                if (!matcher.test(file)) {
                    continue;
                }
                if (Files.isDirectory(file)) {
                    Path dir = target.resolve(source.relativize(file).toString());
                    Files.createDirectories(dir);
                    folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, dir));
                } else {
                    sourceFiles.add(file);
                }
            }
        } catch (UncheckedIOException | IOException e) {
            // Doesn't fail the package, the files listed so far still get copied.
            notCollected.add(source + " - listing stopped here: " + e);
        }
        // Files whose time cannot be read count as 0 and are copied last.
        sourceFiles.sort(
            Comparator.comparingLong(SupportPackageBuilder::getLastModifiedMillis)
                .reversed());
        for (Path sourceFile : sourceFiles) {
            Path dest = target.resolve(source.relativize(sourceFile).toString());
            try {
                Files.createDirectories(dest.getParent());
                Files.copy(sourceFile, dest,
                    StandardCopyOption.REPLACE_EXISTING);
                folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, dest));
            } catch (IOException | RuntimeException e) {
                notCollected.add(source.relativize(sourceFile) + " - " + e);
            }
        }
        writeNotCollectedReport(folder, source, target, notCollected);
    }

    /**
     * Writes the list of the not collected files of one source tree into the
     * package.
     */
    private void writeNotCollectedReport(Folder folder, Path source, Path target,
        List<String> notCollected)
    {
        if (notCollected.isEmpty()) {
            return;
        }
        logWarning(target.getFileName() + ": " + notCollected.size()
            + " file(s) of " + source + " could not be collected - the "
            + "package goes out without them: " + notCollected);
        // The report is named after the source directory. For example, a source ".../logs" gives
        // "Not-collected-logs.txt" in the target.
        Path reportFile = target.resolve("Not-collected-"
            + source.getFileName() + ".txt");
        String report = "These files of " + source + " could not be copied "
            + "into the package:" + System.lineSeparator() + System.lineSeparator()
            + String.join(System.lineSeparator(), notCollected)
            + System.lineSeparator();
        try {
            PathUtils.copyFromStreamToFile(new ByteArrayInputStream(report
                .getBytes("UTF-8")), reportFile);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, reportFile));
        } catch (IOException e) {
            logWarning(target.getFileName() + ": unable to write "
                + reportFile + ". " + e);
        }
    }

    /**
     * @return the last modified time in millis, or 0 if it can't be read.
     */
    private static long getLastModifiedMillis(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private Folder getSupportFolder() {
        return getFolderOf(getController());
    }

    private static Folder getFolderOf(Controller controller) {
        return ServerContext.getInstance(controller).getServerFolder();
    }
}
