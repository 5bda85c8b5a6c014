/*
 * Works out which skin and branding a web page or mail shows, and puts those values into Velocity
 * contexts together with the web interface URLs and default texts. For pages, resolveSkin picks
 * the skin: the logged-in account first, then the cookie, then the default. applySkin writes the
 * skin's keys, and setSkinCookie remembers the skin in the browser. For mails, fill computes one
 * root URL and passes it to fillRootURL and fillURLs, then calls fillDefaults and, unless the
 * caller already set it, applies the account's skin. Every skin check ends in
 * findBrandedOrganization, which reads the branding switch and the organization again on each
 * call, so nothing is cached between calls.
 */
package de.prinonor.powerfolder.server.web.velocity;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.NullableText;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Fills Velocity contexts of web pages and mails with the values that depend on the account:
 * the skin (the look of the web interface), the organization branding and the URLs of the web
 * interface.
 * <p>
 * A skin is either the built-in {@link #DEFAULT_SKIN} or, with organization branding enabled,
 * the OID of a branded organization; the skin of an account is the one of its organization. A
 * browser keeps the last skin in the cookie {@link #SKIN_COOKIE}, so the login page looks like
 * the user's organization before login.
 * <p>
 * The fill methods for mails put a value only if the context does not hold that key yet, so
 * values put by the caller win.
 */
public class AccountContextFiller extends PFComponent {

    /**
     * The built-in skin.
     */
    public static final String DEFAULT_SKIN = "default";

    /**
     * Cookie that remembers the skin in the browser.
     */
    public static final String SKIN_COOKIE = "skin";

    /**
     * File name of the mails' style sheet, put as "emailStyles": the edited copy in the custom
     * mail template directory, else the default next to the default templates.
     */
    public static final String EMAIL_STYLES_FILE = "email_styles.css";

    /**
     * Lifetime of the skin cookie: one year.
     */
    private static final int SKIN_COOKIE_MAX_AGE_SECONDS = 365 * 24 * 60 * 60;

    /**
     * Allowed characters of a skin name (also of an organization OID).
     */
    private static final Pattern SKIN_NAME = Pattern.compile("[A-Za-z0-9_.:\\-]{1,128}");

    public AccountContextFiller(Controller controller) {
        super(controller);
    }

    // Skin *******************************************************************

    /**
     * @return the built-in skin.
     */
    public String getDefaultSkin() {
        return DEFAULT_SKIN;
    }

    /**
     * @param account
     *            the account or null
     * @return the skin of the account: the OID of its organization if that organization has
     *         branding (and branding is enabled), otherwise the default skin.
     */
    public String getSkinForAccount(Account account) {
        // Null accounts and accounts outside an organization never reach the organization lookup.
        if (account != null && account.isMemberOfOrganization()) {
            Organization organization = findBrandedOrganization(account.getOrganizationOID());
            if (organization != null) {
                return organization.getOID();
            }
        }
        return DEFAULT_SKIN;
    }

    /**
     * @param accountInfo
     *            the account or null
     * @return the skin of the account, see {@link #getSkinForAccount(Account)}.
     */
    public String getSkinName(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return DEFAULT_SKIN;
        }
        // An OID with no stored account yields null here, and getSkinForAccount turns that into
        // the default skin.
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findByOID(accountInfo.getOID());
        return getSkinForAccount(account);
    }

    /**
     * The skin for a request: the skin of the logged-in account, else the skin remembered in the
     * browser's cookie (if it is still valid), else the default skin.
     *
     * @param request
     * @param account
     *            the logged-in account or null
     * @return the skin name, never null.
     */
    public String resolveSkin(HttpServletRequest request, Account account) {
        // A logged-in account always decides, so a cookie left by another organization's user
        // cannot override the account's own skin.
        if (account != null) {
            return getSkinForAccount(account);
        }
        String cookieSkin = request != null
            ? RequestUtil.getCookieValue(request, SKIN_COOKIE)
            : null;
        // The cookie value is checked again on every request. If its organization lost its
        // branding or was deleted, or branding was switched off, the default skin is used instead.
        if (isValidSkin(cookieSkin)) {
            return cookieSkin;
        }
        return DEFAULT_SKIN;
    }

    /**
     * @param skin
     * @return the title of the web interface in that skin: the organization's name for a
     *         branded organization, otherwise the configured web title.
     */
    public String getSkinTitle(String skin) {
        // The default skin and a blank skin skip the organization lookup. A branded organization
        // with a blank name also falls through to the configured web title.
        if (!DEFAULT_SKIN.equals(skin) && StringUtils.isNotBlank(skin)) {
            Organization organization = findBrandedOrganization(skin);
            if (organization != null && StringUtils.isNotBlank(organization.getName())) {
                return organization.getName();
            }
        }
        return ConfigurationServerEntry.WEB_TITLE.getValue(getController());
    }

    /**
     * Puts the values of the skin into the context: "skin", "skinPath" (static files of the
     * skin) and, for a branded organization, "brandingOID" and "color1".."color3".
     *
     * @param context
     * @param skin
     *            the skin name; blank or invalid means the default skin
     */
    public void applySkin(Context context, String skin) {
        // Invalid names are replaced before anything is written, so the context never holds a skin
        // that isValidSkin rejects.
        String name = isValidSkin(skin) ? skin : DEFAULT_SKIN;
        context.put("skin", name);
        context.put("skinPath", "/skins/" + DEFAULT_SKIN);
        // Only a branded organization adds brandingOID and the three colors. For the default skin,
        // or for an organization that lost its branding since validation, these keys stay unset.
        if (!DEFAULT_SKIN.equals(name)) {
            Organization organization = findBrandedOrganization(name);
            if (organization != null) {
                context.put("brandingOID", organization.getOID());
                context.put("color1", organization.getColor1());
                context.put("color2", organization.getColor2());
                context.put("color3", organization.getColor3());
            }
        }
    }

    /**
     * Remembers the skin in the browser.
     *
     * @param response
     * @param skin
     */
    public void setSkinCookie(HttpServletResponse response, String skin) {
        // Uses the same substitution as applySkin, so the cookie only ever stores a name that
        // passed validation when it was set.
        String name = isValidSkin(skin) ? skin : DEFAULT_SKIN;
        Cookie cookie = RequestUtil.createCookie(getController(), SKIN_COOKIE, name);
        // 365 * 24 * 60 * 60 = 31,536,000 seconds, well inside int range.
        cookie.setMaxAge(SKIN_COOKIE_MAX_AGE_SECONDS);
        response.addCookie(cookie);
    }

    /**
     * @return true for the default skin and for the OID of an organization with branding.
     */
    private boolean isValidSkin(String skin) {
        // The pattern check runs first, so arbitrary request text never reaches the organization
        // lookup. SKIN_NAME allows 1 to 128 letters, digits, '_', '.', ':' or '-'. A value such as
        // "../x" fails on the '/', and a 129-character value fails on the length.
        if (StringUtils.isBlank(skin) || !SKIN_NAME.matcher(skin).matches()) {
            return false;
        }
        return DEFAULT_SKIN.equals(skin) || findBrandedOrganization(skin) != null;
    }

    /**
     * @return the organization if branding is enabled and it has branding, otherwise null.
     */
    private Organization findBrandedOrganization(String organizationOID) {
        // Boolean.TRUE.equals treats a missing (null) setting as switched off. A blank OID returns
        // null without touching the DAO.
        if (StringUtils.isBlank(organizationOID)
            || !Boolean.TRUE.equals(ConfigurationServerEntry.WEB_ORGANIZATION_BRANDING_ENABLED
                .getValueBoolean(getController())))
        {
            return null;
        }
        Organization organization = DAOProvider.getInstance(getController())
            .getOrganizationDAO().findByID(organizationOID);
        // An organization that exists but has no branding counts the same as a missing one.
        return organization != null && organization.hasBranding() ? organization : null;
    }

    // Mail *******************************************************************

    /**
     * Fills the values that do not depend on an account: root URL, URLs and defaults.
     *
     * @param context
     */
    public void fill(VelocityContext context) {
        // With no account, the root URL is this server's and the skin is the default.
        fill(context, null);
    }

    /**
     * Fills the root URL of the account, the URLs of the web interface below it, the defaults
     * and the account's skin. Keys already in the context are kept.
     *
     * @param context
     * @param account
     *            the account or null
     */
    public void fill(VelocityContext context, Account account) {
        // The root URL is computed once, so rootURL and the page URLs derived from it always point
        // to the same server.
        String rootURL = getRootURL(account);
        fillRootURL(context, rootURL);
        fillURLs(context, rootURL);
        fillDefaults(context);
        // A caller that has set "skin" keeps it, and then none of applySkin's keys are written
        // either. This guard is needed because applySkin itself overwrites every key it puts.
        if (!context.containsKey("skin")) {
            applySkin(context, getSkinForAccount(account));
        }
    }

    /**
     * @param account
     *            the account or null
     * @return the web URL of the account's server, or the web URL of this server.
     */
    public String getRootURL(Account account) {
        // An account on another server gets links to that server's web URL. A blank web URL falls
        // back to this server.
        if (account != null) {
            ServerInfo server = account.getServer();
            if (server != null && StringUtils.isNotBlank(server.getWebUrl())) {
                return withoutTrailingSlash(server.getWebUrl());
            }
        }
        return WebUrls.buildUrl(getController(), "");
    }

    /**
     * Puts "rootURL" unless present.
     */
    public void fillRootURL(VelocityContext context, String rootURL) {
        putIfAbsent(context, "rootURL", rootURL);
    }

    /**
     * Puts the URLs of the web interface below the root URL, unless present: "loginURL",
     * "filesURL", "registerURL", "myAccountURL".
     */
    public void fillURLs(Context context, String rootURL) {
        String root = withoutTrailingSlash(rootURL);
        putIfAbsent(context, "loginURL", root + "/login");
        putIfAbsent(context, "filesURL", root + "/files");
        putIfAbsent(context, "registerURL", root + "/register");
        putIfAbsent(context, "myAccountURL", root + "/myaccount");
    }

    /**
     * Puts the default values, unless present: "title" (the web title), "providerURL",
     * "supportURL" and "emailStyles" (the mails' style sheet, inserted unescaped).
     */
    public void fillDefaults(Context context) {
        putIfAbsent(context, "title",
            ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        putIfAbsent(context, "providerURL",
            ConfigurationEntry.PROVIDER_URL.getValue(getController()));
        putIfAbsent(context, "supportURL",
            ConfigurationEntry.PROVIDER_SUPPORT_URL.getValue(getController()));
        // The key is tested here, not only in putIfAbsent, so the style sheet file is read only
        // when the key is still missing.
        if (!context.containsKey("emailStyles")) {
            putIfAbsent(context, "emailStyles", NullableText.of(readEmailStyles()));
        }
    }

    /**
     * @return the edited style sheet, else the default one, else null.
     */
    private String readEmailStyles() {
        try {
            // The edited copy in the custom template directory wins over the built-in default on
            // the classpath.
            Path custom = Controller.getMiscFilesLocation()
                .resolve(EmailTemplate.customTemplateDir).resolve(EMAIL_STYLES_FILE);
            if (Files.isRegularFile(custom)) {
                return Files.readString(custom, StandardCharsets.UTF_8);
            }
            // The default is loaded through the class loader. A missing resource gives a null
            // stream and so a null result.
            try (InputStream in = AccountContextFiller.class.getClassLoader().getResourceAsStream(
                EmailTemplate.defaultTemplateDir + '/' + EMAIL_STYLES_FILE))
            {
                return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
            }
        } catch (IOException e) {
            // A read failure is logged and treated like a missing style sheet instead of being
            // passed to the caller.
            logWarning("Unable to read mail styles: " + e);
            return null;
        }
    }

    private static void putIfAbsent(Context context, String key, Object value) {
        // Null values are skipped, so a missing setting leaves the key unset. Existing keys are
        // never replaced, so caller values win.
        if (value != null && !context.containsKey(key)) {
            context.put(key, value);
        }
    }

    private static String withoutTrailingSlash(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
