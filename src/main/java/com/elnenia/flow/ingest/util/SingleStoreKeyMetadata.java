/*
 * Builds a DestinationKeySpec from two catalog reads: a STATISTICS query that collects shard and
 * sort key columns, then a TABLES query for storage type and distribution. An engine whose TABLES
 * view lacks DISTRIBUTED is detected from the SQL error. A process-wide flag then records this and
 * logs it once, and every later lookup uses a STORAGE_TYPE-only query and reports an UNKNOWN
 * distribution. readDistribution returns the distribution alone through the same tolerance path.
 * Only the test reset clears the flag, so the first failing lookup fixes the query shape for the
 * rest of the process.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a destination table's shard and sort key columns from SingleStore
 * {@code INFORMATION_SCHEMA.STATISTICS}, and its storage type and distribution
 * from {@code INFORMATION_SCHEMA.TABLES}, returning a {@link DestinationKeySpec}.
 */
public final class SingleStoreKeyMetadata {
    private SingleStoreKeyMetadata() {
    }

    /** {@code STATISTICS.INDEX_TYPE} for a SHARD KEY index. */
    public static final String SHARD_INDEX_TYPE = "SHARD";
    /** {@code STATISTICS.INDEX_TYPE} for a SORT KEY (clustered columnstore) index. */
    public static final String SORT_INDEX_TYPE = "CLUSTERED COLUMNSTORE";

    /**
     * Ordering by INDEX_TYPE and then SEQ_IN_INDEX delivers each key's columns in declared
     * position, so read can append them in the order they arrive.
     */
    private static final String KEY_QUERY =
            "SELECT INDEX_TYPE, COLUMN_NAME, SEQ_IN_INDEX "
                    + "FROM INFORMATION_SCHEMA.STATISTICS "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? "
                    + "AND INDEX_TYPE IN ('SHARD', 'CLUSTERED COLUMNSTORE') "
                    + "ORDER BY INDEX_TYPE, SEQ_IN_INDEX";

    /**
     * TABLE_QUERY fetches both values; STORAGE_QUERY replaces it once DISTRIBUTED is known to be
     * absent, and DISTRIBUTION_QUERY serves readDistribution alone.
     */
    private static final String TABLE_QUERY =
            "SELECT DISTRIBUTED, STORAGE_TYPE FROM INFORMATION_SCHEMA.TABLES "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
    private static final String STORAGE_QUERY =
            "SELECT STORAGE_TYPE FROM INFORMATION_SCHEMA.TABLES "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
    private static final String DISTRIBUTION_QUERY =
            "SELECT DISTRIBUTED FROM INFORMATION_SCHEMA.TABLES "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

    /** Error code and SQL states reported for an unknown column. */
    private static final int ER_BAD_FIELD_ERROR = 1054;
    /**
     * Either SQL state, or error code 1054, counts as an unknown column whichever column the error
     * names.
     */
    private static final String UNKNOWN_COLUMN_STATE = "42S22";
    private static final String UNDEFINED_COLUMN_STATE = "42703";
    /**
     * Message keywords of an absent-column failure that arrives with no SQL
     * state and no 1054 error code; the column-specific match keeps it from
     * firing for any other missing column.
     */
    private static final String UNKNOWN_COLUMN_TEXT = "DISTRIBUTED";
    /**
     * The text-only match succeeds only when this prefix and the column name both appear in the
     * upper-cased message.
     */
    private static final String UNKNOWN_COLUMN_PREFIX = "UNKNOWN COLUMN";
    /**
     * Process-wide flag, set once the DISTRIBUTED column has been found absent;
     * later lookups skip that column and report an unknown distribution.
     */
    private static final AtomicBoolean DISTRIBUTED_COLUMN_ABSENT = new AtomicBoolean();

    /**
     * The storage type and distribution read from {@code INFORMATION_SCHEMA.TABLES}
     * (see {@link #readTableRow}).
     */
    private static final class TableRow {
        /**
         * Stays UNKNOWN when the table has no row or STORAGE_TYPE is null.
         */
        private DestinationKeySpec.Storage storage = DestinationKeySpec.Storage.UNKNOWN;
        // Stays UNKNOWN unless a row reports a numeric DISTRIBUTED value.
        private DestinationKeySpec.Distribution distribution = DestinationKeySpec.Distribution.UNKNOWN;
    }

