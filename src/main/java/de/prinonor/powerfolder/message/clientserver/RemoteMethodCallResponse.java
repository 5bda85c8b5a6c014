/*
 * Answers a RemoteMethodCallRequest by copying its request id and holding either a result or a
 * throwable. The constructor used decides the outcome: isException is true exactly when a non-null
 * throwable was given, and getResult is null for a failed call, so callers test isException before
 * reading the result.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.Reject;

/**
 * The answer to a {@link RemoteMethodCallRequest}: the result of the call, or the exception it
 * threw.
 */
public class RemoteMethodCallResponse extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestId;
    private final Object result;
    private final Throwable exception;

    /**
     * A successful call.
     */
    public RemoteMethodCallResponse(RemoteMethodCallRequest request, Object result) {
        // The request must be given so the response can carry its id; a null request is rejected
        // before any field is set.
        Reject.ifNull(request, "Request is null");
        this.requestId = request.getRequestId();
        this.result = result;
        this.exception = null;
    }

    /**
     * A failed call.
     */
    public RemoteMethodCallResponse(RemoteMethodCallRequest request, Throwable exception) {
        Reject.ifNull(request, "Request is null");
        this.requestId = request.getRequestId();
        this.result = null;
        this.exception = exception;
    }

    public String getRequestId() {
        return requestId;
    }

    public Object getResult() {
        return result;
    }

    /**
     * @return the exception the call threw, null if it succeeded.
     */
    public Throwable getException() {
        return exception;
    }

    public boolean isException() {
        return exception != null;
    }

    @Override
    public String toString() {
        return "RemoteMethodCallResponse " + requestId
            + (exception != null ? ": " + exception : "");
    }
}
