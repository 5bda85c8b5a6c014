/*
 * Authenticates logins through an ordered chain of methods that the constructor reads once from
 * the authenticator chain setting. For each method a fresh authenticator (database, LDAP,
 * Shibboleth or RADIUS) is built on every call and asked in turn, and the first one that returns
 * an account wins. A refusal from one method is remembered but the next method is still tried, and
 * the last refusal is thrown only if no method returns an account. The static isEnabled reads the
 * setting again on every call, unlike the chain an instance holds, and the inner LDAP
 * authenticator binds as the user's directory entry.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.ldap.Authenticator;
import de.prinonor.powerfolder.server.accounts.ldap.DatabaseAuthenticator;
import de.prinonor.powerfolder.server.accounts.ldap.LdapMatcher;
import de.prinonor.powerfolder.server.accounts.ldap.RadiusAuthenticator;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * The authenticator chain of the setting {@link ConfigurationServerEntry#AUTHENTICATOR_CHAIN}: a
 * list of methods separated by commas or blanks, e.g. "ldap,db" ("db"/"database", "ldap",
 * "shib"/"shibboleth"/"saml", "radius"). A login is tried with each method in that order; the
 * first that knows it decides.
 */
public class AuthType extends PFComponent implements Authenticator {

    /**
     * A way accounts log in.
     */
    public enum AuthMethod {
        DATABASE, LDAP, SHIBBOLETH, RADIUS;

        /**
         * @return the method named by an entry of the chain setting, null if unknown.
         */
        static AuthMethod parse(String name) {
            // Matching is by prefix after trimming and lower-casing, checked in this order: "DB",
            // "database1" and "dbx" give DATABASE, "ldaps" gives LDAP, and "SAML2" gives
            // SHIBBOLETH. A name that matches none, such as "kerberos", gives null.
            String n = name.trim().toLowerCase();
            if (n.startsWith("db") || n.startsWith("database")) {
                return DATABASE;
            } else if (n.startsWith("ldap")) {
                return LDAP;
            } else if (n.startsWith("shib") || n.startsWith("saml")) {
                return SHIBBOLETH;
            } else if (n.startsWith("radius")) {
                return RADIUS;
            }
            return null;
        }
    }

    /**
     * Holds the methods in configured order, without duplicates or unknown names; it is fixed for
     * the life of this instance and empty when the setting is blank.
     */
    private final List<AuthMethod> chain;

    public AuthType(Controller controller) {
        super(controller);
        this.chain = readChain(controller);
    }

    /**
     * @return true if the chain setting names at least one known method.
     */
    public boolean isConfigured() {
        return !chain.isEmpty();
    }

    /**
     * Whether accounts can log in by that method. Without chain setting the server logs in by
     * RADIUS if a RADIUS server is set, else by database.
     */
    public static boolean isEnabled(Controller controller, AuthMethod method) {
        Reject.ifNull(method, "Method");
        // The chain is read fresh from the setting on each call, and when it is not empty it alone
        // decides.
        List<AuthMethod> chain = readChain(controller);
        if (!chain.isEmpty()) {
            return chain.contains(method);
        }
        // Fallback without a chain: with a RADIUS server set only RADIUS is enabled, otherwise
        // only DATABASE, and LDAP and SHIBBOLETH are never enabled on this path.
        boolean radius = StringUtils.isNotBlank(
            ConfigurationServerEntry.RADIUS_SERVER.getValue(controller));
        switch (method) {
            case RADIUS :
                return radius;
            case DATABASE :
                return !radius;
            default :
                return false;
        }
    }

    @Override
    public Account authenticate(String login, Object credentials) {
        // Holds the most recent refusal; an account returned by a later method still wins over it.
        SecurityException failure = null;
        for (AuthMethod method : chain) {
            try {
                // A new authenticator is built per method and per login, so nothing carries over
                // between attempts.
                Account account = createAuthenticator(method).authenticate(login, credentials);
                if (account != null) {
                    if (isFine()) {
                        logFine(login + ": Authenticated by " + method);
                    }
                    return account;
                }
            } catch (SecurityException e) {
                // Refused there: the next method may still know the login.
                failure = e;
            }
        }
        // Once all methods are tried, a refusal takes precedence over a plain null: a login
        // unknown to every method returns null, while one refused anywhere throws. With an empty
        // chain the result is always null.
        if (failure != null) {
            throw failure;
        }
        return null;
    }

    @Override
    public boolean requiresRedirect(String username) {
        // Returns true as soon as any method in the chain asks for a redirect, checked in chain
        // order, and false for an empty chain.
        for (AuthMethod method : chain) {
            if (createAuthenticator(method).requiresRedirect(username)) {
                return true;
            }
        }
        return false;
    }

