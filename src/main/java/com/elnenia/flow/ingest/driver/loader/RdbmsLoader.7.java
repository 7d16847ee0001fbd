/*
 * Builds and runs SQL that stages change-data rows by primary key and applies them as history to a
 * destination table. createKeyStagingTable copies staging table 0 into staging table 2 with a
 * per-key phase number from phaseRankExpr. When the highest phase exceeds twice MaxUpdates, it
 * summarises each key into table 3 and rebuilds table 2 from a trimmed sequence window. With a
 * source date, disambiguateHistEffDate then fills table 4 with rising effective dates and copies
 * them back into table 2. All methods share the sql and stage fields, and setupStagingTable
 * records each created table for dropAllStagingTables.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/*
 * Implementation of database specific methods
 */
public abstract class RdbmsLoader extends Loader {

    /**
     * Progress marker set before each SQL step; on staging-table steps the table index is
     * appended, so checking table 3 sets "8.1.2p3".
     */
    public String stage = "-";

    /**
     * Passed together with nullValueList to TabUtils.generateDbPhrase, whose patterns use %1 for
     * the column and %2 for the COALESCE substitute, so NULLs on both sides compare equal.
     */
    protected List<String> colList;
    protected List<String> nullValueList;
    protected String srcDate;
    protected String histStart;
    protected String histEnd;
    /**
     * Bound as a string wherever a history row must be open: the delete and update only touch rows
     * whose end column equals it, and inserted rows receive it as their end value.
     */
    protected String endDate;
    protected String histIdStart;
    protected String histIdEnd;
    /**
     * Written to the end-id column of newly inserted history rows when histIdEnd is set.
     */
    protected long endIdLong;
    /**
     * Bound as the start time of inserted rows and as the close time in the delete and the
     * no-source-date update.
     */
    protected Timestamp runtime;
    /**
     * Stored as the start id of inserted rows and as the end id of rows closed by the delete or
     * update.
     */
    protected long runId;
    /**
     * Holds the statement being prepared or run, overwritten at every step.
     */
    protected String sql;
    /**
     * Indexes of staging tables created by setupStagingTable, consumed by dropAllStagingTables.
     */
    protected List<Integer> tmpTableList = new ArrayList<Integer>();

    /**
     * Returns the placeholder unchanged; every timestamp "?" in the history SQL passes through it,
     * so a subclass can wrap it in a cast.
     */
    protected String getTimestampArg(String arg) {
        return arg;
    }

    // recorded sequence for an update is multiplied by 2.
    // for deletes, multiply by 2 and subtract 1.
    // a 'd' op is ordered one sequence later than its recorded number.
    static String phaseRankExpr(String pkeyPhrase, String qual) {
        // Example for one key: (seq 3, 'i'), (seq 4, 'U'), (seq 4, 'd') order by 3, 4, 5, rank 1,
        // 2, 3 and yield 2, 4, 5; the 'd' gets +1 in the ordering, and 'D' or 'd' subtract 1 after
        // doubling.
        String op = qual + "op_";
        return "	DENSE_RANK() OVER (PARTITION BY " + pkeyPhrase + "\n		ORDER BY " + SEQ_NO_COL +
                "\n			+ (CASE WHEN " + op + " = 'd' THEN 1 ELSE 0 END)) * 2" +
                "\n		- (CASE WHEN " + op + " = 'D' OR " + op +
                " = 'd' THEN 1 ELSE 0 END)";
    }

    static String pairAlignedSeqExpr(String qual) {
        // Moves 'i' and 'u' rows back one sequence, e.g. seq 7 'u' becomes 6, so they pair with
        // the row before them.
        return "(" + SEQ_NO_COL + " - CASE WHEN " + qual +
                "op_ IN ('i', 'u') THEN 1 ELSE 0 END)";
    }

