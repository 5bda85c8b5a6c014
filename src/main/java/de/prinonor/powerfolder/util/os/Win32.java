/*
 * Finds the Windows documents folder by reading USERPROFILE, or the user.home property when that
 * variable is absent, and appending Documents. getInstance does not check the OS, so callers are
 * expected to ask isSupported first.
 */
package de.prinonor.powerfolder.util.os;

import java.nio.file.Paths;

/**
 * Windows specifics.
 */
public final class Win32 {

    private Win32() {
    }

    /**
     * Windows folder locations, read from the environment (no native calls).
     */
    public static final class WinUtils {

        /** CSIDL_PERSONAL: the user's documents folder. */
        public static final int CSIDL_PERSONAL = 5;

        private static final WinUtils INSTANCE = new WinUtils();

        private WinUtils() {
        }

        /**
         * @return true on Windows
         */
        public static boolean isSupported() {
            return OSUtil.isWindowsSystem();
        }

        /**
         * @return the instance; use only if {@link #isSupported()}
         */
        public static WinUtils getInstance() {
            return INSTANCE;
        }

        /**
         * @param csidl
         *            the Windows folder id; {@link #CSIDL_PERSONAL} is known
         * @param defaultPath
         *            true for the default location instead of the current one (the same here,
         *            as the location is read from the environment)
         * @return the folder path, or null for an unknown id or missing environment
         */
        public String getSystemFolderPath(int csidl, boolean defaultPath) {
            // Only CSIDL_PERSONAL is handled; every other id returns null, and defaultPath has no
            // influence on the result.
            if (csidl == CSIDL_PERSONAL) {
                String profile = System.getenv("USERPROFILE");
                if (profile == null) {
                    profile = System.getProperty("user.home");
                }
                return profile == null ? null : Paths.get(profile, "Documents").toString();
            }
            return null;
        }
    }
}
