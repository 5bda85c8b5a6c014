/*
 * Persists one OAuth client registration keyed by its client id, holding the hash of the client
 * secret, the allowed redirect URI and the creation time. Instances are built once through the
 * public constructor and only read afterwards, as there are no setters.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A registered OAuth client: its id, the hash of its secret and the redirect URI it may use.
 * Persistent as table OAuthCredentials.
 */
@Entity
@Table(name = "OAuthCredentials")
public class OAuthCredentials implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * The client id is the primary key, so at most one row exists per client id.
     */
    @Id
    @Column(length = 255)
    private String clientId;

    @Column(length = 1024)
    private String clientSecretHash;

    @Column(length = 2048)
    private String redirectUri;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    protected OAuthCredentials() {
        // For Hibernate
    }

    /**
     * @param clientSecretHash
     *            a hash of the client secret, never the secret itself
     */
    public OAuthCredentials(String clientId, String clientSecretHash, String redirectUri) {
        this.clientId = clientId;
        this.clientSecretHash = clientSecretHash;
        this.redirectUri = redirectUri;
        // Stamped at construction; rows loaded through the no-argument constructor get the stored
        // value instead.
        this.created = new Date();
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecretHash() {
        return clientSecretHash;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public Date getCreated() {
        return created;
    }
}
