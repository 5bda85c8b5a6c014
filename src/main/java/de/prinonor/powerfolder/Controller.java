/*
 * Central hub of the running server. The constructor loads the config properties, then builds the
 * scheduler, the worker pool, the IO provider and the node, task and plugin managers, each of
 * which gets this controller. The program's start hands in the folder repository, security manager
 * and storage client through setters, then calls start. Shutdown stops the plugins, the nodes and
 * then the executors. All components share one config object, which saveConfig and getDebugReport
 * lock while they copy it. Scheduled work is wrapped so that a failing task is logged instead of
 * ending its repetition.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.task.TaskManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The central object of the running server. It holds the config (loaded from the config file
 * and written back by {@link #saveConfig()}), the scheduler and thread pools, this node and the
 * node manager, and the components of the program, which the program's start creates and hands
 * in through the setters.
 * <p>
 * Life cycle: construct with the config file, set the components, {@link #start()},
 * {@link #shutdown()}.
 */
public class Controller {

    private static final Logger LOG = Logger.getLogger(Controller.class.getName());

    /** Version of the program, as the login answer and the dashboard show it. */
    public static final String PROGRAM_VERSION = "28.1.102";

    /** Version of the protocol between nodes; from 114 on it knows subfolders. */
    public static final int PROTOCOL_VERSION = 114;

    /** Key of this node's id in the config; written on the first start. */
    private static final String NODE_ID_KEY = "nodeid";

    /** Data folder of the running program: the folder of the config file. */
    private static volatile Path miscFilesLocation;

    private final Path configFile;
    /**
     * Handed out live through getConfig. saveConfig and getDebugReport synchronize on this object
     * while they copy it, so a consistent snapshot needs the same lock.
     */
    private final Properties config = new Properties();

    /**
     * Four core threads serve every task passed to schedule and scheduleAndRepeat, so a
     * long-running task holds one of them and can delay the others.
     */
    private final ScheduledExecutorService scheduler;
    private final ExecutorService threadPool;
    private final IOProvider ioProvider;
    private final NodeManager nodeManager;
    private final TaskManager taskManager;
    private final PluginManager pluginManager;

    /**
     * Written before started in start(), so a thread that reads started as true also sees this
     * time, through volatile ordering.
     */
    private volatile long startedAt;
    private volatile boolean started;
    private volatile boolean shuttingDown;
    private volatile boolean restartRequested;

    // Components created by the program's start
    private volatile FolderRepository folderRepository;
    private volatile SecurityManager securityManager;
    private volatile ServerClient osClient;

    /**
     * Loads the config from the file. A missing file gives an empty config; it is created by the
     * first {@link #saveConfig()}. The folder of the file becomes the program's data folder.
     *
     * @param configFile
     *            the config file (a properties file)
     * @throws IOException
     *             if the file exists but cannot be read
     */
    public Controller(Path configFile) throws IOException {
        // Checked before toAbsolutePath so that a null fails here with a clear message.
        if (configFile == null) {
            throw new NullPointerException("Config file is null");
        }
        // A relative name such as "server.config" becomes absolute, so getParent below resolves to
        // the working directory instead of returning null.
        this.configFile = configFile.toAbsolutePath().normalize();
        // Static, so the most recently constructed controller sets the data folder for the whole
        // JVM.
        miscFilesLocation = this.configFile.getParent();
        if (Files.exists(this.configFile)) {
            try (Reader in = Files.newBufferedReader(this.configFile, StandardCharsets.UTF_8)) {
                // Loading through a Reader decodes the file as UTF-8, the same charset saveConfig
                // writes with.
                config.load(in);
            }
            LOG.fine("Loaded config from " + this.configFile);
        } else {
            LOG.info("Config file " + this.configFile
                + " not found, starting with an empty config");
        }

        // These must come after the config is loaded, because nodeId() and nick() read it.
        // nodeId() may also write the config file on a first start.
        scheduler = Executors.newScheduledThreadPool(4, new NamedThreadFactory("scheduler"));
        threadPool = Executors.newCachedThreadPool(new NamedThreadFactory("worker"));
        ioProvider = new IOProvider(this);
        nodeManager = new NodeManager(this, nodeId(), nick());
        taskManager = new TaskManager(this);
        pluginManager = new PluginManager(this);
    }

