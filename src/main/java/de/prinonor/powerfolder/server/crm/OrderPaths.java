/*
 * Builds, without touching the disk, the directory for a processed order's files. The path is the
 * licence folder, then license_keys/used, then the year of the order date, then the trimmed order
 * number passed through PathUtils.removeInvalidFilenameChars. The caller creates the directory if
 * it needs it.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

/**
 * Where the files of a processed order are kept below the licence folder:
 * {@code license_keys/used/<year>/<order number>}.
 */
public final class OrderPaths {

    private OrderPaths() {
    }

    /**
     * @param licenseFolder
     *            the base directory of the licence folder
     * @param orderNumber
     *            the order number; characters not allowed in file names are removed
     * @param date
     *            the date of the order, which gives the year
     * @return the directory of the order (not created)
     */
    public static Path create(Path licenseFolder, String orderNumber, Date date) {
        Reject.ifNull(licenseFolder, "License folder");
        Reject.ifBlank(orderNumber, "Order number");
        // Calendar.getInstance uses the JVM's default time zone, so the year is the one the order
        // date falls in there. A null date falls back to now and gives the current year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date != null ? date : new Date());
        // The order number is trimmed before characters are removed, so leading and trailing
        // blanks never reach the last path segment.
        return licenseFolder.resolve("license_keys").resolve("used")
            .resolve(String.valueOf(calendar.get(Calendar.YEAR)))
            .resolve(PathUtils.removeInvalidFilenameChars(orderNumber.trim()));
    }
}
