/*
 * Builds a JSON record of one web upload and posts it to a configured URL. Callers set the file,
 * the uploading account and the client address through the chained setters, then call
 * happened(success). That call reads the URL at that moment, builds the JSON on the calling thread
 * and hands the POST to the IO provider, so the caller never waits on the network. Parts that were
 * not set are left out of the JSON, and failed sends are only logged. The fields are plain and
 * unsynchronized, and one instance holds the data of one upload.
 */
package de.prinonor.powerfolder.event.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

/**
 * The event "a file was uploaded in the web interface", posted as JSON to the URL of
 * {@link ConfigurationEntry#EVENT_API_URL_UPLOADED_FILE_WEB}. Filled step by step, sent by
 * {@link #happened(boolean)} in the background; nothing is sent while no URL is set.
 */
public class UploadedFileWeb extends PFComponent {

    /** Name of the event in the posted JSON. */
    public static final String EVENT_NAME = "uploaded_file_web";

    private FileInfo fileInfo;
    private Account account;
    private String remoteAddress;

    public UploadedFileWeb(Controller controller) {
        super(controller);
    }

    /**
     * @param file
     *            the uploaded file
     */
    public UploadedFileWeb of(FileInfo file) {
        this.fileInfo = file;
        return this;
    }

    /**
     * @param uploader
     *            the account that uploaded, null for anonymous uploads (file links)
     */
    public UploadedFileWeb fromRemote(Account uploader) {
        // This method overloads fromRemote on Account and String, so a bare null argument needs a
        // cast to choose between them.
        this.account = uploader;
        return this;
    }

    /**
     * @param address
     *            the address of the uploading client
     */
    public UploadedFileWeb fromRemote(String address) {
        this.remoteAddress = address;
        return this;
    }

    /**
     * Sends the event in the background.
     *
     * @param success
     *            true if the upload succeeded
     */
    public void happened(boolean success) {
        String url = ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB.getValue(getController());
        // A missing or blank URL disables the event: nothing is built or sent.
        if (url == null || url.isBlank()) {
            return;
        }
        // The JSON is built before the background task starts, so later changes to this object do
        // not alter what is sent, and the time recorded is that of happened().
        JSONObject json = toJSON(success);
        getController().getIOProvider().startIO(() -> post(url.trim(), json));
    }

    JSONObject toJSON(boolean success) {
        JSONObject json = new JSONObject();
        json.put("event", EVENT_NAME);
        // Instant.toString gives ISO-8601 in UTC, ending in Z.
        json.put("time", Instant.now().toString());
        json.put("success", success);
        // Keys for unset parts are omitted rather than sent as null, so a receiver must treat them
        // as optional.
        if (fileInfo != null) {
            json.put("fileName", fileInfo.getRelativeName());
            json.put("size", fileInfo.getSize());
            json.put("version", fileInfo.getVersion());
            if (fileInfo.getFolderInfo() != null) {
                json.put("folderId", fileInfo.getFolderInfo().getId());
                json.put("folderName", fileInfo.getFolderInfo().getName());
            }
        }
        if (account != null) {
            json.put("accountOID", account.getOID());
            json.put("username", account.getUsername());
        }
        if (remoteAddress != null) {
            json.put("remoteAddress", remoteAddress);
        }
        return json;
    }

    private void post(String url, JSONObject json) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Allows at most 10 s to connect and 30 s per read, so a stuck receiver holds an IO
            // thread for only a bounded time.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Closing the stream ends the request body before the response is read.
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply. Any code outside 200 to
            // 299, such as 302 or 500, counts as not accepted and is logged.
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                logWarning("Event " + EVENT_NAME + " not accepted by " + url + ": HTTP " + code);
            } else if (isFine()) {
                logFine("Sent event " + json + " to " + url);
            }
        } catch (IOException | RuntimeException e) {
            logWarning("Unable to send event " + EVENT_NAME + " to " + url + ": " + e);
        } finally {
            if (con != null) {
                // Releases the connection in every case, including after a failure.
                con.disconnect();
            }
        }
    }
}