    private Authenticator createAuthenticator(AuthMethod method) {
        AccountStore accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
        switch (method) {
            case LDAP :
                return new LdapAuthenticator();
            case SHIBBOLETH :
                return new ShibbolethAuthenticator(getController());
            case RADIUS :
                return new RadiusAuthenticator(getController());
            // DATABASE, and any value not matched above, falls through to the database
            // authenticator over the account store.
            case DATABASE :
            default :
                return new DatabaseAuthenticator(accountStore);
        }
    }

    private static List<AuthMethod> readChain(Controller controller) {
        List<AuthMethod> methods = new ArrayList<>();
        String value = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(controller);
        if (StringUtils.isBlank(value)) {
            return methods;
        }
        // Splits on runs of commas, semicolons and whitespace, so " ldap, db;ldap shib" gives
        // [LDAP, DATABASE, SHIBBOLETH]. A leading separator yields an empty first entry, which the
        // blank check skips.
        for (String entry : value.split("[,;\\s]+")) {
            if (StringUtils.isBlank(entry)) {
                continue;
            }
            AuthMethod method = AuthMethod.parse(entry);
            // Unknown names are dropped without a message, and a repeated name keeps only its
            // first position.
            if (method != null && !methods.contains(method)) {
                methods.add(method);
            }
        }
        return methods;
    }

    @Override
    public String toString() {
        return "AuthType" + chain;
    }

    /**
     * Binds to each configured LDAP server as the user's entry with the password; the first
     * server that accepts it gives the account, created or updated from the entry.
     */
    private class LdapAuthenticator implements Authenticator {

        @Override
        public Account authenticate(String login, Object credentials) {
            // Accepts the password as char[] (used as is) or byte[] (decoded as UTF-8). Any other
            // credential type becomes null, so the login is not LDAP's to decide.
            char[] password = credentials instanceof char[] ? (char[]) credentials
                : credentials instanceof byte[]
                    ? new String((byte[]) credentials, java.nio.charset.StandardCharsets.UTF_8)
                        .toCharArray()
                    : null;
            // A blank login or empty password returns null before any server is contacted, leaving
            // the decision to later methods in the chain.
            if (StringUtils.isBlank(login) || password == null || password.length == 0) {
                return null;
            }
            try {
                return authenticateLdap(login, password);
            } finally {
                // A converted copy is ours to clear; the caller's char[] is left as it is.
                if (password != credentials) {
                    LoginUtil.clear(password);
                }
            }
        }

        private Account authenticateLdap(String login, char[] password) {
            // Set once any server knows the login; it turns a final failure into an exception
            // instead of null.
            boolean known = false;
            for (LDAPConfiguration config : LDAPConfiguration.readAll(
                getController().getConfig()))
            {
                // Servers without a URL are skipped, and each remaining configuration is tried in
                // the order readAll returns.
                if (StringUtils.isBlank(config.getServerURL())) {
                    continue;
                }
                String dn;
                try {
                    // Resolves the login to the user's DN on this server; a lookup error is logged
                    // and the next server is tried.
                    dn = new LdapMatcher(getController(), config).lookup(login);
                } catch (SecurityException e) {
                    logWarning(e.getMessage());
                    continue;
                }
                if (dn == null) {
                    continue;
                }
                known = true;
                // A refused or unreachable bind moves on to the next server, which may hold the
                // same user with another password.
                if (!bind(config, dn, password)) {
                    continue;
                }
                // The login is trimmed and lower-cased before the import, so " User " and "user"
                // reach the same account.
                Account account = new LdapAccountImporter(getController(), config)
                    .findAccount(login.trim().toLowerCase(), dn);
                if (account != null) {
                    return account;
                }
                logWarning(login + ": Authenticated by LDAP " + config.getServerURL()
                    + ", but unable to import the account of " + dn);
            }
            // Known on some server but no account returned: this covers both a wrong password
            // everywhere and a successful bind whose import gave null, and both cases throw. A
            // login unknown on every server returns null so that later methods may try.
            if (known) {
                throw new AuthenticationFailedException("Unable to authenticate user " + login
                    + ". Wrong LDAP password");
            }
            return null;
        }

        @Override
        public boolean requiresRedirect(String username) {
            return false;
        }

        private boolean bind(LDAPConfiguration config, String dn, char[] password) {
            InitialLdapContext ctx = null;
            try {
                // The bind itself is the password check: creating the context authenticates as dn,
                // and the context is closed right away.
                ctx = new InitialLdapContext(LdapClient.createEnvironment(
                    config.getServerURL(), dn, new String(password)), null);
                return true;
            } catch (AuthenticationException e) {
                return false;
            } catch (NamingException e) {
                logWarning("Unable to reach LDAP server " + config.getServerURL() + ". " + e);
                return false;
            } finally {
                // ctx is still null when the constructor failed, and close ignores null.
                LdapClient.close(ctx);
            }
        }
    }
}
