/*
 * News entity for a change to the account's own access to a folder, stored under discriminator
 * PERMISSION. It records the folder and the mode from the FolderPermission and the kind of change;
 * getDescription turns them into a sentence addressed to the account.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * The account received, lost or got a changed permission on a folder.
 */
@Entity
@DiscriminatorValue("PERMISSION")
public class PermissionActivity extends ActivityItem {

    private static final long serialVersionUID = 100L;

    /** What happened to the permission. */
    public enum Action {
        RECEIVED, CHANGED, REMOVED
    }

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private AccessMode mode;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Action action;

    protected PermissionActivity() {
        // For Hibernate
    }

    public PermissionActivity(String accountOID, String actor, FolderPermission permission,
        Action action)
    {
        // The permission must not be null: it supplies the folder and the mode.
        super(accountOID, actor, permission.getFolder());
        this.mode = permission.getMode();
        this.action = action;
    }

    public AccessMode getMode() {
        return mode;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String getDescription() {
        switch (action) {
            case REMOVED :
                return getActor() + " removed your access to folder '" + getFolderName() + "'";
            case CHANGED :
                return getActor() + " changed your access to folder '" + getFolderName()
                    + "' to " + mode;
            // RECEIVED lands here: the sentence names the granted mode before the folder.
            default :
                return getActor() + " gave you " + mode + " access to folder '"
                    + getFolderName() + "'";
        }
    }
}
