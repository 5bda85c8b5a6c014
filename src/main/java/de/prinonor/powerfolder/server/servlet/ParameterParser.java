package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.util.StringUtils;

public class ParameterParser {

    // Returning ParsedParts

    public static ParsedParts parse(String userAgent) {
        // Parses without a client hint.
        return parse(null, userAgent);
    }

    public static ParsedParts parse(String clientHint, String userAgent) {
        // Blank input yields parts whose getters all return null, so callers must handle null.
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
        private final DeviceType first;
        private final String second;
        private final String third;

        public ParsedParts(DeviceType first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public DeviceType getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        public String getThird() {
            return third;
        }
    }
}
