/*
 * Signals that a required archived log sequence is probably gone. createException returns an
 * instance only when the SQLException message contains both of the checked ORA texts and the
 * required sequence, parsed from seq, is lower than the extractor's current sequence, parsed from
 * getToKey. In every other case, including unparsable numbers, it returns null. For seq "120" with
 * a current sequence of 125, the message is "Log file sequence 120 may have expired (Current
 * sequence is 125)".
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmExtractor;

import java.sql.SQLException;

/**
 * Thrown if the log file being accessed in oracle is already expired.
 */
public class ExpiredLogException extends RuntimeException {
    static final long serialVersionUID = 1;
    int requiredSeq, currentSeq;
    String fileName;
    Exception cause;

    /**
     * Inspects an SQLException and constructs an instance of ExpiredLogException chained to that exception
     * @param ex The exception thrown in oracle
     * @param ext The extractor providing the current log sequence
     * @param seq The required log file sequence
     * @return An expired log exception or null if the exception was not expired
     */
    public static ExpiredLogException createException(Exception ex, OraclelmExtractor ext, String seq) {
        if (ex instanceof SQLException && ex.getMessage().contains("ORA-01284: file ") &&
                ex.getMessage().contains("ORA-00308: cannot open archived log")) {
            try {
                int requiredSeq = Integer.parseInt(seq);
                int currentSeq = Integer.parseInt(ext.getToKey());
                // A required sequence at or beyond the current one is not behind, so it is not
                // treated as expired.
                if (requiredSeq >= currentSeq) return null;
                return new ExpiredLogException(ex, requiredSeq, currentSeq);
            } catch (Exception e) { /* Do nothing */ }
        }
        return null;
    }
    public ExpiredLogException(Exception ex, int req, int curr) {
        super("Log file sequence " + req + " may have expired (Current sequence is " + curr + ")", ex);
        requiredSeq = req;
        currentSeq = curr;
        cause = ex;
    }
    @Override
    public String toString() {
        String s = "ExpiredLogException";
        String message = getLocalizedMessage();
        // toString omits the class's package name and the wrapped exception, and shows only the
        // simple name and the message.
        return (message != null) ? (s + ": " + message) : s;
    }
}
