/*
 * Checks whether a submitted PostgreSQL LSN bookmark can be written for a CDC source by probing
 * the server at the host and port in the request. validate first screens the bookmark's syntax and
 * then opens one connection with short timeouts. It gates the pgoutput plugin on the server
 * version and has the server cast the bookmark to pg_lsn. It then reads the replication slot and
 * the current WAL position into a SlotSnapshot. classify turns that snapshot into a code, or null
 * for OK, and toResponse maps the code to a blocking or confirmable outcome with a readable
 * message.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.ext.PostgresExtractor;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** PostgreSQL replication-slot validation for CDC bookmark writes. */
final class CdcPositionPostgresValidator {

    /**
     * Reading wal_status through row_to_json means a server whose pg_replication_slots has no such
     * column returns null instead of failing the query. The database filter means a slot in
     * another database counts as missing.
     */
    static final String SLOT_SQL = "SELECT plugin, row_to_json(slot)->>'wal_status' AS wal_status, " +
        "restart_lsn::text AS restart_lsn, confirmed_flush_lsn::text AS confirmed_flush_lsn, active " +
        "FROM pg_replication_slots slot WHERE slot_name = ? AND database = current_database()";

    // pg_current_wal_lsn() is PostgreSQL 10+. Older servers expose the xlog equivalent.
    static final String WAL_SQL = "SELECT pg_current_wal_lsn()::text";
    static final String WAL_SQL_LEGACY = "SELECT pg_current_xlog_location()::text";

    /**
     * Lets the server judge the bookmark after the local syntax check; a data-exception SQLState
     * from this cast becomes MALFORMED.
     */
    static final String CAST_SQL = "SELECT CAST(? AS pg_lsn)";

    // Fail fast against an unreachable host and bound every blocking socket read/write.
    static final int PROBE_CONNECT_TIMEOUT_SECONDS = 5;
    /**
     * The socket timeout is longer than the per-statement timeout below, so a slow query normally
     * hits its statement limit before the socket read gives up.
     */
    static final int PROBE_SOCKET_TIMEOUT_SECONDS = 20;
    static final int PROBE_QUERY_TIMEOUT_SECONDS = 10;

    @FunctionalInterface
    interface Connector {
        /**
         * Connection factory; the no-argument constructor uses openDefault, while the other
         * constructor lets a caller supply any factory.
         */
        Connection connect(Map<String, String> params) throws Exception;
    }

    /**
     * Mutable result of readSlot; when missing is true, every other field keeps its default (null
     * or false).
     */
    static final class SlotSnapshot {
        boolean missing;
        String plugin;
        String walStatus;
        String restartLsn;
        String confirmedFlush;
        /**
         * Filled by a separate WAL-position query, not by SLOT_SQL.
         */
        String currentWal;
        boolean active;
    }

    private final Connector connector;

    CdcPositionPostgresValidator() {
        this(CdcPositionPostgresValidator::openDefault);
    }

    CdcPositionPostgresValidator(Connector connector) {
        this.connector = connector;
    }

