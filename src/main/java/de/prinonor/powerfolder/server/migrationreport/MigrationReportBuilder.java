/*
 * Builds complete HTML pages as strings. Both public methods begin with the shared header from
 * start, append their body and close the page. Text values from a site or the run pass through esc
 * before they are written. Site names become links through link when a files URL is set. The
 * builder keeps only its two constructor values, so one instance can write any number of reports.
 */
package de.prinonor.powerfolder.server.migrationreport;

import de.prinonor.powerfolder.server.migration.MigrationContext;
import de.prinonor.powerfolder.server.migration.MigrationStatus;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes the HTML migration reports: one over all sites of a run, one per migrated site (put
 * into the site's folder). Plain HTML in German, the reports' audience.
 */
public class MigrationReportBuilder {

    private final String serverId;
    private final String filesUrl;

    /**
     * @param serverId
     *            the Alfresco server the sites came from
     * @param filesUrl
     *            absolute URL of the file manager; a site's folder is linked below it
     */
    public MigrationReportBuilder(String serverId, String filesUrl) {
        this.serverId = serverId;
        this.filesUrl = filesUrl;
    }

    /** @return the report over all sites of the analysis, with the run's times and state */
    public String buildSummaryReport(List<MigrationRecord> sites, MigrationContext job) {
        StringBuilder html = start("Migrationsbericht aller Arbeitsbereiche", job);
        html.append("<table border=\"1\" cellpadding=\"4\">\n<tr><th>Arbeitsbereich</th>"
            + "<th>Kurzname</th><th>Status</th><th>Ordner</th><th>Dokumente</th>"
            + "<th>Mitglieder</th><th>Meldung</th></tr>\n");
        // Each site gives one row of seven cells in header order; only string values go through
        // esc, while the state and the numbers are appended as they print.
        for (MigrationRecord site : sites) {
            html.append("<tr><td>").append(link(site)).append("</td><td>")
                .append(esc(site.getName())).append("</td><td>").append(site.getState())
                .append("</td><td>").append(site.getTotalFiles()).append("</td><td>")
                .append(site.getMigratedFiles()).append("</td><td>")
                .append(site.getSourceTree().size()).append("</td><td>")
                .append(esc(site.getLastMessage())).append("</td></tr>\n");
        }
        return html.append("</table>\n</body>\n</html>\n").toString();
    }

    /** @return the report of one site: phases, source and target numbers, notes */
    public String buildWorkspaceReport(MigrationRecord site, MigrationContext job) {
        StringBuilder html = start("Migrationsbericht " + site.getLabel(), job);
        html.append("<p>Arbeitsbereich: ").append(link(site)).append(" — Status: ")
            .append(site.getState()).append("</p>\n<h2>Phasen</h2>\n<ul>\n");
        // One list item per phase, in the map's own iteration order; each phase value is appended
        // through its toString.
        for (Map.Entry<String, MigrationStatus> phase : site.getDetails().entrySet()) {
            html.append("<li>").append(esc(phase.getKey())).append(": ")
                .append(phase.getValue()).append("</li>\n");
        }
        html.append("</ul>\n<h2>Zahlen (Quelle → Ziel)</h2>\n<ul>\n")
            .append("<li>Dokumente: ").append(site.getMigratedFiles()).append(" → ")
            .append(site.getStartMillis()).append("</li>\n")
            .append("<li>Ordner: ").append(site.getTotalFiles()).append(" → ")
            .append(site.getQueuedAt()).append("</li>\n")
            .append("<li>Konten: ").append(site.getScanStart()).append("</li>\n")
            .append("<li>Gruppen: ").append(site.getCopyEnd()).append(" → ")
            .append(site.getScanEnd()).append("</li>\n")
            .append("<li>Verschlagwortete Objekte: ").append(site.getCopyStart())
            .append("</li>\n</ul>\n");
        // A section with a null or empty list is left out entirely, so a site without notes shows
        // no empty headings.
        section(html, "Nicht migrierte Mitglieder", site.getExcludes());
        section(html, "Fehlgeschlagene Mitglieder", site.getSkippedPaths());
        section(html, "Berechtigungen ohne Mitgliedschaft", site.getAclNotes());
        section(html, "Nicht migrierte Dateien", site.getFailedPaths());
        section(html, "Hinweise", site.getWarnings());
        return html.append("</body>\n</html>\n").toString();
    }

    private StringBuilder start(String title, MigrationContext job) {
        // Created per call instead of kept in a field, because SimpleDateFormat is not
        // thread-safe; the pattern prints the day, month and four-digit year, then the 24-hour
        // time.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\">"
            + "<title>").append(esc(title)).append("</title></head>\n<body>\n<h1>")
            .append(esc(title)).append("</h1>\n<p>Quelle: ").append(esc(serverId))
            .append(" — erstellt ").append(format.format(new Date()));
        // Without a run context, the header line shows only the source and the creation time.
        if (job != null) {
            html.append(" — Lauf ").append(esc(job.getId())).append(", Beginn ")
                .append(format.format(job.getStartedAt()));
        }
        return html.append("</p>\n");
    }

    private void section(StringBuilder html, String title, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        html.append("<h2>").append(esc(title)).append(" (").append(lines.size())
            .append(")</h2>\n<ul>\n");
        // Iterating under the list's own lock keeps writers that lock the same object, such as a
        // synchronized list, out during the loop.
        synchronized (lines) {
            for (String line : lines) {
                html.append("<li>").append(esc(line)).append("</li>\n");
            }
        }
        html.append("</ul>\n");
    }

    private String link(MigrationRecord site) {
        String label = esc(site.getDisplayName() != null ? site.getDisplayName() : site.getName());
        // With no files URL the label stays plain text. Otherwise the href is the URL followed by
        // M_ and the short name, escaped as a whole; e.g. "/files/" and "sales" give
        // "/files/M_sales", since nothing is inserted between them.
        return filesUrl == null ? label
            : "<a href=\"" + esc(filesUrl + "M_" + site.getName()) + "\">" + label + "</a>";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first, or the ampersands of the entities added later would be escaped
        // again; e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes are left
        // unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
