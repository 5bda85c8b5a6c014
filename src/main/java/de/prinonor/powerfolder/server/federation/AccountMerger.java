/*
 * Links the accounts of one person across federated services. probe and merge each send one form
 * POST to another service through the shared post helper, which turns any non-200 answer or
 * non-JSON body into an IOException; probe folds such failures into a null result, while merge
 * passes them on. mergeAccounts copies the accounts and runs FederationAccountMerger.check on each
 * in a background IO task, so a failure on one account is logged and the rest continue.
 * mergeEmails only records extra addresses on a local account and stores the account when at least
 * one was new.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accountrule.FederationAccountMerger;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges the accounts of one person that several services of the federation hold. Talks to the
 * other services (instances of this program) over HTTP: a POST of form parameters to
 * {@value #FEDERATION_PATH} on their web URL, with the header {@value #SERVICE_URL_HEADER}
 * naming this service; the answer is a JSON object.
 */
public class AccountMerger extends PFComponent {

    /** Path of the federation API on every service. */
    public static final String FEDERATION_PATH = "/federation";

    /** Request header that names the calling service by its web URL. */
    public static final String SERVICE_URL_HEADER = "serviceURL";

    /** Answer of {@link #probe(ServerInfo, String)} when the service has no such account. */
    public static final JSONObject NO_ACCOUNT = new JSONObject();

    /**
     * Used for connecting, for waiting on data and for getting a connection from the pool, so a
     * silent service is given up on after 30 seconds in each stage.
     */
    private static final int TIMEOUT_MS = 30_000;

    public AccountMerger(Controller controller) {
        super(controller);
    }

    /**
     * Asks a service whether it has an account for the login.
     *
     * @return {username, id, lastLogin} of the account, {@link #NO_ACCOUNT} if it has none,
     *         null if the service did not answer validly.
     */
    public JSONObject probe(ServerInfo service, String login) {
        try {
            JSONObject json = post(getController(), service, "probe", "login", login);
            // Both keys must be present; any other JSON, including the empty object made from a
            // blank body, is read as no account.
            if (json.has("username") && json.has("id")) {
                return json;
            }
            return NO_ACCOUNT;
        } catch (IOException e) {
            logFine("Probe of " + login + " at " + service + " failed. " + e);
            // Returns null, not NO_ACCOUNT, so callers can tell an unreachable service from one
            // that lacks the account.
            return null;
        }
    }

    /**
     * Asks a service to hand its account over to this service.
     *
     * @return {access_token, folders, tokens, invitations} of the account there.
     * @throws IOException
     *             if the service did not answer validly
     */
    public JSONObject merge(ServerInfo service, String username, String id)
        throws IOException
    {
        // Unlike probe, this catches no failure; the caller gets the IOException.
        return post(getController(), service, "merge", "username", username, "id", id);
    }

    /**
     * Adds the addresses as e-mail addresses of the account and stores it if one was new.
     * Entries that are no e-mail address (plain usernames) are skipped.
     */
    public void mergeEmails(Account account, String... emails) {
        Reject.ifNull(account, "Account");
        if (emails == null) {
            return;
        }
        boolean changed = false;
        for (String email : emails) {
            // Each address is trimmed before it is validated, so surrounding spaces do not make a
            // valid address fail.
            if (StringUtils.isBlank(email) || !MailService.isValidEmail(email.trim())) {
                continue;
            }
            // The account's own username is not added as an extra address; the comparison ignores
            // case.
            if (email.trim().equalsIgnoreCase(account.getUsername())) {
                continue;
            }
            // Stored lowercased; the |= keeps changed true once any addEmail reports a new
            // address, so the account is stored at most once per call.
            changed |= account.addEmail(email.trim().toLowerCase());
        }
        if (changed) {
            DAOProvider.getInstance(getController()).getAccountDAO().store(account);
        }
    }

    /**
     * Merges, in the background, the accounts of these people that other services of the
     * federation hold into the accounts here, where this service is their best host.
     */
    public void mergeAccounts(Collection<Account> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // Copied before the task starts, so later changes to the caller's collection do not reach
        // the background loop.
        List<Account> copy = new ArrayList<>(accounts);
        getController().getIOProvider().startIO(() -> {
            // One merger serves the whole batch.
            FederationAccountMerger merger = FederationAccountMerger.create(getController());
            for (Account account : copy) {
                try {
                    merger.check(account);
                } catch (RuntimeException e) {
                    logWarning(account + ": Federation account merge failed. " + e);
                }
            }
        });
    }

    /**
     * Makes an account (e.g. just imported from LDAP) one of the federation: the accounts of the
     * same person on other services are merged into it.
     */
    public void federate(Account account) {
        Reject.ifNull(account, "Account");
        // Goes through mergeAccounts, so the merge also runs in the background and this returns
        // before it finishes.
        List<Account> one = new ArrayList<>();
        one.add(account);
        mergeAccounts(one);
    }

    /**
     * Sends an action of the federation API to a service.
     *
     * @param params
     *            names and values, alternating
     * @return the JSON answer
     * @throws IOException
     *             if the service cannot be reached or does not answer with status 200 and JSON
     */
    static JSONObject post(Controller controller, ServerInfo service, String action,
        String... params) throws IOException
    {
        Reject.ifNull(service, "Service");
        // Checked before the request is built, so a service without a web URL fails with an
        // IOException like any other unreachable service.
        if (StringUtils.isBlank(service.getWebUrl())) {
            throw new IOException("No web URL of " + service);
        }
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("action", action));
        // Walks the parameters in pairs: a trailing name without a value is ignored, and a pair
        // with a null value is left out, so merge with id null sends only action and username.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.add(new BasicNameValuePair(params[i], params[i + 1]));
            }
        }
        HttpPost post = new HttpPost(service.getURL(FEDERATION_PATH));
        // The value is this service's web URL built for an empty path.
        post.setHeader(SERVICE_URL_HEADER, WebUrls.buildUrl(controller, ""));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
            .setSocketTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS).build());
        // A new client is made for each call and closed by try-with-resources after the body has
        // been read.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so it is also consumed for error answers.
            String body = response.getEntity() != null
                ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                : "";
            if (status != 200) {
                throw new IOException(service + " answered " + status + " to " + action);
            }
            // A blank 200 body becomes an empty object, which probe then reads as NO_ACCOUNT.
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException(service + " answered no JSON to " + action + ": " + e, e);
        }
    }

    /**
     * @return the validated services of the federation; none while federation is off.
     */
    static List<ServerInfo> federatedServices(Controller controller) {
        // Returns a fresh empty list while federation is off, so callers can iterate over it
        // without a check.
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(controller)) {
            return new ArrayList<>();
        }
        return DAOProvider.getInstance(controller).getServerDAO().getValidatedUnlinkedServers();
    }
}
