/*
 * Sends usage events to the Amplitude HTTP API and gives the web pages what their browser script
 * needs. One shared instance reads the API key and URL from the controller stored by configure.
 * Until then, or while the key is blank, isEnabled is false, so nothing is sent and pages get only
 * the false flag. send builds the JSON body on the calling thread and queues the HTTP POST on one
 * lazily started daemon thread, so callers never wait for the network and events go out in the
 * order they were queued.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.velocity.context.Context;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usage analytics with Amplitude. Off unless an API key is configured
 * ({@link ConfigurationServerEntry#AMPLITUDE_API_KEY}) and {@link #configure(Controller)} was
 * called (by the program's start): then events are sent to
 * {@link ConfigurationServerEntry#AMPLITUDE_URL}, one at a time on a background thread, and
 * pages get the key for the browser script.
 */
public final class AmplitudeTracker {

    private static final Logger LOG = Logger.getLogger(AmplitudeTracker.class.getName());
    private static final AmplitudeTracker INSTANCE = new AmplitudeTracker();
    private static final int TIMEOUT_MILLIS = 10_000;

    /**
     * Volatile so a configure call on one thread is seen by tracking calls on others; readers copy
     * it into a local before use.
     */
    private volatile Controller controller;
    /**
     * Created on the first send only, under the lock of sender().
     */
    private ExecutorService sender;

    private AmplitudeTracker() {
    }

    /**
     * @return the tracker
     */
    public static AmplitudeTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Lets the tracker read its settings from the controller's config.
     */
    public void configure(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return true if events are sent: configured with a non-blank API key
     */
    public boolean isEnabled() {
        Controller c = controller;
        return c != null && ConfigurationServerEntry.AMPLITUDE_API_KEY.hasNonBlankValue(c);
    }

    /**
     * Puts "amplitudeEnabled" into the page context and, when enabled, "amplitudeApiKey" and
     * "amplitudeUserId" (the account's id, null without account).
     */
    public void populateContext(Context context, Account account) {
        boolean enabled = isEnabled();
        // Put in every case, so a page always has the flag; the key and user id are added only
        // when it is true.
        context.put("amplitudeEnabled", enabled);
        if (enabled) {
            context.put("amplitudeApiKey",
                ConfigurationServerEntry.AMPLITUDE_API_KEY.getValue(controller).trim());
            if (account != null) {
                context.put("amplitudeUserId", account.getOID());
            }
        }
    }

    /**
     * Records the event for the account (if enabled; nothing without account).
     */
    public void track(Account account, String eventType) {
        if (account != null) {
            send(account.getOID(), eventType);
        }
    }

    /**
     * Records the event for the account (if enabled; nothing without account).
     */
    public void track(AccountInfo account, String eventType) {
        if (account != null) {
            send(account.getOID(), eventType);
        }
    }

    /**
     * Records a file transfer through the web interface: "web_upload" or "web_download".
     */
    public void trackTransferWeb(boolean upload) {
        // Without a user, send marks the event with the device id "server" instead of a user id.
        send(null, upload ? "web_upload" : "web_download");
    }

    private void send(String userId, String eventType) {
        // A blank event type is dropped even when tracking is on.
        if (!isEnabled() || StringUtils.isBlank(eventType)) {
            return;
        }
        // Key and URL are read here on the calling thread, so the background task only works with
        // finished strings.
        Controller c = controller;
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        // Milliseconds since the epoch, taken when the event is recorded, not when it is posted.
        event.put("time", System.currentTimeMillis());
        if (userId != null) {
            event.put("user_id", userId);
        } else {
            event.put("device_id", "server");
        }
        JSONObject body = new JSONObject();
        body.put("api_key", ConfigurationServerEntry.AMPLITUDE_API_KEY.getValue(c).trim());
        // One event per request: {"api_key": ..., "events": [event]}.
        body.put("events", new JSONArray().put(event));
        String url = ConfigurationServerEntry.AMPLITUDE_URL.getValue(c);
        sender().execute(() -> post(url, body.toString()));
    }

    /**
     * Synchronized so two first calls cannot start two executors. The single thread posts events
     * one after another, and as a daemon it does not keep the JVM from exiting; events still
     * queued then are not sent.
     */
    private synchronized ExecutorService sender() {
        if (sender == null) {
            sender = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Amplitude sender");
                t.setDaemon(true);
                return t;
            });
        }
        return sender;
    }

    private static void post(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request; any answer but 200 is only logged.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LOG.fine("Amplitude answered HTTP " + status);
            }
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            // Network and URL errors end here and are only logged at FINE, so a failed post never
            // reaches the code that tracked the event.
            LOG.fine("Unable to send event to Amplitude at " + url + ": " + e);
        }
    }
}
