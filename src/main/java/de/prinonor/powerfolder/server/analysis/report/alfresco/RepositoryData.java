/*
 * Jackson bean for one Alfresco tag record, holding its id and its text; it is Serializable and
 * ignores any other JSON keys of the record.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/** A tag of the Alfresco repository (/tags): its id and text. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String tag;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
}
