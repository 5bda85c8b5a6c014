/*
 * Copies a licence file from a fixed place under the misc files location into a directory named by
 * a server setting, so the document server there can read it. The single method returns early when
 * the setting is blank or the source is no regular file. It skips the copy when the target is at
 * least as new as the source, and it logs rather than throws on I/O failure. Each call is
 * independent, and the account only appears in the log line.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Hands the ONLYOFFICE document server its licence file: the file the administrator placed at
 * {@code <data folder>/onlyoffice/license.lic} is copied to the document server's licence
 * folder ({@link ConfigurationServerEntry#ONLYOFFICE_LICENSE_DIR}, e.g. a shared volume) when
 * it is missing or older there. Nothing is generated; without both the file and the setting
 * nothing happens.
 */
public class OnlyOfficeLicenser extends PFComponent {

    private static final String LICENSE_FILE_NAME = "license.lic";

    public OnlyOfficeLicenser(Controller controller) {
        super(controller);
    }

    /**
     * Brings the document server's licence file up to date before the account opens the
     * editor.
     *
     * @param account
     *            the account that opens a document
     */
    public void updateOnlyOfficeLicenseFile(Account account) {
        String targetDir = ConfigurationServerEntry.ONLYOFFICE_LICENSE_DIR
            .getValue(getController());
        // A blank setting switches the copy off entirely; the value is trimmed before it is used
        // below.
        if (StringUtils.isBlank(targetDir)) {
            return;
        }
        Path source = Controller.getMiscFilesLocation().resolve("onlyoffice")
            .resolve(LICENSE_FILE_NAME);
        if (!Files.isRegularFile(source)) {
            logFine("No ONLYOFFICE licence file at " + source);
            return;
        }
        Path target = Paths.get(targetDir.trim()).resolve(LICENSE_FILE_NAME);
        try {
            // Comparing modification times works because COPY_ATTRIBUTES below gives the copy the
            // source's time: after one copy the times are equal (compareTo returns 0), and later
            // calls return here until the source gets newer.
            if (Files.exists(target) && Files.getLastModifiedTime(target)
                .compareTo(Files.getLastModifiedTime(source)) >= 0)
            {
                return;
            }
            // The target always has a parent since it was resolved from the configured directory;
            // creating it lets the first copy succeed on an empty volume.
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
            logInfo("ONLYOFFICE licence file updated at " + target + " (opened by "
                + (account != null ? account.getUsername() : "n/a") + ")");
        } catch (IOException e) {
            // Failures are only logged, so the caller goes on even without an updated licence.
            logWarning("Unable to update the ONLYOFFICE licence file at " + target + ". " + e);
        }
    }
}
