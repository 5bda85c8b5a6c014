/*
 * Serves admin JSON actions for the Alfresco analysis and migration. The constructor binds each
 * action name to a method or lambda, wrapped in an Action that checks server-admin rights and
 * turns an IllegalStateException into 409. GET and POST both go through callAction to that table.
 * Most actions read the shared MigrationEngine and MigrationEmailSender from ServerContext on
 * every call. Site lookups and job answers use the sites of the latest analysis report. An action
 * that answers an error itself (400, 404) hands back null, and the caller then returns without
 * writing more.
 */
package de.prinonor.powerfolder.server.web.api.cmis;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.analysis.AlfrescoApiException;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnectionException;
import de.prinonor.powerfolder.server.analysis.AlfrescoSiteMigrator;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.migration.MigrationContext;
import de.prinonor.powerfolder.server.migration.MigrationEmailSender;
import de.prinonor.powerfolder.server.migration.MigrationEngine;
import de.prinonor.powerfolder.server.migration.MigrationReport;
import de.prinonor.powerfolder.server.migration.RedundantGrantCleaner;
import de.prinonor.powerfolder.server.migration.SitePurger;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.api.AbstractAPIServlet;
import de.prinonor.powerfolder.server.web.api.JSONUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The by-hand jobs of the Alfresco analysis and migration (web starter: "/api/cmis-migration"),
 * for server admins, selected by the parameter "action" and answered as JSON: startAnalysis,
 * getSite, startSiteMigration, startAccountMigration, getCurrentJob, cancelCurrentJob, purge,
 * previewRedundantGrants, revokeRedundantGrants, queueEmails, getPendingCount. A site is named by
 * "siteId", several by "siteIds" (comma separated or repeated; "all=true" migrates all sites). A
 * start the engine refuses (a job running, no analysis) answers 409.
 */
@SuppressWarnings("serial")
public class CmisMigrationAPIServlet extends AbstractAPIServlet {

    /**
     * Parameter for a single site, read by getSite and findSite and trimmed before use.
     */
    private static final String SITE_ID = "siteId";
    /**
     * Parameter for several sites, parsed by siteIds and used by startSiteMigration and purge.
     */
    private static final String SITE_IDS = "siteIds";

