/*
 * A serializable bean for one repository user: login name, name parts, e-mail and an enabled flag,
 * with no logic.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;

/** A user of the Alfresco repository in the analysis report. */
public class FileRecord implements Serializable {
    /**
     * Changing this id makes reports serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Primitive, so a record whose flag was never set reads as disabled.
     */
    private boolean enabled;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
