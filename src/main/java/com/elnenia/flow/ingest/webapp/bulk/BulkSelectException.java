/*
 * Unchecked exception that carries a status code, such as 503 or 500, alongside its message.
 */
package com.elnenia.flow.ingest.webapp.bulk;

/**
 * Status-carrying failure that aborts a whole bulk apply. Per-table failures
 * are recorded in {@link BulkApplyResult} instead and never abort the run.
 */
public class BulkSelectException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Public and final, and set once by the constructor.
     */
    public final int status;

    public BulkSelectException(int status, String message) {
        super(message);
        this.status = status;
    }
}
