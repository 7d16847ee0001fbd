/*
 * Unchecked exception, so callers can throw it without declaring it.
 */
package com.elnenia.flow.ingest.main;

public class LimitsException extends RuntimeException {
    public LimitsException(String msg) {
    super(msg);
    }
    public LimitsException(String msg, Exception ex) {
        super(msg, ex);
    }    
}
