/*
 * Cluster message carrying only a support package name, fixed at construction and possibly null.
 */
package de.prinonor.powerfolder.message;

/**
 * Asks another server of the cluster to create its part of a support package under the given
 * name.
 */
public class ClusterCreateSupportPackage extends Message {

    private static final long serialVersionUID = 100L;

    private final String name;

    public ClusterCreateSupportPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClusterCreateSupportPackage " + name;
    }
}
