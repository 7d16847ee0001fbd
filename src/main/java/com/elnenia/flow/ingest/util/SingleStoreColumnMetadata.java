/*
 * Runs one INFORMATION_SCHEMA.COLUMNS query for a table and turns each row, in ordinal order, into
 * an MDColumn. The ColumnTypeMode decides for each column whether the type text comes from
 * COLUMN_TYPE or DATA_TYPE, and whether destination attributes are built; the JDBC type always
 * comes from DATA_TYPE. Column size comes from whichever precision or length column is non-null,
 * and CharLengthOverflowMode governs lengths beyond int range. A missing table simply yields an
 * empty list.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.DefaultSpec;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads ordered column definitions from SingleStore INFORMATION_SCHEMA.
 */
public final class SingleStoreColumnMetadata {
    private SingleStoreColumnMetadata() {
    }

    /**
     * CONFIG_TAB_LIST also fills mc.attrs and uses a broader COLUMN_TYPE test, while
     * SINGLESTORE_CDC_EXTRACTOR keeps COLUMN_TYPE only for a fixed set of type prefixes.
     */
    public enum ColumnTypeMode {
        CONFIG_TAB_LIST,
        SINGLESTORE_CDC_EXTRACTOR
    }

    /**
     * This is only consulted when CHARACTER_MAXIMUM_LENGTH exceeds Integer.MAX_VALUE.
     */
    public enum CharLengthOverflowMode {
        CAP_TO_INT_MAX,
        USE_ZERO
    }

    private static final String COLUMN_QUERY =
            "SELECT "
                    + "COLUMN_NAME, "
                    + "COLUMN_TYPE, "
                    + "DATA_TYPE, "
                    + "CHARACTER_MAXIMUM_LENGTH, "
                    + "NUMERIC_PRECISION, "
                    + "NUMERIC_SCALE, "
                    + "DATETIME_PRECISION, "
                    + "COLLATION_NAME, "
                    + "EXTRA, "
                    + "COLUMN_DEFAULT "
                    + "FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? "
                    + "ORDER BY ORDINAL_POSITION";

