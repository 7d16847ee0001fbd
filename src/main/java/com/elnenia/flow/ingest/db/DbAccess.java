/*
 * Keeps the local embedded Derby report database for the ingest process. It opens the connection,
 * creates the tracking tables, the parity tables and the report indexes once per process, and
 * sends run, batch, table and event records through a PipelineStateStore while holding one static
 * lock. Static maps hold per-file state: the current extract run id, the full-extract flag, failed
 * and quarantined tables, and extract start times used for latency. Parity reports are written
 * directly over JDBC in one transaction, with 31-day pruning. init, or a package constructor, must
 * set the store before any store-backed method is called.
 */
package com.elnenia.flow.ingest.db;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.parity.ParityRunRecord;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the local report database
 */
public class DbAccess
{
    /**
     * Joined with protocol in init to form the URL "jdbc:derby:db;create=true", so the database is
     * opened by this name and created if it is absent.
     */
    public final static String dbName = "db";
    /**
     * Placeholder that getSql replaces with "schema." or removes entirely when the schema is null.
     * It is not a valid SQL token, so any statement that contains it must pass through getSql
     * before it is prepared.
     */
    public final static String SCHEMA_TAG = "{s}";
    public final static String protocol = "jdbc:derby:";
    public final static String verSuffix = "";

    /**
     * Flat pairs of {table name, CREATE statement}: even indexes hold names and odd indexes hold
     * DDL, and createDb walks the array in steps of two. Every table has a stat_code column, which
     * the in-progress-to-FAILURE reset in createTab depends on.
     */
    static final String[] tabList = {
        "s_events", "CREATE TABLE " + SCHEMA_TAG + "s_events (\n"
                + "run_id varchar(32),\n"
                + "generated_ varchar(50),\n"
                + "stat_code varchar(10),\n"
                + "stat_msg varchar(255),\n"
                + "proc_desc varchar(4096)\n"
                + ")",
        "s_batches", "CREATE TABLE " + SCHEMA_TAG + "s_batches (\n"
                + "run_id varchar(32),\n"
                + "file_id int,\n"
                + "ext_type varchar(10),\n"
                + "ext_start_ts timestamp,\n"
                + "ext_end_ts timestamp,\n"
                + "load_start_ts timestamp,\n"
                + "load_end_ts timestamp,\n"
                + "src_ts timestamp,\n"
                + "total_tab_count int,\n"
                + "load_tab_count int,\n"
                + "error_tab_count int,\n"
                + "stat_code varchar(10),\n"
                + "stat_msg varchar(255)\n"
                + ")",
        "s_batch_tables", "CREATE TABLE " + SCHEMA_TAG + "s_batch_tables (\n"
                + "run_id varchar(32),\n"
                + "tab_id varchar(32),\n"
                + "tab_name varchar(255),\n"
                + "src_app_rec_count int,\n"
                + "src_ins_rec_count int,\n"
                + "src_upd_rec_count int,\n"
                + "src_del_rec_count int,\n"
                + "dst_ins_rec_count int,\n"
                + "dst_upd_rec_count int,\n"
                + "dst_del_rec_count int,\n"
                + "load_start_ts timestamp,\n"
                + "load_end_ts timestamp,\n"
                + "stat_code varchar(10),\n"
                + "stat_msg varchar(255)\n"
                + ")"
    };

    // s_parity_* holds the parity run reports, separate from the extract/load
    // tracking tables above: one summary row per run plus one row per table.
    // Old rows are pruned in writeParityRun.
    private static final String[] parityTabList = {
        "s_parity_runs", "CREATE TABLE s_parity_runs (\n"
                + "run_id varchar(32) NOT NULL PRIMARY KEY,\n"
                + "start_ts timestamp,\n"
                + "end_ts timestamp,\n"
                + "duration_ms bigint,\n"
                + "tables_checked int,\n"
                + "tables_divergent int,\n"
                + "tables_unverifiable int,\n"
                + "tables_skipped int,\n"
                + "rows_compared bigint,\n"
                + "rows_skipped bigint,\n"
                + "rows_unverified bigint,\n"
                + "total_rows bigint,\n"
                + "divergences int,\n"
                + "known_lossy int,\n"
                + "stat_code varchar(16),\n"
                + "stat_msg varchar(255)\n"
                + ")",
        "s_parity_tables", "CREATE TABLE s_parity_tables (\n"
                + "run_id varchar(32),\n"
                + "tab_name varchar(255),\n"
                + "read_plan varchar(32),\n"
                + "rows_compared bigint,\n"
                + "rows_skipped bigint,\n"
                + "rows_unverified bigint,\n"
                + "table_rows bigint,\n"
                + "divergences int,\n"
                + "missing_rows int,\n"
                + "extra_rows int,\n"
                + "value_diffs int,\n"
                + "other_diffs int,\n"
                + "diff_columns varchar(1024),\n"
                + "stat_code varchar(16),\n"
                + "stat_msg varchar(255)\n"
                + ")"
    };
    /**
     * How long parity rows are kept before being pruned when a new run is stored
     * (31 days).
     */
    static final long PARITY_RETENTION_MS = 31L * 24 * 60 * 60 * 1000;

    /**
     * The 16 placeholders map one-to-one to the 16 listed columns, and writeParityRun binds them
     * in this exact order. A column added here needs a matching setter there at the same position.
     */
    static final String selParityRunIns = "INSERT INTO s_parity_runs (run_id, start_ts, end_ts, duration_ms, tables_checked,\n"
            + "  tables_divergent, tables_unverifiable, tables_skipped, rows_compared,\n"
            + "  rows_skipped, rows_unverified, total_rows, divergences, known_lossy,\n"
            + "  stat_code, stat_msg)\n"
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The 15 placeholders follow the column order, and the per-table loop in writeParityRun binds
     * them in that order; the two must change together.
     */
    static final String selParityTabIns = "INSERT INTO s_parity_tables (run_id, tab_name, read_plan, rows_compared,\n"
            + "  rows_skipped, rows_unverified, table_rows, divergences, missing_rows,\n"
            + "  extra_rows, value_diffs, other_diffs, diff_columns, stat_code, stat_msg)\n"
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Report query indexes, probed by name against SYSCONGLOMERATES and created
     * when absent. {idx_name, table, column list} triples. Each is best-effort:
     * a failure is logged and startup continues.
     */
    private static final String[][] INDEX_LIST = {
        {"idx_s_batch_tables_run_load", "s_batch_tables", "(run_id, load_start_ts)"},
        {"idx_s_batches_ext_start_ts",  "s_batches",       "(ext_start_ts)"},
        {"idx_s_batches_run_id",        "s_batches",       "(run_id)"},
        {"idx_s_events_generated",      "s_events",        "(generated_)"},
        {"idx_s_parity_runs_start",     "s_parity_runs",   "(start_ts)"},
        {"idx_s_parity_tables_run",     "s_parity_tables", "(run_id)"},
    };

