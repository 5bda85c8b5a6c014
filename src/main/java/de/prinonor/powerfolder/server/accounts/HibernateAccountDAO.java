/*
 * Stores, deletes and queries user accounts through Hibernate, mixing Criteria queries, native SQL
 * and direct JDBC updates. Writes funnel into persistAccount, which applies organization limits
 * and stores the device and folder records an account refers to. It then merges or persists the
 * account under a per-account lock, and the caller commits. Deletes and merges first clean up
 * invitations, file links, tokens and device sessions. Two short-lived caches, oidCache by OID and
 * ownerCache by folder, are filled by the finders and stores and cleared by deletes, direct
 * updates and the invalidate methods. After each commit, listeners are told at once, or, when a
 * scheduler is given, per OID in a batch flushed notifyDelay milliseconds later.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.PermissionConstants;
import de.prinonor.powerfolder.server.cluster.exceptions.DomainRestrictedException;
import de.prinonor.powerfolder.server.cluster.exceptions.MaxAccountsException;
import de.prinonor.powerfolder.server.cluster.exceptions.MaxUsersException;
import de.prinonor.powerfolder.server.cluster.exceptions.StorageLimitException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FileLinkDAO;
import de.prinonor.powerfolder.server.dao.InvitationDAO;
import de.prinonor.powerfolder.server.dao.MemberInfoDAO;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Hibernate-backed account store. Every public method opens its own session through the HibernateManager and
 * commits or rolls it back before returning. Methods that return accounts walk their lazy
 * collections while the session is open, then call convertCollections in a finally block.
 */
