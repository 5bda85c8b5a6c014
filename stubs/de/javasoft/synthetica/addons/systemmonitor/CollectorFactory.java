/*
 * Stand-in for the Synthetica system-monitor collector factory, which no package registry serves.
 * The CPU collector reads the system CPU load from the JVM's OperatingSystemMXBean.
 */
package de.javasoft.synthetica.addons.systemmonitor;

import java.lang.management.ManagementFactory;

public final class CollectorFactory {

    private static final CollectorFactory INSTANCE = new CollectorFactory();

    public enum CollectorID {
        CPU_USAGE("cpuUsage");

        public final String id;

        CollectorID(String id) {
            this.id = id;
        }
    }

    private CollectorFactory() {
    }

    public static CollectorFactory getFactory() {
        return INSTANCE;
    }

    public Collector createCollector(String id) {
        if (!CollectorID.CPU_USAGE.id.equals(id)) {
            throw new IllegalArgumentException("Unknown collector: " + id);
        }
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            return sunOs::getCpuLoad;
        }
        return () -> {
            double load = os.getSystemLoadAverage();
            return load < 0 ? load : Math.min(1.0, load / os.getAvailableProcessors());
        };
    }
}
