/*
 * Keeps a mutable status record for one server, identified by a final id. Its three percent values
 * can be set outright or smoothed against the previous value. touch() stamps the time and clears
 * the shutdown flag, while setShutdown() sets it. A server that publishes again after a shutdown
 * therefore reads as running.
 */
package de.prinonor.powerfolder.domain;

import java.util.Date;

/**
 * The state a cluster server publishes about itself: load, memory, disk
 * space, the time it was last seen up and whether it was shut down. A
 * JavaBean, kept as XML file (see ServerStore): every published value has a
 * getter and a setter.
 */
public class ServerDetails {

    /**
     * Final and without a setter, so it stays fixed for the object's life.
     */
    private final String id;
    private String name;
    private int cpuUsage;
    /**
     * Absolute bytes, set separately from the percent in memoryUsage. Nothing here keeps the two
     * consistent.
     */
    private long memoryUsageBytes;
    private int memoryUsage;
    private long spaceUsageBytes;
    /**
     * Set independently of spaceUsageBytes and spaceUsage, with no cross-check here.
     */
    private long spaceFreeBytes;
    private int spaceUsage;
    private Date lastUpdate;
    private boolean shutdown;

    /**
     * @param id
     *            the id of the server.
     * @param name
     *            its name.
     */
    public ServerDetails(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the id of the server.
     */
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the CPU usage in percent of all processors.
     */
    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    /**
     * Sets the CPU usage to the mean of the last value and this measurement,
     * so single peaks count less.
     */
    public void setCpuUsageSmooth(int cpuUsage) {
        // Relies on smooth. The first positive reading is taken as is rather than averaged with 0.
        this.cpuUsage = smooth(this.cpuUsage, cpuUsage);
    }

    public long getMemoryUsageBytes() {
        return memoryUsageBytes;
    }

    public void setMemoryUsageBytes(long memoryUsageBytes) {
        this.memoryUsageBytes = memoryUsageBytes;
    }

    /**
     * @return the memory usage in percent of the maximum.
     */
    public int getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    /**
     * Sets the memory usage to the mean of the last value and this
     * measurement.
     */
    public void setMemoryUsageSmooth(int memoryUsage) {
        this.memoryUsage = smooth(this.memoryUsage, memoryUsage);
    }

    public long getSpaceUsageBytes() {
        return spaceUsageBytes;
    }

    public void setSpaceUsageBytes(long spaceUsageBytes) {
        this.spaceUsageBytes = spaceUsageBytes;
    }

    public long getSpaceFreeBytes() {
        return spaceFreeBytes;
    }

    public void setSpaceFreeBytes(long spaceFreeBytes) {
        this.spaceFreeBytes = spaceFreeBytes;
    }

    /**
     * @return the disk space usage in percent.
     */
    public int getSpaceUsage() {
        return spaceUsage;
    }

    public void setSpaceUsage(int spaceUsage) {
        this.spaceUsage = spaceUsage;
    }

    /**
     * Sets the disk space usage to the mean of the last value and this
     * measurement.
     */
    public void setSpaceUsageSmooth(int spaceUsage) {
        this.spaceUsage = smooth(this.spaceUsage, spaceUsage);
    }

    /**
     * @return the time the server last published its state, null if never.
     */
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Marks the state as just published by the running server.
     */
    public void touch() {
        // Each publication sets the time.
        lastUpdate = new Date();
        // A shutdown mark lasts only until the server's next publication.
        shutdown = false;
    }

    /**
     * @return true if the server was shut down after it published this.
     */
    public boolean isShutdown() {
        return shutdown;
    }

    public void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * Marks the server as shut down.
     */
    public void setShutdown() {
        setShutdown(true);
    }

    /**
     * A previous value of 0 or less means no usable history, so the measurement is returned
     * unchanged. Otherwise the mean is rounded half up: last 40 and measured 81 give round(60.5) =
     * 61. A real reading of 0% also restarts from the next raw measurement.
     */
    private static int smooth(int last, int measured) {
        return last <= 0 ? measured : Math.round((last + measured) / 2f);
    }

    @Override
    public String toString() {
        return "ServerDetails [" + name + "/" + id + ", cpu=" + cpuUsage
            + "%, memory=" + memoryUsage + "%, space=" + spaceUsage + "% ("
            + spaceFreeBytes + " bytes free), lastUpdate=" + lastUpdate
            + (shutdown ? ", shutdown" : "") + "]";
    }
}