    /**
     * The statements below all carry SCHEMA_TAG, so they are only valid SQL after getSql has
     * replaced or removed the tag.
     */
    static String selEventIns = "INSERT INTO "+SCHEMA_TAG+"s_events (run_id, generated_, proc_desc)\n"
            +"VALUES (?, ?, ?)";
    /**
     * stat_code is fixed to 'EXTRACTING' in the SQL text, so only the first five values are bound.
     */
    static String selBatchExtIns = "INSERT INTO "+SCHEMA_TAG+"s_batches (run_id, file_id, ext_type, ext_start_ts, total_tab_count, stat_code)\n"
            +"VALUES(?, ?, ?, ?, ?, 'EXTRACTING')";
    /**
     * Matched by run_id alone, so every s_batches row with that run id moves to EXTRACTED.
     */
    static String selBatchExtUpd = "UPDATE "+SCHEMA_TAG+"s_batches\n"
            +"  SET ext_end_ts = ?,\n"
            +"\tsrc_ts = ?,\n"
            +"  stat_code = 'EXTRACTED'\n"
            +"WHERE run_id = ?";
    /**
     * An extract that ends in error; only a batch still EXTRACTING is changed, so a stale job
     * record cannot mark an earlier finished batch as failed.
     */
    static String selBatchExtFail = "UPDATE "+SCHEMA_TAG+"s_batches\n"
            +"  SET ext_end_ts = ?, stat_code = 'FAILED', stat_msg = ?\n"
            +"WHERE run_id = ? AND stat_code = 'EXTRACTING'";
    /**
     * Each load attempt of the batch's file restamps load_start_ts and moves the batch to LOADING.
     */
    static String selBatchLoadStart = "UPDATE "+SCHEMA_TAG+"s_batches\n"
            +"  SET load_start_ts = ?, stat_code = 'LOADING'\n"
            +"WHERE run_id = ?";
    /**
     * Unlike the extract update, the final status arrives as a bound parameter along with the
     * loaded and errored table counts.
     */
    static String selBatchLoadUpd = "UPDATE "+SCHEMA_TAG+"s_batches\n"
            +"  SET load_end_ts = ?,\n"
            +"  stat_code = ?,  load_tab_count = ?,\n"
            +"  error_tab_count = ?\n"
            +"WHERE run_id = ?";
    /**
     * New table rows always start as 'LOADING'; only the four identifying values are bound.
     */
    static String selBatchTablesIns = "INSERT INTO "+SCHEMA_TAG+"s_batch_tables (run_id, tab_id, tab_name, load_start_ts, stat_code)\n"
            +"VALUES(?, ?, ?, ?, 'LOADING')";
    /**
     * Keyed by tab_id only; 11 values are bound, with tab_id last.
     */
    static String selBatchTablesUpd = "UPDATE "+SCHEMA_TAG+"s_batch_tables\n"
            +"SET load_end_ts = ?,\n"
            +"src_app_rec_count = ?,\n"
            +"src_ins_rec_count = ?,\n"
            +"src_upd_rec_count = ?,\n"
            +"src_del_rec_count = ?,\n"
            +"dst_ins_rec_count = ?,\n"
            +"dst_upd_rec_count = ?,\n"
            +"dst_del_rec_count = ?,\n"
            +"stat_code = ?,\n"
            +"stat_msg = ?\n"
            +"WHERE tab_id = ?";
    /**
     * The strict ">" means that a caller who passes back the last generated_ value it received
     * does not get that event a second time.
     */
    static String selEvents = "SELECT run_id, generated_, proc_desc\n"
            +"FROM "+SCHEMA_TAG+"s_events\n"
            +"WHERE generated_ > ?\n"
            +"ORDER BY run_id";

    /**
     * Newest batch first, so the first row returned is the latest extract for the file.
     */
    static String selBatchNewestByFile = "SELECT run_id, stat_code\n"
            + "FROM "+SCHEMA_TAG+"s_batches\n"
            + "WHERE file_id = ?\n"
            + "ORDER BY ext_start_ts DESC";
    /**
     * Null until init runs when the no-arg constructor is used, and stays null when the object is
     * built around a store alone; close checks for this.
     */
    Connection conn;
    // Store for the run/batch/table/event records. Set by init(); volatile because
    // it may be read from other threads.
    volatile PipelineStateStore store;

    // Serializes the record-access wrappers (run/batch lifecycle, getRunId,
    // event insert, parity write) that go through the shared Connection.
    static final Object writeLock = new Object();
    long configTS = 0;
    /**
     * lastTS and seq are guarded by idLock and are static, so ids stay unique across all DbAccess
     * instances in the process.
     */
    static long lastTS = 0;
    static int seq = 0;
    /**
     * Null until init reads the configuration, and ids generated before then carry no prefix.
     */
    static String srcDbName = null;
    /**
     * Set from configuration in init; when true, createDb creates nothing, and recovery and
     * isBatchLoaded return null.
     */
    static boolean skipDb = false;
    static long maxId = 0;
    /**
     * Static, so a second init in the same process skips table, index and statistics work and only
     * reconnects and re-prepares.
     */
    static boolean createDone = false;      // Make sure db is created just once


    /**
     * Constructor
     */
    public DbAccess()
    {
    }

    /**
     * Wrap an existing JDBC Connection with a store on it, without preparing its statements.
     */
    DbAccess(Connection conn)
    {
        // Builds a store on the given connection without calling prepareAll, without running
        // createDb, and without reading skipDb or srcDbName.
        this.conn = Objects.requireNonNull(conn, "conn");
        this.store = new DerbyStateStore(conn);
    }

