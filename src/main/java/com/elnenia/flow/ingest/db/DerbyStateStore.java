/*
 * Writes batch, table and event state to a Derby store through one JDBC connection, binding each
 * call's arguments into a prepared statement chosen from a fixed set. Statements are prepared
 * lazily, or all at once via prepareAll, and are then reused for the life of the object, so the
 * connection must stay open while the store is in use. Writes go through execute to
 * DbAccess.execPsWithConn. The newest-batch lookup prepares a throwaway statement each time, and
 * the events query reads under its own lock.
 */
package com.elnenia.flow.ingest.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Derby metadata-store writes.
 *
 * <p>It holds its own connection and owns the derby prepared-statement cache.
 */
class DerbyStateStore implements PipelineStateStore {

    private final Connection conn;

    /**
     * Each constant resolves its SQL text through DbAccess.getSql once, when the enum class
     * initializes; the statement cache below is keyed by these constants.
     */
    private enum Sql {
        EVENT_RECORDED(DbAccess.selEventIns),
        EVENTS_SINCE(DbAccess.selEvents),
        EXTRACT_STARTED(DbAccess.selBatchExtIns),
        EXTRACT_FINISHED(DbAccess.selBatchExtUpd),
        EXTRACT_FAILED(DbAccess.selBatchExtFail),
        LOAD_STARTED(DbAccess.selBatchLoadStart),
        LOAD_FINISHED(DbAccess.selBatchLoadUpd),
        TABLE_STARTED(DbAccess.selBatchTablesIns),
        TABLE_FINISHED(DbAccess.selBatchTablesUpd);

        private final String sql;

        Sql(String sql) {
            this.sql = DbAccess.getSql(null, sql);
        }
    }

    /**
     * Lazily filled cache of one prepared statement per Sql constant; only statement() touches it,
     * under this object's monitor.
     */
    private final Map<Sql, PreparedStatement> statements = new EnumMap<>(Sql.class);
    /**
     * Guards the shared EVENTS_SINCE statement, so one caller's bound token and open result set
     * are not disturbed by another caller's.
     */
    private final Object eventsLock = new Object();

    DerbyStateStore(Connection conn) {
        this.conn = Objects.requireNonNull(conn, "conn");
    }

    /** Prepares every derby statement once and keeps them cached for later use. */
    void prepareAll() throws SQLException {
        // Preparing every statement up front makes a statement the connection rejects fail here,
        // at setup, instead of on the first write that needs it.
        for (Sql s : Sql.values()) {
            statement(s);
        }
    }

    @Override
    public void extractStarted(String runId, int fileId, String extType, int totalTables, Instant at) throws SQLException {
        // Arguments are bound by position, so this order must follow the placeholders of the
        // insert text rather than the method's parameter order: the timestamp goes before the
        // table count.
        execute(Sql.EXTRACT_STARTED, runId, fileId, extType, DbAccess.formatTs(at), totalTables);
    }

    @Override
    public void extractFinished(String runId, Date sourceTs, Instant at) throws SQLException {
        // The timestamp is bound first and the run id last, matching the placeholder order of the
        // update text; reordering would bind values to the wrong columns.
        execute(Sql.EXTRACT_FINISHED, DbAccess.formatTs(at), sourceTs, runId);
    }

    @Override
    public void extractFailed(String runId, String msg, Instant at) throws SQLException {
        execute(Sql.EXTRACT_FAILED, DbAccess.formatTs(at), msg, runId);
    }

    @Override
    public void loadStarted(String runId, Instant at) throws SQLException {
        execute(Sql.LOAD_STARTED, DbAccess.formatTs(at), runId);
    }

    @Override
    public void loadFinished(String runId, String status, int loadedTables, int failedTables, Instant at) throws SQLException {
        execute(Sql.LOAD_FINISHED, DbAccess.formatTs(at), status, loadedTables, failedTables, runId);
    }

    @Override
    public void tableStarted(String runId, String tabId, String tabName, Instant at) throws SQLException {
        execute(Sql.TABLE_STARTED, runId, tabId, tabName, DbAccess.formatTs(at));
    }

    @Override
    public boolean tableFinished(String tabId, TableCounts c, boolean success, String msg, Instant at)
            throws SQLException {
        // An update touching no row (no started row for the table) is reported as false.
        int rows = execute(Sql.TABLE_FINISHED, DbAccess.formatTs(at), c.appends(), c.inserts(), c.updates(),
                c.deletes(), c.dstInserts(), c.dstUpdates(), c.dstDeletes(),
                success ? "SUCCESS" : "FAILURE", msg == null ? "" : msg, tabId);
        return rows > 0;
    }

    @Override
    public void eventRecorded(String eventId, String generated, String json) throws SQLException {
        execute(Sql.EVENT_RECORDED, eventId, generated, json);
    }

    @Override
    public Optional<BatchRow> newestBatch(int fileId) throws SQLException {
        // Prepared fresh on every call and closed by try-with-resources, unlike the cached
        // statements; only the first row returned is read, with the run id in column 1 and the
        // status in column 2.
        try (PreparedStatement ps = conn.prepareStatement(DbAccess.getSql(null, DbAccess.selBatchNewestByFile))) {
            ps.setInt(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(new BatchRow(rs.getString(1), rs.getString(2))) : Optional.empty();
            }
        }
    }

    @Override
    public List<StoredEvent> eventsSince(String afterToken, int limit) throws SQLException {
        // A zero or negative limit returns an empty list without touching the database.
        if (limit <= 0) {
            return List.of();
        }
        synchronized (eventsLock) {
            PreparedStatement ps = statement(Sql.EVENTS_SINCE);
            ps.setString(1, afterToken);
            List<StoredEvent> events = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                // The size check comes before rs.next(), so at most limit rows are read even when
                // the query returns more; columns 2 and 3 become the event, and column 1 is not
                // read.
                while (events.size() < limit && rs.next()) {
                    events.add(new StoredEvent(rs.getString(2), rs.getString(3)));
                }
            }
            return events;
        }
    }

    private int execute(Sql s, Object... params) throws SQLException {
        return DbAccess.execPsWithConn(conn, statement(s), params);
    }

    /**
     * Synchronized so two threads asking for the same constant cannot both prepare it; the first
     * prepared statement is kept and returned from then on.
     */
    private synchronized PreparedStatement statement(Sql s) throws SQLException {
        PreparedStatement ps = statements.get(s);
        if (ps == null) {
            ps = conn.prepareStatement(s.sql);
            statements.put(s, ps);
        }
        return ps;
    }
}
