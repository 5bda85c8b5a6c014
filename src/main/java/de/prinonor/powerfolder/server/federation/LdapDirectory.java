/*
 * Finds where a login lives: in the configured LDAP directories, and on which service of the
 * federation its account is hosted. LDAP lookups try each configuration in order and stop at the
 * first directory that knows the login. Federation lookups check the local account DAO first, and
 * otherwise probe each federated service over HTTP through AccountMerger, one after another.
 * AccountEntry holds one such account with its last login, so that search can rank accounts with
 * the most recent login first.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.ldap.LdapMatcher;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.json.JSONObject;

/**
 * Where the accounts of people are: in the LDAP directories this server imports from, and on
 * which service of the federation (this one or another instance) a login has an account.
 */
public class LdapDirectory extends PFComponent {

    public LdapDirectory(Controller controller) {
        super(controller);
    }

    // LDAP ******************************************************************

    /**
     * @return true if one of the configured LDAP directories has an entry for the login.
     */
    public boolean isLdapUser(String login) {
        return findLdapDn(login) != null;
    }

    /**
     * @return the distinguished name of the login's entry in the first configured LDAP
     *         directory that has one; null if none has.
     */
    public String findLdapDn(String login) {
        // Returns null without contacting any directory when LDAP is disabled, so callers do not
        // need to check that themselves.
        if (StringUtils.isBlank(login) || !LdapClient.isEnabled(getController())) {
            return null;
        }
        // The configurations are read from the controller's config again on every call.
        for (LDAPConfiguration config : configurations()) {
            String dn = lookupDn(config, login);
            if (dn != null) {
                return dn;
            }
        }
        return null;
    }

    /**
     * @return the username the LDAP directory gives the login (e.g. for an e-mail address),
     *         null if no directory knows it or the entry has no username.
     */
    public String getUsername(String login) {
        if (StringUtils.isBlank(login) || !LdapClient.isEnabled(getController())) {
            return null;
        }
        for (LDAPConfiguration config : configurations()) {
            String dn = lookupDn(config, login);
            if (dn == null) {
                continue;
            }
            // If a directory knows the login but its entry has no usable username attribute, the
            // loop goes on to the next directory.
            String username = readUsername(config, dn);
            if (StringUtils.isNotBlank(username)) {
                // Trimmed and lower-cased, the same form FederationServlet.hostedAccount uses when
                // it looks up a login.
                return username.trim().toLowerCase();
            }
        }
        return null;
    }

    // Federation ************************************************************

    /**
     * @return the server hosting the account of the login: the server of the account here, else
     *         the first service of the federation that has an account for it; null if none.
     */
    public ServerInfo findServer(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        // A local account answers with its own server and makes no network call; the federated
        // services are probed only when this service has no account for the login.
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findByNameOrEmail(login);
        if (account != null) {
            return account.getServer();
        }
        AccountMerger merger = new AccountMerger(getController());
        // Services are probed one at a time, so this can cost one request per federated service. A
        // null probe (a failed request) and NO_ACCOUNT both count as no account there.
        for (ServerInfo service : AccountMerger.federatedServices(getController())) {
            JSONObject probe = merger.probe(service, login);
            if (probe != null && probe != AccountMerger.NO_ACCOUNT) {
                return service;
            }
        }
        return null;
    }

    /**
     * @return the entry of the login's account on this service (an empty entry without account);
     *         {@link AccountEntry#mergeRequired} tells if another service of the federation has
     *         an account for the login too.
     */
    public AccountEntry lookup(String login) {
        AccountEntry local = localEntry(login);
        if (local == null) {
            // An all-null entry stands for "no account here"; since its username is null, no
            // service is probed and mergeRequired stays false.
            local = new AccountEntry(null, null, null, null);
        }
        if (local.username != null) {
            AccountMerger merger = new AccountMerger(getController());
            for (ServerInfo service : AccountMerger.federatedServices(getController())) {
                JSONObject probe = merger.probe(service, login);
                // The first service that reports an account is enough, so the remaining services
                // are not probed.
                if (probe != null && probe != AccountMerger.NO_ACCOUNT) {
                    local.mergeRequired = true;
                    break;
                }
            }
        }
        return local;
    }

