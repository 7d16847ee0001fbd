/*
 * Applies staged change rows for one table to its destination database table, using one of four
 * strategies: a phased primary-key merge, a full replace, an append-only change log, or a history
 * merge that closes current versions and opens new ones. Every path reads staging table 0, which
 * holds change rows with op_ and a sequence number. The key-based merges also read staging table
 * 2, built by createKeyStagingTable, which gives each key and sequence number a phase seq_no2_.
 * They then replay phases 1..maxPhase in order. The shared column-name and run fields are read
 * without null checks, so they must be set first, while stage and sql are overwritten at each step
 * to hold the work in progress.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public abstract class RdbmsLoader extends Loader
{
    /**
     * Progress marker reassigned before each step, such as "8.6p:3:2" for phase 3 after its
     * delete; also passed to dumpTable as the label of each table dump.
     */
    public String stage = "-";
    protected List<String> colList;
    /**
     * Substitute values paired position by position with colList in the true-version comparison,
     * so that NULL on both sides compares equal through COALESCE.
     */
    protected List<String> nullValueList;
    /**
     * Names of the optional source-date and history columns; an empty string means the column is
     * unused, and both its SQL fragment and its bound parameter are left out. endDate is the
     * histEnd value that marks a row as the current version.
     */
    protected String srcDate, histStart, histEnd, endDate, histIdStart, histIdEnd;
    /**
     * Written to histIdEnd on new current rows and required on the target row when update pairs
     * are merged in history mode.
     */
    protected long endIdLong;
    /**
     * Base time for history timestamps; each pair of phases adds one more second to it.
     */
    protected Timestamp runtime;
    /**
     * Written to histIdStart on inserted versions and to histIdEnd on closed versions.
     */
    protected long runId;
    /**
     * Text of the statement about to be prepared or executed, reassigned before each one runs.
     */
    protected String sql;

    /**
     * Fails the load with SAT005 when a staged change carries id 0 in an AUTO_INCREMENT column
     * of the destination table, and flags the source table for reload.
     */
    protected void rejectZeroAutoIncrementIds(SITabFile tf, String staging0) throws SQLException
    {
        // Without destination column metadata there are no AUTO_INCREMENT columns to check, so
        // staged rows pass unchecked.
        if (tf.destTab == null) return;
        for (MDColumn mc : tf.destTab.colList) {
            if (!mc.isAutoIncrement()) continue;
            stage = "8.0zid";
            // LIMIT 1 suffices because only whether any zero id exists matters, not how many.
            sql = "SELECT 1 FROM " + staging0 + " WHERE " + wrap(mc.colName) + " = 0 LIMIT 1";
            boolean zeroIds;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    zeroIds = rs.next();
                }
            }
            // The first column found with a zero id throws, so any later AUTO_INCREMENT columns go
            // unchecked.
            if (zeroIds) {
                // Flag the source table for reload; the message tells the user how it gets reloaded.
                com.elnenia.flow.ingest.config.ReloadFlags.set(java.util.Collections.singleton(tf.getSourceTable()), true);
                throw new com.elnenia.flow.ingest.util.IngestException(com.elnenia.flow.common.custlog.ErrorCode.SAT005.format(
                    getDestTableFqn(tf) + "." + mc.colName
                    + ": a change carries id 0, which SingleStore would replace with a generated id; its changes are skipped until "
                    + (isSkipped(tf.getSourceTable()) ? "Skip initial extract is turned off and a new-table sync reloads it without AUTO_INCREMENT "
                                                        + "(while it is skipped, XL Ingest owns its rows and a new-table sync does not reload it)"
                                                     : "a new-table sync or full extract reloads it without AUTO_INCREMENT")));
            }
        }
    }

    /** Whether the table is marked "skip" in the configured table list. */
    private static boolean isSkipped(String table)
    {
        // A missing config manager or no entry for the table both count as not skipped.
        com.elnenia.flow.ingest.config.ConfigManager cm = Central.getConfigManager();
        Map<String, String> map = (cm == null ? null : new com.elnenia.flow.ingest.config.ConfigTabList(cm).getTabDetails(table));
        if (map == null) return false;
        // Reads under the map's monitor; only an exact "Y" counts, so "y" or an absent key yields
        // false.
        synchronized (map) {
            return "Y".equals(map.get("skip"));
        }
    }

    public void processStagingTablePkey(SITabFile tf) throws SQLException
    {
        // All writes below go to the resolved merge target, not to the plain destination name.
        String mergeTarget = resolveMergeTargetFqn(tf);
        String staging0 = resolveStagingTableName(tf, 0);

        // Runs before any branch writes to the target, so a zero id fails the load while the
        // target is still unchanged.
        rejectZeroAutoIncrementIds(tf, staging0);

        // A CDC-buffer target receives the staged rows as they are, with no phasing or duplicate
        // filtering.
        if (isMergingIntoCdcBuffer(mergeTarget, tf)) {
            appendStagingToCdcBuffer(tf, mergeTarget, staging0);
            return;
        }

        // Full replace bypasses staging table 2 and the phase loop entirely.
        boolean fullReplace = com.elnenia.flow.ingest.config.ConfigManager.getOption(
            com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_FULL_REPLACE, false);
        if (fullReplace) {
            processStagingTablePkeyReplace(tf);
            return;
        }

        stage = "8.0p";
        // Builds staging table 2 and returns the highest phase number; a result of 0 leaves the
        // phase loop below with nothing to do.
        int maxPhase = createKeyStagingTable(tf);

	// 	Pre-filter duplicate inserts, using allow-dups.

        stage = "8.1p";
        boolean allowDup = com.elnenia.flow.ingest.config.ConfigManager.getOption(com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_ALLOW_DUP, false);
        if (!allowDup) {
            // For each key with more than one 'I' row, removes from staging 2 every entry of that
            // key whose phase is below the latest of those inserts. Only the last insert and what
            // follows it are applied. Example: key 7 with 'I' rows in phases 2 and 6 and a 'u' in
            // phase 3 keeps only its entries in phase 6 and later.
            sql = "DELETE FROM " + getStagingTableName(tf, 2) + "\n"
                + "WHERE (" + tf.pkey + ", " + SEQ_NO_COL + ") IN (\n"
                + "\tSELECT " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + ", cx." + SEQ_NO_COL + "\n"
                + "\tFROM (\n"
                + "\t\tSELECT " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + ", MAX(b.seq_no2_) max_seq_no2\n"
                + "\t\tFROM " + staging0 + " a\n"
                + "\t\tINNER JOIN " + getStagingTableName(tf, 2) + " b\n"
                + "\t\t\tON a." + SEQ_NO_COL + " = b." + SEQ_NO_COL + "\n"
                + "\t\tWHERE a.op_ = 'I'\n"
                + "\t\tGROUP BY " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + "\n"
                + "\t\tHAVING COUNT(1) > 1\n"
                + "\t) as a\n"
                + "\tINNER JOIN " + getStagingTableName(tf, 2) + " cx\n"
                + "\t\tON  " + TabUtils.generateDbPhrase(tf.pkey, "cx.% = a.%", "\n\t\tAND ") + "\n"
                + "\t\tAND cx.seq_no2_ < a.max_seq_no2\n"
                + ")";
            int rows;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
                rows = stmt.executeUpdate();
            }
            logDiag("B1", rows);
        }

	// 	Generate phase deletes of destination rows whose key is in the phase.
        stage = "8.2p";
        // Removes target rows whose key has any entry in the phase bound to the single parameter.
        String delSql = "DELETE FROM " + mergeTarget + "\n"
            + "WHERE (" + tf.pkey + ") IN (\n"
            + "\tSELECT " + tf.pkey + "\n"
            + "\tFROM " + getStagingTableName(tf, 2) + "\n"
            + "\tWHERE seq_no2_ = ?\n"
            + ")\n";

        sql = delSql;
        // The three statements are prepared once and rebound for each phase inside the loop.
        PreparedStatement	psDel = sqlConn().prepareStatement(sql);
	// 	Generate phase inserts.
        stage = "8.3p";
        // Copies the phase's staged rows whose op_ is 'i', 'I', 'A' or 'U'. Lowercase 'u' rows are
        // excluded and reach the target only through the 'i' rows that sqlUpd builds.
        String insSql = "INSERT INTO " + mergeTarget + "\n"
            + "SELECT\n"
            + "\t" + buildPkeyMergeInsertSelectList(tf, mergeTarget, null) + "\n"
            + "FROM " + staging0 + "\n"
            + "WHERE (" + tf.pkey + ", " + SEQ_NO_COL + ") IN (\n"
            + "\tSELECT " + tf.pkey + ", " + SEQ_NO_COL + "\n"
            + "\tFROM " + getStagingTableName(tf, 2) + "\n"
            + "\tWHERE seq_no2_ = ?\n"
            + ")\n"
            + "AND  (op_ = 'i' OR op_ = 'I' OR op_ = 'A' OR op_ = 'U')";

        sql = insSql;
        PreparedStatement	psIns = sqlConn().prepareStatement(sql);

	// 	Generate phase updates;  merge '...ud' phases into i rows.
        stage = "8.4p";
        // Pairs each 'u' row with the 'd' row of the same key whose sequence number is one lower,
        // then writes a new 'i' row with the 'u' row's sequence number. Each column takes the 'u'
        // value, or the target's value when both rows hold NULL. Example: target (1,'a'), 'd'
        // (1,NULL) seq 4 and 'u' (1,NULL) seq 5 give 'i' (1,'a') seq 5. The select order 'i',
        // columns, sequence must match staging 0's layout.
        String sqlUpd = "INSERT INTO " + staging0 + "\n"
            + "SELECT\n"
            + "\t'i'\n"
            + ",\t" + TabUtils.generateDbPhrase(colList, 
                "\tCASE WHEN s1.% IS NULL AND s2.% IS NULL THEN t.% ELSE s1.% END", ",\n") + "\n"
            + "\t,s1." + SEQ_NO_COL + "\n" 
            + "FROM " + staging0 + " s1\n"
            + "INNER JOIN " + staging0 + " s2\n"
            + "\tON  s1.op_ = 'u'\n"
            + "\tAND s2.op_ = 'd'\n"
            + "   AND s1." + SEQ_NO_COL + " = s2." + SEQ_NO_COL + " + 1\n"
            + "   AND " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s2.%", "\n\tAND ") + "\n"
            + "INNER JOIN " + mergeTarget + " t\n"
            + "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = t.%", "\n\tAND ") + "\n"
            + "INNER JOIN " + getStagingTableName(tf, 2) + " s3\n"
            + "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s3.%", "\n\tAND ") + "\n"
            + "\tAND s1." + SEQ_NO_COL + " = s3." + SEQ_NO_COL + "\n"
            + "WHERE s3.seq_no2_ = ?";

        sql = sqlUpd;
        PreparedStatement	psUpd = sqlConn().prepareStatement(sql);


        stage = "8.5p";
        // Odd phases run the update merge before the delete because sqlUpd reads fallback values
        // from the target rows that the delete removes; even phases delete and then insert, so
        // each key has no stale row when its new one arrives.
        for (int i = 1;  i <= maxPhase;  i++) {
            stage = "8.6p:" + i;
            if (i % 2 == 1) {
                // The dumpTable calls record both staging tables before and after the update
                // merge, labelled with the current stage.
                dumpTable(sqlConn(), staging0, stage);
                dumpTable(sqlConn(), getStagingTableName(tf, 2), stage);
                sql = sqlUpd;
                psUpd.setInt(1, i);
                int rows = psUpd.executeUpdate();
                stage = "8.6p:" + i + ":1";
                dumpTable(sqlConn(), staging0, stage);
                dumpTable(sqlConn(), getStagingTableName(tf, 2), stage);
                logDiag("B2" + i, rows);

                sql = delSql;
                psDel.setInt(1, i);
                rows = psDel.executeUpdate();
                stage = "8.6p:" + i + ":2";
                // Rows deleted in either kind of phase add to the delete count; only even-phase
                // inserts add to the insert count.
                tf.tabDstDelCount += (long) rows;
                logDiag("B3" + i,  rows);
            } else {
                sql = delSql;
                psDel.setInt(1, i);
                int rows = psDel.executeUpdate();
                stage = "8.6p:" + i + ":3";
                tf.tabDstDelCount += (long) rows;
                logDiag("B4" + i,  rows);

                sql = insSql;
                psIns.setInt(1, i);
                rows = psIns.executeUpdate();
                stage = "8.6p:" + i + ":4";
                tf.tabDstInsCount += (long) rows;
                logDiag("B5" + i,  rows);
            }
        }

        psIns.close();
        psDel.close();
        psUpd.close();
        stage = "8.6p:5";

    }

    /**
     * Full-replace merge: deletes the destination rows whose key is in staging-0, then inserts
     * all staging-0 rows.
     */
    public void processStagingTablePkeyReplace(SITabFile tf) throws SQLException
    {
        String mergeTarget = resolveMergeTargetFqn(tf);
        String staging0 = resolveStagingTableName(tf, 0);

        // Deletes every target row whose key appears anywhere in staging 0, whatever that row's
        // op_.
        String delSql = "DELETE FROM " + mergeTarget + "\n"
            + "WHERE (" + tf.pkey + ") IN (\n"
            + "\tSELECT " + tf.pkey + "\n"
            + "\tFROM " + staging0 + "\n"
            + ")\n";
        sql = delSql;
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
            stmt.execute();
        }

        // Copies every staging 0 row in colList order with no op_ filter or key deduplication;
        // with no column list on the INSERT, the target's column order must match colList.
        String insSql = "INSERT INTO " + mergeTarget + "\n"
            + "SELECT\n"
            + "\t" + TabUtils.generateDbPhrase(colList, "%", ",") + "\n"
            + "FROM " + staging0;
        sql = insSql;
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
            stmt.execute();
        }
    }


    public void processStagingTableChanges(SITabFile tf) throws SQLException
    {
	// Append all rows from staging-0 to the table with their change type (chg_type_) and a
	// sequence number offset by the largest one already in the table.
        sql = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "(\n"
            + "\t" + TabUtils.generateDbPhrase(colList, "%", ",") + "\n"
            + (srcDate.length() == 0 ? "" : "," + srcDate)
            + ",chg_type_," + SEQ_NO_COL + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "a.%", ",") + "\n"
            + (srcDate.length() == 0 ? "" : "," + srcDate)
            + "\t, op_, max_id + a." + SEQ_NO_COL + "\n"
            + "FROM "
            +  getStagingTableName(tf, 0) + " a\n"
            + "CROSS JOIN (\n"
            + "\tSELECT NVL(MAX(" + SEQ_NO_COL + "), 0) max_id\n"
            + "\tFROM " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
            + ") b";

        int rows;
        try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
            rows = stmt.executeUpdate();
        }
        // Every appended row counts as an insert, whatever its change type.
        tf.tabDstInsCount += (long)rows;
        logDiag("C1", rows);
    }


    public void processStagingTablePkeyHist(SITabFile tf) throws SQLException
    {
        String sqlDel;
	// In "true" version mode, delete all staging rows that are identical to the current row
	// of the history table.

	boolean trueVersion = Central.getConfigManager().getParamDeafult(
		    ConfigManager.CONFIG_SECTION_MAIN,
		    ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_TRUE_VERSION, "n")
		.toLowerCase().equals("y");
        
        // Only histEnd is quoted as an identifier; the other history column names are inserted
        // into the SQL as given.
        String quotedHistEnd = wrap(histEnd);
        if (trueVersion) {
            // Matches each staging row to the same-key destination row whose histEnd equals
            // endDate, i.e. the current version, and drops the staging row when every column is
            // equal.
            sql = "DELETE FROM " + getStagingTableName(tf, 0) + "\n"
                + "USING " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
                + "WHERE " + TabUtils.generateDbPhrase(tf.pkey, getStagingTableName(tf, 0) + ".% = " + tf.getDestSchema() + "." + tf.getDestTable() + ".%", "\n\tAND ") + "\n"
                + "AND " + TabUtils.generateDbPhrase(colList, nullValueList, "COALESCE(" + getStagingTableName(tf, 0) + ".%1, %2) = COALESCE(" + tf.getDestSchema() + "." + tf.getDestTable() + ".%1, %2)", 
                    "\n\tAND ") + "\n"
                + "AND " + tf.getDestSchema() + "." + tf.getDestTable() + "." + quotedHistEnd + " = ?";

            int rows;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
                stmt.setString(1, endDate);
                rows = stmt.executeUpdate();
            }
            logDiag("C0", rows);
        }

        // Builds staging table 2 only after the true-version delete and returns the highest phase,
        // which is logged.
        int maxPhase = createKeyStagingTable(tf);
        logDiag("Cp-", maxPhase);
        
	// 	Pre-filter duplicate inserts, using allow-dups.
        boolean allowDup = com.elnenia.flow.ingest.config.ConfigManager.getOption(
            com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_ALLOW_DUP, false);
        if (!allowDup) {
            // Same duplicate-insert filter as in the plain key merge: per key, only the latest of
            // repeated 'I' phases and later entries survive.
            sql = "DELETE FROM " + getStagingTableName(tf, 2) + "\n"
                + "WHERE (" + tf.pkey + ", " + SEQ_NO_COL + ") IN (\n"
                + "\tSELECT " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + ", cx." + SEQ_NO_COL + "\n"
                + "\tFROM (\n"
                + "\t\tSELECT " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + ", MAX(b.seq_no2_) max_seq_no2\n"
                + "\t\tFROM " + getStagingTableName(tf, 0) + " a\n"
                + "\t\tINNER JOIN " + getStagingTableName(tf, 2) + " b\n"
                + "\t\t\tON a." + SEQ_NO_COL + " = b." + SEQ_NO_COL + "\n"
                + "\t\tWHERE a.op_ = 'I'\n"
                + "\t\tGROUP BY " + TabUtils.generateDbPhrase(tf.pkey, "a.%", ",") + "\n"
                + "\t\tHAVING COUNT(1) > 1\n"
                + "\t) as a\n"
                + "\tINNER JOIN " + getStagingTableName(tf, 2) + " cx\n"
                + "\t\tON  " + TabUtils.generateDbPhrase(tf.pkey, "cx.% = a.%", "\n\t\tAND ") + "\n"
                + "\t\tAND cx.seq_no2_ < a.max_seq_no2\n"
                + ")";

            int rows;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql); ) {
                rows = stmt.executeUpdate();
            }
            logDiag("C1", rows);
        }

	// 	Close the current destination rows whose key is in the given phase.
	
        String sqlUpd, sqlIns;
        // Although named sqlDel, it closes current versions of the phase's keys instead of
        // deleting them. It sets histEnd to staging 2's srcDate when srcDate is set, otherwise to
        // a bound timestamp, and sets histIdEnd when histIdStart is set. Parameters bind as:
        // timestamp if any, runId if any, phase, endDate.
        sql = sqlDel =
            "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
            + "SET " + quotedHistEnd + " = "
            + (srcDate.length() == 0 ? getTimestampArg("?") : getStagingTableName(tf, 2) + "." + srcDate) + "\n"
            + (histIdStart.length() == 0 ? "" : ", " + histIdEnd + " = ?\n")
            + "FROM " + getStagingTableName(tf, 2) + "\n"
            + "WHERE " + TabUtils.generateDbPhrase(tf.pkey, tf.getDestSchema() + "." + tf.getDestTable() 
                + ".% = " + getStagingTableName(tf, 2) + ".%", "\n\t\tAND ") + "\n"
            + "AND " + getStagingTableName(tf, 2) + ".seq_no2_ = ?\n"
            + "AND " + tf.getDestSchema() + "." + tf.getDestTable() + "." + quotedHistEnd + " = ?";

        PreparedStatement	psDel = sqlConn().prepareStatement(sql);

        // Counts current versions of the phase's keys, so the closing update runs only when it has
        // rows to close.
        String sqlDelSel =
            "SELECT COUNT(1)\n"
            + "FROM " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
            + "INNER JOIN " + getStagingTableName(tf, 2) + " b\n"
            + "ON  " + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n\t\tAND ") + "\n"
            + "AND b.seq_no2_ = ?\n"
            + "AND a." + quotedHistEnd + " = ?";
        sql = sqlDelSel;
        PreparedStatement psDelSel = sqlConn().prepareStatement(sql);

	// 	Generate the insert of the new current rows of a phase.

        sqlIns = 
            "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
            + "SELECT\n"
            + "\t" + TabUtils.generateDbPhrase(colList, "a.%", ",")
            + (srcDate.length() == 0 ? "" : ",b." + srcDate)
            + (histStart.length() == 0 ? "" : "," + getTimestampArg("?")) + ", ?\n"
            + (histIdStart.length() == 0 ? "" : ",?")
            + (histIdEnd.length() == 0 ? "" : ", ?")
            + "FROM " + getStagingTableName(tf, 0) + " a\n"
            + "INNER JOIN " + getStagingTableName(tf, 2) + " b\n"
            + "\tON  b.seq_no2_ = ?\n"
            + "\tAND a." + SEQ_NO_COL + " = b." + SEQ_NO_COL + "\n"
            + TabUtils.generateDbPhrase(tf.pkey, "\tAND a.% = b.%", "\n")
            + "\n"
            + "WHERE (a.op_ = 'i' OR a.op_ = 'I' OR a.op_ = 'A' OR a.op_ = 'U')";
        // sqlIns writes the phase's inserted rows as new current versions. Parameters bind in this
        // order: histStart timestamp if configured, endDate as histEnd, runId and endIdLong when
        // those columns are configured, then the phase.
        sql = sqlIns;
        PreparedStatement	psIns = sqlConn().prepareStatement(sql);

	// 	Generate phase updates;  merge '...ud' phases into i rows.
        sqlUpd = "INSERT INTO " + getStagingTableName(tf, 0)+ "\n"
            + "SELECT\n"
            + "\t'i'\n"
            + ",\t" 
            + TabUtils.generateDbPhrase(colList, "\tCASE WHEN s1.% IS NULL AND s2.% IS NULL THEN t.% ELSE s1.% END", ",\n") + "\n"
            + (srcDate.length() == 0 ? "" : ",s1." + srcDate)
            + "\t,s1." + SEQ_NO_COL + "\n" 
            + "FROM " + getStagingTableName(tf, 0) + " s1\n"
            + "INNER JOIN " + getStagingTableName(tf, 0) + " s2\n"
            + "\tON  s1.op_ = 'u'\n"
            + "\tAND s2.op_ = 'd'\n"
            + "   AND s1." + SEQ_NO_COL + " = s2." + SEQ_NO_COL + " + 1\n"
            + "   AND " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s2.%", "\n\tAND ") + "\n"
            + "INNER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " t\n"
            + "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = t.%", "\n\tAND ") + "\n"
            + "INNER JOIN " + getStagingTableName(tf, 2) + " s3\n"
            + "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s3.%", "\n\tAND ") + "\n"
            + "\tAND s2." + SEQ_NO_COL + " = s3." + SEQ_NO_COL + "\n"
            + "\tAND t." + quotedHistEnd + " = ?\n"
            + (histIdEnd.length() == 0 ? "" : "\tAND t." + histIdEnd + " = ?\n")
            + "WHERE s3.seq_no2_ = ?";

        // Unlike the plain key merge, this variant finds the phase through the 'd' row's sequence
        // number and takes the 'u' row's srcDate. It fills NULL pairs only from the target's
        // current version, meaning histEnd equals endDate and, when configured, histIdEnd equals
        // endIdLong.
        sql = sqlUpd;
        PreparedStatement	psUpd = sqlConn().prepareStatement(sql);

        for (int i = 1;  i <= maxPhase;  i++) {
            // Integer division pairs the phases: 1 and 2 use runtime, 3 and 4 use runtime + 1 s, 5
            // and 6 use runtime + 2 s. Within an even phase, a timestamp-closed version and the
            // new one's histStart are therefore equal, and later pairs are strictly later.
            Timestamp tm = new Timestamp(runtime.getTime() +  (i-1)/2 * 1000L);
            // Odd phases build merged 'i' rows and then close current versions; even phases close
            // current versions and then insert the new ones.
            if (i % 2 == 1) {
               sql = sqlUpd;
               int inxU = 1;

                // t.<histEnd> = ?
                psUpd.setString(inxU++, endDate);

                // t.<histIdEnd> = ?
                if (histIdEnd.length() > 0) {
                    psUpd.setLong(inxU++, endIdLong);
                }
                
                // s3.seq_no2_ = phase
                psUpd.setInt(inxU++, i);

                int rows = psUpd.executeUpdate();
                logDiag("C2"+i, rows);

		// Close the matching current rows of this phase, if there are any.

                sql = sqlDelSel;
                psDelSel.setInt(1, i);
                psDelSel.setString(2, endDate);
                // A missing result row leaves the count at 0, which skips the closing update.
                int count = 0;
                ResultSet rs = psDelSel.executeQuery();
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                rs.close();
                logDiag("C6"+i, count);
                if (count > 0) {
                    sql = sqlDel;
                    int inx = 1;
                    // Binding follows sqlDel's placeholder order; an unconfigured column must also
                    // skip its parameter, or later values shift into the wrong slots.
                    if (srcDate.length() == 0) psDel.setTimestamp(inx++, tm);
                    if (histIdStart.length() > 0) psDel.setLong(inx++, runId);
                    psDel.setInt(inx++, i);
                    psDel.setString(inx++, endDate);
                    rows = psDel.executeUpdate();
                    tf.tabDstUpdCount += (long) rows;
                    logDiag("C3"+i,  rows);
                }

            } else {
               sql = sqlDelSel;
               psDelSel.setInt(1, i);
               psDelSel.setString(2, endDate);
               int count = 0;
               ResultSet rs = psDelSel.executeQuery();
               if (rs.next()) {
                    count = rs.getInt(1);
               }
               rs.close();
               logDiag("C7"+i, count);
               if (count > 0) {

                   sql = sqlDel;
                   int inx = 1;
                   if (srcDate.length() == 0) psDel.setTimestamp(inx++, tm);
                   if (histIdStart.length() > 0) psDel.setLong(inx++, runId);
                   psDel.setInt(inx++, i);
                   psDel.setString(inx++, endDate);
                   int rows = psDel.executeUpdate();
                   tf.tabDstUpdCount += (long) rows;
                   logDiag("C4"+i, rows);
               }

               sql = sqlIns;
               int inx = 1;
               // Same rule for sqlIns: each optional column's parameter is bound only when that
               // column is configured, with the phase always last.
               if (histStart.length() > 0) psIns.setTimestamp(inx++, tm);
               psIns.setString(inx++, endDate);
               if (histIdStart.length() > 0) psIns.setLong(inx++, runId);
               if (histIdEnd.length() > 0) psIns.setLong(inx++, endIdLong);
               psIns.setInt(inx++, i);
               int rows = psIns.executeUpdate();
               tf.tabDstInsCount += (long) rows;
               logDiag("C5"+i, rows);
            }
        }
        psIns.close();
        psDel.close();
        psUpd.close();
        psDelSel.close();
    }
}
