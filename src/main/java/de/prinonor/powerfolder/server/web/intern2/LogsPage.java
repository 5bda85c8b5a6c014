/*
 * Serves the admin logs page and its downloads. Depending on the action parameter it streams the
 * current log file as a zip, builds a support package and redirects to a file link for it, or
 * writes a thread dump as plain text. Otherwise it fills the template with the cluster's servers,
 * the current server, the requested target server and whether a log file exists. The constructor
 * switches to buffered logging at INFO and listens on all nodes for ClusterCreateSupportPackage
 * messages. Each such message makes this node build a local support package later, under the
 * system account.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.message.ClusterCreateSupportPackage;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.pro.util.MimeTypes;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.servlet.SupportPackageBuilder;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.LoggingManager;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cryptomator.cryptofs.CryptoFileSystem;

/**
 * Admin requested log files.
 */
public class LogsPage extends VelocityPage {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH-mm";

    /**
     * Keep support package for RETENTION_DAYS days. This is 2 months!!!
     */
    private static final long RETENTION_DAYS = 60;

    public LogsPage(Controller controller) {
        super(controller);
        // Runs once for each LogsPage created, so every instance registers its own listener, which
        // then works independently of page requests.
        LoggingManager.setBufferedLogging(Level.INFO);
        getController().getNodeManager().addMessageListenerToAllNodes(
            ClusterCreateSupportPackage.class,
            new SupportPackageListener());
    }

    @Override
    public void doRequest(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        // Every action below, including downloads and thread dumps, is limited to server admins.
        requiredAdminPermission();

        // Action names are compared case-insensitively, and download and downloadFile are aliases.
        // Each action writes its own response and returns before any template context is set.
        String command = request.getParameter("action");
        if ("downloadFile".equalsIgnoreCase(command)
            || "download".equalsIgnoreCase(command)) {
            downloadLogFile(response);
            return;
        } else if ("getSupportPackage".equalsIgnoreCase(command)) {
            sendSupportPackage(request, response);
            return;
        } else if ("threadDumpActive".equalsIgnoreCase(command)) {
            writeThreadDump(response, true);
            return;
        } else if ("threadDumpAll".equalsIgnoreCase(command)) {
            writeThreadDump(response, false);
            return;
        }

        // Reached for a plain page view or an unrecognised action.
        getContext().put("servers",
            getDAOProvider().getServerDAO().getAllServers());

        getContext().put("currentServer",
            getService(ClusterService.class).getServerInfo());

        getContext().put("targetServerID",
            request.getParameter("targetServerID"));

        // The template only learns whether a log file exists, not its path.
        getContext().put("logFileAvailable", getLogFile() != null);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/logs.vm";
    }

