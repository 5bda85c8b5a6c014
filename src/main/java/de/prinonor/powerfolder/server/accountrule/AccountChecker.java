/*
 * Base of the periodic account check rules. check asks needsAction first and runs apply if it is
 * true. Otherwise it asks isApplicable and, if that is true, runs cleanUp to undo an earlier
 * effect. Subclasses use the shared helpers to store an account, list the owned folders mounted
 * here and send a templated mail.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * One rule of the periodic account check (AccountService.checkAccounts). A rule that finds an
 * account in need of action applies itself; otherwise it undoes what it did to the account
 * earlier, if that no longer holds.
 */
public abstract class AccountChecker extends PFComponent {

    protected AccountChecker(Controller controller) {
        super(controller);
    }

    /**
     * Applies the rule to the account.
     */
    public void check(Account account) {
        Reject.ifNull(account, "Account");
        // needsAction wins: cleanUp is only considered when the rule does not have to act now, so
        // one call never applies and undoes at once.
        if (needsAction(account)) {
            apply(account);
        } else if (isApplicable(account)) {
            cleanUp(account);
        }
    }

    /**
     * @return true if the account carries the effect of an earlier {@link #apply(Account)} that
     *         no longer holds, so {@link #cleanUp(Account)} must undo it.
     */
    protected abstract boolean isApplicable(Account acc);

    /**
     * Undoes the effect of an earlier {@link #apply(Account)}.
     */
    protected abstract void cleanUp(Account acc);

    /**
     * @return true if the rule must act on the account now.
     */
    protected abstract boolean needsAction(Account acc);

    /**
     * Performs the rule's action on an account for which needsAction returned true.
     */
    protected abstract void apply(Account acc);

    protected void storeAccount(Account account) {
        // Stores the account directly through the DAO; subclasses call this after they change the
        // account.
        DAOProvider.getInstance(getController()).getAccountDAO().store(account);
    }

    /**
     * @return the folders the account owns that are mounted on this server.
     */
    protected List<Folder> getOwnedFoldersHere(Account account) {
        List<Folder> folders = new ArrayList<>();
        // Only charged (owned) folders are listed; a folder is left out if getFolder finds no
        // local Folder for it here.
        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            Folder folder = folderInfo.getFolder(getController());
            if (folder != null) {
                folders.add(folder);
            }
        }
        return folders;
    }

    /**
     * Sends a mail to the account, rendered from the template with the account's data and the
     * given values.
     *
     * @param subjectKey
     *            the translation key of the subject
     * @return true if the mail was sent
     */
    protected boolean sendMail(Account account, EmailTemplate template, String subjectKey,
        Map<String, Object> values)
    {
        MailService mailService = MailService.getInstance(getController());
        String target = mailService.getEmailAddress(account);
        // An account without an email address gets no mail; the result is false and only a fine
        // log is written.
        if (target == null) {
            logFine(account + ": No email address, not sending " + template.getFileName());
            return false;
        }
        // The translator is built from the server's default language and the account; it is used
        // for both the subject and the template.
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        VelocityContext context = new VelocityContext();
        // Defaults are filled first, and caller values are added last, so a caller value with the
        // same key replaces a default.
        new AccountContextFiller(getController()).fill(context, account);
        context.put("account", account);
        context.put("username", account.getUsername());
        context.put("name", account.getDisplayName());
        context.put("language", account.getLanguage());
        context.put("t", translator);
        context.put("vt", VelocityTools.getInstance());
        if (values != null) {
            values.forEach(context::put);
        }
        String body = template.render(getController(), context, account);
        // A template that renders to null is reported and nothing is sent.
        if (body == null) {
            logWarning(account + ": Unable to render " + template.getFileName());
            return false;
        }
        MimeMessage message = mailService.createMessage(target, translator.get(subjectKey),
            body);
        // A message that could not be created counts as not sent, like a failed send.
        boolean sent = message != null && mailService.send(message);
        if (!sent) {
            logWarning(account + ": Unable to send " + template.getFileName() + " to " + target);
        }
        return sent;
    }
}
