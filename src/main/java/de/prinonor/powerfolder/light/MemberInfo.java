/*
 * Serializable, JPA-mapped descriptor of a node, keyed by its id. equals and hashCode use only the
 * id. The connect address is kept as one "host:port" string: setConnectAddress encodes it and
 * getConnectAddress decodes it. IPv6 hosts are bracketed so that the last colon always separates
 * the port. getNode reaches the live Member object through the controller's node manager,
 * registering this info there if asked.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Identifies a node (a client device or a server): id, nick and network. Equal when the ids are
 * equal. Persistent as table MemberInfo (devices of accounts, server nodes, token bindings).
 * <p>
 * iOS companion ids: the host app of an iOS device ends with {@value #IOS_HOST_APP_SUFFIX}, its
 * shell extension with {@value #IOS_SHELL_EXTENSION_SUFFIX} and its file provider with
 * {@value #IOS_FILE_PROVIDER_SUFFIX}.
 */
@Entity
@Table(name = "MemberInfo")
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    public static final String IOS_HOST_APP_SUFFIX = "_HA";
    public static final String IOS_SHELL_EXTENSION_SUFFIX = "_SE";
    public static final String IOS_FILE_PROVIDER_SUFFIX = "_FP";

    @Id
    @Column(length = 255)
    public String id;

    @Column(length = 512)
    public String nick;

    @Column(length = 255)
    private String networkId;

    /** The address the node accepts connections on, as host:port. */
    @Column(length = 512)
    private String connectAddress;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastConnectTime;

    /**
     * Skips the blank-id check; instances made this way hold whatever the persistence layer loads.
     */
    protected MemberInfo() {
        // For Hibernate
    }

    public MemberInfo(String nick, String id, String networkId) {
        Reject.ifBlank(id, "Node id is blank");
        this.nick = nick;
        this.id = id;
        this.networkId = networkId;
    }

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getNetworkId() {
        return networkId;
    }

    /**
     * @return the address the node accepts connections on, null if unknown.
     */
    public InetSocketAddress getConnectAddress() {
        if (connectAddress == null || connectAddress.isEmpty()) {
            return null;
        }
        // The last colon is used because IPv6 hosts contain colons: "[::1]:1337" splits just
        // before 1337. No colon, or a colon at the start (empty host), gives null.
        int i = connectAddress.lastIndexOf(':');
        if (i <= 0) {
            return null;
        }
        try {
            String host = connectAddress.substring(0, i);
            // Strips the brackets setConnectAddress adds, turning "[::1]" back into "::1".
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            // A non-numeric port throws NumberFormatException, and a port outside 0-65535 (e.g.
            // 70000) makes createUnresolved throw IllegalArgumentException; both are caught and
            // become null. Being unresolved, the result causes no DNS lookup.
            int port = Integer.parseInt(connectAddress.substring(i + 1));
            return InetSocketAddress.createUnresolved(host, port);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setConnectAddress(InetSocketAddress address) {
        if (address == null) {
            connectAddress = null;
            return;
        }
        // getHostString gives the host name or the literal address without a reverse lookup.
        String host = address.getHostString();
        // A colon in the host marks an IPv6 literal; bracketing it lets getConnectAddress parse it
        // back, e.g. ::1 with port 1337 is stored as "[::1]:1337".
        if (host.indexOf(':') >= 0) {
            host = '[' + host + ']';
        }
        connectAddress = host + ':' + address.getPort();
    }

    public Date getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(Date lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    /**
     * @return true for the host app of an iOS device.
     */
    public boolean isIOSHostApp() {
        return id != null && id.endsWith(IOS_HOST_APP_SUFFIX);
    }

    /**
     * @return true for any part of an iOS device: host app, shell extension or file provider.
     */
    public boolean isIOS() {
        // The suffix tests are case-sensitive, so an id ending in "_ha" does not count.
        return isIOSHostApp()
            || (id != null && (id.endsWith(IOS_SHELL_EXTENSION_SUFFIX)
                || id.endsWith(IOS_FILE_PROVIDER_SUFFIX)));
    }

    /**
     * @param create
     *            true to register the node with the node manager if it is not known there yet
     * @return the node of this info, null if unknown and create is false.
     */
    public Member getNode(Controller controller, boolean create) {
        Reject.ifNull(controller, "Controller");
        // Looks the node up by id alone; the nick and network in this info are not compared.
        Member node = controller.getNodeManager().getNode(id);
        if (node == null && create) {
            // Passes this instance, so the node manager registers the node from exactly this info.
            node = controller.getNodeManager().addNode(this);
        }
        return node;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MemberInfo)) {
            return false;
        }
        return Objects.equals(getId(), ((MemberInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        String i = getId();
        return i != null ? i.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Member '" + nick + "' (" + id + ")";
    }
}