    /** The work of one action, run for a server admin. */
    private interface Job {
        /**
         * Writes its own response; an IllegalStateException thrown here becomes 409 in
         * Action.execute.
         */
        void run(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    public CmisMigrationAPIServlet(Controller controller) {
        super(controller);
        // Each name is matched against the "action" parameter, so a name used twice would leave
        // two actions with the same key.
        addAction(new Action(controller, "startAnalysis", this::startAnalysis));
        addAction(new Action(controller, "getSite", this::getSite));
        addAction(new Action(controller, "startSiteMigration", (req, res) -> {
            // With all=true the list is empty, which siteIds itself never returns, so the empty
            // list is how "all" reaches the engine. Any other request needs at least one non-blank
            // id, or it is answered with 400.
            List<String> ids = "true".equals(req.getParameter("all")) ? List.of() : siteIds(req);
            if (ids != null) {
                // A refused start throws IllegalStateException and leaves this lambda, so no job
                // is written.
                sendJob(res, engine().startSiteMigration(ids));
            } else {
                missing(req, res, SITE_IDS);
            }
        }));
        addAction(new Action(controller, "startAccountMigration",
            (req, res) -> sendJob(res, engine().startAccountMigration())));
        addAction(new Action(controller, "getCurrentJob", this::getCurrentJob));
        addAction(new Action(controller, "cancelCurrentJob", (req, res) -> {
            // The job is cancelled before it is read back, so the answer shows its state after
            // cancelling. If there was no job, the answer is 404.
            engine().cancelCurrentJob();
            getCurrentJob(req, res);
        }));
        addAction(new Action(controller, "purge", this::purge));
        addAction(new Action(controller, "previewRedundantGrants", (req, res) -> {
            // Null means findSite has already answered 400 or 404.
            MigrationRecord site = findSite(req, res);
            if (site != null) {
                sendBean(res, new RedundantGrantCleaner(getController()).previewRedundantGrants(site));
            }
        }));
        addAction(new Action(controller, "revokeRedundantGrants", (req, res) -> {
            MigrationRecord site = findSite(req, res);
            if (site != null) {
                sendBean(res, new RedundantGrantCleaner(getController()).revokeRedundantGrants(site));
            }
        }));
        // Java evaluates the chained put calls left to right, so "pending" is read after
        // queueEmails has run and counts the mails it just queued.
        addAction(new Action(controller, "queueEmails", (req, res) -> sendJSONObject(req, res,
            new JSONObject().put("queued", emailSender().queueEmails())
                .put("pending", emailSender().getPendingCount()))));
        addAction(new Action(controller, "getPendingCount", (req, res) -> sendJSONObject(req, res,
            new JSONObject().put("pending", emailSender().getPendingCount()))));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET and POST run the same actions, so every action can be reached by either method.
        callAction(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }

    // Actions ////////////////////////////////////////////////////////////////////////////////

    /** Starts the analysis ("details=true": per document) unless one runs: {"started": true}. */
    private void startAnalysis(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        boolean details = "true".equals(request.getParameter("details"));
        // The helper is asked first, so a second request gets 409 before any connection or
        // migrator is built.
        if (!AnalysisReportHelper.startAnalysis(getController(), details)) {
            sendMessageWithStatus(request, response, "Analysis already running",
                StatusCode.CONFLICT);
            return;
        }
        // The constructor does not wait here; the answer says only that the run was started.
        new AlfrescoSiteMigrator(getController(), new AlfrescoConnection(getController()))
            .startAnalysis(details);
        sendJSONObject(request, response, new JSONObject().put("started", true));
    }

    /** The analysis of one site, read from Alfresco now ("details=true": per document). */
    private void getSite(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String siteId = request.getParameter(SITE_ID);
        if (StringUtils.isBlank(siteId)) {
            missing(request, response, SITE_ID);
            return;
        }
        try {
            // The id is trimmed, so " site1 " asks Alfresco for "site1". The answer is the bean of
            // the site, serialised as it is.
            sendBean(response, new AlfrescoSiteMigrator(getController(),
                new AlfrescoConnection(getController())).getSite(siteId.trim(),
                    "true".equals(request.getParameter("details"))));
        } catch (AlfrescoApiException e) {
            notFound(request, response, e.getMessage());
        } catch (AlfrescoConnectionException e) {
            sendMessageWithStatus(request, response, e.getMessage(),
                StatusCode.SERVICE_UNAVAILABLE);
        }
    }

    /** The current job with the states of its sites; 404 if none was started. */
    private void getCurrentJob(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        MigrationContext job = engine().getCurrentJob();
        if (job == null) {
            notFound(request, response, "No migration job");
            return;
        }
        sendJob(response, job);
    }

    /** Deletes the sites' folders ("deleteAccounts", "deleteGroups": also their members). */
    private void purge(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Null covers both a missing parameter and one holding only blanks or commas, such as
        // siteIds=",".
        List<String> ids = siteIds(request);
        if (ids == null) {
            missing(request, response, SITE_IDS);
            return;
        }
        // Both delete flags are false unless the value is exactly "true". The requesting account
        // is passed to the purger.
        sendBean(response, new SitePurger(getController()).purge(ids,
            "true".equals(request.getParameter("deleteAccounts")),
            "true".equals(request.getParameter("deleteGroups")), getAccount()));
    }

    // Helpers ////////////////////////////////////////////////////////////////////////////////

    private MigrationEngine engine() {
        // Looked up again on every call, not cached in the servlet.
        return ServerContext.getInstance(getController()).getMigrationEngine();
    }

    private MigrationEmailSender emailSender() {
        return ServerContext.getInstance(getController()).getMigrationEmailSender();
    }

    /** @return the sites of the analysis report, empty before the first analysis. */
    private List<MigrationRecord> analysedSites() {
        AnalysisReport report = AnalysisReportHelper.getReport(getController());
        // Each level may be null before or during the first analysis. The empty list then makes
        // findSite answer 404 and sendJob report no site records.
        return report != null && report.getResult() != null
            && report.getResult().getFolders() != null
            ? report.getResult().getFolders() : List.of();
    }

    /** @return the report's site of "siteId", or null after answering 400 or 404. */
    private MigrationRecord findSite(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String siteId = request.getParameter(SITE_ID);
        if (StringUtils.isBlank(siteId)) {
            missing(request, response, SITE_ID);
            return null;
        }
        for (MigrationRecord record : analysedSites()) {
            if (siteId.trim().equals(record.getName())) {
                return record;
            }
        }
        notFound(request, response, "Site not in the analysis: " + siteId);
        return null;
    }

    /** @return the ids of "siteIds", null if none is given. */
    private static List<String> siteIds(HttpServletRequest request) {
        List<String> ids = new ArrayList<>();
        // Null when the parameter is absent. The empty array below then leaves the list empty and
        // the method returns null.
        String[] values = request.getParameterValues(SITE_IDS);
        for (String value : values != null ? values : new String[0]) {
            // Example: siteIds=a,,b and siteIds=" c" give [a, b, c]. Blank pieces are dropped and
            // the rest are trimmed; duplicates stay.
            for (String id : value.split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(id.trim());
                }
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    private void missing(HttpServletRequest request, HttpServletResponse response,
        String parameter) throws IOException
    {
        // Answers 400 with the parameter name, e.g. "Missing parameter: siteIds".
        sendMessageWithStatus(request, response, "Missing parameter: " + parameter,
            StatusCode.BAD_REQUEST);
    }

    /** Answers the job's status ({@link MigrationReport} of its sites) with its id and sites. */
    private void sendJob(HttpServletResponse response, MigrationContext job) throws IOException {
        List<MigrationRecord> sites = new ArrayList<>();
        // Keeps only selected sites that the analysis knows. A selected name missing from the
        // report still appears in "sites" but has no record in the report.
        for (MigrationRecord record : analysedSites()) {
            if (job.getSelectedSites().contains(record.getName())) {
                sites.add(record);
            }
        }
        RequestUtil.setJsonResponseHeaders(response);
        // The report is serialised and parsed back into a JSONObject so "id" and "sites" can be
        // added. Those two keys replace any same-named keys of the report.
        new JSONObject(JSONUtil.toJSON(new MigrationReport(job, sites))).put("id", job.getId())
            .put("sites", job.getSelectedSites()).write(response.getWriter());
        response.flushBuffer();
    }

    private static void sendBean(HttpServletResponse response, Object bean) throws IOException {
        // Status stays the default, so a bean is always answered as success.
        RequestUtil.setJsonResponseHeaders(response);
        response.getWriter().write(JSONUtil.toJSON(bean));
        response.flushBuffer();
    }

    /**
     * An action for server admins, named as the "action" parameter gives it. A start the engine
     * refuses (IllegalStateException) answers 409 with its message.
     */
    private static final class Action extends AbstractAPIAction {

        private final String name;
        /**
         * Transient keeps the lambda out of the serialised form of the action.
         */
        private final transient Job job;

        Action(Controller controller, String name, Job job) {
            super(controller);
            this.name = name;
            this.job = job;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean checkPermissions(HttpServletRequest request,
            HttpServletResponse response)
        {
            // Only server admins may run any action of this servlet; no action has its own rule.
            return hasServerAdminPermission();
        }

        @Override
        public void execute(HttpServletRequest request, HttpServletResponse response)
            throws IOException
        {
            // Returns without running the job when the check fails.
            if (!checkPermissions(request, response)) {
                return;
            }
            try {
                job.run(request, response);
            } catch (IllegalStateException e) {
                // Only IllegalStateException is mapped, to 409 with its message. Other runtime
                // exceptions leave execute unhandled.
                sendMessageWithStatus(request, response, e.getMessage(), StatusCode.CONFLICT);
            }
        }
    }
}