    // Config *****************************************************************

    /**
     * @return the config of the program; the keys are the config keys of
     *         {@link ConfigurationEntry}, {@link ConfigurationServerEntry} and
     *         {@link ConfigurationProEntry}, plus the hibernate.* settings of the database
     */
    public Properties getConfig() {
        return config;
    }

    /**
     * @return the config file this controller was created from
     */
    public Path getConfigFile() {
        return configFile;
    }

    /**
     * Writes the config back to the config file, sorted by key. Errors are logged.
     */
    public void saveConfig() {
        synchronized (config) {
            // For a config file "server.config", the data goes first to "server.config.tmp" next
            // to it.
            Path tmp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
            try {
                // Creates the parent folder on a first save into a folder that does not exist yet.
                Files.createDirectories(configFile.getParent());
                // A copy into SortedProperties, whose entrySet returns the keys in order, so that
                // store writes the file sorted by key.
                Properties sorted = new SortedProperties();
                sorted.putAll(config);
                try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    sorted.store(out, null);
                }
                // The old file is replaced only after the new one has been fully written, so a
                // failed write leaves the previous config intact.
                Files.move(tmp, configFile, StandardCopyOption.REPLACE_EXISTING);
                LOG.fine("Saved config to " + configFile);
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.SEVERE, "Unable to save config to " + configFile + ": " + e, e);
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignore) {
                    // Left over temp file
                }
            }
        }
    }

    /**
     * @return the data folder of the program: the folder that holds the config file. Before a
     *         controller exists, the working directory.
     */
    public static Path getMiscFilesLocation() {
        Path location = miscFilesLocation;
        // Falls back to the absolute working directory while no controller has been constructed.
        return location != null ? location : Paths.get("").toAbsolutePath();
    }

    // Life cycle *************************************************************

    /**
     * Marks the controller as started and starts the enabled plugins. Call after the
     * components are set.
     */
    public synchronized void start() {
        // A second call does nothing; synchronized with shutdown so the two never interleave.
        if (started) {
            return;
        }
        startedAt = System.currentTimeMillis();
        started = true;
        // The node manager starts before the plugins.
        nodeManager.start();
        pluginManager.start();
        LOG.info("Started " + getMySelf().getNick() + " (" + getMySelf().getId() + ")");
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Stops the plugins, the node manager and all scheduled and running tasks. The components
     * handed in by the start are stopped by the start itself.
     */
    public synchronized void shutdown() {
        // Only the first call does anything. shuttingDown is set before the steps, which also
        // keeps guarded() from logging tasks that fail while being stopped.
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        LOG.info("Shutting down");
        // Each manager is stopped in its own try, so a failing plugin stop does not keep the node
        // manager and executors running.
        try {
            pluginManager.shutdown();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to stop plugins: " + e, e);
        }
        try {
            nodeManager.shutdown();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to stop node manager: " + e, e);
        }
        // shutdownNow interrupts running scheduled tasks and drops pending ones; the worker pool
        // is stopped the same way after the IO provider.
        scheduler.shutdownNow();
        ioProvider.shutdown();
        threadPool.shutdownNow();
        // With started false, getUptime returns 0 again.
        started = false;
    }

    /**
     * Shuts down and tells the start that the program should be started again (see
     * {@link #isRestartRequested()}).
     */
    public void shutdownAndRequestRestart() {
        // The flag is set before the shutdown, so anyone who sees the shutdown finished also sees
        // the request.
        restartRequested = true;
        shutdown();
    }

    /**
     * @return true if the program was shut down to be started again
     */
    public boolean isRestartRequested() {
        return restartRequested;
    }

    /**
     * @return milliseconds since the start, 0 before it
     */
    public long getUptime() {
        // Example: started at 1,000 ms and now 61,000 ms gives 60,000.
        return started ? System.currentTimeMillis() - startedAt : 0;
    }

    // Scheduling *************************************************************

    /**
     * Runs the task once after the delay.
     *
     * @return the future of the task, to cancel it with {@link #removeScheduled(ScheduledFuture)}
     */
    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        // A negative delay is clamped to 0, so the task runs as soon as a scheduler thread is
        // free.
        return scheduler.schedule(guarded(task), Math.max(0, delayMillis),
            TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task every period, the first time after one period.
     */
    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long periodMillis) {
        // Example: a period of 60,000 runs first after 60 s and then 60 s after each run ends.
        return scheduleAndRepeat(task, periodMillis, periodMillis);
    }

    /**
     * Runs the task after the initial delay and then every period. An exception thrown by the
     * task is logged and does not stop the repetition.
     */
    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long initialDelayMillis,
        long periodMillis)
    {
        // Fixed delay counts from the end of one run to the start of the next, so runs of one task
        // never overlap. The period is raised to at least 1 ms because the executor rejects a
        // period of 0 or less with IllegalArgumentException.
        return scheduler.scheduleWithFixedDelay(guarded(task), Math.max(0, initialDelayMillis),
            Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels a scheduled task. A running execution is not interrupted.
     *
     * @return true if it was cancelled
     */
    public boolean removeScheduled(ScheduledFuture<?> future) {
        // Returns false for null and for a task that has already finished or been cancelled.
        return future != null && future.cancel(false);
    }

    /**
     * @return the pool for short background work
     */
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * @return the provider of threads for longer, blocking input/output work
     */
    public IOProvider getIOProvider() {
        return ioProvider;
    }

    /**
     * @return the manager of tasks that wait for a node to become reachable
     */
    public TaskManager getTaskManager() {
        return taskManager;
    }

    private Runnable guarded(Runnable task) {
        // Rejecting null here makes the caller of schedule fail, rather than a scheduler thread
        // later.
        if (task == null) {
            throw new NullPointerException("Task is null");
        }
        // A periodic task that throws would have its later runs suppressed by the executor.
        // Catching RuntimeException and Error here keeps the repetition going.
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                // Failures during shutdown stay silent, since shutdownNow interrupts tasks that
                // are running.
                if (!shuttingDown) {
                    LOG.log(Level.SEVERE, "Scheduled task " + task + " failed: " + e, e);
                }
            }
        };
    }

    // Nodes ******************************************************************

    /**
     * @return this server node
     */
    public Member getMySelf() {
        return nodeManager.getMySelf();
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    /**
     * Changes the name of this node and stores it as {@link ConfigurationEntry#NICK}.
     *
     * @param newNick
     *            the new name
     * @param save
     *            true to write the config file too
     */
    public void changeNick(String newNick, boolean save) {
        // Null or blank names are ignored and leave the current nick unchanged.
        if (newNick == null || newNick.isBlank()) {
            return;
        }
        // The live node info and NICK get the same trimmed name; the file is written only when
        // save is true.
        getMySelf().getInfo().nick = newNick.trim();
        ConfigurationEntry.NICK.setValue(this, newNick.trim());
        if (save) {
            saveConfig();
        }
    }

    private String nodeId() {
        String id = config.getProperty(NODE_ID_KEY);
        if (id == null || id.isBlank()) {
            // A random UUID without its four dashes gives a 32-character hexadecimal id.
            id = UUID.randomUUID().toString().replace("-", "");
            config.setProperty(NODE_ID_KEY, id);
            // Saved at once so the id stays the same across restarts, even if nothing else is ever
            // saved.
            saveConfig();
        }
        // Trimmed so that blanks around a hand-edited value do not change the id.
        return id.trim();
    }

    private String nick() {
        String nick = ConfigurationEntry.NICK.getValue(this);
        if (nick != null && !nick.isBlank()) {
            return nick.trim();
        }
        try {
            // The lookup failure, UnknownHostException, is an IOException, so it falls back to
            // "server".
            nick = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            nick = "server";
        }
        // Stored, so that the settings show the nick in use and can change it.
        ConfigurationEntry.NICK.setValue(this, nick);
        return nick;
    }

    // Components *************************************************************

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    public void setFolderRepository(FolderRepository folderRepository) {
        this.folderRepository = folderRepository;
    }

    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    public void setSecurityManager(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * @return the client of the online storage service this server is connected to (service
     *         migration source), or null
     */
    public ServerClient getOSClient() {
        return osClient;
    }

    public void setOSClient(ServerClient osClient) {
        this.osClient = osClient;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // Reports ****************************************************************

    /**
     * @return a plain text report of this server for support: node, up-time, system, memory,
     *         threads and the config with secrets masked
     */
    public String getDebugReport() {
        StringBuilder b = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        b.append("Debug report ").append(new Date()).append('\n');
        b.append("Node: ").append(getMySelf().getNick()).append(" (")
            .append(getMySelf().getId()).append(")\n");
        // Whole minutes, truncated: 119,999 ms shows as 1 min.
        b.append("Started: ").append(started).append(", up-time: ")
            .append(TimeUnit.MILLISECONDS.toMinutes(getUptime())).append(" min\n");
        b.append("Config file: ").append(configFile).append('\n');
        b.append("Java: ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("java.vendor")).append(")\n");
        b.append("OS: ").append(System.getProperty("os.name")).append(' ')
            .append(System.getProperty("os.version")).append(" (")
            .append(System.getProperty("os.arch")).append(")\n");
        b.append("Processors: ").append(rt.availableProcessors()).append('\n');
        // Shifting right by 20 divides by 1,048,576, so 536,870,912 bytes show as 512 MB.
        b.append("Memory: used ").append((rt.totalMemory() - rt.freeMemory()) >> 20)
            .append(" MB, total ").append(rt.totalMemory() >> 20).append(" MB, max ")
            .append(rt.maxMemory() >> 20).append(" MB\n");
        b.append("Threads: ").append(ManagementFactory.getThreadMXBean().getThreadCount())
            .append('\n');
        b.append("Nodes known: ").append(nodeManager.getNodesAsCollection().size())
            .append(", connected: ").append(nodeManager.getConnectedNodes().size())
            .append('\n');
        b.append("\nConfig:\n");
        Map<String, String> sorted = new TreeMap<>();
        // Copied under the config lock into a TreeMap, so the report lists a consistent,
        // key-sorted snapshot without holding the lock while it formats.
        synchronized (config) {
            // stringPropertyNames covers only entries whose key and value are both Strings.
            for (String key : config.stringPropertyNames()) {
                sorted.put(key, config.getProperty(key));
            }
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            b.append(e.getKey()).append('=')
                .append(isSecret(e.getKey()) ? "********" : e.getValue()).append('\n');
        }
        return b.toString();
    }

    private static boolean isSecret(String key) {
        // Lower-casing makes the match case-insensitive, so "Mail.Password" is masked because it
        // contains "password".
        String k = key.toLowerCase();
        return k.contains("password") || k.contains("secret") || k.contains("obf")
            || k.contains("jwt") || k.contains("passphrase") || k.contains("secrect");
    }

    @Override
    public String toString() {
        return "Controller " + configFile;
    }

    // Internal ***************************************************************

    /**
     * Properties written in the order of their keys.
     */
    private static class SortedProperties extends Properties {
        private static final long serialVersionUID = 1L;

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            // Keys are compared by toString, so keys of any type can be sorted together.
            Map<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString()
                .compareTo(b.toString()));
            for (Map.Entry<Object, Object> e : super.entrySet()) {
                sorted.put(e.getKey(), e.getValue());
            }
            // Unmodifiable, because this set is a sorted copy and changes to it would never reach
            // the properties.
            return Collections.unmodifiableSet(sorted.entrySet());
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named like "scheduler-1" and "worker-3"; each factory counts from 1.
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the main thread has ended.
            t.setDaemon(true);
            return t;
        }
    }
}
