/*
 * Unchecked, so stubs can throw it from any service method without declaring it. It wraps
 * transport failures, timeouts and undeclared remote checked exceptions.
 */
package de.prinonor.powerfolder.clientserver;

/**
 * A remote service call failed: the service or method was not found, the call
 * could not be transported or its invocation failed.
 */
public class RemoteCallException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RemoteCallException(String message) {
        super(message);
    }

    public RemoteCallException(Throwable cause) {
        super(cause);
    }
}
