/*
 * A JPA entity and serializable value for a server. Its kind depends only on whether node is null.
 * migrateId assigns the id once: the node's id for a cluster server, a generated id otherwise. The
 * web URL is normalized on construction, and getURL joins paths onto it. getName falls back from
 * name to nick to URL to id. A federation link counts as validated only when both confirmation
 * dates are set.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A server: either a server of the own cluster, which has a node (its id is the node's id), or a
 * federated service, which has no node and is reached by its web URL. Equal when the ids are equal.
 * Persistent as table ServerInfo.
 */
@Entity
@Table(name = "ServerInfo")
public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 255)
    private String id;

    @Column(length = 512)
    private String name;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "node_id")
    private MemberInfo node;

    /** Base URL of the web interface, trimmed, lower case, without trailing slash. */
    @Column(length = 1024)
    private String webUrl;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpTime;

    /** When the other side confirmed the federation link (federated services only). */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validationReceived;

    /** When this side confirmed the federation link (federated services only). */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validationSend;

    /**
     * Leaves the id as loaded; since migrateId is public, it can later give a loaded row without
     * an id a new one.
     */
    protected ServerInfo() {
        // For Hibernate
    }

    /**
     * @param node
     *            the node of a cluster server, null for a federated service
     * @param webUrl
     *            base URL of its web interface
     */
    public ServerInfo(MemberInfo node, String webUrl) {
        this.node = node;
        this.webUrl = normalizeUrl(webUrl);
        if (node != null) {
            this.name = node.getNick();
        }
        // Must run after node is assigned, because a cluster server's id is taken from its node.
        migrateId();
    }

    /**
     * Assigns the id if there is none: the node's id for a cluster server, a new id for a
     * federated service.
     */
    public void migrateId() {
        // Never replaces an existing id, so repeated calls are harmless and the id stays stable.
        if (id != null) {
            return;
        }
        id = node != null ? node.getId() : IdGenerator.makeId();
    }

    public String getId() {
        return id;
    }

    /**
     * @return the name, else the node's nick, else the web URL.
     */
    public String getName() {
        // A name of only spaces counts as missing; a name that is used comes back untrimmed.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        if (node != null && node.getNick() != null) {
            return node.getNick();
        }
        return webUrl != null ? webUrl : id;
    }

    public MemberInfo getNode() {
        return node;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /**
     * @param path
     *            a path below the web interface, e.g. "/login" or "files"
     * @return the absolute URL of the path on this server, the path itself if the web URL is
     *         unknown.
     */
    public String getURL(String path) {
        if (webUrl == null || webUrl.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return webUrl;
        }
        return path.startsWith("/") ? webUrl + path : webUrl + '/' + path;
    }

    public Date getLastUpTime() {
        return lastUpTime;
    }

    public void setLastUpTime(Date lastUpTime) {
        this.lastUpTime = lastUpTime;
    }

    /**
     * @return true for a server of another service linked by federation (no node).
     */
    public boolean isFederatedService() {
        return node == null;
    }

    /**
     * @return true for a server of the own cluster (has a node).
     */
    public boolean isClusterServer() {
        return node != null;
    }

    /**
     * @return true if both sides confirmed the federation link.
     */
    public boolean isValidated() {
        return validationReceived != null && validationSend != null;
    }

    private static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim().toLowerCase(Locale.ROOT);
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        // A URL of only spaces or slashes ends as null, so getURL then returns paths unchanged.
        return u.isEmpty() ? null : u;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerInfo)) {
            return false;
        }
        return Objects.equals(getId(), ((ServerInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        String i = getId();
        return i != null ? i.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Server '" + getName() + "' (" + id + ")";
    }
}
