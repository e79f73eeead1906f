package com.valtarex.plugin.virtualization.query;

/**
 * Raised when an on-demand query cannot be built or run.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public QueryException(Throwable cause) {
        super(cause);
    }
}
