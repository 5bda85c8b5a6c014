/*
 * Builds a JFileServer configuration from the current settings and runs one SMBServer with a
 * single disk share. start registers the component in a per-controller map and stops any running
 * server. Only then does it read SMB_ENABLED, so a call with SMB off leaves the server stopped.
 * start and stop are synchronized, so a restart cannot interleave with a shutdown.
 */
package de.prinonor.powerfolder.server.share;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.filesys.server.config.CoreServerConfigSection;
import org.filesys.server.config.GlobalConfigSection;
import org.filesys.server.config.SecurityConfigSection;
import org.filesys.server.config.ServerConfiguration;
import org.filesys.server.filesys.DiskSharedDevice;
import org.filesys.server.filesys.FilesystemsConfigSection;
import org.filesys.smb.server.SMBConfigSection;
import org.filesys.smb.server.SMBServer;
import org.filesys.smb.server.SMBSrvSession;

/**
 * The SMB server of the program (JFileServer): one disk share, {@value #SHARE_NAME}, served by a
 * {@link FolderDisk} whose top level lists the folders of the logged-in account; accounts log in
 * with their password ({@link SmbAuthenticator}). Runs while
 * {@link ConfigurationServerEntry#SMB_ENABLED} is set, on {@link ConfigurationServerEntry#SMB_PORT}
 * (SMB over TCP), in the domain {@link ConfigurationServerEntry#SMB_DOMAIN}. Found with
 * {@link #getInstance(Controller)}.
 */
public class ShareServer extends PFComponent {

    /** Name of the one share. */
    public static final String SHARE_NAME = "folders";

    /**
     * ConcurrentHashMap because getInstance reads it without the component's lock.
     */
    private static final Map<Controller, ShareServer> INSTANCES = new ConcurrentHashMap<>();

    private SMBServer smbServer;

    public ShareServer(Controller controller) {
        super(controller);
    }

    /** @return the share server of the program, null if it was not created. */
    public static ShareServer getInstance(Controller controller) {
        return controller != null ? INSTANCES.get(controller) : null;
    }

    /**
     * Starts the SMB server if SMB is enabled; a running one is restarted with the current
     * settings.
     */
    public synchronized void start() throws Exception {
        // Registered before anything can fail, so getInstance finds the component even when SMB is
        // off or start throws.
        INSTANCES.put(getController(), this);
        // Stopping first frees the port before a new server is built; if the host name lookup
        // below throws, the server stays stopped.
        stop();
        if (!ConfigurationServerEntry.SMB_ENABLED.getValueBoolean(getController())) {
            return;
        }
        String name = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ROOT);
        // The server name is the upper-cased host name cut to 15 characters, the NetBIOS name
        // length; "build-server-eu-west" becomes "BUILD-SERVER-EU".
        name = name.substring(0, Math.min(15, name.length()));
        ServerConfiguration config = new ServerConfiguration(name);
        // Each config section is created with config and attached to it, so the sections not kept
        // in a variable are still part of the configuration.
        new GlobalConfigSection(config);
        CoreServerConfigSection core = new CoreServerConfigSection(config);
        core.setThreadPool(4, 25);
        core.setMemoryPool(new int[] {256, 4096, 16384, 66000}, new int[] {20, 20, 5, 5},
            new int[] {100, 50, 50, 50});
        new SecurityConfigSection(config);
        SMBConfigSection smb = new SMBConfigSection(config);
        smb.setServerName(name);
        smb.setSessionDebugFlags(EnumSet.noneOf(SMBSrvSession.Dbg.class));
        String domain = ConfigurationServerEntry.SMB_DOMAIN.getValue(getController());
        // A missing or blank domain falls back to WORKGROUP.
        smb.setDomainName(domain != null && !domain.isBlank() ? domain.trim() : "WORKGROUP");
        // Only SMB over TCP on SMB_PORT is served; NetBIOS SMB stays off.
        smb.setNetBIOSSMB(false);
        smb.setTcpipSMB(true);
        smb.setTcpipSMBPort(ConfigurationServerEntry.SMB_PORT.getValueInt(getController()));
        smb.setAuthenticator(new SmbAuthenticator(getController()));
        FolderDisk disk = new FolderDisk(getController());
        FilesystemsConfigSection filesystems = new FilesystemsConfigSection(config);
        // The context comes from the disk itself, and the cast requires FolderDisk.createContext
        // to return a ShareContext.
        filesystems.addShare(new DiskSharedDevice(SHARE_NAME, disk,
            (ShareContext) disk.createContext(SHARE_NAME, null)));
        smbServer = new SMBServer(config);
        config.addServer(smbServer);
        smbServer.startServer();
        logInfo("SMB share " + SHARE_NAME + " on port "
            + ConfigurationServerEntry.SMB_PORT.getValue(getController()));
    }

    /** @return the running SMB server, null if SMB is off. */
    public synchronized SMBServer getSMBServer() {
        return smbServer;
    }

    /** Stops the SMB server if it runs. */
    public synchronized void stop() {
        if (smbServer != null) {
            smbServer.shutdownServer(true);
            // Cleared so getSMBServer reports null and a second stop does nothing.
            smbServer = null;
        }
    }
}
