/*
 * Answers whether the client port is open by actually connecting to it, not by reading server
 * state. getInstance hands out one service per controller. getStatus reads NET_PORT and
 * NET_BIND_ADDRESS on every call, so a changed setting shows on the next call. It then opens and
 * closes a plain TCP socket and turns the outcome into a display string.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports whether the server accepts client connections on its network port (NET_PORT, 1337
 * when blank), as shown read-only on the admin network settings.
 */
public class NetworkStatusService extends PFComponent {

    /** The port clients connect to when NET_PORT is blank. */
    public static final int DEFAULT_NET_PORT = 1337;

    /**
     * Caps how long getStatus blocks on a connect that gets no answer; a refused port fails at
     * once, while a silently dropped one takes up to this second.
     */
    private static final int CONNECT_TIMEOUT_MS = 1000;

    /**
     * Filled lazily with one service per controller; it is only touched inside the synchronized
     * getInstance, because WeakHashMap itself is not thread-safe.
     */
    private static final Map<Controller, NetworkStatusService> INSTANCES = new WeakHashMap<>();

    private NetworkStatusService(Controller controller) {
        super(controller);
    }

    /**
     * @param controller
     * @return the service of the controller.
     */
    public static synchronized NetworkStatusService getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        return INSTANCES.computeIfAbsent(controller, NetworkStatusService::new);
    }

    /**
     * Tries to connect to the network port on this machine.
     *
     * @return "Listening on port &lt;port&gt;" or "Not listening on port &lt;port&gt;" (or
     *         "Invalid port ..." for a wrong setting).
     */
    public String getStatus() {
        String value = ConfigurationEntry.NET_PORT.getValue(getController());
        int port = DEFAULT_NET_PORT;
        // Missing or blank means the default; " 8080 " is trimmed and parsed to 8080, and "abc"
        // returns "Invalid port abc".
        if (value != null && !value.isBlank()) {
            try {
                port = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return "Invalid port " + value.trim();
            }
        }
        // A parsed value out of range, such as 0 or 70000, is reported here instead of being
        // passed to InetSocketAddress, which would throw.
        if (port <= 0 || port > 65535) {
            return "Invalid port " + port;
        }
        String host = ConfigurationEntry.NET_BIND_ADDRESS.getValue(getController());
        // The wildcard address, or no bind address at all, means every interface, so loopback is
        // probed.
        if (host == null || host.isBlank() || "0.0.0.0".equals(host.trim())) {
            host = "127.0.0.1";
        }
        // try-with-resources closes the probe socket on both outcomes; a successful connect is all
        // the check needs.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS);
            return "Listening on port " + port;
        } catch (IOException e) {
            logFine("Network port " + port + " on " + host + " not reachable: " + e);
            return "Not listening on port " + port;
        }
    }
}
