package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.util.StringUtils;

public class ParameterParser {

    // Returning ParsedParts

    public static ParsedParts parse(String queryString) {
        // Parses without a root folder id.
        return parse(null, queryString);
    }

    public static ParsedParts parse(String optionalRootFolderId, String relativeFileName) {
        // Blank input yields parts whose getters all return null, so callers must handle null.
        return StringUtils.isBlank(relativeFileName)
                ? new ParsedParts(null, null, null)
                :  new ParsedParts(
                        DeviceType.parse(relativeFileName),
                        PathNames.extract(relativeFileName),
                        FolderPaths.resolve(optionalRootFolderId, relativeFileName)
        );
    }

    // Helper class

    public static class ParsedParts {
        /**
         * Built in order from DeviceType.parse, PathNames.extract and FolderPaths.resolve on the
         * same relative name.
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
