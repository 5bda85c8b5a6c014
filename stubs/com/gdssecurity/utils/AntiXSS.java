/*
 * Stand-in for the GDS AntiXSS utility, which no package registry serves. It offers only the one
 * member this program calls: it strips script elements and inline script handlers from a text.
 */
package com.gdssecurity.utils;

import java.util.regex.Pattern;

public final class AntiXSS {

    private static final Pattern SCRIPT_ELEMENT = Pattern.compile(
        "<\\s*script\\b[^>]*>.*?<\\s*/\\s*script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCRIPT_TAG = Pattern.compile(
        "<\\s*/?\\s*script\\b[^>]*>?", Pattern.CASE_INSENSITIVE);
    private static final Pattern JAVASCRIPT_URL = Pattern.compile("javascript\\s*:",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern EVENT_HANDLER = Pattern.compile(
        "\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE);

    private AntiXSS() {
    }

    /**
     * @return the text without script elements, stray script tags, javascript: URLs and inline
     *         event handlers; null stays null.
     */
    public static String removeScriptTags(String text) {
        if (text == null) {
            return null;
        }
        String result = SCRIPT_ELEMENT.matcher(text).replaceAll("");
        result = SCRIPT_TAG.matcher(result).replaceAll("");
        result = JAVASCRIPT_URL.matcher(result).replaceAll("");
        return EVENT_HANDLER.matcher(result).replaceAll("");
    }
}
