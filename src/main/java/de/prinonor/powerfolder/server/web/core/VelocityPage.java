/*
 * Base class for servlets that render a page from a Velocity template. GET and POST both go
 * through doRequest0. It sets a UTF-8 content type and builds a new VelocityContext for the
 * request, keeping it in a per-thread holder. It then fills the context with configuration flags,
 * account and permission flags, the translator, the CSRF token, license data and skin data. Next
 * the subclass's doRequest runs and adds page-specific values through getContext() and the
 * putPermissions, putLinks and populateFileTypeExtensionsFromConfig helpers. Finally the template
 * at templateRoot plus getTemplateFilename() is merged into the response writer, unless the
 * response is already committed or no template is named.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.pro.util.MimeTypes;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.billing.CustomerDao;
import de.prinonor.powerfolder.server.stripe.StripeConfig;
import de.prinonor.powerfolder.server.stripe.util.StripeUtils;
import de.prinonor.powerfolder.server.web.security.ContentSecurityPolicyFilter;
import de.prinonor.powerfolder.server.web.security.HtmlEscapeHandler;
import de.prinonor.powerfolder.server.web.settings.AuthMessagesSaver;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.eclipse.jetty.io.EofException;

/**
 * <p>
 * Java Velocity infrastructure for web pages
 * <p>
 */
public abstract class VelocityPage extends BaseWebServlet {
    /** location of the standard template directory */

    protected static final String DEFAULT_WEB_RESOURCES_TEMPLATES = "web-resources/templates/";

    /**
     * Context key for the request's first path segment. It is protected so that subclasses can
     * read the same value.
     */
    protected static final String CTX_FIRST_URI_PART = "firstURIPart";

    /**
     * Prefix that is joined directly onto the template filename, with no separator added. It must
     * therefore end with "/"; with the default, "page.vm" resolves to
     * "web-resources/templates/page.vm".
     */
    private final String templateRoot;

    /**
     * One servlet instance serves concurrent requests, so the context of the request in progress
     * is held per thread. doRequest0 sets it before filling in values and clears it right after
     * doRequest returns.
     */
    private final ThreadLocal<VelocityContext> contextHolder = new ThreadLocal<VelocityContext>();

    public VelocityPage(Controller controller, String templateRoot) {
        super(controller);
        this.templateRoot = templateRoot;
    }

    public VelocityPage(Controller controller) {
        this(controller, DEFAULT_WEB_RESOURCES_TEMPLATES);
    }

    /**
     * Gets the name of the template to use.
     * 
     * @return the template name
     */
    public abstract String getTemplateFilename();

    /**
     * This is a template method to insert an application into the code sequence.
     */
    public abstract void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    /**
     * Returns null outside the window in which doRequest0 has set the holder, so the helpers below
     * work only when called from within doRequest.
     */
    protected VelocityContext getContext() {
        return contextHolder.get();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET and POST are handled identically.
        doRequest0(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doRequest0(request, response);
    }

    /**
     * Method to process a request. Calls the template methods.
     * 
     * @param request
     *            the request.
     * @param response
     *            the response.
     */
    protected void doRequest0(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
            // Decide result type.
            final String contentType = getTemplateFilename() != null
                ? MimeTypes.getContentType(
                getTemplateFilename())
                : null;
            // The content type comes from the template filename's extension through MimeTypes.
            // "text/html" is used when no template is named or the lookup yields null.
            if (contentType != null) {
                response.setContentType(contentType);
            } else {
                response.setContentType("text/html");
            }
            response.setCharacterEncoding("UTF-8");

            // The account is null for requests without a login. Every account-dependent value
            // below checks for null first, and some keys are then simply left out of the context.
            Account account = getAccount();

        // The skin name is used now for the title and the currentSkin key, and is applied to the
        // context again before doRequest runs.
        String skinName = skinManager.resolveSkin(request, getAccount());
        VelocityContext context = new VelocityContext();
        contextHolder.set(context);
        context.put("assets", WebServer.getAssetsPath());
        context.put("vt", VelocityTools.getInstance());
        context.put("skinTitle", skinManager.getSkinTitle(skinName));
        context.put("currentSkin", skinName);
        context.put("internalDistribution", Feature.INTERNAL_USE.isEnabled());
        context.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController()));
        context.put("showPowerFolderLinks", ConfigurationServerEntry.SERVER_SHOW_POWERFOLDER_LINKS.getValueBoolean(getController()));
        if (!LicenseLimits.getInstance(getController()).isLicensed()) {
        }
        context.put("account", account);
        // accountDetails and isProUser exist only for logged-in requests, so templates must handle
        // them being absent.
        if (account != null) {
            context.put("accountDetails", collectAccountDetails(account));
            context.put("isProUser", account.isProUser());
        }

