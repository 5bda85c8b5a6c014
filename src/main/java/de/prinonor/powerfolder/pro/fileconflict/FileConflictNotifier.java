/*
 * Reacts to file-conflict problems on folders by emailing whoever's version was overwritten, with
 * a download link to the archived copy. problemAdded keeps only FileConflictProblem instances and
 * schedules handleConflict on the controller, so the mail work runs off the notifying thread and a
 * RuntimeException is only logged. handleConflict reads the notifier type setting, picks a version
 * from the file's archive list, and routes to notifyPfUser (mode pf, address from the account
 * store) or notifyOsOwner (mode fs_user, address built from the archived file's OS owner). Both
 * end in sendConflictEmail, which renders a template and removes the problem from the folder once
 * the mail is sent.
 */
package de.prinonor.powerfolder.pro.fileconflict;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class FileConflictNotifier extends PFComponent implements ProblemListener {

    public FileConflictNotifier(Controller controller) {
        super(controller);
    }

    /**
     * Returning false asks for this listener to be called outside the UI event thread, which suits
     * the archive, database and mail work it triggers.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public void problemAdded(Problem problem) {
        if (!(problem instanceof FileConflictProblem)) {
            return;
        }
        // A delay of 0 runs the handler as soon as the scheduler can, and the catch keeps a
        // failing notification from escaping into the scheduler.
        getController().schedule(() -> {
            try {
                handleConflict((FileConflictProblem) problem);
            } catch (RuntimeException e) {
                logWarning(problem + ": Failed to send file conflict notification: " + e, e);
            }
        }, 0L);
    }

    private void handleConflict(FileConflictProblem problem) {
        // A blank setting disables the feature; any value other than pf or fs_user, ignoring case
        // and surrounding spaces, also ends without a mail because neither branch below matches.
        String mode = ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE.getValue(getController());
        if (StringUtils.isBlank(mode)) {
            // not configured, feature disabled
            return;
        }

        FileInfo fileInfo = problem.getFileInfo();
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        // Without an archived copy there is nothing to link to, so no mail is sent and the problem
        // stays on the folder.
        List<FileInfo> archivedFilesInfos = folder.getFileArchiver().getArchivedFilesInfos(fileInfo);
        if (archivedFilesInfos.isEmpty()) {
            logInfo("There are no archived versions of the file " + fileInfo);
            return;
        }

        // The last list entry is the version reported; with three archived versions, index 2 is
        // used.
        FileInfo latestVersion = archivedFilesInfos.get(archivedFilesInfos.size() - 1);
        if ("pf".equalsIgnoreCase(mode.trim())) {
            notifyPfUser(latestVersion, folder, problem);
        } else if ("fs_user".equalsIgnoreCase(mode.trim())) {
            notifyOsOwner(latestVersion, folder, problem);
        }
    }

    private void notifyPfUser(FileInfo latestVersion, Folder folder, Problem problem) {
        // The account stored on the archived version is preferred; when it is null or the
        // UNKNOWN_FROM_ARCHIVE marker (compared by identity), the account of the member that made
        // the change is used instead.
        AccountInfo accountInfo = latestVersion.getModifiedByAccount();
        if (accountInfo == null || accountInfo == FileInfo.UNKNOWN_FROM_ARCHIVE) {
            MemberInfo memberInfo = latestVersion.getModifiedBy();
            if (memberInfo != null) {
                accountInfo = memberInfo.getNode(getController(), true).getAccountInfo();
            }
        }
        if (accountInfo == null || accountInfo == FileInfo.UNKNOWN_FROM_ARCHIVE) {
            logInfo(latestVersion + ": overwritten version has no known account, skipping conflict notification");
            return;
        }
        // Only the first email address of the account is notified; an unknown user name or an
        // account without emails skips the mail.
        Account account = DAOProvider.getInstance(getController()).getAccountDAO().findByUsername(accountInfo.getUsername());
        if (account == null || account.getEmails().isEmpty()) {
            logInfo(accountInfo.getUsername() + ": no account or email found, skipping conflict notification for " + latestVersion);
            return;
        }
        sendConflictEmail(account.getEmails().get(0), accountInfo.getDisplayName(), folder, latestVersion, problem);
    }

    private void notifyOsOwner(FileInfo latestVersion, Folder folder, Problem problem) {
        // The OS owner of the archived copy is read, so this mode depends on the archive keeping
        // file owners, which the plugin enables via NTFS owner preservation.
        Path archivedFilePath = folder.getFileArchiver().getArchivedFile(latestVersion);
        UserPrincipal owner;
        try {
            owner = Files.getOwner(archivedFilePath);
        } catch (IOException e) {
            logWarning("Couuld not identify owner of file " + latestVersion, e);
            return;
        }
        String userEmail = owner.getName();
        // strip a leading "DOMAIN\" part
        int domainIdx = userEmail.indexOf('\\');
        // Only a backslash after at least one character is stripped: CORP\jdoe becomes jdoe, while
        // \jdoe or a name without a backslash is kept as is.
        if (domainIdx > 0) {
            userEmail = userEmail.substring(domainIdx + 1);
        }
        String configuredEmailDomain = ConfigurationProEntry.CONFLICT_NOTIFIER_EXTENSION.getValue(getController());
        userEmail = userEmail + '@' + configuredEmailDomain;
        userEmail = userEmail.replace("@@", "@");    // the configured domain may already start with @
        if (!MailService.isValidEmail(userEmail)) {
            logWarning("Email address is not valid: " + userEmail + " on " + latestVersion);
            return;
        }
        // The greeting uses the raw owner name, including any domain prefix.
        sendConflictEmail(userEmail, owner.getName(), folder, latestVersion, problem);
    }

    /**
     * Builds a versioned download link and a Velocity context, renders the conflict template in
     * the server default language and mails it; only a successful send removes the problem, so a
     * failed send leaves it on the folder.
     */
    private void sendConflictEmail(String emailAddress, String userName, Folder folder, FileInfo fileInfo, Problem problem) {
        Path archivedFile = folder.getFileArchiver().getArchivedFile(fileInfo);
        if (archivedFile == null || Files.notExists(archivedFile)) {
            logWarning(fileInfo + ": overwritten version v" + fileInfo.getVersion() +
                    " not found in archive, skipping conflict notification");
            return;
        }
        ServerFolderService folderService = (ServerFolderService) RemoteServiceRegistry.getService(getController(), FolderService.class);
        // The URL is fetched inside an account transaction and gets the version appended as a
        // query parameter, e.g. ?v=4 for version 4.
        String downloadLink = AccountTransactions.execute(getController(), () ->
                folderService.getFileDownloadUrl(fileInfo) + "?v=" + fileInfo.getVersion());
        VelocityContext ctx = new VelocityContext();
        // Filling first means any same-named key set by the filler is replaced by the values put
        // below.
        new AccountContextFiller(getController()).fill(ctx);
        ctx.put("username", userName);
        ctx.put("folderName", folder.getLocalizedName());
        ctx.put("fileName", fileInfo.getRelativeName());
        ctx.put("downloadLink", downloadLink);
        // The same translator renders the subject and is exposed to the template as t.
        Translator translator = Translator.findOrCreate(null, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), null);
        ctx.put("t", translator);
        MailService mailService = MailService.getInstance(getController());
        String mailBody = EmailTemplate.NOTIFY_ON_FILE_CONFLICT.render(getController(), ctx);
        boolean emailSentOk = mailService.sendMail(emailAddress,
                translator.get("mail.subject.notify_on_file_conflict", userName, folder.getLocalizedName()), mailBody);
        if (emailSentOk) {
            if (isInfo()) {
                logInfo("File conflict email sent to " + emailAddress + " for file " + fileInfo);
            }
            folder.removeProblem(problem);
        } else {
            logWarning("FileConflict EMail was not sent to " + emailAddress);
        }
    }

    /**
     * Nothing is kept per problem, so a removal needs no action.
     */
    @Override
    public void problemRemoved(Problem problem) {}
}
