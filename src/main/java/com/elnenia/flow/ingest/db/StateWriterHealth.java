/*
 * Tracks whether the state writer's writes to the metadata database are failing and counts what
 * was written and what was refused. The writer calls failed on each failed round trip, backOff
 * when a send gives up, recovered or refused when the destination answers, and clearBackoff on a
 * settings change, while status readers poll health and the getters. The health value is replaced
 * whole on each change, and failureLogged pairs one warning per outage with one recovery message.
 */
package com.elnenia.flow.ingest.db;

import com.elnenia.flow.common.custlog.WriterSupport;
import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * The state writer's connection health and write history ({@link StateWriter#health()}), built on
 * {@link WriterSupport.Health}.
 *
 * <p>A failure is logged once per outage, with the reason and the consequence; recovery logs how many
 * attempts failed.
 */
final class StateWriterHealth {
    /**
     * Sets backoff wake times, so it must be the clock the writer passes to inBackoff.
     */
    private final LongSupplier clock;
    /**
     * Upper bound for any backoff delay.
     */
    private final long reprobeInterval;

    private volatile WriterSupport.Health health = WriterSupport.Health.OK;
    private volatile long lastSuccessfulWrite;
    private volatile String lastFailureReason;

    private final AtomicLong written = new AtomicLong();
    private final AtomicLong refusedRows = new AtomicLong();
    /**
     * Once-per-outage logging: set at the first failure, cleared at the next success.
     */
    private boolean failureLogged;

    StateWriterHealth(LongSupplier clock, long reprobeInterval) {
        this.clock = clock;
        this.reprobeInterval = reprobeInterval;
    }

    /**
     * A round trip failed: record its reason.
     */
    void failed(Exception cause) {
        lastFailureReason = WriterSupport.failureReason(cause);
    }

    /**
     * Enter (or extend) BACKOFF and say so - once, with the reason and the consequence.
     */
    void backOff(String db, Exception cause) {
        failed(cause);
        // The failure count grows by one per back-off and resets only when the health becomes OK
        // again.
        int failures = health.getFailures() + 1;
        // A schema that is not ready yet caps the delay at 30 seconds.
        long cap = WriterSupport.schemaNotReady(cause) ? Math.min(reprobeInterval, 30_000L)
                                                       : reprobeInterval;
        // Example: with the default 300000 ms interval, a not-ready schema caps the delay at 30000
        // ms; the wake time is the clock's now plus the delay WriterSupport derives from the count
        // and cap.
        health = WriterSupport.Health.backoff(clock.getAsLong() + WriterSupport.backoffDelay(failures, cap),
                                              failures);
        // Only the first back-off of an outage warns; repeats extend the backoff silently.
        if (!failureLogged) {
            failureLogged = true;
            FlowLogger.log(LogMessage.LOG_TYPE.WARNING, "Pipeline state could not be written to " + db
                    + "; changes are kept and retried, and the pipeline is unaffected - " + cause);
        }
    }

    /**
     * A write landed: count it, and end the backoff, logging the recovery once.
     */
    void recovered(String db, int rows) {
        written.addAndGet(rows);
        // Stamped with System time rather than the injected clock.
        lastSuccessfulWrite = System.currentTimeMillis();
        // The old health is kept to report how many failures preceded the recovery.
        WriterSupport.Health was = health;
        health = WriterSupport.Health.OK;
        if (failureLogged) {
            failureLogged = false;
            FlowLogger.log(LogMessage.LOG_TYPE.INFO, "Pipeline state is writing to " + db
                    + " again after " + was.getFailures() + " failed attempts");
        }
    }

    /**
     * Reset the health without logging, for a settings change (OFF, or a new destination).
     */
    void clearBackoff() {
        // No recovery message is logged, and the next back-off starts a new outage warning.
        health = WriterSupport.Health.OK;
        failureLogged = false;
    }

    /**
     * One row refused: counted and logged. The destination answered, so any backoff ends.
     */
    void refused(String db, Object key, Exception cause) {
        failed(cause);
        refusedRows.incrementAndGet();
        WriterSupport.Health was = health;
        // A refusal is an answer from the destination, so it ends the backoff like a success, but
        // adds no written rows.
        health = WriterSupport.Health.OK;
        if (failureLogged) {
            failureLogged = false;
            FlowLogger.log(LogMessage.LOG_TYPE.INFO, "Pipeline state is writing to " + db
                    + " again after " + was.getFailures() + " failed attempts");
        }
        // Logged for every refused row, unlike outages, which warn once.
        FlowLogger.log(LogMessage.LOG_TYPE.WARNING, "Pipeline state: " + db + " refused the row " + key
                + ", which is not copied; Derby keeps it - " + cause);
    }

    /**
     * The connection health: OK unless writes are failing.
     */
    WriterSupport.Health health() {
        return health;
    }

    /**
     * Time of the last successful write, epoch milliseconds; 0 until the first write lands.
     */
    long getLastSuccessfulWrite() {
        return lastSuccessfulWrite;
    }

    /**
     * The reason of the most recent failure. Kept after recovery.
     */
    String getLastFailureReason() {
        return lastFailureReason;
    }

    /**
     * Lifetime rows written by this process.
     */
    long getRowsWritten() {
        return written.get();
    }

    /**
     * Lifetime rows the destination refused.
     */
    long getRowsRefused() {
        return refusedRows.get();
    }
}
