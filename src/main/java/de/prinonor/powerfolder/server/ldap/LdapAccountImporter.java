/*
 * Imports and refreshes local accounts from an LDAP or Active Directory server. runImport holds a
 * class-wide flag so only one bulk import runs at a time, walks the directory in paged searches
 * and hands each page to importPage, which filters entries and passes them to syncAccount;
 * findAccountByDn does the same for one entry found by its distinguished name. syncAccount finds
 * an account by DN, username or email, registers it when allowed, defers to an existing SAML
 * account when configured, copies mapped attributes through the sync helpers, merges accounts
 * sharing an address and stores the result. importedGroups collects group DNs per run.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.InvitationDAO;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.json.JSONException;
import org.json.JSONObject;

public class LdapAccountImporter extends PFComponent {
    /**
     * Static, so it is shared by every instance: a second runImport anywhere in the process gets
     * the "Already syncing" reply until the first one releases the flag in its finally block.
     */
    private static AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Entries requested per page; runImport keeps asking for further pages until the server stops
     * sending a cookie.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Resolved once in the constructor; syncAccount returns null for every entry when it is null.
     */
    private final AccountStore accountStore;
    /**
     * Only used in progress log lines; holds -1 when counting the directory entries failed.
     */
    private int expectedAccountCount;
    /**
     * DNs of the LDAP groups the accounts of the running import are members of.
     */
    private final Set<String> importedGroups = new HashSet<>();
    /**
     * Supplies the server URL, credentials, search base, filter and every attribute mapping read
     * in this class.
     */
    public LDAPConfiguration ldapConfiguration;

    public LdapAccountImporter(Controller controller, LDAPConfiguration ldapConfiguration) {
        super(controller);
        this.ldapConfiguration = ldapConfiguration;
        accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
    }

    /**
     * Returns a JSON string holding numberOfAccounts and numberOfGroups, or an error.
     * updateExisting is passed through to account registration; createIfNecessary decides whether
     * unknown directory users get new accounts, while existing accounts are found and synchronized
     * either way. Returns null only when even the error reply cannot be built.
     */
    String runImport(boolean updateExisting, boolean createIfNecessary) {
        // The flag is taken before the try block, so this early return leaves the flag of the
        // running import untouched.
        if (!syncing.compareAndSet(false, true)) {
            return "{ \"error\" : \"Already syncing\" }";
        }

        InitialLdapContext ldapContext = null;
        JSONObject reply = new JSONObject();
        // Stays null until a page response arrives; a null or empty cookie ends the page loop.
        byte[] pagingCookie = null;

        final String ldapFilter = LdapClient.getSearchFilter(ldapConfiguration);
        // Counts with a separate call before the import starts; the number only appears in log
        // lines.
        expectedAccountCount = countLdapAccounts();
        logInfo("Starting import of up to " + expectedAccountCount
                + " accounts from " + ldapConfiguration.getServerURL()
                + ". Import non-existing accounts? " + createIfNecessary);
        try {
            final Hashtable<String, String> ldapEnv = LdapClient
                    .createEnvironment(ldapConfiguration.getServerURL(),
                            ldapConfiguration.getSearchUsername(),
                            Util.toString(LoginUtil.deobfuscate(ldapConfiguration.getPasswordObf())));

            // Opened once and reused for every page; the finally block closes it.
            ldapContext = new InitialLdapContext(ldapEnv, null);
            // Set page size and initial cookie to start search
            ldapContext.setRequestControls(new Control[]{
                    new PagedResultsControl(PAGE_SIZE, true)});

            // Limits the returned attributes to the configured mappings plus a few fixed names,
            // see getSearchAttributes.
            final String[] attrIDs = getSearchAttributes();
            // Specify the search scope
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningObjFlag(true);
            // Subtree scope covers the search base and every entry below it.
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(attrIDs);

            NamingEnumeration<SearchResult> namingEnum = null;

            // Starts as success; only a page that reports something else changes it.
            ImportResult result = ImportResult.SUCCESSFUL;
            long accountCount = 0;
            // Cleared per run so numberOfGroups counts only groups met during this import;
            // syncGroups fills it.
            importedGroups.clear();
            // Each pass repeats the same search; the paged-results control set on the context
            // carries the cookie that makes the server return the next page instead of the first.
            do {
                // Loop through the search results
                namingEnum = ldapContext.search(
                        ldapConfiguration.getSearchBase(), ldapFilter,
                        searchControls);
                ImportResult pageResult = importPage(namingEnum, updateExisting, createIfNecessary);
                // Counts are added for failed pages too, but they only reach the reply when the
                // overall result is a success.
                accountCount += pageResult.accountCount;
                // A failed page decides the result, whatever later pages give.
                if (pageResult != ImportResult.SUCCESSFUL) {
                    result = pageResult;
                }
                // Read right after the page is consumed, because the response controls belong to
                // the last search on this context.
                pagingCookie = getNextPageCookie(ldapContext.getResponseControls());
                // Marked critical so the server has to honour paging rather than ignore it; the
                // first page gets the same criticality through the boolean constructor argument.
                ldapContext.setRequestControls(new Control[]{
                        new PagedResultsControl(PAGE_SIZE, pagingCookie,
                                Control.CRITICAL)});
            } while (pagingCookie != null && pagingCookie.length != 0);

            // Example: pages giving SUCCESSFUL, FAILED_IMPORT_ACCOUNT and SUCCESSFUL leave result
            // at FAILED_IMPORT_ACCOUNT, so the reply is
            // {"error":"ldap.import.failed_import_account"} and the counts are dropped.
            if (result == ImportResult.SUCCESSFUL) {
                reply.put("numberOfAccounts", accountCount);
                reply.put("numberOfGroups", importedGroups.size());
            } else {
                reply.put("error", result.getMessageKey());
            }

            return reply.toString();
        } catch (NamingException e) {
            // Covers connection, bind and search failures; the exception text goes into the reply
            // as well as the log.
            String error = "Could not connect to the LDAP/AD server. " + e;
            logWarning(error);
            try {
                reply.put("error", error);
            } catch (JSONException e1) {
                logWarning("Could not generate JSON reply. " + e1);
                return null;
            }
            return reply.toString();
        } catch (IOException e) {
            // The PagedResultsControl constructors declare IOException for a control that cannot
            // be encoded.
            String error = "Controls could not be applied. " + e;
            logWarning(error);
            try {
                reply.put("error", error);
            } catch (JSONException e1) {
                logWarning("Could not generate JSON reply. " + e1);
                return null;
            }
            return reply.toString();
        } catch (JSONException e) {
            String error = "Could not generate JSON reply. " + e;
            logWarning(error);
            // Built by string concatenation since the JSON object itself just failed.
            return "{ \"error\" : \"" + error + "\" }";
        }finally{
            // Released in finally so that every way out of the try, error replies included, frees
            // the next import.
            syncing.set(false);
            if(ldapContext != null) {
                try {
                    // A failure while closing is ignored so it cannot replace the reply being
                    // returned.
                    ldapContext.close();
                } catch (NamingException e) {
                }
            }
        }
    }


    /**
     * Unknown directory users get new accounts; updateExisting is passed as false to their
     * registration.
     */
    public String importAccounts() {
        return runImport(false, true);
    }

    /**
     * Asks LdapClient for the number of entries under the same base and filter the import uses; an
     * IOException gives -1.
     */
    private int countLdapAccounts() {
        // Number of accounts from LDAP
        try {
            return LdapClient.countEntries(ldapConfiguration.getServerURL(),
                    ldapConfiguration.getSearchUsername(),
                    ldapConfiguration.getPasswordObf(),
                    ldapConfiguration.getSearchBase(),
                    LdapClient.getSearchFilter(ldapConfiguration));
        } catch (IOException e) {
            logFine("Counting element in LDAP @ "
                    + ldapConfiguration.getServerURL()
                    + " failed. " + e);
            return -1;
        }
    }

    /**
     * @param ctls
     * @return the cookie for the next set of search results.
     */
    private byte[] getNextPageCookie(Control[] ctls) {
        // Examine the paged results control response
        if (ctls == null) {
            // No response controls means no paging information, which ends the loop in runImport.
            return null;
        }
        byte[] cookie = null;
        // Should several paged-results response controls arrive, the cookie of the last one is
        // returned.
        for (Control ctl : ctls) {
            if (ctl instanceof PagedResultsResponseControl) {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl) ctl;
                cookie = prrc.getCookie();
            }
        }
        return cookie;
    }

    /**
     * Imports the accounts of one page of search results.
     *
     * @param results
     */
    private ImportResult importPage(NamingEnumeration<SearchResult> results,
                                    boolean updateExisting, boolean createIfNecessary) {
        // Loop through the search results
        ImportResult pageResult = ImportResult.SUCCESSFUL;
        // Counts only entries for which syncAccount returned an account; skipped and failed
        // entries are left out.
        long accountCounter = 0;

        while (results.hasMoreElements()) {
            // Checked before each entry so a stopping controller ends the import between entries,
            // with the page reporting STOPPED_SHUTDOWN.
            if (!getController().isStarted()) {
                pageResult = ImportResult.STOPPED_SHUTDOWN;
                break;
            }
            try {
                final SearchResult entry = results.nextElement();
                final Attributes attrs = entry.getAttributes();
                String ldapDistinguishedName = "";

                String samaccountname = getAttributeValue(attrs,
                        ldapConfiguration.getMappingUsername());
                // Active Directory delivers the DN as distinguishedName, other servers may deliver
                // it as dn.
                Attribute distinguishedName = attrs
                        .get("distinguishedName");
                if (distinguishedName == null) {
                    distinguishedName = attrs.get("dn");
                }
                if (distinguishedName != null) {
                    // The DN is lower-cased on every branch, so DN lookups in the store compare
                    // against lower-case values.
                    ldapDistinguishedName = ((String) distinguishedName.get())
                            .toLowerCase();
                } else
                {
                    // As a last resort...
                    ldapDistinguishedName = entry.getNameInNamespace()
                            .toLowerCase();
                }
                // Falls back to the value of the first RDN. Example:
                // "cn=jdoe,ou=users,dc=example,dc=com" gives "jdoe". A DN without a comma makes
                // substring throw, which the RuntimeException handler below records as
                // FAILED_IMPORT_ACCOUNT.
                if ((StringUtils.isBlank(samaccountname) ) 
                		&& StringUtils.isNotBlank(ldapDistinguishedName)) {
                	samaccountname = ldapDistinguishedName.substring(
                            ldapDistinguishedName.indexOf('=') + 1,
                            ldapDistinguishedName.indexOf(','));
                }

                // Entries missing either value are logged and skipped without changing the page
                // result.
                if (StringUtils.isBlank(samaccountname)
                        || StringUtils.isBlank(ldapDistinguishedName)) {
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder
                            .append("Could not retrieve username / distinguishedName. Name ");
                    if (StringUtils.isBlank(samaccountname)) {
                        logBuilder.append("n/a");
                    } else {
                        logBuilder.append(samaccountname);
                    }
                    logBuilder.append(", Distinguished Name ");
                    if (StringUtils.isBlank(ldapDistinguishedName)) {
                        logBuilder.append("n/a");
                    } else {
                        logBuilder.append(ldapDistinguishedName);
                    }
                    logWarning(logBuilder.toString());
                    // get next one
                    continue;
                }
                // Disabled entries are skipped silently, without affecting the page result; see
                // isAccountEnabled.
                if (!isAccountEnabled(attrs)) {
                    logFine("Not importing disabled account "
                            + ldapDistinguishedName);
                    // get next one
                    continue;
                }

                // don't return the account used for LDAP lookup
                final String userPrincipalNameValue = getAttributeValue(attrs, "userPrincipalName");
                // Compared by userPrincipalName only; an entry without that attribute yields ""
                // and goes on to be imported.
                if (StringUtils.isEqual(userPrincipalNameValue, ldapConfiguration.getSearchUsername())) {
                    logFine("Not importing ldap search account");
                    continue;
                }

                // Uses the attributes the page search already returned, so no further lookup is
                // made per entry.
                final Account account = syncAccount(attrs, samaccountname,
                        ldapDistinguishedName, updateExisting, createIfNecessary);
                if (account != null) {
                    accountCounter++;
                    // A progress line every 100 synchronized accounts, for example "Imported 200
                    // of 1500 Accounts".
                    if (accountCounter % 100 == 0) {
                        logInfo("Imported " + accountCounter
                                + " of " + expectedAccountCount
                                + " Accounts");
                    }
                }
            } catch (NoSuchElementException e) {
                // The failure is recorded but the loop goes on with the following element.
                logWarning("Could not read the next element while importing accounts from LDAP. " + e);
                // Later failures overwrite earlier ones, so the page reports the last failure it
                // met.
                pageResult = ImportResult.FAILED_READ_NEXT_ELEMENT;
            } catch (NamingException e) {
                logWarning("Could not retrieve the 'sAMAccountName', " +
                        "'distinguishedName' or 'userAccountControl'. " + e);
                pageResult = ImportResult.FAILED_RETRIEVE_ATTRIBUTES;
            } catch (LicenseLimitException e) {
                // A license limit ends the page at once: the method returns without storing this
                // page's count, and runImport still requests any further pages.
                logWarning("Stopping import. Maximum number of accounts for "
                        + "this license reached.");
                return ImportResult.FAILED_MAXIMUM_EXCEEDED;
            } catch (RuntimeException e) {
                // Any other runtime failure of a single entry, such as a malformed DN or a
                // non-numeric quota, marks the page failed and the loop continues.
                logWarning("Could not import an account. " + e);
                pageResult = ImportResult.FAILED_IMPORT_ACCOUNT;
            }
        }
        // ImportResult constants are single shared instances, so the count is stored on the
        // constant itself; runImport reads it straight after this return.
        pageResult.setAccountCount(accountCounter);
        return pageResult;
    }

    /**
     * Example: userAccountControl 514 is 512 plus 2, so the entry is disabled and skipped, while
     * 512 is enabled. A missing value counts as enabled, a non-numeric one as disabled.
     */
    private boolean isAccountEnabled(Attributes attributeMap) {
        final String userAccountControl = getAttributeValue(attributeMap,
                "userAccountControl");
        if (StringUtils.isBlank(userAccountControl)) {
            return true;
        }
        try {
            // Bit 2 of userAccountControl marks a disabled account
            if ((Integer.parseInt(userAccountControl) & 2) != 2) {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        // Reached for a set disable bit and for a value that does not parse as an integer.
        return false;
    }

    /**
     * Delegates to findAccountByDn, creating the account if it does not exist yet
     * @param userId
     * @param ldapDistinguishedName
     * @return the new or updated account
     */
    public Account findAccount(String userId, String ldapDistinguishedName) {
        // Always allows creation and never asks the registration to update existing data.
        return findAccountByDn(userId, ldapDistinguishedName, true);
    }

    /**
     * Retrieves the account of the entry with the provided Distinguished Name.
     * @param userId  The user's principal name to identity them
     * @param ldapDistinguishedName
     * @param createIfNecessary whether the account can be created
     * @return the account with the provided name
     */
    public Account findAccountByDn(String userId, String ldapDistinguishedName, boolean createIfNecessary) {
		// Replace every \ character with \\
		String escapedLdapDistinguishedName = ldapDistinguishedName.replaceAll(
				"\\\\", "\\\\\\\\");
		// Opens its own connection; no match or a lookup error yields null rather than a new
		// account, even with createIfNecessary true.
		Attributes attrs = getAttributesByDn(escapedLdapDistinguishedName);
		if (attrs == null) {
			return null;
		}
		// Stored as the bulk import stores it: unescaped, lower case.
		return syncAccount(attrs, userId, ldapDistinguishedName.toLowerCase(),
				false, createIfNecessary);
	}

	/**
	 * Retrieves the attributes of the entry with the provided Distinguished
	 * Name.
	 * 
	 * @param ldapDistinguishedName
	 * @return the attributes of the ldap entry;
	 *         <p>
	 *         null if no attributes could be found.
	 */
	private Attributes getAttributesByDn(String ldapDistinguishedName) {
		InitialLdapContext ldapContext = null;
		// A blank DN throws before any connection is opened.
		Reject.ifBlank(ldapDistinguishedName,
				"Distinguished Name");
		// Ended in finally, so the timing is recorded on every exit path.
		ProfilingEntry pe = Profiling.start();

		try {
			final Hashtable<String, String> ldapEnv = LdapClient
					.createEnvironment(ldapConfiguration.getServerURL(),
							ldapConfiguration.getSearchUsername(),
							Util.toString(LoginUtil.deobfuscate(ldapConfiguration.getPasswordObf())));

			// One connection per lookup, closed in finally.
			ldapContext = new InitialLdapContext(ldapEnv, null);
			final String[] attrIDs = getSearchAttributes();
			// Specify the search scope
			SearchControls searchControls = new SearchControls();
			searchControls.setReturningObjFlag(true);
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(attrIDs);

			NamingEnumeration<SearchResult> namingEnum = null;
			String ldapFilter = "";
			String searchBase = ldapConfiguration.getSearchBase();
			// The distinguished name as it was before its backslashes were doubled
			String dn = ldapDistinguishedName.replace("\\\\", "\\");
			// Active Directory can be searched on the distinguishedName attribute itself anywhere
			// below the search base.
			if (ldapConfiguration.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
				// Example: "cn=doe\, john,ou=users" becomes the filter
				// (distinguishedName=cn=doe\5c, john,ou=users).
				ldapFilter = String.format("(distinguishedName=%s)",
						escapeFilterValue(dn));
			} else {
				// Not AD -- search for single entry.
				LdapName name = new LdapName(dn);
				// A name with a single RDN has no parent entry to search under.
				if (name.size() < 2) {
					logWarning("Could not split distinguished name "
							+ ldapDistinguishedName);
					return null;
				}
				// LdapName numbers RDNs from the right, so the highest index is the leftmost RDN.
				// Example: "cn=jdoe,ou=users,dc=example,dc=com" gives the base
				// "ou=users,dc=example,dc=com" and the filter (cn=jdoe).
				Rdn first = name.getRdn(name.size() - 1);
				// The base is parsed as a composite name, which halves its backslashes
				searchBase = name.getPrefix(name.size() - 1).toString().replace("\\", "\\\\");
				// The RDN value is escaped the same way as the Active Directory filter value.
				ldapFilter = '(' + first.getType() + '='
						+ escapeFilterValue(String.valueOf(first.getValue())) + ')';
				// Searching one level below the parent finds the entry itself without matching
				// entries with the same RDN deeper in the tree.
				searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}
			namingEnum = ldapContext.search(
					searchBase, ldapFilter,
					searchControls);

			// Only the first match is used; any further matches are ignored.
			if (namingEnum.hasMoreElements()) {
				final SearchResult entry = namingEnum.nextElement();
				return entry.getAttributes();
			} else {
				logFine("No attributes found for "
						+ ldapDistinguishedName + " with filter "
						+ ldapFilter);
			}
			return null;
		} catch (NamingException e) {
			// Callers see the same null as for an entry that was not found.
			logInfo("Error while trying to get attributes to retrieve account data for "
					+ ldapDistinguishedName + ". " + e.toString());
			return null;
		} finally {
			if (ldapContext != null) {
				try {
					ldapContext.close();
				} catch (NamingException e) {
				}
			}
			Profiling.end(pe);
		}
	}

    /**
     * The backslash is replaced first; done last, it would turn the \28, \29 and \2a just inserted
     * into \5c28 and so on. Example: "a(b)*" becomes "a\28b\29\2a".
     */
    private static String escapeFilterValue(String value) {
        return value.replace("\\", "\\5c").replace("*", "\\2a")
                .replace("(", "\\28").replace(")", "\\29");
    }

    /**
     * Finds or registers the account of the LDAP entry and synchronizes its
     * data with the account attributes.
     *
     * @param attrs
     * @param sAMAccountName
     * @param ldapDistinguishedName
     * @param updateExisting
     *            passed on to the registration of a new account
     * @param createIfNecessary
     *            if false, accounts will only be updated but not created
     *
     * @return the account for the requested logon name;
     *         <p>
     *         null if not found
     */
    private Account syncAccount(Attributes attrs, String sAMAccountName,
                                String ldapDistinguishedName, boolean updateExisting,
                                boolean createIfNecessary) {
        // Blank names or DNs and null attributes are rejected through Reject before any store
        // access.
        Reject.ifBlank(sAMAccountName, "username");
        Reject.ifBlank(ldapDistinguishedName, "distinguished name");
        Reject.ifNull(attrs, "No Attributes for retrieving account passed");
        if (accountStore == null) {
            return null;
        }

        // Names starting with "sm_", in any case and after trimming, are treated as system
        // accounts and never imported.
        if (sAMAccountName.trim().toLowerCase().startsWith("sm_")) {
            logInfo(sAMAccountName + " is a system account");
            return null;
        }

        boolean kerberosSSOEnabled = ConfigurationEntry.KERBEROS_SSO_ENABLED
                .getValueBoolean(getController());

        if (kerberosSSOEnabled && sAMAccountName.contains("@")) {
            sAMAccountName = sAMAccountName.split("@")[0].trim().toLowerCase();
        }

        ProfilingEntry pe = Profiling.start();
        try {
            // With LDAP disabled after SAML, an existing SAML account for this user wins and is
            // returned without synchronizing.
            Account existingSamlAccount = findSamlAccount(attrs, sAMAccountName);
            if (existingSamlAccount != null) {
                // Looks for a separate account created from LDAP for the same user, by DN first
                // and then by name.
                Account ldapAccount = accountStore.findByLdapDN(ldapDistinguishedName.trim());
                if (ldapAccount == null) {
                    ldapAccount = accountStore.findByUsername(sAMAccountName);
                }
                if (ldapAccount != null && !ldapAccount.equals(existingSamlAccount)) {
                    // The SAML account is returned whether or not the stub account could be
                    // removed.
                    takeOverStubAccount(ldapAccount, ldapDistinguishedName, existingSamlAccount);
                    return existingSamlAccount;
                }
                if (isFine()) {
                    logFine(existingSamlAccount + ": SAML account, not synchronized with LDAP user "
                            + ldapDistinguishedName);
                }
                return existingSamlAccount;
            }

            // ================= Search by DN ==========================
            boolean changed = false;
            int retryCount = 0;

            // The DN is tried first, since it can stay the same when the username changes in the
            // directory.
            Account acc = accountStore.findByLdapDN(ldapDistinguishedName.trim());
            if (acc != null) {
                // Renames only when the new name is free and is not an email address; if another
                // account holds the name, the clash is logged and both accounts stay as they are.
                if (StringUtils.isBlank(acc.getUsername())
                    || !acc.getUsername().equals(sAMAccountName)) {
                    Account accountCheck = accountStore.findByUsername(sAMAccountName);
                    if (accountCheck != null) {
                        // Finding the same account by DN and by name is not a duplicate.
                        if(!accountCheck.getOID().equals(acc.getOID())) {
                            logSevere("Duplicate account found in database for single LDAP user found: '"
                                    + sAMAccountName
                                    + "' and '"
                                    + acc.getUsername() + "'");
                        }
                    } else if (!MailService.isValidEmail(sAMAccountName)) {
                        // Email addresses are not taken as usernames
                        acc.setUsername(sAMAccountName);
                        changed = true;
                    }
                }
            }

            // ================= Search by Username or Email +
            // sAMAccountName
            if (acc == null) {
                // Covers accounts that exist without this DN: match by username, then by email
                // address.
                acc = accountStore.findByUsername(sAMAccountName);
                if (acc == null) {
                    acc = accountStore.findByEmail(sAMAccountName);
                }

                if (acc != null) {
                    // With sAMAccountName as check value, it is returned when it is one of the
                    // mapped attribute's values, otherwise the first value is. Example: values
                    // "jdoe" and "john.doe" with sAMAccountName "john.doe" keep "john.doe".
                    String samAccountNameFromAD = getAttributeValue(attrs, ldapConfiguration.getMappingUsername(),
                            sAMAccountName);

                    if (StringUtils.isNotBlank(samAccountNameFromAD)) {
                        acc.setUsername(samAccountNameFromAD.trim().toLowerCase());
                    }

                    // Binding the account to a different DN also resets its password to the same
                    // marker the registration below uses.
                    if (StringUtils.isBlank(acc.getLdapDN())
                            || !acc.getLdapDN().equals(ldapDistinguishedName)) {
                        acc.setLdapDN(ldapDistinguishedName);
                        acc.setPasswordSalted("$BL4NK.P4SSW0RD$");
                        changed = true;
                    }
                }
            }

            String samAccountNameFromAD;
            // ================= Register by Username
            if (acc == null && createIfNecessary) {

                samAccountNameFromAD = getAttributeValue(attrs, ldapConfiguration.getMappingUsername(),
                        sAMAccountName);

                if (StringUtils.isNotBlank(samAccountNameFromAD)) {
                    sAMAccountName = samAccountNameFromAD;
                }
                // Registration goes through the AccountService from RemoteServiceRegistry, with
                // the marker passed as password.
                acc = RemoteServiceRegistry.getService(getController(), AccountService.class).register(sAMAccountName,
                        "$BL4NK.P4SSW0RD$", false, null, null, updateExisting);
                // Registration can return an existing SAML account; it is left untouched when LDAP
                // is disabled after SAML.
                if (acc != null && acc.authByShibboleth() && isLdapDisabledAfterSaml()) {
                    logWarning(acc + ": SAML account returned by the registration of LDAP user " + ldapDistinguishedName
                            + ". Not synchronized with LDAP");
                    return acc;
                }

                if (acc != null) {
                    acc.setLdapDN(ldapDistinguishedName);
                    retryCount = 1;
                    changed = true;
                }
            }

            // Reached when nothing matched and creation was not allowed.
            if (acc == null) {
                // Account does not exist
                return null;
            }

            // ================= Check what to change
            // Remove email addresses ending with the LDAP server URL
            Set<String> emails = acc.getRawEmails();
            // Addresses ending in the server URL are removed before the current addresses are
            // added.
            for (String email : emails) {
                if (email.toLowerCase().endsWith(
                        ldapConfiguration.getServerURL().toLowerCase())) {
                    acc.removeEmail(email);
                }
            }

            // The address MailService builds for the account is added when non-blank; addEmail
            // returning true marks a change.
            String ldapEmailAddress = MailService.getInstance(getController())
                    .createEmailAddress(acc, true);

            if (StringUtils.isNotBlank(ldapEmailAddress)) {
                if (acc.addEmail(ldapEmailAddress)) {
                    changed = true;
                }
            }

            if (acc.getLastLoginDate() == null) {
                retryCount = 1;
            }

            // Ensures every account that gets this far carries an activation date.
            if (acc.getActivationDate() == null) {
                acc.setActivationDate(new java.util.Date());
                changed = true;
            }

            // ----------------------- START Account data
            // synchronization:----------------------

            // sync email address
            if (StringUtils.isNotBlank(ldapConfiguration.getMappingMail())) {
                try {
                    // Each mapped address is passed to addEmail with the search base, and
                    // removeNonExistingLdapEmails gets the full list; any failure here is logged
                    // and the rest of the sync still runs.
                    List<String> ldapMails = getMailAddresses(attrs);
                    for (String email : ldapMails) {
                        if (acc.addEmail(email, ldapConfiguration.getSearchBase())) {
                            changed = true;
                        }
                    }
                    if (acc.removeNonExistingLdapEmails(ldapMails, ldapConfiguration.getSearchBase())) {
                        changed = true;
                    }
                } catch (Exception e) {
                    logWarning("Problem retrieving email addresses from LDAP for " + sAMAccountName
                            + ": " + e);
                }
            }

            // ----------------------- Check for double accounts by
            // email-----------------------
            Collection<Account> mergeCandidates = new ArrayList<Account>(acc.getEmails().size());
            Account samlAccount = null;
            // Any other account holding one of these addresses becomes a merge candidate, except
            // SAML accounts under the LDAP-after-SAML setting and, when email matching is off,
            // other LDAP accounts.
            for (String email : acc.getEmails()) {
                if (StringUtils.isBlank(email)) {
                    logWarning("Found account " + acc.getUsername() + " with empty email");
                    continue;
                }
                Account check = accountStore.findByEmail(email);
                if (check == null || acc.equals(check)) {
                    continue;
                }
                if (check.authByShibboleth() && isLdapDisabledAfterSaml()) {
                    logWarning(acc + ": Not merging SAML account " + check + " sharing the address " + email);
                    // When several SAML accounts share addresses with this one, the last one found
                    // is kept.
                    samlAccount = check;
                    continue;
                }
                if (!ldapConfiguration.isMatchEmail() && check.authByLDAP()) {
                    // Not merging accounts in this case
                    continue;
                }

                mergeCandidates.add(check);
                changed = true;
            }

            // A successful takeover deletes the account just synchronized, so the SAML account is
            // returned in its place; otherwise synchronization continues with acc.
            if (samlAccount != null && takeOverStubAccount(acc, ldapDistinguishedName, samlAccount)) {
                // The SAML account has been taken over
                return samlAccount;
            }

            // Synchronize the remaining account data
            changed |= syncAccountData(acc, attrs);
            // ----------------------- END Synchronize account
            // data---------------------------

            if (changed) {
                // Candidates are merged into acc through the store; with no candidates the call
                // gets an empty array.
                accountStore.mergeInto(acc, mergeCandidates.toArray(new Account[0]));
                // Reset after the merge, so the store and syncFederation below run only when the
                // activation-date check that follows sets it again.
                changed = false;
                for (Account candidate : mergeCandidates) {
                    logInfo(acc + ": Merged account " + candidate +
                        " into it while synchronizing with LDAP");
                }
            }

            if (acc.getActivationDate() == null) {
                acc.setActivationDate(new java.util.Date());
                changed = true;
            }

            if (changed) {
                if (isInfo()) {
                    logInfo("retrieveAccount: Sync account data from LDAP: " + acc.getUsername());
                }

                // Final step: save!
                accountStore.store(acc);
                // Federation runs only after the account has been stored.
                syncFederation(acc);
            }
            return acc;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * @return A SAML account whose username or email matches the LDAP user;
     *  null otherwise.
     */
    Account findSamlAccount(Attributes attrs, String sAMAccountName) {
        // Only when LDAP synchronization is disabled after SAML
        if (accountStore == null || !isLdapDisabledAfterSaml()) {
            // Without the LDAP-after-SAML setting no SAML lookup is made at all.
            return null;
        }

        // Let's check for a SAML account with the LDAP username or email
        List<String> keys = new ArrayList<String>(getMailAddresses(attrs));
        // Keys are tried in order: LDAP mail addresses, then the lower-cased name, then the mapped
        // username; the first key that resolves to a SAML account wins.
        keys.add(sAMAccountName.trim().toLowerCase());

        // Also check the username mapped from LDAP
        String samAccountNameFromAD = getAttributeValue(attrs, ldapConfiguration.getMappingUsername(),
                null);
        if (StringUtils.isNotBlank(samAccountNameFromAD)) {
            keys.add(samAccountNameFromAD.trim().toLowerCase());
        }
        for (String key : keys) {
            // Each key is tried as a username and then as an email address; a match that is not a
            // SAML account is passed over.
            Account found = accountStore.findByUsername(key);
            if (found == null) {
                found = accountStore.findByEmail(key);
            }
            if (found != null && found.authByShibboleth()) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return true if the stub account has been taken over, false otherwise
     */
    private boolean takeOverStubAccount(Account ldapAccount, String ldapDistinguishedName,
            Account samlAccount) {
        // An account is treated as a stub only if it never logged in and has neither folders nor
        // devices; any other account is kept.
        if (ldapAccount.getLastLoginDate() == null && ldapAccount.getFolders().isEmpty()
                && ldapAccount.getDevices().isEmpty()) {
            InvitationDAO invitationDAO = DAOProvider.getInstance(getController()).getInvitationDAO();
            // Pending invitations are readdressed to the SAML username before the stub is deleted,
            // so they survive its removal.
            for (Invitation invitation : invitationDAO.findByRecipient(ldapAccount)) {
                invitation.setRecipient(samlAccount.getUsername());
                invitationDAO.store(invitation);
                logInfo(samlAccount + ": Took over invitation to " + invitation.folder
                        + " addressed to stub account " + ldapAccount.getUsername());
            }
            logInfo(ldapAccount + ": Deleting stub account, LDAP user " + ldapDistinguishedName
                    + " is the SAML account " + samlAccount);
            accountStore.delete(ldapAccount);
            return true;
        }
        logWarning(ldapAccount + ": Kept as LDAP account although LDAP user " + ldapDistinguishedName
                + " is the SAML account " + samlAccount + ". Last login: " + ldapAccount.getLastLoginDate()
                + ", folders: " + ldapAccount.getFolders().size() + ", devices: "
                + ldapAccount.getDevices().size());
        return false;
    }

    /**
     * Read from the configuration on each call, so a changed setting applies to the next lookup.
     */
    private boolean isLdapDisabledAfterSaml() {
        return ConfigurationServerEntry.AUTH_DISABLED_LDAP_AFTER_SAML
                .getValueBoolean(getController());
    }

    /**
     * @return the email addresses mapped from LDAP
     */
    private List<String> getMailAddresses(Attributes attrs) {
        // Returned empty, never null, when no mail mapping is configured.
        List<String> ldapMails = new ArrayList<String>();
        if (StringUtils.isBlank(ldapConfiguration.getMappingMail())) {
            return ldapMails;
        }
        // The mapping may name several attributes separated by commas; values of all of them are
        // collected.
        String[] emailKeys = ldapConfiguration.getMappingMail().split(",");
        for (String key : emailKeys) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            Collection<String> values = getAttributeValues(attrs, key);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                int i = value.indexOf(':');
                if (i >= 0) {
                    String type = value.substring(0, i).toUpperCase();
                    value = value.substring(i + 1);
                    if (!"SMTP".equals(type)) {
                        // Skip non-SMTP addresses
                        continue;
                    }
                }
                // Validity is checked on the untrimmed value; stored addresses are trimmed and
                // lower-cased.
                if (MailService.isValidEmail(value)) {
                    ldapMails.add(value.trim().toLowerCase());
                }
            }
        }
        return ldapMails;
    }

    private void syncFederation(Account account) {
        // Accounts that are already federated, and servers without federation, are left alone.
        if (account.isFederatedAccount()
                || !ConfigurationEntry.SERVER_FEDERATION_ENABLED
                        .getValueBoolean(getController())) {
            return;
        }
        AccountMerger accountMerger = new AccountMerger(getController());
        accountMerger.federate(account);
    }

    /**
     * Collects every value of one attribute as strings; a read error ends the loop and returns
     * what was read so far, and a missing attribute gives an empty list.
     */
    private Collection<String> getAttributeValues(Attributes attrs, String key) {
        Collection<String> result = new ArrayList<String>();
        try {
            Attribute mail = attrs.get(key);
            if (mail != null) {
                for (NamingEnumeration<?> e = mail.getAll(); e.hasMore();) {
                    result.add((String) e.next());
                }
            }
        } catch (NamingException e) {
        }
        return result;
    }

    /**
     * Updates the account's data from the LDAP attributes if needed.
     *
     * @param account
     *            The parent Account
     * @param attrs
     *            The attributes to be synchronized
     * @return true if any data was changed
     */
    private boolean syncAccountData(final Account account, final Attributes attrs) {
        // Each helper reports its own change and the flags are or-ed, so every helper runs
        // whatever the earlier ones returned.
        boolean changed = syncUsername(attrs, account);

        changed |= syncName(attrs, account);

        changed |= syncTitle(attrs, account);

        changed |= syncTelephone(attrs, account);

        changed |= syncCustomFields(attrs, account);

        // Organizational units are synchronized only for an org depth of at least 1.
        if (ldapConfiguration.getOrgDepth() >= 1) {
            changed |= syncOrgUnits(account);
        }
        // Group synchronization also fills importedGroups for the reply of runImport.
        if (ldapConfiguration.isSyncGroupsEnabled()) {
            changed |= syncGroups(account);
        }

        changed |= syncExpiration(attrs, account);

        changed |= syncValidFrom(attrs, account);

        changed |= syncQuota(attrs, account);

        // Only accounts that already have notes, none of which mention the import, get the dated
        // import note.
        if (StringUtils.isNotBlank(account.getNotes())
                && !account.getNotes().contains(
                        "Imported from LDAP/Active Directory")) {
            account.addNotesWithDate("Imported from LDAP/Active Directory");
            changed = true;
        }
        return changed;
    }

    private boolean syncOrgUnits(Account account) {
        // A new importer per call; its return value is taken as the change flag.
        return new OrgUnitImporter(getController(), ldapConfiguration).importOrgUnits(account);
    }

    private boolean syncGroups(Account account) {
        // Snapshot of the groups before the import, used to detect a change.
        List<Group> groups = new ArrayList<Group>(account.getGroups());
        new GroupImporter(getController(), ldapConfiguration).importGroups(account,
                ldapConfiguration.getSearchBase(),
                ldapConfiguration.getGroupsMemberOf(),
                ldapConfiguration.getGroupsExpression());
        // Every group with a DN is recorded, including groups the account already belonged to.
        for (Group group : account.getGroups()) {
            if (StringUtils.isNotBlank(group.getLdapDN())) {
                importedGroups.add(group.getLdapDN());
            }
        }
        // Example: before [A, B] and after [A, C] have the same size, so the loop finds B differs
        // from C and reports a change; [A, B] against [B, A] also counts, because order is
        // compared.
        boolean ret = account.getGroups().size() != groups.size();
        if (account.getGroups().size() == groups.size()) {
            List<Group> after = new ArrayList<Group>(account.getGroups());
            for (int i = 0; i < after.size(); i++) {
                if (!after.get(i).equals(groups.get(i))) {
                    return true;
                }
            }
        }
        return ret;
    }

    private boolean syncExpiration(Attributes attrs, Account account) {
        String mappingExpiration = ldapConfiguration.getMappingExpiration();
        String expirationStr = getAttributeValue(attrs, mappingExpiration);

        // A blank value or unset mapping leaves the date untouched.
        if (StringUtils.isNotBlank(expirationStr)) {
            Date originalDate = account.getOSSubscription().getValidTill();
            Date expirationDate = null;
            try {
                // On a parse failure expirationDate stays null, so a previously set date is
                // cleared and reported as a change.
                expirationDate = DateUtil.parseDate(expirationStr);
            } catch (ParseException e) {
                logInfo("Could not parse the expiration date '" + expirationStr
                        + "' for account " + account);
            }

            account.getOSSubscription().setValidTill(expirationDate);

            // A change is reported only when the new date differs from the old one.
            return !Util.equals(expirationDate, originalDate);
        }
        return false;
    }

    /**
     * Same steps as syncExpiration for the start date: a blank value leaves it, an unparsable one
     * clears it.
     */
    private boolean syncValidFrom(Attributes attrs, Account account) {
        String mappingValidFrom = ldapConfiguration.getMappingValidFrom();
        String validFromStr = getAttributeValue(attrs, mappingValidFrom);

        if (StringUtils.isNotBlank(validFromStr)) {
            Date originalDate = account.getOSSubscription().getValidFrom();
            Date validFromDate = null;
            try {
                validFromDate = DateUtil.parseDate(validFromStr);
            } catch (ParseException e) {
                logInfo("Could not parse the expiration date '" + validFromStr
                        + "' for account " + account);
            }

            account.getOSSubscription().setValidFrom(validFromDate);

            return !Util.equals(validFromDate, originalDate);
        }
        return false;
    }

    private boolean syncQuota(Attributes attrs, Account account) {
        String mappingQuota = ldapConfiguration.getMappingQuota();
        String quotaStr = getAttributeValue(attrs, mappingQuota);
        // With a quota mapping but no value the storage size becomes -1, unlimited, yet false is
        // returned, so this alone does not get the account stored.
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingQuota()) && StringUtils.isBlank(quotaStr)) {
            // If there is no quota set -> set to unlimited.
            account.getOSSubscription().setStorageSize(-1L);
            return false;
        }

        if (StringUtils.isNotBlank(quotaStr)) {
            String quotaUnit = ldapConfiguration.getQuotaUnit();
            // A non-numeric value throws NumberFormatException out of the synchronization, which
            // importPage records as a failed account.
            long quota = Long.parseLong(quotaStr);

            // Example: "5" with unit "GB" gives 5 × 1073741824 = 5368709120; any unit other than
            // KB, MB or GB keeps the raw number.
            switch (quotaUnit) {
                case "KB":
                    quota = quota * 1024L;
                    break;
                case "MB":
                    quota = quota * 1048576L;
                    break;
                case "GB":
                    quota = quota * 1073741824L;
                    break;
                default:
                    break;
            }

            account.getOSSubscription().setStorageSize(quota);
            // Reports a change whenever a quota value is present, even one equal to the old size.
            return true;
        }
        return false;
    }

    private boolean syncUsername(Attributes attrs, Account account) {
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingUsername())) {
            String ldapValue = getAttributeValue(attrs, ldapConfiguration.getMappingUsername());
            // The comparison ignores case. An entry without the attribute keeps the username.
            if (StringUtils.isNotBlank(ldapValue) && !account.getUsername().equalsIgnoreCase(ldapValue)) {
                // Stored exactly as LDAP returns it, without lower-casing.
                account.setUsername(ldapValue);
                return true;
            }
        }
        return false;
    }

    private boolean syncTelephone(Attributes attrs, Account account) {
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingTelephone())) {
            String ldapValue = getAttributeValue(attrs,
                    ldapConfiguration.getMappingTelephone());
            // With a mapping set, an absent attribute yields "" and overwrites the stored
            // telephone; a null stored value always counts as a change.
            if (account.getTelephone() == null
                    || !account.getTelephone().equals(ldapValue)) {
                account.setTelephone(ldapValue);
                return true;
            }
        }
        return false;
    }

    private boolean syncTitle(Attributes attrs, Account account) {
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingTitle())) {
            String ldapValue = getAttributeValue(attrs, ldapConfiguration.getMappingTitle());
            // Follows the same rule as the telephone number.
            if (account.getTitle() == null || !account.getTitle().equals(ldapValue)) {
                account.setTitle(ldapValue);
                return true;
            }
        }
        return false;
    }

    private boolean syncCustomFields(Attributes attrs, Account account) {
        // Each of the three fields follows the telephone rule on its own; the result is true if
        // any of them changed.
        boolean changed = false;
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom1())) {
            String ldapValue = getAttributeValue(attrs,
                    ldapConfiguration.getMappingCustom1());
            if (account.getCustom1() == null || !account.getCustom1().equals(ldapValue)) {
                account.setCustom1(ldapValue);
                changed = true;
            }
        }
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom2())) {
            String ldapValue = getAttributeValue(attrs,
                    ldapConfiguration.getMappingCustom2());
            if (account.getCustom2() == null || !account.getCustom2().equals(ldapValue)) {
                account.setCustom2(ldapValue);
                changed = true;
            }
        }
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom3())) {
            String ldapValue = getAttributeValue(attrs,
                    ldapConfiguration.getMappingCustom3());
            if (account.getCustom3() == null || !account.getCustom3().equals(ldapValue)) {
                account.setCustom3(ldapValue);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * A mapped display name takes precedence over the separate given name, surname and common name
     * mappings.
     */
    boolean syncName(final Attributes attrs, final Account account) {
        String displayName = getAttributeValue(attrs,
                ldapConfiguration.getMappingDisplayName());
        if (StringUtils.isNotBlank(displayName)) {
            return applyFullName(account, displayName);
        }

        boolean changed = false;
        changed |= syncGivenName(attrs, account);
        changed |= syncSurname(attrs, account);
        changed |= syncCommonName(attrs, account);
        return changed;
    }

    /**
     * Splits at the first space: "Anna Maria Schmidt" gives first name "Anna" and surname "Maria
     * Schmidt", while "Cher" gives first name "Cher" and a null surname. Nothing is written when
     * both parts already match.
     */
    private static boolean applyFullName(Account account, String displayName) {
        String trimmed = displayName.trim();
        int p = trimmed.indexOf(' ');
        String givenName;
        String surname;
        if (p > 0) {
            givenName = trimmed.substring(0, p).trim();
            surname = trimmed.substring(p).trim();
        } else {
            givenName = trimmed;
            surname = null;
        }
        if (Util.equals(givenName, account.getFirstname())
            && Util.equals(surname, account.getSurname())) {
            return false;
        }
        account.setFirstname(givenName);
        account.setSurname(surname);
        return true;
    }

    private boolean syncCommonName(Attributes attrs, Account account) {
        String commonName = getAttributeValue(attrs,
                ldapConfiguration.getMappingCommonName());

        if (StringUtils.isBlank(account.getFirstname()) &&
                StringUtils.isBlank(account.getSurname()) &&
                StringUtils.isNotBlank(commonName)) {
            return applyFullName(account, commonName);
        }
        return false;
    }

    private boolean syncSurname(Attributes attrs, Account account) {
        String surname = getAttributeValue(attrs,
                ldapConfiguration.getMappingSurname());

        // A null stored surname is always overwritten, even with "" for an absent attribute.
        if (account.getSurname() != null && account.getSurname().equals(surname)) {
            return false;
        }
        account.setSurname(surname);
        return true;
    }

    private boolean syncGivenName(Attributes attrs, Account account) {
        // FIRSTNAME [MIDDLENAME] -> FIRSTNAME
        String firstName = getAttributeValue(attrs,
                ldapConfiguration.getMappingGivenName());
        String middleName = getAttributeValue(attrs,
                ldapConfiguration.getMappingMiddleName());

        boolean changed = false;
        // Example: given name "John" and middle name "Paul" give the first name "John Paul"; a
        // blank given name leaves the first name untouched.
        if (StringUtils.isNotBlank(firstName)) {
            String namesToImport = firstName;
            if (StringUtils.isNotBlank(middleName)) {
                namesToImport += " " + middleName;
            }

            if (account.getFirstname() == null
                    || !account.getFirstname().equals(namesToImport)) {
                account.setFirstname(namesToImport);
                changed = true;
            }
        }
        return changed;
    }

    private String getAttributeValue(Attributes attrs, String key) {
        // Without a check value, the first value of the first present attribute is returned.
        return getAttributeValue(attrs, key, null);
    }

    /**
     * @param attrs
     *            Attributes to get value for
     * @param key
     *            key containing the name of atributte to retrieve, i.e. sn. Can contain multiple attribute names separated by comma.
     * @param attributeValueCheck
     *            value to return if the attribute contains it
     * @return "" if key is blank or no attribute value was found.
     */
    private String getAttributeValue(Attributes attrs, String key,
            String attributeValueCheck) {
        // Null attributes throw through Reject; a blank key returns "".
        Reject.ifNull(attrs, "No Attributes to get value " + key + " for");
        String attr = "";
        if (StringUtils.isBlank(key)) {
            return attr;
        }
        // Example: the key "mail,userPrincipalName" reads mail and turns to userPrincipalName only
        // when mail is absent or cannot be read.
        String[] attributeNames = key.split(",");
        for (String currentKey : attributeNames) {
            Attribute attribute = attrs.get(currentKey);
            if (attribute != null) {
                try {
                    // Without a check value, the first value of the first readable attribute ends
                    // the search.
                    if (StringUtils.isBlank(attributeValueCheck)) {
                        attr = (String) attribute.get();
                        break;
                    } else {
                        @SuppressWarnings("unchecked")
                        NamingEnumeration<String> en = (NamingEnumeration<String>) attribute
                                .getAll();
                        while (en.hasMore()) {
                            String string = en.next();
                            // A matching check value is returned at once; otherwise the
                            // attribute's first value is used, so the check only chooses between
                            // values of the same attribute.
                            if (attributeValueCheck.equals(string)) {
                                return string;
                            }
                        }
                        attr = (String) attribute.get();
                        break;
                    }
                } catch (NamingException e) {
                    // A failed read moves on to the next attribute name.
                    logFine("Could not get attribute value for " + currentKey);
                }
            }
        }
        return attr;
    }

    /**
     * The union of every configured mapping plus userPrincipalName, userAccountControl and mail,
     * which importPage and isAccountEnabled read whatever the mappings are.
     */
    private String[] getSearchAttributes() {

        return compileAttributeNames(ldapConfiguration.getMappingUsername(), ldapConfiguration.getMappingGivenName(),
                ldapConfiguration.getMappingCommonName(), ldapConfiguration.getMappingMiddleName(), ldapConfiguration.getMappingSurname(),
                ldapConfiguration.getMappingDisplayName(), ldapConfiguration.getMappingTelephone(), ldapConfiguration.getMappingTitle(),
                ldapConfiguration.getMappingCustom1(), ldapConfiguration.getMappingCustom2(), ldapConfiguration.getMappingCustom3(),
                ldapConfiguration.getMappingExpiration(), ldapConfiguration.getMappingValidFrom(), ldapConfiguration.getMappingQuota(),
                ldapConfiguration.getMappingMail(),
                 "userPrincipalName", "userAccountControl", "mail");
    }

    /**
     * Splits comma lists and drops blanks and duplicates; the order of the returned array is
     * whatever the HashSet yields.
     */
    private String[] compileAttributeNames(String... attributeNames) {
        Reject.ifNull(attributeNames, "No Attributes for compiling passed");
        Set<String> compiledAttributeNames = new HashSet<>(30);
        for (String string : attributeNames) {
            addAttributeNames(compiledAttributeNames, string);
        }
        compiledAttributeNames.remove("");
        compiledAttributeNames.remove(null);
        return compiledAttributeNames.toArray(new String[0]);
    }

    /**
     * Add attribute names of an attribute list.
     * @param compiledAttributeNames
     * @param canBeSeparated concatenated attribute names (separated by commas) or <code>null</code>.
     */
    private void addAttributeNames(Set<String> compiledAttributeNames, String canBeSeparated) {
        // Unset mappings arrive as null and add nothing.
        if (canBeSeparated == null) {
            return;
        }
        String[] attributeNames = canBeSeparated.split(",");
        for (String mapping : attributeNames) {
            if (StringUtils.isNotBlank(mapping)) {
                compiledAttributeNames.add(mapping);
            }
        }
    }

    /**
     * Outcome of one page; runImport turns a failure into a message key and reads accountCount.
     */
    public enum ImportResult {
        SUCCESSFUL,
        FAILED_READ_NEXT_ELEMENT,
        FAILED_RETRIEVE_ATTRIBUTES,
        FAILED_IMPORT_ACCOUNT,
        FAILED_MAXIMUM_EXCEEDED,
        STOPPED_SHUTDOWN;

        private final String keyPrefix = "ldap.import.";

        /**
         * One field per constant, shared by every page that ends with that result; importPage sets
         * it just before returning.
         */
        private long accountCount = 0;

        /**
         * Example: FAILED_MAXIMUM_EXCEEDED gives "ldap.import.failed_maximum_exceeded".
         */
        public String getMessageKey() {
            return keyPrefix + name().toLowerCase();
        }

        public void setAccountCount(long accountCount) {
            this.accountCount = accountCount;
        }
    }
}
