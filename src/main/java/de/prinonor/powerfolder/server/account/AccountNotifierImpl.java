/*
 * Builds and sends the welcome mail for a new account. It finds the target address and fills a
 * Velocity context with account data, links and a translator. It then renders the registration
 * template and sends the message through MailService. For an invitation it first creates and
 * stores a registration token and puts that token's string into the links. Every failure (no
 * address, nothing rendered, no message, send refused) is only logged, and the method returns
 * without throwing.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.account.ChangePasswordPage;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Sends the welcome mail (template registration.vm) by SMTP.
 */
public class AccountNotifierImpl extends PFComponent implements AccountNotifier {

    public AccountNotifierImpl(Controller controller) {
        super(controller);
    }

    @Override
    public void sendWelcomeEmail(Account account, String inviteToken) {
        Reject.ifNull(account, "Account");
        MailService mailService = MailService.getInstance(getController());
        String target = mailService.getEmailAddress(account);
        // Without an address nothing is built, and no registration token is created.
        if (target == null) {
            logInfo("Not sending welcome email to " + account + ". Email not found");
            return;
        }
        VelocityContext context = new VelocityContext();
        new AccountContextFiller(getController()).fill(context, account);
        context.put("title", ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        context.put("account", account);
        context.put("resetURL", ChangePasswordPage.createResetUrl(getController(), account));
        context.put("username", account.getUsername());
        context.put("name", account.getDisplayName());
        context.put("daysLeft", account.getOSSubscription().getDaysLeft());
        context.put("language", account.getLanguage());
        context.put("target", account.getUsername());
        // The login link pre-fills the username, URL-encoded for the query.
        context.put("loginUsernameURL", WebUrls.getLoginUrl(getController())
            + "?Username=" + VelocityTools.URLEncode(account.getUsername()));
        // Only whether inviteToken is blank matters; its value is not used, and a new registration
        // token's string goes into the mail instead.
        if (StringUtils.isNotBlank(inviteToken)) {
            // The register page looks the link's token up among the account's own tokens.
            Token registrationToken = Token.newRegistrationToken(account.createInfo());
            // generateSecret must run before store so that the stored row carries the secret hash.
            // The returned value is the whole token string, and this mail holds the only copy.
            String secret = registrationToken.generateSecret();
            DAOProvider.getInstance(getController()).getTokenDAO().store(registrationToken);
            context.put("inviteToken", secret);
            // The username is passed as the Email parameter; both values are URL-encoded for the
            // query.
            context.put("registerInviteURL",
                WebUrls.getRegisterUrl(getController(), (String) null) + "?Email="
                    + VelocityTools.URLEncode(account.getUsername()) + "&inviteToken="
                    + VelocityTools.URLEncode(secret));
        }
        // Passes the configured default language and the account to pick the translator.
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        context.put("t", translator);

        // Rendering reads the translator from the context, so "t" has to be in it first.
        String body = EmailTemplate.REGISTRATION.render(getController(), context, account);
        if (body == null) {
            logWarning("Unable to render welcome email to " + target);
            return;
        }
        // The subject reads the title back from the context, so it matches the title in the body.
        MimeMessage message = mailService.createMessage(target,
            translator.get("mail.subject.registration", context.get("title")), body);
        if (message == null || !mailService.send(message)) {
            logWarning("Unable to send welcome email to " + target);
        } else {
            logFine("Sent welcome email to " + target);
        }
    }
}
