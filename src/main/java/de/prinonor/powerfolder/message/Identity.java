/*
 * Immutable message sent when a connection is made, holding five values fixed at construction and
 * exposed through getters. Every value but the protocol version may be null. toString leaves out
 * the config URL.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.MemberInfo;

/**
 * The identity a node sends when a connection is made: who it is, which program version and
 * protocol it runs, on which operating system, and the URL of its client configuration.
 */
public class Identity extends Message {

    private static final long serialVersionUID = 100L;

    private final MemberInfo member;
    private final String programVersion;
    /**
     * A primitive, so unlike the other fields it is always present.
     */
    private final int protocolVersion;
    private final String operatingSystem;
    private final String configURL;

    public Identity(MemberInfo member, String programVersion, int protocolVersion,
        String operatingSystem, String configURL)
    {
        this.member = member;
        this.programVersion = programVersion;
        this.protocolVersion = protocolVersion;
        this.operatingSystem = operatingSystem;
        this.configURL = configURL;
    }

    public MemberInfo getMemberInfo() {
        return member;
    }

    public String getProgramVersion() {
        return programVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the operating system of the node, null if unknown.
     */
    public String getOperatingSystem() {
        return operatingSystem;
    }

    /**
     * @return the URL the client's configuration was loaded from, null if none.
     */
    public String getConfigURL() {
        return configURL;
    }

    @Override
    public String toString() {
        return "Identity of " + member + " (" + programVersion + ", protocol "
            + protocolVersion + ", " + operatingSystem + ")";
    }
}