    /**
     * Wrap a store with no JDBC connection.
     */
    DbAccess(PipelineStateStore store)
    {
        // conn stays null here, so close does nothing and the JDBC-based paths have no connection
        // to use.
        this.store = Objects.requireNonNull(store, "store");
    }
    /**
     * Open a JDBC Connection
     */
    public void init() throws SQLException
    {
        Properties props = new Properties();

        // create=true makes Derby create the database on first connect. The Properties object is
        // empty, so no credentials or extra attributes are sent.
        this.conn = DriverManager.getConnection(DbAccess.protocol + DbAccess.dbName + ";create=true", props);

        Central.log(LOG_TYPE.INFO, "Connected to db");
        // Only "y", in either case, turns skipDb on; the default "n" and any other value leave it
        // off.
        skipDb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SKIP_DB, "n").toLowerCase().equals("y");
        srcDbName = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "");

        // Table creation, parity tables, indexes and the in-progress reset run only on the first
        // init in the process.
        if(!createDone)
        {
            if(Main.verbose)
                Central.log(LOG_TYPE.INFO, "Info(DBA198): Initialising data...");
            createDb(conn);
            createDone = true;
            if(Main.verbose)
                Central.log(LOG_TYPE.INFO, "Info(DBA198): Initialised data");
        }

        // Bind the prepared read/write statements to this freshly opened connection.
        DerbyStateStore derby = new DerbyStateStore(conn);
        // The store is assigned only after its statements are prepared, so a failed prepare leaves
        // the previous store in place rather than a half-ready one.
        derby.prepareAll();
        this.store = derby;
    }

    /**
     * Create the db objects if necessary
     * @param conn JDBC connection
     */
    public void createDb(Connection conn) throws SQLException
    {
        // Steps by two because tabList alternates between name and DDL. skipDb is tested on every
        // pair, so with skipDb set no tracking table is checked or reset.
        for(int i=0; i<tabList.length; i+=2)
        {
            if(!skipDb)
                createTab(conn, tabList[i], tabList[i+1]);
        }
        // Parity tables and indexes are created after the tracking tables because INDEX_LIST names
        // both sets of tables, and an index on a missing table would only produce a warning.
        if(!skipDb)
        {
            createParityTables(conn);
            ensureIndexes(conn);
        }
    }

    /**
     * Create the s_parity_* tables if they don't already exist.
     *
     * Each table is probed directly and created only when the probe fails.
     *
     * Runs from createDb even when the s_* tables are already in place.
     */
    public static void createParityTables(Connection conn)
    {
        for(int i=0; i<parityTabList.length; i+=2)
        {
            // "WHERE 1 = 0" returns no rows but still fails if the table is absent. Any
            // SQLException is taken to mean missing, which is broader than the SQL-state test in
            // createTab.
            try(PreparedStatement check = conn.prepareStatement("SELECT 1 FROM " + parityTabList[i] + " WHERE 1 = 0"))
            {
                ResultSet rs = check.executeQuery();
                if(rs != null)
                    rs.close();
            }
            catch(SQLException missing)
            {
                // A create failure is only warned, so startup goes on without that parity table.
                try(PreparedStatement create = conn.prepareStatement(parityTabList[i+1]))
                {
                    create.execute();
                    Central.log(LOG_TYPE.INFO, parityTabList[i] + " created");
                }
                catch(SQLException ex)
                {
                    // Non-fatal: parity reports stay empty.
                    Central.log(LOG_TYPE.WARNING, "Warning(DBA310): Could not create " + parityTabList[i] + "; parity reports stay empty: " + ex);
                }
            }
        }
    }

    /**
     * Probe SYSCONGLOMERATES for each report index and create the missing ones.
     *
     * Best-effort throughout: creation and probing failures are warned, never
     * thrown, and startup continues. After any index is created the statistics
     * on the report tables are refreshed.
     */
    public void ensureIndexes(Connection conn)
    {
        // Derby keeps unquoted identifiers upper-case, so the probe matches name.toUpperCase()
        // against CONGLOMERATENAME.
        String probe = "SELECT 1 FROM SYS.SYSCONGLOMERATES\n"
                + "WHERE ISINDEX = TRUE AND CONGLOMERATENAME = ?";
        boolean createdAny = false;
        for(String[] idx : INDEX_LIST)
        {
            String name = idx[0];
            String tab = idx[1];
            String cols = idx[2];
            // Each index has its own try, so a failed probe or CREATE on one index does not stop
            // the rest of the list.
            try
            {
                boolean exists;
                try(PreparedStatement ps = conn.prepareStatement(probe))
                {
                    ps.setString(1, name.toUpperCase());
                    try(ResultSet rs = ps.executeQuery())
                    {
                        exists = rs.next();
                    }
                }
                if(!exists)
                {
                    // Name each index and its columns, and warn that a large table may
                    // take a while. The build is foreground and synchronous, and
                    // its duration is logged after each CREATE below.
                    Central.log(LOG_TYPE.INFO, "Info(DBA300): Creating report index " + name + " on " + tab + " " + cols + " -- this may take a while on large databases...");
                    long t0 = System.currentTimeMillis();
                    // The DDL is built from the constant INDEX_LIST triples, so the name, table
                    // and column text come straight from that array.
                    try(PreparedStatement stmt = conn.prepareStatement("CREATE INDEX " + name + " ON " + tab + " " + cols))
                    {
                        stmt.execute();
                    }
                    // Set only after a successful CREATE, so statistics are refreshed only when at
                    // least one index was actually built.
                    createdAny = true;
                    Central.log(LOG_TYPE.INFO, "Info(DBA301): Created report index " + name + " in " + (System.currentTimeMillis() - t0) + " ms");
                }
            }
            catch(SQLException ex)
            {
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warn(DBA302): Could not create report index " + name + " on " + tab + ": " + ex);
            }
        }
        // On a normal restart all indexes already exist, so this refresh, which may be slow, is
        // skipped.
        if(createdAny)
        {
            updateReportStatistics(conn);
        }
    }

    /**
     * Refresh optimiser statistics on the report tables in the current schema.
     * Best-effort and foreground.
     */
    private void updateReportStatistics(Connection conn)
    {
        // SYSCS_UPDATE_STATISTICS takes the schema name; resolve the current one,
        // falling back to APP.
        String schema = "APP";
        // If the schema query fails, "APP" is used, and any error in the refresh below is warned
        // rather than thrown.
        try(PreparedStatement stmt = conn.prepareStatement("VALUES CURRENT SCHEMA"); ResultSet rs = stmt.executeQuery())
        {
            if(rs.next())
                schema = rs.getString(1);
        }
        catch(SQLException ex)
        {
            Central.log(LOG_TYPE.WARNING, "Warn(DBA303): Could not resolve current schema for statistics refresh: " + ex);
        }

        // Only the three tracking tables are refreshed; the parity tables are not.
        for(String tab : new String[] {"s_batches", "s_batch_tables", "s_events"})
        {
            // The NULL third argument asks for statistics on all indexes of the table rather than
            // on one named index.
            try(PreparedStatement ps = conn.prepareStatement("CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS(?, ?, NULL)"))
            {
                ps.setString(1, schema);
                // The table name is upper-cased to match how Derby stores unquoted identifiers.
                ps.setString(2, tab.toUpperCase());
                // Announce each table and warn that a large one may take a while before
                // gathering statistics synchronously, then report how long it took.
                Central.log(LOG_TYPE.INFO, "Info(DBA304): Refreshing statistics for " + tab + " -- this may take a while on large databases...");
                long t0 = System.currentTimeMillis();
                ps.execute();
                Central.log(LOG_TYPE.INFO, "Info(DBA305): Refreshed statistics for " + tab + " in " + (System.currentTimeMillis() - t0) + " ms");
            }
            catch(SQLException ex)
            {
                Central.log(LOG_TYPE.WARNING, "Warn(DBA306): Could not refresh statistics for " + tab + ": " + ex);
            }
        }
    }

    /**
     * Verify table and create if necessary
     */
    public void createTab(Connection conn, String tab, String crtab) throws SQLException
    {
        // The checked value is what gets concatenated into SQL; the raw tab is used only for the
        // log.
        String safeTab = SqlIdentifiers.requireSafe(tab);
        try(PreparedStatement check = conn.prepareStatement("select 1 from " + safeTab))
        {
            ResultSet rs = check.executeQuery();
            if(rs != null)
                rs.close();
        }
        catch(SQLSyntaxErrorException ex)
        {
            // The table is created only when the SQL state reports that the table does not exist.
            // Other syntax errors fall through without a create, and other
            // SQLException types propagate to createDb and init.
            if("42X05".equals(ex.getSQLState()))
            {
                // A null schema strips the placeholder, so the table is created in the
                // connection's current schema.
                try(PreparedStatement create = conn.prepareStatement(DbAccess.getSql(null, crtab)))
                {
                    create.execute();
                }
                Central.log(LOG_TYPE.INFO, tab + " created");
            }
        }
        // Rows still extracting or loading from a previous shutdown are marked as failures
        try(PreparedStatement reset = conn.prepareStatement(DbAccess.getSql(null, "UPDATE "+SCHEMA_TAG+safeTab+"\n"
               +"SET stat_code = 'FAILURE',\n"
               +"\tstat_msg = 'Still running on shutdown'\n"
               +"WHERE stat_code IN ('EXTRACTING', 'LOADING')")))
        {
            // This also runs on a table that was just created, where it matches no rows. A failure
            // here propagates out of createDb and init.
            reset.executeUpdate();
        }
    }

    /**
     * Create a new load job
     * @param type Type of job
     * @param subType SubType of job
     * @param fileId The file id
     */
    public JobRecord getNewJob(String type, String subType, int fileId)
    {
        // getRunId may return null when no extract is known for the file and no unfinished batch
        // can be recovered; the null is passed into the JobRecord unchanged.
        String runId = getRunId(fileId);
        if(runId != null)
        {
            try
            {
                synchronized(writeLock)
                {
                    store.loadStarted(runId, Instant.now());
                }
            }
            catch(SQLException ex)
            {
                Central.log(LOG_TYPE.ERROR, ErrorCode.DBA181, ex);
            }
        }

        JobRecord jr = new JobRecord(this, runId, type, subType, fileId);
        return(jr);
    }

    /**
     * Start an extract job and create a run for it
     */
    public JobRecord getExtractJob(String type, String subType, int fileId, int totalTabCount)
    {
        // Unlike getNewJob, no run id is looked up here; the record is built around this DbAccess
        // and then opened with the extract details.
        JobRecord jr = new JobRecord(this);
        jr.openJob(type, subType, fileId, totalTabCount);
        return(jr);
    }

    public void closeExtractJob(String runId, Date srcDate) throws SQLException
    {
        // The finish instant is taken before waiting on writeLock, so waiting on the lock does not
        // delay the recorded end time.
        Instant at = Instant.now();
        synchronized(writeLock)
        {
            store.extractFinished(runId, srcDate, at);
        }
    }

    public void failExtractJob(String runId, String msg) throws SQLException
    {
        Instant at = Instant.now();
        synchronized(writeLock)
        {
            store.extractFailed(runId, clip(msg, 255), at);
        }
    }

    public void closeLoadJob(int fileId, String statusCode, int loadTabCount, int errorTabCount) throws SQLException
    {
        Instant at = Instant.now();
        synchronized(writeLock)
        {
            // Reads extractLookup directly rather than through getRunId, so no s_batches recovery
            // is tried here. An unknown file passes a null run id to the store.
            store.loadFinished(extractLookup.get(fileId), statusCode, loadTabCount, errorTabCount, at);
        }
    }

    public String getRunId(int fileId)
    {
        // All shown reads and writes of extractLookup hold writeLock, which matters because it is
        // a plain HashMap.
        synchronized(writeLock)
        {
            String runId = extractLookup.get(fileId);
            if(runId != null)
                return(runId);

            // Fall back to s_batches so a restart recovers the extract run id of an open extract,
            // and cache the recovered id for later lookups.
            runId = recoverExtractRunId(fileId);
            // A recovered id is cached, so later calls for the same file return from the map
            // without a query.
            if(runId != null)
            {
                extractLookup.put(fileId, runId);
                Central.log(LOG_TYPE.INFO, "Info(DBA495): Recovered extract run id " + runId + " for file " + fileId + " from s_batches after restart");
            }
            return(runId);
        }
    }

    /**
     * Called only from getRunId while writeLock is held.
     */
    private String recoverExtractRunId(int fileId)
    {
        // Returns null when skipDb is on, the store is missing, the file has no batch, the newest
        // batch succeeded, or the query fails. For example, if file 3's newest batch succeeded,
        // there is no open extract to resume and the result is null.
        if(skipDb || store == null)
            return(null);
        try
        {
            // Newest batch for the file, then its run id only when it has not succeeded.
            return(store.newestBatch(fileId)
                    .filter(batch -> !batch.isSuccess())
                    .map(BatchRow::runId)
                    .orElse(null));
        }
        catch(SQLException ex)
        {
            Central.log(LOG_TYPE.ERROR, "Error(DBA496): Failed to recover extract run id for file " + fileId + " - " + ex);
            return(null);
        }
    }

    /**
     * Three results are possible: null means unknown (skipDb on, no store, or a query error),
     * false means no batch or a newest batch that did not succeed, and true means the newest batch
     * succeeded.
     */
    public Boolean isBatchLoaded(int fileId)
    {
        if(skipDb || store == null)
            return(null);
        synchronized(writeLock)
        {
            try
            {
                // No batch row means false; otherwise whether the newest batch succeeded.
                return(store.newestBatch(fileId)
                        .map(BatchRow::isSuccess)
                        .orElse(false));
            }
            catch(SQLException ex)
            {
                Central.log(LOG_TYPE.ERROR, ErrorCode.DBA497.format("Failed to check load status for file " + fileId + " - " + ex));
                return(null);
            }
        }
    }

    /**
     * True when this file's current extract was a full extract (initial full extract or new table sync).
     */
    public boolean isFullExtract(int fileId)
    {
        // Reflects only the most recent insertRun for the file, because each EXTRACT run either
        // adds the file id to this set or removes it.
        return(fullExtractFiles.contains(fileId));
    }

    /**
     * Forget the full-extract flag and the failed initial/extract table sets for a file.
     */
    public void clearFullExtract(int fileId)
    {
        // Quarantined tables are left alone; only takeQuarantinedTables or forgetFailedLoads
        // clears them.
        fullExtractFiles.remove(fileId);
        failedInitialTables.remove(fileId);
        failedExtractTables.remove(fileId);
    }

    /**
     * Record a table whose initial load failed for this file. Only recorded for full extracts.
     */
    public void noteFailedInitialTable(int fileId, String table)
    {
        noteTable(failedInitialTables, fileId, table);
    }

    /**
     * Record a table the extractor failed to read for this file. Only recorded for full extracts.
     */
    public void noteFailedExtractTable(int fileId, String table)
    {
        noteTable(failedExtractTables, fileId, table);
    }

    /**
     * Add a table to the file's set in the given map when the file's current extract is a full one.
     */
    private void noteTable(java.util.Map<Integer, Set<String>> map, int fileId, String table)
    {
        // Ignored when the table is null or the file's current extract is not full, so it only
        // records once insertRun has flagged the file. The concurrent key set lets several threads
        // add to the same file's set.
        if(table != null && isFullExtract(fileId))
            map.compute(fileId, (k, v) -> { Set<String> s = v == null ? ConcurrentHashMap.newKeySet() : v; s.add(table); return s; });
    }

    /**
     * Drop the failed initial table set and the quarantined table set for a file.
     */
    public void forgetFailedLoads(int fileId)
    {
        // Leaves failedExtractTables and the full-extract flag untouched; clearFullExtract or
        // takeFailedInitialTables drops failed extract tables.
        failedInitialTables.remove(fileId);
        quarantinedTables.remove(fileId);
    }

    /**
     * Record a table quarantined for this file.
     */
    public void noteQuarantinedTable(int fileId, String table)
    {
        if(table != null)
            quarantinedTables.computeIfAbsent(fileId, k -> ConcurrentHashMap.newKeySet()).add(table);
    }

    /**
     * Take and clear the quarantined tables for a file. Returns a fresh empty set when nothing
     * is quarantined.
     */
    public Set<String> takeQuarantinedTables(int fileId)
    {
        // remove makes this a one-shot take, and the copy hands the caller a plain HashSet that
        // other threads can no longer change.
        Set<String> tabs = quarantinedTables.remove(fileId);
        return(tabs == null ? new HashSet<String>() : new HashSet<>(tabs));
    }

    /**
     * The failed initial tables and failed extract tables for a file, merged into a fresh set.
     * Non-destructive; clearing is done by takeFailedInitialTables.
     */
    public Set<String> failedInitialTables(int fileId)
    {
        // A snapshot of both maps; a table listed in both collapses to one entry. Example: initial
        // {a, b} and extract {b, c} give {a, b, c}.
        Set<String> tabs = new HashSet<>();
        tabs.addAll(failedInitialTables.getOrDefault(fileId, Set.of()));
        tabs.addAll(failedExtractTables.getOrDefault(fileId, Set.of()));
        return(tabs);
    }

    /**
     * Take (remove and return) a file's failed initial and failed extract tables, merged into
     * one set.
     */
    public Set<String> takeFailedInitialTables(int fileId)
    {
        // Each set is removed before its tables are copied, so a table noted afterwards starts a
        // fresh set and is returned by a later take.
        Set<String> tabs = new HashSet<>();
        Set<String> initial = failedInitialTables.remove(fileId);
        Set<String> extract = failedExtractTables.remove(fileId);
        if(initial != null)
            tabs.addAll(initial);
        if(extract != null)
            tabs.addAll(extract);
        return(tabs);
    }

    /**
     * Tell the connection that we are shutting down
     */
    public void close()
    {
        // conn is null before init and when the object wraps a store only. The store itself is not
        // closed here.
        if(conn == null)
            return;

        try
        {
            conn.close();
        }
        catch(SQLException ex)
        {
            Central.log(LOG_TYPE.ERROR, ErrorCode.DA35.format(ex));
        }
    }

    /**
     * Maps a file id to the run id of its latest EXTRACT run. insertRun overwrites the entry for
     * each new extract, and getRunId adds recovered ids.
     */
    static HashMap<Integer, String> extractLookup = new HashMap<Integer, String>();   // Table key: fileId
    /**
     * File ids whose current extract was a full extract (initial full extract or new table sync).
     * Set by insertRun and cleared by clearFullExtract. Concurrent set.
     */
    static final Set<Integer> fullExtractFiles = ConcurrentHashMap.newKeySet();
    /**
     * Per-file set of tables whose initial load failed during a full extract.
     */
    static final Map<Integer, Set<String>> failedInitialTables = new ConcurrentHashMap<>();
    /**
     * Per-file set of tables the extractor failed to read during a full extract.
     */
    static final Map<Integer, Set<String>> failedExtractTables = new ConcurrentHashMap<>();
    /**
     * Per-file set of quarantined tables, cleared on take (takeQuarantinedTables).
     */
    static final Map<Integer, Set<String>> quarantinedTables = new ConcurrentHashMap<>();

    // Track start times for end-to-end latency measurement (extract -> load complete).
    // Bounded so runs that never get a matching load cannot grow the map without limit;
    // the oldest inserted entry is evicted first.
    private static final int MAX_EXTRACT_START_ENTRIES = 10000;
    /**
     * accessOrder false keeps insertion order, so removeEldestEntry drops the oldest inserted file
     * once a put takes the size to 10001. Re-putting an existing file keeps its original position.
     * Access is guarded by locking on the map itself.
     */
    static Map<Integer, Long> extractStartTimeLookup =
        new java.util.LinkedHashMap<Integer, Long>(64, 0.75f, false) {
            protected boolean removeEldestEntry(java.util.Map.Entry<Integer, Long> eldest) {
                return size() > MAX_EXTRACT_START_ENTRIES;
            }
        };

    /**
     * Start a new run for an extract or a load
     * @param type what the run is for: "EXTRACT" or "LOAD"
     * @param subType what the load/extract is for
     * @param fileId ... the file being processed
     * @param totalTabCount how many tabs the task will eventually involve
     * @return token of the run
     */
    public String insertRun(String type, String subType, int fileId, int totalTabCount) throws SQLException
    {
        // The id is generated outside writeLock, since getNextId has its own idLock.
        String runId = getNextId();
        // One wall-clock instant stamps ext_start_ts.
        Instant at = Instant.now();
        synchronized(writeLock)
        {
            // Only EXTRACT runs write anything or touch the per-file maps; any other type, such as
            // LOAD, just receives a fresh id.
            if(type.equals("EXTRACT"))
            {
                // A DELTA sub type is recorded as ext_type DELTA, anything else as FULL.
                String extType = subType.equals("DELTA") ? "DELTA" : "FULL";
                store.extractStarted(runId, fileId, extType, totalTabCount, at);
                extractLookup.put(fileId, runId);
                // Record whether this extract is a full extract of the file's tables.
                if(ExtractType.INIT_FULL_EXTRACT.getCode().equals(subType)
                        || ExtractType.NEW_TAB_SYNC.getCode().equals(subType))
                    fullExtractFiles.add(fileId);
                else
                    fullExtractFiles.remove(fileId);
                // Lock order is writeLock then the map, while getEndToEndLatencySeconds takes only
                // the map lock, so the two cannot deadlock each other.
                synchronized(extractStartTimeLookup)
                {
                    extractStartTimeLookup.put(fileId, System.currentTimeMillis());
                }
            }
        }
        return(runId);
    }

    /**
     * Calculate end-to-end latency for a file (extract -> load complete)
     * @param fileId The file being processed
     * @return latency in seconds, or -1 if start time not tracked; consumes the start time when found,
     *         so a file's latency is reported once per extract
     */
    public double getEndToEndLatencySeconds(int fileId)
    {
        Long extractStart;
        synchronized(extractStartTimeLookup)
        {
            // The start time is removed rather than read, so only the first call after an extract
            // gets a latency and later calls return -1.
            extractStart = extractStartTimeLookup.remove(fileId);
        }
        if(extractStart == null)
        {
            return -1.0;
        }

        long loadComplete = System.currentTimeMillis();
        // Example: a start at 1,000,000 ms and completion at 1,012,500 ms give 12,500 ms, which is
        // returned as 12.5 seconds.
        long latencyMs = loadComplete - extractStart;
        return latencyMs / 1000.0;
    }

    /**
     * Start a new table record within a run
     * @param runId token of the owning run
     * @param fileId of the file the table came from
     * @param tabName name of the table
     * @return token of the table
     */
    public String insertTable(String runId, String fileId, String tabName) throws SQLException
    {
        // Table ids come from the same generator as run ids, so both share one time-ordered
        // sequence.
        String tabId = getNextId();
        Instant at = Instant.now();
        synchronized(writeLock)
        {
            store.tableStarted(runId, tabId, tabName, at);
        }
        return(tabId);
    }

    /**
     * Update a table record
     * @param tabId of the table
     */
    public void updateTable(String tabId, String fileName, Date ts, long srcAppRecCount, long srcInsRecCount, long srcUpdRecCount, long srcDelRecCount, long dstInsRecCount, long dstUpdRecCount, long dstDelRecCount, boolean success, String error) throws SQLException
    {
        Instant at = Instant.now();
        // The seven counts are passed in source order: application, insert, update and delete,
        // then destination insert, update and delete.
        TableCounts counts = new TableCounts(srcAppRecCount, srcInsRecCount, srcUpdRecCount, srcDelRecCount, dstInsRecCount, dstUpdRecCount, dstDelRecCount);
        boolean closed;
        synchronized(writeLock)
        {
            // False when no s_batch_tables row matched the tab id, for example after an
            // insertTable that failed.
            closed = store.tableFinished(tabId, counts, success, error, at);
        }
        // A missing row is logged but not thrown, so the caller's load carries on.
        if(!closed)
        {
            // No s_batch_tables row was updated for this tab id.
            Central.log(LOG_TYPE.ERROR, ErrorCode.DBA507.format("No s_batch_tables row for tab_id " + tabId + " - load status not recorded"));
        }
    }

    /** Lock to single thread the id generation */
    private static final Object idLock = new Object();

    /** Maximum records to return, to save memory */
    static final int maxRecs = 1000;

    /** How many days of event to return, to save memory */
    static final int daysCutoff = 7;

    /** Millisecond-precision timestamp pattern */
    private static final String TS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Generate an id based on the current clock time plus a sequence
     * number within the same millisecond
     */
    public String getNextId()
    {
        // Lock out anything else that is trying to get an id here
        long tsValue;
        int seqValue;
        // The clock read and the seq update happen together under idLock, so two threads in the
        // same millisecond get different sequence numbers.
        synchronized(idLock)
        {
            long now = System.currentTimeMillis();
            // A repeated millisecond increments seq; a new millisecond resets seq to 1. Example:
            // three calls in the same millisecond get seq 1, 2 and 3.
            if(now == lastTS)
            {
                seq++;
            }
            else
            {
                lastTS = now;
                seq = 1;
            }
            // Copies are taken inside the lock so that the formatting below, done outside it, uses
            // a consistent timestamp and sequence pair.
            tsValue = lastTS;
            seqValue = seq;
        }
        // Optional source db name prefix, then the timestamp as 12 hex digits
        // and the sequence as 4 hex digits, both zero-padded
        String ts = Long.toHexString(tsValue);
        String s = Integer.toHexString(seqValue);
        // Example: tsValue 0x18f2a3b4c5d (11 hex digits) is padded to "018f2a3b4c5d" and seq 2
        // becomes "0002"; with srcDbName "src" the id is "src.018f2a3b4c5d0002". Fixed widths make
        // the ids sort in time order as strings.
        return((srcDbName == null ? "" : srcDbName + ".")
            +"000000000000".substring(ts.length())+ts
            +"0000".substring(s.length())+s);
    }

    /**
     * Insert an event
     */
    public String insertEvent(Map<String, Object> map) throws SQLException
    {
        String runId = getNextId();
        // The caller's map is changed in place. The token is added before serialising, so the
        // stored JSON contains the event's own id.
        map.put("token", runId);
        // The "generated" value must be a String or null, because of the cast.
        String generated = (String)map.get("generated");
        String json = JsonUtils.getJsonFromMap(map);
        synchronized(writeLock)
        {
            store.eventRecorded(runId, generated, json);
        }
        return(runId);
    }

    /**
     * Insert the summary row + per-table rows of a parity run, then prune rows
     * older than {@link #PARITY_RETENTION_MS}.
     */
    public void insertParityRun(ParityRunRecord r) throws SQLException
    {
        synchronized(writeLock)
        {
            // Uses this.conn directly rather than the store, and holds writeLock so parity writes
            // do not interleave with record writes on the shared connection.
            insertParityRun(conn, r);
        }
    }

    /**
     * The actual write on a given connection. When autocommit is on, it is
     * suspended so the run summary and its table rows commit atomically, and
     * restored in finally. When autocommit is already off (a caller-managed
     * transaction) the writes are just issued.
     */
    public static void insertParityRun(Connection conn, ParityRunRecord run) throws SQLException
    {
        // When autocommit is already off, nothing is committed or rolled back here; the caller's
        // transaction decides the outcome.
        if(!conn.getAutoCommit())
        {
            writeParityRun(conn, run);
            return;
        }

        conn.setAutoCommit(false);
        try
        {
            writeParityRun(conn, run);
            conn.commit();
        }
        catch(Exception ex)
        {
            // The rollback undoes the deletes, inserts and pruning together, and the original
            // exception is rethrown to the caller.
            conn.rollback();
            throw ex;
        }
        finally
        {
            // Restored in finally so the shared connection returns to autocommit even after a
            // failed write.
            conn.setAutoCommit(true);
        }
    }

    /** The summary/table write plus retention, run inside insertParityRun's transaction. */
    private static void writeParityRun(Connection conn, ParityRunRecord run) throws SQLException
    {
        // The same UTC calendar is used for the inserts and for the cutoff, so stored times and
        // the retention comparison use the same clock basis.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // String.valueOf converts the run id to text whatever its type, matching the varchar
        // run_id columns.
        String runId = String.valueOf(run.runId);

        // Clear any rows for this run id so a rewrite of the same run replaces
        // rather than accumulates.
        try(PreparedStatement ps = conn.prepareStatement("DELETE FROM s_parity_tables WHERE run_id = ?"))
        {
            ps.setString(1, runId);
            ps.executeUpdate();
        }
        try(PreparedStatement ps = conn.prepareStatement("DELETE FROM s_parity_runs WHERE run_id = ?"))
        {
            ps.setString(1, runId);
            ps.executeUpdate();
        }

        // Summary row.
        try(PreparedStatement ps = conn.prepareStatement(selParityRunIns))
        {
            int p = 1;
            ps.setString(p++, runId);
            ps.setTimestamp(p++, new Timestamp(run.startedAt), utc);
            ps.setTimestamp(p++, new Timestamp(run.finishedAt), utc);
            ps.setLong(p++, run.durationMs);
            ps.setInt(p++, run.tablesChecked);
            ps.setInt(p++, run.tablesDivergent);
            ps.setInt(p++, run.tablesUnverifiable);
            ps.setInt(p++, run.tablesSkipped);
            ps.setLong(p++, run.rowsCompared);
            ps.setLong(p++, run.rowsSkipped);
            ps.setLong(p++, run.rowsUnverified);
            ps.setLong(p++, run.totalRows);
            ps.setInt(p++, run.divergences);
            ps.setInt(p++, run.knownLossy);
            ps.setString(p++, run.verdict);
            // The error is clipped to stat_msg's 255 characters; the verdict goes in stat_code,
            // which is 16 characters wide, without clipping.
            ps.setString(p++, clip(run.error, 255));
            ps.executeUpdate();
        }

        // Per-table rows, batched.
        if(!run.tables.isEmpty())
        {
            try(PreparedStatement ps = conn.prepareStatement(selParityTabIns))
            {
                for(ParityRunRecord.Table t : run.tables)
                {
                    int p = 1;
                    ps.setString(p++, runId);
                    ps.setString(p++, clip(t.table, 255));
                    ps.setString(p++, t.plan);
                    ps.setLong(p++, t.rowsCompared);
                    ps.setLong(p++, t.rowsSkipped);
                    ps.setLong(p++, t.rowsUnverified);
                    ps.setLong(p++, t.tableRows);
                    ps.setInt(p++, t.divergences);
                    ps.setInt(p++, t.missingRows);
                    ps.setInt(p++, t.extraRows);
                    ps.setInt(p++, t.valueDiffs);
                    ps.setInt(p++, t.otherDiffs);
                    ps.setString(p++, clip(t.columns, 1024));
                    ps.setString(p++, t.verdict);
                    ps.setString(p++, clip(t.message, 255));
                    ps.addBatch();
                }
                // All table rows go in one batch, and they commit or roll back together with the
                // summary inside the transaction.
                ps.executeBatch();
            }
        }

        // Retention: drop runs (and their table rows) older than the window.
        Timestamp cutoff = new Timestamp(run.finishedAt - PARITY_RETENTION_MS);
        // Table rows are pruned first because the subquery needs the old s_parity_runs rows that
        // the next statement deletes.
        try(PreparedStatement ps = conn.prepareStatement("DELETE FROM s_parity_tables WHERE run_id IN (SELECT run_id FROM s_parity_runs WHERE start_ts < ?)"))
        {
            ps.setTimestamp(1, cutoff, utc);
            ps.executeUpdate();
        }
        try(PreparedStatement ps = conn.prepareStatement("DELETE FROM s_parity_runs WHERE start_ts < ?"))
        {
            ps.setTimestamp(1, cutoff, utc);
            ps.executeUpdate();
        }
    }

    /** Truncate to the column width, guarding against an oversized varchar. */
    private static String clip(String s, int max)
    {
        // Null passes through unchanged. Example: "abcdef" with max 3 becomes "abc", while "ab"
        // stays "ab".
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }

    //
    // Web-facing access via message queue i/f
    //

    /**
     * Get JSON list of events.
     *
     * Returns a JSON string with 'records', 'hasMore', 'recordCount' and 'lastToken'
     */
    public synchronized String getEvents(String startId) throws SQLException
    {
        // Synchronized on this instance, not on writeLock, so event reads can run alongside record
        // writes.
        if(startId == null)
        {
            // The default start is 7 days back: 7*24*60*60*1000 is 604,800,000 ms, which fits in
            // int arithmetic. It is formatted as an ISO string for comparison with generated_.
            long startTS = System.currentTimeMillis() - daysCutoff*24*60*60*1000;
            startId = getISODateString(new Date(startTS));
        }
        // At most maxRecs events come back, and each one's stored JSON is appended as it is.
        List<StoredEvent> events = store.eventsSince(startId, maxRecs);
        int inx = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"records\":[\n");
        for(StoredEvent event : events)
        {
            if(inx > 0)
                sb.append(",\n");
            // lastToken ends as the last event's generated value; with no events it echoes the
            // start value it was given, or the computed default.
            startId = event.generated();        // Although this will seem confusing when it returns, the message q should handle it
            sb.append(event.json());
            inx++;
        }
        sb.append("],");
            // FIXME Not right way of determining more... Doesn't identify the very edge
            // FIXME ...case where maxRecs events all match (i.e.rows in s_events == maxRecs)
        sb.append("\"hasMore\":"+(inx==maxRecs)+",");
        // The JSON is assembled by hand, so the records array holds the stored JSON strings
        // unchanged.
        sb.append("\"recordCount\":"+inx+",\"lastToken\":\""+startId+"\"}");

        return(sb.toString());
    }

    /**
     * Convert a camel case column name
     * to a column name with underscores
     */
    public static String getJsonCol(String col)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<col.length(); i++)
        {
            char c = col.charAt(i);
            // Each upper-case letter becomes an underscore followed by its lower-case form.
            // Example: "loadStartTs" gives "load_start_ts", and a leading capital, as in "Abc",
            // gives "_abc".
            if(Character.isUpperCase(c))
            {
                sb.append('_');
                sb.append(Character.toLowerCase(c));
            }
            else
            {
                sb.append(c);
            }
        }
        return(sb.toString());
    }

    /**
     * Convert an underscore name
     * to a camel case column name
     */
    public static String getDbCol(String col)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<col.length(); i++)
        {
            char c = col.charAt(i);
            // An underscore is dropped and the next character is upper-cased; every other
            // character is lower-cased. Example: "LOAD_START_TS" gives "loadStartTs".
            if(c == '_')
            {
                // A trailing underscore has no next character and is dropped. Example: "abc_"
                // gives "abc".
                if(i+1 < col.length())
                {
                    i++;
                    c = col.charAt(i);
                    sb.append(Character.toUpperCase(c));
                }
            }
            else
            {
                sb.append(Character.toLowerCase(c));
            }
        }
        return(sb.toString());
    }

    /**
     * Millisecond-precision UTC formatter. DateTimeFormatter is immutable and
     * thread-safe, so a single shared instance is used.
     */
    private static final DateTimeFormatter TS_FORMATTER = DateTimeFormatter.ofPattern(TS_FORMAT, Locale.ROOT).withZone(ZoneOffset.UTC);

    /** A fresh UTC SimpleDateFormat per call, since SimpleDateFormat is not thread-safe. */
    private static SimpleDateFormat newTsFormat()
    {
        // Same pattern as TS_FORMATTER, so getTS(Date) and formatTs produce the same text shape.
        SimpleDateFormat fmt = new SimpleDateFormat(TS_FORMAT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return(fmt);
    }

    /** Convenience getter for timestamp */
    public String getTS()
    {
        return(formatTs(Instant.now()));
    }

    /** Format an Instant as the millisecond-precision UTC stamp. */
    static String formatTs(Instant at)
    {
        return(TS_FORMATTER.format(at));
    }

    /** Format a date as a UTC stamp, or a typed null when the date is null */
    public Object getTS(Date dt)
    {
        // A typed null lets bindParams call setNull with TIMESTAMP instead of binding a null
        // string.
        if(dt == null)
            return(new NullValue(Types.TIMESTAMP));
        return(newTsFormat().format(dt));
    }

    /** Return an object which the binding method will recognise as nullish */
    public static Object getNullString(String s)
    {
        // A null becomes a VARCHAR-typed marker that bindParams binds with setNull; non-null
        // strings are returned unchanged.
        if(s == null)
            return(new NullValue(Types.VARCHAR));
        return(s);
    }

    /**
     * Execute a prepared statement with the given connection,
     * committing afterwards when the connection is not auto-commit.
     *
     * The method isn't synchronized and it's up to the caller
     * to make sure that's the case otherwise collisions may occur
     */
    public static int execPsWithConn(Connection conn, PreparedStatement stmt, Object[] params) throws SQLException
    {
        try
        {
            bindParams(stmt, params);
            // The commit happens only when the connection is not in autocommit, so under
            // autocommit the update is already final.
            int rows = stmt.executeUpdate();
            if(!conn.getAutoCommit())
                conn.commit();
            return(rows);
        }
        catch(SQLException e)
        {
            // Logged and rethrown, so the caller still sees the failure after the log entry.
            Central.log(LOG_TYPE.ERROR, ErrorCode.DBA181.format(e));
            throw e;
        }
    }

    /**
     * Bind parameters by their Java type; null becomes a VARCHAR null
     */
    public static void bindParams(PreparedStatement stmt, Object[] params) throws SQLException
    {
        for(int i=0; params != null && i<params.length; i++)
        {
            // A null entry is replaced in the caller's array itself, then bound as a VARCHAR null
            // by the NullValue branch below.
            if(params[i] == null)
                params[i] = DbAccess.getNullString(null);
            if(params[i] instanceof String)
            {
                stmt.setString(i+1, (String)params[i]);
            }
            else if(params[i] instanceof NullValue)
            {
                stmt.setNull(i+1, ((NullValue)params[i]).sqlType);
            }
            else if(params[i] instanceof Long)
            {
                stmt.setLong(i+1, ((Long)params[i]).longValue());
            }
            else if(params[i] instanceof Integer)
            {
                stmt.setInt(i+1, ((Integer)params[i]).intValue());
            }
            else if(params[i] instanceof Timestamp)
            {
                // Bind timestamps in UTC rather than the JVM default zone.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                stmt.setTimestamp(i+1, (Timestamp)params[i], calendar);
            }
            else if(params[i] instanceof Date)
            {
                // Any other java.util.Date is bound as a UTC Timestamp.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                stmt.setTimestamp(i+1, new Timestamp(((Date)params[i]).getTime()), calendar);
            }
            else
            {
                // Any other type, such as Double or Boolean, throws. The index in the message is
                // zero-based, while the bind position is i+1.
                throw new IngestException(ErrorCode.DBA212.format("Invalid type for parameter " + i + " of " + params[i].getClass()));
            }
        }
    }

    /**
     * Get an SQL string with the schema inserted
     * @param schema to apply, null returns string without schema
     * @param s SQL with '{s}' placeholder in it
     * @return SQL with every placeholder replaced
     */
    public static String getSql(String schema, String s)
    {
        int inx;
        // Every placeholder is replaced, not just the first. Example: schema "APP" turns "INSERT
        // INTO {s}s_events" into "INSERT INTO APP.s_events", and a null schema gives "INSERT INTO
        // s_events".
        while((inx = s.indexOf(DbAccess.SCHEMA_TAG)) != -1)
            s = s.substring(0, inx) + (schema == null ? "" : schema + ".") + s.substring(inx + DbAccess.SCHEMA_TAG.length());
        return(s);
    }

    /**
     * Return date as a zulu ISO string
     */
    public static String getISODateString(Date dt)
    {
        // A null date returns the literal text "null", not a Java null.
        if(dt == null)
            return("null");

        // The format adds a 'T' separator and a trailing "Z", unlike TS_FORMAT's space-separated
        // form. Example: "2020-01-02T03:04:05.006Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return(sdf.format(dt)+"Z");
    }
}