public class HibernateAccountDAO extends AbstractHibernateDAO<Account> implements
    AccountStore {

    /**
     * Delay in milliseconds between the first queued notification and the flush that delivers it,
     * read by scheduleNotify each time it schedules; being public, static and not final, a change
     * applies to every instance and to every flush scheduled afterwards.
     */
    public static long notifyDelay = 610L;

    /**
     * Number of accounts storeAll commits per transaction: 600 accounts go out as batches of 250,
     * 250 and 100, each in its own session, so a failure rolls back only its own batch while
     * earlier batches stay committed.
     */
    private static final int batchSize = 250;

    /**
     * Property paths into the embedded osSubscription; findByFilter with disabledOnly keeps
     * accounts where either of these two dates is set.
     */
    private static final String disabledExpirationDateProperty =
        "osSubscription.disabledExpirationDate";
    private static final String disabledUsageDateProperty =
        "osSubscription.disabledUsageDate";

    /**
     * Per-account locks handed out by lockAccount and dropped by unlockAccount once no thread
     * holds or waits for them, so the map only holds accounts currently being written. Keys are
     * Account objects, so lookups follow Account's equals and hashCode.
     */
    private final Map<Account, ReentrantLock> accountLocks;

    /**
     * Cache by OID kept five seconds: findByID answers from it without a session, while findByOID,
     * persistAccount and mergeInto put fresh instances in and the delete and direct-update methods
     * remove them.
     */
    private final SimpleCache<String, Account> oidCache = new SimpleCache<>(
        5L, TimeUnit.SECONDS);
    /**
     * Owner cache filled only by findOwner, keyed by the resolved folder and kept a minute;
     * persistAccount and delete drop every entry whose value equals the account being written.
     */
    private final SimpleCache<FolderInfo, Account> ownerCache = new SimpleCache<>(
        1L, TimeUnit.MINUTES);

    /**
     * Held for the whole of flushNotifications, so two flushes never deliver events at the same
     * time.
     */
    private final ReentrantLock notifyLock = new ReentrantLock();
    /**
     * True from the moment a flush is scheduled until that flush finishes, so scheduleNotify keeps
     * at most one task pending.
     */
    private final AtomicBoolean notifyScheduled = new AtomicBoolean(false);
    /**
     * Dispatcher built by ListenerSupportFactory; calls on it reach the listeners registered
     * through addListener, and the notify methods skip all work while it is null.
     */
    private AccountListener listener;
    /**
     * Pending update notifications keyed by account OID, filled only when a scheduler is set; a
     * later event for the same OID replaces the earlier entry, so each flush reports an account at
     * most once per map.
     */
    private final Map<String, Account> changedAccounts;
    /**
     * Accounts deleted since the last flush; flushNotifications reports them before any updates.
     */
    private final Map<String, Account> removedAccounts;
    /**
     * Accounts whose last login changed, filled only through updateLastLogin and reported last in
     * each flush.
     */
    private final Map<String, Account> loginChangedAccounts;
    /**
     * When null, listener calls happen synchronously on the thread that committed; otherwise they
     * are deferred to a task on this executor.
     */
    private final ScheduledExecutorService scheduler;
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Builds a store without a scheduler, so notifications are delivered synchronously right after
     * each commit.
     */
    public HibernateAccountDAO(DAOProvider dao) {
        this(dao, null);
    }

    public HibernateAccountDAO(DAOProvider dao,
        ScheduledExecutorService scheduler) {

        super(dao);
        listener = ListenerSupportFactory.createListenerSupport(
            AccountListener.class);
        this.scheduler = scheduler;
        // All four maps come from Util.createConcurrentHashMap, since request threads fill the
        // notification maps while the flush task on the scheduler's thread iterates and drains
        // them.
        this.accountLocks = Util.createConcurrentHashMap();
        this.changedAccounts = Util.createConcurrentHashMap();
        this.removedAccounts = Util.createConcurrentHashMap();
        this.loginChangedAccounts = Util.createConcurrentHashMap();
    }

    /**
     * Merges the given accounts into account0 in one session: each merged account's received and
     * sent invitations, file links and folder permissions move onto account0, redundant
     * invitations are pruned, account0 is stored and the merged accounts are deleted. account0 is
     * changed in place. A runtime failure rolls everything back and is rethrown; listeners get
     * removed events from delete and one updated event for account0 after the final commit.
     */
    @Override
    public void mergeInto(final Account account0,
        final Account... accounts) {

        final ProfilingEntry pe = Profiling.start();
        Session sess = hibernateManager.getTransactionalSession();
        try {
            // A null varargs array skips all migration and deletion, so the call only stores
            // account0.
            if (accounts != null) {

                // Migrate permissions over
                InvitationDAO invitationDAO = daoProvider.getInvitationDAO();
                FileLinkDAO fileLinkDAO = daoProvider.getFileLinkDAO();

                // Folder id to permission, seeded with account0's own folder permissions and
                // extended with each merged account's below; when a folder appears twice, the
                // later permission replaces the earlier one here.
                Map<String, FolderPermission> accountPerms = new HashMap<>();
                for (Permission accountP0 : account0.getPermissions()) {
                    if (accountP0 instanceof FolderPermission) {
                        accountPerms.put(((FolderPermission) accountP0).getFolder()
                                .getId(),
                            (FolderPermission) accountP0);
                        logger.fine(account0+ " has FolderPermission " + accountP0);
                    }
                }

                // Folder id to the invitation account0 currently holds for that folder; kept
                // current as invitations are moved, so later merged accounts are compared against
                // the newest one.
                Map<String, Invitation> accountInvi = new HashMap<>();
                for (Invitation inv : invitationDAO.findByRecipient(account0)) {
                    accountInvi.put(inv.folder.id, inv);
                    logger.fine(account0 + " received Invitation "+ accountInvi);
                }

                for (Account acc : accounts) {

                    // Each received invitation falls into one of four cases, checked in order:
                    // sent by account0 (deleted), covered by account0's folder permission
                    // (deleted), covered by account0's other invitation for the folder (left in
                    // place), or otherwise copied to account0, replacing a weaker invitation if
                    // there is one.
                    for (Invitation inv : invitationDAO.findByRecipient(acc)) {
                        //delete self invitations
                        if (inv.getSender().equals(account0.getUsername())){
                            invitationDAO.delete(inv);
                            logger.fine("Account "+account0+" is sender deleting invitation "+ accountInvi);
                            continue;
                        }
                        //delete invitation if account0 already has better permission
                        FolderPermission perm = accountPerms.get(inv.folder.id);
                       // implies or equals: an invitation granting no more than account0 already
                       // has on the folder is deleted rather than moved.
                       if (perm != null && (perm.implies(inv.getPermission()) || perm.equals(inv.getPermission()))) {
                                invitationDAO.delete(inv);
                               logger.fine("Permission "+inv.getPermission()+ "is already existing deleting  "+inv);
                               continue;
                        }
                        //delete invi if there is another with better permission in account0
                        Invitation inviAccount0 = accountInvi.get(inv.folder.id);
                        // Comparing OIDs keeps an invitation from being weighed against itself.
                        if (inviAccount0 != null && !(inviAccount0.getOID().equals(inv.getOID()))) {
                            if (inviAccount0.getPermission().implies(inv.getPermission())|| inviAccount0.getPermission().equals(inv.getPermission())){
                                continue;
                            }
                            // The incoming invitation grants more, so account0's weaker one is
                            // deleted before the stronger copy is stored below.
                            invitationDAO.delete(inviAccount0);
                            logger.fine("Invitation "+inv +" has higher permission deleting existing Invitation "+inviAccount0);
                        }
                        //Move Invitation To account0
                        Invitation newInv = new Invitation(inv);
                        // A copy with account0 as recipient is stored instead of changing the
                        // original, which stays with the merged account.
                        newInv.setRecipient(account0.getUsername());
                        invitationDAO.store(newInv);
                        logger.fine("Invitation"+newInv+"stored With "+account0+" as recipient");
                        // The stored copy is what account0 holds now (recording the
                        // original here let a later, stronger invitation delete the original
                        // and leave account0 with two invitations).
                        accountInvi.put(inv.folder.id, newInv);
                    }

                    // Migrate invitations already sent from acc (could be
                    // "to account0" or "to someone else".)
                    for (Invitation inv : invitationDAO.findBySender(acc)) {
                        logger.fine(acc+ "has sent some invitation");
                        // An invitation the merged account sent to account0 would turn into a
                        // self-invitation and is deleted; any other sent invitation is copied with
                        // account0 as sender.
                        if (inv.getRecipient().equals(account0.getUsername())){
                            invitationDAO.delete(inv);
                            logger.fine("deleting "+inv +"because receiver is "+account0);
                        } else {
                            Invitation invi2Account0 = new Invitation(inv);
                            invi2Account0.setSender(account0.getUsername());
                            invitationDAO.store(invi2Account0);
                            logger.fine(inv + " moved sender to "+account0);
                        }
                    }

                    // Each file link created by the merged account gets account0 as creator and is
                    // stored again.
                    for (FileLink fl : fileLinkDAO.findByAccount(acc)) {
                        fl.setCreator(account0.createInfo());
                        fileLinkDAO.store(fl);
                        logger.fine("FileLInk "+fl+" Creator changed to "+account0);
                    }

                    // The merged account's folder permissions join the map used by the
                    // plausibility check, so an invitation made redundant by a permission account0
                    // gains only through this merge is removed too.
                    for (Permission accountP : acc.getPermissions()) {

                        if (accountP instanceof FolderPermission) {
                            accountPerms.put(((FolderPermission) accountP).getFolder()
                                    .getId(),
                                (FolderPermission) accountP);
                        }
                    }
                    logger.fine("starting accounts merge");
                    // Runs after the invitation and link migration, which still read acc's own
                    // invitations and permissions.
                    account0.mergeAccounts(acc);
                    logger.fine(account0 + " and "+ acc +" merged ");
                }
                //Run a plausibility Check
                for (Invitation inv : invitationDAO.findByRecipient(account0)) {
                    // Example: through the merge account0 gained owner permission on folder F and
                    // still holds a lesser invitation for F; the permission implies the
                    // invitation's, so the invitation is deleted.
                    FolderPermission perm = accountPerms.get(inv.folder.id);
                    if (perm != null && (perm.implies(inv.getPermission()) || perm.equals(inv.getPermission()))) {
                        invitationDAO.delete(inv);
                        logger.fine("deleted "+inv+ "  existing permission "+perm+" is higher ");
                    }
                }
            }

            // The merged accounts are deleted only after account0 has passed persistAccount's
            // organization and license checks; if one of those throws, nothing has been deleted
            // and the whole session is rolled back.
            persistAccount(sess, account0);

            // delete() logs and swallows its own failures, so a merged account that could not be
            // deleted does not stop the commit.
            if (accounts != null) {
                for (Account acc : accounts) {
                    delete(acc);
                }
            }

            hibernateManager.commit(sess);
            // Listeners hear of account0 only after the commit, so they never see a merge that was
            // rolled back.
            notifyUpdated(account0);
        } catch (RuntimeException e) {
            hibernateManager.rollback(sess);
            throw e;
        } finally {
            // Runs on success and failure alike, so account0 always leaves with converted
            // collections; the finally also refreshes oidCache with this instance.
            if (account0 != null) {
                account0.convertCollections();
            }
            oidCache.put(account0.getOID(), account0);
            Profiling.end(pe);
        }
    }

    /**
     * Splits the array into batches of batchSize and hands each to storeBatch. A failure stops at
     * that batch: earlier batches stay committed and later ones are never tried. Unlike store,
     * this path makes no deadlock retry.
     */
    @Override
    public void storeAll(Account... accounts) {
        for (int i = 0; i < accounts.length; i += batchSize) {
            final Account[] batch = Arrays.copyOfRange(accounts, i,
                Math.min(i + batchSize, accounts.length));
            storeBatch(batch);
        }
    }

    /**
     * Persists every account of the batch in one session, commits once, and only then notifies, so
     * an exception from any account rolls back the whole batch and reports none of it.
     */
    private void storeBatch(Account[] batch) {
        final Session session = hibernateManager.getTransactionalSession();

        try {
            for (Account a : batch) {
                persistAccount(session, a);
            }

            hibernateManager.commit(session);
            for (Account account : batch) {
                notifyUpdated(account);
            }
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            // Every account of the batch is converted, including those persisted before a failure
            // and those never reached.
            for (Account account : batch) {
                if (account != null) {
                    account.convertCollections();
                }
            }
        }
    }

    /**
     * Stores one account, repeating the whole transaction while the failure is recognized by
     * Util.isMySQLDeadlock and the Waiter built with 5000 has not timed out. Any other runtime
     * exception is rethrown at once; when time runs out after deadlocks, the last deadlock
     * exception is thrown.
     */
    @Override
    public void store(final Account account) {
        RuntimeException lastException = null;
        Waiter w = new Waiter(5000);
        while (!w.isTimeout()) {
            try {
                // Actual call.
                storeOne(account);
                return;
            } catch (RuntimeException e) {
                lastException = e;
                if (Util.isMySQLDeadlock(e)) {
                    // Each retry goes through storeOne again and so gets a new session, since the
                    // failed one was rolled back.
                    w.waitABit();
                } else {
                    throw e;
                }
            }
        }
        // lastException is null only when the Waiter timed out before the first attempt; the
        // method then returns without having stored anything.
        if (lastException != null) {
            throw lastException;
        }
    }
    
    /**
     * One attempt: persist, commit, then notify; on a runtime failure the session is rolled back
     * and the exception goes up to store's retry loop.
     */
    private void storeOne(final Account account) {
        final Session session = hibernateManager.getTransactionalSession();
        try {
            persistAccount(session, account);
            hibernateManager.commit(session);
            notifyUpdated(account);
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
        }
    }

    /**
     * Validates the account, applies organization rules, stores the device and folder records it
     * refers to, then merges or persists it in the caller's session under the account's lock.
     * Nothing is committed here; the caller commits or rolls back. Breaking a limit throws
     * MaxUsersException, StorageLimitException, DomainRestrictedException or MaxAccountsException.
     */
    private void persistAccount(final Session session,
        final Account account) {

        Reject.ifNull(account, "Account is null");
        Reject.ifBlank(account.getUsername(), "Username is empty");
        Reject.ifFalse(account.isValid(), "Got invalid account: " + account);

        // Any owner lookup that returned this account may be stale after the write, so matching
        // ownerCache entries are dropped first.
        ownerCache.invalidateEntry(a -> account.equals(a));

        final ProfilingEntry pe = Profiling.start();

        // Organization rules run before the account lock is taken and read the organization and
        // other accounts through their own queries.
        if (account.isMemberOfOrganization()) {
            // Ensure valid organization
            Organization org = daoProvider.getOrganizationDAO().findByID(
                account.getOrganizationOID());

            if (org == null) {
                // Sorry, only valid organizations in here.
                account.setOrganizationOID(null);
            } else {
                // Check user limit of organization.
                if (org.hasMaxUsers()) {
                    // Counts members other than this account, so re-storing an existing member
                    // never counts itself. Example: maxUsers 10 with 9 others gives 10 > 9 and the
                    // store goes on; with 10 others it throws.
                    int members = countOtherOrganizationUsers(org,
                        account);

                    boolean allowAdd = org.getMaxUsers() > members;
                    if (!allowAdd) {
                        throw new MaxUsersException(org.getMaxUsers(),
                            org);
                    }
                }

                // Storage rules apply only when the organization's subscription is limited; an
                // account with an unlimited subscription cannot be stored into such an
                // organization at all.
                if (!org.getOSSubscription().isUnlimited()) {
                    if (account.getOSSubscription().isUnlimited()) {
                        throw new StorageLimitException(org,
                            account.createInfo());
                    }

                    // findByID may answer from oidCache; the stored copy is passed to
                    // calculateUsedStorage only when it already belongs to an organization,
                    // otherwise null is passed.
                    Account existing = findByID(account.getOID());
                    Account existingAccount = null;
                    if (existing != null && existing.isMemberOfOrganization()) {
                        existingAccount = existing;
                    }

                    // Example: organization storage 100 with 80 reported as used gives
                    // availStorage 20; an account asking for 25 throws StorageLimitException, one
                    // asking for 20 passes.
                    long availStorage = org.getOSSubscription()
                        .getStorageSize()
                        - daoProvider.getOrganizationDAO().calculateUsedStorage(org,
                        existingAccount);

                    if (account.getOSSubscription().getStorageSize() > availStorage)
                    {
                        throw new StorageLimitException(org,
                            account.createInfo());
                    }
                }
                // The domain list is checked against the username.
                if (org.isRestrictedToDomain() &&
                    !org.isInDomainList(account.getUsername()))
                {
                    throw new DomainRestrictedException(org,
                        account.createInfo());
                }
                // An organization member cannot outlive the organization's subscription: a missing
                // or later validTill is replaced by the organization's date, an earlier one is
                // kept.
                Date orgValidTill = org.getOSSubscription().getValidTill();
                if (orgValidTill != null) {
                    if (account.getOSSubscription().getValidTill() == null
                        || account.getOSSubscription().getValidTill()
                        .after(orgValidTill)) {

                        account.getOSSubscription().setValidTill(
                            orgValidTill);
                    }
                }
            }
        }

        // The lock is held from here through the merge or persist; the finally releases it even
        // when one of the stores below throws.
        ReentrantLock lock = lockAccount(account);
        try {
            // Device and folder records are stored before the account, so they exist when the
            // account referring to them is merged or persisted.
            MemberInfoDAO mDAO = daoProvider.getMemberInfoDAO();
            if (account.getLastLoginFrom() != null) {
                mDAO.store(account.getLastLoginFrom());
            }
            Collection<MemberInfo> devices = account.getDevices();
            if (devices != null) {
                for (MemberInfo device : devices) {
                    mDAO.store(device);
                }
            }
            FolderInfoDAO fiDAO = daoProvider.getFolderInfoDAO();
            FolderInfo dsf = account.getDefaultSynchronizedFolder();
            if (dsf != null) {
                fiDAO.storeIfMissing(dsf);
            }
            for (FolderInfo fInfo : account.getFolders()) {
                fiDAO.storeIfMissing(fInfo);
            }

            ServerInfo server = account.getServer();
            if (server != null) {
                server.migrateId();
            }

            // Looks the OID up in this session and Hibernate's caches to choose between merge for
            // a known account and persist for a new one.
            Object stored = session.get(Account.class, account.getOID());
            if (stored != null) {
                // Known account: the modification stamp takes the account from
                // WebAuth.getAccount().
                account.setModifiedNowBy(WebAuth.getAccount());
                if (stored == account && session.isReadOnly(account)) {
                    // Loaded read-only into the caller's transaction (findByServerPaged in the
                    // account check): merging the instance itself would write none of its
                    // changes, so it is merged into a fresh copy.
                    session.evict(account);
                }
                session.merge(account);
            } else {
                // A limit of zero or less disables the cap. Example: MAX_ACCOUNTS 5 with countAll
                // at 5 throws, so a sixth account is refused; updates of existing accounts are
                // never counted against it.
                if (LicenseLimits.MAX_ACCOUNTS > 0 &&
                    countAll() >= LicenseLimits.MAX_ACCOUNTS)
                {
                    throw new MaxAccountsException(
                        LicenseLimits.MAX_ACCOUNTS, account.createInfo());
                }

                // New accounts get a creation stamp and this very instance becomes persistent.
                account.setCreatedNowBy(WebAuth.getAccount());
                session.persist(account);
            }

            if (isFine()) {
                logFine("Stored " + account);
            }
        } finally {
            // oidCache receives this instance before the lock is released, so a findByID right
            // after the store answers with it.
            oidCache.put(account.getOID(), account);
            unlockAccount(account, lock);
            Profiling.end(pe);
        }
    }

    /**
     * Gets or creates the account's lock while holding the map's monitor, then waits for it
     * outside that monitor, so threads storing other accounts are not blocked. Interruption while
     * waiting becomes a RuntimeException, with no lock held.
     */
    private ReentrantLock lockAccount(Account account) {
        // One lock per account serializes concurrent stores of it.
        ReentrantLock lock;
        synchronized (accountLocks) {
            lock = accountLocks.get(account);
            if (lock == null) {
                lock = new ReentrantLock();
                accountLocks.put(account, lock);
            }
        }
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            throw new RuntimeException(
                "Interrupted while locking account for store");
        }
        return lock;
    }

    /**
     * Releases the lock and drops its map entry once nothing holds or waits for it. A mismatch
     * between the map entry and the given lock is only logged; the given lock is released anyway.
     */
    private void unlockAccount(Account account, ReentrantLock lock) {
        // Remove lock to cleanup the locks on a regular base.
        synchronized (accountLocks) {
            Lock myLock = accountLocks.get(account);
            if (myLock == null || myLock != lock) {
                logWarning("Unlock: Lock already cleaned up for "
                    + account + ". Expected: " + lock + " Actual: "
                    + myLock);
            }
            try {
                // An IllegalMonitorStateException means this thread did not hold the lock; it is
                // logged and cleanup goes on.
                lock.unlock();
            } catch (IllegalMonitorStateException e) {
                logFine("Unable to release lock on account. "
                    + account + ". " + e);
            }
            // The entry stays while threads are queued: a waiter already holds a reference to this
            // lock, and removing it would let a newcomer create a second lock for the same account
            // and write at the same time.
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                accountLocks.remove(account);
            }
        }
    }

    /**
     * Writes only lastLoginDate and lastLoginFrom_id with a direct JDBC UPDATE, skipping the
     * validation and organization checks of persistAccount. Failures are rolled back and never
     * thrown; deadlocks are not even logged.
     */
    @Override
    public void updateLastLogin(final Account account) {

        final ProfilingEntry pe = Profiling.start();
        // Values are read before the session starts, so the JDBC lambda uses only captured values;
        // a null lastLoginFrom writes NULL.
        final Date lastLoginDate = account.getLastLoginDate();
        final String lastLoginFromOID =
            account.getLastLoginFrom() != null
                ? account.getLastLoginFrom().getId()
                : null;
        final String accountOID = account.getOID();
        // The session factory is kept so the second-level cache can still be evicted after the
        // session has been committed.
        final Session s = hibernateManager.getTransactionalSession();
        final SessionFactory sf = s.getSessionFactory();
        try {
            ReentrantLock lock = lockAccount(account);
            try {
                s.doWork(conn -> {
                    try (PreparedStatement stmt = conn.prepareStatement(
                        "UPDATE Account SET lastLoginDate = ?, "
                            + "lastLoginFrom_id = ? WHERE oid = ?")) {
                        // The java.util.Date becomes a JDBC Timestamp through its milliseconds; a
                        // null date writes NULL.
                        stmt.setTimestamp(1, lastLoginDate != null ? new Timestamp(
                            lastLoginDate.getTime()) : null);
                        stmt.setString(2, lastLoginFromOID);
                        stmt.setString(3, accountOID);
                        stmt.executeUpdate();
                    }
                });
            } finally {
                // The cached instance is dropped even if the update failed, so the next findByID
                // reloads from the database.
                oidCache.invalidate(account.getOID());
                unlockAccount(account, lock);
            }
            if (isFiner()) {
                logFiner("Update last login of " + account + " to "
                    + lastLoginDate);
            }
            hibernateManager.commit(s);
            // The UPDATE bypassed Hibernate, so the second-level cache entry for this OID still
            // holds the old columns; evicting it after the commit makes later loads read the new
            // values.
            sf.evict(Account.class, accountOID);
            // Login changes use their own listener event and leave the WebAuth caches alone,
            // unlike notifyUpdated.
            notifyLoginChanged(account);
        } catch (RuntimeException e) {
            // Deadlocks are rolled back without a warning; any other failure is logged first.
            if (!Util.isMySQLDeadlock(e)) {
                logWarning("Unable to update last login date on "
                    + "account " + account.getUsername() + ". " + e);
            }
            hibernateManager.rollback(s);
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Writes only the otp column by direct JDBC, then evicts the cached entity. Unlike
     * updateLastLogin it informs no listener and logs every failure, deadlocks included. Failures
     * are rolled back and not thrown, so the caller cannot tell whether the OTP was stored.
     */
    @Override
    public void updateOTP(final Account account) {

        final ProfilingEntry pe = Profiling.start();
        final String otp = account.getOTP();

        final String oid = account.getOID();

        final Session s = hibernateManager.getTransactionalSession();
        final SessionFactory sf = s.getSessionFactory();
        try {
            ReentrantLock lock = lockAccount(account);
            try {
                s.doWork(conn -> {
                    try (PreparedStatement stmt = conn.prepareStatement(
                        "UPDATE Account SET otp = ? WHERE oid = ?")) {
                        stmt.setString(1, otp);
                        stmt.setString(2, oid);
                        stmt.executeUpdate();
                    }
                });
            } finally {
                oidCache.invalidate(account.getOID());
                unlockAccount(account, lock);
            }
            if (isFiner()) {
                logFiner("Update OTP of " + account);
            }
            hibernateManager.commit(s);
            // Evicted after the commit for the same reason as in updateLastLogin: the JDBC write
            // left the second-level cache entry stale.
            sf.evict(Account.class, oid);
        } catch (RuntimeException e) {
            logWarning("Unable to update OTP on "
                + "account " + account.getUsername() + ". " + e);
            hibernateManager.rollback(s);
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Deletes dependent rows first, then the account itself, all in one session. A failure is
     * logged and rolled back, and the exception is not passed on. notifyRemoved runs after the
     * lock is released, and only if the account was deleted.
     */
    @Override
    public void delete(Account account) {
        Reject.ifNull(account, "Account is null");

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        // The lock is taken before any deletion, so a concurrent store of the same account waits
        // until this delete has committed or rolled back.
        final ReentrantLock lock = lockAccount(account);
        boolean deleted = false;
        try {
            // Both caches are cleared at the start, so even a failed delete leaves no cached copy
            // behind.
            oidCache.invalidate(account.getOID());
            ownerCache.invalidateEntry(a -> account.equals(a));

            // Make sure invitations are not left over
            daoProvider.getInvitationDAO().deleteByAccount(account);

            // Make sure file links are not left over
            daoProvider.getFileLinkDAO().deleteByAccount(account);

            daoProvider.getLoginHistoryStore().deleteByAccount(account);

            daoProvider.getTokenDAO().deleteByAccountOID(
                account.getOID());

            // Each device's session is looked up by the device id and deleted when present; a
            // device without a session is skipped.
            for (MemberInfo member : account.getDevices()) {
                de.prinonor.powerfolder.domain.Session deviceSession = daoProvider
                    .getSessionStore().findByID(member.getId());

                if (deviceSession == null) {
                    continue;
                }

                daoProvider.getSessionStore().delete(deviceSession);
            }

            // Try ordinary delete
            super.delete(account);

            hibernateManager.commit(session);
            deleted = true;

        } catch (Exception e) {
            // Any Exception, checked or unchecked, ends here and is logged with its stack trace
            // instead of being thrown.
            logWarning(
                account + ": Delete failed. " + e, e);
            hibernateManager.rollback(session);
        } finally {
            unlockAccount(account, lock);
        }

        // A failed delete is not reported to the listeners as removed.
        if (deleted) {
            notifyRemoved(account);
        }
        
        Profiling.end(pe);
    }

    /**
     * Loads every account on the server with no page limit (pageSize -1) and deletes them one by
     * one. Only accounts that are gone afterwards are counted, since delete() does not pass a
     * failure on. All deletes run in this method's session, so a failure that marks it
     * rollback-only returns -1 with none of the deletions kept.
     */
    @Override
    public int deleteByServer(ServerInfo serverInfo) {
        Reject.ifNull(serverInfo, "ServerInfo is null");

        final Session session = hibernateManager.getTransactionalSession();
        try {
            // pageSize -1 removes the limit and page 0 the offset, so every account of the server
            // is loaded, as read-only entities.
            Collection<Account> all = findByServerPaged(
                serverInfo.getId(), 0, -1);
            int deleted = 0;
            if (!all.isEmpty()) {
                for (Account a : all) {
                    delete(a);
                    // findByOID is the check because it drops the oidCache entry and reads with
                    // CacheMode.REFRESH, so a cached copy cannot make a deleted account look
                    // present. Example: three accounts with one failed delete return 2.
                    if (findByOID(a.getOID()) == null) {
                        deleted++;
                    }
                }
            }
            hibernateManager.commit(session);
            return deleted;
        } catch (Exception e) {
            logWarning(e);
            hibernateManager.rollback(session);
            return -1;
        }
    }

    /**
     * Clears this account from the WebAuth basic-auth and token caches, then informs listeners at
     * once when there is no scheduler, or queues the account under its OID and schedules a flush.
     */
    private void notifyUpdated(Account account) {

        if (listener == null) {
            return;
        }

        // Remove account from web auth caches.
        WebAuth.basicAuthCache.invalidateEntry(a -> a.equals(account));
        WebAuth.tokenCache.invalidateEntry(a -> a.equals(account));

        if (scheduler == null) {
            listener.updated(account);
        } else {
            // Example: three stores of one account within notifyDelay leave one entry holding the
            // latest instance, so listeners get a single updated call.
            changedAccounts.put(account.getOID(), account);
            scheduleNotify();
        }
    }

    /**
     * Same path as notifyUpdated for removals: the WebAuth caches are cleared so neither keeps
     * answering with the removed account, then listeners are told at once or in the next flush.
     */
    private void notifyRemoved(Account account) {

        if (listener == null) {
            return;
        }

        WebAuth.basicAuthCache.invalidateEntry(a -> a.equals(account));
        WebAuth.tokenCache.invalidateEntry(a -> a.equals(account));

        if (scheduler == null) {
            listener.removed(account);
        } else {
            removedAccounts.put(account.getOID(), account);
            scheduleNotify();
        }
    }

    /**
     * Unlike the other two notify methods, leaves the WebAuth caches untouched.
     */
    private void notifyLoginChanged(final Account account) {
        if (listener == null) {
            return;
        }
        if (scheduler == null) {
            listener.loginChanged(account);
        } else {
            loginChangedAccounts.put(account.getOID(), account);
            scheduleNotify();
        }
    }

    /**
     * Only the caller that flips notifyScheduled from false to true schedules a task; the task
     * resets the flag in finally, even when flushing throws, so later events can schedule again.
     */
    private void scheduleNotify() {
        if (notifyScheduled.compareAndSet(false, true)) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        flushNotifications();
                    } finally {
                        notifyScheduled.set(false);
                    }
                }
            }, notifyDelay, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Delivers queued removals first, then updates, then login changes, all under notifyLock. The
     * outer while loops repeat until a map is empty, so events queued while listeners run are
     * delivered in the same flush. A RuntimeException from a listener is logged and the remaining
     * accounts are still delivered.
     */
    private void flushNotifications() {
        // Quick exit without taking the lock when nothing is queued.
        if (removedAccounts.isEmpty() && changedAccounts.isEmpty()
            && loginChangedAccounts.isEmpty()) {
            return;
        }
        try {
            notifyLock.lock();
            while (!removedAccounts.isEmpty()) {
                for (Account removedAccount : removedAccounts.values()) {
                    // The entry is removed before the listener call, so an event for this account
                    // arriving during the call stays queued and goes out on the next pass.
                    removedAccounts.remove(removedAccount.getOID());
                    try {
                        listener.removed(removedAccount);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. "
                            + e, e);
                    }
                }
            }
            while (!changedAccounts.isEmpty()) {
                for (Account modifiedAccount : changedAccounts.values()) {
                    changedAccounts.remove(modifiedAccount.getOID());
                    try {
                        listener.updated(modifiedAccount);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. "
                            + e, e);
                    }
                }
            }
            while (!loginChangedAccounts.isEmpty()) {
                for (Account modifiedAccount : loginChangedAccounts.values())
                {
                    loginChangedAccounts.remove(modifiedAccount.getOID());
                    try {
                        listener.loginChanged(modifiedAccount);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. "
                            + e, e);
                    }
                }
            }
        } finally {
            notifyLock.unlock();
        }
    }

    /**
     * Deletes the token rows of every account on the server with one native DELETE and returns the
     * number of rows removed, or -1 after logging and rolling back any exception.
     */
    @Override
    public int deleteTokensByServer(ServerInfo serverInfo) {
        Reject.ifNull(serverInfo, "ServerInfo is null");

        final Session session = hibernateManager.getTransactionalSession();

        try {
            String sql = "DELETE FROM Account_tokens WHERE serviceInfo_id = "
                + ":id";
            SQLQuery sqlQuery = session.createSQLQuery(sql);
            // Declaring Account_tokens as query space lets Hibernate invalidate only the cache
            // regions that depend on that table after this native update, instead of all of them.
            sqlQuery.addSynchronizedQuerySpace("Account_tokens");

            sqlQuery.setString("id", serverInfo.getId());
            int deleted = sqlQuery.executeUpdate();

            hibernateManager.commit(session);
            return deleted;
        } catch (Exception e) {
            logWarning(e);
            hibernateManager.rollback(session);
            return -1;
        }
    }
    
    /**
     * Cache-first lookup: an oidCache entry younger than five seconds is returned without a
     * session; otherwise the account is loaded by primary key, its collections walked and
     * converted, and the result cached. A missing account returns null and is not cached.
     */
    public Account findByID(String id) {
        Reject.ifBlank(id, "OID is blank");
        final ProfilingEntry pe = Profiling.start();

        Account account = oidCache.getValidEntry(id);
        Session session = null;
        try {
            if (account != null) {
                return account;
            }
            
            session = hibernateManager.getTransactionalSession();
            account = (Account) session.get(getPersistentClass(), id);
            loadCollections(account);
            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
                oidCache.put(account.getOID(), account);
            }
            Profiling.end(pe);
        }
    }

    /**
     * Always reads the database: the oidCache entry is dropped and CacheMode.REFRESH keeps
     * Hibernate from reading the second-level cache while still writing the fresh row into it. Use
     * it where findByID's few seconds of staleness matter.
     */
    @Override
    public Account findByOID(final String oid) {
        Reject.ifBlank(oid, "OID is blank");
        final ProfilingEntry pe = Profiling.start();

        oidCache.invalidate(oid);
        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;
        try {
            session.setCacheMode(CacheMode.REFRESH);
            account = (Account) session.get(getPersistentClass(), oid);
            loadCollections(account);
            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
                oidCache.put(account.getOID(), account);
            }
            Profiling.end(pe);
        }
    }

    /**
     * Exact match on username through a cacheable Criteria query; the single row is taken by the
     * base DAO's uniqueResult, and a null result passes through loadCollections and the finally
     * untouched.
     */
    @Override
    public Account findByUsername(final String username) {
        Reject.ifBlank(username, "Username is blank");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            Criteria crit = session.createCriteria(Account.class)
                .add(Restrictions.eq("username", username));
            crit.setCacheable(true);

            account = uniqueResult(crit);
            loadCollections(account);

            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * The OTP format is checked with LoginUtil.isOTPValid before any query, so a malformed value
     * fails the Reject check instead of reaching the database.
     */
    @Override
    public Account findByOTP(final String otp) {
        Reject.ifBlank(otp, "OTP is blank");
        Reject.ifFalse(LoginUtil.isOTPValid(otp), "Invalid OTP provided");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            Criteria crit = session.createCriteria(Account.class)
                .add(Restrictions.eq("otp", otp));
            crit.setCacheable(true);

            account = uniqueResult(crit);
            loadCollections(account);

            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Exact match on the stored distinguished name; findByLdapDNPart does the suffix search.
     */
    @Override
    public Account findByLdapDN(final String dn) {
        Reject.ifBlank(dn, "distinguishedName is blank");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            Criteria crit = session.createCriteria(Account.class).add(
                Restrictions.eq("ldapDN", dn));
            crit.setCacheable(true);

            account = uniqueResult(crit);
            loadCollections(account);

            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Returns at most maxResults accounts whose OID starts with the prefix, with their collections
     * walked while the session is open.
     */
    @Override
    public Collection<Account> findByOIDPrefix(String prefix, int maxResults) {
        Reject.ifBlank(prefix, "prefix is blank");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        try {
            List<Account> list = session.createCriteria(Account.class).add(
                    Restrictions.like("oid", prefix + "%")).setMaxResults(
                    maxResults).list();
            for (Account account : list) {
                loadCollections(account);
            }
            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }
    
    /**
     * The pattern has a leading % only, so it matches DNs that end with dnPart, ignoring case:
     * 'dc=org' finds 'cn=a,dc=org' but not 'dc=org,cn=a'.
     */
    @Override
    public List<Account> findByLdapDNPart(final String dnPart) {
        Reject.ifBlank(dnPart, "dnPart is blank");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class).add(
                Restrictions.ilike("ldapDN", "%" + dnPart));
            crit.setCacheable(true);

            List<Account> list = crit.list();
            for (Account account : list) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Exact match on shibbolethPersistentID, cacheable, otherwise the same flow as findByUsername.
     */
    @Override
    public Account findByShibbolethID(final String persistentId) {
        Reject.ifBlank(persistentId, "shibbolethPersistentID is blank");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            Criteria crit = session.createCriteria(Account.class).add(
                Restrictions.eq("shibbolethPersistentID", persistentId));
            crit.setCacheable(true);

            account = uniqueResult(crit);
            loadCollections(account);

            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Tries three lookups in order and stops at the first that finds something: an exact match in
     * Account_emails, a match on entries continuing with a ':' suffix, and findByUsername with the
     * input as given. When several accounts share an address, the first row the query returns
     * wins.
     */
    @Override
    public Account findByEmail(String email) {
        Reject.ifBlank(email, "Email in blank");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            // The input is trimmed and lower-cased, so ' Name@Host ' is searched as 'name@host'.
            Query q = session.createSQLQuery(
                "SELECT a.* FROM Account AS a JOIN Account_emails AS e "
                    + "ON e.Account_oid = a.oid WHERE e.element = ?")
                .addEntity("a", Account.class)
                .setString(0, email.trim().toLowerCase());
            q.setCacheable(true);

            Collection<Account> accounts = q.list();

            if (accounts.isEmpty()) {
                // Also match entries with a suffix after ':'
                q = session.createSQLQuery(
                    "SELECT a.* FROM Account AS a JOIN Account_emails AS e "
                        + "ON e.Account_oid = a.oid WHERE e.element LIKE ?")
                    .addEntity("a", Account.class).setString(0,
                        encodeParameter(email.trim().toLowerCase() + ":%"));
                // Example: a stored element 'name@host:extra' is found for the input 'name@host'
                // through the pattern 'name@host:%'.
                q.setCacheable(true);
                accounts = q.list();
            }

            if (accounts.isEmpty()) {
                // No results. So may be a username.
                hibernateManager.commit(session);
                // The session is committed first so this scope is closed before findByUsername
                // opens its own; the untrimmed input is passed on.
                return findByUsername(email);
            }

            // Only the first account is loaded; the loop leaves right after it.
            for (Account act : accounts) {
                loadCollections(act);
                account = act;
                break;
            }

            hibernateManager.commit(session);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Returns every account with the given organization OID; unlike the single-account finders,
     * their collections are neither walked nor converted here.
     */
    @Override
    public Collection<Account> findByOrganizationOID(
        final String organizationOID) {

        Reject.ifBlank(organizationOID, "orgID is null");
        final ProfilingEntry pe = Profiling.start();

        final Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Account.class).add(
                Restrictions.eq("organizationOID", organizationOID));
            crit.setCacheable(true);

            List<Account> accounts = crit.list();
            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * First counts accounts whose username equals the trimmed input; only when there are none does
     * it search Account_emails for any element containing the lower-cased input. The second step
     * is a substring match, so 'ann' is found for a stored 'joanne'.
     */
    @Override
    public boolean hasAccountWithEmail(String email) {
        Reject.ifNull(email, "Email is null");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        try {
            boolean found = ((Number) session
                .createCriteria(Account.class).setProjection(
                    Projections.rowCount()).add(
                    Restrictions.eq("username", email.trim())).uniqueResult()
            ).intValue() > 0;

            if (!found) {
                SQLQuery query = session.createSQLQuery(
                    "SELECT COUNT(*) AS count FROM Account_emails "
                        + "WHERE element LIKE ?")
                    .addScalar("count", LongType.INSTANCE);
                query.setString(0,
                    encodeParameter("%" + email.trim().toLowerCase() + "%"));
                found = ((Number) query.uniqueResult()).intValue() > 0;
            }

            hibernateManager.commit(session);
            return found;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Loads every account having a permission row that matches the pattern from
     * folderPermissionLikePattern, with '!' as LIKE escape character; DISTINCT reduces an account
     * with several matching permissions to one row, ordered by username.
     */
    @Override
    public Collection<Account> findByFolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "folder is null");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new HashSet<>(0);

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT a.* FROM Account AS a "
                + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                + "WHERE p.element LIKE ? ESCAPE '!' ORDER BY a.username");

            SQLQuery q = session.createSQLQuery(sb.toString())
                .addEntity("a", Account.class);
            q.setCacheable(true);
            q.setParameter(0, encodeParameter(folderPermissionLikePattern(folder.id)));

            // The HashSet set above is replaced by the query's list, so the finally converts
            // exactly the accounts that were loaded.
            accounts = q.list();

            for (Account account : accounts) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Same pattern and escape as findByFolderPermission, but returns the number read from the
     * single result row.
     */
    @Override
    public int countByFolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "folder is null");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT count(*) AS count "
                + "FROM Account AS a "
                + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                + "WHERE p.element LIKE ? ESCAPE '!'");

            SQLQuery q = session.createSQLQuery(sb.toString())
                .addScalar("count", LongType.INSTANCE);
            q.setCacheable(true);
            q.setParameter(0, encodeParameter(folderPermissionLikePattern(folder.id)));

            int result = ((Number) q.list().get(0)).intValue();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Delegates to countPermissionsPerFolder with a query prefix that ends in WHERE, so the helper
     * supplies everything after it.
     */
    @Override
    public Map<FolderInfo, Integer> countFolderPermissions(Collection<FolderInfo> folderInfos) {
        return countPermissionsPerFolder(folderInfos, "SELECT p.element AS element, "
            + "count(*) AS count FROM Account AS a "
            + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
            + "WHERE ");
    }

    /**
     * Resolve the owner {@link de.prinonor.powerfolder.security.Account}
     * for each of the given folders in one batch instead of calling
     * {@link #findOwner(de.prinonor.powerfolder.light.FolderInfo)} per
     * folder.
     *
     * @param folderInfos the folders to resolve owners for.
     * @return map of folder info to owner account, never {@code null}.
     */
    @Override
    public Map<FolderInfo, Account> findOwnersByFolders(Collection<FolderInfo> folderInfos) {
        // accountCache makes several folders with the same owner cost one findByID; a folder whose
        // owner OID no longer loads is left out. Keys come from findOwnerOIDsByFolders, so a
        // subfolder's owner is listed under its top folder.
        Map<FolderInfo, Account> result = new HashMap<>();
        Map<String, Account> accountCache = new HashMap<>();
        Map<FolderInfo, String> ownerOids = findOwnerOIDsByFolders(folderInfos);
        for (Map.Entry<FolderInfo, String> entry : ownerOids.entrySet()) {
            String ownerOid = entry.getValue();
            Account acc = accountCache.get(ownerOid);
            if (acc == null) {
                acc = findByID(ownerOid);
                if (acc == null) {
                    continue;
                }
                accountCache.put(ownerOid, acc);
            }
            result.put(entry.getKey(), acc);
        }
        return result;
    }

    /**
     * Batch-resolve owner account OIDs for a collection of folders.
     * Chunks the query into 2000 parameters per IN.
     *
     * @return map of folder info to account oid, never {@code null}.
     */
    private Map<FolderInfo, String> findOwnerOIDsByFolders(Collection<FolderInfo> folderInfos) {
        Map<FolderInfo, String> result = new HashMap<>();
        if (folderInfos == null || folderInfos.isEmpty()) {
            return result;
        }

        // Build list of owner permission IDs for the folders
        Map<String, FolderInfo> elementToFolder = new HashMap<>();
        for (FolderInfo fi : folderInfos) {
            if (fi == null) {
                continue;
            }
            // A subfolder is looked up through its top folder, as in resolveOwnerFolder; meta
            // folders are used as they are.
            if (fi.isSubFolder() && fi.getTopFolder() != null) {
                fi = fi.getTopFolder();
            }
            String element = FolderPermission.owner(fi).getId();
            // Keyed by permission element, so several subfolders of one top folder collapse into a
            // single lookup.
            elementToFolder.put(element, fi);
        }

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        try {
            List<String> elements = new ArrayList<>(elementToFolder.keySet());
            int batchSize = 2000;
            // Example: 4500 distinct elements run as three queries with 2000, 2000 and 500
            // placeholders, all in this one session.
            for (int i = 0; i < elements.size(); i += batchSize) {
                List<String> batch = elements.subList(i, Math.min(elements.size(), i + batchSize));
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT p.element AS element, p.Account_oid AS oid ")
                    .append("FROM Account_permissions AS p ")
                    .append("WHERE p.element IN (");
                for (int j = 0; j < batch.size(); j++) {
                    sql.append(j > 0 ? ", ?" : "?");
                }
                sql.append(")");

                SQLQuery q = session.createSQLQuery(sql.toString())
                    .addScalar("element", StringType.INSTANCE)
                    .addScalar("oid", StringType.INSTANCE);
                q.setCacheable(true);
                for (int j = 0; j < batch.size(); j++) {
                    q.setParameter(j, batch.get(j));
                }
                @SuppressWarnings("unchecked")
                List<Object[]> rows = q.list();
                for (Object[] row : rows) {
                    String element = (String) row[0];
                    String oid = (String) row[1];
                    FolderInfo fi = elementToFolder.get(element);
                    // If a folder has more than one owner row, the row read last decides the OID.
                    if (fi != null && oid != null) {
                        result.put(fi, oid);
                    }
                }
            }
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Counts permission rows whose element equals the permission's id exactly, without joining
     * Account.
     */
    @Override
    public int countByPermission(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        try {
            SQLQuery q = session.createSQLQuery("SELECT DISTINCT count(*) AS count "
                + "FROM Account_permissions WHERE element = ?")
                .addScalar("count", LongType.INSTANCE);
            q.setParameter(0, permission.getId());
            q.setCacheable(true);

            int result = ((Number) q.list().get(0)).intValue();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Exact element match, unlike the LIKE pattern of findByFolderPermission; findOwner,
     * findOrganizationAdmins and findOwnerDisplayName build on it.
     */
    @Override
    public Collection<Account> findByPermission(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);

        try {
            SQLQuery q = session.createSQLQuery(
                "SELECT DISTINCT a.* FROM Account AS a "
                    + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                    + "WHERE p.element = ?").addEntity("a", Account.class);
            q.setParameter(0, permission.getId());
            q.setCacheable(true);

            accounts = q.list();

            for (Account account : accounts) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Members are found through the Account_Groups join table by the group's OID, without
     * ordering.
     */
    @Override
    public Collection<Account> findByGroup(Group group) {
        Reject.ifNull(group, "Group");
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);

        try {
            SQLQuery q = session.createSQLQuery(
                "SELECT a.* FROM Account AS a JOIN Account_Groups AS g "
                    + "ON g.Account_oid = a.oid "
                    + "WHERE g.AGroup_oid = ?").addEntity("a", Account.class);
            q.setParameter(0, group.getOID());

            accounts = q.list();

            for (Account account : accounts) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * A negative limit falls back to findByGroup with no cap; otherwise at most limit members are
     * loaded, in whatever order the database returns them.
     */
    @Override
    public Collection<Account> findByGroupLimited(Group group, int limit) {
        Reject.ifNull(group, "Group");
        if (limit < 0) {
            return findByGroup(group);
        }
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);

        try {
            SQLQuery q = session.createSQLQuery(
                "SELECT a.* FROM Account AS a JOIN Account_Groups AS g "
                    + "ON g.Account_oid = a.oid "
                    + "WHERE g.AGroup_oid = ?").addEntity("a", Account.class);
            q.setParameter(0, group.getOID());
            q.setMaxResults(limit);

            accounts = q.list();

            for (Account account : accounts) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Counts distinct accounts across the given groups, so a member of two counts once: groups {a,
     * b} and {b, c} give 3. An empty collection returns 0 without opening a session.
     */
    @Override
    public int countByGroupOIDs(Collection<String> groupOIDs) {
        Reject.ifNull(groupOIDs, "Group OIDs are null");
        if (groupOIDs.isEmpty()) {
            return 0;
        }

        final Session s = hibernateManager.getTransactionalSession();
        try {
            StringBuilder in = new StringBuilder();
            // One placeholder per OID, bound below in the collection's iteration order.
            for (int i = 0; i < groupOIDs.size(); i++) {
                in.append(i > 0 ? ", ?" : "?");
            }
            String sql = "SELECT COUNT(DISTINCT Account_oid) FROM "
                + "Account_Groups WHERE AGroup_oid IN (" + in + ")";
            SQLQuery q = s.createSQLQuery(sql);
            int i = 0;
            for (String oid : groupOIDs) {
                q.setString(i++, oid);
            }
            Number num = (Number) q.uniqueResult();
            int n = num.intValue();
            hibernateManager.commit(s);

            return n;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        }
    }

    /**
     * Removes a group from every account, deleting both membership rows and group-admin permission
     * rows, and returns how many distinct accounts referred to it. Affected OIDs are read before
     * the deletes, since afterwards the rows naming them are gone, and their caches are cleared
     * only after the commit.
     */
    @Override
    public int deleteGroupReferences(Group group) {
        Reject.ifNull(group, "Group");
        final ProfilingEntry pe = Profiling.start();
        final String groupOID = group.getOID();
        final String permId = new GroupAdminPermission(group).getId();
        final Session s = hibernateManager.getTransactionalSession();
        final SessionFactory sfa = s.getSessionFactory();
        List<String> referencingAccounts;
        try {
            // UNION drops duplicates, so an account that is both member and admin is counted once.
            referencingAccounts = s.createSQLQuery(
                "SELECT Account_oid FROM Account_Groups WHERE AGroup_oid = :oid "
                    + "UNION "
                    + "SELECT Account_oid FROM Account_permissions WHERE element = :perm")
                .setString("oid", groupOID)
                .setString("perm", permId)
                .list();

            SQLQuery q1 = s.createSQLQuery(
                "DELETE FROM Account_Groups WHERE AGroup_oid = :oid");
            q1.addSynchronizedQuerySpace("Account_Groups");
            q1.setString("oid", groupOID);
            q1.executeUpdate();

            SQLQuery q2 = s.createSQLQuery(
                "DELETE FROM Account_permissions WHERE element = :perm");
            q2.addSynchronizedQuerySpace("Account_permissions");
            q2.setString("perm", permId);
            q2.executeUpdate();

            hibernateManager.commit(s);
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        } finally {
            Profiling.end(pe);
        }
        // Besides the entity and its oidCache entry, each account's cached groups collection is
        // evicted so a later load does not see the deleted membership.
        String coll = Account.class.getName() + ".groups";
        for (String oid : referencingAccounts) {
            oidCache.invalidate(oid);
            sfa.evict(Account.class, oid);
            sfa.evictCollection(coll, oid);
        }
        return referencingAccounts.size();
    }

    /**
     * Accounts holding the permission whose id groupAdminPermissionId builds from this group's
     * OID.
     */
    @Override
    public Collection<Account> findGroupAdmins(Group group) {
        Reject.ifNull(group, "Group");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);
        try {
        	SQLQuery q = s.createSQLQuery(
                "SELECT a.* FROM Account AS a "
                    + "JOIN Account_permissions AS p "
                    + "ON a.oid = p.Account_oid WHERE p.element = ?")
            	    .addEntity(Account.class);
        	q.setParameter(0, groupAdminPermissionId(group.getOID()));
        	accounts = q.list();

            for (Account account : accounts) {
                loadCollections(account);
            }
            hibernateManager.commit(s);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        } finally {
            for (Account a : accounts) {
                a.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Thin wrapper over findByPermission with the organization's admin permission, timed as its
     * own profiling entry.
     */
    @Override
    public Collection<Account> findOrganizationAdmins(
            Organization organization)
    {
        Reject.ifNull(organization, "Organization");
        final ProfilingEntry pe = Profiling.start();
        Collection<Account> accounts = findByPermission(
            new OrganizationAdminPermission(organization));
        Profiling.end(pe);
        return accounts;
    }

    /**
     * Organization admins filtered in memory to those that also hold
     * OrganizationCreatePermission.INSTANCE.
     */
    @Override
    public Collection<Account> findOrganizationCreators(
        Organization organization)
    {
        return findOrganizationAdmins(organization).stream()
            .filter(a -> a.hasPermission(OrganizationCreatePermission.INSTANCE))
            .collect(Collectors.toList());
    }

    /**
     * Resolves meta and sub folders through resolveOwnerFolder, answers from ownerCache for up to
     * a minute, and otherwise loads every account holding that folder's owner permission. With
     * several owners a warning is logged and the first account of the result is used; a folder
     * without owner returns null and is not cached, so it is queried again each time.
     */
    @Override
    public Account findOwner(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");

        FolderInfo ownerFolderInfo = resolveOwnerFolder(folderInfo);

        final ProfilingEntry pe = Profiling.start();
        try {
            Account account = ownerCache.getValidEntry(ownerFolderInfo);
            if (account != null) {
                return account;
            }

            Collection<Account> accounts = findByPermission(
                FolderPermission.owner(ownerFolderInfo));

            if (accounts.isEmpty()) {
                // No matching account.
                return null;
            }

            if (accounts.size() > 1) {
                logWarning("Found multiple owners for "
                    + ownerFolderInfo
                    + ": " + accounts + ". Please go to web portal"
                    + " to resolve this issue.");
            }

            for (Account acc : accounts) {
                account = acc;
                break;
            }

            if (account != null) {
                ownerCache.put(ownerFolderInfo, account);
            }

            return account;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Like findOwner, but reads only oid and username as scalars, so no Account entity is loaded
     * or cached.
     */
    @Override
    public AccountInfo findOwnerInfo(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");

        FolderInfo ownerFi = resolveOwnerFolder(folderInfo);

        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            SQLQuery q = s.createSQLQuery(
                "SELECT a.oid, a.username FROM Account AS a "
                    + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                    + "WHERE p.element = ?")
                .addScalar("oid", StringType.INSTANCE)
                .addScalar("username", StringType.INSTANCE);
            q.setParameter(0,
                FolderPermission.owner(ownerFi).getId());
            q.setCacheable(true);
            // Two rows are enough to tell a single owner from several without reading them all.
            q.setMaxResults(2);

            Collection result = q.list();
            if (result.isEmpty()) {
                // No matching account.
                return null;
            }

            if (result.size() > 1) {
                logWarning("Found multiple owners for "
                    + ownerFi + ". Please go to web portal to resolve"
                    + " this issue.");
            }

            for (Object object1 : result) {
                Object[] line = (Object[]) object1;
                // Returning from inside the try still runs the finally, which commits because no
                // rollback happened.
                return new AccountInfo((String) line[0], (String) line[1]);
            }
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(s);
            }
            Profiling.end(pe);
        }

        return null;
    }

    /**
     * Returns the organizationOID column of the folder's owner, or null when no owner row exists.
     * The folder is used as given, without the meta or subfolder resolution of findOwner.
     */
    @Override
    public String findOwnerOrganizationOID(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo is null");
        final ProfilingEntry pe = Profiling.start();

        final Session s = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            String sql = "SELECT a.organizationOID FROM Account AS a "
                + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                + "WHERE p.element = ?";
            SQLQuery q = s.createSQLQuery(sql);
            q.setParameter(0,
                FolderPermission.owner(folder).getId());
            q.setCacheable(true);
            q.setMaxResults(2);

            Collection result = q.list();
            if (result.isEmpty()) {
                // No matching account.
                return null;
            }

            if (result.size() > 1) {
                logWarning("Found multiple owners for "
                    + folder + ": " + result + ". Please go to web portal"
                    + " to resolve this issue.");
            }

            for (Object object : result) {
                return (String) object;
            }
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(s);
            }
            Profiling.end(pe);
        }

        return null;
    }

    /**
     * Meta folders are mapped first, so a meta folder whose content folder is a subfolder still
     * ends at that subfolder's top folder. A subfolder whose top folder is unknown stays as it is.
     */
    private static FolderInfo resolveOwnerFolder(FolderInfo folderInfo) {
        FolderInfo ownerFi = folderInfo;
        if (ownerFi.isMetaFolder()) {
            // Look up the content folder of a meta folder.
            ownerFi = ownerFi.lookupContentFolderInfo();
        }

        if (ownerFi.isSubFolder()) {
            // Use the top-level folder for permission lookup.
            FolderInfo top = ownerFi.getTopFolder();
            if (top != null) {
                ownerFi = top;
            }
        }
        return ownerFi;
    }

    /**
     * Owner username through the folder's owner permission, with the same two-row check; no meta
     * or subfolder resolution is applied.
     */
    @Override
    public String findOwnerUsername(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            String sql = "SELECT a.username FROM Account AS a "
                + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                + "WHERE p.element = ?";
            SQLQuery q = s.createSQLQuery(sql);
            q.setParameter(0,
                FolderPermission.owner(folderInfo).getId());
            q.setCacheable(true);
            q.setMaxResults(2);

            Collection result = q.list();
            if (result.isEmpty()) {
                // No matching account.
                return null;
            }

            if (result.size() > 1) {
                logWarning("Found multiple owners for " + folderInfo
                    + ": " + result + ". Please go to web portal"
                    + " to resolve this issue.");
            }

            for (Object object : result) {
                return (String) object;
            }
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(s);
            }
            Profiling.end(pe);
        }

        return null;
    }

    /**
     * Falls back to the federation sender when no owner exists: for a folder stored in federation,
     * accounts holding its SENDER permission are candidates and the first one's display name is
     * returned. Returns null when neither lookup finds an account.
     */
    @Override
    public String findOwnerDisplayName(FolderInfo fInfo) {
        Reject.ifNull(fInfo, "FolderInfo");

        Account acc = findOwner(fInfo);
        if (acc != null) {
            return acc.getDisplayName();
        }

        if (daoProvider.getFolderSettingsDao().isStoredInFederation(fInfo)) {
            // Possibly a federated folder: find the account that sent it
            // by the matching folder permission.
            FolderPermission fPerm = FolderPermission.get(fInfo,
                PermissionConstants.Federation.SENDER);
            Collection<Account> possibleSenders = findByPermission(fPerm);
            if (possibleSenders.isEmpty()) {
                logFine("Sender/Owner of federated " + fInfo
                    + " not found");
            } else if (possibleSenders.size() > 1) {
                logFine("Found multiple possible senders/owners of "
                    + "federated " + fInfo + ": " + possibleSenders);
            }
            if (possibleSenders.size() >= 1) {
                return possibleSenders.iterator().next().getDisplayName();
            }
        }
        return null;
    }
    
     /**
      * Returns the jsonData column of the folder's owner, with the same single-owner check as
      * findOwnerUsername and the folder used as given.
      */
     @Override
    public String findOwnerJsonData(FolderInfo fInfo) {
        Reject.ifNull(fInfo, "FolderInfo is null");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();
        boolean rolledBack = false;
        try {
            String sql = "SELECT a.jsonData FROM Account AS a "
                + "JOIN Account_permissions AS p ON p.Account_oid = a.oid "
                + "WHERE p.element = ?";
            SQLQuery q = s.createSQLQuery(sql);
            q.setParameter(0,
                FolderPermission.owner(fInfo).getId());
            q.setCacheable(true);
            q.setMaxResults(2);

            Collection result = q.list();
            if (result.isEmpty()) {
                // No matching account.
                return null;
            }

            if (result.size() > 1) {
                logWarning("Found multiple owners for " + fInfo
                    + ": " + result + ". Please go to web portal"
                    + " to resolve this issue.");
            }

            for (Object object : result) {
                return (String) object;
            }
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            rolledBack = true;
            throw e;
        } finally {
            // The rollback ended this scope: committing it as well would throw (or end
            // the enclosing scope) and hide the original exception.
            if (!rolledBack) {
                hibernateManager.commit(s);
            }
            Profiling.end(pe);
        }

        return null;
    }

    /**
     * Loads every account with all its collections walked, the whole table in memory at once.
     */
    @Override
    public Collection<Account> findAll() {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);
        try {
            Criteria crit = session.createCriteria(Account.class);
            crit.setCacheable(true);
            accounts = crit.list();
            for (Account account : accounts) {
                loadCollections(account);
            }
            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Accounts whose basePath is NULL, loaded the same way as findAll.
     */
    @Override
    public Collection<Account> findWithoutBasePath() {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        Collection<Account> accounts = new ArrayList<>(0);
        try {
            Criteria crit = session.createCriteria(Account.class);
            crit.add(Restrictions.isNull("basePath"));
            crit.setCacheable(true);
            accounts = crit.list();
            for (Account account : accounts) {
                loadCollections(account);
            }
            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * A null organization passes a null OID on to countMembers; the long result is narrowed to
     * int.
     */
    @Override
    public int countOrganizationMembers(Organization organization) {
        String oid = organization != null ? organization.getOID() : null;
        return (int) daoProvider.getOrganizationDAO().countMembers(oid);
    }

    /**
     * Counts the accounts whose jsonData contains the part, case-insensitive.
     */
    @Override
    public int countByJsonDataPart(String jsonDataPart) {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount()).add(
                Restrictions.ilike("jsonData", "%" + jsonDataPart + "%"));
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }
    
    /**
     * Counts the organization's accounts except the one being stored, for persistAccount's user
     * limit. ilike without wildcards compares the organization OID ignoring case; a null count is
     * read as 0.
     */
    private int countOtherOrganizationUsers(Organization organization,
        Account account) {

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .add(Restrictions.ne("oid", account.getOID()))
                .add(Restrictions.ilike(
                    "organizationOID", organization.getOID()))
                .setProjection(Projections.rowCount());
            crit.setCacheable(true);

            Long count = (Long) crit.uniqueResult();
            int c = count != null ? count.intValue() : 0;
            hibernateManager.commit(session);
            return c;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * No date bounds and all users; persistAccount also uses it for the MAX_ACCOUNTS cap.
     */
    @Override
    public int countAll() {
        return countRegisteredBetween(null, null, false);
    }

    @Override
    public int countProUsers() {
        return countRegisteredBetween(null, null, true);
    }

    /**
     * Both bounds are inclusive and either can be null to leave that side open; proUsersOnly adds
     * proUser = true.
     */
    @Override
    public int countRegisteredBetween(Date from, Date to,
        boolean proUsersOnly) {

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount());
            if (from != null) {
                crit.add(Restrictions.ge("registerDate", from));
            }
            if (to != null) {
                crit.add(Restrictions.le("registerDate", to));
            }
            if (proUsersOnly) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Counts accounts on the server whose subscription validTill is now or later; a NULL validTill
     * fails the comparison in SQL and is not counted.
     */
    @Override
    public int countActiveByServer(ServerInfo serverInfo) {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount())
                .add(Restrictions.ge(
                    "osSubscription.validTill", new Date()))
                .add(Restrictions.eq("server", serverInfo))
                .setCacheable(true);

            List l = crit.list();
            int count = ((Number) l.get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Same as countRegisteredBetween but on lastLoginDate; accounts with a NULL lastLoginDate drop
     * out as soon as a bound is set, and with no bounds every account counts.
     */
    @Override
    public int countLoggedInBetween(Date from, Date to,
        boolean proUsersOnly) {

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount());
            if (from != null) {
                crit.add(Restrictions.ge("lastLoginDate", from));
            }
            if (to != null) {
                crit.add(Restrictions.le("lastLoginDate", to));
            }
            if (proUsersOnly) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }
    
    /**
     * Counts accounts joined through the groups alias whose group OID matches, going through the
     * mapped collection rather than native SQL as countByGroupOIDs does.
     */
    @Override
    public int countGroupMembers(Group group) {

        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount())
                .setFetchMode("groups", FetchMode.JOIN)
                .createAlias("groups", "g")
                .add(Restrictions.eq("g.oid", group.getOID()));

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Counts every account assigned to the server, whatever its subscription state.
     */
    @Override
    public int countByServer(ServerInfo serverInfo) {
        final ProfilingEntry pe = Profiling.start();
        Reject.ifNull(serverInfo, "ServerInfo");

        final Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount());
            crit.add(Restrictions.eq("server", serverInfo));
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Counts accounts whose basePath starts with the given path. Backslashes are doubled so a
     * database treating backslash as LIKE escape matches them literally: C:\data becomes the
     * pattern C:\\data% with MatchMode.START.
     */
    @Override
    public int countByBasePath(StoragePath path) {
        final ProfilingEntry pe = Profiling.start();
        Reject.ifNull(path, "StoragePath");
        Reject.ifBlank(path.getPath(), "StoragePath is blank");

        final Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Account.class)
                .setProjection(Projections.rowCount());
            crit.add(Restrictions.like("basePath", path.getPath().replace("\\",
                "\\\\"), MatchMode.START));
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(session);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Builds one Criteria from the filter model and runs it twice, first as a row count and then
     * for the page of accounts. The total count is written back through setMaxResults, so after
     * the call the model's maxResults holds the number of all matches, not the page size.
     */
    @Override
    public List<Account> findByFilter(AccountFilterModel filterModel) {
        Reject.ifNull(filterModel, "Filter model is null");
        final ProfilingEntry pe = Profiling.start();

        List<Account> accounts = new ArrayList<>(0);
        final Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Account.class);

            // Example: the username filter 'Ali*' becomes the case-insensitive pattern 'ali%', and
            // 'bob' becomes 'bob%', so usernames are matched as prefixes.
            if (StringUtils.isNotBlank(filterModel.getUsername())) {
                String username = filterModel.getUsername().toLowerCase()
                    .replace("*", "%").trim();
                if (!username.endsWith("%")) {
                    username = username + "%";
                }
                crit.add(Restrictions.ilike("username", username));
            }

            // queryname is wrapped in % on both sides: 'John Doe' becomes '%john doe%'.
            if (StringUtils.isNotBlank(filterModel.getQueryname())) {

                String queryname = filterModel.getQueryname().toLowerCase()
                    .replace("*", "%").trim();
                if (!queryname.endsWith("%")) {
                    queryname = queryname + "%";
                }
                if (!queryname.startsWith("%")) {
                    queryname = "%" + queryname;
                }

                // Search in firstname, surname
                String firstname = queryname;
                String surname = queryname;
                // With a space, the part before it goes to firstname and the rest to surname:
                // '%john doe%' splits into '%john' and 'doe%'.
                if (queryname.contains(" ")) {
                    int indexOf = queryname.indexOf(" ");
                    firstname = queryname.substring(0, indexOf).trim();
                    surname = queryname.substring(indexOf + 1).trim();
                } 

                Disjunction orQueryname = Restrictions.disjunction();
                orQueryname.add(Restrictions.ilike("username", queryname));
                // The OID is compared with the raw input, not the lowered pattern.
                orQueryname.add(Restrictions.eq("oid", filterModel.getQueryname()));
                orQueryname.add(Restrictions.ilike("firstname", firstname));
                orQueryname.add(Restrictions.ilike("surname", surname));
                orQueryname.add(Restrictions.ilike("notes", queryname));
                orQueryname.add(Restrictions.ilike("jsonData", queryname));
                crit.add(orQueryname);

                // Match also emails
                if (queryname.length() > 3) {
                    // The length counts the added % signs, so 'ab' ('%ab%', four characters)
                    // already triggers the email lookup; matching OIDs join the same OR group.
                    Query emailOidsQuery = session.createQuery("SELECT a.oid FROM Account AS a "
                        + "JOIN a.emails AS e WHERE e LIKE ?");
                    emailOidsQuery.setParameter(0, queryname);
                    @SuppressWarnings("unchecked")
                    List<String> emailAccountOids = (List<String>) emailOidsQuery.list();
                    if (!emailAccountOids.isEmpty()) {
                        // More than 2000 OIDs are cut to the first 1999 before going into the IN
                        // restriction.
                        if (emailAccountOids.size() > 2000) {
                            emailAccountOids = new ArrayList<>(emailAccountOids).subList(0, 1999);
                        }
                        orQueryname.add(Restrictions.in("oid", emailAccountOids));
                    }
                }

                // Match also organization name. The pattern is lower case, so the name is
                // lowered too (a plain LIKE missed names with capitals on H2/PostgreSQL).
                if (queryname.length() > 3) {
                    Query orgOidsQuery = session.createQuery("SELECT o.oid FROM Organization AS o "
                        + "WHERE lower(o.name) LIKE ?");
                    orgOidsQuery.setParameter(0, queryname);
                    @SuppressWarnings("unchecked")
                    List<String> oids = (List<String>) orgOidsQuery.list();
                    if (!oids.isEmpty()) {
                        if (oids.size() > 2000) {
                            oids = new ArrayList<>(oids).subList(0, 1999);
                        }
                        // Accounts of any organization whose name matches join the same OR group,
                        // with the same cap as the email OIDs.
                        orQueryname.add(Restrictions.in("organizationOID", oids));
                    }
                }
            }

            // The permission filter applies only when its first entry is non-blank; a blank later
            // entry throws IllegalArgumentException while parameters are bound.
            String[] filterByPermission = filterModel.getFilterByPermission();
            if (filterByPermission != null
                && filterByPermission.length > 0
                && StringUtils.isNotBlank(filterByPermission[0]))
            {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT p.Account_oid FROM Account_permissions AS p WHERE ");
                for (int i = 0; i < filterByPermission.length; i++) {
                    sb.append("p.element LIKE ? ");
                    if (i < filterByPermission.length - 1) {
                        sb.append("OR ");
                    }
                }
                // With several filters an account must match all of them: the OR query groups by
                // account and keeps those with as many matching rows as there are filters.
                // Example: two filters give HAVING COUNT(*) = 2.
                if (filterByPermission.length > 1) {
                    sb.append("GROUP BY p.Account_oid ");
                    sb.append("HAVING COUNT(*) = ");
                    sb.append(filterByPermission.length);
                }
                SQLQuery sqlQuery = session.createSQLQuery(sb.toString());
                for (int i = 0; i < filterByPermission.length; i++) {
                    if (StringUtils.isBlank(filterByPermission[i])) {
                        throw new IllegalArgumentException(
                            "Permission filter is empty/null");
                    }
                    // Each filter gets a leading % only, so it matches permission elements ending
                    // with the filter text.
                    sqlQuery.setParameter(i, "%" + filterByPermission[i]);
                }
                @SuppressWarnings("unchecked")
                List<String> oids = (List<String>) sqlQuery.list();
                Disjunction permissionRestrictions = Restrictions.disjunction();
                if (!oids.isEmpty()) {
                    permissionRestrictions.add(Restrictions.in("oid", oids));
                } else {
                    // An empty OID list becomes an equality on the literal
                    // NON_EXISTING_ACCOUNT_ID, so finding no permission match restricts the result
                    // instead of dropping the permission filter.
                    permissionRestrictions.add(Restrictions.eq("oid",
                        "NON_EXISTING_ACCOUNT_ID"));
                }
                crit.add(permissionRestrictions);
            }
            
            // With no member organization in the model, only accounts whose organizationOID is
            // NULL are kept.
            if (filterModel.getMemberOfOrganizationOID() == null) {
                crit.add(Restrictions.isNull("organizationOID"));
            }
            Disjunction orgRestrictions = Restrictions.disjunction();
            // The OR group collects the member organization (unless any organization is allowed)
            // and every organization the caller administers.
            if (!filterModel.isMemberOfAnyOrganization()
                    && filterModel.getMemberOfOrganizationOID() != null) {
                orgRestrictions.add(Restrictions.eq("organizationOID", 
                        filterModel.getMemberOfOrganizationOID()));
            }
            if (filterModel.getAdminOfOrganizationOIDs() != null) {
                for (String orgOID : filterModel.getAdminOfOrganizationOIDs()) {
                    orgRestrictions.add(Restrictions.eq("organizationOID", 
                            orgOID));
                }
            }
            // A reseller filter naming no organization at all returns the empty list before any
            // account query runs, leaving the model's maxResults unchanged.
            if (filterModel.isReseller() &&
                !filterModel.isMemberOfAnyOrganization() &&
                StringUtils.isBlank(filterModel.getMemberOfOrganizationOID()) &&
                filterModel.getAdminOfOrganizationOIDs() == null) {
                // No results possible.
                return accounts;
            }
            crit.add(orgRestrictions);

            if (filterModel.isProUsersOnly()) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }

            if (filterModel.isDisabledOnly()) {
                // Disabled means either disabled date of the subscription is set.
                crit.add(Restrictions.or(
                    Restrictions.isNotNull(disabledExpirationDateProperty),
                    Restrictions.isNotNull(disabledUsageDateProperty)
                ));
            }


            // A null activatedOnly leaves activation out of the filter; true keeps accounts with
            // an activated value, false those without.
            if (filterModel.getActivatedOnly() != null) {
                if (Boolean.TRUE.equals(filterModel.getActivatedOnly())) {
                    crit.add(Restrictions.isNotNull("activated"));
                } else {
                    crit.add(Restrictions.isNull("activated"));
                }
            }

            // Expired means validTill set and before now; the opposite keeps accounts with no
            // validTill or one not yet passed.
            if (filterModel.getExpiredOnly() != null) {
                String prop = "osSubscription.validTill";
                if (Boolean.TRUE.equals(filterModel.getExpiredOnly())) {
                    // Expired only.
                    crit.add(Restrictions.isNotNull(prop));
                    crit.add(Restrictions.lt(prop, new Date()));
                } else {
                    // Active only.
                    crit.add(Restrictions.or(
                        Restrictions.isNull(prop),
                        Restrictions.ge(prop, new Date())
                    ));
                }
            }

            // The count runs with the filters only, before offset, limit and ordering are applied
            // to the same Criteria.
            crit.setProjection(Projections.rowCount());
            crit.setCacheable(true);
            int count = ((Number) crit.list().get(0)).intValue();

            // A maxResults of 0 or less loads every match; the offset is used only together with a
            // limit.
            if (filterModel.getMaxResults() > 0) {
                crit.setFirstResult(filterModel.getOffset());
                crit.setMaxResults(filterModel.getMaxResults());
            }

            // The sorting property falls back to username when blank; any other value must name a
            // mapped property of Account for Order to resolve it.
            String sortBy = StringUtils.isNotBlank(
                filterModel.getSortingProperty())
                ? filterModel.getSortingProperty() : "username";
            if (filterModel.isSortingAscending()) {
                crit.addOrder(Order.asc(sortBy));
            } else {
                crit.addOrder(Order.desc(sortBy));
            }

            // Dropping the projection and setting ROOT_ENTITY turns the counting Criteria back
            // into one that returns Account entities.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ROOT_ENTITY);

            accounts = crit.list();

            // Way too many found? Cut results.
            if (filterModel.getMaxResults() > 0 &&
                accounts.size() > filterModel.getMaxResults())
            {
                // Cut down this large results
                if (isFine()) {
                    logFine("Cutting down search result for " + filterModel);
                }
                accounts = accounts.subList(0, filterModel.getMaxResults());
            }

            // Use total count as result count.
            filterModel.setMaxResults(count);

            for (Account account : accounts) {
                loadCollections(account);
            }

            hibernateManager.commit(session);
            return accounts;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Loads a server's accounts, or those without server when serverOid is null, as read-only
     * entities, restoring the session's previous cache mode afterwards. page goes straight to
     * setFirstResult, so it is the number of rows skipped; 0 or less for page or pageSize means no
     * offset or no limit.
     */
    @Override
    public Collection<Account> findByServerPaged(String serverOid,
        int page, int pageSize)
    {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();
        List<Account> ret = new ArrayList<>(0);
        CacheMode old = session.getCacheMode();
        try {
            // GET reads from the second-level cache but does not put the loaded accounts into it.
            session.setCacheMode(CacheMode.GET);

            Criteria crit;
            if (serverOid == null) {
                crit = session.createCriteria(Account.class);
                crit.add(Restrictions.isNull("server"));
            } else {
                crit = session.createCriteria(Account.class);
                crit.add(Restrictions.eq("server.id", serverOid));
            }
            if (page > 0) {
                crit.setFirstResult(page);
            }
            if (pageSize > 0) {
                crit.setMaxResults(pageSize);
            }
            // Read-only entities are not dirty-checked, so changes to them are not flushed;
            // persistAccount evicts such an instance before merging it.
            crit.setReadOnly(true);
            crit.setCacheable(true);
            ret = crit.list();

            Profiling.end(pe);

            for (Account account : ret) {
                loadCollections(account);
            }
            hibernateManager.commit(session);
            return ret;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            // A failure to restore the cache mode is ignored so it cannot replace the returned
            // list or the original exception.
            try {
                session.setCacheMode(old);
            } catch (RuntimeException e) {
                // ignore
            }
            for (Account account : ret) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Finds the account whose jsonData contains the trimmed text anywhere, ignoring case; the
     * single result is taken through the base DAO's uniqueResult.
     */
    @Override
    public Account findByJsonData(String idFromJsonData) {
        Reject.ifNull(idFromJsonData, "String is null");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();
        Account account = null;

        try {
            Criteria crit = s.createCriteria(Account.class).add(
                Restrictions.ilike("jsonData",
                "%" + idFromJsonData.trim() + "%"));
            crit.setCacheable(true);

            account = uniqueResult(crit);
            loadCollections(account);

            hibernateManager.commit(s);
            return account;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
            Profiling.end(pe);
        }
    }

    /**
     * Same match as findByJsonData but returns every matching account; convertCollections runs
     * after the commit inside the try, so it is skipped when the query or the commit fails.
     */
    @Override
    public Collection<Account> findAllByJsonData(String idFromJsonData) {
        Reject.ifNull(idFromJsonData, "String is null");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = s.createCriteria(Account.class).add(
                Restrictions.ilike("jsonData",
                "%" + idFromJsonData.trim() + "%"));
            crit.setCacheable(true);

            List<Account> list = crit.list();
            for (Account account : list) {
                loadCollections(account);
            }

            hibernateManager.commit(s);

            // Actually not the cleanest way to do this.
            for (Account account : list) {
                account.convertCollections();
            }

            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Counts the accounts findAllByJsonData would return, with the same trimmed, case-insensitive
     * substring match.
     */
    @Override
    public int countByJsonData(String idFromJsonData) {
        Reject.ifNull(idFromJsonData, "String is null");
        final ProfilingEntry pe = Profiling.start();
        final Session s = hibernateManager.getTransactionalSession();

        try {
            Criteria crit = s.createCriteria(Account.class)
                .setProjection(Projections.rowCount())
                .add(Restrictions.ilike("jsonData",
                    "%" + idFromJsonData.trim() + "%"));
            crit.setCacheable(true);

            int count = ((Number) crit.list().get(0)).intValue();
            hibernateManager.commit(s);
            return count;
        } catch (RuntimeException e) {
            hibernateManager.rollback(s);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * HQL join over each account's licenseKeyFileList element collection; DISTINCT drops keys
     * shared by several accounts.
     */
    @Override
    public Collection<String> findAllLicenseKeys() {
        final ProfilingEntry pe = Profiling.start();
        final Session session = hibernateManager.getTransactionalSession();

        try {
            Query q = session.createQuery("SELECT DISTINCT lic"
                + " from Account a inner join a.licenseKeyFileList lic");
            q.setCacheable(true);
            List<String> list = q.list();

            hibernateManager.commit(session);
            return list;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Gives the base DAO the OID as an account's identifier.
     */
    @Override
    protected String getIdOfClass(Account account) {
        return account.getOID();
    }
    
    /**
     * Load collections.
     */
    private void loadCollections(Account account) {
        // Iterating each lazy collection makes Hibernate load it while the session is open,
        // including each group's permissions, so convertCollections can run after the session is
        // gone. A null account is ignored, which lets finders pass the result of a lookup that
        // found nothing.
        if (account == null) {
            return;
        }
        
        // Load Collections
        for (MemberInfo m : account.getDevices()) {
            // load all
        }

        for (Permission perm : account.getPermissions()) {
            // load all
        }

        for (String fileKey : account.getLicenseKeyFiles()) {
            // load all
        }

        for (Group group : account.getGroups()) {
            // load all
            for (Permission perm : group.getPermissions()) {
                // load all
            }
        }

        for (String email : account.getEmails()) {
            // load
        }

        for (String email : account.getEmails()) {
            // load
        }

        // The tokens map is loaded by walking its entry set.
        for (Map.Entry<?, ?> entry : account.getTokens().entrySet()) {
            // load all
        }
    }

    /**
     * Drops the OID from oidCache and every ownerCache entry whose owner has that OID, so findByID
     * and findOwner both reload it.
     */
    public void invalidateOID(String oid) {
        oidCache.invalidate(oid);
        ownerCache.invalidateEntry(acc -> oid.equals(acc.getOID()));
    }

    /**
     * Empties both caches of this instance; Hibernate's second-level cache is not touched.
     */
    public void invalidateAll() {
        oidCache.invalidateAll();
        ownerCache.invalidateAll();
    }

    /**
     * Registers with the dispatcher created in the constructor; when there is none, the listener
     * is not registered and no error is raised.
     */
    @Override
    public void addListener(AccountListener listener) {
        if (this.listener != null) {
            ListenerSupportFactory.addListener(this.listener, listener);
        }
    }

    /**
     * Mirror of addListener; does nothing without a dispatcher.
     */
    @Override
    public void removeListener(AccountListener listener) {
        if (this.listener != null) {
            ListenerSupportFactory.removeListener(this.listener, listener);
        }
    }
}
