/*
 * Keeps one database holder per controller in a static map, created on first request. initialize
 * opens the database through HibernateManager, starts a daemon thread for account change notices
 * and builds every Hibernate store around this provider. shutdown stops the notifier, closes the
 * database and drops the map entry. The store getters throw IllegalStateException before
 * initialize and after shutdown. The Stripe billing DAOs are built fresh per call and need no open
 * database, and the server details store is created lazily on first request.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.GroupHibernateDAO;
import de.prinonor.powerfolder.server.accounts.HibernateAccountDAO;
import de.prinonor.powerfolder.server.accounts.SessionStore;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.billing.CustomerDao;
import de.prinonor.powerfolder.server.billing.InvoiceDao;
import de.prinonor.powerfolder.server.dao2.HibernateFileLinkDAO;
import de.prinonor.powerfolder.server.dao2.HibernateFolderInfoDAO;
import de.prinonor.powerfolder.server.dao2.HibernateFolderSettingsStore;
import de.prinonor.powerfolder.server.dao2.HibernateLoginHistoryDAO;
import de.prinonor.powerfolder.server.dao2.HibernateReferralDAO;
import de.prinonor.powerfolder.server.dao2.HibernateServerInfoDAO;
import de.prinonor.powerfolder.server.dao2.HibernateTransferLogEntryDAO;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDao;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDaoImpl;
import de.prinonor.powerfolder.server.servers.ServerStore;
import de.prinonor.powerfolder.server.stripe.StripeConfig;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The database of a server and its stores (DAOs). There is one per
 * controller: {@link #getInstance(Controller)}. The program's start opens it
 * with {@link #initialize()} before anything uses a store, and closes it with
 * {@link #shutdown()}.
 */
public class DAOProvider extends PFComponent {

    /**
     * Entries are added only by getInstance and removed only by shutdown; the concurrent map lets
     * getInstance run from any thread without locking.
     */
    private static final Map<Controller, DAOProvider> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Created together with the provider but opened only in initialize; getHibernateManager
     * returns it whether or not the database is open.
     */
    private final HibernateManager hibernateManager;

    /**
     * Delivers the account change notices of the account store, coalesced.
     */
    private ScheduledExecutorService accountNotifier;

    /**
     * volatile so getters on other threads see the flag that initialize sets last and shutdown
     * clears first, without taking the lock.
     */
    private volatile boolean open;

    private AccountStore accountDAO;
    private GroupDAO groupDAO;
    private OrganizationDAO organizationDAO;
    private FolderInfoDAO folderInfoDAO;
    private FolderSettingsDao folderSettingsDao;
    private FileLinkDAO fileLinkDAO;
    private InvitationDAO invitationDAO;
    private ServerInfoDAO serverDAO;
    private MemberInfoDAO memberInfoDAO;
    private OnlyOfficeSessionDao onlyOfficeSessionDAO;
    private LoginHistoryDAO loginHistoryStore;
    private StoragePathDAO storagePathDAO;
    private ReferralDAO referralDAO;
    private TransferLogEntryDAO transferLogEntryDAO;
    private TokenDAO tokenDAO;
    private OAuthClientDAO oAuthClientDAO;
    private SessionStore sessionStore;
    private ServerDetailsDao serverDetailsDao;
    private ConfigService configService;

    /**
     * Private so that instances come only through getInstance, which keeps one per controller.
     */
    private DAOProvider(Controller controller) {
        super(controller);
        hibernateManager = new HibernateManager(controller);
    }

