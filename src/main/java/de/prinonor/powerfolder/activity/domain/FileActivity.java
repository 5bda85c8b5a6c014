/*
 * News entity for a change to a single file, stored in the shared ActivityItem table under
 * discriminator FILE. The folder comes from the FileInfo, and the path inside the folder is kept
 * in relativeName.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.light.FileInfo;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A file in a folder of the account was created, changed or deleted by someone.
 */
@Entity
@DiscriminatorValue("FILE")
public class FileActivity extends ActivityItem {

    private static final long serialVersionUID = 100L;

    /** What happened to the file. */
    public enum Action {
        CREATED, MODIFIED, DELETED
    }

    @Column(length = 4096)
    private String relativeName;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Action action;

    protected FileActivity() {
        // For Hibernate
    }

    public FileActivity(String accountOID, String actor, FileInfo file, Action action) {
        // The file must not be null: its folder is read before anything else happens.
        super(accountOID, actor, file.getFolderInfo());
        this.relativeName = file.getRelativeName();
        this.action = action;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String getDescription() {
        // The action is written in lower case, e.g. MODIFIED gives "Admin modified docs/a.txt in
        // folder 'Projects'".
        return getActor() + " " + String.valueOf(action).toLowerCase() + " "
            + relativeName + " in folder '" + getFolderName() + "'";
    }
}
