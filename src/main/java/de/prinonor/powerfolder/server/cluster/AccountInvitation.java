/*
 * Carries one folder invitation from a sender account to a recipient given by name or email, using
 * two calls made in order. prepareRecipientAccount resolves the recipient: it refuses duplicate
 * invitations and finds an existing account, or registers one through the remote AccountService
 * when configuration, LDAP and username rules allow, and records a CRM lead. sendInvitation then
 * delivers the invitation. Federated recipients are forwarded to validated remote servers;
 * otherwise the folder permission is set directly or the invitation is stored. Member nodes are
 * then notified and an email is rendered from a Velocity template. The recipientAccount,
 * recipientServer, newAccount and federatedAccepted fields carry state from one step to the next.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.InvitationActivityListener;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.federation.LdapDirectory;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.crm.DocumentRecord;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.ldap.AuthType;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.InvitationUtil;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

public class AccountInvitation extends PFComponent {
    private Invitation invitation;
    private FolderInfo folder;
    private final String senderName;
    private final Account senderAccount;
    /**
     * Recipient as given in the invitation, trimmed and lowercased; used for DAO and LDAP lookups,
     * for registration and as the email fallback.
     */
    private final String recipientName;
    /**
     * Null until prepareRecipientAccount runs; sendInvitation and both email methods treat null as
     * a recipient known only by name.
     */
    private Account recipientAccount;
    /**
     * Passed to registerInvitee and exposed to the folder invitation template; cleared when LDAP
     * knows the user or when no account gets registered.
     */
    private boolean newAccount;
    /**
     * Starts as the sender's server. It is replaced by the directory lookup when federated sharing
     * is on, and sendInvitation uses it as a second federation target.
     */
    private ServerInfo recipientServer;
    /**
     * Set by sendFederatedInvite when a remote server reports acceptance; only ever turned on
     * after construction.
     */
    private boolean federatedAccepted;
    private LdapDirectory federationHelper;

    public AccountInvitation(Controller controller, Invitation invitation, Account senderAccount) {
        super(controller);
        senderName = senderAccount.getUsername();
        this.senderAccount = senderAccount;
        this.recipientServer = senderAccount.getServer();
        this.invitation = invitation;
        this.folder = invitation.folder;
        String recipient = invitation.getRecipient();
        if (recipient != null) {
            recipient = recipient.trim().toLowerCase();
        }
        if (StringUtils.isBlank(this.invitation.getSender())) {
            invitation.setSender(senderAccount.getUsername());
        }
        this.recipientName = recipient;
        newAccount = false;
        this.federatedAccepted = false;
        this.federationHelper = new LdapDirectory(getController());
    }

    /**
     * Must run before sendInvitation. Throws SecurityException when the folder already has an
     * invitation for this name. Otherwise it returns the existing account, a newly registered one,
     * or null when nothing is found and registration is not allowed.
     */
    public Account prepareRecipientAccount() {
        if (getDAOProvider().getInvitationDAO().isInvited(folder, recipientName)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Account " + recipientName + " already invited. Aborting invitation process.");
        }

        logFine("Preparing invitation of '" + recipientName + "' by '" + senderName + "' to '" + folder.getLocalizedName() + "' / " + folder.getId());
        // Assumed new until the LDAP or Shibboleth checks or the final else branch say otherwise.
        newAccount = true;

        recipientAccount = getDAOProvider().getAccountDAO().findByNameOrEmail(recipientName);

        // With both federation switches on, the directory lookup's result, possibly null, replaces
        // the sender's server set in the constructor.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            recipientServer = federationHelper.findServer(recipientName);
        }

        // An existing account ends preparation here. When its server differs from the resolved
        // one, both are kept and sendInvitation later targets each of them.
        if (recipientAccount != null) {
            if (recipientServer == null) {
                recipientServer = recipientAccount.getServer();
            } else if (!recipientServer.equals(recipientAccount.getServer())) {
                logInfo(folder + ": Invitation recipient " + recipientAccount + " found on multiple services: " +
                        recipientServer + " and " + recipientAccount.getServer() + ". Sending invite to both.");
            }
            return recipientAccount;
        }

        // Registration needs invitations enabled, plus either new-user invitations enabled or a
        // federated recipient server. E.g. invites on, new-user invites off and a federated
        // recipientServer gives true; the same with a non-federated server gives false.
        boolean inviteAllowed = ConfigurationEntry.SERVER_INVITE_ENABLED
                .getValueBoolean(getController()) && (ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(getController()) || recipientServer != null && recipientServer.isFederatedService());
        boolean federated = recipientAccount != null && recipientAccount.isFederatedAccount();
        String existingName = null;
        if (!federated) {
            // A user known to LDAP is registered, if at all, with newAccount false. Registration
            // is allowed when the directory gives no username, or further below when it gives one
            // that has no local account yet.
            if (LdapClient.isEnabled(getController())) {
                boolean ldapKnown = federationHelper.isLdapUser(recipientName.trim().toLowerCase());
                if (ldapKnown) {
                    newAccount = false;
                    existingName = federationHelper.getUsername(recipientName.trim().toLowerCase());
                    inviteAllowed = StringUtils.isBlank(existingName);
                } else if (inviteAllowed) {
                    inviteAllowed = AuthType.isEnabled(getController(), AuthType.AuthMethod.DATABASE)
                            & LoginUtil.isValidUsername(getController(), recipientName);
                }
                // With Shibboleth on, newAccount is recomputed from a fresh lookup by name or
                // email instead of staying true.
                if (!ldapKnown && AuthType.isEnabled(getController(), AuthType.AuthMethod.SHIBBOLETH)) {
                    newAccount = DAOProvider.getInstance(getController()).getAccountDAO().findByNameOrEmail(recipientName) == null;
                }
            } else {
                // Without LDAP, only the username rules restrict registration.
                inviteAllowed &= LoginUtil.isValidUsername(getController(), recipientName);
            }

            // An LDAP username with a matching local account makes that account the recipient and
            // keeps registration off; with no matching account, registration is switched on.
            if (StringUtils.isNotBlank(existingName)) {
                recipientAccount = getDAOProvider().getAccountDAO().findByUsername(existingName);
                if (recipientAccount == null) {
                    inviteAllowed = true;
                }
            }
        }

        // Register new account
        if (!federated && inviteAllowed) {
            // The invitee is registered under the lowercased recipient name with the resolved
            // server and the sender's OID, and the returned account replaces any earlier value.
            AccountService service = RemoteServiceRegistry.getService(getController(), AccountService.class);
            String senderOid = senderAccount != null ? senderAccount.getOID() : null;

            recipientAccount = service.registerInvitee(
                    recipientName.trim().toLowerCase(), null, true,
                    recipientServer, senderOid, newAccount);

            // Register lead in SugarCRM if SugarCRM is activated
            try {
                // Any exception in this block is caught and only logged, so a CRM failure does not
                // stop the invitation and the account is still returned.
                SugarCrmClient crm = SugarCrmClient.fromConfiguration(getController());
                // Without a configured CRM URL, no lead is created and the custom fields stay
                // untouched.
                if (crm.isUrlSet()) {
                    DocumentRecord lead = new DocumentRecord();
                    lead.setEmail(recipientName.trim().toLowerCase());
                    lead.setLastName(this.recipientName.trim().toLowerCase());
                    lead.deriveWebsiteAndCountry(true);
                    lead.setLeadSource("Invitation");
                    lead.setLeadSourceDescription("Invited/Referred by existing user");
                    lead.setReferredBy(senderName);
                    lead.setStatus("Dead");
                    lead.setLastLoginDate(recipientAccount.getLastLoginDate());
                    crm.storeLead(lead);

                    // The stored lead's id is written to custom3. Custom2 is copied from the
                    // sender only when the recipient has none, so an existing value is never
                    // overwritten.
                    recipientAccount.setCustom3(lead.getId());

                    if (senderAccount != null
                        && StringUtils.isNotBlank(senderAccount.getCustom2())
                        && StringUtils.isBlank(recipientAccount.getCustom2())) {
                        recipientAccount.setCustom2(senderAccount.getCustom2());
                    }
                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e + ") "
                        + recipientName);
            }
        } else {
            // No registration: the recipient is treated as not new, whether or not an account was
            // found.
            newAccount = false;
        }
        return recipientAccount;
    }

    /**
     * Returns false when a federated send fails or the wait before emailing is interrupted, and
     * true otherwise. The remote path applies only when the recipient is a federated account with
     * an email and the sender has an email too. A validated remote target sets remoteSent; if its
     * send fails the method returns false, otherwise the local notification and email at the end
     * are skipped.
     */
    public boolean sendInvitation() {
        boolean federatedInvite = (recipientAccount != null && recipientAccount.isFederatedAccount()
            && StringUtils.isNotBlank(recipientAccount.getEmail()));
        boolean senderHasEmail = (senderAccount != null && StringUtils.isNotBlank(senderAccount.getEmail()));
        boolean remoteSent = false;
        if (federatedInvite && senderHasEmail) {
            boolean proceed = true;
            // The first target is the account's own server, tried only if it is validated; a
            // non-200 reply there makes the call fail.
            remoteSent = recipientAccount.getServer().isValidated();
            if (remoteSent && sendFederatedInvite(recipientAccount.getServer())) {
                proceed = false;
            }
            // The second target is the resolved recipientServer, used only when it is another
            // validated federated service. E.g. with the account on server A and the lookup
            // finding a validated federated server B, both A (if validated) and B receive the
            // invite.
            boolean recipientServerValidated = !recipientAccount.getServer().equals(recipientServer)
                    && recipientServer != null && recipientServer.isFederatedService() && recipientServer.isValidated();
            remoteSent |= recipientServerValidated;
            if (recipientServerValidated && sendFederatedInvite(recipientServer)) {
                proceed = false;
            }

            // proceed is false only if a remote send failed, and then every remaining step is
            // skipped.
            if (!proceed) {
                return false;
            }
        }

        // If the remote side accepted, or the invite needs agreement (owner permission or the
        // agree setting), the invitation is stored and recorded as activity; otherwise access is
        // granted at once.
        boolean invitationAccepted = recipientAccount != null && recipientAccount.isFederatedAccount()
            && federatedAccepted;
        // A missing permission is handled below (READ is granted), so it is checked here first.
        boolean agreeInvite = invitation.getPermission() != null
                && invitation.getPermission().getMode() == AccessMode.OWNER
                || ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController());
        if (!invitationAccepted && !agreeInvite) {
            // A recipient without an account gets no permission here; only the email below can
            // reach them.
            if (recipientAccount != null) {
                FolderPermission permission;
                if (invitation.getPermission() != null) {
                    permission = invitation.getPermission();
                } else {
                    permission = FolderPermission.read(folder);
                }
                // Limited users are capped by the configured access mode name, which
                // AccessMode.valueOf must recognize or it throws. If that limit neither implies
                // nor equals the requested permission, the limit replaces it; a requested
                // permission that it implies or equals is kept.
                if (recipientAccount.isLimitedUser() && permission != null) {
                    String value = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                            .getValue(getController());
                    FolderPermission limitedPermission = FolderPermission.get(invitation.folder,
                            AccessMode.valueOf(value));
                    if (limitedPermission != null) {
                        if (!limitedPermission.implies(permission) && !limitedPermission.equals(permission)) {
                            permission = limitedPermission;
                        }
                    }
                }
                // Without a SecurityService the permission is not set, and the method still goes
                // on to notify and email.
                SecurityService service = RemoteServiceRegistry.getService(getController(), SecurityService.class);
                if (service != null) {
                    service.setFolderPermission(recipientAccount.createInfo(), folder, permission);
                }
            }
        } else {
            // Instead of a direct permission, the invitation is persisted and reported as received
            // to the activity manager, credited to the sender.
            getDAOProvider().getInvitationDAO().store(invitation);
            InvitationActivityListener listener = new InvitationActivityListener(ServerContext.getInstance(
                    getController()).getActivityManager());
            listener.invitationReceived(senderAccount, invitation);
        }

        // Invites sent to a remote server skip node notification and email, because the remote
        // side has handled them.
        if (!remoteSent) {
            // Members are notified before the email, so an interrupted wait below still leaves
            // nodes informed.
            notifyMembers(invitation, recipientAccount);

            MailService mailService = MailService.getInstance(getController());
            String email = recipientAccount != null ? mailService.getEmailAddress(recipientAccount) : null;
            if (email == null && MailService.isValidEmail(recipientName)) {
                email = recipientName;
            }
            if (MailService.isValidEmail(email)) {
                try {
                    // Waits 2.5 seconds before building the mail; an interrupt returns false
                    // although permission, storage and notifications are already done.
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // Stop sending email.
                    return false;
                }
                // Owner invitations use the change-ownership template and all others the folder
                // invitation template; both go to the same resolved address.
                if (invitation.getPermission() != null
                    && invitation.getPermission().getMode() == AccessMode.OWNER) {
                    sendInviteEmail(email);
                } else {
                    sendFolderInviteEmail(email);
                }
            }
        }

        logInfo(senderName + " invited " + recipientName + " to " + folder);
        return true;
    }

    /**
     * Processes the invitation on the given federated server.
     *
     * @param info The server on which to perform the operation.
     * @return true if the remote side failed to process the invitation
     */
    private boolean sendFederatedInvite(ServerInfo info) {
        FederationInvitationService federation = new FederationInvitationService(getController());
        // Any status other than 200 counts as failure. Only on success is the remote acceptance
        // merged into federatedAccepted, so one accepting server is enough.
        int statusCode = federation.sendInvitation(info, invitation, recipientAccount, senderAccount);
        if (statusCode != 200) {
            logWarning("Failed to process federated invite on remote side at " + info + " for account " + recipientAccount + ". Reason: " + statusCode);
            return true;
        } else {
            federatedAccepted |= federation.isAccepted(info);
            return false;
        }
    }

    /**
     * Sends the owner invitation e-mail to the given address.
     */
    private void sendInviteEmail(String email) {
        MailService mailService = MailService.getInstance(getController());

        // Create velocity context.
        VelocityContext velocityContext = new VelocityContext();

        // Sender account details go into the context first; a later put with the same key
        // overrides them.
        new AccountContextFiller(getController()).fill(velocityContext, senderAccount);

        // Who?
        velocityContext.put("targetName", recipientName);
        velocityContext.put("senderName", senderName);

        // What folder?
        String folderName = SubFolderNavigation.emailDisplayName(getController(), folder);
        velocityContext.put("folderName", folderName);

        // Retrieve the web login url.
        String loginURL = WebUrls.getLoginUrl(getController());
        // The login link carries the recipient's username when an account exists; otherwise the
        // plain login URL is sent.
        if (recipientAccount != null) {
            loginURL = LoginUtil.decorateURL(loginURL, recipientAccount.getUsername(), (String) null);
        }
        velocityContext.put("loginURL", loginURL);

        // Translator in the recipient's language, else the sender's.
        String defaultLanguage = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());
        // The recipient's language wins only if their account has one set; otherwise the sender
        // account decides, and the configured default is passed in both cases.
        Translator translator;
        if (recipientAccount != null && recipientAccount.getLanguage() != null) {
            translator = Translator.findOrCreate(null, defaultLanguage, recipientAccount);
        } else {
            translator = Translator.findOrCreate(null, defaultLanguage, senderAccount);
        }

        velocityContext.put("t", translator);
        String content = EmailTemplate.CHANGE_OWNERSHIP.render(getController(),
                velocityContext, recipientAccount);

        // translate the subject
        String subject = translator.get("mail.subject.folder_invitation",
                folderName);

        // Create mail
        MimeMessage msg = mailService.createMessage(email, subject, content);

        // Set other headers
        try {
            // Header failures are only logged; the message is still handed to send below, possibly
            // without the reply-to and Return-Path.
            InternetAddress from = mailService.getFromAddress();
            if (msg != null) {
                msg.setFrom(from);

                // Replies and bounces go to the sender's address when one exists, while From stays
                // the service address.
                String emailAddress = mailService.getEmailAddress(senderAccount);
                if (emailAddress != null) {
                    msg.setReplyTo(new Address[] { new InternetAddress(
                        emailAddress) });
                    msg.setHeader("Return-Path", "<" + emailAddress + ">");
                }

                msg.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + email + ". " + e, e);
        }

        // send's result only chooses the log level; the method itself reports nothing to its
        // caller.
        if (mailService.send(msg)) {
            logFine("Invitation to " + folder.getLocalizedName()
                    + " sent to " + email);
        } else {
            logWarning("Failed to send email to " + email);
        }
    }

    /**
     * Public entry for the non-owner email. Account-specific links and names need
     * prepareRecipientAccount to have run; otherwise the normalized recipient name is used.
     */
    public void sendFolderInviteEmail(String email) {
        MailService mailService = MailService.getInstance(getController());

        FolderInfo foInfo = invitation.folder;

        // True when the folder is currently present in this controller's repository; the template
        // receives it as folderOnline.
        boolean folderOnline = foInfo.getFolder(getController()) != null;

        // Create velocity context.
        VelocityContext velocityContext = new VelocityContext();

        new AccountContextFiller(getController()).fill(velocityContext,
                senderAccount);

        String loginURL = WebUrls.getLoginUrl(getController());
        String foldersTableURL = WebUrls.buildUrl(getController(), "/files");
        // The folder link appends the Base64-encoded folder ID to the /files URL.
        String folderURL = WebUrls.buildUrl(getController(), "/files")
                + '/' + VelocityTools.base64Encode(foInfo.getId());

        // All three links carry the recipient's username only when an account exists.
        if (recipientAccount != null) {
            loginURL = LoginUtil.decorateURL(loginURL, recipientAccount.getUsername(), (String) null);
            foldersTableURL = LoginUtil.decorateURL(foldersTableURL, recipientAccount.getUsername(), (String) null);
            folderURL = LoginUtil.decorateURL(folderURL, recipientAccount.getUsername(), (String) null);
        }

        velocityContext.put("language", recipientAccount != null ? recipientAccount.getLanguage() : null);

        velocityContext.put("loginURL", loginURL);
        velocityContext.put("folderstableURL", foldersTableURL);
        velocityContext.put("folderURL", folderURL);
        velocityContext.put("isToAgreeOnMembership", ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(getController()));
        velocityContext.put("isOwnerInvitation", invitation.getPermission() != null
            && invitation.getPermission().getMode() == AccessMode.OWNER);

        // Who?
        velocityContext.put("sender", senderName);
        // Here senderName becomes the account's display name, while the sender key keeps the
        // username.
        if (senderAccount != null) {
            velocityContext.put("senderAccount", senderAccount);
            velocityContext.put("senderUsername", senderAccount.getUsername());
            velocityContext.put("senderName", senderAccount.getDisplayName());
        } else {
            velocityContext.put("senderName", senderName);
        }
        // The target and recipient key groups carry the same values; display names come from the
        // account when present, otherwise the normalized recipient name is used.
        velocityContext.put("target", recipientName);
        velocityContext.put("targetAccount", recipientAccount);

        if (recipientAccount != null) {
            velocityContext.put("targetName", recipientAccount.getDisplayName());
        } else {
            velocityContext.put("targetName", recipientName);
        }
        velocityContext.put("hasTargetAccount", recipientAccount != null);
        velocityContext.put("recipient", recipientName);
        velocityContext.put("recipientAccount", recipientAccount);
        if (recipientAccount != null) {
            velocityContext.put("recipientName", recipientAccount.getDisplayName());
            velocityContext.put("recipientUsername", recipientAccount.getUsername());
        } else {
            velocityContext.put("recipientName", recipientName);
        }
        velocityContext.put("hasRecipientAccount", recipientAccount != null);
        // The value decided in prepareRecipientAccount.
        velocityContext.put("newAccount", newAccount);

        // What folder?
        String folderName = SubFolderNavigation.emailDisplayName(getController(), foInfo);
        velocityContext.put("folder", folderName);
        velocityContext.put("folderName", folderName);
        velocityContext.put("folderOnline", folderOnline);

        // Translator in the recipient's language, else the sender's.
        String defaultLanguage = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());
        Translator translator;
        if (recipientAccount != null && recipientAccount.getLanguage() != null) {
            translator = Translator.findOrCreate(null, defaultLanguage, recipientAccount);
        } else {
            translator = Translator.findOrCreate(null, defaultLanguage, senderAccount);
        }

        velocityContext.put("t", translator);

        // A custom message is added only when present and not the default text.
        if ((invitation.getInvitationText() != null)
            && !InvitationUtil.isDefaultMessage(invitation.getInvitationText())) {
            velocityContext.put("message",
                    VelocityTools.emailComment(invitation.getInvitationText()));
        }

        String content = EmailTemplate.FOLDER_INVITATION.render(getController(),
                velocityContext, recipientAccount);

        // translate the subject
        String subject = translator.get("mail.subject.folder_invitation",
                folderName);

        // Create mail
        MimeMessage msg = mailService.createMessage(email, subject, content);

        // Set other headers
        try {
            InternetAddress from = mailService.getFromAddress();
            if (msg != null) {
                msg.setFrom(from);

                String emailAddress = mailService.getEmailAddress(senderAccount);
                // The sender address must also be valid here; the reply-to then shows the sender's
                // display name when one is set.
                if (emailAddress != null && MailService.isValidEmail(emailAddress)) {
                    InternetAddress emailInternetAddress = new InternetAddress(emailAddress);
                    if (StringUtils.isNotBlank(senderAccount.getDisplayName())) {
                        emailInternetAddress.setPersonal(senderAccount.getDisplayName());
                    }
                    msg.setReplyTo(new Address[] {emailInternetAddress});
                    msg.setHeader("Return-Path", "<" + emailAddress + ">");

                    // With MAIL_FROM_USE_SENDER_EMAIL on, From becomes the sender's address,
                    // replacing the service address set above.
                    if (ConfigurationServerEntry.MAIL_FROM_USE_SENDER_EMAIL.getValueBoolean(getController())) {
                        msg.setFrom(emailInternetAddress);
                    }
                }

                msg.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + email + ". " + e, e);
        }

        if (mailService.send(msg)) {
            logFine("Invitation to " + foInfo.getLocalizedName()
                    + " sent to " + email);
        } else {
            logWarning("Failed to send email to " + email);
        }
    }

    /**
     * Completely connected nodes of the recipient account get the invitation asynchronously now,
     * and all other nodes get it through a SendMessageTask scheduled with the node's ID. Account
     * state is then propagated; a null account skips both.
     */
    private void notifyMembers(Invitation invitation, Account recipientAccount) {

        // Notify all members via node message.
        ServerSecurityManager securityManager = ServerSecurityManager.ofController(getController());
        if (securityManager != null &&  recipientAccount != null) {
            for (Member member : securityManager.getMembersOfAccount(recipientAccount)) {
                if (member.isCompletelyConnected()) {
                    member.sendMessagesAsynchron(invitation);
                } else {
                    getController().getTaskManager().scheduleTask(new SendMessageTask(
                            invitation, member.getId()));
                }
            }
        }

        // Send state changes (a recipient not known as account has none)
        if (recipientAccount != null) {
            new AccountStateNotifier(getController()).accountStateChanged(recipientAccount);
        }
    }

    private DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }
}