    /**
     * Read the shard and sort keys of {@code schema.table} from the engine jdbc reaches.
     * An empty list for a kind means none is declared.
     */
    public static DestinationKeySpec read(Connection conn, String schema, String table) throws SQLException {
        List<String> shard = new ArrayList<>();
        List<String> sort = new ArrayList<>();
        // Tracked separately from the list because a SHARD row with a null COLUMN_NAME still marks
        // a shard key as declared while adding no column.
        boolean shardDeclared = false;
        try (PreparedStatement stmt = conn.prepareStatement(KEY_QUERY)) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String indexType = rs.getString("INDEX_TYPE");
                    // Rows without an INDEX_TYPE are skipped, and any other type falls through
                    // both branches without effect.
                    if (indexType == null) {
                        continue;
                    }
                    String column = rs.getString("COLUMN_NAME");
                    if (SHARD_INDEX_TYPE.equalsIgnoreCase(indexType)) {
                        shardDeclared = true;
                        if (column != null) {
                            shard.add(column);
                        }
                    } else if (SORT_INDEX_TYPE.equalsIgnoreCase(indexType)) {
                        if (column != null) {
                            sort.add(column);
                        }
                    }
                }
            }
        }
        // Runs after the key query on the same connection; any SQLException other than an absent
        // DISTRIBUTED column propagates from here.
        TableRow row = readTableRow(conn, schema, table);
        DestinationKeySpec.Storage storage = row.storage;
        // A sort key implies columnstore storage regardless of the reported STORAGE_TYPE.
        if (!sort.isEmpty()) {
            storage = DestinationKeySpec.Storage.COLUMNSTORE;
        }
        // The lists and the declared flag pass through as built, so a table with no shard key
        // gives an empty shard list with shardDeclared false.
        return new DestinationKeySpec(shard, shardDeclared, sort, storage, row.distribution);
    }

    /**
     * A destination table's {@link DestinationKeySpec.Distribution} kind, read from
     * {@code INFORMATION_SCHEMA.TABLES.DISTRIBUTED} (non-zero = sharded, 0 =
     * a reference table). {@link DestinationKeySpec.Distribution#UNKNOWN}
     * for a missing table, a missing or non-numeric value, or a destination engine that does
     * not carry the column at all.
     */
    public static DestinationKeySpec.Distribution readDistribution(Connection conn, String schema, String table)
            throws SQLException {
        // Skips the round trip once the column is known to be absent.
        if (DISTRIBUTED_COLUMN_ABSENT.get()) {
            return DestinationKeySpec.Distribution.UNKNOWN;
        }
        try (PreparedStatement stmt = conn.prepareStatement(DISTRIBUTION_QUERY)) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet rs = stmt.executeQuery()) {
                // A table with no TABLES row reports UNKNOWN rather than failing.
                return rs.next()
                        ? toDistribution(rs.getObject("DISTRIBUTED"))
                        : DestinationKeySpec.Distribution.UNKNOWN;
            }
        } catch (SQLException ex) {
            // Only an absent DISTRIBUTED column is tolerated.
            if (!isUnknownColumn(ex)) {
                throw ex;
            }
            noteDistributedColumnAbsent();
            return DestinationKeySpec.Distribution.UNKNOWN;
        }
    }

    /**
     * STORAGE_TYPE and the distribution kind in a single lookup. Once the
     * DISTRIBUTED column is known to be absent, only STORAGE_TYPE is queried.
     */
    private static TableRow readTableRow(Connection conn, String schema, String table) throws SQLException {
        if (DISTRIBUTED_COLUMN_ABSENT.get()) {
            return readTableRow(
                    conn,
                    schema,
                    table,
                    STORAGE_QUERY,
                    false
            );
        }
        // The first attempt also asks for DISTRIBUTED; if the engine rejects that column, the flag
        // is set and the query runs once more without it, while any other SQLException is rethrown
        // unchanged.
        try {
            return readTableRow(
                    conn,
                    schema,
                    table,
                    TABLE_QUERY,
                    true
            );
        } catch (SQLException ex) {
            // Only an absent DISTRIBUTED column changes the query shape.
            if (!isUnknownColumn(ex)) {
                throw ex;
            }
            noteDistributedColumnAbsent();
            return readTableRow(
                    conn,
                    schema,
                    table,
                    STORAGE_QUERY,
                    false
            );
        }
    }

    private static boolean isUnknownColumn(SQLException ex) {
        // Walks the getNextException chain, because the matching error may sit on a later link
        // than the first.
        for (SQLException e = ex; e != null; e = e.getNextException()) {
            if (e.getErrorCode() == ER_BAD_FIELD_ERROR
                    || UNKNOWN_COLUMN_STATE.equals(e.getSQLState())
                    || UNDEFINED_COLUMN_STATE.equals(e.getSQLState())) {
                return true;
            }
            String message = e.getMessage();
            if (message != null) {
                // Upper-casing with Locale.ROOT makes a message such as Unknown column
                // 'distributed' in 'field list' contain both keywords.
                String upper = message.toUpperCase(Locale.ROOT);
                if (upper.contains(UNKNOWN_COLUMN_PREFIX)
                        && upper.contains(UNKNOWN_COLUMN_TEXT)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void noteDistributedColumnAbsent() {
        // compareAndSet means only the first caller to record the absence writes the log line,
        // even when several threads fail at once.
        if (DISTRIBUTED_COLUMN_ABSENT.compareAndSet(false, true)) {
            Central.log(
                    LogMessage.LOG_TYPE.INFO,
                    "Info(SKM01): destination engine has no "
                            + "INFORMATION_SCHEMA.TABLES.DISTRIBUTED column - "
                            + "shard and sort keys are still preserved, but a reference destination "
                            + "cannot be recognised"
            );
        }
    }

    /**
     * Clears the process-wide flag so tests can run the probe again; otherwise it stays set for
     * the life of the process.
     */
    static void resetDistributedColumnProbeForTesting() {
        DISTRIBUTED_COLUMN_ABSENT.set(false);
    }

    /**
     * Does the actual lookup with the given query; withDistribution must be false for
     * STORAGE_QUERY, which selects no DISTRIBUTED column to read.
     */
    private static TableRow readTableRow(
            Connection conn,
            String schema,
            String table,
            String query,
            boolean withDistribution
    ) throws SQLException {
        TableRow row = new TableRow();
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(
                    1,
                    schema
            );
            stmt.setString(
                    2,
                    table
            );
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is used, and no row leaves both fields UNKNOWN.
                if (rs.next()) {
                    String storageType = rs.getString(
                            "STORAGE_TYPE"
                    );
                    if (storageType != null) {
                        // Any STORAGE_TYPE containing COLUMN counts as columnstore, so COLUMNSTORE
                        // maps to COLUMNSTORE and INMEMORY_ROWSTORE to ROWSTORE; every non-null
                        // value selects one of the two.
                        row.storage = storageType.toUpperCase(
                                Locale.ROOT
                        ).contains(
                                "COLUMN"
                        )
                                ? DestinationKeySpec.Storage.COLUMNSTORE
                                : DestinationKeySpec.Storage.ROWSTORE;
                    }
                    if (withDistribution) {
                        row.distribution = toDistribution(
                                rs.getObject(
                                        "DISTRIBUTED"
                                )
                        );
                    }
                }
            }
        }
        return row;
    }

    /**
     * Decode {@code INFORMATION_SCHEMA.TABLES.DISTRIBUTED} ({@code 0} =
     * reference, any other number = sharded): UNKNOWN unless a number says
     * otherwise - a reference kind must never be asserted from a blank
     * column.
     */
    private static DestinationKeySpec.Distribution toDistribution(Object distributed) {
        if (!(distributed instanceof Number)) {
            return DestinationKeySpec.Distribution.UNKNOWN;
        }
        // null or the string "0" gives UNKNOWN, the number 0 gives REFERENCE, and 1 or 2 give
        // SHARDED.
        return ((Number) distributed).intValue() == 0
                ? DestinationKeySpec.Distribution.REFERENCE
                : DestinationKeySpec.Distribution.SHARDED;
    }
}