    /**
     * Read ordered columns from SingleStore INFORMATION_SCHEMA.
     *
     * @param conn destination SingleStore connection
     * @param schema database/schema name
     * @param table table name
     * @param columnTypeMode controls how source {@code colType} is populated
     * @param charOverflowMode behavior if character length exceeds int range
     * @return ordered column metadata
     * @throws SQLException if metadata query fails
     */
    public static List<MDColumn> fetchColumns(
            Connection conn,
            String schema,
            String table,
            ColumnTypeMode columnTypeMode,
            CharLengthOverflowMode charOverflowMode
    ) throws SQLException {
        List<MDColumn> columns = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(COLUMN_QUERY)) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    MDColumn mc = new MDColumn();
                    mc.colName = rs.getString("COLUMN_NAME");
                    String columnType = rs.getString("COLUMN_TYPE");
                    String dataType = rs.getString("DATA_TYPE");
                    // Upper-casing with Locale.ROOT lets the prefix and keyword tests in
                    // useColumnType match whatever case the catalog reports and whatever locale
                    // the JVM runs in.
                    String normalizedColumnType = columnType == null ? null : columnType.toUpperCase(Locale.ROOT);
                    // For COLUMN_TYPE-capable paths, choose data_type vs column_type by column_type specifics.
                    // COLUMN_TYPE is authoritative for ENUM/VECTOR/SET and parameterized types.
                    if (useColumnType(normalizedColumnType, columnTypeMode)) {
                        mc.colType = columnType;
                    } else {
                        // For parameterless fixed types, use DATA_TYPE.
                        mc.colType = dataType;
                    }
                    // The JDBC type follows DATA_TYPE in both modes, even when colType holds the
                    // fuller COLUMN_TYPE text.
                    mc.sqlColType = SingleStoreSqlTypes.jdbcTypeForDataType(dataType);
                    mc.colSize = resolveColumnSize(rs, charOverflowMode);
                    int numScale = rs.getInt("NUMERIC_SCALE");
                    // getInt returns 0 for SQL NULL, so wasNull must be checked right after it;
                    // non-numeric columns end with scale 0 either way.
                    mc.colScale = rs.wasNull() ? 0 : numScale;
                    // Only the config path builds destination attributes; in extractor mode
                    // mc.attrs is not set here.
                    if (columnTypeMode == ColumnTypeMode.CONFIG_TAB_LIST) {
                        mc.attrs = destinationAttrs(
                                rs.getString("COLLATION_NAME"), rs.getString("COLUMN_DEFAULT"),
                                dataType, rs.getString("EXTRA"));
                    }
                    columns.add(mc);
                }
            }
        }
        return columns;
    }

    /**
     * Map the already-read {@code COLLATION_NAME}, {@code COLUMN_DEFAULT} and
     * {@code EXTRA} values onto destination column attributes.
     * <ul>
     *   <li>The collation is trimmed; a missing or blank one is omitted.</li>
     *   <li>{@code AUTO_INCREMENT} from {@code EXTRA} sets the auto-increment flag.</li>
     *   <li>{@code ON UPDATE CURRENT_TIMESTAMP} from {@code EXTRA} sets the on-update flag.</li>
     *   <li>{@code COLUMN_DEFAULT} maps to a default spec (omitted for auto-increment
     *       columns): {@code CURRENT_TIMESTAMP} for timestamp/datetime columns, an
     *       expression for bit/binary/blob columns, a literal otherwise.</li>
     * </ul>
     * Returns {@code null} when no attribute is set.
     */
    static ColumnAttrs destinationAttrs(
            String collation, String columnDefault, String dataType, String extra) {
        // Lower-casing EXTRA lets auto_increment and on update current_timestamp match in any
        // case; a null EXTRA sets neither flag.
        String ex = (extra == null) ? "" : extra.toLowerCase(Locale.ROOT);
        boolean autoIncrement = ex.contains("auto_increment");

        DefaultSpec dflt = null;
        // An auto-increment column never gets a default spec even when COLUMN_DEFAULT is set, and
        // a null default gives none.
        if (!autoIncrement && columnDefault != null) {
            // Kind from DATA_TYPE, state from COLUMN_DEFAULT.
            String dt = (dataType == null) ? "" : dataType.toLowerCase(Locale.ROOT);
            // Only the trimmed default is tested, so " current_timestamp(6)" on a datetime column
            // becomes a current-timestamp spec holding the trimmed text, while the same text on a
            // varchar column stays a literal.
            if ((dt.equals("timestamp") || dt.equals("datetime"))
                    && columnDefault.trim().toUpperCase(Locale.ROOT)
                            .startsWith("CURRENT_TIMESTAMP")) {
                dflt = DefaultSpec.currentTimestamp(columnDefault.trim());
            } else if (dt.equals("bit") || dt.endsWith("binary")
                    || dt.endsWith("blob")) {
                // Binary/bit defaults are passed through as expressions.
                dflt = DefaultSpec.expression(columnDefault);
            } else {
                dflt = DefaultSpec.literal(columnDefault);
            }
        }
        // Whitespace-only collations become null rather than an empty string.
        String c = (collation == null || collation.trim().isEmpty())
                ? null : collation.trim();
        ColumnAttrs attrs = new ColumnAttrs(c, null, dflt,
                ex.contains("on update current_timestamp"), autoIncrement);
        return attrs.isEmpty() ? null : attrs;
    }

    /**
     * In CONFIG_TAB_LIST mode, VARCHAR(255) and BIGINT UNSIGNED use COLUMN_TYPE while TEXT uses
     * DATA_TYPE. In extractor mode, INT(11) and DATETIME(6) use COLUMN_TYPE, but DECIMAL(10,2) and
     * VARCHAR(255) fall back to DATA_TYPE because only the listed prefixes qualify. A null
     * COLUMN_TYPE always falls back to DATA_TYPE.
     */
    private static boolean useColumnType(String normalizedColumnType, ColumnTypeMode columnTypeMode) {
        if (normalizedColumnType == null) {
            return false;
        }
        if (columnTypeMode == ColumnTypeMode.CONFIG_TAB_LIST) {
            // Config-driven runtime: any parameterized, unsigned, enum or set type.
            return normalizedColumnType.matches(".*\\(.*\\).*")
                    || normalizedColumnType.contains("UNSIGNED")
                    || normalizedColumnType.contains("ENUM")
                    || normalizedColumnType.contains("SET");
        }
        // Extractor runtime: use COLUMN_TYPE when it carries additional type specifics.
        // Parameterized types are authoritative in COLUMN_TYPE, parameterless ones are safer via DATA_TYPE.
        return (normalizedColumnType.startsWith("ENUM"))
                || (normalizedColumnType.startsWith("VECTOR"))
                || (normalizedColumnType.startsWith("SET"))
                || (normalizedColumnType.startsWith("BIT("))
                || (normalizedColumnType.startsWith("TIME("))
                || (normalizedColumnType.startsWith("DATETIME("))
                || (normalizedColumnType.startsWith("TIMESTAMP("))
                || (normalizedColumnType.matches("^(FLOAT|DOUBLE)\\s*\\(.*\\).*"))
                || (normalizedColumnType.matches("^(TINYINT|SMALLINT|MEDIUMINT|INT|INTEGER|BIGINT)\\s*\\(\\d+\\).*"))
                || normalizedColumnType.contains("UNSIGNED");
    }

    /**
     * wasNull reports only the column read last, so each getter is followed at once by its wasNull
     * check, keeping every null flag paired with its value. Numeric precision takes priority over
     * character length, which takes priority over datetime precision, and a column with none of
     * the three gets 0.
     */
    private static int resolveColumnSize(ResultSet rs, CharLengthOverflowMode charOverflowMode) throws SQLException {
        int numPrecision = rs.getInt("NUMERIC_PRECISION");
        boolean hasNumPrecision = !rs.wasNull();
        long charMaxLen = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
        boolean hasCharMaxLen = !rs.wasNull();
        int dateTimePrecision = rs.getInt("DATETIME_PRECISION");
        boolean hasDateTimePrecision = !rs.wasNull();

        if (hasNumPrecision) {
            return numPrecision;
        } else if (hasCharMaxLen) {
            // A length of 4294967295 returns Integer.MAX_VALUE under CAP_TO_INT_MAX and 0 under
            // USE_ZERO; lengths within int range are cast unchanged.
            if (charMaxLen > Integer.MAX_VALUE) {
                return charOverflowMode == CharLengthOverflowMode.CAP_TO_INT_MAX
                        ? Integer.MAX_VALUE
                        : 0;
            }
            return (int) charMaxLen;
        } else if (hasDateTimePrecision) {
            return dateTimePrecision;
        }
        return 0;
    }
}