    /**
     * Probe the source and return the response to send back, with an OK outcome when the write is safe.
     */
    CdcPositionContract.WriteResponse validate(CdcPositionContract.WriteRequest request,
                                               Map<String, String> source, String currentBookmark) {
        // Trimmed once and reused for the syntax check, the server cast and the range comparisons,
        // so all three see the same value.
        final String bookmark = request.getBookmark().trim();
        if (!PostgresExtractor.isWellFormedLsn(bookmark)) {
            return toResponse(CdcPositionContract.Code.MALFORMED, currentBookmark, request);
        }
        // Opened once per call; the finally block below closes it on every path after a successful
        // connect, including the early returns.
        final Connection conn;
        try {
            // Override the endpoint so the probe targets the submitted host/port, not the saved source.
            conn = connector.connect(probeParams(request, source));
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CDV100.format(
                "CDC position probe could not connect to " + request.getHost() + ":" + request.getPort() + " - " + ex));
            return toResponse(CdcPositionContract.Code.HOST_UNREACHABLE, currentBookmark, request);
        }
        // Slot and plugin names come from this map, while endpointChanged still compares the
        // request against the original source.
        final Map<String, String> slotSource = CdcPositionWrite.withRequestedSlot(request, source);
        try {
            final SlotSnapshot slot;
            try {
                // This check runs before any query. For example, pgoutput on a major version 16
                // server returns BLOCKING POSTGRES_SLOT without casting the bookmark.
                if ("pgoutput".equals(pluginName(slotSource))
                    && conn.getMetaData().getDatabaseMajorVersion() < 18) {
                    return CdcPositionWrite.result(CdcPositionContract.Outcome.BLOCKING,
                        CdcPositionContract.Code.POSTGRES_SLOT,
                        "The pgoutput plugin needs PostgreSQL 18 or later. Keep test_decoding, or upgrade the server to 18.",
                        currentBookmark, request);
                }
                // False only when the server raised a data exception; other SQL errors propagate
                // to the catch below.
                if (!castLsn(conn, bookmark)) {
                    return toResponse(CdcPositionContract.Code.MALFORMED, currentBookmark, request);
                }
                slot = readSlot(conn, slotName(slotSource));
            } catch (Exception ex) {
                // Missing permission on pg_replication_slots, or a slot read timeout.
                Central.log(LogMessage.LOG_TYPE.WARNING,
                    ErrorCode.CDV101.format("CDC position probe query failed - " + ex));
                // Confirmable rather than blocking, because a failed read says nothing against the
                // bookmark itself.
                return CdcPositionWrite.result(CdcPositionContract.Outcome.CONFIRMABLE,
                    CdcPositionContract.Code.PROBE_INCOMPLETE,
                    "Unable to read the replication slot or current WAL position. "
                        + "Check source permissions and try again.", currentBookmark, request);
            }
            // classify is pure, so every server fact it needs must already be in the snapshot; a
            // null result becomes the OK outcome in toResponse.
            final CdcPositionContract.Code code = classify(slot, bookmark, currentBookmark,
                CdcPositionWrite.endpointChanged(request, source), pluginName(slotSource));
            return toResponse(code, currentBookmark, request, slot);
        } catch (Exception ex) {
            // Catches failures after the probe queries, for example from classify or building the
            // response.
            Central.log(LogMessage.LOG_TYPE.WARNING,
                ErrorCode.CDV102.format("CDC position probe failed - " + ex));
            return toResponse(CdcPositionContract.Code.HOST_UNREACHABLE, currentBookmark, request);
        } finally {
            try {
                conn.close();
            } catch (Exception ex) {
                // Already closed or transport failure; the probe result is final.
                Central.log(LogMessage.LOG_TYPE.WARNING,
                    ErrorCode.CDV103.format("CDC position probe close failed - " + ex));
            }
        }
    }

    /**
     * Returns null when the write is safe, otherwise the code describing why it is not.
     */
    static CdcPositionContract.Code classify(SlotSnapshot slot, String bookmark, String currentBookmark,
                                             boolean endpointChanged, String plugin) {
        // Slot defects are checked first, and the slot's plugin must both be supported and equal
        // the configured plugin. For example, a pgoutput slot with a blank plugin setting (default
        // test_decoding) yields POSTGRES_SLOT.
        if (slot == null || slot.missing || isLost(slot) || isBlank(slot.restartLsn)
            || slot.plugin == null || !PostgresExtractor.SUPPORTED_PLUGINS.contains(slot.plugin)
            || !slot.plugin.equals(plugin)) {
            return CdcPositionContract.Code.POSTGRES_SLOT;
        }
        // An active slot is reported before any range check; isBlocking makes PROBE_INCOMPLETE
        // blocking only in this case.
        if (slot.active) {
            return CdcPositionContract.Code.PROBE_INCOMPLETE;
        }
        if (isBlank(slot.confirmedFlush) || isBlank(slot.currentWal)) {
            return CdcPositionContract.Code.PROBE_INCOMPLETE;
        }
        // The accepted range is inclusive at both ends. With confirmedFlush 0/100 and currentWal
        // 0/200, bookmark 0/100 or 0/200 passes and 0/FF is rejected.
        if (PostgresExtractor.compareLsn(bookmark, slot.confirmedFlush) < 0
            || PostgresExtractor.compareLsn(bookmark, slot.currentWal) > 0) {
            return CdcPositionContract.Code.BOOKMARK_NOT_FOUND;
        }
        // With no usable current bookmark there is nothing to compare against, so an in-range
        // bookmark is OK.
        if (isBlank(currentBookmark) || !PostgresExtractor.isWellFormedLsn(currentBookmark)) {
            return null;
        }
        final int cmp = PostgresExtractor.compareLsn(bookmark, currentBookmark);
        // Rewriting the same position is OK unless the host or port changed.
        if (cmp == 0) {
            return endpointChanged ? CdcPositionContract.Code.BOOKMARK_UNCHANGED : null;
        }
        // OLDER and NEWER are not in isBlocking's list, so they come back confirmable.
        return cmp < 0 ? CdcPositionContract.Code.OLDER : CdcPositionContract.Code.NEWER;
    }

    private static Map<String, String> probeParams(CdcPositionContract.WriteRequest request,
                                                   Map<String, String> source) {
        // Copies the source so that the saved configuration map is never changed by the endpoint
        // or timeout overrides.
        final Map<String, String> params = new HashMap<>(source);
        params.put("host", request.getHost().trim());
        params.put("port", request.getPort().trim());
        params.put("options", withProbeTimeouts(params.get("options")));
        return params;
    }

    /**
     * Example: "ssl=true&&" loses its trailing ampersands and becomes
     * "ssl=true&connectTimeout=5&socketTimeout=20&loginTimeout=5"; a blank or all-ampersand value
     * yields only the probe part.
     */
    private static String withProbeTimeouts(String options) {
        final String probe = "connectTimeout=" + PROBE_CONNECT_TIMEOUT_SECONDS
            + "&socketTimeout=" + PROBE_SOCKET_TIMEOUT_SECONDS
            + "&loginTimeout=" + PROBE_CONNECT_TIMEOUT_SECONDS;
        if (isBlank(options)) {
            return probe;
        }
        String trimmed = options.trim();
        while (trimmed.endsWith("&")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (isBlank(trimmed)) {
            return probe;
        }
        return trimmed + "&" + probe;
    }

    private static CdcPositionContract.WriteResponse toResponse(CdcPositionContract.Code code, String currentBookmark,
                                                                CdcPositionContract.WriteRequest request) {
        return toResponse(code, currentBookmark, request, null);
    }

    private static CdcPositionContract.WriteResponse toResponse(CdcPositionContract.Code code, String currentBookmark,
                                                                CdcPositionContract.WriteRequest request,
                                                                SlotSnapshot slot) {
        // A null code means no objection, so the response carries neither a code nor a message.
        if (code == null) {
            return CdcPositionWrite.result(CdcPositionContract.Outcome.OK, null, null, currentBookmark, request);
        }
        final CdcPositionContract.Outcome outcome =
            isBlocking(code, slot) ? CdcPositionContract.Outcome.BLOCKING : CdcPositionContract.Outcome.CONFIRMABLE;
        return CdcPositionWrite.result(outcome, code, message(code, slot, submittedBookmark(request)),
            currentBookmark, request);
    }

    private static boolean isBlocking(CdcPositionContract.Code code, SlotSnapshot slot) {
        // PROBE_INCOMPLETE with a null snapshot, as after a failed read, stays confirmable.
        if (code == CdcPositionContract.Code.PROBE_INCOMPLETE) {
            return slot != null && slot.active;
        }
        // Codes not listed, such as OLDER, NEWER and BOOKMARK_UNCHANGED, fall to default and are
        // confirmable.
        return switch (code) {
            case MALFORMED,
                HOST_UNREACHABLE,
                INVALID_REQUEST,
                UNSUPPORTED_SOURCE,
                SCHEDULER_ON,
                CDC_NOT_IDLE,
                NO_INITIAL_EXTRACT,
                WRITE_FAILED,
                BOOKMARK_NOT_FOUND,       // not inside the range PostgreSQL can resume from
                POSTGRES_SLOT -> true;    // the slot is missing, lost, or not ours
            default -> false;
        };
    }

    private static String message(CdcPositionContract.Code code, SlotSnapshot slot, String bookmark) {
        return switch (code) {
            case MALFORMED -> "The CDC bookmark is not a valid PostgreSQL LSN.";
            case HOST_UNREACHABLE -> "Unable to connect to the source at the specified host and port.";
            case BOOKMARK_NOT_FOUND -> outOfRangeMessage(slot, bookmark);
            case POSTGRES_SLOT -> "The replication slot is missing, lost, or not using the source's decoding plugin (test_decoding or pgoutput).";
            case PROBE_INCOMPLETE -> slot != null && slot.active
                ? "The replication slot is active. Wait until it is idle and try again."
                : "Unable to read the replication slot or current WAL position. "
                    + "Check source permissions and try again.";
            case OLDER -> "The submitted bookmark is older than the current bookmark.";
            case NEWER -> "The submitted bookmark is newer than the current bookmark. "
                + "Changes the source committed between the two positions will never be replicated: rows they "
                + "inserted, updated or deleted stay missing or stale at the destination until their tables are reloaded.";
            case BOOKMARK_UNCHANGED -> "The CDC bookmark is unchanged on a new host or port.";
            // Codes without a dedicated message fall back to the code's own value.
            default -> code.getValue();
        };
    }

    // Tell the admin what is wrong with the exact bookmark they typed, and give them the range
    // the slot will actually accept, so they can pick a valid position without guesswork.
    private static String outOfRangeMessage(SlotSnapshot slot, String bookmark) {
        // Without both range ends and a well-formed bookmark, the range cannot be shown, so a
        // generic message is returned.
        if (slot == null || isBlank(slot.confirmedFlush) || isBlank(slot.currentWal)
            || isBlank(bookmark) || !PostgresExtractor.isWellFormedLsn(bookmark)) {
            return "The CDC bookmark is outside the range this replication slot can resume from. "
                + "PostgreSQL will not move a slot backwards, and will not move it past the current WAL "
                + "position, so pick a position inside the range, or run a full extract to re-seed CDC.";
        }
        // Only reached for BOOKMARK_NOT_FOUND, so a bookmark that is not behind confirmedFlush
        // must be past currentWal.
        final String reason = PostgresExtractor.compareLsn(bookmark, slot.confirmedFlush) < 0
            ? "The CDC bookmark is behind the position this replication slot has already confirmed. "
                + "PostgreSQL cannot move a slot backwards, so those changes can no longer be replayed: "
                + "pick a position inside the range, or run a full extract to re-seed CDC."
            : "The CDC bookmark is ahead of the current WAL position on the source, so it does not exist "
                + "there yet. A slot cannot be advanced past the current WAL position: pick a position "
                + "inside the range.";
        return reason + " Resumable range: " + slot.confirmedFlush + " to " + slot.currentWal + ".";
    }

    /**
     * Null-safe because the message is built from the raw request rather than from validate's
     * local variable.
     */
    private static String submittedBookmark(CdcPositionContract.WriteRequest request) {
        final String bookmark = request == null ? null : request.getBookmark();
        return bookmark == null ? "" : bookmark.trim();
    }

    /** True when PostgreSQL accepts the value as lsn; false on a data error. Other errors propagate. */
    private static boolean castLsn(Connection conn, String bookmark) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(CAST_SQL)) {
            ps.setQueryTimeout(PROBE_QUERY_TIMEOUT_SECONDS);
            ps.setString(1, bookmark);
            try (ResultSet rs = ps.executeQuery()) {
                // A SELECT without FROM yields one row when the cast succeeds, so this is true on
                // success.
                return rs.next();
            }
        } catch (SQLException ex) {
            // Permission, timeout and connection errors are rethrown so that validate reports
            // PROBE_INCOMPLETE rather than MALFORMED.
            if (!isDataError(ex)) {
                throw ex;
            }
            Central.log(LogMessage.LOG_TYPE.WARNING,
                ErrorCode.CDV104.format("CDC position CAST to pg_lsn rejected the bookmark - " + ex));
            return false;
        }
    }

    // SQLState class 22 (data exception) is a bookmark-domain error; drivers may wrap it.
    private static boolean isDataError(Throwable ex) {
        // Checks the exception and each cause in turn. For example, state "22P02" starts with "22"
        // and counts as a data error, while "42501" does not.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof SQLException sql) {
                final String state = sql.getSQLState();
                if (state != null && state.startsWith("22")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the slot query and then the WAL query on the same connection; a missing slot returns
     * early and skips the WAL query.
     */
    private static SlotSnapshot readSlot(Connection conn, String slot) throws Exception {
        final SlotSnapshot snapshot = new SlotSnapshot();
        try (PreparedStatement ps = conn.prepareStatement(SLOT_SQL)) {
            ps.setQueryTimeout(PROBE_QUERY_TIMEOUT_SECONDS);
            ps.setString(1, slot);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    snapshot.missing = true;
                    return snapshot;
                }
                snapshot.plugin = rs.getString("plugin");
                snapshot.walStatus = rs.getString("wal_status");
                snapshot.restartLsn = rs.getString("restart_lsn");
                snapshot.confirmedFlush = rs.getString("confirmed_flush_lsn");
                snapshot.active = rs.getBoolean("active");
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(walSql(conn))) {
            ps.setQueryTimeout(PROBE_QUERY_TIMEOUT_SECONDS);
            try (ResultSet rs = ps.executeQuery()) {
                // No row leaves currentWal null, which classify reports as PROBE_INCOMPLETE.
                if (rs.next()) {
                    snapshot.currentWal = rs.getString(1);
                }
            }
        }
        return snapshot;
    }

    // pg_current_wal_lsn() was added in PostgreSQL 10; older servers expose the xlog equivalent.
    private static String walSql(Connection conn) {
        try {
            // A metadata failure falls back to the PostgreSQL 10+ query; an older server would
            // then fail that query and be reported as PROBE_INCOMPLETE.
            return conn.getMetaData().getDatabaseMajorVersion() >= 10
                ? WAL_SQL : WAL_SQL_LEGACY;
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING,
                ErrorCode.CDV106.format("CDC position server version unknown, assuming PostgreSQL 10+ - " + ex));
            return WAL_SQL;
        }
    }

    /**
     * A blank or absent setting resolves to "testing"; otherwise the value is trimmed.
     */
    static String slotName(Map<String, String> source) {
        final String slot = source.get("slot");
        return isBlank(slot) ? "testing" : slot.trim();
    }

    /**
     * A blank or absent setting resolves to test_decoding, the value classify compares against the
     * slot's plugin.
     */
    static String pluginName(Map<String, String> source) {
        final String plugin = source.get("plugin");
        return isBlank(plugin) ? "test_decoding" : plugin.trim();
    }

    /**
     * Builds a PostgresExtractor from the probe parameters, so the connection uses the overridden
     * host, port and timeouts.
     */
    private static Connection openDefault(Map<String, String> params) throws Exception {
        final PostgresExtractor extractor = new PostgresExtractor();
        extractor.setParams(params);
        return extractor.createConn();
    }

    /**
     * A null wal_status, which SLOT_SQL yields when the server does not report it, never counts as
     * lost.
     */
    private static boolean isLost(SlotSnapshot slot) {
        return slot.walStatus != null && slot.walStatus.equalsIgnoreCase("lost");
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
