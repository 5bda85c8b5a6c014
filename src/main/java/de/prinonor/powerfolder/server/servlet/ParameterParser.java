/*
 * Splits a User-Agent string, with an optional client hint, into a ParsedParts holder of one
 * DeviceType and two strings. A blank User-Agent yields all three fields null, and no helper is
 * called. Otherwise DeviceType.parse, PathNames.extract and FolderPaths.resolve each fill one
 * field in turn, and only the last receives the client hint.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.util.StringUtils;

public class ParameterParser {

    // Returning ParsedParts

    public static ParsedParts parse(String userAgent) {
        // Parses without a client hint.
        return parse(null, userAgent);
    }

    /**
     * The blank check comes first, so the helpers never receive a blank User-Agent. A null
     * clientHint is passed unchanged to FolderPaths.resolve.
     */
    public static ParsedParts parse(String clientHint, String userAgent) {
        return StringUtils.isBlank(userAgent)
                ? new ParsedParts(null, null, null)
                :  new ParsedParts(
                        DeviceType.parse(userAgent),
                        PathNames.extract(userAgent),
                        FolderPaths.resolve(clientHint, userAgent)
        );
    }

    // Helper class

    public static class ParsedParts {
        /**
         * Built in order from DeviceType.parse, PathNames.extract and FolderPaths.resolve on the
         * same User-Agent.
         */
        private final DeviceType deviceType;
        /**
         * This is null when the User-Agent was blank.
         */
        private final String osName;
        private final String osVersion;

        public ParsedParts(DeviceType deviceType, String osName, String osVersion) {
            this.deviceType = deviceType;
            this.osName = osName;
            this.osVersion = osVersion;
        }

        public DeviceType getDeviceType() {
            return deviceType;
        }

        public String getOsName() {
            return osName;
        }

        public String getOsVersion() {
            return osVersion;
        }
    }
}
