package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Plain access to LDAP / Active Directory servers through JNDI.
 */
public final class LdapClient {

    /**
     * The JNDI LDAP provider that ships with the JDK.
     */
    private static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Timeouts in milliseconds, kept as strings because these JNDI environment values are strings:
     * 10 s to connect and 60 s to wait for a reply.
     */
    private static final String CONNECT_TIMEOUT_MS = "10000";
    private static final String READ_TIMEOUT_MS = "60000";
    /**
     * Entries per page that countEntries requests from the server.
     */
    private static final int PAGE_SIZE = 1000;

    private LdapClient() {
    }

    /**
     * @return true if at least one LDAP server is configured.
     */
    public static boolean isEnabled(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // Returns true on the first configuration with a non-blank URL, so configurations with a
        // blank URL count as absent.
        for (LDAPConfiguration config : LDAPConfiguration.readAll(controller.getConfig())) {
            if (StringUtils.isNotBlank(config.getServerURL())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the filter that selects the account entries: the configured one, else all persons
     *         (on Active Directory without computer objects, which are persons there too).
     */
    public static String getSearchFilter(LDAPConfiguration config) {
        // A configured filter is used verbatim, without the default person conditions added.
        if (StringUtils.isNotBlank(config.getSearchFilter())) {
            return config.getSearchFilter();
        }
        if (config.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
            return "(&(objectClass=person)(!(objectClass=computer)))";
        }
        return "(objectClass=person)";
    }

    /**
     * @param url
     *            the server, e.g. ldap://host:389
     * @param user
     *            the DN (or on Active Directory the principal name) to bind with; blank for an
     *            anonymous bind
     * @param password
     *            the password in plain text
     * @return the environment for a JNDI context on that server.
     */
    public static Hashtable<String, String> createEnvironment(String url, String user,
        String password)
    {
        Reject.ifBlank(url, "LDAP server URL");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, url);
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MS);
        env.put("com.sun.jndi.ldap.read.timeout", READ_TIMEOUT_MS);
        // Referrals returned by the server are followed instead of raising an exception.
        env.put(Context.REFERRAL, "follow");
        // A non-blank user selects a simple bind, with a null password sent as an empty one;
        // otherwise the bind is anonymous.
        if (StringUtils.isNotBlank(user)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return env;
    }

    /**
     * Counts the entries the filter selects below the search base, page by page.
     *
     * @param passwordObf
     *            the obfuscated password of the search account
     * @throws IOException
     *             if the server cannot be reached or refuses the search
     */
    public static int countEntries(String url, String user, String passwordObf,
        String searchBase, String filter) throws IOException
    {
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(createEnvironment(url, user, plain(passwordObf)), null);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // An empty attribute list makes the server send each entry without attributes, since
            // only the number of entries is needed.
            controls.setReturningAttributes(new String[0]);
            byte[] cookie = null;
            int count = 0;
            do {
                // Each page repeats the search with the cookie from the previous reply, and the
                // first request has a null cookie. The control is critical, so a server that can't
                // page refuses the search instead of returning all entries at once.
                ctx.setRequestControls(new Control[]{
                    new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL)});
                NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter,
                    controls);
                while (results.hasMore()) {
                    results.next();
                    count++;
                }
                // For example, 2500 matching entries come in pages of 1000, 1000 and 500. The
                // third reply carries an empty cookie, and the loop ends with 2500.
                cookie = nextPageCookie(ctx);
            } while (cookie != null && cookie.length > 0);
            return count;
        } catch (NamingException e) {
            // Naming errors, from the bind through the paging, reach the caller as an IOException
            // with the cause attached.
            throw new IOException("Unable to count LDAP entries at " + url + ": " + e, e);
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the value of the attribute of the first entry the filter selects below the search
     *         base; null if no entry matches or it lacks the attribute.
     */
    public static Object search(String url, String user, String password, String searchBase,
        String filter, String attribute) throws NamingException
    {
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(createEnvironment(url, user, password), null);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{attribute});
            // Only the first matching entry is needed, and which entry comes first when several
            // match depends on the server.
            controls.setCountLimit(1);
            NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, controls);
            if (!results.hasMore()) {
                return null;
            }
            Attribute value = results.next().getAttributes().get(attribute);
            // Attribute.get returns the first value of a multi-valued attribute.
            return value != null ? value.get() : null;
        } finally {
            close(ctx);
        }
    }

    /**
     * Binds to the server and reads the search base.
     *
     * @param loginDn
     *            the DN to bind with; blank to bind with the search account
     * @param searchUserDn
     *            the DN of the search account
     * @throws javax.naming.AuthenticationException
     *             if the server refuses the credentials
     * @throws NamingException
     *             if the server cannot be reached or the search base cannot be read
     */
    public static void testConnection(String url, String searchBase, String loginDn,
        String searchUserDn, String password) throws NamingException
    {
        // The password is sent for whichever DN is chosen.
        String bindDn = StringUtils.isNotBlank(loginDn) ? loginDn : searchUserDn;
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(createEnvironment(url, bindDn, password), null);
            // Reading objectClass of the search base proves both the bind and that the base
            // exists, and a null base reads the root entry "".
            ctx.getAttributes(searchBase != null ? searchBase : "", new String[]{"objectClass"});
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the cookie of the paged search's next page, null or empty after the last page
     */
    public static byte[] nextPageCookie(InitialLdapContext ctx) throws NamingException {
        // This reads the response controls of the last search, so it must run after the page's
        // results are enumerated, as countEntries does. No paged-results control means there is no
        // next page.
        Control[] response = ctx.getResponseControls();
        if (response != null) {
            for (Control control : response) {
                if (control instanceof PagedResultsResponseControl) {
                    return ((PagedResultsResponseControl) control).getCookie();
                }
            }
        }
        return null;
    }

    /**
     * @return the plain password of an obfuscated one; "" for none.
     */
    public static String plain(String passwordObf) {
        // Blank input gives an empty string rather than null, so createEnvironment always gets a
        // value.
        if (StringUtils.isBlank(passwordObf)) {
            return "";
        }
        return Util.toString(LoginUtil.deobfuscate(passwordObf));
    }

    static void close(Context ctx) {
        if (ctx != null) {
            try {
                // Errors on close are swallowed so they never hide the result or the exception of
                // the operation in the try block.
                ctx.close();
            } catch (NamingException e) {
                // Closed anyway
            }
        }
    }
}
