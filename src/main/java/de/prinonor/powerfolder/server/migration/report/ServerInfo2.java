/*
 * Serializable bean of six string fields for the repository info of an analysis report, each with
 * a plain getter and setter and no checks. It is the type of MigrationReport's serverInfo field
 * and is serialized along with that report.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;

/** The CMIS repository info in the analysis report (see ReportMapper.toRepositoryInfoDto). */
public class ServerInfo2 implements Serializable {
    /**
     * Fixed version id: a changed field set with the same id still deserializes, with missing
     * fields left null.
     */
    private static final long serialVersionUID = 1L;

    private String hostName;
    private String address;
    private String version;
    private String platform;
    private String user;
    private String buildNumber;

    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getBuildNumber() { return buildNumber; }
    public void setBuildNumber(String buildNumber) { this.buildNumber = buildNumber; }
}
