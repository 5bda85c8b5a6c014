/*
 * Maps each client kind to the fixed lower-case text written to the login history; each constant
 * carries its text from construction and getValue hands it out unchanged.
 */
package de.prinonor.powerfolder.server.servlet;

/**
 * The kind of client an account logged in with, as recorded in the login history. The
 * history stores {@link #getValue()}.
 */
public enum ClientPlatform {

    /** The desktop client. */
    DESKTOP("desktop"),

    /** The iOS app or a browser on iOS. */
    IOS("ios"),

    /** The Android app. */
    ANDROID("android"),

    /** A web browser. */
    WEB("web"),

    /** A WebDAV client. */
    WEBDAV("webdav"),

    /** Another server of a federation. */
    FEDERATION("federation"),

    /** A program using the API. */
    API("api");

    /**
     * Set once by the constructor and never reassigned, so a constant's stored text is fixed for
     * the life of the program.
     */
    private final String value;

    ClientPlatform(String value) {
        this.value = value;
    }

    /**
     * @return the value stored in the login history.
     */
    public String getValue() {
        return value;
    }
}
