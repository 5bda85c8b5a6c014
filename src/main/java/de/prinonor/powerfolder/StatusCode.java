/*
 * Operation results, each carrying an HTTP status number that getCode() returns, so a result can
 * be answered directly as that HTTP status.
 */
package de.prinonor.powerfolder;

/**
 * Result of an operation, named after and carrying the matching HTTP status code.
 */
public enum StatusCode {
    OK(200),
    /** Done; the change takes effect after a restart where settings are concerned. */
    CREATED(201),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    CONFLICT(409),
    PRECONDITION_FAILED(412),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    /**
     * @return the HTTP status code
     */
    public int getCode() {
        return code;
    }
}