    /**
     * @param federation
     *            true to ask the other services of the federation too
     * @return the accounts for the login, best host first (the most recent login). The entry of
     *         this service has no server.
     */
    public List<AccountEntry> search(String login, boolean federation) {
        List<AccountEntry> entries = new ArrayList<>();
        AccountEntry local = localEntry(login);
        if (local != null) {
            entries.add(local);
        }
        if (federation && StringUtils.isNotBlank(login)) {
            AccountMerger merger = new AccountMerger(getController());
            for (ServerInfo service : AccountMerger.federatedServices(getController())) {
                JSONObject probe = merger.probe(service, login);
                if (probe == null || probe == AccountMerger.NO_ACCOUNT) {
                    continue;
                }
                // lastLogin is in milliseconds, as the remote probe action sends it; 0 or a
                // missing value leaves the date null, which ranks last.
                long lastLogin = probe.optLong("lastLogin", 0L);
                entries.add(new AccountEntry(service, probe.optString("username", null),
                    probe.optString("id", null), lastLogin > 0 ? new Date(lastLogin) : null));
            }
        }
        // Reversing the natural order of compareTo puts the latest login first, e.g. entries at
        // 1000 ms and 2000 ms sort as 2000 then 1000; entries without a date end up last.
        entries.sort(Collections.reverseOrder());
        return entries;
    }

    private AccountEntry localEntry(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findByNameOrEmail(login);
        if (account == null) {
            return null;
        }
        // Falls back to the registration date, the same way the probe action of FederationServlet
        // does, so local and remote entries are ranked by the same kind of date.
        Date lastLogin = account.getLastLoginDate() != null ? account.getLastLoginDate()
            : account.getRegisterDate();
        return new AccountEntry(null, account.getUsername(), account.getOID(), lastLogin);
    }

    private List<LDAPConfiguration> configurations() {
        return LDAPConfiguration.readAll(getController().getConfig());
    }

    private String lookupDn(LDAPConfiguration config, String login) {
        // A configuration without a server URL is skipped instead of making the lookup fail.
        if (StringUtils.isBlank(config.getServerURL())) {
            return null;
        }
        try {
            return new LdapMatcher(getController(), config).lookup(login.trim());
        } catch (SecurityException e) {
            logWarning(e.getMessage());
            return null;
        }
    }

    private String readUsername(LDAPConfiguration config, String dn) {
        // The attribute is the first name in the configured username mapping; without a mapping it
        // is sAMAccountName for Active Directory and uid for any other directory type.
        String attribute = StringUtils.isNotBlank(config.getMappingUsername())
            ? config.getMappingUsername().split(",")[0].trim()
            : config.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY
                ? "sAMAccountName" : "uid";
        // Binds as the configured search user; when no password is stored, the bind uses an empty
        // one.
        String password = StringUtils.isBlank(config.getPasswordObf()) ? ""
            : Util.toString(LoginUtil.deobfuscate(config.getPasswordObf()));
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(LdapClient.createEnvironment(config.getServerURL(),
                config.getSearchUsername(), password), null);
            // Only this one attribute is requested from the entry; a missing attribute or a null
            // value gives null.
            Attributes attributes = ctx.getAttributes(dn, new String[]{attribute});
            Attribute value = attributes.get(attribute);
            return value != null && value.get() != null ? value.get().toString() : null;
        } catch (NamingException e) {
            logWarning("Unable to read " + attribute + " of " + dn + ". " + e);
            return null;
        } finally {
            // Closed in finally, so the context is released on success and on failure alike; an
            // error while closing is ignored.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closed anyway
                }
            }
        }
    }

    /**
     * An account of a login on one service of the federation.
     */
    public static class AccountEntry implements Comparable<AccountEntry> {

        /** The service of the account; null for this service. */
        public final ServerInfo server;
        public final String username;
        public final String id;
        /** The last login (or registration) there; null if unknown. */
        public final Date lastLogin;
        /** Another service has an account for the same login too. */
        public boolean mergeRequired;

        public AccountEntry(ServerInfo server, String username, String id, Date lastLogin) {
            this.server = server;
            this.username = username;
            this.id = id;
            this.lastLogin = lastLogin;
        }

        /**
         * Positive if this account is the better host of the person: the more recent login;
         * an account without known login is the worst.
         */
        @Override
        public int compareTo(AccountEntry other) {
            // Long.MIN_VALUE for an unknown date compares below every real date. Long.compare
            // avoids the overflow that subtracting two longs could cause.
            long mine = lastLogin != null ? lastLogin.getTime() : Long.MIN_VALUE;
            long theirs = other.lastLogin != null ? other.lastLogin.getTime() : Long.MIN_VALUE;
            return Long.compare(mine, theirs);
        }

        @Override
        public String toString() {
            return "AccountEntry[" + username + " @ " + (server != null ? server : "here")
                + ", last login " + lastLogin + "]";
        }
    }
}
