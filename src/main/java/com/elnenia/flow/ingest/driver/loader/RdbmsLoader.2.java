/*
 * Provides the shared destination-side logic for loaders that write into a relational database:
 * JDBC metadata existence checks, row counts, building the table shape a change record implies,
 * and reconciling that shape with the live destination. A raw record goes from change(String)
 * through StructRecord parsing to change(TableDef). That method locks the destination table,
 * creates it when absent, and compares it by position with getTabStruct's expected shape. On a
 * mismatch it rebuilds into a scratch table, copies the common columns and swaps the result in.
 * The protected history fields and sql are mutable state written by getTabStruct, getTabCount and
 * change, so calls on one instance affect each other.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.AttributeWarnings;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardService;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

// Abstract base class for RDBMS loader implementations.
public abstract class RdbmsLoader extends Loader {

    // Target name and destination snapshots used when rebuilding a table.
    protected record Rebuild(String target, DestinationKeySpec keys, DestinationAttributes attrs) {}

    /**
     * Configured metadata column names, lowercased. getTabStruct refreshes all five for history or
     * append tables, and getTabCount refreshes histEnd. An empty string means the column is not
     * added.
     */
    protected String srcDate;
    protected String histStart;
    protected String histEnd;
    protected String endDate;
    protected String histIdStart;
    protected String histIdEnd;
    /**
     * Last SQL statement built by change. The error path in change dumps it, so a failure before
     * the copy step logs whatever an earlier call left here, or null.
     */
    protected String sql;

    /**
     * Returns " nothing", with a leading space, for an empty input and the input itself otherwise;
     * a null argument throws NullPointerException.
     */
    private static String orNothing(String clauses) {
        return clauses.isEmpty() ? " nothing" : clauses;
    }

    // Warns when the destination collates a primary-key column more loosely than the source.
    protected void warnLooserKeyCollations(
        TableDef def, String tab, String dstTable, DestinationAttributes dest) {
        // The check runs only when the record carries column attributes, source attributes are
        // enabled and the table has a non-blank configured primary key; otherwise it returns
        // silently.
        String pkey = getPKey(tab);
        if (def.hasAttributes() == false || ConfigManager.isSourceAttributesEnabled() == false
            || pkey == null || pkey.trim().isEmpty()) {
            return;
        }
        // Configured key names are source names, so each is trimmed, mapped to its destination
        // name and lowercased; a key with no mapping is dropped, e.g. pkey "id, Code" with Code
        // unmapped yields keys {"id"}.
        ColumnNameMap colMap = buildColMap(def, false);
        Set<String> keys = new HashSet<>();
        for (String pk : pkey.split(",")) {
            String destCol = colMap.destFor(pk.trim());
            if (destCol != null) {
                keys.add(destCol.toLowerCase(Locale.ROOT));
            }
        }
        List<String> notes = new ArrayList<>();
        // Destination attributes are read lazily, at most once, and only when some key column has
        // a source collation; a caller that already holds a snapshot passes it in and no read
        // happens.
        DestinationAttributes at = dest;
        for (int i = 0; i < def.columns().size(); i++) {
            String destCol = colMap.destAt(i);
            ColumnAttrs source =
                def.columns().get(i).attrs();
            if (source == null || source.collation() == null
                || keys.contains(destCol.toLowerCase(Locale.ROOT)) == false) {
                continue;
            }
            if (at == null) {
                try {
                    at = readDestinationAttributes(dstTable);
                } catch (SQLException ex) {
                    Central.log(LogMessage.LOG_TYPE.INFO,
                        "Info(SAT013): cannot read the key collations of " + dstTable + " - "
                        + ex);
                    // A read failure only logs at info level and abandons the whole warning,
                    // including any notes already gathered.
                    return; // degrade: skip the warn
                }
            }
            // A note is made only when both sides declare a collation and the destination one
            // compares more loosely, so a key column without destination attributes never warns.
            ColumnAttrs d = at.of(destCol);
            if (d != null && d.collation() != null
                && SingleStoreAttributeDdl.comparesMoreLoosely(d.collation(), source.collation())) {
                notes.add(destCol + ": " + d.collation() + " at the destination, "
                    + source.collation() + " at the source");
            }
        }
        // All offending columns go into a single SAT007 warning, joined with "; ".
        if (notes.isEmpty() == false) {
            AttributeWarnings.warn(ErrorCode.SAT007, dstTable, String.join("; ", notes));
        }
    }

    // Base implementation reports no destination attributes; dialects may override it.
    protected DestinationAttributes readDestinationAttributes(String dstTable)
        throws SQLException {
        return DestinationAttributes.NONE;
    }

    // Ensures the CDC buffer of a created or rebuilt table; called once the destination
    // lock has been released.
    protected void ensureCdcBufferOffLock(String tab) {
        // Uses the same name as both the config key and the source table.
        ensureCdcBufferOffLock(tab, tab);
    }

    protected void ensureCdcBufferOffLock(String configTab, String srcTab) {
        // Runs on sqlConn(), the loader's main connection, not a separate one.
        XlOnboardService.ensureCdcBufferAfterSyncnew(
            configTab, srcTab, sqlConn());
    }

    protected String getSchemaSql(String schemaName) throws SQLException {
        // The schema name is concatenated as given, so any quoting must already be applied by the
        // caller.
        return "CREATE SCHEMA " + schemaName;
    }

    protected boolean isSchemaExists(String[] tabFld, boolean dstKeepCase)
        throws SQLException {
        return isSchemaExists(sqlConn(), tabFld, dstKeepCase);
    }

    protected boolean isSchemaExists(
        Connection checkConn, String[] tabFld, boolean dstKeepCase)
        throws SQLException {
        // tabFld is the catalog, schema, table triple as produced by TabUtils.splitDestTable.
        // Schemas of catalog tabFld[0] are compared with the unwrapped tabFld[1], exactly when
        // dstKeepCase is set and ignoring case otherwise.
        DatabaseMetaData dmd = checkConn.getMetaData();

        ResultSet rs = dmd.getSchemas(tabFld[0], null);
        while (rs.next()) {
            String sch = rs.getString("TABLE_SCHEM");
            if ((dstKeepCase && sch.equals(unwrap(tabFld[1])))
                || (dstKeepCase == false
                && sch.equalsIgnoreCase(unwrap(tabFld[1])))) {
                rs.close();
                return true;
            }
        }
        rs.close();
        return false;
    }

    protected boolean isTableExists(String[] tabFld, boolean dstKeepCase)
        throws SQLException {
        return isTableExists(sqlConn(), tabFld, dstKeepCase);
    }

    protected boolean isDestTableExists(String srcTab, Connection checkConn)
        throws SQLException {
        // Resolves the destination name for a source table and reads the same keep-case option
        // change uses, so both apply one case rule.
        String dstTable = getDestTab(srcTab);
        boolean dstKeepCase =
            ConfigManager.getOption(
                ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
                ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
        return isTableExists(
            checkConn, TabUtils.splitDestTable(dstTable), dstKeepCase);
    }

    protected boolean isTableExists(
        Connection checkConn, String[] tabFld, boolean dstKeepCase)
        throws SQLException {
        // Every TABLE in catalog tabFld[0] is listed, with no name filter in the metadata call,
        // and matching is done here so dstKeepCase alone decides case sensitivity.
        boolean tableExists = false;
        String[] types = {"TABLE"};
        String schema = unwrap(tabFld[1]);
        String table = unwrap(tabFld[2]);
        DatabaseMetaData dmd = checkConn.getMetaData();
        ResultSet rs = dmd.getTables(tabFld[0], null, null, types);
        // A large fetch size cuts round trips when the catalog holds many tables; JDBC drivers may
        // treat it only as a hint.
        rs.setFetchSize(5000);
        while (rs.next()) {
            String sc = rs.getString("TABLE_SCHEM");
            String tb = rs.getString("TABLE_NAME");
            // When the unwrapped schema is null or empty, only the table name is compared, so
            // orders matches sales.orders or archive.orders, whichever the scan meets first.
            if (schema == null || schema.length() == 0) {
                if ((dstKeepCase && tb.equals(table))
                    || (dstKeepCase == false && tb.equalsIgnoreCase(table))) {
                    tableExists = true;
                    break;
                }
            } else {
                if ((dstKeepCase && sc.equals(schema) && tb.equals(table))
                    || (dstKeepCase == false && sc.equalsIgnoreCase(schema)
                    && tb.equalsIgnoreCase(table))) {
                    tableExists = true;
                    break;
                }
            }
        }
        rs.close();
        return tableExists;
    }

    @Override
    public void change(String s) {
        // Blank input logs RL423 and returns without throwing.
        if (s == null || s.trim().isEmpty()) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL423);
            return;
        }
        TableDef def = StructRecord.parse(s);
        // StructRecord.parse gives null when the record has no table name; the logged copy is cut
        // to 200 characters plus "..." so a huge record cannot flood the log.
        if (def == null) {
            Central.log(
                LogMessage.LOG_TYPE.ERROR,
                ErrorCode.RL424,
                "Malformed change record - missing table name: "
                    + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
            return;
        }
        change(def);
    }

    /**
     * Reconciles the destination with the record's schema under a per-table lock, either creating,
     * confirming or rebuilding it. Any exception is logged with the last SQL and rethrown as
     * IngestException RL272. The lock is always released. The CDC buffer is ensured only when a
     * create or rebuild completed.
     */
    public void change(TableDef def) {
        ReentrantLock destChangeLock = null;
        String rebuiltTable = null;
        String spoolTab = def.table();
        try {
            // tab is the config key used for options and the CDC buffer. spoolTab, the raw record
            // name, is passed on as the source table.
            String tab = TabUtils.toConfigTableKey(spoolTab);
            String dstTable = getDestTab(spoolTab);
            String[] chgFld = TabUtils.splitDestTable(dstTable);

            // The lock is keyed by the schema and table parts of the destination name, so records
            // for any tables that map to one destination serialize here.
            destChangeLock = getDestTableLock(chgFld[1], chgFld[2]);
            destChangeLock.lock();

            // An empty column list is taken to mean the destination table does not exist.
            MDTable dstTab = getDestTabStruct(dstTable, sqlConn());
            if (dstTab.colList.size() == 0) {
                // destination missing - see whether a rebuild residue represents it,
                // else create it fresh
                boolean dstKeepCase =
                    ConfigManager.getOption(
                        ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
                        ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
                // When a rebuild residue is reinstated under the destination name, the structure
                // is re-read so the checks below see the restored table.
                if (reinstateRebuiltTableFromResidue(dstTable, dstKeepCase)) {
                    dstTab = getDestTabStruct(dstTable, sqlConn());
                }
            } else {
                sweepRebuiltTableResidueOnce(dstTable);
            }

            if (dstTab.colList.size() == 0) {
                // Setting rebuiltTable makes the finally block ensure the new table's CDC buffer
                // after unlocking; the return skips the comparison.
                create(def);
                rebuiltTable = tab;
                return;
            }

            // The expected shape includes the metadata and change-tracking columns getTabStruct
            // appends, so the destination must already carry them to match.
            MDTable srcTab = getTabStruct(def);
            boolean match = true;

            // Columns must agree in count, order, lowercase name and type; source (id, name)
            // against destination (name, id) is a mismatch even though the sets are equal, since
            // position i is compared with position i.
            if (srcTab.colList.size() != dstTab.colList.size()) {
                match = false;
            } else {
                for (int i = 0; i < srcTab.colList.size(); i++) {
                    if (dstTab.colList.size() > i) {
                        MDColumn mc1 = srcTab.colList.get(i);
                        MDColumn mc2 = dstTab.colList.get(i);
                        // Only the source name passes through unwrap before the case-insensitive
                        // comparison.
                        if (unwrap(mc1.colName.toLowerCase())
                            .equals(mc2.colName.toLowerCase()) == false) {
                            match = false;
                        } else {
                            boolean b = compareColType(mc1, mc2);
                            if (b == false) {
                                match = b;
                            }
                        }
                    } else {
                        match = false;
                    }
                }
            }

            // tables match
            if (match) {
                Central.log(LogMessage.LOG_TYPE.INFO, "Table " + dstTable + " matches");
                // A matching table still gets the collation check; passing null makes it read
                // destination attributes only if a key column needs them.
                warnLooserKeyCollations(def, tab, dstTable, null);
            } else {
                Central.log(LogMessage.LOG_TYPE.INFO, "Table " + dstTable + " does not match...");
                // The site option is lowercased and compared with "y", defaulting to "n", so an
                // absent option means mismatches are rebuilt.
                boolean noSync =
                    Central.getConfigManager()
                        .getParamDeafult(
                            ConfigManager.CONFIG_SECTION_SITE,
                            ConfigManager.CONFIG_ID_CDC_DST,
                            ConfigManager.CONFIG_SETTINGS_DST_NO_SYNC,
                            "n")
                        .toLowerCase()
                        .equals("y");
                if (noSync) {
                    Central.log(
                        LogMessage.LOG_TYPE.INFO, "nosync is Y, ignore table mismatch");
                } else {
                    // recreate the table keeping the columns common to source & destination:
                    // values are copied into a rebuilt table built for the source schema,
                    // which is then swapped in for the original.
                    HashSet<String> srcColSet = new HashSet<>();
                    // Source names go into a lowercase set so common columns are found regardless
                    // of case.
                    for (int i = 0; i < srcTab.colList.size(); i++) {
                        MDColumn mc1 = srcTab.colList.get(i);
                        srcColSet.add(mc1.colName.toLowerCase());
                    }

                    // carry over the columns the source still has, in destination order
                    List<String> copyCols = new ArrayList<>();
                    for (int i = 0; i < dstTab.colList.size(); i++) {
                        MDColumn mc2 = dstTab.colList.get(i);
                        if (srcColSet.contains(mc2.colName.toLowerCase())) {
                            // Names are wrapped because they are spliced straight into the INSERT
                            // ... SELECT below.
                            copyCols.add(wrap(mc2.colName));
                        }
                    }
                    // This IngestException is itself caught by the handler below and rewrapped as
                    // RL272, so callers see RL272 with RL273 as the cause.
                    if (copyCols.isEmpty()) {
                        Central.log(ErrorCode.RL273);
                        throw new IngestException(
                            ErrorCode.RL273.format(
                                "schema change on " + dstTable
                                    + " leaves no column in common with the source;"
                                    + " refusing to recreate the destination as that would drop all existing rows"));
                    }

                    // snapshot the keys and attributes of the existing destination table
                    DestinationKeySpec keySpec = readDestinationKeys(dstTable);
                    // Both snapshots are taken before the scratch table is touched. The attribute
                    // snapshot also feeds the collation warning, so attributes are read only once.
                    DestinationAttributes keptAttrs =
                        readDestinationAttributes(dstTable);
                    warnLooserKeyCollations(def, tab, dstTable, keptAttrs);
                    // free the scratch table name before building the rebuilt table
                    String newFqn =
                        getScratchTableName(dstTable, "__s2flow_rebuild_new");
                    dropTable(newFqn);
                    // rebuild empty, shaped to the source, from both snapshots
                    create(def, false, new Rebuild(newFqn, keySpec, keptAttrs));
                    // copy the surviving columns from the old table
                    String cols = String.join(",", copyCols);
                    // Columns dropped at the source are left behind, and columns new to the source
                    // are not copied into. The statement is kept in the sql field so the error
                    // path can dump it.
                    sql =
                        "INSERT INTO " + newFqn + " (" + cols + ") SELECT " + cols
                            + " FROM " + dstTable;
                    try (PreparedStatement copyStmt =
                             sqlConn().prepareStatement(sql)) {
                        copyStmt.execute();
                    }
                    // swap the rebuilt table in
                    swapInRebuiltTable(dstTable, newFqn);
                    // dialect hook
                    afterRebuild(dstTable);
                    // rebuiltTable is set only after the swap and afterRebuild succeed, so a
                    // failed rebuild triggers no CDC buffer work.
                    rebuiltTable = tab;
                }
            }
        } catch (Exception ex) {
            // Every failure lands here, including RL273. If the failure came before the copy
            // statement was built, sql still holds an earlier statement or null.
            Central.log(
                LogMessage.LOG_TYPE.ERROR, ErrorCode.RL272, "bindump error " + Tokenizer.dumpLine(sql));
            throw new IngestException(ErrorCode.RL272.format(ex), ex);
        } finally {
            // destChangeLock is null only when the failure came before getDestTableLock returned.
            if (destChangeLock != null) {
                destChangeLock.unlock();
            }
            // a created or rebuilt table needs its CDC buffer ensured, outside the lock
            if (rebuiltTable != null) {
                ensureCdcBufferOffLock(rebuiltTable, spoolTab);
            }
        }
    }

    /**
     * Returns {rows whose hist_end equals end_date, total rows, -1} when hist is set and {total,
     * total, -1} otherwise. count[2] is never filled here, and -1 in the first two slots means no
     * row came back. c must be a JDBC Connection.
     */
    public long[] getTabCount(
        Object c, String tab, boolean hist) throws Exception {
        long[] count = new long[3];
        count[0] = -1;
        count[1] = -1;
        count[2] = -1;
        String dstTable = getDestTab(tab);
        // Overwrites the shared histEnd field even when hist is false. end_date is kept exactly as
        // configured because it is bound as a value, not used as a name.
        histEnd =
            Central.getConfigManager()
                .getParam(
                    ConfigManager.CONFIG_SECTION_MAIN,
                    ConfigManager.CONFIG_VALUE_NULL,
                    "hist_end")
                .toLowerCase();
        endDate =
            Central.getConfigManager()
                .getParam(
                    ConfigManager.CONFIG_SECTION_MAIN,
                    ConfigManager.CONFIG_VALUE_NULL,
                    "end_date");
        Connection conn = (Connection) c;
        // quote the configured hist_end column name like other identifiers
        String quotedHistEnd = wrap(histEnd);
        // With hist the text is SELECT SUM(CASE WHEN <wrapped hist_end> = ? THEN 1 ELSE 0 END),
        // COUNT(1) FROM <dstTable>, and the end date is bound as a string parameter.
        String countSql =
            "SELECT "
                + (hist
                ? "SUM(CASE WHEN " + quotedHistEnd + " = ? THEN 1 ELSE 0 END),"
                : "")
                + " COUNT(1)\nFROM "
                + dstTable;
        try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
            if (hist) {
                stmt.setString(1, endDate);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    if (hist) {
                        // On an empty table SUM yields SQL NULL, which getLong reads as 0, so the
                        // result is {0, 0, -1}.
                        count[0] = rs.getLong(1);
                        count[1] = rs.getLong(2);
                    } else {
                        // Without hist, both slots take the single COUNT(1).
                        count[0] = count[1] = rs.getLong(1);
                    }
                }
            }
        }
        return count;
    }

    protected MDTable getTabStruct(String rec) {
        // A record that parse rejects gives null, which the overload dereferences at def.table().
        return getTabStruct(StructRecord.parse(rec));
    }

    /**
     * Builds the shape the destination should have. Mapped source columns come first under their
     * destination names. History or append tables then get the configured timestamp and id
     * columns. Change tables then get chg_type_ and the sequence column. change compares by
     * position, so this order is part of the contract.
     */
    protected MDTable getTabStruct(TableDef def) {
        String tab = TabUtils.toConfigTableKey(def.table());

        // Load options are looked up by the config key tab, not by the raw record name.
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        boolean histTable = ct.isLoadPkeyHist(tab);
        boolean changeTable = ct.isLoadChanges(tab);
        boolean appendTable = ct.isLoadAppend(tab);

        MDTable srcTab = new MDTable(tab);
        HashMap<String, MDColumn> colIndex = new HashMap<>();
        ColumnNameMap colMap = buildColMap(def, false);
        for (int i = 0; i < def.columns().size(); i++) {
            TableDef.Column srcCol = def.columns().get(i);
            String srcType = srcCol.type();
            MDColumn mc = new MDColumn();
            mc.colName = colMap.destAt(i);
            String mapped = getType(srcType);
            // Splitting on parentheses and commas turns DECIMAL(10,2) into [DECIMAL, 10, 2] and
            // VARCHAR(255) into [VARCHAR, 255]; a type without parentheses yields one element and
            // sets neither size nor scale.
            String[] colType = mapped.split("\\(|\\)|,");
            // A MySQL ENUM keeps the source declaration.
            if (SIAvroFile.isMysql() && srcType.toLowerCase().startsWith("enum")) {
                mc.colType = srcType;
            } else {
                // re-apply UNSIGNED when the mapped type carries it but its head does not
                mc.colType = withUnsignedAttribute(colType[0], mapped);
            }
            if (colType.length > 1) {
                try {
                    // A non-numeric size is ignored silently, leaving colSize unset by this step.
                    mc.colSize = Integer.parseInt(colType[1]);
                } catch (Exception e) {
                }
                if (colType.length > 2) {
                    try {
                        mc.colScale = Integer.parseInt(colType[2]);
                    } catch (Exception e) {
                    }
                }
            }
            srcTab.colList.add(mc);
            colIndex.put(mc.colName, mc);
        }

        // Metadata columns are appended in the fixed order src_date, hist_start, hist_end,
        // hist_id_start, hist_id_end, each only when its configured name is non-empty.
        if (histTable || appendTable) {
            srcDate =
                Central.getConfigManager()
                    .getParamDeafult(
                        ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL,
                        "src_date",
                        "")
                    .toLowerCase();
            histStart =
                Central.getConfigManager()
                    .getParamDeafult(
                        ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL,
                        "hist_start",
                        "")
                    .toLowerCase();
            // hist_end uses getParam without a default, unlike its four siblings.
            histEnd =
                Central.getConfigManager()
                    .getParam(
                        ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL,
                        "hist_end")
                    .toLowerCase();
            histIdStart =
                Central.getConfigManager()
                    .getParamDeafult(
                        ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL,
                        "hist_id_start",
                        "")
                    .toLowerCase();
            histIdEnd =
                Central.getConfigManager()
                    .getParamDeafult(
                        ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL,
                        "hist_id_end",
                        "")
                    .toLowerCase();

            // timestamp type used for the added metadata columns
            String metadataTimestampType = getMetadataTimestampType();

            // src_date
            if (srcDate.length() > 0) {
                MDColumn mc = new MDColumn();
                mc.colName = srcDate;
                // setColType passes the type through getType and the same split, so a metadata
                // column compares like a mapped source column.
                setColType(mc, metadataTimestampType);
                srcTab.colList.add(mc);
                colIndex.put(mc.colName, mc);
            }

            // hist_start
            if (histStart.length() > 0) {
                MDColumn mc = new MDColumn();
                mc.colName = histStart;
                setColType(mc, metadataTimestampType);
                srcTab.colList.add(mc);
                colIndex.put(mc.colName, mc);
            }

            // hist_end
            if (histEnd.length() > 0) {
                MDColumn mc = new MDColumn();
                mc.colName = histEnd;
                setColType(mc, metadataTimestampType);
                srcTab.colList.add(mc);
                colIndex.put(mc.colName, mc);
            }

            // hist_id_start
            if (histIdStart.length() > 0) {
                MDColumn mc = new MDColumn();
                mc.colName = histIdStart;
                // Id columns take the dialect's mapping of BIGINT.
                setColType(mc, getType("BIGINT"));
                srcTab.colList.add(mc);
                colIndex.put(mc.colName, mc);
            }

            // hist_id_end
            if (histIdEnd.length() > 0) {
                MDColumn mc = new MDColumn();
                mc.colName = histIdEnd;
                setColType(mc, getType("BIGINT"));
                srcTab.colList.add(mc);
                colIndex.put(mc.colName, mc);
            }
        }

        // Change tables always get chg_type_ as an unmapped CHAR(1) and the sequence column typed
        // by getType("INTBYTE(4)"); a destination lacking either at these positions makes change
        // rebuild.
        if (changeTable) {
            // chg_type_
            MDColumn mc = new MDColumn();
            mc.colName = "chg_type_";
            mc.colType = "CHAR(1)";
            srcTab.colList.add(mc);
            colIndex.put(mc.colName, mc);

            // sequence number column
            mc = new MDColumn();
            mc.colName = SEQ_NO_COL;
            mc.colType = getType("INTBYTE(4)");
            srcTab.colList.add(mc);
            colIndex.put(mc.colName, mc);
        }

        return srcTab;
    }

    // Appends UNSIGNED to the type head when the mapped type has a parenthesised shape whose
    // base type carries UNSIGNED and the head does not.
    static String withUnsignedAttribute(String head, String mapped) {
        if (head == null || mapped == null || mapped.indexOf('(') < 0
            || hasUnsignedToken(head) || hasUnsignedToken(ColumnDefinitionUtil.baseTypeName(mapped)) == false) {
            return head;
        }
        // The head is trimmed before the suffix, so " INT " becomes "INT UNSIGNED".
        return head.trim() + " UNSIGNED";
    }

    /**
     * Matches UNSIGNED only as a whole whitespace-separated token in any case, so "int unsigned
     * zerofill" counts but "UNSIGNEDX" does not.
     */
    private static boolean hasUnsignedToken(String type) {
        for (String token : type.trim().split("\\s+")) {
            if (token.equalsIgnoreCase("UNSIGNED")) {
                return true;
            }
        }
        return false;
    }

    public void setColType(MDColumn mc, String colDesc) {
        // Only the head before the first parenthesis becomes colType. A mapped "BIGINT(20)
        // UNSIGNED" splits into [BIGINT, 20, " UNSIGNED"], giving colType BIGINT and colSize 20.
        // Parsing " UNSIGNED" as a scale fails silently.
        String[] colType = getType(colDesc).split("\\(|\\)|,");

        mc.colType = colType[0];
        if (colType.length > 1) {
            try {
                mc.colSize = Integer.parseInt(colType[1]);
            } catch (Exception e) {
            }
            if (colType.length > 2) {
                try {
                    mc.colScale = Integer.parseInt(colType[2]);
                } catch (Exception e) {
                }
            }
        }
    }

    protected MDTable getDestTabStruct(String dstTable) throws SQLException {
        // reads the structure over a short-lived connection of its own
        Connection metaConn = createConnRetry();
        try {
            return getDestTabStruct(dstTable, metaConn);
        } finally {
            metaConn.close();
        }
    }
}
