package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.ExtractMonitor;
import com.elnenia.flow.ingest.driver.RecWriter;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * JDBC Extractor common class
 */
public abstract class JdbcExtractor extends DbExtractor {

    public static boolean FEATURE_FLAG_CHECK_TYPES =
        false; //TODO: set to true to check connection table types for supported

    public final static int SHORT_STRING_SIZE = 4096;

    public static final int CHAR_EXTENT = 62;

    // Structures written since the current file was opened, committed to sentStructures on close
    private final Map<String, MDTable> sentStructures = new ConcurrentHashMap<>();
    private final Map<String, MDTable> pendingStructures = new ConcurrentHashMap<>();

    String[][] fields = {
        {"host", "text40", "Host name", "N"},
        {"port", "text5", "Port", "N"},
        {"db", "text10", "Database Name", "Y"},
        {"uid", "text20", "User Id", "Y"},
        {"pwd", "pass20", "Password", "Y"},
        {"pwd2", "pass20", "Confirm Password", "Y"}
    };

    @Override
    public String[][] getFields() {
        return fields;
    }

    public abstract String getDbUrl();

    public abstract String getDriver();

    protected boolean hasRowId = false;

    public static final int MD_WILDCARD_MIN_TABLES = 8;

    @Override
    public String testConn() {
        try {
            Connection c = createConn();
            c.close();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    @Override
    public ConnectionStatus testConnForError() {
        ConnectionStatus error = new ConnectionStatus();
        try {
            Connection c = createConn();
            c.close();
            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
            parseConnectionError(error, ex);
            return error;
        }
    }

    public void parseConnectionError(ConnectionStatus error, Exception ex) {
        ex.printStackTrace();
        error.setError(getDbPanel(), "E", ex.getMessage(), null);
    }

    protected String getDbPanel() {
        return "db";
    }

    @Override
    public Object createDbConn() throws Exception {
        return createConn();
    }

    public Connection createConn() throws Exception {
        try {
            JdbcDriverLoader.load(getDriver());
        } catch (ClassNotFoundException ex) {
            throw new Exception("Driver not found for " + ex.getMessage());
        }
        Connection c =
            DriverManager.getConnection(getDbUrl(), params.get("uid"), params.get("pwd"));
        if (driverName == null) {
            DatabaseMetaData dmd = c.getMetaData();
            driverName = dmd.getDriverName();
        }
        return c;
    }

    @Override
    public void closeDbConn(Object conn) throws Exception {
        ((Connection) conn).close();
    }

    protected String getExtractSql(
        MDTable tab, boolean init, String fromKey, String toKey, String sliceCol
    ) {
        String where = null;
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        Map<String, String> map = ct.getTabDetails(tab.getFullTable());
        if (map != null) {
            where = map.get("where");
        }
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT\n");
        sb.append("'A'");
        sb.append(getExtractColList(tab));
        sb.append(",");
        sb.append(getUtcDateExpr());
        sb.append("\nFROM ");
        if (tab.db != null && tab.db.length() > 0) {
            sb.append(wrap(tab.db));
            sb.append(".");
        }
        sb.append(wrap(tab.schema));
        sb.append(".");
        sb.append(wrap(tab.table));
        if (where != null && where.trim().length() > 0) {
            sb.append("\nWHERE (" + where + ")");
        }
        return sb.toString();
    }

    protected String getExtractColList(MDTable tab) {
        StringBuffer sb = new StringBuffer();
        Iterator<MDColumn> it = tab.colList.iterator();
        while (it.hasNext()) {
            sb.append(",\n");
            MDColumn ec = it.next();
            sb.append('\t');
            if (ec.procType == 1) {
                sb.append("' ' AS ");
                sb.append(wrap(ec.colName));
            } else {
                sb.append(getColExpr(ec));
            }
        }
        return sb.toString();
    }

    // Allows driver to override column expression
    protected String getColExpr(MDColumn mc) {
        return wrap(mc.colName);
    }

    public boolean isSystemObject(String tab) {
        return false;
    }

    public boolean isPerTableToKey() {
        return false;
    }

    protected abstract void setLimits(PreparedStatement stmt, String fromKey, String toKey)
        throws Exception;

    protected PreparedStatement createJdbcExtractPreparedStatement(Connection conn, String sql)
        throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        return stmt;
    }

    // Reads a string column for JDBC extract and returns *NULL* for NULL values.
    protected String readJdbcExtractColumn(ResultSet rs, int jdbcColumnIndex, MDColumn mc)
        throws SQLException {
        if (mc != null && mc.procType == 1) {
            return " "; // placeholder value
        }
        try {
            // A read error is treated as NULL.
            String line = rs.getString(jdbcColumnIndex);
            if (!rs.wasNull()) {
                return line;
            }
            return "*NULL*";
        } catch (SQLException e) {
            return "*NULL*";
        }
    }

    void checkPrimaryKey(MDTable table, String pkey, boolean init) throws IngestException {
        if ((pkey == null || pkey.length() == 0) && !init && needsPrimaryKey()) {
            Central.log(ErrorCode.JDE139);
            throw new IngestException(ErrorCode.JDE139.format(
                "No primary key defined for table " + table.getFullTable()));
        }
    }

    @Override
    public BatchStatistics extract(MDTable table, boolean init, String fromKey, String toKey)
        throws Exception {

        ExtractMonitor monitor = new ExtractMonitor();
        BatchStatistics stats = monitor.getResult();
        monitor.addTable(table.getFullTable());

        setSeqs(fromKey, toKey);
        String tabId = jr.openTable(table.getFullTable(), true);
        Connection conn = (Connection) createConnRetry();
        try {
        setupSession(conn, table);
        // On a delta, extractors that opt in re-read the current structure before extracting.
        final boolean deltaRefresh = !init && refreshesStructureOnDelta();
        if (deltaRefresh) {
            table = refreshStructureForDelta(conn, table);
        }
        if (init) {
            writeCreateRecForExtract(conn, table, writer);
            monitor.setTotalRecCount(getRecCount(conn,
                (table.db != null && table.db.length() > 0 && !table.db.equals("default")
                    ? wrap(table.db) + "." : "")
                    + wrap(table.schema), wrap(table.table)));
        }
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        Map<String, String> map = ct.getTabDetails(table.getFullTable());
        String pkey = null;
        if (map != null) {
            pkey = map.get("pkey");
        }
        String extractSql = getExtractSql(table, init, fromKey, toKey, null);
        sql = extractSql;
        boolean[] pkeyFlag = null;

        checkPrimaryKey(table, pkey, init);
        pkeyFlag = table.getPkeyFlags(pkey);
        tabAppCount = 0;
        tabInsCount = 0;
        tabUpdCount = 0;
        tabDelCount = 0;
        PreparedStatement stmt;
        String s =
            Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_QRY_TOUT, "-1");
        int timeoutHours = -1;
        try {
            timeoutHours = Integer.parseInt(s);
        } catch (Exception ex) {
            Central.log(
                LogMessage.LOG_TYPE.ERROR, ErrorCode.JDE328,
                "Badly formatted number " + s + " for option "
                    + ConfigManager.CONFIG_SETTINGS_QRY_TOUT);
        }

        stmt = createJdbcExtractPreparedStatement(conn, extractSql);
        if (timeoutHours > 0) {
            stmt.setQueryTimeout(timeoutHours * 3600);
        }
        int fetchSize = -1;
        s = Central.getConfigManager().getParamDeafult(
            ConfigManager.CONFIG_SECTION_MAIN,
            ConfigManager.CONFIG_VALUE_NULL,
            ConfigManager.CONFIG_SETTINGS_FETCH_SIZE,
            "1000");
        if (s.length() > 0) {
            try {
                fetchSize = Integer.parseInt(s);
            } catch (Exception ex) {
                Central.log(
                    LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204,
                    "Parameter "
                        + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to "
                        + s);
            }
        }
        if (fetchSize > 0) {
            stmt.setFetchSize(fetchSize);
        }

        if (!init) {
            setLimits(stmt, fromKey, toKey);
        }
        Date dbDate = getUtcDateFromDB(conn);
        stats.setExtractStart(fileId, getJobRecord().getFullRunId(), table.getFullTable(), fromKey,
            toKey);
        srcDate = dbDate;
        ResultSet rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        // Result layout: op marker, the table's data columns, the UTC source date, and the row id
        // last when hasRowId.
        int nData = table.colList.size();
        int idxUtc = hasRowId ? colCount - 2 : colCount - 1;
        int idxRowId = hasRowId ? colCount - 1 : -1;
        int expectedCols = 1 + nData + 1 + (hasRowId ? 1 : 0);
        if (colCount != expectedCols) {
            Central.log(
                LogMessage.LOG_TYPE.WARNING, ErrorCode.JDE350,
                "Expected " + nData + " columns but found " + (colCount - (expectedCols - nData))
                    + " columns. Trigger structure change");
        }

        String tabKey = TabUtils.joinEncodedTable(table.db, table.schema, table.table);

        final MDTable mdt = deltaRefresh ? table
            : TableCache.getInstance().getEncoded(conn, tabKey);
        final MDTable producerSchema = (mdt == null) ? table : mdt;
        clearStartupFlagOnFullExtract(producerSchema, init);
        // Compare the result's column labels with the cached structure.
        int changedCol = findChangedColumn(rsmd, producerSchema, nData);
        if (changedCol >= 0) {
            Central.log(
                LogMessage.LOG_TYPE.INFO, ErrorCode.JDE348.format(
                    "Change detected - column at " + changedCol + " is "
                    + rsmd.getColumnLabel(changedCol + 1) + " instead of "
                    + producerSchema.colList.get(changedCol - 1).colName));
        }
        while (rs.next()) {
            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            boolean isUpd = false;
            sb.append('|');
            sb2.append('|');
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                int jdbcCol = colIdx + 1;
                String line;
                if (colIdx == 0) { // operation
                    line = rs.getString(jdbcCol);
                } else if (colIdx == idxUtc) {
                    String rawUtc = rs.getString(jdbcCol);
                    srcDate = getUtcDateFromStr(rawUtc);
                    line = rawUtc;
                } else if (hasRowId && colIdx == idxRowId) {
                    line = rs.getString(jdbcCol);
                } else if (colIdx >= 1 && colIdx <= nData) {
                    String raw = readJdbcExtractColumn(rs, jdbcCol, table.colList.get(colIdx - 1));
                    line = clean(raw, table.colList.get(colIdx - 1));
                } else {
                    MDColumn mc = table.colList.get(colIdx - 1);
                    String raw = rs.getString(jdbcCol);
                    line = clean(raw, mc);
                }
                if (line == null) {
                    line = "*NULL*";
                }
                if (colIdx == 0) {
                    switch (line.charAt(0)) {
                        case 'A':
                            tabAppCount++;
                            break;
                        case 'D':
                            tabDelCount++;
                            break;
                        case 'I':
                            tabInsCount++;
                            break;
                        case 'U':
                        case 'u':
                            tabUpdCount++;
                            break;
                        case 'i':
                            tabUpdCount++;
                            // Without a before image, an extra 'd' record carrying only the
                            // primary key columns is written ahead of the row.
                            if (hasNoBeforeImage()) {
                                sb2.append("d");
                                line = "i";
                                sb2.append('|');
                                isUpd = true;
                            }
                            break;
                    }
                } else if (isUpd) {
                    if (pkeyFlag != null && colIdx >= 1 && colIdx <= nData
                        && colIdx - 1 < pkeyFlag.length && pkeyFlag[colIdx - 1]) {
                        sb2.append(line);
                    }
                    sb2.append('|');
                }
                sb.append(line);
                sb.append('|');
            }
            monitor.incRecord(1, sb.length());
            if (isUpd) {
                writer.write(table.getFullTable() + sb2.toString());
            }
            writer.write(table.getFullTable() + sb.toString());
        }
        rs.close();
        stats.setExtractEnd(srcDate);
        writer.write(stats.getFullStatsRec());
        setSeqs(fromKey, toKey);
        TableResult tr = new TableResult();
        tr.msg = "";
        tr.extract = true;
        tr.success = true;
        tr.init = init;
        tr.srcDate = null;
        tr.appCount = tabAppCount;
        tr.insCount = tabInsCount;
        tr.updCount = tabUpdCount;
        tr.delCount = tabDelCount;
        jr.closeTable(tabId, tr);
        jr.addFileRecCount(monitor.getTotalRecCount());
        stmt.close();
        monitor.completed();
        return stats;
        } finally {
            conn.close();
        }
    }

    protected boolean refreshesStructureOnDelta() {
        return false;
    }

    protected MDTable refreshStructureForDelta(Connection conn, MDTable table)
        throws Exception {
        String tabKey = TabUtils.joinEncodedTable(table.db, table.schema, table.table);
        TableCache tc = TableCache.getInstance();
        MDTable live = tc.getEncoded(conn, tabKey);
        if (live == null) {
            // No current metadata; keep the given table.
            return table;
        }
        // Carry the configured transfer type and masks over to the freshly read table.
        if (live != table) {
            live.xferType = table.xferType;
            Map<String, String> map = new ConfigTabList(Central.getConfigManager())
                    .getTabDetails(table.getFullTable());
            String maskCols = map == null ? null : map.get("mask");
            if (maskCols != null) {
                live.setMasks(maskCols);
            }
        }

        MDTable sent = pendingStructures.getOrDefault(tabKey, sentStructures.get(tabKey));
        if (sent != null && tc.isSameStructure(live, sent)) {
            return live;
        }

        live.changedOnStartup = false;
        if (structureMoved(tc, live, table, sent)) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(JDE395): Change detected for " + tabKey
                + " - sending structure change (" + live.colList.size() + " columns)");
        } else {
            Central.log(LogMessage.LOG_TYPE.DEBUG, "Sending current structure for " + tabKey + " ("
                + live.colList.size() + " columns)");
        }

        RecWriter out = structureWriter();
        writeCreateRec(live, out, 'c');
        out.write(TableCache.structRecord(live.getFullTable(),
            structureForDeltaRecord(live)));
        pendingStructures.put(tabKey, live);
        return live;
    }

    /** Returns the writer that structure records are written to. */
    protected RecWriter structureWriter() {
        return writer;
    }

    /** Returns the structure sent for a table, or null if none has been sent. */
    protected MDTable structureSent(String tabKey) {
        MDTable pending = pendingStructures.get(tabKey);
        return pending != null ? pending : sentStructures.get(tabKey);
    }

    /** Records a structure as sent for the current file. */
    protected void markStructureSent(String tabKey, MDTable live) {
        if (tabKey == null || live == null) {
            return;
        }
        pendingStructures.put(tabKey, live);
    }

    /** Drops the structure recorded for the current file. */
    protected void forgetStructureSent(String tabKey) {
        pendingStructures.remove(tabKey);
    }

    /** Drops both the pending and the committed structure of a table. */
    protected void invalidateStructureSent(String tabKey) {
        pendingStructures.remove(tabKey);
        sentStructures.remove(tabKey);
    }

    /** Returns the table written in the structure record. */
    protected MDTable structureForDeltaRecord(MDTable live) {
        return live;
    }

    // Compares the live structure with the sent one, or with the scheduled one if none was sent.
    static boolean structureMoved(TableCache tc, MDTable live, MDTable scheduled, MDTable sent) {
        MDTable known = (sent != null) ? sent : scheduled;
        return known == null || !tc.isSameStructure(live, known);
    }

    @Override
    public void open(JobRecord jobRec, String fileId) {
        pendingStructures.clear();
        super.open(jobRec, fileId);
    }

    /** Commits the structures sent in this file. */
    @Override
    public void close() {
        super.close();
        synchronized (sentStructures) {
            sentStructures.putAll(pendingStructures);
            pendingStructures.clear();
        }
    }

    /** Drops all sent structures when the spool is discarded. */
    @Override
    public void onSpoolDiscarding(int fileId) {
        synchronized (sentStructures) {
            sentStructures.clear();
            pendingStructures.clear();
        }
    }

    static void clearStartupFlagOnFullExtract(MDTable mdt, boolean init) {
        if (init && mdt != null) {
            mdt.changedOnStartup = false;
        }
    }

    // Returns the 1-based index of the first data column whose result label differs from the
    // cached column name, or -1 when none differs.
    static int findChangedColumn(ResultSetMetaData rsmd, MDTable cached, int nData)
        throws SQLException {
        if (rsmd == null || cached == null) {
            return -1;
        }
        int limit = Math.min(nData, cached.colList.size());
        limit = Math.min(limit, Math.max(0, rsmd.getColumnCount() - 1));
        for (int colIdx = 1; colIdx <= limit; colIdx++) {
            // Result column 1 is the op marker, so data column colIdx is result column colIdx + 1.
            String rsColName = rsmd.getColumnLabel(colIdx + 1);
            if (rsColName != null && !rsColName.isEmpty()
                && !cached.colList.get(colIdx - 1).colName.equals(rsColName)) {
                return colIdx;
            }
        }
        return -1;
    }

    // Per-column cleaning; placeholder columns yield a blank.
    public String clean(String value, MDColumn mc) {
        if (mc.procType == 1) {
            return " ";
        }
        return clean(value);
    }

    @Override
    public String getDestinationColType(MDColumn mc) {
        return getColType(mc);
    }

    public final void paritySetupSession(Connection conn, MDTable table) throws SQLException {
        setupSession(conn, table);
    }

    @Override
    protected String getColType(MDColumn mc) {
        MDColumn filteredColumn = dropOptions(mc);
        if (filteredColumn != mc) {
            return getColType(filteredColumn);
        }

        String s;
        boolean useDate =
            ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_USE_DATE, false);
        String col = mc.colType.toUpperCase();

        if (isUnsignedColType(col)) {
            String unsigned = mapUnsignedColType(mc);
            if (unsigned != null) {
                return unsigned;
            }
        }

        if (col.equals("VARCHAR") || col.equals("VARCHAR2") || col.equals("VARBINARY") || col.equals("CHARACTER VARYING")) {
            s = "VARCHAR(" + mc.colSize + ")";
        } else if (col.equals("NVARCHAR") || col.equals("NVARCHAR2")) {
            s = "NVARCHAR(" + mc.colSize + ")";
        } else if (col.equals("NCHAR")) {
            s = "NCHAR(" + mc.colSize + ")";
        } else if (col.equals("CHAR") || col.equals("NCHAR")) {
            s = "CHAR(" + mc.colSize + ")";
        } else if (col.equals("BINARY")) {
            if (mc.colSize > 64000) {
                s = "LONGBLOB";
            } else {
                s = "VARBINARY(" + mc.colSize + ")";
            }
        } else if (col.equals("TEXT") || col.equals("NTEXT")) {
            s = "TEXT";
        } else if (useDate && col.equals("DATE")) {
            s = "DATE";
        } else if (col.equals("DATE") || col.equals("TIME") || col.equals("DATETIME")) {
            s = col;
        } else if (col.equals("TIMESTAMP")) {
            s = "DATETIME";
        } else if (col.equals("BOOL") || col.equals("BOOLEAN")) {
            s = "BIT";
        } else if (col.equals("BIT")) {
            s = "BIT(" + mc.colSize + ")";
        } else if (col.equals("TINYINT")) {
            s = "TINYINT";
        } else if (col.equals("SMALLINT")) {
            s = "SMALLINT";
        } else if (
            col.equals("MEDIUMINT")
                || col.equals("INT")
                || col.equals("INTEGER")) {
            s = "INT";
        } else if (col.equals("BIGINT")) {
            s = "BIGINT";
        } else if (col.equals("NUMBER") || col.equals("DECIMAL") || col.equals("NUMERIC")) {
            s = "DECIMAL(" + mc.colSize + "," + mc.colScale + ")";
        } else if (col.equals("FLOAT")) {
            s = (mc.colScale <= 24) ? "FLOAT" : "DOUBLE";
        } else if (col.equals("DOUBLE")) {
            s = "DOUBLE";
        } else if (col.equals("BLOB") || col.equals("CLOB") || col.equals("LONG") || col.equals("IMAGE")) {
            s = "CHAR(1)"; // dummy data for large objects
        } else if (col.equals("_SRC_DATE")) {
            s = "TIMESTAMP";
        } else {
            s = col;
        }
        return s;
    }

    protected static boolean isUnsignedColType(String colType) {
        return colType != null && colType.toUpperCase().contains("UNSIGNED");
    }

    protected static String stripUnsignedSuffix(String colType) {
        if (colType == null) {
            return null;
        }
        return colType.replaceAll("(?i)\\bUNSIGNED\\b", "").replaceAll("\\s+", " ").trim();
    }

    /** Type options that are removed before the column type is mapped. */
    protected String[] getDroppableOptions() {
        return new String[0];
    }

    protected boolean dropOption(String option) {
        if (option == null) {
            return false;
        }
        for (String droppableOption : getDroppableOptions()) {
            if (option.equalsIgnoreCase(droppableOption)) {
                return true;
            }
        }
        return false;
    }

    // Drop configured type options before the standard mapping resolves the base type.
    protected MDColumn dropOptions(MDColumn column) {
        if (column == null || column.colType == null) {
            return column;
        }
        String filteredType = column.colType;
        boolean optionRemoved = false;
        for (String option : getDroppableOptions()) {
            if (dropOption(option)) {
                String updatedType =
                    filteredType.replaceAll("(?i)\\b" + Pattern.quote(option) + "\\b", "");
                optionRemoved |= !updatedType.equals(filteredType);
                filteredType = updatedType;
            }
        }
        if (!optionRemoved) {
            return column;
        }
        filteredType = filteredType.replaceAll("\\s+", " ").trim();
        MDColumn filteredColumn = column.clone();
        filteredColumn.colType = filteredType;
        return filteredColumn;
    }

    protected static MDColumn strippedUnsignedColumn(MDColumn mc) {
        MDColumn copy = mc.clone();
        copy.colType = stripUnsignedSuffix(mc.colType);
        return copy;
    }

    protected String mapUnsignedColType(MDColumn mc) {
        MDColumn base = strippedUnsignedColumn(mc);
        if (isUnsignedColType(base.colType)) {
            return null;
        }
        return applyUnsignedSuffix(getColType(base));
    }

    protected static String applyUnsignedSuffix(String mappedType) {
        if (mappedType == null) {
            return null;
        }
        String upper = mappedType.toUpperCase();
        if (upper.contains("UNSIGNED")) {
            return mappedType;
        }
        boolean numeric =
            upper.startsWith("TINYINT") || upper.startsWith("SMALLINT")
                || upper.startsWith("MEDIUMINT")
                || upper.startsWith("INT") || upper.startsWith("INTEGER")
                || upper.startsWith("BIGINT")
                || upper.startsWith("DECIMAL") || upper.startsWith("NUMERIC")
                || upper.startsWith("FLOAT")
                || upper.startsWith("DOUBLE");
        return numeric ? mappedType + " UNSIGNED" : mappedType;
    }

    @Override
    public List<String> getDatabases(Object conn) throws Exception {
        List<String> list = new ArrayList<String>();
        if (getDbType() != DbExtractor.DB_TYPE.DATABASE_AND_SCHEMA) {
            list.add("default");
            return list;
        }
        return getDatabases((Connection) conn);
    }

    @Override
    public List<String> getSchemas(Object conn, String db) throws Exception {
        if (getDbType() != DbExtractor.DB_TYPE.DATABASE_AND_SCHEMA) {
            if (getDbType() == DbExtractor.DB_TYPE.DATABASE_ONLY) {
                return getDatabases((Connection) conn);
            } else if (getDbType() == DbExtractor.DB_TYPE.SCHEMA_ONLY) {
                return getSchemas((Connection) conn, null);
            }
        }
        return getSchemas((Connection) conn, db);
    }

    @Override
    public List<String> getTables(Object conn, String db, String sch) throws Exception {
        DbExtractor.DB_TYPE dbType = getDbType();
        switch (dbType) {
            case DATABASE_ONLY:
                return getTables((Connection) conn, sch, null);
            case SCHEMA_ONLY:
                return getTables((Connection) conn, null, sch);
            default:
                return getTables((Connection) conn, db, sch);
        }
    }

    private List<String> getDatabases(Connection conn) throws SQLException {
        List<String> list = new ArrayList<String>();
        DatabaseMetaData dbmd = conn.getMetaData();
        ResultSet rs = dbmd.getCatalogs();
        rs.setFetchSize(5000);
        while (rs.next()) {
            String cat = rs.getString("TABLE_CAT");
            if (isSystemObject(cat)) {
                continue;
            }
            if (cat == null || cat.length() == 0) {
                cat = "default";
            }
            list.add(cat);
        }
        rs.close();
        if (list.size() == 0) {
            list.add("default");
        }
        Collections.sort(list);
        return list;
    }

    private List<String> getSchemas(Connection conn, String db) throws SQLException {
        if (db != null && db.equals("default")) {
            db = null;
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        List<String> list = new ArrayList<String>();
        ResultSet rs = dbmd.getSchemas(db, null);
        while (rs.next()) {
            String sch = rs.getString("TABLE_SCHEM");
            if (isSystemObject(db + ":" + sch)) {
                continue;
            }
            list.add(sch);
        }
        rs.close();
        Collections.sort(list);
        return list;
    }

    // Lists the tables in one database/schema. The Snowflake driver needs its catalog set first.
    public List<String> getTables(Connection conn, String db, String sch) throws SQLException {
        if (db != null && db.equals("default")) {
            db = null;
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        if (dbmd.getDriverName().equals("Snowflake")) {
            conn.setCatalog(db);
        }
        List<String> list = new ArrayList<String>();
        String[] types = getTableTypes();
        ResultSet rs = dbmd.getTables(db, sch, null, types);
        rs.setFetchSize(5000);
        while (rs.next()) {
            String tab = rs.getString("TABLE_NAME");
            if (isSystemObject(db + ":" + sch + "." + tab)) {
                continue;
            }
            list.add(tab);
        }
        rs.close();
        Collections.sort(list);
        return list;
    }

    protected boolean canListCatalogTables() {
        return false;
    }

    @Override
    public Map<String, List<String>> getTablesByScope(
            Object conn, String db, List<String> schemas
    ) throws Exception {
        // Only drivers that can list all tables of a catalog in one call take the single-pass path.
        if (!canListCatalogTables() || schemas == null || schemas.isEmpty()
                || !(conn instanceof Connection)) {
            return super.getTablesByScope(conn, db, schemas);
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        Set<String> wanted = new HashSet<>(schemas);
        Map<String, String> byFolded = new HashMap<>();
        Set<String> foldedTwice = new HashSet<>();
        Set<String> seenExact = new HashSet<>();
        Set<String> foldedOnly = new LinkedHashSet<>();
        for (String sch : schemas) {
            out.put(sch, new ArrayList<>());
            if (sch == null) {
                continue;
            }
            String folded = foldKey(sch);
            String prev = byFolded.put(folded, sch);
            if (prev != null && !prev.equals(sch)) {
                foldedTwice.add(folded);
            }
        }
        String catalog = (db == null || db.equals("default")) ? null : db;
        DatabaseMetaData dbmd = ((Connection) conn).getMetaData();
        try (ResultSet rs = dbmd.getTables(catalog, null, null, getTableTypes())) {
            rs.setFetchSize(5000);
            while (rs.next()) {
                String sch = rs.getString("TABLE_SCHEM");
                if (!wanted.contains(sch)) {
                    // Remember schemas that only match a requested one after case/accent folding.
                    if (foldedSchema(byFolded, foldedTwice, sch) != null) {
                        foldedOnly.add(sch);
                    }
                    continue;
                }
                seenExact.add(sch);
                String tab = rs.getString("TABLE_NAME");
                if (isSystemObject(catalog + ":" + sch + "." + tab)) {
                    continue;
                }
                out.get(sch).add(tab);
            }
        }
        Set<String> unplaceable = new HashSet<>();
        for (String sch : foldedOnly) {
            String target = byFolded.get(foldKey(sch));
            if (!seenExact.contains(target)) {
                unplaceable.add(target);
            }
        }
        // Empty results for ambiguous or only-folded schemas are left out rather than reported empty.
        for (String sch : schemas) {
            if (sch != null && out.get(sch) != null && out.get(sch).isEmpty()
                && (unplaceable.contains(sch) || foldedTwice.contains(foldKey(sch)))) {
                out.remove(sch);
            }
        }
        for (List<String> tabs : out.values()) {
            java.util.Collections.sort(tabs);
        }
        return out;
    }

    private static String foldedSchema(
            Map<String, String> byFolded, Set<String> foldedTwice, String sch
    ) {
        if (sch == null) {
            return null;
        }
        String folded = foldKey(sch);
        return foldedTwice.contains(folded) ? null : byFolded.get(folded);
    }

    // Override would be to customize table type queries
    protected String[] getTableTypes() {
        String[] types = {"TABLE"};
        return types;
    }

    // Override if catalog of table filter is NOT the actual database
    protected boolean hasDbInTableName() {
        return true;
    }

    public List<String> getColListForTable(Object conn, String db, String sch, String tab)
        throws SQLException {
        DbExtractor.DB_TYPE dbType = getDbType();
        switch (dbType) {
            case DATABASE_ONLY:
                db = sch;
                sch = null;
                break;
            case SCHEMA_ONLY:
                db = null;
                break;
            default:
        }
        List<String> cols = new ArrayList<String>();
        // Escape metadata pattern characters in the schema and table names
        if(sch != null) {
            StringBuffer sb = new StringBuffer(sch);
            for (int i =0; i< sb.length();i++) {
                if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%'
                    || sb.charAt(i) == '/') {
                    sb.insert(i, '\\');
                    i++;
                }
            }
            sch = sb.toString();
        }
        StringBuffer sb = new StringBuffer(tab);
        for (int i =0; i< sb.length();i++) {
            if (sb.charAt(i) == '\\' ||  sb.charAt(i) == '[' || sb.charAt(i) == '%' || sb.charAt(i) == '/') {
                sb.insert(i, '\\');
                i++;
            }
        }
        tab = sb.toString();
        DatabaseMetaData dbmd = ((Connection) conn).getMetaData();
        ResultSet rs = dbmd.getColumns(hasDbInTableName() ? db : null, sch, tab, null);
        while (rs.next()) {
            cols.add(rs.getString("COLUMN_NAME"));
        }
        rs.close();
        return cols;
    }

    // Orders primary key columns by KEY_SEQ, keeping read order for equal positions.
    protected List<String> readPkeyColumns(ResultSet rs) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        int seen = 0;
        while (rs.next()) {
            int seq = rs.getInt("KEY_SEQ");
            rows.add(new String[] { String.format("%06d-%06d", seq, seen++),
                rs.getString("COLUMN_NAME") });
        }
        rows.sort((a, b) -> a[0].compareTo(b[0]));
        List<String> cols = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            cols.add(row[1]);
        }
        return cols;
    }

    @Override
    public List<String> getPkeyForTable(Object c, String db, String sch, String tab)
        throws SQLException {
        Connection conn = (Connection) c;
        DbExtractor.DB_TYPE dbType = getDbType();
        switch (dbType) {
            case DATABASE_ONLY:
                db = sch;
                sch = null;
                break;
            case SCHEMA_ONLY:
                db = null;
                break;
            default:
        }

        DatabaseMetaData dbmd = conn.getMetaData();
        ResultSet rs = dbmd.getPrimaryKeys(db, sch, tab);
        List<String> cols = readPkeyColumns(rs);
        rs.close();
        if (cols.size() == 0) {
            Central.log(
                LogMessage.LOG_TYPE.WARNING,
                ErrorCode.JDB295,
                "Table " + db + "." + sch + "." + tab + ": no primary key found.");
        }
        return cols;
    }

    // The most tables per chunked metadata statement.
    public static final int TAB_STATS_CHUNK = 900;

    public interface PkeyChunkQuery {

        PreparedStatement prepare(Connection conn, List<MDTable> chunk) throws SQLException;

    }

    public Map<String, List<String>> fetchPkeysChunked(
        Object conn, List<String> tabs, PkeyChunkQuery query
    ) throws SQLException {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (tabs == null || tabs.isEmpty()) {
            return out;
        }
        List<MDTable> decoded = new ArrayList<>(tabs.size());
        // Requested names by exact source name, and by case/accent-folded name when unambiguous.
        Map<String, List<String>> bySrc = new HashMap<>();
        Map<String, String> byFolded = new HashMap<>();
        Set<String> foldedTwice = new HashSet<>();
        for (String tab : tabs) {
            MDTable mt = new MDTable(tab);
            decoded.add(mt);
            out.put(tab, new ArrayList<>());
            String src = pkeySrcKey(mt.schema, mt.table);
            bySrc.computeIfAbsent(src, k -> new ArrayList<>()).add(tab);
            String folded = foldKey(src);
            String prev = byFolded.put(folded, src);
            if (prev != null && !prev.equals(src)) {
                foldedTwice.add(folded);
            }
        }
        for (int from = 0; from < decoded.size(); from += TAB_STATS_CHUNK) {
            int to = Math.min(from + TAB_STATS_CHUNK, decoded.size());
            List<MDTable> chunk = decoded.subList(from, to);
            boolean unplaced = false;
            Map<String, List<String>> rowsBySrc = new LinkedHashMap<>();
            try (PreparedStatement ps = query.prepare((Connection) conn, chunk);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String src = pkeySrcKey(rs.getString(1), rs.getString(2));
                    rowsBySrc.computeIfAbsent(src, k -> new ArrayList<>()).add(rs.getString(3));
                }
            }
            for (Map.Entry<String, List<String>> row : rowsBySrc.entrySet()) {
                String src = row.getKey();
                List<String> keys = bySrc.get(src);
                if (keys == null) {
                    keys = foldedMatch(bySrc, byFolded, foldedTwice, src);
                    // Skip a folded match when the requested spelling was also returned.
                    if (keys != null && isDistinctTable(rowsBySrc, byFolded, src)) {
                        continue;
                    }
                }
                if (keys == null) {
                    unplaced = true;
                    continue;
                }
                for (String col : row.getValue()) {
                    for (String key : keys) {
                        List<String> got = out.get(key);
                        if (got != null && !got.contains(col)) {
                            got.add(col);
                        }
                    }
                }
            }
            if (unplaced) {
                // Some rows could not be placed; drop this chunk's unanswered tables.
                dropUnanswered(out, tabs.subList(from, to));
            }
        }
        dropFoldedAmbiguous(out, tabs, decoded, foldedTwice);
        return out;
    }

    private static void dropUnanswered(Map<String, List<String>> out, List<String> chunk) {
        for (String key : chunk) {
            List<String> got = out.get(key);
            if (got != null && got.isEmpty()) {
                out.remove(key);
            }
        }
    }

    private static void dropFoldedAmbiguous(
            Map<String, List<String>> out,
            List<String> tabs,
            List<MDTable> decoded,
            Set<String> foldedTwice
    ) {
        if (foldedTwice.isEmpty()) {
            return;
        }
        for (int i = 0; i < decoded.size(); i++) {
            MDTable mt = decoded.get(i);
            List<String> got = out.get(tabs.get(i));
            if (got != null && got.isEmpty()
                    && foldedTwice.contains(foldKey(pkeySrcKey(mt.schema, mt.table)))) {
                out.remove(tabs.get(i));
            }
        }
    }

    private static String pkeySrcKey(String schema, String table) {
        return schema + "\0" + table;
    }

    private static String foldKey(String src) {
        String lower = src.toLowerCase(Locale.ROOT);
        return Normalizer.normalize(lower, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
    }

    private static boolean isDistinctTable(
            Map<String, List<String>> rowsBySrc, Map<String, String> byFolded, String src
    ) {
        String requested = byFolded.get(foldKey(src));
        return requested != null && rowsBySrc.containsKey(requested);
    }

    private static List<String> foldedMatch(
            Map<String, List<String>> bySrc,
            Map<String, String> byFolded,
            Set<String> foldedTwice,
            String src
    ) {
        String folded = foldKey(src);
        if (foldedTwice.contains(folded)) {
            return null;
        }
        String exact = byFolded.get(folded);
        return (exact == null) ? null : bySrc.get(exact);
    }

    // One UNION branch covering the tables of one (database, schema) scope.
    public interface ScopedUnionBranch {

        String sql(MDTable mt, int count);

        int bind(PreparedStatement ps, int from, List<MDTable> chunk) throws SQLException;

    }

    // Builds one statement with a UNION ALL branch per (database, schema) scope of the chunk,
    // followed by orderBy, and binds each branch's parameters.
    public static PreparedStatement prepareScopedUnion(Connection conn, List<MDTable> chunk,
        String orderBy, ScopedUnionBranch branch) throws SQLException {
        Map<String, List<MDTable>> byScope = new LinkedHashMap<>();
        for (MDTable mt : chunk) {
            byScope.computeIfAbsent(pkeyScopeKey(mt), k -> new ArrayList<>()).add(mt);
        }
        StringBuilder sql = new StringBuilder();
        for (List<MDTable> group : byScope.values()) {
            if (sql.length() > 0) {
                sql.append("\nUNION ALL\n");
            }
            sql.append(branch.sql(group.get(0), group.size()));
        }
        sql.append("\n").append(orderBy);
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        try {
            int at = 1;
            for (List<MDTable> group : byScope.values()) {
                at = branch.bind(ps, at, group);
            }
            return ps;
        } catch (SQLException ex) {
            ps.close();
            throw ex;
        }
    }

    private static String pkeyScopeKey(MDTable mt) {
        return (mt.db == null ? "" : mt.db) + "\0" + (mt.schema == null ? "" : mt.schema);
    }

    public static String pkeyTupleList(int count) {
        StringBuilder sb = new StringBuilder(count * 6);
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "(?,?)" : ",(?,?)");
        }
        return sb.toString();
    }

    public static void bindPkeyTuples(PreparedStatement ps, List<MDTable> chunk)
        throws SQLException {
        bindPkeyTuples(ps, chunk, 1);
    }

    public static int bindPkeyTuples(PreparedStatement ps, List<MDTable> chunk, int from)
        throws SQLException {
        int i = from;
        for (MDTable mt : chunk) {
            ps.setString(i++, mt.schema);
            ps.setString(i++, mt.table);
        }
        return i;
    }

    // The name-list form: one placeholder per table name.
    public static String pkeyNameList(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    public static int bindPkeyNames(PreparedStatement ps, List<MDTable> chunk, int from)
        throws SQLException {
        int i = from;
        for (MDTable mt : chunk) {
            ps.setString(i++, mt.table);
        }
        return i;
    }

    @Override
    public MDTable getMDTable(Object c, String tab) throws Exception {
        Connection conn = (Connection) c;
        MDTable mt = new MDTable(tab);
        DbExtractor.DB_TYPE dbType = getDbType();
        String db = null;
        String sch = null;
        switch (dbType) {
            case DATABASE_ONLY:
                db = mt.schema;
                sch = null;
                break;
            case SCHEMA_ONLY:
                db = null;
                sch = mt.schema;
                break;
            default:
                db = mt.db;
                sch = mt.schema;
        }
        DatabaseMetaData dmd = conn.getMetaData();
        ResultSet rs = dmd.getColumns(db, sch, mt.table, null);
        while (rs.next()) {
            readMDColumn(rs, mt);
        }
        rs.close();
        if (mt.colList.size() == 0) {
            throw new IngestException("No columns found for table " + tab);
        }
        return mt;
    }

    // Whether getMDTablesFast() may read all columns of a scope in one metadata call instead of
    // one call per table. Off by default.
    protected boolean canReadSchemaColumns() {
        return false;
    }

    // Maps one column metadata row into mt.
    protected void readMDColumn(ResultSet rs, MDTable mt) throws SQLException {
        MDColumn mc = new MDColumn();
        mc.colName = rs.getString("COLUMN_NAME");
        mc.colType = rs.getString("TYPE_NAME");
        mc.sqlColType = rs.getInt("DATA_TYPE");
        if (mc.colType.equals("CLOB") || mc.colType.equals("BLOB")) {
            mt.hasLob = true;
        }
        mc.colSize = rs.getInt("COLUMN_SIZE");
        mc.colScale = rs.getInt("DECIMAL_DIGITS");
        mt.colList.add(mc);
    }

    // The {catalog, schema} pair used to filter column metadata for a table.
    protected String[] mdColumnScope(MDTable mt) {
        switch (getDbType()) {
            case DATABASE_ONLY:
                return new String[] { mt.schema, null };
            case SCHEMA_ONLY:
                return new String[] { null, mt.schema };
            default:
                return new String[] { mt.db, mt.schema };
        }
    }

    // Hook for drivers whose bulk prefetch needs metadata beyond the column read.
    protected void postProcessMDTables(Connection conn, String catalog, String schema,
            Collection<MDTable> tables) throws SQLException {
    }

    // Bulk form of getMDTable(): tables are grouped by scope, and scopes with at least
    // MD_WILDCARD_MIN_TABLES tables are read with one metadata call; smaller scopes use the
    // per-table lookup.
    @Override
    public Map<String, MDTable> getMDTablesFast(Object conn, List<String> tabs) throws Exception {
        if (!canReadSchemaColumns()) {
            return super.getMDTablesFast(conn, tabs);
        }
        Map<String, MDTable> out = new LinkedHashMap<>();
        if (tabs == null || tabs.isEmpty()) {
            return out;
        }
        Map<String, List<String>> byScope = new LinkedHashMap<>();
        Map<String, String[]> scopes = new HashMap<>();
        for (String tab : tabs) {
            String[] scope;
            try {
                scope = mdColumnScope(new MDTable(tab));
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.DEBUG, "Debug(JDE210): cannot scope " + tab + " - " + ex);
                continue;
            }
            String scopeKey = scope[0] + "\u0000" + scope[1];
            scopes.put(scopeKey, scope);
            byScope.computeIfAbsent(scopeKey, k -> new ArrayList<>()).add(tab);
        }
        int[] failureRun = new int[1];
        for (Map.Entry<String, List<String>> e : byScope.entrySet()) {
            String[] scope = scopes.get(e.getKey());
            List<String> group = e.getValue();
            if (group.size() < MD_WILDCARD_MIN_TABLES) {
                out.putAll(super.getMDTablesFast(conn, group, failureRun));
            } else {
                try {
                    readSchemaColumns((Connection) conn, scope[0], scope[1], group, out);
                    failureRun[0] = 0;
                } catch (Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.WARNING,
                            "Warning(JDE211): schema-wide column lookup failed for "
                                    + scope[1]
                                    + ", falling back to one lookup per table - " + ex);
                    out.putAll(super.getMDTablesFast(conn, group, failureRun));
                }
            }
            if (failureRun[0] >= 10) {
                // Stop after 10 consecutive failures.
                Central.log(LogMessage.LOG_TYPE.WARNING,
                        "Warning(JDE212): giving up on the bulk column prefetch after "
                                + failureRun[0] + " consecutive failures across this window's schemas;"
                                + " the remaining table(s) are left to the per-table lookup");
                break;
            }
        }
        return out;
    }

    // Accepts a metadata row when either schema is unknown or both are equal.
    static boolean acceptsMetadataSchema(String requested, String returned) {
        if (requested == null || returned == null) {
            return true;
        }
        if (requested.equals(returned)) {
            return true;
        }
        return false;
    }

    // Reads one scope's columns in a single metadata call, correlated to tables by name.
    private void readSchemaColumns(Connection conn, String catalog, String schema,
        List<String> group, Map<String, MDTable> out) throws SQLException {
        Map<String, List<String>> wanted = new HashMap<>();
        Map<String, MDTable> built = new LinkedHashMap<>();
        for (String tab : group) {
            MDTable mt = new MDTable(tab);
            wanted.computeIfAbsent(mt.table, k -> new ArrayList<>()).add(tab);
            built.put(tab, mt);
        }
        DatabaseMetaData dmd = conn.getMetaData();
        try (ResultSet rs = dmd.getColumns(catalog, schema, "%", null)) {
            while (rs.next()) {
                if (!acceptsMetadataSchema(schema, rs.getString("TABLE_SCHEM"))) {
                    continue;
                }
                List<String> keys = wanted.get(rs.getString("TABLE_NAME"));
                if (keys == null) {
                    continue;
                }
                for (String key : keys) {
                    readMDColumn(rs, built.get(key));
                }
            }
        }
        postProcessMDTables(conn, catalog, schema, built.values());
        for (Map.Entry<String, MDTable> e : built.entrySet()) {
            // Tables without columns in the result are left out.
            if (!e.getValue().colList.isEmpty()) {
                out.put(e.getKey(), e.getValue());
            }
        }
    }

    public String[] getColMetaParams(String tab) {
        String[] fld = TabUtils.splitEncodedTable(tab);
        String[] params = new String[3];
        params[0] = fld[0];
        params[1] = fld[1];
        params[2] = fld[2];
        return params;
    }

    // Returns {rowCount, sizeBytes}; an unavailable value is -1.
    public long[] getTabCount(Object c, String tab) throws Exception {
        long[] count =
            new long[2];
        count[1] = -1;
        count[0] = -1;
        Connection conn = (Connection) c;
        MDTable mt = new MDTable(tab);
        String fromDb = ((mt.db == null || mt.db.equals("default"))
            ? ""
            : SqlIdentifiers.quoteAllowingSpecial(mt.db, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE)
                + ".")
            + SqlIdentifiers.qualifiedAllowingSpecial(
                mt.schema, mt.table, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
        String sql = "SELECT COUNT(*) FROM " + fromDb;
        try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                count[0] = rs.getLong(1);
            }
        }
        return count;
    }

    public interface MDColumnReader {
        void read(ResultSet rs, MDTable mt) throws SQLException;
    }

    public static class TabStats {
        public long rowCount = -1L;
        public long sizeBytes = -1L;
        public boolean rowCountIsEstimate;
        public boolean sizeIsEstimate;
        public String error;
    }

    // Collects row count and size per table; a failed table carries its error message.
    public Map<String, TabStats> getTabStatsFast(Object conn, List<String> tabs) throws Exception {
        Map<String, TabStats> out = new LinkedHashMap<>();
        if (tabs == null || tabs.isEmpty()) {
            return out;
        }
        for (String tab : tabs) {
            TabStats ts = new TabStats();
            try {
                long[] c = getTabCount(conn, tab);
                ts.rowCount = c[0];
                ts.sizeBytes = c[1];
            } catch (Exception ex) {
                ts.error = ex.getMessage();
            }
            out.put(tab, ts);
        }
        return out;
    }

    public long getRecCount(Connection conn, String schema, String table) {
        long count = 0;
        String sql = "SELECT COUNT(*) FROM "+schema+"."+table;
        try (PreparedStatement stmt =
                conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery();
        ) {
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OBE123, "Count error " + ex);
        }
        return count;
    }

    @Override
    public boolean usesPrefetchedColumns() {
        return true;
    }

    @Override
    public List<HashMap<String, String>> checkTable(
        Object c, String db, String sch, String tab
    ) {
        return checkTable(c, db, sch, tab, null);
    }

    @Override
    public List<HashMap<String, String>> checkTable(
        Object c, String db, String sch, String tab, MDTable prefetched
    ) {
        List<HashMap<String, String>> errorList = new ArrayList<HashMap<String, String>>();
        try {
            MDTable mdt =
                prefetched != null
                    ? prefetched
                    : getMDTableEncoded(c, db + ":" + sch + "." + tab);

            HashSet<String> supportedTypes = new HashSet<>(Arrays.asList(getSupportedTypes()));

            for (MDColumn mdc : mdt.colList) {
                if (isSupportedType(mdc, supportedTypes) == false) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("columnName", mdc.colName);
                    map.put("type", "Error");
                    map.put("code", "unsupported_type");
                    map.put("sourceType", mdc.colType);
                    map.put("message",
                        "Type " + mdc.colType + " for column " + mdc.colName + " is not supported");
                    errorList.add(map);
                }
            }
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JDE804, ex);
            // Report decoded names.
            String dbName = ConfigTabList.decode(db);
            String schName = ConfigTabList.decode(sch);
            String tabName = ConfigTabList.decode(tab);

            if (ConfigTabList.isTableMissingError(ex)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("columnName", tabName);
                map.put("type", "Error");
                map.put("code", "table_missing");
                map.put("message",
                    "Source table " + dbName + ":" + schName + "." + tabName
                        + " was not found (may have been dropped or is no longer"
                        + " accessible at the source).");
                errorList.add(map);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("columnName", tabName);
                map.put("type", "Warning");
                map.put("code", "check_failed");
                String cause = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                map.put("message",
                    "Could not validate source table " + dbName + ":" + schName + "."
                        + tabName + ": " + cause);
                errorList.add(map);
            }
        }
        return errorList;
    }

    protected void setupSession(Connection conn, MDTable table) throws SQLException {
        // No-op
    }

    static String normalIdent = "[A-Za-z][A-Za-z_0-9]*";

    public String wrap(String s) {
        return SqlIdentifiers.quoteAllowingSpecial(
            ConfigTabList.decode(s), SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
    }

    protected HashSet<String> reservedInx = null;

    public String renameReserved(String s) {
        if (reservedInx == null) {
            reservedInx = new HashSet<String>();
            String[] list = getReservedWords();
            for (int i = 0; i < list.length; i++) {
                reservedInx.add(list[i].toUpperCase());
            }
        }
        if (reservedInx.contains(s.toUpperCase())) {
            return "\"" + s + "\"";
        }
        return s;
    }

    protected String[] getReservedWords() {
        return new String[] {};
    }

    protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
        if (JdbcExtractor.FEATURE_FLAG_CHECK_TYPES == false) {
            return true;
        }
        MDColumn filteredColumn = dropOptions(mdc);
        return supportedTypes
            .contains(filteredColumn.colType.toUpperCase());
    };

    protected abstract String[] getSupportedTypes();

    protected int getRowCountForMessage() {
        return -1;
    }

}
