/*
 * Records one login attempt as a persisted row keyed by a generated id. The constructor fixes the
 * id, the account and the time. Each with... method sets one group of fields and returns this, so
 * they chain in any order, e.g. new LoginHistory(account).withIpAddress(ip).withSuccess(false).
 * Fields never set stay null, and success stays false. Equality and hashing rest on the id alone.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.servlet.ClientPlatform;
import de.prinonor.powerfolder.server.servlet.DeviceType;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One login of an account: when, from where, with which device and client,
 * how it was authenticated and whether it succeeded. Filled step by step
 * with the with... methods.
 */
@Entity
@Table(name = "LoginHistory")
public class LoginHistory implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    @Column(length = 64)
    private String id;

    /**
     * Embedded, so the account's fields become columns of this row rather than a reference to
     * another table.
     */
    @Embedded
    private AccountInfo account;

    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    @Column(length = 255)
    private String nodeId;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private DeviceType deviceType;

    @Column(length = 255)
    private String os;

    @Column(length = 255)
    private String clientVersion;

    @Column(length = 64)
    private String ipAddress;

    @Column(length = 1024)
    private String userAgent;

    @Column(length = 32)
    private String platform;

    @Column(length = 32)
    private String authMethod;

    /**
     * Primitive, so a record whose outcome was never set reads as a failed login.
     */
    private boolean success;

    @Column(length = 255)
    private String country;

    @Column(length = 255)
    private String region;

    @Column(length = 255)
    private String city;

    /**
     * Boxed so that an unknown location is stored as null rather than 0.0, which is a real
     * coordinate.
     */
    private Double latitude;

    private Double longitude;

    protected LoginHistory() {
        // For Hibernate
    }

    /**
     * A login of the account, now.
     */
    public LoginHistory(AccountInfo account) {
        // The id is fixed here and has no setter. This keeps equals and hashCode stable while the
        // record sits in a hash-based collection.
        this.id = IdGenerator.makeId();
        this.account = account;
        this.timestamp = new Date();
    }

    public String getId() {
        return id;
    }

    /**
     * @return the account that logged in.
     */
    public AccountInfo getAccount() {
        return account;
    }

    /**
     * @param node
     *            the device (client node) the login came from.
     */
    public LoginHistory withNodeInfo(MemberInfo node) {
        // Only the node's id is kept, not the node object. A null node leaves nodeId null.
        this.nodeId = node != null ? node.getId() : null;
        return this;
    }

    /**
     * @param type
     *            the kind of device.
     * @param os
     *            its operating system, may be null.
     * @param version
     *            the version of the client program or browser, may be null.
     */
    public LoginHistory withDeviceInfo(DeviceType type, String os, String version) {
        this.deviceType = type;
        this.os = os;
        this.clientVersion = version;
        return this;
    }

    public LoginHistory withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public LoginHistory withUserAgent(String userAgent) {
        // Cut to the 1024 characters declared for the column. For example, a 1500-character agent
        // keeps its first 1024 characters; null passes through unchanged.
        if (userAgent != null && userAgent.length() > 1024) {
            userAgent = userAgent.substring(0, 1024);
        }
        this.userAgent = userAgent;
        return this;
    }

    /**
     * @param platform
     *            the client platform, stored as its value.
     */
    public LoginHistory withPlatform(ClientPlatform platform) {
        // Keeps the platform's value string, not the enum constant, in a 32-character column.
        this.platform = platform != null ? platform.getValue() : null;
        return this;
    }

    /**
     * @param authMethod
     *            how the account was authenticated, e.g. DATABASE, LDAP, SAML.
     */
    public LoginHistory withAuthMethod(String authMethod) {
        this.authMethod = authMethod;
        return this;
    }

    public LoginHistory withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * The location the IP address belongs to.
     */
    public LoginHistory withGeoInfo(String country, String region, String city,
        Double latitude, Double longitude)
    {
        this.country = country;
        this.region = region;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id only. While the id is null, the record equals no object.
        return obj instanceof LoginHistory && id != null
            && id.equals(((LoginHistory) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The suffix appears only for failed logins.
        return "LoginHistory " + account + " at " + timestamp + " via "
            + platform + "/" + authMethod + (success ? "" : " (failed)");
    }
}
