/*
 * IngestException subtype that takes only a message and adds no state of its own.
 */
package com.elnenia.flow.ingest.util;

/**
 * Exception thrown when the scheduler has been stopped.
 */
public class SchedulerStoppedException extends IngestException {
    static final long serialVersionUID = 1L;

    public SchedulerStoppedException(String msg) { super(msg); }
}
