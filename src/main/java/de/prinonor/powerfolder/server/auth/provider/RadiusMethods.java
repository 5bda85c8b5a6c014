/*
 * Holder, with a private constructor, for the nested Method enum; values() and ordinal() follow
 * the declaration order PAP, CHAP, MSCHAPV2, PEAP.
 */
package de.prinonor.powerfolder.server.auth.provider;

/**
 * The RADIUS authentication methods the settings offer.
 */
public final class RadiusMethods {

    /**
     * A RADIUS authentication method. The authenticator speaks {@link #PAP} and {@link #CHAP}
     * itself; the EAP based ones need a RADIUS proxy that accepts PAP.
     */
    public enum Method {
        PAP, CHAP, MSCHAPV2, PEAP
    }

    private RadiusMethods() {
    }
}
