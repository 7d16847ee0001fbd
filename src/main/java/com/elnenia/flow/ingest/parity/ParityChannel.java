/*
 * Declares how the ingest side talks to a parity implementation: a readiness probe, a status
 * snapshot, setting the schedule, listing finished runs after a given id and fetching one run's
 * report. Failures are reported as null or false rather than exceptions, so callers can poll
 * without try blocks.
 */
package com.elnenia.flow.ingest.parity;

import java.util.List;

import org.json.JSONObject;

/**
 * The link between this process and a parity implementation.
 */
public interface ParityChannel {

    /**
     * The server's /status: when it started, its schedule, the schedule's next fire, the
     * running run (0 when none) and the server's endpoint.
     *
     * @param endpoint the server's endpoint, or null when not known
     */
    public record ServerState(long startedAt, ParitySchedule schedule, long nextRunAt,
                              long runningRunId, String endpoint) {
        /** Four-arg shape: no endpoint known. */
        public ServerState(long startedAt, ParitySchedule schedule, long nextRunAt, long runningRunId) {
            // Delegates to the canonical constructor with a null endpoint.
            this(startedAt, schedule, nextRunAt, runningRunId, null);
        }
    }

    /** True when the implementation answers ready. */
    boolean available();

    /** Null when unreachable. */
    ServerState state();

    /**
     * Set the schedule. Returns whether the peer accepted it - false on a refusal or a
     * transport failure.
     */
    boolean schedule(ParitySchedule schedule);

    /** Finished runs after {@code afterRunId}, or null when unreachable. */
    List<ParityRunResult> finishedAfter(long afterRunId);

    /** The full report of one run, or null when unavailable. */
    JSONObject report(long runId);
}