    protected int createKeyStagingTable(SITabFile tf)
            throws SQLException {

        // Checked before any table is created, so a missing key leaves no staging table behind.
        if (tf.pkey == null || tf.pkey.length() == 0)
            throw new IngestException("Primary key for table " + tf.getDestFullTable() +
                    " not defined");

        int rows;
        int maxPhase = 0;

        stage = "8.0.1p";

        // setup staging table
        setupStagingTable(tf, 2);

        // srcDate must be non-null here because length() is called on it; the date column is only
        // copied for tables with isLoadXferPkeyHist().
        stage = "8.0.2p";

        // first pass. phase change computed from sequence ranks
        sql = "INSERT INTO " + getStagingTableName(tf, 2)
                + "\nSELECT " + tf.pkey + ", op_, "
                + (srcDate.length() > 0 && tf.isLoadXferPkeyHist() ? srcDate + ",\n" : "")
                + SEQ_NO_COL + ",\n"
                + phaseRankExpr(tf.pkey, "")
                + "\nFROM " + resolveStagingTableName(tf, 0);
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            rows = stmt.executeUpdate();
        }
        logDiag("D1", rows);

        stage = "8.0.3p";

        // get last seq number, which is next available for phase change add
        sql = "SELECT MAX(seq_no2_)\nFROM " +
                getStagingTableName(tf, 2);
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            stage = "8.0.4p";

