package com.elnenia.flow.ingest.db;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * The engine state writes a provider must implement: extract and load batch lifecycle, per-table
 * tracking, and event recording.
 */
interface PipelineStateStore {

    /** A batch's extract phase begins. */
    void extractStarted(String runId, int fileId, String extType, int totalTables, Instant at) throws SQLException;

    /** The extract phase ends with the source timestamp. */
    void extractFinished(String runId, Date sourceTs, Instant at) throws SQLException;

    /** The extract phase ends in error, for a batch still extracting. */
    void extractFailed(String runId, String msg, Instant at) throws SQLException;

    /** A load attempt of the batch begins. */
    void loadStarted(String runId, Instant at) throws SQLException;

    /** The load phase ends with the final status and per-table tallies. */
    void loadFinished(String runId, String status, int loadedTables, int failedTables, Instant at) throws SQLException;

    /** A table's apply begins. */
    void tableStarted(String runId, String tabId, String tabName, Instant at) throws SQLException;

    /** A table's apply ends with its counts and result.
     * @return {@code true} when a started row was updated; {@code false} when no row was updated */
    boolean tableFinished(String tabId, TableCounts counts, boolean success, String msg, Instant at) throws SQLException;

    /** Records an engine event.
     * @param eventId caller-assigned id */
    void eventRecorded(String eventId, String generated, String json) throws SQLException;

    /** The newest batch of a file, or empty when none. */
    Optional<BatchRow> newestBatch(int fileId) throws SQLException;

    /** The next events after a bookmark token, up to a limit, in order. */
    List<StoredEvent> eventsSince(String afterToken, int limit) throws SQLException;
}