    /**
     * @return the database of the controller's server. Created on the first
     *         call; its stores work once {@link #initialize()} has run.
     */
    public static DAOProvider getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        // computeIfAbsent runs the constructor at most once per controller even when several
        // threads ask at the same time, so all of them get the same provider.
        return INSTANCES.computeIfAbsent(controller, DAOProvider::new);
    }

    /**
     * Opens the database (see {@link HibernateManager#initialize()}) and
     * creates the stores. Does nothing if already open.
     *
     * @throws IOException
     *             if the database config could not be prepared.
     * @throws SQLException
     *             if the database could not be opened.
     */
    public synchronized void initialize() throws IOException, SQLException {
        // A repeated call returns at once, so the stores and the notifier thread are not built
        // twice and references already handed out stay valid.
        if (open) {
            return;
        }
        // The database is opened before any store exists. If this throws, open stays false and no
        // notifier or store is created.
        hibernateManager.initialize();

        // A single thread runs the account notices one at a time. Marking it daemon keeps it from
        // holding the JVM open at exit.
        accountNotifier = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Account change notifier");
            thread.setDaemon(true);
            return thread;
        });
        // Only the account store gets the notifier. Every store receives this provider and reaches
        // the HibernateManager and the other stores through it.
        accountDAO = new HibernateAccountDAO(this, accountNotifier);
        groupDAO = new GroupHibernateDAO(this);
        organizationDAO = new HibernateOrganizationDAO(this);
        folderInfoDAO = new HibernateFolderInfoDAO(this);
        folderSettingsDao = new HibernateFolderSettingsStore(this);
        fileLinkDAO = new HibernateFileLinkDAO(this);
        invitationDAO = new HibernateInvitationDAO(this);
        serverDAO = new HibernateServerInfoDAO(this);
        memberInfoDAO = new HibernateMemberInfoDAO(this);
        onlyOfficeSessionDAO = new OnlyOfficeSessionDaoImpl(this);
        loginHistoryStore = new HibernateLoginHistoryDAO(this);
        storagePathDAO = new HibernateStoragePathDAO(this);
        referralDAO = new HibernateReferralDAO(this);
        transferLogEntryDAO = new HibernateTransferLogEntryDAO(this);
        tokenDAO = new HibernateTokenDAO(this);
        oAuthClientDAO = new HibernateOAuthClientDAO(this);
        sessionStore = new HibernateSessionStore(this);
        configService = new ConfigService(getController());
        // Set only after every store field is assigned, so requireOpen never lets a getter hand
        // out a null store. The volatile write also publishes those fields to threads that read
        // the flag.
        open = true;
        logFine("Database opened");
    }

    /**
     * Closes the database and forgets this instance, so a later
     * {@link #getInstance(Controller)} starts over.
     */
    public synchronized void shutdown() {
        // Cleared first so that getters fail fast while the database is being closed.
        open = false;
        if (accountNotifier != null) {
            // ExecutorService.shutdown accepts no new notices but does not interrupt the running
            // one.
            accountNotifier.shutdown();
        }
        hibernateManager.shutdown();
        // The two-argument remove drops the entry only if it still maps to this instance, so it
        // never evicts a newer provider of the same controller.
        INSTANCES.remove(getController(), this);
    }

    /**
     * Guards every store getter except getServerDetailsDao, which does its own check inside its
     * lock; the billing DAOs skip it.
     */
    private void requireOpen() {
        if (!open) {
            throw new IllegalStateException(
                "Database not open. DAOProvider.initialize() must run first");
        }
    }

    /**
     * @return the session factory and transaction scopes of the database.
     */
    public HibernateManager getHibernateManager() {
        return hibernateManager;
    }

    public AccountStore getAccountDAO() {
        requireOpen();
        return accountDAO;
    }

    public GroupDAO getGroupDAO() {
        requireOpen();
        return groupDAO;
    }

    public OrganizationDAO getOrganizationDAO() {
        requireOpen();
        return organizationDAO;
    }

    public FolderInfoDAO getFolderInfoDAO() {
        requireOpen();
        return folderInfoDAO;
    }

    public FolderSettingsDao getFolderSettingsDao() {
        requireOpen();
        return folderSettingsDao;
    }

    public FileLinkDAO getFileLinkDAO() {
        requireOpen();
        return fileLinkDAO;
    }

    public InvitationDAO getInvitationDAO() {
        requireOpen();
        return invitationDAO;
    }

    /**
     * @return the store of the known servers.
     */
    public ServerInfoDAO getServerDAO() {
        requireOpen();
        return serverDAO;
    }

    /**
     * @return the store of the nodes (devices and servers).
     */
    public MemberInfoDAO getMemberInfoDAO() {
        requireOpen();
        return memberInfoDAO;
    }

    public OnlyOfficeSessionDao getOnlyOfficeSessionDAO() {
        requireOpen();
        return onlyOfficeSessionDAO;
    }

    public LoginHistoryDAO getLoginHistoryStore() {
        requireOpen();
        return loginHistoryStore;
    }

    public StoragePathDAO getStoragePathDAO() {
        requireOpen();
        return storagePathDAO;
    }

    public ReferralDAO getReferralDAO() {
        requireOpen();
        return referralDAO;
    }

    public TransferLogEntryDAO getTransferLogEntryDAO() {
        requireOpen();
        return transferLogEntryDAO;
    }

    public TokenDAO getTokenDAO() {
        requireOpen();
        return tokenDAO;
    }

    /**
     * @return the registered OAuth clients.
     */
    public OAuthClientDAO getOAuthClientDAO() {
        requireOpen();
        return oAuthClientDAO;
    }

    /**
     * @return the store of the logins of the nodes.
     */
    public SessionStore getSessionStore() {
        requireOpen();
        return sessionStore;
    }

    /**
     * @return the client deployment profiles.
     */
    public ConfigService getConfigService() {
        requireOpen();
        return configService;
    }

    /**
     * @return the billing customers (at Stripe), null if billing is not set
     *         up.
     */
    public CustomerDao getCustomerDao() {
        // StripeConfig.of decides whether billing is set up. A new CustomerDao is built on each
        // call, and unlike the stores it neither needs nor checks an open database.
        StripeConfig stripe = StripeConfig.of(getController());
        return stripe != null ? new CustomerDao(stripe) : null;
    }

    /**
     * @return the invoices of the billing customers (at Stripe), null if
     *         billing is not set up.
     */
    public InvoiceDao getInvoiceDao() {
        // Built the same way as getCustomerDao: a new instance per call, null without a Stripe
        // config, and no check for an open database.
        StripeConfig stripe = StripeConfig.of(getController());
        return stripe != null ? new InvoiceDao(stripe) : null;
    }

    /**
     * @return the store of the published server states. Created on first
     *         use, since it reads the folder repository.
     */
    public synchronized ServerDetailsDao getServerDetailsDao() {
        // The open check runs inside the synchronized method, so concurrent first calls build a
        // single ServerStore. shutdown does not reset it.
        requireOpen();
        if (serverDetailsDao == null) {
            serverDetailsDao = new ServerStore(getController());
        }
        return serverDetailsDao;
    }
}