            context.put("request", request);
            context.put("response", response);
            context.put("requestURL", getURL(request.getRequestURI()));
            context.put("requestURI", request.getRequestURI());
            context.put("logInfo", request.getParameter("logInfo"));
            context.put("logError", request.getParameter("logError"));

        context.put("showFolderAdmin", ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController()));
        context.put("shareSubfolder", ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController()));
        context.put("inheritanceInterruption", ConfigurationEntry.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED.getValueBoolean(getController()));
        context.put("FolderDeletePermission", ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController()));
        context.put("FolderChangeArchivePermission", ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getValue(getController()));

            // CSRF token
            if (request.getSession(false) != null) {
                // getSession(false) never creates a session. The CSRF token and the login-as flag
                // are only put when a session already exists, and they are read from attributes
                // stored under the auth filter's names.
                context.put("CSRFToken", request.getSession(false)
                    .getAttribute(
                        "AuthFilter.CSRFToken"));
                // true when the session carries the admin login-as marker, whatever its value.
                context.put("loginAsMasked",
                    request.getSession(false).getAttribute("AuthFilter.loginAsAdmin") != null);
            }
        ContentSecurityPolicyFilter.putCspNonce(context, request);
        // Report-only mode is signalled only when CSP is enabled and report-only is also set.
        context.put("web_csp_report_only",
            ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController()) && ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()));

            // The username input type and its email validation are switched together, so the form
            // field and the client-side check stay consistent.
            if (LoginUtil.isUsernameEmailOnly(getController())) {
                context.put("usernameFieldType", "email");
                context.put("validateUsernameEmail", true);
            } else {
                context.put("usernameFieldType", "text");
                context.put("validateUsernameEmail", false);
            }

            // The invite field follows the same pairing of input type and validation flag, driven
            // by a separate setting.
            if (ConfigurationEntry.SERVER_INVITE_VALIDATE_EMAIL_ENABLED.getValueBoolean(getController())) {
                context.put("validateInviteEmail", true);
                context.put("inviteFieldType", "email");
            } else {
                context.put("validateInviteEmail", false);
                context.put("inviteFieldType", "text");
            }

            // Get translator
            Translator t = Translator.findOrCreate(request,
                ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
            // The translator is chosen from the request, with the configured default language and
            // the account as further inputs. It is also used to build the username label below.
            context.put("t", t);
            context.put("language", Translator.getLanguage(request));
            context.put("usernameText", getUsernameLabel(t));

            AuthMessagesSaver authMessagesSaver = new AuthMessagesSaver(getController());
            // The stored login popup message is put only when one exists. Templates see no
            // messageLoginPopup key otherwise.
            String loginPopuoMessage = authMessagesSaver.getMessage(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey());
            if (loginPopuoMessage != null) {
                context.put("messageLoginPopup", loginPopuoMessage);
            }

            // WebDAV is a optional.
        putConfigFlag("webDAVEnabled", ConfigurationEntry.WEB_DAV_ENABLED);
        context.put("galleryEnabled", InlineViewProvider.GALLERY.isUsed(getController()));
        context.put("musicplayerEnabled", InlineViewProvider.PLAYER.isUsed(getController()));
        context.put("inlineEditEnabled", InlineViewProvider.ONLYOFFICE.isUsed(getController()));
        // true when at least one of the two document-editor integrations is enabled and not set to
        // read-only.
        context.put("docEditorEnabled", (WOPIUtils.isEnabled(getController()) && !WOPIUtils.isReadOnly(getController())) || (OnlyOfficeUtils.isEnabled(getController()) && !OnlyOfficeUtils.isReadOnly(getController())));
        context.put("downloadAppEnabled", ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController()));
        context.put("clientInstallPromptEnabled", ConfigurationServerEntry.WEB_CLIENT_INSTALL_PROMPT.getValueBoolean(getController()));
        context.put("isMobile", RequestUtil.isMobileBrowser(request));
        // hasDesktopClient is computed only for logged-in users while the install prompt is on. It
        // is true when the account has at least one device.
        if (account != null && ConfigurationServerEntry.WEB_CLIENT_INSTALL_PROMPT.getValueBoolean(getController())) {
            context.put("hasDesktopClient", !account.getDevices().isEmpty());
        }

        putConfigFlag("activityEnabled", ConfigurationServerEntry.WEB_ACTIVITY_ENABLED);
        putConfigFlag("additionalEmailsEnabled", ConfigurationServerEntry.WEB_EMAILS_ADDITIONAL_ENABLED);
        putConfigFlag("telephoneEnabled", ConfigurationServerEntry.WEB_TELEPHONE_ENABLED);
        putConfigFlag("membersEnabled", ConfigurationEntry.MEMBERS_ENABLED);
        putConfigFlag("settingsEnabled", ConfigurationEntry.SETTINGS_ENABLED);

            // Quota applies only when the account's subscription has a storage size greater than
            // zero; a size of 0 means no quota.
            context.put("hasQuota", (account != null) && (account
                .getOSSubscription().getStorageSize() > 0));

            if (ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.hasNonBlankValue(getController())) {
                context.put("web_privacy_policy_url", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));
            }

            getContext().put("supportedLanguages",
                Translator.getLanguagesList());

            getContext().put("supportedStripeCountries", StripeConfig.SUPPORTED_STRIPE_COUNTRIES);

        getContext().put("mfaEnabled", ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController()));
            getContext().put("serverAllowsFileLinkUploads",
                ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
            getContext().put("documentPublicEditingEnabled",
                ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));
        putConfigFlag("fileLinksEnabled", ConfigurationServerEntry.FILE_LINK_ENABLED);
            getContext().put("fileLinkDefaultValidity",
                ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT.getValueInt(getController()));
            getContext().put("fileLinkMaximumValidity",
                ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.getValueInt(getController()));

            getContext().put("wingmanEnabled", ConfigurationServerEntry.WINGMAN_ENABLED.getValueBoolean(getController()));

            // orgName is put only when the account has a non-blank organization OID and the DAO
            // finds that organization. An unknown OID leaves the key unset.
            if (getAccount() != null && StringUtils.isNotBlank(getAccount().getOrganizationOID())) {
                Organization organization = getDAOProvider()
                    .getOrganizationDAO()
                    .findByID(
                    getAccount().getOrganizationOID());
                if (organization != null) {
                    context.put("orgName", organization.getName());
                }
            }

            context.put("organizationBrandingEnabled", ConfigurationServerEntry.WEB_ORGANIZATION_BRANDING_ENABLED.getValueBoolean(getController()));
            getContext().put("socialNetworksEnabled", ConfigurationServerEntry.SOCIAL_NETWORKS_ENABLED.getValueBoolean(getController()));

        putConfigFlag("inviteEnabled", ConfigurationEntry.SERVER_INVITE_ENABLED);
        putConfigFlag("changeOwnerEnabled", ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);

            // Drops one trailing slash, so templates can append paths that start with "/" without
            // doubling it. For example, a value "…/" becomes "…". A null URL is stored as null.
            String url = getURL("/");
            if (url != null && url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            context.put("baseURL", url);

        context.put(CTX_FIRST_URI_PART, RequestUtil.getFirstPathSegment(request));
            context.put("documentPublicEditingEnabled",
                ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));

        // These flags are false for requests without a login, because putPermissionFlag checks for
        // a null account.
        putPermissionFlag("pAdmin", AdminPermission.INSTANCE);
        putPermissionFlag("pOrgCreate", OrganizationCreatePermission.INSTANCE);

        // The role booleans below are computed once and combined into several visibility flags.
        boolean isAdmin = account != null && account.hasPermission(AdminPermission.INSTANCE);
            boolean isOrgAdmin = account != null && account.isAdminOfAnyOrganization();
            boolean isOrgMember = account != null && StringUtils
                .isNotBlank(account.getOrganizationOID());
        boolean isOrgCreate = account != null && account.hasPermission(OrganizationCreatePermission.INSTANCE);
            boolean isOrgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                .getValueBoolean(getController());

            getContext().put("pOrgAdmin", isOrgAdmin);
            getContext().put("isOrgMember", isOrgMember);
            getContext().put("isRestricted", isOrgAdminRestricted);
            // A restricted org admin is an organization admin under the restriction setting who is
            // neither a global admin nor holds the organization-create permission.
            getContext().put("pRestrictedOrgAdmin",
                isOrgAdmin && isOrgAdminRestricted && !isAdmin && !isOrgCreate);
        // A reseller holds the organization-create permission under the restriction setting
        // without being a global admin. For example, isOrgCreate=true, restricted=true and
        // isAdmin=false gives true. A global admin is never a reseller.
        boolean reseller = isOrgCreate && isOrgAdminRestricted && !isAdmin;
        getContext().put("pReseller", reseller);

        // The reseller price link is offered only to resellers, and only when the setting is
        // non-blank.
        if (reseller && StringUtils.isNotBlank(ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()))) {
            getContext().put("web_reseller_prices_url",   ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()));
        }

        if (reseller) {
            // Resellers may also get a separate popup message, read the same way as the general
            // one.
            authMessagesSaver = new AuthMessagesSaver(getController());
            loginPopuoMessage = authMessagesSaver.getMessage(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey());
            if (loginPopuoMessage != null) {
                context.put("messageLoginResellerPopup", loginPopuoMessage);
            }
        }

        context.put("wopiEnabled", WOPIUtils.isEnabled(getController()));

            boolean administersOrganizations = false;

            // administersOrganizations is true when an organization filter on this account as
            // admin returns at least one result. It is only put for logged-in users.
            if (account != null) {
                OrganizationFilterModel filter = new OrganizationFilterModel();
                filter.setAdminAccountOID(account.getOID());
                administersOrganizations = !getDAOProvider().getOrganizationDAO().findByFilter(
                    filter).isEmpty();
                getContext().put("administersOrganizations", administersOrganizations);

                // Populate groups.
                getContext().put("groups", account.getGroups()
                    .stream()
                    .map(group -> group.getOID())
                    .collect(Collectors.toList()));
            } else {
                // Anonymous requests get an empty groups list, so templates can iterate it without
                // a null check. Logged-in users get their group OIDs.
                getContext().put("groups", Collections.emptyList());
            }

            boolean dashboardOrgAdminEnabled = ConfigurationServerEntry.WEB_DASHBOARD_ORG_ADMIN_ENABLED
                .getValueBoolean(getController());
            // A global admin always sees the dashboard. An org admin sees it only when they
            // actually administer an organization and the org-admin dashboard setting is on. An
            // organization creator sees it unless they are a reseller who administers no
            // organization.
            getContext().put("dashboardVisible", isAdmin || (isOrgAdmin && administersOrganizations && dashboardOrgAdminEnabled) || (isOrgCreate && (!reseller || administersOrganizations)));

            boolean accountsOrgAdminEnabled = ConfigurationServerEntry.WEB_ACCOUNTS_ORG_ADMIN_ENABLED
                    .getValueBoolean(getController());
            // The accounts view is for global admins, or for org admins when the matching setting
            // allows it.
            getContext().put("accountsVisible", isAdmin || (isOrgAdmin && accountsOrgAdminEnabled));

            getContext().put("isEncrypted", ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController()));
            getContext().put("isEncryptedDefault", ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getValueBoolean(getController()));

            getContext().put("federationEnabled",
                ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()));
            getContext().put("cmisEnabled",
                StringUtils.isNotBlank(ConfigurationServerEntry.CMIS_URL.getValue(getController())));

            // With no license key, both the community-edition and valid-license flags are false.
            LicenseKey key = LicenseLimits.getInstance(getController()).getLicenseKey();
            boolean validLicense = key != null && key.isValid();
            boolean communityEdition = key != null && key.isCommunityEdition();
            getContext().put("isCommunityEdition", communityEdition);
            getContext().put("hasValidLicense", validLicense);
            // Organizations are always hidden in the community edition, whatever the configuration
            // says.
            getContext().put("organizationsEnabled",
                !communityEdition && ConfigurationServerEntry.WEB_ORGANIZATIONS_ENABLED.getValueBoolean(getController()));
            getContext().put("folderOwnerVisible",
                ConfigurationServerEntry.WEB_FOLDER_OWNER_VISIBLE.getValueBoolean(getController()));
            getContext().put("tagsEnabled", ConfigurationServerEntry.TAGS_ENABLED.getValueBoolean(getController()));
        getContext().put("searchIndexEnabled", ConfigurationEntry.SEARCH_INDEX_ENABLED.getValueBoolean(getController()));

            // Only the community edition shows the user limit against the current count. key is
            // non-null here because communityEdition requires it. The count costs one DAO query
            // per request.
            if (communityEdition) {
                getContext().put("licenseUserLimit", key.getMaxAccounts());
            int userCount = getDAOProvider().getAccountDAO().countAll();
                getContext().put("licenseUserCount", userCount);
            }

            // The resolved skin is applied after all the flags above are set and before the
            // subclass handles the request.
            skinManager.applySkin(context, skinName);

            skinManager.applySkin(context, skinName);

            // Let the subclass handle the request.
            doRequest(request, response);

            // The per-thread holder is cleared here. From this point values go in through the
            // local context variable, because getContext() now returns null.
            contextHolder.set(null);
        boolean stripeEnabled = StripeUtils.isEnabled(getController());
            context.put("stripeEnabled",    stripeEnabled);
            // The payment-customer lookup runs only when payments are enabled, thanks to the
            // short-circuit &&. It is false for anonymous requests.
            context.put("stripCustomerExists",stripeEnabled && hasStripeCustomer());

            if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(getController())) {
                context.put("googleAdsConversionTrackingID",
                        ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.getValue(getController()));
            }

            AmplitudeTracker.getInstance().populateContext(context, getAccount());

            // When the subclass has already committed the response, for example by a redirect or
            // an error, or no template is named, nothing is rendered.
            if (response.isCommitted() || getTemplateFilename() == null) {
                return;
            }

            // Output result.
            Writer w = response.getWriter();
            // The HTML escape handler is installed on the context only now, after every value,
            // including those from doRequest, has been added.
            HtmlEscapeHandler.install(getController(), context);
            try {
                // The template path is templateRoot followed by the filename, and the output is
                // written as UTF-8 into the response writer.
                Velocity.mergeTemplate(templateRoot + getTemplateFilename(),
                    "UTF-8", context, w);
            } catch (Exception e) {
                // A client that disconnects surfaces as an EofException cause. It is ignored
                // without logging, and finally still closes the writer.
                if (e.getCause() instanceof EofException) {
                    // Do nothing. This should be normal, if user closes browser.
                    return;
                }
                // A missing template is logged as severe with its stack trace, while other render
                // failures log a warning and put the details at fine level. No exception is
                // rethrown, so the client gets whatever was written so far.
                if (e instanceof ResourceNotFoundException || e
                    .getCause() instanceof ResourceNotFoundException) {
                    logSevere("Problem completing web request from " + request
                        .getRemoteAddr() + ": " + e, e);
                } else {
                    logWarning("Problem completing web request from "
                        + request.getRemoteAddr() + ": " + e);
                    logFine(e);
                }
            } finally {
                try {
                    // A failure to close the writer is logged at fine level only, and the request
                    // still completes normally.
                    w.close();
                } catch (Exception e) {
                    logFine("Unable to close request: " + e);
                    logFiner(e);
                }
            }
    }


    /**
     * Returns false for anonymous requests or when no customer DAO is available. Otherwise the DAO
     * decides whether a customer record exists for the account.
     */
    private boolean hasStripeCustomer() {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        CustomerDao customerDao = getDAOProvider().getCustomerDao();
        if (customerDao == null) {
            return false;
        }
        return customerDao.hasCustomer(account);
    }

    /**
     * Sets this permission exists for this user.
     * 
     * @param key
     * @param permission
     */
    private void putPermissionFlag(String key, Permission permission) {
        // The flag is false when no one is logged in, so templates can test it without a null
        // check.
        Account account = getAccount();
        getContext().put(key, account != null && account
            .hasPermission(permission));
    }

    /**
     * Email-only login gives the translated "email" label, and "any" gives "username/email". The
     * boolean setting gives "username". Otherwise the raw value of SERVER_USERNAME_IS_EMAIL is
     * returned untranslated.
     */
    private String getUsernameLabel(Translator t) {
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            return t.get("general.email");
        } else if (LoginUtil.isUsernameAny(getController())) {
            return t.get("general.username") + "/" + t.get("general.email");
        } else if (LoginUtil.isBoolConfValue(getController())) {
            return t.get("general.username");
        } else {
            return ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                .getValue(getController());
        }
    }
    /**
     * There are two overloads because the setting can come from either configuration type. Both
     * put the setting's boolean value under the key.
     */
    private void putConfigFlag(String key, ConfigurationServerEntry config) {
        getContext().put(key, config.getValueBoolean(getController()));
    }
    private void putConfigFlag(String key, ConfigurationEntry config) {
        getContext().put(key, config.getValueBoolean(getController()));
    }

    protected void putPermissions(Folder folder) {
        putPermissions(folder.getInfo());
    }

    /**
     * Requires a logged-in account, because getAccount() is dereferenced without a null check. It
     * must also run within doRequest so that getContext() is set.
     */
    protected void putPermissions(FolderInfo folderInfo) {
        final VelocityContext context = getContext();
        context.put("pFolderRead", getAccount().hasReadPermissions(
            folderInfo));
        context.put("pFolderReadWrite", getAccount()
            .hasWritePermissions(folderInfo));
        context.put("pFolderAdmin", getAccount().hasAdminPermission(
            folderInfo));
        context.put("pFolderOwner", getAccount().hasOwnerPermission(
            folderInfo));
        // Changing the transfer mode is a global permission and does not depend on the folder, so
        // it is checked through the security manager.
        context.put("pChangeTransferMode", getController()
            .getSecurityManager().hasPermission(getAccount(),
                ChangeTransferModePermission.INSTANCE));

        // pFolderArchive is granted by read-write permission on this folder.
        context.put("pFolderArchive", getAccount().hasPermission(
            FolderPermission.get(folderInfo, AccessMode.READ_WRITE)));
    }

    /**
     * Puts the folder object and its ID, then adds the folder URL through the FolderInfo overload.
     */
    protected void putLinks(Folder folder) {
        getContext().put("folder", folder);
        getContext().put("folderID", folder.getId());
        putLinks(folder.getInfo());
    }

    protected void putLinks(FolderInfo folderInfo) {
        // The folder URL is "files/" followed by the Base64-encoded folder ID, resolved through
        // getURL.
        String folderURL = getURL("files/"
            + VelocityTools.base64Encode(folderInfo.getId()));
        getContext().put("folderURL", folderURL);
    }

    /**
     * Populates the Velocity context with file type extension data from
     * InlineViewProvider.
     * This method sorts the pipe-separated player and browser extensions into
     * categorized lists (VIDEO, AUDIO, TEXT).
     * 
     * Context variables set:
     * - fileTypeIMAGEExtensions: configured gallery extensions
     * - fileTypeVIDEOExtensions: pipe-separated list of video extensions
     * - fileTypeAUDIOExtensions: pipe-separated list of audio extensions
     * - fileTypeTEXTExtensions: pipe-separated list of text/code extensions
     * - ooFileExtensions: all configured OnlyOffice extensions
     * - inlineFileExtensions: all configured inline viewer extensions
     */
    protected void populateFileTypeExtensionsFromConfig() {
        // Get all extensions for different types
        String imageExtensions = InlineViewProvider.GALLERY.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        // Each value is a "|"-separated list of extensions from the inline-view settings, or
        // possibly null or empty.
        String playerExtensions = InlineViewProvider.PLAYER.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        String onlyOfficeExtensions = InlineViewProvider.ONLYOFFICE.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        String browserExtensions = InlineViewProvider.BROWSER.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        
        // Get known video, audio and text extensions from DocumentType enum
        java.util.Set<String> videoExtNames = new java.util.HashSet<>(DocumentType.VIDEO.getExtensions());
        java.util.Set<String> audioExtNames = new java.util.HashSet<>(DocumentType.AUDIO.getExtensions());
        java.util.Set<String> textExtNames = new java.util.HashSet<>(DocumentType.TEXT.getExtensions());
        
        // Separate player extensions into video and audio
        java.util.List<String> videoExts = new java.util.ArrayList<>();
        java.util.List<String> audioExts = new java.util.ArrayList<>();
        if (playerExtensions != null && !playerExtensions.isEmpty()) {
            // As an example, suppose VIDEO lists "mp4" and AUDIO lists "mp3". Then " MP4|mp3||xyz"
            // yields video "mp4" and audio "mp3", while the blank entry and "xyz" are dropped.
            // Configured order and duplicates are kept.
            String[] playerExts = playerExtensions.split("\\|");
            for (String ext : playerExts) {
                String normalizedExt = ext.trim().toLowerCase();
                if (!normalizedExt.isEmpty()) {
                    // Check if video or audio
                    if (videoExtNames.contains(normalizedExt)) {
                        videoExts.add(normalizedExt);
                    } else if (audioExtNames.contains(normalizedExt)) {
                        audioExts.add(normalizedExt);
                    }
                }
            }
        }
        
        // Separate text extensions from browser extensions
        java.util.List<String> textExts = new java.util.ArrayList<>();
        if (browserExtensions != null && !browserExtensions.isEmpty()) {
            // Only browser extensions that are known as TEXT are kept for the text list. The full
            // browser list is still published as inlineFileExtensions below.
            String[] browserExtList = browserExtensions.split("\\|");
            for (String ext : browserExtList) {
                String normalizedExt = ext.trim().toLowerCase();
                if (!normalizedExt.isEmpty() && textExtNames.contains(normalizedExt)) {
                    textExts.add(normalizedExt);
                }
            }
        }
        
        // Set Velocity context variables
        getContext().put("fileTypeIMAGEExtensions", imageExtensions != null ? imageExtensions : "");
        // String.join on an empty list gives "", so a category with no matches comes out empty
        // rather than null.
        getContext().put("fileTypeVIDEOExtensions", String.join("|", videoExts));
        getContext().put("fileTypeAUDIOExtensions", String.join("|", audioExts));
        getContext().put("fileTypeTEXTExtensions", String.join("|", textExts));
        getContext().put("ooFileExtensions", onlyOfficeExtensions != null ? onlyOfficeExtensions : "");
        getContext().put("inlineFileExtensions", browserExtensions != null ? browserExtensions : "");
    }

}