            // MAX over an empty table is SQL NULL, which getInt reads as 0, so an empty table 2
            // gives maxPhase 0.
            if (rs.next()) {
                maxPhase = rs.getInt(1);
                stage = "8.0.5p";
            }
        }
        logDiag("D2", maxPhase);

        // limit phase change to a maximum row change count
        // specified by MaxUpdates. note MaxUpdates description
        // means pairs of changes, so sequences are doubled here.
        //
        String s = Central.getConfigManager().getParamDeafult(
                ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST,
                ConfigManager.CONFIG_SETTINGS_DST_OPT_MAX_UPDATES,
                "2"
        );

        // A non-numeric setting throws NumberFormatException; 0 is raised to 1. With the default
        // 2, phases up to 4 pass untrimmed.
        int mp = Integer.parseInt(s);
        if (mp == 0)
            mp = 1;
        logDiag("D3", mp);

        // MaxUpdates -1 disables the limit
        if (mp != -1 && maxPhase > mp * 2) {
            // Example: MaxUpdates 2 and maxPhase 7 gives 7 > 4, so the keys are summarised and
            // table 2 is rebuilt from a narrower sequence window.
            Central.log(LogMessage.LOG_TYPE.INFO, "Info: " +
                    maxPhase + " updates - limited to " +
                    (mp * 2));

            // create second staging table
            setupStagingTable(tf, 3);

            stage = "8.0.6p";

            // get first and last sequence for each pkey
            // note seq nums are from source, with phase
            // changes. seq no2 is phase change sequence.
            //
            logDiag("D4", 0);
            // Per key, the lowest and highest source sequence plus the highest phase; rows whose
            // op_ is outside the list get 99999999 in MIN and 0 in MAX, so they do not move either
            // bound.
            sql = "INSERT INTO " + getStagingTableName(tf, 3)
                    + "\nSELECT " + tf.pkey + ",\n"
                    + "	MIN(CASE WHEN op_ IN ('i', 'u', 'd', 'I', 'D', 'U') \n"
                    + "		THEN " + SEQ_NO_COL +
                    " ELSE 99999999 END) _min_seq,\n"
                    + "	MAX(CASE WHEN op_ IN ('i', 'u', 'd', 'I', 'D', 'U') \n"
                    + "		THEN " + SEQ_NO_COL +
                    " ELSE 0 END) _max_seq,\n"
                    + "	MAX(seq_no2_) _max_seq2\nFROM " +
                    getStagingTableName(tf, 2)
                    + "\nGROUP BY " + tf.pkey;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                rows = stmt.executeUpdate();
            }

            stage = "8.0.7p";
            logDiag("D5", rows);

            // empty staging table 2
            sql = "DELETE FROM " +
                    getStagingTableName(tf, 2);
            // Table 2 is emptied so the second pass can refill it; the per-key bounds live on in
            // table 3.
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                rows = stmt.executeUpdate();
            }

            stage = "8.0.8p";
            logDiag("D6", rows);

            // second pass
            // frame shift sequence number based on limit
            //
            String pkeyPhrase =
                    TabUtils.generateDbPhrase(tf.pkey, "a.%", ",");
            String pairSeq = pairAlignedSeqExpr("a.");
            // Keeps, per key, rows whose pair-aligned sequence is below _min_seq + 2*mp - 2, the
            // row at _min_seq, and the row whose ordering position equals _max_seq. Example mp 2,
            // _min_seq 10: positions 10 and 11 survive, plus the last change.
            sql = "INSERT INTO " + getStagingTableName(tf, 2)
                    + "\nSELECT " + pkeyPhrase
                    + ", a.op_, "
                    + (srcDate.length() > 0 && tf.isLoadXferPkeyHist() ? srcDate + ",\n" : "")
                    + SEQ_NO_COL + ",\n"
                    + phaseRankExpr(pkeyPhrase, "a.")
                    + "\nFROM " + resolveStagingTableName(tf, 0) + " a\n"
                    + "INNER JOIN " + getStagingTableName(tf, 3)
                    + " b\n	ON  " +
                    TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%",
                            "\n	AND ")
                    + "\n	AND (\n	"
                    + pairSeq + " < _min_seq + (? * 2) - 2\n"
                    + "		OR " + pairSeq + " = _min_seq\n"
                    + "		OR (" + SEQ_NO_COL + " + CASE WHEN a.op_ = 'd' THEN 1 "
                    + "ELSE 0 END)"
                    + " = _max_seq\n	)";
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                // The window size is the only placeholder and takes the parsed MaxUpdates value.
                stmt.setInt(1, mp);
                rows = stmt.executeUpdate();
            }

            stage = "8.0.9p";

            logDiag("D7", rows);

            // get last seq number
            //
            maxPhase = 0;
            // maxPhase was reset to 0 so an empty rebuilt table reports 0.
            sql = "SELECT MAX(seq_no2_)\nFROM " +
                    getStagingTableName(tf, 2);
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {

                stage = "8.0.10p";

                if (rs.next()) {
                    maxPhase = rs.getInt(1);
                    stage = "8.0.11p";
                }
            }

            logDiag("D8", maxPhase);
        }

        // punch out if we didn't reduce the change count
        //
        if (mp != -1 && maxPhase > mp * 8) {
            // For a positive limit this can only fire after trimming, since the second pass is
            // skipped only when maxPhase is at most mp*2. Example mp 2: 16 passes and 17 throws.
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RLD1217,
                    "Unable to lower " + maxPhase +
                            " updates to " + (mp * 2) +
                            " for " + tf.getDestTable());
            throw new IngestException(ErrorCode.RLD1217.
                    format("Unable to lower " + maxPhase +
                            " updates to " + (mp * 2) +
                            " for " + tf.getDestTable()));
        }

        // Runs only after table 2 holds its final phases, because the effective dates are computed
        // from seq_no2_.
        if (isHistEffDateDisambiguated(tf))
            disambiguateHistEffDate(tf);

        // The highest phase in table 2 after any trimming, or 0 when it is empty.
        return maxPhase;
    }

    protected boolean isHistEffDateDisambiguated(SITabFile tf) {
        // All four must hold; unlike createKeyStagingTable, this also tolerates a null srcDate.
        return tf.isLoadXferPkeyHist() &&
                srcDate != null &&
                srcDate.length() > 0 &&
                Central.isExtractWithSrcDate(tf.srcTab);
    }

    static String histVersionExpr(String qual) {
        // Maps phases to versions in pairs: phases 1 and 2 give 1, phases 3 and 4 give 2, phase 5
        // gives 3.
        return "FLOOR((" + qual + "seq_no2_ + 1) / 2)";
    }

    protected String histShiftSecondsExpr(String tsExpr, String unitsExpr) {
        // Adds unitsExpr seconds to a temporal value without converting it to a number; a negative
        // unitsExpr subtracts. Protected so a dialect can supply its own interval syntax.
        return "(" + tsExpr + " + (" + unitsExpr + ") * INTERVAL '1 second')";
    }

    protected void disambiguateHistEffDate(SITabFile tf)
            throws SQLException {

        stage = "8.0.12p";

        // Table 4 is built first because the sync update reads every effective date from it.
        setupStagingTable(tf, 4);

        int n;

        stage = "8.0.13p";

        // The insert count is logged only for diagnostics.
        sql = getHistEffDateBuildSql(tf);

        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            n = stmt.executeUpdate();
        }

        logDiag("D9", n);

        stage = "8.0.14p";

        // Overwrites srcDate in table 2 for rows with a matching key and version in table 4.
        sql = getHistEffDateSyncSql(tf);

        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            n = stmt.executeUpdate();
        }

        logDiag("DA", n);
    }

    protected String getHistEffDateBuildSql(SITabFile tf) {
        // Per key and version, takes the earliest source date from table 2, adds a version-0 row
        // holding the destination's latest date for that key, then raises each version above all
        // earlier ones. Keys with no destination rows get no version-0 row.
        String stg2 = getStagingTableName(tf, 2);
        String stg4 = getStagingTableName(tf, 4);
        String dest = tf.getDestSchema() + "." + tf.getDestTable();
        String keysG = TabUtils.generateDbPhrase(tf.pkey, "g.%", ", ");
        String keysW = TabUtils.generateDbPhrase(tf.pkey, "w.%", ", ");
        // Use running max on native temporal normalized to seconds plus the
        // existing-history floor. The raw Timestamp is never cast to BIGINT.
        String runMax =
                "MAX(" +
                        histShiftSecondsExpr("g._hist_raw", "0 - g._hist_ver") +
                        ") OVER (PARTITION BY " + keysG +
                        "\n			ORDER BY g._hist_ver" +
                        "\n			ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW)";
        // Trace with destination max 10:00:00: version 0 gives 10:00:00; version 1 raw 10:00:00
        // shifts to 09:59:59, the running max stays 10:00:00, effective 10:00:01; version 2
        // likewise 10:00:02; version 3 raw 11:00:00 shifts to 10:59:57 and keeps 11:00:00. Version
        // 0 is filtered out.
        return "INSERT INTO " + stg4 +
                "\nSELECT " + keysW + ", w._hist_ver, w._hist_eff" +
                "\nFROM (" +
                "\n	SELECT " + keysG + ", g._hist_ver," +
                "\n		" + histShiftSecondsExpr(runMax, "g._hist_ver") + " AS _hist_eff" +
                "\n	FROM (" +
                "\n		SELECT " + TabUtils.generateDbPhrase(tf.pkey, "s.%", ", ") +
                ", " + histVersionExpr("s.") + " AS _hist_ver, MIN(s." + srcDate + ") AS _hist_raw" +
                "\n		FROM " + stg2 + " s" +
                "\n		GROUP BY " + TabUtils.generateDbPhrase(tf.pkey, "s.%", ", ") +
                ", " + histVersionExpr("s.") +
                "\n		UNION ALL" +
                "\n		SELECT " + TabUtils.generateDbPhrase(tf.pkey, "d.%", ", ") +
                ", 0 AS _hist_ver, MAX(d." + srcDate + ") AS _hist_raw" +
                "\n		FROM " + dest + " d" +
                "\n		INNER JOIN (" +
                "\n			SELECT DISTINCT " + tf.pkey +
                "\n			FROM " + stg2 +
                "\n		) k" +
                "\n			ON " + TabUtils.generateDbPhrase(tf.pkey, "d.% = k.%", "\n				AND ") +
                "\n		GROUP BY " + TabUtils.generateDbPhrase(tf.pkey, "d.%", ", ") +
                "\n	) g" +
                "\n) w" +
                "\nWHERE w._hist_ver > 0";
    }

    protected String getHistEffDateSyncSql(SITabFile tf) {
        // The same match clause serves as the value subquery and the EXISTS guard, so rows without
        // a table 4 entry keep their date instead of becoming NULL.
        String stg2 = getStagingTableName(tf, 2);
        String stg4 = getStagingTableName(tf, 4);
        // Only rows with a matching entry in staging table 4 are updated.
        String match =
                "	FROM " + stg4 + " b" +
                        "\n	WHERE " + TabUtils.generateDbPhrase(tf.pkey, "b.% = " + stg2 + ".%",
                        "\n		AND ") +
                        "\n	AND b._hist_ver = " + histVersionExpr(stg2 + ".") + "\n";
        return "UPDATE " + stg2 +
                "\nSET " + srcDate + " = (" +
                "\n	SELECT b._hist_eff\n" + match + ")" +
                "\nWHERE " + stg2 + "." + srcDate + " IS NOT NULL" +
                "\nAND EXISTS (" +
                "\n	SELECT 1\n" + match + ")";
    }

    /*
     * Database specific methods
     */

    public void setupStagingTable(SITabFile tf, int inx)
            throws SQLException {

        // keepCase is passed to both existence checks so name matching follows the configured case
        // handling.
        boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
                ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);

        String tabName =
                getStagingTableName(tf, inx);
        String[] tabFld =
                splitQualifiedTable(tabName);

        boolean dbExists =
                isSchemaExists(tabFld, keepCase);

        stage = "8.1.1p" + inx;

        // create schema/database
        if (!dbExists) {
            // tabFld[1] is used as the schema part of the split staging-table name.
            sql = "CREATE SCHEMA " + tabFld[1];
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
        }

        stage = "8.1.2p" + inx;

        boolean tblExists = isTableExists(tabFld, keepCase);

        // An existing table is dropped and recreated so each run starts with an empty table of the
        // current layout.
        if (tblExists) {
            // drop table
            sql = "DROP TABLE " + tabName;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
            tblExists = false;

            stage = "8.1.3p" + inx;
        }

        // The CREATE text comes from getStagingTableSql, which can differ per index.
        sql = getStagingTableSql(tf, inx);

        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            stmt.executeUpdate();
        }

        // The index is recorded on every call, so a repeated setup lists it twice; the extra drop
        // is absorbed by dropTable, which ignores failures.
        stage = "8.1.4p" + inx;

        // track staging tables
        tmpTableList.add(inx);
    }

    public void dropAllStagingTables(SITabFile tf)
            throws SQLException {

        // Drops tables in creation order and then empties the list, so a second call does nothing.
        for (Integer inx : tmpTableList) {
            dropStagingTable(tf, inx);
        }

        tmpTableList.clear();
    }

    public void dropStagingTable(SITabFile tf, int inx)
            throws SQLException {

        dropTable(getStagingTableName(tf, inx));
    }

    public void dropTable(String table)
            throws SQLException {

        // Any SQLException is swallowed, including failures other than a missing table; use
        // dropTableStrict when those must surface.
        sql = getDropTableSql(table);

        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException ex) {
            // ignore any drop failure
        }
    }

    // Only a missing table is tolerated; any other failure is rethrown.
    protected void dropTableStrict(String table) throws SQLException {
        sql = getDropTableSql(table);
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException ex) {
            // Missing-table failures are absorbed, so dropping a table that was never created
            // still succeeds.
            if (!isMissingTableError(ex))
                throw ex;
        }
    }

    protected String getDropTableSql(String table) {
        return "DROP TABLE " + table;
    }

    // Missing-table codes only; do NOT treat generic 42000 (or permission/syntax) as missing.
    private static boolean isMissingTableError(SQLException ex) {
        // Checks every exception in the getNextException chain; SQL state is upper-cased with
        // Locale.ROOT so the comparison does not depend on the default locale.
        for (SQLException e = ex; e != null; e = e.getNextException()) {
            String state = e.getSQLState();
            if (state != null) {
                String s = state.toUpperCase(Locale.ROOT);
                if (s.equals("42S02") || s.equals("42Y55") || s.equals("42X05"))
                    return true;
            }
            if (e.getErrorCode() == 1051 || e.getErrorCode() == 1146)
                return true;
        }
        return false;
    }

    public void deleteFiles(SIFile tf) {
        tf.removeFile();
    }

    /**
     * Does nothing in this class.
     */
    public void unloadData(SITabFile tf)
            throws Exception {
    }

    /**
     * Brings the destination history table in line with staging table 0 in three steps: closing
     * rows whose key vanished, closing rows whose data changed, then inserting staging rows with
     * no open identical row. Each step only touches rows whose end column equals endDate, and its
     * row count feeds tf.tabDstUpdCount or tf.tabDstInsCount.
     */
    public void processStagingTableInitPkeyHist(SITabFile tf)
            throws SQLException {

        PreparedStatement psDel
                , psIns
                , psUpd;
        Timestamp tm;
        StringTokenizer strtok;
        String token;

        // The quoted end-column name is used in every SET and WHERE that touches the end column.
        String quotedHistEnd = wrap(histEnd);

        // setup delete statement for historical table
        String selDel = "UPDATE " +
                tf.getDestSchema() + "." + tf.getDestTable()
                + "\nSET " + quotedHistEnd +
                " = " + getTimestampArg("?") + "\n"
                + (histIdEnd.length() == 0 ? "" : ", " +
                histIdEnd + " = ?\n")
                + "WHERE NOT EXISTS (\n"
                + "	SELECT 'x'\n	FROM " +
                getStagingTableName(tf, 0) + " a\n"
                + "	WHERE 1 = 1\n";

        // Checked after selDel is partly built but before any statement is prepared.
        if (tf.pkey == null || tf.pkey.length() == 0)
            throw new IngestException("Primary key for table " + tf.getDestFullTable() +
                    " not defined");

        // only unique key columns are needed for delete
        // build key match with inner table
        strtok = new StringTokenizer(tf.pkey,
                ",");

        // Each comma-separated key column adds one equality against the destination row, so the
        // NOT EXISTS matches by key only.
        while (strtok.hasMoreTokens()) {
            token = strtok.nextToken();
            selDel += "	AND a." + token + " = "
                    + tf.getDestSchema() + "." + tf.getDestTable() + "." + token + "\n";
        }

        selDel += ")\nAND " + quotedHistEnd + " = ?";

        // limit update/delete to last instance in staging table
        String instId = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_INST_ID, "");

        // With an instance-id column configured, the delete only closes rows carrying the highest
        // instance id in staging table 0.
        if (instId.length() > 0)
            selDel += "\nAND " + instId + " = (\n" +
                    "SELECT MAX(" + instId + ")\n" +
                    "FROM " + getStagingTableName(tf, 0) + ")";

        sql = selDel;
        psDel =
                sqlConn().prepareStatement(sql);

        // setup update statement for historical table
        String selUpd;
        // Without a source date, an open row is closed at runtime when no staging row matches it
        // on every column; with one, it is closed at the staging row's srcDate when the key
        // matches but any column differs.
        if (srcDate.length() == 0) {
            selUpd = "UPDATE " +
                    tf.getDestSchema() + "." + tf.getDestTable()
                    + "\nSET " + quotedHistEnd +
                    " = " + getTimestampArg("?") + "\n"
                    + (histIdEnd.length() == 0 ? "" : ", " +
                    histIdEnd + " = ?\n")
                    + "WHERE NOT EXISTS (\n"
                    + "	SELECT 'x'\n	FROM " +
                    getStagingTableName(tf, 0) + " a\n"
                    + "	WHERE " +
                    TabUtils.generateDbPhrase(colList, nullValueList,
                            "COALESCE(a.%1, %2) = COALESCE(" +
                                    tf.getDestSchema() + "." + tf.getDestTable() + ".%1, %2)",
                            "\n	AND ")
                    + ")\nAND " + quotedHistEnd + " = ?";
        } else {
            // end history at the staging table's source date
            selUpd = "UPDATE " +
                    tf.getDestSchema() + "." + tf.getDestTable()
                    + "\nSET " + quotedHistEnd +
                    " = " + getStagingTableName(tf, 0) + "." + srcDate + "\n"
                    + (histIdEnd.length() == 0 ? "" : ", " +
                    histIdEnd + " = ?\n")
                    + "FROM " + getStagingTableName(tf, 0) + "\nWHERE " +
                    TabUtils.generateDbPhrase(tf.pkey, getStagingTableName(tf, 0) + ".% = "
                            + tf.getDestSchema() + "." + tf.getDestTable() + ".%",
                            "\n	AND ")
                    + "\nAND ("
                    + TabUtils.generateDbPhrase(colList, nullValueList,
                    "COALESCE(" + getStagingTableName(tf, 0) + ".%1, %2)" +
                            " != COALESCE(" + tf.getDestSchema() + "." + tf.getDestTable() + ".%1, %2)",
                    "\n	OR ")
                    + ")\nAND " + quotedHistEnd + " = ?";
        }

        sql = selUpd;
        psUpd = sqlConn().prepareStatement(sql);

        // setup insert statement for historical table
        String selIns = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\nSELECT\n\t" +
                TabUtils.generateDbPhrase(colList, "a.%", ",") +
                (srcDate.length() == 0 ? "" : ",a." + srcDate) +
                (histStart.length() == 0 ? "" : ",?") + ",?" +
                (histIdStart.length() == 0 ? "" : ",?") +
                (histIdEnd.length() == 0 ? "" : ",?") +
                "\nFROM " + getStagingTableName(tf, 0) + " a" +
                "\nLEFT OUTER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " b\n" +
                "	ON " + TabUtils.generateDbPhrase(colList, nullValueList,
                "COALESCE(a.%1, %2) = COALESCE(b.%1, %2)\n",
                "\n	AND ") +
                "	AND b." + quotedHistEnd + " = ?" +
                "WHERE " + TabUtils.generateDbPhrase(
                tf.pkey, "b.% IS NULL", "\n	AND ");

        sql = selIns;
        psIns = sqlConn().prepareStatement(sql);

        tm = runtime;

        sql = selDel;
        // Bind order must follow the placeholders: close time, optional end id, then the open-row
        // marker.
        int delInx = 1;
        psDel.setTimestamp(delInx++, tm);
        if (histIdEnd.length() > 0)
            psDel.setLong(delInx++, runId);
        psDel.setString(delInx++, endDate);

        // run history delete to remove records that have disappeared
        int rows = psDel.executeUpdate();
        // Closed rows count as updates, not deletes.
        tf.tabDstUpdCount += rows;

        logDiag("E1", rows);

        // run history update where key is unchanged, but there are
        // other source data changes (modify existing).
        sql = selUpd;
        int inx = 1;
        // The source-date variant takes its close time from the staging table, so no timestamp is
        // bound.
        if (srcDate.length() == 0)
            psUpd.setTimestamp(inx++, tm);
        if (histIdEnd.length() > 0)
            psUpd.setLong(inx++, runId);
        psUpd.setString(inx++, endDate);
        rows = psUpd.executeUpdate();
        tf.tabDstUpdCount += rows;

        logDiag("E2", rows);

        sql = selIns;
        // Insert bind order: start time, endDate as the new row's end, start id, end id from
        // endIdLong, then endDate again for the join's open-row test.
        inx = 1;
        if (histStart.length() > 0)
            psIns.setTimestamp(inx++, tm);
        psIns.setString(inx++, endDate);
        if (histIdStart.length() > 0)
            psIns.setLong(inx++, runId);
        if (histIdEnd.length() > 0)
            psIns.setLong(inx++, endIdLong);
        psIns.setString(inx++, endDate);
        rows = psIns.executeUpdate();
        tf.tabDstInsCount += rows;

        logDiag("E3", rows);

        // Statements are closed only after all three have run.
        psIns.close();
        psUpd.close();
        psDel.close();
    }

}
