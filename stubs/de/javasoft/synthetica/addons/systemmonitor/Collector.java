/*
 * Stand-in for the Synthetica system-monitor collector, which no package registry serves: a value
 * source that the server's load balancer samples.
 */
package de.javasoft.synthetica.addons.systemmonitor;

public interface Collector {

    /**
     * @return the current value of the collected quantity (CPU usage: 0.0 to 1.0, or a negative
     *         value when the platform cannot tell).
     */
    double getValue();
}
