/*
 * Runs a whole LogMiner batch against a second database set by the r-prefixed fields, while the
 * main connection serves XML fetches. For a "from>to" key, processKeyOnce sets session formats and
 * starts LogMiner over the span. It then selects V$LOGMNR_CONTENTS filtered to the configured
 * tables, joins continuation rows, and passes each change, commit or rollback to the row processor
 * inside a SpoolBatch. Tables flagged with dictionary mismatches get an error record and log
 * entries. The key is saved through setSeq and the batch is published before LogMiner ends and
 * both connections are closed.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class OraclelmredoPDExtractor extends OraclelmredoExtractor {
    final static String DATE_FMT_INP = "yyyy-MM-dd HH:mm:ss";
    final static String DATE_FMT_ORA = "dd/MMM/yyyy HH:mm:ss";
    public static final String CONFIG_LMDB_DB = "rdb";
    public static final String CONFIG_LMDB_UID = "ruid";
    public static final String CONFIG_LMDB_PWD = "rpwd";

    /**
     * Adds the LogMiner database name, user and password with confirmation to the main connection
     * rows; this field hides the parent's, which is why getFields is overridden here.
     */
    String[][] fields = new String[][] {
            {"host", "text40", "Host name", "N"},
            {"port", "text5", "Port", "N"},
            {"db", "text10", "Database Name", "Y"},
            {"uid", "text20", "User Id", "Y"},
            {"pwd", "pass20", "Password", "Y"},
            {"pwd2", "pass20", "Confirm Password", "Y"},
            {"options*", "text50", "JDBC Options(optional)", "Y"},
            {CONFIG_LMDB_DB, "text10", "Database Name", "Y"},
            {CONFIG_LMDB_UID, "text20", "User Id", "Y"},
            {CONFIG_LMDB_PWD, "pass20", "Password", "Y"},
            {CONFIG_LMDB_PWD + "2", "pass20", "Confirm Password", "Y"}};

    @Override
    public String[][] getFields() {
        return fields;
    }

    /**
     * Calls createLMDbConn with no retry limit, 30 seconds apart, and logs the number of tries
     * once it succeeds. A missing JDBC driver, recognised by the message prefix set in
     * createLMDbConn, returns null at once instead of retrying.
     */
    public Object createLMConnRetry() {
        int i = 1;

        for (;;) {
            try {
                Object o = createLMDbConn();
                if(i > 1) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "Info(ORE078): Connection resumed after " + i + " retries");
                }
                return(o);
            }
            catch (Exception ex) {
                if(ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for ")) {
                    return(null);
                }
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORE078, "Connection error " + ex);
                Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in 30 seconds...");
                // From the fourth failed try on, each retry also sends an ORE500 topic message.
                if(i > CONN_RETRY_COUNT) {
                    Central.sendTopicMessage("ORE500", "Flow: Error - keep retrying", "Exception: " + ex.getCause() + "\nStage(ORE500): None\nError connecting to LogMiner Database");
                }

                try {
                    Thread.sleep(CONN_RETRY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return(null);
                }

                i++;
            }
        }
    }

    public Connection createLMDbConn() throws Exception {
        // Setup for LogMiner connection
        try {
            JdbcDriverLoader.load(getDriver());
        } catch (ClassNotFoundException ex) {
            // createLMConnRetry checks for this message prefix to stop retrying.
            throw new Exception("Driver not found for " + ex.getMessage());
        }

        // Credentials come from the ruid and rpwd parameters, not from the main uid and pwd.
        Connection  c = DriverManager.getConnection(getLMDbUrl(), params.get(CONFIG_LMDB_UID), params.get(CONFIG_LMDB_PWD));
        return c;
    }

    public String getLMDbUrl() {
        String port = params.get("port");
        // Host and port are shared with the main connection, and an empty port becomes 1521. A
        // name starting with : is appended directly, e.g. ":X" gives host:1521:X; any other name
        // follows a /, e.g. host:1521/X. A null name leaves nothing after the /.
        if (port == null || port.length() == 0) port = "1521";
        String dbName = params.get(CONFIG_LMDB_DB);
        if (dbName == null) dbName = ""; else if(dbName.startsWith(":"))
            return "jdbc:oracle:thin:" + params.get(CONFIG_LMDB_UID) + "/" + params.get(CONFIG_LMDB_PWD) + "@" + params.get("host")
                    + ":" + port + dbName;
        return "jdbc:oracle:thin:" + params.get(CONFIG_LMDB_UID) + "/" + params.get(CONFIG_LMDB_PWD) + "@" + params.get("host")
                + ":" + port + "/" + dbName;
    }

    @Override
    public boolean isScheduled() {
        return true;
    }

    @Override
    public boolean isDeltaByTable() {
        return false;
    }

    /**
     * getNextKey
     * Returns from, to dates for LogMiner
     * @param prevKey Prev key fr>to
     */
    @Override
    public String getNextKey(String prevKey) {
        String[] range = prevKey.split(">");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT_INP);
        Connection conn = (Connection) createConnRetry();
        Date dateDb = null;
        Date fromDate = null;
        String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_REDO_WINDOW, "0");
        long redoWinMins = 0L;

        try {
            redoWinMins = Integer.parseInt(s) * 60000L;
        } catch (NumberFormatException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD083,
                    "Value " + s + " for " + ConfigManager.CONFIG_SETTINGS_SRC_REDO_WINDOW + " is not a valid " +
                            "number");
        }

        // The window logic matches the parent's: without the database time there is no window, so
        // a failed query is raised.
        try {
            // The new window ends at the database's current time.
            try (conn; Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT SYSDATE FROM DUAL")) {
                rs.next();
                dateDb = new Date(rs.getTimestamp(1).getTime());
            }
        }
        catch(SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORE054, ex);
            throw new IngestException(ErrorCode.ORE054.format("Error getting date"), ex);
        }

        // Check for large gap between re-run
        if(range.length <= 1) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD066, "Previous key is " + prevKey);
        }
        else if(redoWinMins > 0 && !range[1].startsWith("1900") ) {
            // initial bookmark is probably 1900 date
            try {
                fromDate = sdf.parse(range[1]);
                if (dateDb.getTime() - fromDate.getTime() > redoWinMins) {
                    dateDb = new Date(fromDate.getTime() + redoWinMins);
                }
            }
            catch(ParseException ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD084,
                        "Previous date " + range[1] + " should have format yyyy-MM-dd HH:mm:ss");
            }
        }

        return (range.length > 1 ? range[1] : "") + ">" + sdf.format(dateDb);
    }

    @Override
    public String getToKey() {
        return getNextKey("1900-01-01 00:00:00>1900-01-01 00:00:00");
    }

    /**
     * Process single batch when seq is valid
     */
    @Override
    public BatchStatistics processKeyOnce(String seq) throws Exception {
        BatchStatistics result = new BatchStatistics();
        Set<MDTable> mismatch = new HashSet<>();

        Connection connLM = null;
        Connection connPD = null;

        String[] range = seq.split(">");
        String[] dateRange = new String[2];

        SimpleDateFormat inp = new SimpleDateFormat(DATE_FMT_INP);
        SimpleDateFormat out = new SimpleDateFormat(DATE_FMT_ORA);

        // A malformed date throws ParseException straight out of this method, since here it is not
        // wrapped as it is in setupLogMiner.
        dateRange[0] = out.format(inp.parse(range[0]));
        dateRange[1] = out.format(inp.parse(range[1]));

        Central.log(LogMessage.LOG_TYPE.INFO,"Extracting to " + range[1]);
        Central.setSOStatus("R", "Extracting to " + range[1]);

        Central.setSOStatus("R", "Extracting to " + range[1]);
        // Table filtering in the query stays on unless the setting differs from y/Y, and it is
        // turned off below for more than 1000 tables.
        boolean useTabs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_USE_TABS, "Y").toLowerCase().equals("y");
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        // The table list is loaded on the first call and kept in list for later batches.
        if(list == null) list = ct.getTableList();
        HashMap<String, MDTable> tabIndex = new HashMap<>();
        // The leading 'x' keeps the IN list valid when no tables are set, and with NVL it lets
        // rows without a table name through. Tables are then appended, e.g. tables A and B give IN
        // ('x','A','B').
        String tabClause = "AND NVL(table_name, 'x') IN ('x'";

        for(MDTable tab: list) {
            indexCdcTable(tabIndex, tab);

            tabClause += ",'" + tab.table + "'";
        }
        tabClause += ")";

        // Oracle allows at most 1000 literals in an IN list, so for longer lists every row is read
        // and unlisted tables are dropped later by the tabIndex lookup.
        if(list.size() > 1000)
            useTabs = false;

        String sql = null;
        int rows = 0;
        // This local records the last step reached for handleLogParseError; it is separate from
        // the stage field.
        String stage = "Start";
        String ts = null;

        try (SpoolBatch batch = new SpoolBatch()) {
            // Mining runs on the LogMiner database, while the main connection is lent to XML
            // fetches through xmlFetchConn until the finally block clears it.
            connLM = withRedoTimeout((Connection) createLMConnRetry());
            connPD = withRedoTimeout((Connection) createConnRetry());
            xmlFetchConn = connPD;
            // The source date starts as the LogMiner database time and is replaced by the last row
            // time after the batch.
            Date dbDate = getUtcDateFromDB(connLM);
            srcDate = dbDate;
            result.setExtractStart(fileId, getJobRecord().getFullRunId(), null, seq, seq);

            // Session date and timestamp formats and the UTC zone are set before START_LOGMNR, so
            // values in this session follow these patterns.
            sql = "ALTER SESSION SET nls_date_format = 'DD/MON/SYYYY HH24:MI:SS'";
            try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
                stmt.execute();
            }

            stage = "Alt1";
            sql = "ALTER SESSION SET nls_timestamp_format = 'DD/MON/SYYYY HH:MI:SSXFF AM'";
            try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
                stmt.execute();
            }

            sql = "ALTER SESSION SET nls_timestamp_tz_format = 'DD/MON/SYYYY HH:MI:SSXFF AM TZH:TZM'";
            try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
                stmt.execute();
            }

            sql = "ALTER SESSION SET TIME_ZONE = 'UTC'";
            try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
                stmt.execute();
            }

            stage = "Alt2";

            // This is the same START_LOGMNR call as in setupLogMiner, run directly on the LogMiner
            // connection.
            sql = "{CALL DBMS_LOGMNR.START_LOGMNR(STARTTIME => '" + dateRange[0] + "'," +
                    "ENDTIME => '" + dateRange[1] + "'," +
                    "OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.CONTINUOUS_MINE + "+
                    "DBMS_LOGMNR.NO_SQL_DELIMITER + DBMS_LOGMNR.NO_ROWID_IN_STMT)}";

            CallableStatement cs = connLM.prepareCall(sql);
            cs.execute();
            cs.close();

            stage = "LMStart";
            int fetchSize = -1;
            // Fetch size defaults to 1000. An empty setting, or a non-numeric one logged as
            // OCT204, leaves -1, and the driver default then stays.
            String s  = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "1000");
            if(s.length() > 0) {
                try {fetchSize = Integer.parseInt(s);} catch(Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
                }
            }

            RowProcessorIntf rp = openBatch(batch, new RowProcessor(writer));

            // Each row gives the transaction id as USN.SLT.SQN, owner.table, the redo text, the
            // UTC time, the operation, the continuation flag, info and the row id. System schemas
            // and rows generated by rollbacks are excluded.
            sql = "SELECT (XIDUSN || '.' || XIDSLT || '.' || XIDSQN)," +
                    "\n\tseg_owner||'.'||table_name, sql_redo," +
                    "\tTO_CHAR(CAST(timestamp AS TIMESTAMP WITH TIME ZONE) at time zone 'UTC', " +
                    "'YYYY-MM-DD HH24:MI:SS'), \n" +
                    "\toperation, csf, info, row_id\n" +
                    "FROM V$LOGMNR_CONTENTS\n" +
                    "WHERE NVL(SEG_OWNER,'x') NOT IN (\n" +
                    "\t'DBSNMP','SYS','SYSTEM','SYSMAN','MDSYS')\n" +
                    "  AND OPERATION IN (\n" +
                    "\t'COMMIT','DELETE','INSERT','ROLLBACK','UPDATE'," +
                    "\t'LOB_WRITE','LOB_TRIM'," +
                    "\t'UNSUPPORTED'," +
                    "\t'XML DOC BEGIN','XML DOC WRITE','XML DOC END')\n" +
                    "\tAND ROLLBACK = 0" + (useTabs ? ("\n\t" + tabClause) : "");

             PreparedStatement ps = connLM.prepareStatement(sql);
             if(fetchSize > 0)  ps.setFetchSize(fetchSize);

             stage = "Prep";
             ResultSet rs = ps.executeQuery();

             stage = "Exec";
             // XML continuation rows are fetched while joining DOC BEGIN payloads.
             boolean havePrev = false;
             String prevXid = null;
             String prevTab = null;
             String prevSqlRedo = null;
             String prevTs = null;
             String prevOp = null;
             int prevCsf = 0;
             String prevInfo = null;
             String prevRowId = null;
             while(havePrev || rs.next()) {
                if(rows % 10 == 0) {}
                stage = "Fetch " + rows;
                String sqlRedo;
                String xid;
                String tab;
                String op;
                int csf;
                String info;
                String rowId;
                if(havePrev) {
                    xid = prevXid; tab = prevTab; sqlRedo = prevSqlRedo; ts = prevTs; op = prevOp;
                    csf = prevCsf; info = prevInfo; rowId = prevRowId;
                    havePrev = false;
                }
                else {
                    xid = rs.getString(1);
                    tab = rs.getString(2);
                    sqlRedo = rs.getString(3);
                    ts = rs.getString(4);
                    op = rs.getString(5);
                    csf = rs.getInt(6);
                    info = rs.getString(7);
                    rowId = logMinerRowId(rs);    // 'info' may be "Dictionary Mismatch" here
                }
                XmlDocEntry xmlDoc = null;
                boolean skipOrphanXmlDoc = false;
                // A DOC BEGIN row first joins its continuation rows, and readXmlDocPayload then
                // reads further rows for the document. A row it reads that belongs elsewhere comes
                // back in peek and is replayed on the next pass.
                if(XmlDocEntry.isXmlDocBegin(op)) {
                    while(csf != 0 && rs.next()) {
                        sqlRedo += rs.getString(3);
                        csf = rs.getInt(6);
                    }
                    PeekLogMinerRow peek = new PeekLogMinerRow();
                    xmlDoc = readXmlDocPayload(rs, xid, sqlRedo, peek);
                    if(peek.filled) {
                        havePrev = true;
                        prevXid = peek.xid; prevTab = peek.tab; prevSqlRedo = peek.sqlRedo; prevTs = peek.ts;
                        prevOp = peek.op; prevCsf = peek.csf; prevInfo = peek.info; prevRowId = peek.rowId;
                    }
                }
                else if(XmlDocEntry.isXmlDocOp(op)) {
                    // Other XML DOC rows seen here had no BEGIN before them in this pass and are
                    // not applied.
                    skipOrphanXmlDoc = true;
                }
                else {
                    // A nonzero csf means the redo text goes on in the next row, so rows are
                    // appended until csf is 0; e.g. rows with csf 1, 1, 0 form one statement.
                    while(csf != 0 && rs.next()) {
                        sqlRedo += rs.getString(3);
                        csf = rs.getInt(6);
                    }
                }
                // Only tables in tabIndex are applied. For other tables and for skipped XML rows,
                // only COMMIT and ROLLBACK are passed on.
                MDTable mdt = tabIndex.get(tab);
                if(mdt != null && !skipOrphanXmlDoc) {
                    // A dictionary-mismatch row is not applied; the set keeps each table once per
                    // batch for reporting after the loop.
                    if (info != null && info.equals("Dictionary Mismatch")) {
                        mismatch.add(mdt);
                    } else if ("UNSUPPORTED".equals(op)) {
                        processUnsupportedRow(rp, xid, mdt, ts, rowId);
                    } else {
                        applyRedoChange(rp, xid, mdt, ts, sqlRedo, xmlDoc);
                    }
                }
                else if (op.equals("COMMIT"))
                    onLogMinerCommit(rp, xid, ts);
                else if (op.equals("ROLLBACK"))
                    onLogMinerRollback(rp, xid, ts);

                rows++;
                stage = "Fetch " + rows;
            }

            rs.close();
            ps.close();

            // Each mismatched table gets one error record stamped with the last row time, before
            // the batch is published.
            for(MDTable mdt: mismatch) {
                rp.writeRecord(mdt.getFullTable(), "0.1", ts, "N", "E|Dictionary mismatch");
            }
            // The key is stored through setSeq before the batch is published and LogMiner is
            // ended.
            setSeq(seq);

            batch.publish();

            stage = "Close";
            endLogMiner(connLM, seq);

            stage = "End";
        }
        catch (SQLException ex) {
            throw handleLogParseError(this, seq, stage, ex);
        }
        finally {
            // xmlFetchConn is cleared before the main connection closes, and close errors are
            // swallowed so that both closes are always attempted.
            xmlFetchConn = null;
            try {
                if (connPD != null)
                    connPD.close();
            }
            catch (SQLException ex2) {
            }
            try {
                if (connLM != null)
                    connLM.close();
            }
            catch (SQLException ex2) {
            }
        }

        // ts holds the time of the last row read; with no rows, the source date stays at the time
        // read from the database.
        if(ts != null) {
            srcDate = getUtcDateFromStr(ts);
            result.setExtractEnd(srcDate);
        }
        // Mismatches are also logged and added as extract errors, which name each table whose data
        // dictionary needs updating.
        for(MDTable mdt: mismatch) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OLR443, "Dictionary mismatch for " + mdt.getFullTable());
            Central.addExtractError("Table " + mdt.getFullTable() + ": Change in table structure. Update data dictionary");
            LinkedHashMap<String, Object> msgMap = new LinkedHashMap<>();
            msgMap.put("tabName", mdt.getFullTable());
        }

        Central.log(LogMessage.LOG_TYPE.INFO,"Extracted " + range[1] + "()");
        Central.setSOStatus("I", "Extracted to " + range[1]);

        return(result);
    }

    /**
     * Returns true where the parent returns false.
     */
    @Override
    protected boolean isPD() {
        return (true);
    }
}
