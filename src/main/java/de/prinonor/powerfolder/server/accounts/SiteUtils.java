/*
 * Decides whether this node serves a login and runs the configured login script for it. Small
 * predicates tell a caller whether the login is handled here, whether a script is configured,
 * whether to wait for it and whether the login came through the web API. getTriggerSource names
 * the origin for log lines. runLoginScript waits for the process built by start, while
 * startLoginScript hands the same call to an IO thread; failures are logged, never thrown.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The login script ({@link ConfigurationServerEntry#LOGIN_SCRIPT}): a program the server runs at
 * each login with the arguments username, account OID and "true" on the first login of the
 * account ("false" otherwise). With {@link ConfigurationServerEntry#LOGIN_SCRIPT_WAIT} the login
 * waits for it (at most {@value #BLOCKING_TIMEOUT_SECONDS} s).
 */
final class SiteUtils {

    private static final Logger LOG = Logger.getLogger(SiteUtils.class.getName());
    private static final long BLOCKING_TIMEOUT_SECONDS = 60;

    private SiteUtils() {
    }

    /**
     * @return true if the login is served by this server: the account is hosted here (or by no
     *         server) and it did not come through another server node.
     */
    static boolean isHandledHere(Account account, Member member, ServerInfo localServer) {
        // A login relayed by another server node belongs to that node; a null member, as for a web
        // login, passes this test.
        if (member != null && member.isServer() && !member.isMySelf()) {
            return false;
        }
        return account.getServer() == null || account.getServer().equals(localServer);
    }

    static boolean isLoginScriptEnabled(Controller controller) {
        return StringUtils.isNotBlank(
            ConfigurationServerEntry.LOGIN_SCRIPT.getValue(controller));
    }

    static boolean isLoginScriptBlocking(Controller controller) {
        return ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.getValueBoolean(controller);
    }

    /**
     * @return true if the login comes from a call of the web API (/api), which runs no login
     *         script.
     */
    static boolean isApiContext() {
        HttpServletRequest request = WebAuth.getRequest();
        return request != null && request.getRequestURI() != null
            && request.getRequestURI().startsWith("/api");
    }

    /**
     * @return what the login came from, for log messages: "web <uri>", "device <nick>" or
     *         "server".
     */
    static String getTriggerSource() {
        HttpServletRequest request = WebAuth.getRequest();
        // A web request takes precedence over a remote call source when both are bound to the
        // thread.
        if (request != null) {
            return "web " + request.getRequestURI();
        }
        Member member = RemoteServiceRegistry.getCallSource();
        if (member != null) {
            return "device " + member.getNick();
        }
        return "server";
    }

    /**
     * Runs the login script and waits for it to end.
     */
    static void runLoginScript(Controller controller, Account account, boolean firstLogin) {
        Process process = start(controller, account, firstLogin);
        // Null when no script is configured or it failed to start; start has already logged the
        // failure.
        if (process == null) {
            return;
        }
        try {
            // exitValue is read only after waitFor reported the end, since Process.exitValue
            // throws while the process is still running.
            if (!process.waitFor(BLOCKING_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOG.warning(account + ": Login script did not end within "
                    + BLOCKING_TIMEOUT_SECONDS + "s. Stopping it");
                process.destroy();
            } else if (process.exitValue() != 0) {
                LOG.warning(account + ": Login script ended with " + process.exitValue());
            }
        } catch (InterruptedException e) {
            process.destroy();
            // The interrupt flag is set again so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the login script on an IO thread; the login goes on at once.
     */
    static void startLoginScript(Controller controller, Account account, boolean firstLogin) {
        // Runs the same blocking wait, so a hanging script holds one IO thread for up to 60 s.
        controller.getIOProvider().startIO(() -> runLoginScript(controller, account, firstLogin));
    }

    private static Process start(Controller controller, Account account, boolean firstLogin) {
        String script = ConfigurationServerEntry.LOGIN_SCRIPT.getValue(controller);
        if (StringUtils.isBlank(script)) {
            return null;
        }
        List<String> command = new ArrayList<>();
        // The whole trimmed value is the program path: no shell runs and ProcessBuilder does not
        // split it at spaces, so arguments written into the setting are not passed separately.
        command.add(script.trim());
        // Each value is its own argument, for example [script, alice, <OID>, true], so no shell
        // parses the username.
        command.add(account.getUsername());
        command.add(account.getOID());
        command.add(String.valueOf(firstLogin));
        try {
            // stderr is merged into stdout and both are discarded, so the script cannot block on a
            // full output pipe and its output is not kept.
            return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            LOG.warning(account + ": Unable to run login script " + script + ". " + e);
            return null;
        }
    }
}
