/*
 * Plugin wrapper that attaches the conflict notifier to the problem notifications of all folders.
 * start turns on conflict detection and NTFS owner preservation only when a notifier type is
 * configured, but registers the listener in every case; stop removes the same instance, created
 * once in the constructor.
 */
package de.prinonor.powerfolder.pro.fileconflict;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

public class FileConflictPlugin extends AbstractPFPlugin {
    private FileConflictNotifier conflictNotifier;

    public FileConflictPlugin(Controller controller) {
        super(controller);
        conflictNotifier = new FileConflictNotifier(controller);
    }

    @Override
    public String getName() {
        // The name and description come from a translator found with no explicit settings.
        return Translator.findOrCreate(null, null, null).get("file_conflict_notification.name");
    }

    @Override
    public String getDescription() {
        return Translator.findOrCreate(null, null, null).get("file_conflict_notification.description");
    }

    @Override
    public void start() {
        if (StringUtils.isNotBlank(ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE.getValue(getController()))) {
            ConfigurationEntry.CONFLICT_DETECTION.setValue(getController(), true);
            // Owner preservation serves the fs_user mode, which reads the owner of the archived
            // file.
            Feature.NTFS_PRESERVE_FILE_OWNER.enable();
        }
        getController().getFolderRepository().addProblemListenerToAllFolders(conflictNotifier);
    }

    @Override
    public void stop() {
        getController().getFolderRepository().removeProblemListenerFromAllFolders(conflictNotifier);
    }
}