    /**
     * Generate a support package and redirect to its file link
     *
     * @throws IOException
     */
    private void sendSupportPackage(
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException
    {
        // The package is written, looked up as a FileInfo in the server's configuration folder and
        // scanned there. Only then are its link and stored FileLink resolved from that FileInfo.
        SupportPackageBuilder builder = new SupportPackageBuilder(
            getController());
        String supportPackageName = builder.buildPackageName();
        Path supportPackageFile = builder
            .createSupportPackage(supportPackageName);
        Folder myServerConfig = ServerContext.getInstance(getController()).getServerFolder();
        FileInfo fileInfo = FileInfoFactory.lookupInstance(myServerConfig,
            supportPackageFile);
        // Scanned before the link is requested, because both the link and the FileLink lookup
        // below go through this FileInfo.
        myServerConfig.scanChangedFile(fileInfo);

        String url = getService(FolderService.class).getFileLink(fileInfo);

        // Schedule 2 months retention
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
        // Without a stored link no expiry can be set, so the caller gets the translated error
        // instead of a redirect.
        if (fileLink == null) {
            sendError(request, response,
                t(request, "admin.support_package_error"));
            return;
        }
        // The product is computed in long arithmetic because RETENTION_DAYS is a long: 60 days is
        // 5,184,000,000 ms, which exceeds the int range.
        fileLink.setExpirationDate(new Date(System.currentTimeMillis()
            + RETENTION_DAYS * 24 * 60 * 60 * 1000));
        getDAOProvider().getFileLinkDAO().store(fileLink);

        logInfo(supportPackageName + " is now available for 60 days at " + url);

        // Redirect to the package URL
        response.sendRedirect(url);
    }

    /**
     * @param settings
     * @return the storage or localbase based on the mount status
     */
    private Path resolveStoragePath(FolderSettings settings) {
        // Stays null when the settings have no storage path. With dynamic mounting off, the
        // folder's local base replaces the storage path if the controller resolves the folder;
        // otherwise the storage path is returned.
        Path path = null;

        if (StringUtils.isNotBlank(settings.getStoragePathAsString())) {
            path = Paths.get(settings.getStoragePathAsString());
            // Storage local mount
            if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController()))
            {
                // Use localbase instead of storage ?
                Folder folder = settings.getFolder().getFolder(getController());
                if (folder != null) {
                    path = folder.getLocalBase();
                }
            }
        }
        return path;
    }


    /**
     * Check the folder, if there are files or visible subdirectories.
     * <p>
     * Hidden folders will be ignored
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isDirectoryEmpty(Path path) {

        // Any regular file or visible subdirectory makes the result false. A directory that cannot
        // be read also yields false, so a failure counts as having content.
        boolean empty = true;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                if (Files.isRegularFile(file)) {
                    return false;
                }

                // A visible directory on a CryptoFileSystem is still skipped when the same path
                // string, resolved on the default file system, reports as hidden.
                if (Files.isDirectory(file) && !Files.isHidden(file)) {
                    // Check cryptomater subdirectories
                    if ((file.getFileSystem() instanceof CryptoFileSystem) &&
                        Files.isHidden(Paths.get(file.toString()))) {
                            continue;
                        }

                    return false;
                }
            }
        } catch (IOException e) {
            empty = false;
        }

        return empty;
    }


    /**
     * onlyActive chooses between a dump of the active threads and one of all threads; the text is
     * sent as UTF-8 plain text and flushed at once.
     */
    private void writeThreadDump(
        HttpServletResponse response,
        boolean onlyActive)
        throws IOException
    {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(Debug.dumpCurrentStacktraces(onlyActive));
        response.flushBuffer();
    }

    /**
     * Returns null when logging has no file name or the named file does not exist, so the page
     * flag and the download give the same answer.
     */
    private Path getLogFile() {
        String fileName = LoggingManager.getLoggingFileName();
        if (fileName == null) {
            return null;
        }
        Path logFile = Paths.get(fileName);
        if (Files.exists(logFile)) {
            return logFile;
        }
        return null;
    }

    private void downloadLogFile(HttpServletResponse response)
        throws IOException
    {
        Path logFile = getLogFile();
        if (logFile == null) {
            // Answers with 404 rather than sending an empty zip.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The zip holds a single entry named after the log file and carrying its modification
        // time, and the download name appends .zip, so server.log arrives as server.log.zip.
        response.setContentType(MimeTypes.getMimeType(".zip"));
        response.setHeader("Content-Disposition", "attachment;filename=\""
            + logFile.getFileName() + ".zip\"");
        try (ZipOutputStream out = new ZipOutputStream(response
            .getOutputStream()))
        {
            ZipEntry entry = new ZipEntry(logFile.getFileName().toString());
            entry.setTime(Files.getLastModifiedTime(logFile).toMillis());
            out.putNextEntry(entry);
            StreamUtils.copyToStream(logFile, out);
            out.closeEntry();
        } catch (IOException exc) {
            // Errors while streaming are only logged at fine level; the partly written response is
            // not replaced by an error status.
            logFine("Unable to complete download of file "
                + logFile.toAbsolutePath() + ": " + exc);
            logFiner(exc);
        }
    }

    /**
     * Listener for server broadcasted create support package messages.
     */
    private class SupportPackageListener implements MessageListener {

        @Override
        public void handleMessage(Member source, Message message) {
            // Ignores any message that is not a ClusterCreateSupportPackage, even though the
            // listener is registered for that type.
            if (!(message instanceof ClusterCreateSupportPackage)) {
                return;
            }
            final ClusterCreateSupportPackage request = (ClusterCreateSupportPackage) message;
            final String name = request.getName();
            // The build is scheduled through the controller with a delay of 5000 instead of
            // running on the thread that delivers the message. The system account is set for the
            // web security context only while it runs.
            getController().schedule(() -> {
                try {
                    WebAuth.setAccount(ServerSecurityManager.ofController(
                        LogsPage.this.getController()).getSystemAccount());
                    SupportPackageBuilder builder = new SupportPackageBuilder(
                        LogsPage.this.getController());
                    builder.createLocalSupportPackage(name);
                } catch (IOException e) {
                    logWarning(
                        "Unable to create support package " + name + ": "
                            + e.getMessage(),
                        e);
                } finally {
                    // Cleared even when building fails, so the scheduled thread does not keep the
                    // system account.
                    WebAuth.clearAccount();
                }

            }, 5000);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Messages are handled where they arrive, without being moved to the event dispatch
            // thread.
            return false;
        }
    }
}
