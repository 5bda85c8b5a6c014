/*
 * Generic Jackson wrapper for an Alfresco answer whose single payload sits under the "entry" key,
 * with any other keys ignored.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A single-entity answer of the Alfresco REST API: {"entry": {...}}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeResponse<E> {
    private E entry;

    public E getEntry() { return entry; }
    public void setEntry(E entry) { this.entry = entry; }
}
