/*
 * Runs the server security manager of the running test server, as the web and the devices use it.
 * It covers password authentication and its refusal rules, web logins limited by an admin IP list
 * read from X-Forwarded-For, and the default admin installed and replaced through config keys. It
 * also covers device sessions mapped through the remote security service, recorded login history
 * and its purge, and the scheduled account check task. Private fields, a static constant and a
 * nested task class are reached by reflection. Config keys set by a test are reset in finally
 * blocks, and steps that finish in the background are awaited with bounded polling loops.
 */
package de.prinonor.powerfolder.server.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.LoginHistoryDAO;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the server security manager, as the web and the devices use it.
 */
class SecurityManagerJobsTest {

    private static final String PASSWORD = "Security-Secret-1";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the L suffix keeps the arithmetic
     * in long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    private final AccountStore accounts = DAOProvider.getInstance(controller).getAccountDAO();

    /**
     * Looked up from the controller on every call, not cached in a field.
     */
    private ServerSecurityManager securityManager() {
        return ServerSecurityManager.ofController(controller);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** L6: a password check completes the login: the account, its last login date. */
    @Test
    void passwordCheck() {
        server.createAccount("l6-user", PASSWORD);
        Account account = controller.getSecurityManager().authenticate("l6-user",
            PASSWORD.toCharArray());
        assertEquals("l6-user", account.getUsername());
        // Reloaded from the store, which shows the successful check also saved the login date.
        assertNotNull(accounts.findByUsername("l6-user").getLastLoginDate());
        assertThrows(SecurityException.class, () -> controller.getSecurityManager()
            .authenticate("l6-user", "wrong".toCharArray()));
    }

    /**
     * L6 rules: a disabled subscription is "expired"; outside its validity dates a user is
     * refused, an admin is not; admins log in only from LOGIN_ADMIN_IP_LIST; a token is taken
     * as password only for its own account.
     */
    @Test
    void passwordCheckRules() {
        Account disabled = server.createAccount("l6-disabled", PASSWORD);
        // A disabled date now marks the subscription as disabled, which is refused as
        // AccountExpiredException.
        disabled.getOSSubscription().setDisabledExpirationDate(new Date());
        accounts.store(disabled);
        assertThrows(AccountExpiredException.class, () -> controller.getSecurityManager()
            .authenticate("l6-disabled", PASSWORD.toCharArray()));

        Account ended = server.createAccount("l6-ended", PASSWORD);
        ended.getOSSubscription().setValidTill(new Date(System.currentTimeMillis() - DAY));
        accounts.store(ended);
        assertThrows(SecurityException.class, () -> controller.getSecurityManager()
            .authenticate("l6-ended", PASSWORD.toCharArray()));
        Account future = server.createAccount("l6-future", PASSWORD);
        // A start date one day ahead is refused like an end date one day ago.
        future.getOSSubscription().setValidFrom(new Date(System.currentTimeMillis() + DAY));
        accounts.store(future);
        assertThrows(SecurityException.class, () -> controller.getSecurityManager()
            .authenticate("l6-future", PASSWORD.toCharArray()));
        Account endedAdmin = server.createAccount("l6-admin", PASSWORD);
        endedAdmin.grant(AdminPermission.INSTANCE);
        endedAdmin.getOSSubscription().setValidTill(new Date(System.currentTimeMillis() - DAY));
        accounts.store(endedAdmin);
        // The same ended validity as above, but with AdminPermission the login succeeds.
        assertNotNull(controller.getSecurityManager().authenticate("l6-admin",
            PASSWORD.toCharArray()));

        // The client address behind this machine as proxy (X-Forwarded-For).
        Map<String, String> admin = Map.of("Username", "l6-admin", "Password", PASSWORD);
        try {
            // A CIDR range and a single address; the forwarded client address is matched against
            // them.
            server.setConfig("login.admin.ip_list", "10.0.0.0/8, 192.168.1.1");
            assertEquals(401, server.browser().post("/login", admin,
                "X-Forwarded-For", "198.51.100.6").statusCode());
            assertEquals(302, server.browser().post("/login", admin,
                "X-Forwarded-For", "10.1.2.3").statusCode());
            server.createAccount("l6-user2", PASSWORD);
            // The list limits admins only; a normal user logs in from the refused address.
            assertEquals(302, server.browser().post("/login",
                Map.of("Username", "l6-user2", "Password", PASSWORD),
                "X-Forwarded-For", "198.51.100.6").statusCode());
        } finally {
            server.setConfig("login.admin.ip_list", null);
        }

        // Asking for JSON gives the login result as an object with the account's token.
        String token = new JSONObject(server.browser().post("/login",
            Map.of("Username", "l6-user2", "Password", PASSWORD), "Accept", "application/json")
            .body()).getJSONObject("account").getString("token");
        assertEquals("l6-user2", controller.getSecurityManager()
            .authenticate("l6-user2", token.toCharArray()).getUsername());
        // The token of l6-user2 is refused as the admin's password, since it belongs to another
        // account.
        assertThrows(SecurityException.class, () -> controller.getSecurityManager()
            .authenticate("l6-admin", token.toCharArray()));
    }

    /**
     * L7: the start installed the admin from WEBINTERFACE_USERNAME/PASSWORD and removed them from
     * the config file; the default admin/password is logged as a severe warning; setting the
     * two keys again reinstalls the admin (replacing the default one).
     */
    @Test
    void adminAccountEnsured() throws Exception {
        Account admin = accounts.findByUsername(TestServer.ADMIN_USERNAME);
        assertTrue(admin.passwordMatches(TestServer.ADMIN_PASSWORD.toCharArray()));
        assertTrue(admin.hasPermission(AdminPermission.INSTANCE));
        assertTrue(admin.hasPermission(SystemSettingsPermission.INSTANCE));
        String configFile = Files.readString(server.dataDir().resolve("server.properties"),
            StandardCharsets.UTF_8);
        // The password key is gone from the saved config file after the start.
        assertFalse(configFile.contains("webinterface.password"), configFile);

        List<String> severe = new ArrayList<>();
        // Collects only SEVERE messages of the security manager's logger, to check the warning
        // about the default password.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(ServerSecurityManager.class.getName());
        log.addHandler(handler);
        try {
            // Installs the default admin, then applies the settings; the result must be the
            // default credentials and a severe warning.
            securityManager().installDefaultAdmin();
            securityManager().applySecuritySettings();
            assertTrue(accounts.findByUsername(ServerSecurityManager.DEFAULT_ADMIN_USERNAME)
                .passwordMatches(ServerSecurityManager.DEFAULT_ADMIN_PASSWORD.toCharArray()));
            assertTrue(severe.stream().anyMatch(m -> m.contains("default password")), "" + severe);
        } finally {
            log.removeHandler(handler);
            // Setting both keys again and applying the settings reinstalls the test admin in place
            // of the default one.
            server.setConfig("webinterface.username", TestServer.ADMIN_USERNAME);
            server.setConfig("webinterface.password", TestServer.ADMIN_PASSWORD);
            securityManager().applySecuritySettings();
        }
        assertTrue(accounts.findByUsername(TestServer.ADMIN_USERNAME)
            .passwordMatches(TestServer.ADMIN_PASSWORD.toCharArray()));
        // After the reinstall the password key is removed from the config again.
        assertNull(controller.getConfig().getProperty("webinterface.password"));
        assertEquals(302, server.browser().post("/login", Map.of("Username",
            TestServer.ADMIN_USERNAME, "Password", TestServer.ADMIN_PASSWORD)).statusCode());
    }

    /**
     * L12: a device that logs in through the security service is mapped to its account (and
     * the account to the device); when the device is gone, its session is dropped.
     */
    @Test
    void deviceSessions() throws InterruptedException {
        Account account = server.createAccount("l12-user", PASSWORD);
        // Account changes reach the security manager notifyDelay after the store and drop the
        // session of a node that is not connected, as this device is: the account's creation is
        // delivered before the login, so only the login's own change is pending at the checks.
        Thread.sleep(HibernateAccountDAO.notifyDelay + 500);
        // A node with a new id in this controller's network; getNode(controller, true) creates it,
        // so the security manager can map it.
        Member device = new MemberInfo("l12-laptop", IdGenerator.makeId(),
            controller.getMySelf().getInfo().getNetworkId()).getNode(controller, true);
        // The login call is attributed to this node; the finally block clears it so later calls on
        // this thread have no source.
        RemoteServiceRegistry.setCallSource(device);
        try {
            assertTrue(RemoteServiceRegistry.getService(controller, SecurityService.class)
                .login("l12-user", PASSWORD.toCharArray()));
        } finally {
            RemoteServiceRegistry.setCallSource(null);
        }
        assertEquals(account.getOID(), securityManager().getAccountInfo(device).getOID());
        assertEquals("l12-user", securityManager().getAccountForMember(device).getUsername());
        assertTrue(securityManager().getMembersOfAccount(account).contains(device));

        // Reporting the node as gone drops its session in both directions.
        securityManager().nodeAccountStateChanged(device, false);
        assertNull(securityManager().getAccountInfo(device));
        assertTrue(securityManager().getMembersOfAccount(account).isEmpty());
    }

    /**
     * L13: with LOGIN_HISTORY_KEEP_HOURS a web login is stored with platform, device, OS, IP,
     * agent and method (none without the setting); it is found and counted by account and
     * time, and purged.
     */
    @Test
    void loginHistory() throws Exception {
        Account account = server.createAccount("l13-user", PASSWORD);
        Map<String, String> form = Map.of("Username", "l13-user", "Password", PASSWORD);
        String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Firefox/121.0";
        // This first login runs before the history setting and must leave no entry; the count of 1
        // below proves it.
        server.browser().post("/login", form, "User-Agent", agent);
        LoginHistoryDAO history = DAOProvider.getInstance(controller).getLoginHistoryStore();
        Date from = new Date(System.currentTimeMillis() - DAY);
        Date to = new Date(System.currentTimeMillis() + DAY);
        try {
            server.setConfig("login.history.keep_hours", "24");
            assertEquals(302, server.browser().post("/login", form, "User-Agent", agent)
                .statusCode());
            // The entry is written in the background: up to 100 × 50 ms = 5 seconds are allowed
            // for it to appear.
            for (int i = 0; i < 100
                && history.countByAccountBetween(account.getOID(), from, to) == 0; i++)
            {
                Thread.sleep(50);
            }
        } finally {
            server.setConfig("login.history.keep_hours", null);
        }
        // Exactly one entry: only the login made with the setting on.
        assertEquals(1, history.countByAccountBetween(account.getOID(), from, to));
        LoginHistory entry = history.findByAccountBetween(account.getOID(), from, to, 0, 10)
            .get(0);
        assertEquals("web", field(entry, "platform"));
        assertEquals("DATABASE", field(entry, "authMethod"));
        assertEquals("127.0.0.1", field(entry, "ipAddress"));
        assertEquals(agent, field(entry, "userAgent"));
        assertEquals("DESKTOP", String.valueOf(field(entry, "deviceType")));
        assertNotNull(field(entry, "os"));
        // The same account in the day after the window has no entries.
        assertEquals(0, history.countByAccountBetween(account.getOID(), to,
            new Date(to.getTime() + DAY)));

        // A cutoff one second ahead is newer than the entry, so the purge removes it.
        history.purgeOlderThan(new Date(System.currentTimeMillis() + 1000));
        assertEquals(0, history.countByAccountBetween(account.getOID(), from, to));
    }

    /**
     * R2: the account check is scheduled every 3 hours (first run 5 minutes after the start);
     * a run checks this server's accounts: an ended subscription gets disabled.
     */
    @Test
    void periodicAccountCheck() throws Exception {
        ServerSecurityManager ssm = securityManager();
        Field interval = ServerSecurityManager.class
            .getDeclaredField("ACCOUNT_CHECK_INTERVAL_MILLIS");
        interval.setAccessible(true);
        // 3 hours = 10,800,000 ms; the static field is read by reflection, hence the null target.
        assertEquals(TimeUnit.HOURS.toMillis(3), interval.getLong(null));
        ScheduledFuture<?> scheduled = (ScheduledFuture<?>) field(ssm, "accountCheckFuture");
        assertFalse(scheduled.isDone());
        // The first run is due within 5 minutes of the start.
        assertTrue(scheduled.getDelay(TimeUnit.MINUTES) <= 5);

        Account ended = server.createAccount("r2-ended", PASSWORD);
        // Assigned to this server, because a run checks this server's accounts only.
        ended.setServer(ServerContext.getInstance(controller).getLocalServerInfo());
        ended.getOSSubscription().setValidTill(new Date(System.currentTimeMillis() - DAY));
        accounts.store(ended);

        // The nested task class is built by reflection with the manager as its constructor
        // argument, then run as a plain Runnable.
        Class<?> taskClass = Class.forName(ServerSecurityManager.class.getName()
            + "$AccountCheckTask");
        Constructor<?> constructor = taskClass.getDeclaredConstructor(
            ServerSecurityManager.class);
        constructor.setAccessible(true);
        Runnable task = (Runnable) constructor.newInstance(ssm);
        // A run paces itself over about an hour: it is stopped once it sleeps after the check.
        Thread run = new Thread(task, "r2-account-check");
        run.start();
        // Polls up to 1200 × 50 ms = 60 seconds until the thread ends or sleeps, which means the
        // check has finished.
        for (int i = 0; i < 1200 && run.isAlive() && !sleeping(run); i++) {
            Thread.sleep(50);
        }
        // The interrupt ends the pacing sleep; the join waits up to 30 seconds, and the thread
        // must have stopped.
        run.interrupt();
        run.join(30000);
        assertFalse(run.isAlive());
        assertNotNull(accounts.findByUsername("r2-ended").getOSSubscription()
            .getDisabledExpirationDate());
    }

    /**
     * Treats a thread as sleeping when it is in TIMED_WAITING and the top frame of its stack is
     * named sleep; the stack is taken first, so both must hold at nearly the same moment.
     */
    private static boolean sleeping(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        return thread.getState() == Thread.State.TIMED_WAITING && stack.length > 0
            && "sleep".equals(stack[0].getMethodName());
    }
}
