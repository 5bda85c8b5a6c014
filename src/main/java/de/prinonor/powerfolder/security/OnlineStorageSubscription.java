/*
 * Holds the storage quota and validity of one holder together with four independent markers, each
 * a date that stays null until set: warned or disabled for usage, and warned or disabled for
 * expiration. All derived state comes only from these fields: isUnlimited from a negative size,
 * isExpired and getDaysLeft from validTill against the current clock, and isDisabled from either
 * disabled date. Callers set the dates, and enable clears all four at once.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The online storage subscription of an account or organization: storage size (in bytes,
 * {@value #UNLIMITED} for unlimited), validity window, and the dates on which the holder was warned
 * or disabled for exceeding its storage (usage) or for an expired subscription. Embedded in the
 * Account and Organization tables (property osSubscription).
 */
@Embeddable
public class OnlineStorageSubscription implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Storage size of an unlimited subscription. */
    public static final long UNLIMITED = -1L;

    /**
     * 86,400,000 ms; getDaysLeft divides by it, so daylight-saving shifts are ignored.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Column(name = "storageSize")
    private long storageSize;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validFrom")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validTill")
    private Date validTill;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "warnedUsageDate")
    private Date warnedUsageDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "disabledUsageDate")
    private Date disabledUsageDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "warnedExpirationDate")
    private Date warnedExpirationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "disabledExpirationDate")
    private Date disabledExpirationDate;

    public OnlineStorageSubscription() {
    }

    // Storage ****************************************************************

    /**
     * @return the storage size in bytes, {@value #UNLIMITED} for unlimited.
     */
    public long getStorageSize() {
        return storageSize;
    }

    /**
     * @param storageSize
     *            in bytes; a negative value means unlimited
     */
    public void setStorageSize(long storageSize) {
        // Every negative input is stored as UNLIMITED, so -5 is kept as -1 and unlimited has a
        // single stored form.
        this.storageSize = storageSize < 0 ? UNLIMITED : storageSize;
    }

    public void setStorageSizeGB(int gigabytes) {
        // The long literals make the product long, so 10 gives 10,737,418,240 bytes, whereas int
        // arithmetic would already overflow at 2 GB.
        setStorageSize(gigabytes < 0 ? UNLIMITED : gigabytes * 1024L * 1024L * 1024L);
    }

    public void setStorageSizeUnlimited() {
        storageSize = UNLIMITED;
    }

    public boolean isUnlimited() {
        // Tests for any negative value rather than equality with UNLIMITED, so a negative size
        // other than -1 loaded from a row also counts as unlimited.
        return storageSize < 0;
    }

    // Validity ***************************************************************

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * @return the end of the validity, null for no end.
     */
    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }

    /**
     * @return true if the validity has ended.
     */
    public boolean isExpired() {
        // Compared with the current clock on each call; a null end never expires, and the end
        // instant itself is not yet expired.
        return validTill != null && validTill.before(new Date());
    }

    /**
     * @return the whole days until the validity ends, 0 once it has ended, -1 for no end.
     */
    public int getDaysLeft() {
        if (validTill == null) {
            return -1;
        }
        long left = validTill.getTime() - System.currentTimeMillis();
        // Whole days round down: 36 hours left gives 1, and 12 hours left gives 0, the same value
        // as an ended validity.
        return left <= 0 ? 0 : (int) (left / DAY_MILLIS);
    }

    /**
     * @return true unless the holder is disabled (for usage or expiration).
     */
    public boolean isValid() {
        // isExpired is not consulted here, so an expired subscription that is not disabled still
        // counts as valid.
        return !isDisabled();
    }

    // Warnings and disabling *************************************************

    public boolean isDisabled() {
        return isDisabledUsage() || isDisabledExpiration();
    }

    public boolean isDisabledUsage() {
        return disabledUsageDate != null;
    }

    public boolean isDisabledExpiration() {
        return disabledExpirationDate != null;
    }

    public boolean isWarnedUsage() {
        return warnedUsageDate != null;
    }

    public boolean isWarnedExpiration() {
        return warnedExpirationDate != null;
    }

    public Date getWarnedUsageDate() {
        return warnedUsageDate;
    }

    /**
     * Passing null clears the marker, since each is… method only checks its date for null.
     */
    public void setWarnedUsageDate(Date warnedUsageDate) {
        this.warnedUsageDate = warnedUsageDate;
    }

    public Date getDisabledUsageDate() {
        return disabledUsageDate;
    }

    public void setDisabledUsageDate(Date disabledUsageDate) {
        this.disabledUsageDate = disabledUsageDate;
    }

    public Date getWarnedExpirationDate() {
        return warnedExpirationDate;
    }

    public void setWarnedExpirationDate(Date warnedExpirationDate) {
        this.warnedExpirationDate = warnedExpirationDate;
    }

    public Date getDisabledExpirationDate() {
        return disabledExpirationDate;
    }

    public void setDisabledExpirationDate(Date disabledExpirationDate) {
        this.disabledExpirationDate = disabledExpirationDate;
    }

    /**
     * Clears all warnings and disablings.
     */
    void enable() {
        // Package-private, so only code in this package can lift warnings and disablings; size and
        // validity stay untouched.
        warnedUsageDate = null;
        disabledUsageDate = null;
        warnedExpirationDate = null;
        disabledExpirationDate = null;
    }

    /**
     * @return e.g. "10.0 GB, valid till 2030-01-31" or "unlimited".
     */
    public String getDescription() {
        StringBuilder b = new StringBuilder();
        if (isUnlimited()) {
            b.append("unlimited");
        } else {
            // Locale.ROOT keeps the decimal point independent of the JVM locale; 10,737,418,240
            // bytes prints as 10.0 GB.
            b.append(String.format(Locale.ROOT, "%.1f GB",
                storageSize / (1024.0 * 1024.0 * 1024.0)));
        }
        if (validTill != null) {
            b.append(", valid till ").append(
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(validTill));
        }
        if (isDisabled()) {
            b.append(", disabled");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "OnlineStorageSubscription[" + getDescription() + "]";
    }
}
