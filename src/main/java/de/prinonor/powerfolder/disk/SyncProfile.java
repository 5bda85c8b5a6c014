/*
 * Describes how a folder syncs through three fields, and converts between profiles and their
 * comma-separated field list. There are two presets. Parsing a field list returns a preset when
 * the fields match one, so stored profiles come back as the same shared instance; only otherwise
 * is a profile named Custom built. getDefault first tries a configured preset name, then a field
 * list, and falls back to automatic synchronization when the setting is blank or cannot be read.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * How the members of a folder keep it in step: whether changes of others are
 * downloaded automatically, whether deletions are synchronized and how often
 * the local files are scanned for changes.
 * <p>
 * A profile is persisted as its field list, see {@link #getFieldList()}.
 */
public final class SyncProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every parsed profile that matches no preset gets this name, so two custom profiles with
     * equal fields are equal to each other.
     */
    private static final String CUSTOM_NAME = "Custom";

    /** Downloads and deletes what the others change, scans instantly. */
    public static final SyncProfile AUTOMATIC_SYNCHRONIZATION = new SyncProfile(
        "Automatic synchronization", true, true, 0);

    /** Nothing happens until a member synchronizes by hand. */
    public static final SyncProfile MANUAL_SYNCHRONIZATION = new SyncProfile(
        "Manual synchronization", false, false, -1);

    /**
     * Both the name lookup and the field match scan this array.
     */
    private static final SyncProfile[] PRESETS = {AUTOMATIC_SYNCHRONIZATION,
        MANUAL_SYNCHRONIZATION};

    private final String name;
    private final boolean autoDownload;
    private final boolean syncDeletion;
    /**
     * Stored as given; the presets use 0 and -1, and parsing accepts any integer.
     */
    private final int scanMinutes;

    private SyncProfile(String name, boolean autoDownload, boolean syncDeletion,
        int scanMinutes)
    {
        this.name = name;
        this.autoDownload = autoDownload;
        this.syncDeletion = syncDeletion;
        this.scanMinutes = scanMinutes;
    }

    /**
     * @return the profile of new folders: the one named (or given as field
     *         list) in {@link ConfigurationEntry#DEFAULT_TRANSFER_MODE}, else
     *         {@link #AUTOMATIC_SYNCHRONIZATION}.
     */
    public static SyncProfile getDefault(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        String configured = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(controller);
        if (StringUtils.isBlank(configured)) {
            return AUTOMATIC_SYNCHRONIZATION;
        }
        for (SyncProfile preset : PRESETS) {
            // Names match ignoring case and surrounding spaces, so " manual synchronization "
            // gives the manual preset.
            if (preset.name.equalsIgnoreCase(configured.trim())) {
                return preset;
            }
        }
        try {
            return getSyncProfileByFieldList(configured);
        } catch (IllegalArgumentException e) {
            return AUTOMATIC_SYNCHRONIZATION;
        }
    }

    /**
     * @param fieldList
     *            a field list as {@link #getFieldList()} writes it
     * @return the profile of the field list: a preset if one has the same
     *         fields, else a custom profile.
     * @throws IllegalArgumentException
     *             if the field list cannot be read
     */
    public static SyncProfile getSyncProfileByFieldList(String fieldList) {
        Reject.ifBlank(fieldList, "Field list is blank");
        // split drops trailing empty strings, so true,true, yields only two fields and is
        // rejected; spaces around fields are allowed, e.g. true, false, 5.
        String[] fields = fieldList.split(",");
        if (fields.length != 3) {
            throw new IllegalArgumentException("Illegal sync profile field list: " + fieldList);
        }
        boolean autoDownload = parseBoolean(fields[0], fieldList);
        boolean syncDeletion = parseBoolean(fields[1], fieldList);
        int scanMinutes;
        try {
            scanMinutes = Integer.parseInt(fields[2].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal sync profile field list: " + fieldList, e);
        }
        SyncProfile custom = new SyncProfile(CUSTOM_NAME, autoDownload, syncDeletion, scanMinutes);
        for (SyncProfile preset : PRESETS) {
            // The match uses the fields only, so true,true,0 returns the automatic preset itself,
            // not a Custom profile that would not equal it.
            if (preset.sameFields(custom)) {
                return preset;
            }
        }
        return custom;
    }

    private static boolean parseBoolean(String value, String fieldList) {
        String v = value.trim();
        // Only true or false, in any case, are accepted; Boolean.parseBoolean by contrast reads
        // every other string as false.
        if ("true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v)) {
            return false;
        }
        throw new IllegalArgumentException("Illegal sync profile field list: " + fieldList);
    }

    /** @return the name of the profile. */
    public String getName() {
        return name;
    }

    /**
     * @return the fields of the profile as one string
     *         ({@code autoDownload,syncDeletion,scanMinutes}), the form the
     *         folder settings store.
     */
    public String getFieldList() {
        // The reverse of getSyncProfileByFieldList, e.g. false,false,-1 for the manual preset,
        // which parses back to that same preset.
        return autoDownload + "," + syncDeletion + "," + scanMinutes;
    }

    private boolean sameFields(SyncProfile other) {
        return autoDownload == other.autoDownload && syncDeletion == other.syncDeletion
            && scanMinutes == other.scanMinutes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncProfile)) {
            return false;
        }
        SyncProfile other = (SyncProfile) obj;
        // The name is part of the comparison, so a profile named Custom never equals a preset with
        // the same fields.
        return sameFields(other) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(name, autoDownload, syncDeletion, scanMinutes);
    }

    @Override
    public String toString() {
        return name + " (" + getFieldList() + ")";
    }
}
