/*
 * Removes old archived file versions from the account's folders mounted here. It acts only when
 * the configured number of days is above zero, and it is re-run on each check, never undone.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;

/**
 * Archive cleanup ({@link ConfigurationEntry#DEFAULT_ARCHIVE_CLEANUP_DAYS} &gt; 0): the old file
 * versions in the archives of the account's folders hosted here are removed once older than
 * that many days.
 */
public class ArchiveCleanupCheck extends AccountChecker {

    public ArchiveCleanupCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        // A setting of 0, or none, turns the rule off; an account with no folders here is skipped
        // as well.
        return getDays() > 0 && !getOwnedFoldersHere(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        int days = getDays();
        for (Folder folder : getOwnedFoldersHere(acc)) {
            // cleanup gets the configured age in days; the number of versions it removed is logged
            // only when it is above zero.
            int removed = folder.getFileArchiver().cleanup(days);
            if (removed > 0) {
                logInfo(folder + ": Removed " + removed + " archived versions older than "
                    + days + " days");
            }
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        // Cleaning the archive leaves nothing to undo, so cleanUp is never reached.
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    private int getDays() {
        // getValueInt may yield null, which is treated like 0, meaning off.
        Integer days = ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS
            .getValueInt(getController());
        return days != null ? days : 0;
    }
}
