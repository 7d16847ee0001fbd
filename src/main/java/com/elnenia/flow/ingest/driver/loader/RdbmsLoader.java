/*
 * Base class for loaders that write to a JDBC destination database. It opens connections, and one
 * variant keeps retrying until it gets a connection. It turns create-table records into DDL: it
 * creates the table, truncates it, rebuilds it and swaps the rebuild in, keeps it as it is, or
 * builds a replacement under another name. Every DDL change to a destination table runs under a
 * per-table ReentrantLock held in a static map, so all loader instances share these locks.
 * Per-column attribute clauses come from the dialect's rules, with attributes kept from the
 * existing table taking precedence over source attributes. The CDC buffer is ensured only after
 * the table lock is released.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.AttributeWarnings;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.ELResult;
import com.elnenia.flow.ingest.driver.LoadResult;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.onboard.XlOnboardService;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base loader for JDBC destination databases.
 */
public abstract class RdbmsLoader extends Loader {

  // various config setting fields
  // default columns sizes as a factor of source column size
  public static final String CONFIG_SETTINGS_UCODE_FACTOR = "ucode_factor";
  public static final String CONFIG_SETTINGS_VCHAR_FACTOR = "vchar_factor";

  // new style database connection details -
  public static final String CONFIG_DB_HOST = "host";
  public static final String CONFIG_DB_PORT = "port";
  public static final String CONFIG_DB_DB = "db";
  /**
   * createConn passes the uid and pwd entries of params to DriverManager as the JDBC user and
   * password.
   */
  public static final String CONFIG_DB_UID = "uid";
  public static final String CONFIG_DB_PWD = "pwd";
  public static final String CONFIG_DB_OPTIONS = "options";

  public static final int MAX_UPDATES = 2;

  // SQL query types
  public static final int SQL_STAGING_TABLE = 0;
  public static final int SQL_HIST_EFF_TABLE = 4;

  protected static final String HIST_VER_COL = "_hist_ver";
  protected static final String HIST_EFF_COL = "_hist_eff";

  // CDC buffer table naming
  public static final String CDC_BUFFER_TABLE_PREFIX = "STGCDC_";
  public static final String CDC_BUFFER_NEW_SUFFIX = "__new";
  public static final String CDC_BUFFER_BAK_SUFFIX = "__bak";

  // scratch table suffixes used while rebuilding a destination table
  public static final String TABLE_REBUILD_NEW_SUFFIX = "__s2flow_rebuild_new";
  /**
   * create builds the rebuild scratch table under the __new suffix and then swaps it in; because
   * that name is fixed per table, create drops it before each CREATE.
   */
  public static final String TABLE_REBUILD_BAK_SUFFIX = "__s2flow_rebuild_bak";

  private static final Map<String, Map<String, Long>> cdcBufferSeedBacklog = new ConcurrentHashMap<>();
  /**
   * These ThreadLocals belong to the instance, but each thread reads only the value it set itself,
   * and that value starts as null.
   */
  private final ThreadLocal<String> staging0Override = new ThreadLocal<>();
  private final ThreadLocal<String> mergeTargetOverride = new ThreadLocal<>();
  /**
   * This is the per-thread connection that sqlConn returns when set; a thread that never set one
   * gets the shared conn.
   */
  private final ThreadLocal<Connection> threadConn = new ThreadLocal<>();

  /** Target table, destination keys and attributes for rebuilding a table into a replacement. */
  protected record Rebuild(String target, DestinationKeySpec keys, DestinationAttributes attrs) {}

  /**
   * Resolve the connection to issue SQL through: the calling thread's dedicated connection when one is set,
   * otherwise the shared {@link #conn}.
   */
  protected Connection sqlConn() {
    // create calls setupSession on the shared conn but runs every DDL statement through this
    // method, so a thread with a dedicated connection issues its DDL on that connection.
    Connection dedicated = threadConn.get();
    return dedicated != null ? dedicated : conn;
  }

  /**
   * One destination-table lock per schema.table, resolved from the SITabFile's destination.
   * Schema and table are compared case-insensitively.
   */
  public ReentrantLock getDestTableLock(SITabFile tf) {
    // A null file goes to the (null, null) key, which destTableLockKey turns into ".", so all such
    // callers share one lock.
    return tf == null ? getDestTableLock(null, null) : getDestTableLock(tf.getDestSchema(), tf.getDestTable());
  }
  public ReentrantLock getDestTableLock(String schema, String table) {
    // computeIfAbsent is atomic on a ConcurrentHashMap, so threads asking for the same key always
    // get the same lock instance; locks are never removed from the map.
    return DEST_TABLE_LOCKS.computeIfAbsent(destTableLockKey(schema, table), k -> new ReentrantLock());
  }
  private String destTableLockKey(String schema, String table) {
    // Names are unwrapped and then lower-cased with Locale.ROOT, so Sales.Orders and sales.orders
    // map to the same key "sales.orders" whatever the default locale is.
    String s = schema == null ? "" : unwrap(schema).toLowerCase(Locale.ROOT);
    String t = table == null ? "" : unwrap(table).toLowerCase(Locale.ROOT);
    return s + "." + t;
  }
  /**
   * Serializes destination-table lifecycle changes against other work on the same table.
   */
  private static final ConcurrentHashMap<String, ReentrantLock> DEST_TABLE_LOCKS = new ConcurrentHashMap<>();

  private static final Set<String> REBUILD_RESIDUE_SWEPT = ConcurrentHashMap.newKeySet();

  /**
   * Wait between connection retry attempts (30 seconds)
   */
  public static final long CONN_RETRY_MS = 30000;

  /**
   * Target table suffix - appended when overwrite allowed
   */
  public static final String TABLE_BAK_SUFFIX = "_bak";

  // hints/processing instructions
  public String stage = "-";
  protected HashSet<String> reservedInx = null;

  // shared database connection
  protected Connection conn = null;

  // columns
  protected List<String> colList;

  // extract columns configured as null values
  protected List<String> nullValueList;

  // source date column
  protected String srcDate;

  // history start date column
  protected String histStart;

  // history end date column
  protected String histEnd;

  protected String endDate;

  // sequential history columns
  protected String histIdStart;
  protected String histIdEnd;

  protected String endId;
  protected long endIdLong;

  protected Timestamp runtime;

  protected long runId;

  // main sql table cmd statement
  protected String sql;

  protected List<Integer> tmpTableList = new ArrayList<>();

  // column name maps - source table -> column name map
  protected Map<String, ColumnNameMap> colMaps = new HashMap<>();

  // Shared
  protected String diag = null;

  protected long diagTimer = 0;

  int threadInx = 1;

  // Stats list
  protected Map<String, String> statsList = new HashMap<>();

  protected int fId;

  protected int errTab = 0;

  protected int allTab = 0;

  protected int procTab = 0;

  /**
   * Create/return a connection to database (Generic version)
   */
  public Connection createConn() throws Exception {
    try {
      JdbcDriverLoader.load(getDriver());
    } catch (ClassNotFoundException ex) {
      // createConnRetry recognises a missing driver by this exact message prefix and stops
      // retrying, so the text must stay in step with that check.
      throw new Exception("Driver not found for " + ex.getMessage());
    }
    // The caller owns the returned connection and must close it; getDbUrl and getDriver supply the
    // dialect-specific parts.
    Connection c = DriverManager.getConnection(getDbUrl(), params.get(CONFIG_DB_UID), params.get(CONFIG_DB_PWD));
    return c;
  }

  /**
   * Test the dest DB connection
   * @return null if ok, exception message if error
   */
  @Override
  public String testConn() {
    try {
      // This opens a separate connection and closes it at once, so the shared conn is never
      // touched by a test.
      Connection c = createConn();
      c.close();
      return null;
    } catch (Exception ex) {
      return ex.getMessage();
    }
  }

  /**
   * Test connection and if error then flag it as E->error
   */
  @Override
  public ConnectionStatus testConnForError() {
    // A status on which setError is never called is what the caller receives when the connection
    // succeeds.
    ConnectionStatus error = new ConnectionStatus();
    try {
      Connection c = createConn();
      c.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      error.setError(null, "E", ex.getMessage(), null);
    }
    return error;
  }

  /**
   * Try, and keep trying to connect - until we get a connection.
   * Wait 30 seconds between retries.
   */
  public Connection createConnRetry() {
    // The loop has no exit condition; it ends only by returning a connection or by returning null
    // for a missing driver or an interrupt. i counts attempts starting at 1.
    for (int i = 1; 1 == 1; i++) {
      try {
        long connStart=System.currentTimeMillis();
        Connection conn = createConn();
        // A null connection is turned into an exception so that it takes the same metrics, logging
        // and retry path as a thrown failure.
        if (conn == null) throw new Exception(ErrorCode.RLD112.format());
        // Update connection metrics (destination)
        double latency = (System.currentTimeMillis() - connStart) / 1000.0;
        FlowMetrics.setConnectionLatency("destination", latency);
        FlowMetrics.setConnectionUp("destination", true);
        // The count logged is the attempt number that succeeded, so success on the third pass logs
        // 3.
        if (i > 1) Central.log(LogMessage.LOG_TYPE.INFO, "Info(RLD117): Connection resumed after " + i + " retries");
        return conn;
      } catch (Exception ex) {
        // Update connection metrics (destination failure)
        FlowMetrics.setConnectionUp("destination", false);
        FlowMetrics.recordConnectionError("destination", "connection");
        // Fail fast on a missing JDBC driver - retrying won't make the driver appear
        if (ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for ")) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RLD118, ex);
          return null;
        }
        // A retry is recorded only for failures that will actually be retried.
        FlowMetrics.recordConnectionRetry("destination");

        Central.setSIStatus("E", "Connection Error (" + ex.getMessage() + ")");
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RLD117, "Connection error " + ex);
        Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in 30 seconds...");
        // From the fourth failed attempt onward, every further failure sends another LDR500 topic
        // message.
        if (i > 3) {
          Central.sendTopicMessage("LDR500", "Flow: Error - keep retrying",
              "Exception: " + ex.getCause() + "\nStage(LDR500): " + "None" + "\n"
                  + "Error connecting to Dest. Database");
        }
        try {
          // refresh connection details
          Map<String, String> map = Central.getConfigManager()
              .getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
          // The destination parameters are re-read from the site config before each retry, so
          // changed credentials or host take effect on the next attempt. If the read fails, the
          // error is logged and the retry uses the params already set.
          setParams(map);
        } catch (Exception ex2) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RLD121, "loading parameters - " + ex2);
        }
        try {
          Thread.sleep(CONN_RETRY_MS);
        } catch (InterruptedException ex2) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }
  }

  /**
   * get the primary key for the table - as a comma delim string
   *
   * @param tab - table name
   * @return pkey field list or null if none
   */
  protected String getPKey(String tab) {
    // A new ConfigTabList is built on each call, so the current config is read every time.
    ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    Map<String, String> map = ct.getTabDetails(tab);
    String pkey = null;
    // if no map then no config - leave pkey as null
    if (map != null) pkey = map.get("pkey");

    return pkey;
  }

  /**
   * Create table schema in database Database specific
   *
   * @param s - create scheme statement record
   */
  @Override
  public void create(String s) {
    // A null or blank record logs RL204 and creates nothing.
    if ((s != null) && (!s.trim().isEmpty())) {
      TableDef def = StructRecord.parse(s);
      if (def == null) {
        // the record could not be parsed into a table definition with a table name
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL205,
            "Malformed create record - missing table name: "
                + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
        return;
      }
      // Subclasses can reshape the parsed definition through intake before it reaches create(def,
      // true, null).
      create(intake(def));
      return;
    }
    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL204);
  }

  /**
   * Intake hook for a parsed create-table record. Base implementation is the identity.
   */
  protected TableDef intake(TableDef def) {
    return def;
  }

  /**
   * Create the destination table from its TableDef.
   *
   * @param def
   */
  public void create(TableDef def) {
    // newTable is true and there is no rebuild target, so this is the normal path to create,
    // truncate or rebuild the table.
    create(def, true, null);
  }

  /**
   * @param def      the source table definition.
   * @param newTable whether the column name map may register names for a table that is not kept as it is.
   * @param rebuild  when set, build a replacement table under {@code rebuild.target()} instead of the destination.
   */
  protected void create(TableDef def, boolean newTable, Rebuild rebuild) {
    // tab is the key used for all config lookups, while dstTable is the name used in the DDL and
    // for the lock.
    String tab = TabUtils.toConfigTableKey(def.table());
    // Resolve the destination name - both the DDL and the lock target it.
    String dstTable = getDestTab(def.table());
    Central.log(LogMessage.LOG_TYPE.INFO, "Creating table " + dstTable + "...");

    ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    boolean histTable = ct.isLoadPkeyHist(tab);

    ct.isExtractDelta(tab);
    boolean changeTable = ct.isLoadChanges(tab);
    boolean insertTable = ct.isLoadInsert(tab);  // Load Insert only
    boolean appendTable = ct.isLoadAppend(tab);
    // Only key-merged and history tables keep the source key as their primary key: the other
    // loads insert rows by value or as a log, where a key repeats.
    String pkey = (histTable || ct.isLoadPkey(tab)) ? getPKey(tab) : null;

    Central.getExtractor();

    // Truncate on initial load only when the option equals "y" in any case; the option defaults to
    // "n".
    boolean isTruncate = Central.getConfigManager()
        .getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST,
            ConfigManager.CONFIG_SETTINGS_DST_OPT_INIT_TRUNCATE, "n").toLowerCase().equals("y");
    // keep the case of destination identifiers when configured
    boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
        ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
    // Only elements 1 and 2 of the split are used here, as the schema and the table.
    String[] tabFld = TabUtils.splitDestTable(dstTable);
    boolean isPresent = false;
    boolean schemaExists = false;
    try {
      // The table is checked only when the schema exists, because a missing schema implies a
      // missing table.
      schemaExists = isSchemaExists(tabFld, keepCase);
      if (schemaExists) {
        // Check table existence
        isPresent = isTableExists(tabFld, keepCase);
      }
    } catch (SQLException ex) {
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL187, ex + " checking whether table "
          + dstTable + " exists");
      // A failed existence check aborts create before any DDL runs and before the lock is taken.
      throw new IngestException(ErrorCode.RL187.format(ex), ex);
    }
    // A pre-existing history/append/initial-truncate table is kept as it is.
    boolean tableKept = isPresent && (histTable || appendTable || isTruncate);
    StringBuffer crtab = new StringBuffer();
    // Build the source -> destination column name map for this table.
    ColumnNameMap colMap = buildColMap(def, newTable && !tableKept);

    // Attribute DDL: the autoincrement pairing is only allowed on a plain table with a primary key.
    boolean plainTable = !(histTable || appendTable || changeTable || insertTable);
    // A pkey of "  " counts as no primary key, which also rules out autoincrement.
    boolean hasPk = pkey != null && !pkey.trim().isEmpty();
    DestinationAttributes keptAttrs = rebuild == null
        ? DestinationAttributes.NONE
        : rebuild.attrs();
    // A rebuild always gets attribute DDL, even for a kept table, because it builds a new table
    // from the kept attributes.
    AttributeDdl attrDdl = (tableKept && rebuild == null)
        ? AttributeDdl.NONE // the kept table is used as it is - no attribute DDL is emitted
        : buildAttributeDdl(def, colMap, dstTable, plainTable, hasPk, keptAttrs);

    // destination column names, in DDL order
    List<String> destColumnNames = new ArrayList<>();

    // For columns id and name this builds "<id> <type><attrs>,<name> <type><attrs>", with a comma
    // only between columns.
    for (int i = 0; i < def.columns().size(); i++) {
      String destCol = colMap.destAt(i);
      destColumnNames.add(destCol);
      crtab.append(wrap(destCol));
      crtab.append(" ");
      crtab.append(getType(def.columns().get(i).type()));
      // Attribute DDL rides after the type; empty when there is nothing to apply
      crtab.append(attrDdl.clauses(i));
      if (i < def.columns().size() - 1) crtab.append(",");
    }

    // Only add meta data columns for history, append and insert tables
    if (histTable || appendTable || insertTable) {
      // The metadata column names are lower-cased; an empty name leaves out that column.
      srcDate = Central.getConfigManager()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "src_date", "").toLowerCase();
      histStart = Central.getConfigManager()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "hist_start", "").toLowerCase();
      // hist_end is read without a default and is always appended, unlike the other metadata
      // columns.
      histEnd = Central.getConfigManager()
          .getParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "hist_end").toLowerCase();
      histIdStart = Central.getConfigManager()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "hist_id_start", "").toLowerCase();
      histIdEnd = Central.getConfigManager()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "hist_id_end", "").toLowerCase();

      // create columns at table end
      if (emrTable) {
        // These three columns are added only when emrTable is set, and they come before the date
        // columns.
        crtab.append(",pkey_hash VARCHAR(32),rec_hash VARCHAR(32),curr_flag CHAR(1)");
        destColumnNames.add("pkey_hash");
        destColumnNames.add("rec_hash");
        destColumnNames.add("curr_flag");
      }

      // date meta columns use the dialect's metadata timestamp type, id columns BIGINT
      String tsType = getMetadataTimestampType();
      // For example, src_date=src_dt, hist_start empty, hist_end=end_dt and both id settings empty
      // give ",src_dt <ts>,end_dt <ts>".
      crtab.append((srcDate.length() == 0 ? "" : "," + srcDate + " " + tsType) + (histStart.length()
          == 0 ? "" : "," + histStart + " " + tsType) + "," + histEnd + " " + tsType
          + (histIdStart.length() == 0 ? "" : "," + histIdStart + " " + getType("BIGINT"))
          + (histIdEnd.length() == 0 ? "" : "," + histIdEnd + " " + getType("BIGINT")));
      // Append meta columns to the destination column list
      if (srcDate.length() != 0) destColumnNames.add(srcDate);
      if (histStart.length() != 0) destColumnNames.add(histStart);
      destColumnNames.add(histEnd);
      if (histIdStart.length() != 0) destColumnNames.add(histIdStart);
      if (histIdEnd.length() != 0) destColumnNames.add(histIdEnd);
    }

    // Add change type and sequence columns for tables that load changes
    if (changeTable) {
      // Change-loading tables end with the change type and the sequence number, after any metadata
      // columns.
      crtab.append(",chg_type_ " + getType("CHAR(1)"));
      crtab.append("," + SEQ_NO_COL + " " + getType("INTBYTE(4)"));

      destColumnNames.add("chg_type_");
      destColumnNames.add(SEQ_NO_COL);
    }

    // Every lifecycle change to a destination table runs under that table's lock.
    ReentrantLock destLock = getDestTableLock(tabFld[1], tabFld[2]);
    // The flag becomes true only when the whole DDL block completes without an exception.
    boolean ensureCdcBuffer = false;
    destLock.lock();
    try {
    try {
        setupSession(conn);
        // The rebuild path never creates the schema or touches the destination table; it only
        // builds the replacement under rebuild.target().
        if (rebuild != null) {
            // Build a replacement table under the rebuild target with the retained destination keys.
            String cleanPkey = buildCleanPkey(pkey, dstTable, colMap);
            // The supplied keys are filtered against the new column list before they go into the
            // CREATE.
            DestinationKeySpec keySpec = applyKeyRetention(rebuild.keys(), destColumnNames, dstTable);
            sql = getCreateTableSql(
                rebuild.target(),
                crtab.toString(),
                cleanPkey,
                histTable,
                keySpec,
                attrDdl);
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
            Central.log(LogMessage.LOG_TYPE.INFO, "Built replacement table " + rebuild.target() + " for " + dstTable);
            // Returning here still releases the lock in finally, but it leaves ensureCdcBuffer
            // false, so a rebuild never ensures the CDC buffer.
            return;
        }
        // Use tabFld[1] (schema part) from the split table
        sql = "CREATE SCHEMA " + tabFld[1];
        // Create schema if necessary
        if (!schemaExists) {
            // The schema is created only when the earlier check found it missing.
            sql = getSchemaSql(tabFld[1]);
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
        }
        // The table is missing: reinstate it from a rebuild residue if one is left over.
        if (!isPresent && schemaExists) {
            // If a residue is reinstated, isPresent becomes true and the table then takes the
            // truncate or rebuild branch below.
            isPresent = reinstateRebuiltTableFromResidue(
                    dstTable,
                    keepCase);
        }
        // Branch order: truncate an existing plain table, else rebuild it, else leave an existing
        // history or append table alone, else create the table.
        if (isPresent && !histTable && !appendTable && isTruncate) {
            sql = "TRUNCATE TABLE " + dstTable;
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
            // afterTableReset runs after every branch that empties or replaces the table, but not
            // for a table that is left as it is.
            afterTableReset(dstTable);
            Central.log(LogMessage.LOG_TYPE.INFO, "Truncated table " + dstTable);
        } else if (isPresent && !histTable && !appendTable) {
            // Rebuild: create a new table with the current columns and the existing destination keys,
            // then swap it in place of the existing table.
            String cleanPkey = buildCleanPkey(pkey, dstTable, colMap);
            // The keys are read from the existing destination table before it is replaced, so the
            // new table keeps them.
            DestinationKeySpec keySpec = snapshotKeys(dstTable, destColumnNames);
            String newFqn = getScratchTableName(dstTable, TABLE_REBUILD_NEW_SUFFIX);
            dropTable(newFqn); // clear a residue left by an interrupted prior attempt
            sql = getCreateTableSql(
                    newFqn,
                    crtab.toString(),
                    cleanPkey,
                    histTable,
                    keySpec,
                    attrDdl);
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
            // The new table replaces the existing one only after its CREATE has succeeded.
            swapInRebuiltTable(dstTable, newFqn);
            afterTableReset(dstTable);
            Central.log(LogMessage.LOG_TYPE.INFO, "Recreated table " + dstTable + " preserving destination keys");
        } else if (isPresent) {
            // Only existing history or append tables reach this branch.
            Central.log(LogMessage.LOG_TYPE.INFO, "Table " + dstTable + " already exists");
        } else {
            String cleanPkey = buildCleanPkey(pkey, dstTable, colMap);
            // A brand-new table has no destination keys to keep, so an empty key spec is passed.
            sql = getCreateTableSql(
                    dstTable,
                    crtab.toString(),
                    cleanPkey,
                    histTable,
                    DestinationKeySpec.empty(),
                    attrDdl);
            try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
                stmt.execute();
            }
            afterTableReset(dstTable);
            Central.log(LogMessage.LOG_TYPE.INFO, "Created table " + dstTable);
        }
    } catch (SQLException ex) {
        // sql is a field, so the log shows the last statement assigned before the failure.
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL186, ex + " parsing line\n" + Tokenizer.dumpLine(sql));
        throw new IngestException(ErrorCode.RL186.format(ex), ex);
    }
    ensureCdcBuffer = true;
    } finally {
      destLock.unlock();
    }
    // Ensure the CDC buffer only after the destination lock is released, and only when this thread
    // holds no outer lock on the table.
    if (ensureCdcBuffer && destLock.getHoldCount() == 0) {
      ensureCdcBufferOffLock(tab, def.table());
    }
  }

  /** Database-specific source-attribute rules. Default null = no attribute DDL. */
  protected SingleStoreAttributeDdl getAttributeRules() {
    // A null here makes buildAttributeDdl return NONE, so dialects without rules emit no attribute
    // clauses.
    return null;
  }

  /**
   * Build the attribute DDL for this table: per-column clauses, the autoincrement column and table options.
   * Returns {@link AttributeDdl#NONE} when there is nothing to apply or the dialect has no attribute rules.
   *
   * @param plainTable true on the plain-table path (no history/append/changes/insert)
   * @param hasPk      true when the table has a defined primary key
   * @param kept       attributes kept from the existing destination table
   */
  protected AttributeDdl buildAttributeDdl(
      TableDef def,
      ColumnNameMap colMap,
      String dstTable,
      boolean plainTable,
      boolean hasPk,
      DestinationAttributes kept) {

    // Source attributes apply only when the record carries them and the feature is enabled in
    // config.
    boolean withSource = def.hasAttributes() && ConfigManager.isSourceAttributesEnabled();
    // Nothing to apply: neither source attributes nor kept destination attributes
    if (!withSource && kept.isEmpty()) {
      return AttributeDdl.NONE;
    }
    SingleStoreAttributeDdl rules = getAttributeRules();
    if (rules == null) {
      return AttributeDdl.NONE;
    }
    List<String> notes = new ArrayList<>();
    List<String> keptNotes = new ArrayList<>();
    // A kept integer column that already carries autoincrement reserves the autoincrement for itself.
    String reserved = null;
    // The loop header stops this scan unless the table is plain and has a primary key; the first
    // kept integer autoincrement column wins.
    for (int i = 0; i < def.columns().size() && plainTable && hasPk; i++) {
      String destCol = colMap.destAt(i);
      ColumnAttrs k = kept.of(destCol);
      // The kept autoincrement counts only if the column's destination base type is an integer
      // type.
      if (k != null && k.autoIncrement() && SingleStoreAttributeDdl.isIntegerType(ColumnDefinitionUtil.baseTypeName(getType(
              def.columns().get(i).type())))) {
        reserved = destCol;
        break;
      }
    }
    // At most one column gets autoincrement; kept destination attributes win over source attributes.
    String autoIncCol = null;
    List<String> clauses = new ArrayList<>();
    for (int i = 0; i < def.columns().size(); i++) {
      TableDef.Column c = def.columns().get(i);
      String destCol = colMap.destAt(i);
      String type = getType(c.type());
      // For example, with reserved="id", a column "code" is not allowed autoincrement but "id" is;
      // once one column takes it, no later column can.
      boolean allowAutoInc = plainTable && hasPk && autoIncCol == null && (reserved == null || reserved.equals(destCol));
      ColumnAttrs source = withSource ? c.attrs() : null;
      boolean existing = kept.has(destCol);
      // Kept destination attributes replace the source attributes for any column that the kept set
      // has.
      AttributeDdl.Column col = rules.column(destCol, existing ? kept.of(destCol) : source, type, plainTable, allowAutoInc, notes);
      if (existing && !ColumnAttrs.isEmpty(source)) {
        // Report where the kept attributes differ from what the source would have applied
        String theirs = rules.column(destCol, source, type, plainTable, allowAutoInc, new ArrayList<>()).clauses();
        if (!theirs.equals(col.clauses())) {
          keptNotes.add(destCol + ": kept" + orNothing(col.clauses()) + ", the source has" + orNothing(theirs));
        }
      }

      // autoIncCol is set at most once, because allowAutoInc is false for every column after the
      // first match.
      if (col.autoIncrement()) {
        autoIncCol = destCol;
      }
      // Clauses are indexed like def.columns(), which create relies on when it calls
      // attrDdl.clauses(i).
      clauses.add(col.clauses());
    }

    // Table options: from the source when nothing is kept, else from the kept table
    String options;
    // With nothing kept, table options come from the source, or are empty when source attributes
    // are off.
    if (kept.isEmpty()) {
        options = withSource ? rules.tableOptions(def.attrs(), notes) : "";
    } else {
        options = rules.tableOptions(kept.table(), notes);
      // When source attributes are off, theirs equals options, so no difference is reported.
      String theirs = withSource && def.attrs() != null ? rules.tableOptions(def.attrs(), new ArrayList<>()) : options;
      if (!theirs.equals(options)) {
          keptNotes.add("table default: kept" + orNothing(options) + ", the source has" + orNothing(theirs));
        }
    }
    if (!notes.isEmpty()) {
      // All notes for a table are joined with "; " into a single warning per code.
      AttributeWarnings.warn(ErrorCode.SAT003, dstTable, String.join("; ", notes));
    }
    if (!keptNotes.isEmpty()) {
      AttributeWarnings.warn(ErrorCode.SAT006, dstTable, String.join("; ", keptNotes));
    }
    // autoIncCol may be null, and options may be empty.
    return new AttributeDdl(clauses, autoIncCol, options);
  }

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
        boolean insertTable = ct.isLoadInsert(tab);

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
        // hist_id_start, hist_id_end, each only when its configured name is non-empty; create
        // gives history, append and insert tables these columns.
        if (histTable || appendTable || insertTable) {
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

        // Change tables always get chg_type_ typed as create types it, getType("CHAR(1)"), and the
        // sequence column typed by getType("INTBYTE(4)"); a destination lacking either at these
        // positions makes change rebuild.
        if (changeTable) {
            // chg_type_
            MDColumn mc = new MDColumn();
            mc.colName = "chg_type_";
            setColType(mc, "CHAR(1)");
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

  /*
   * Provides the shared base for relational destination loaders: it reads destination table
   * structure through JDBC, builds and caches destination column-name maps, assembles CREATE TABLE
   * text and staging object names, and manages the per-table CDC routing buffer (STGCDC_ tables).
   * Onboard work can bind a connection to the calling thread through threadConn, either a dedicated
   * one (runOnboardIsolated) or a caller-owned one (runOnboardOnConnection). The shared conn is
   * opened lazily by ensureConnection, and only while no thread binding exists. For delta loads,
   * shouldRouteDeltaToCdcBuffer decides the route, getDeltaMergeTargetFqn creates the buffer on
   * demand, and buildPkeyMergeInsertSelectList adds the buffer-only columns. cdcBufferSeedBacklog is
   * static, so every loader instance shares it.
   * getTableKey, getStagingTableKey, getStagingShardColumns, getStagingDistribution and
   * getCreateTableSql return plain defaults here, and a provider subclass may override them to
   * change the generated DDL.
   */

	/**
	 * Retrieves the structure of the given destination table.
	 * 
	 * @param dstTable
	 * @return MDTable containing the table structure
	 * @throws SQLException
	 */
	protected MDTable getDestTabStruct(String dstTable, Connection conn) throws SQLException {
		// Declared outside the try so the finally block can close it if reading the rows throws
		// partway.
		java.sql.ResultSet rs = null;
		Central.log(LogMessage.LOG_TYPE.INFO, "Checking table " + dstTable + "...");

		// Yields {catalog, schema, table}; the connection overload used here ignores the
		// connection in this class, so a subclass override of it changes what is probed.
		String[] tab = getColMetaParams(dstTable, conn);
		MDTable mt = new MDTable(dstTable);
		DatabaseMetaData dmd = conn.getMetaData();

		boolean hasEnum = false;
		try {
			// A null column pattern returns every column, and JDBC orders getColumns rows by
			// ordinal position, which the enum fix-up below depends on.
			rs = dmd.getColumns(tab[0], tab[1], tab[2], null);
			while (rs.next()) {
				MDColumn mc = new MDColumn();
				mc.colName = rs.getString("COLUMN_NAME");
				mc.colType = rs.getString("TYPE_NAME");
				mc.sqlColType = rs.getInt("DATA_TYPE");
				mc.colSize = rs.getInt("COLUMN_SIZE");
				mc.colScale = rs.getInt("DECIMAL_DIGITS");
				// AUTO_INCREMENT is the only column attribute observed here, via the
				// IS_AUTOINCREMENT JDBC hint (see isAutoIncrement).
				mc.attrs = ColumnAttrs.observed(null, isAutoIncrement(rs));
				mt.colList.add(mc);
				// Matches any type name starting with "enum" in any case, e.g. "ENUM"; only the
				// presence of one such column triggers the second query.
				if (mc.colType.toLowerCase().startsWith("enum")) {
					hasEnum = true;
				}
			}
			// Closed and nulled here, before the second query opens its own result set, so the
			// finally block does not close it a second time.
			rs.close();
			rs = null;

			if (hasEnum && SIAvroFile.isMysql()) {
				// Retrieve the full enum definitions from SHOW COLUMNS instead of the
				// DatabaseMetaData type name
				String s = "SHOW COLUMNS FROM " + SqlIdentifiers.qualifiedAllowingSpecial(tab[0], tab[2], SqlIdentifiers.Dialect.BACKTICK);
				try (PreparedStatement stmt = conn.prepareStatement(s);
						ResultSet rs2 = stmt.executeQuery()) {
					// Pairs SHOW COLUMNS rows with colList by 1-based position. Column 2 of SHOW
					// COLUMNS is the full Type text, so a column read as "ENUM" becomes, e.g.,
					// "enum('a','b')", while non-enum entries keep their metadata type.
					int inx = 1;
					while (rs2.next()) {
						if (mt.colList.get(inx-1).colType.toLowerCase().startsWith("enum")) {
							mt.colList.get(inx-1).colType = rs2.getString(2);
						}
						inx++;
					}
				} catch (SQLException ex) {
					throw ex;
				}
			}					
		} catch (SQLException ex) {
			// The failure is logged and rethrown, so a failed read is never taken for a table
			// without columns.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL817, "getting details of table " + tab[0] + "." + tab[2] + " - " + ex);
			throw ex;
		} finally {
			if (rs != null) {
				try {rs.close();} catch (Exception e) {}
			}
		}		

		return mt;
	}

	/**
	 * Observes AUTO_INCREMENT via the IS_AUTOINCREMENT JDBC metadata hint. A missing or unreadable
	 * hint reads as false, so the attribute is never invented.
	 *
	 * @param rs metadata ResultSet positioned on a row of {@code DatabaseMetaData.getColumns}
	 * @return true only when the driver explicitly reports IS_AUTOINCREMENT = YES
	 */
	private static boolean isAutoIncrement(ResultSet rs) {
		try {
			// equalsIgnoreCase also returns false for a null hint, so a column without
			// IS_AUTOINCREMENT reads as not auto-increment.
			return "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
		} catch (SQLException ex) {
			return false; // non-conforming driver: never invent the attribute
		}
	}

	/**
	 * Returns the parsed 3-element table name array for this destination table.
	 *
	 * @param tab schema-qualified destination table name
	 * @return array { catalog, schema, table }
	 */
	public String[] getColMetaParams(String tab) {
		// Parse the schema out, if there is one.
		String fld[] = TabUtils.splitDestTable(tab);
		// Copies the first three split fields into a new array, so the result always has exactly
		// three elements.
		String[] params = new String[3];
		params[0] = fld[0];
		params[1] = fld[1];
		params[2] = fld[2];
		return params;
	}

	/**
	 * Same result as the one-argument form; getDestTabStruct calls this overload, so overriding it
	 * redirects the metadata probe.
	 */
	public String[] getColMetaParams(String tab, Connection c) {
		return getColMetaParams(tab);
	}

	/**
	 * Wraps each primary-key column name of a comma-separated key-column list in the dialect's
	 * identifier quoting. Trims each name, looks up its destination column in {@code colMap}, and
	 * joins the wrapped destination columns with {@code ","}.
	 *
	 * @param pkey the source primary-key string (comma-separated), possibly null/empty
	 * @param dstTable the destination table name (error message context)
	 * @param colMap the destination column map
	 * @return the wrapped, comma-joined key columns; never null (empty string when {@code pkey} is
	 *         null/empty)
	 * @throws IngestException if a key column is absent from {@code colMap}
	 */
	protected String buildCleanPkey(String pkey, String dstTable, ColumnNameMap colMap) {
		// Stays empty when pkey is null or empty, which gives the documented "" result.
		StringBuilder cleanPkey = new StringBuilder();
		if (pkey != null && pkey.length() > 0) {
			String fld[] = pkey.split(",");
			for (int i=0; i<fld.length; i++) {
				if (i > 0) {
					cleanPkey.append(",");
				}
				// Trimming lets "id, ts" match map entries "id" and "ts"; e.g. with id->ID and
				// ts->TS the result is wrap(ID) + "," + wrap(TS).
				String pkCol = fld[i].trim();
				// A null map finds no column, so any non-empty pkey then throws, and the message
				// shows "[]".
				String destCol = (colMap == null) ? null : colMap.destFor(pkCol);
				if (destCol == null) {
					throw new IngestException(ErrorCode.RL397.format(
						"primary key column '" + pkCol + "' not found among destination columns "
						+ (colMap == null ? "[]" : colMap.destNames()) + " for table " + dstTable));
				}
				cleanPkey.append(wrap(destCol));
			}
		}
		return cleanPkey.toString();
	}

	/**
	 * @return the destination column map for the given table, or null if none has been built.
	 */
	protected ColumnNameMap colMapFor(String tab) {
		// Returns null until buildColMap has run for this exact table string, since that string is
		// the cache key.
		return colMaps.get(tab);
	}

	/**
	 * Builds a table's destination column map. Delegates to the two-argument overload with
	 * {@code literalOwnerFirst} set to false.
	 *
	 * @param rec the table metadata record
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(String rec) {
		return buildColMap(rec, false);
	}

	/**
	 * Builds a table's destination column map and caches it for {@link #colMapFor(String)}.
	 *
	 * @param rec the table metadata record
	 * @param literalOwnerFirst passed through to {@link ColumnNameMap#build}
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(String rec, boolean literalOwnerFirst) {
		// When the record carries no table definition, build from its table name with no columns.
		TableDef def = StructRecord.parse(rec);
		// When parse returns null, the fallback builds from the record's table name with an empty
		// column list, and that list later skips persisting.
		return (def != null)
			? buildColMap(def, literalOwnerFirst)
			: buildColMap(StructRecord.tableOf(rec), new ArrayList<String>(), literalOwnerFirst);
	}

	/**
	 * Builds a table's destination column map from a parsed table definition and caches it in
	 * {@link #colMaps}. Column names are passed through {@link #renameReserved}.
	 *
	 * @param def the parsed table definition
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(TableDef def, boolean literalOwnerFirst) {
		return buildColMap(def.table(), def.names(), literalOwnerFirst);
	}

	private ColumnNameMap buildColMap(String table, List<String> colNames, boolean literalOwnerFirst) {
		// The stored mapping for the table is read through ct.getColMap before building, and the
		// result is written back through ct.setColMap.
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// Build the map from the column names and the stored mapping for the table, then persist
		// the resolved map.
		ColumnNameMap colMap = ColumnNameMap.build(colNames, this::renameReserved, ConfigTabList.decode(table),
			ct.getColMap(table), literalOwnerFirst);
		// Persist only a non-empty map, so an empty column list does not wipe a stored mapping.
		if (!colNames.isEmpty()) {
			// Guarded so an empty column list cannot overwrite a stored mapping with an empty
			// record.
			ct.setColMap(table, colMap.namesToRecord());
		}
		// Each build replaces any earlier cache entry for the same table, so colMapFor returns the
		// latest map.
		colMaps.put(table, colMap);
		return colMap;
	}

	/**
	 * Generates the destination, provider-specific CREATE TABLE statement.
	 * 
	 * @param tab
	 * @param cols
	 * @param pkey
	 * @param isHist
	 * @return
	 */
	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist) {
		// Shorthand for callers without distribution keys: an empty DestinationKeySpec is passed
		// on.
		return getCreateTableSql(tab, cols, pkey, isHist, DestinationKeySpec.empty());
	}

	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist, DestinationKeySpec keySpec) {
		// Passes AttributeDdl.NONE so the six-argument form receives no attribute clauses.
		return getCreateTableSql(tab, cols, pkey, isHist, keySpec, AttributeDdl.NONE);
	}

	/**
	 * Generates the CREATE TABLE statement. The default ignores {@code isHist}, {@code keySpec} and
	 * {@code attrDdl} and appends {@link #getTableKey(String)} after the column list; providers may
	 * override it to emit additional clauses.
	 */
	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist, DestinationKeySpec keySpec, AttributeDdl attrDdl) {
		// E.g. tab "s.t" and cols "a INT" give "CREATE TABLE s.t(\na INT\n)\n" followed by
		// getTableKey(pkey), which is "" by default.
		return "CREATE TABLE " + tab + "(\n" + cols + "\n)\n" + getTableKey(pkey);
	}
	
	/**
	 * Returns any provider-specific DDL appended after the destination column list.
	 *
	 * @param pkey primary-key columns (may be null)
	 * @return the clause, or "" if the provider applies defaults
	 */
	protected String getTableKey(String pkey) {
		return "";
	}

	/**
	 * Returns any provider-specific DDL appended after a staging table's column list.
	 * */
	protected String getStagingTableKey(String pkey) {
		return "";
	}

	protected String getStagingShardColumns(SITabFile tf) {
		// By default the staging shard columns are the configured pkey string as it stands, which
		// may be null.
		return tf.pkey;
	}

	/** The physical distribution model a staging table requests at creation time. */
	protected enum StagingDistribution {
		/**
		 * Each prefix ends with a space so the table name can be appended directly.
		 */
		DISTRIBUTED("CREATE TABLE ", true),
		/**
		 * Reference tables report allowsShardKey() false, unlike DISTRIBUTED.
		 */
		REFERENCE("CREATE REFERENCE TABLE ", false);

		private final String createPrefix;
		private final boolean shardable;

		StagingDistribution(String createPrefix, boolean shardable) {
			this.createPrefix = createPrefix;
			this.shardable = shardable;
		}

		String createPrefix() {
			return createPrefix;
		}

		boolean allowsShardKey() {
			return shardable;
		}
	}

	/** Onboard work run against a populated source-table file. */
	@FunctionalInterface
	public interface OnboardTabCallback<T> {
		/**
		 * May throw any exception; the run methods pass it on to their caller unchanged.
		 */
		T apply(SITabFile tf) throws Exception;
	}

	/** Staging tables are distributed tables by default. */
	protected StagingDistribution getStagingDistribution(SITabFile tf) {
		return StagingDistribution.DISTRIBUTED;
	}

	/**
	 * Builds and returns the name for a staging table: {@code STG*_dst_tab}, placed
	 * in the staging schema (see {@link #getStagingSchema(SITabFile)}).
	 * 
	 * @param tf the onboarding table file
	 * @param inx 0 gives the table name with no suffix, and the other values give the
	 *   number to be concatenated to the stage name to give it a unique name. Values
	 *   of -1 mean that the table name should be returned instead of the staging table.
	 * 
	 * @return the table name
	 */
	public String getStagingTableName(SITabFile tf, int inx) {
		// -1 bypasses staging entirely: the result is the destination schema and table joined with
		// a dot, with no quoting applied here.
		if (inx == -1) {
			return tf.getDestSchema() + "." + tf.getDestTable();
		}
		// E.g. destination table "orders": inx 0 gives "STG_orders" and inx 2 gives "STG2_orders",
		// both qualified with the staging schema.
		return qualifyStagingObject(tf, "STG" + (inx == 0 ? "" : inx) + "_" + unwrap(tf.getDestTable()));
	}

	/**
	 * Returns the schema that holds staging tables. A configured staging schema takes
	 * precedence; otherwise a configured staging prefix is prepended to the destination
	 * schema; otherwise the destination schema is used.
	 * 
	 * @param tf the onboarding table file
	 * @return the schema name staging artifacts are created under
	 */
	protected String getStagingSchema(SITabFile tf) {
		// The prefix comes from the main section and the staging schema from the site section for
		// the CDC destination; both default to "", which means not configured.
		String dstStgPrefix = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_STG_PREFIX, "");
		String dstStgSchema = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_STG_SCHEMA, "");

		if (dstStgSchema.length() > 0) {
			return dstStgSchema;
		}
		if (dstStgPrefix.length() > 0) {
			// E.g. prefix "stg_" and destination schema "sales" give "stg_sales", left bare or
			// wrapped by quoteStagingLocalName.
			return quoteStagingLocalName(dstStgPrefix + unwrap(tf.getDestSchema()));
		}
		return tf.getDestSchema();
	}

	/**
	 * Builds the backing relation name for CDC routed rows on this table. The relation is
	 * {@code STGCDC_<dst_tab>} in the same staging schema as {@link #getStagingTableName}.
	 * */
	public String getCdcBufferTableName(SITabFile tf) {
		// E.g. destination table "orders" gives "STGCDC_orders" in the staging schema.
		return qualifyStagingObject(tf, "STGCDC_" + unwrap(tf.getDestTable()));
	}

	private String qualifyStagingObject(SITabFile tf, String localName) {
		return getStagingSchema(tf) + "." + quoteStagingLocalName(localName);
	}

	protected String quoteStagingLocalName(String localName) {
		// Names matching NORMAL_IDENT stay unquoted; anything else, including null, goes to wrap.
		if (localName != null && NORMAL_IDENT.matcher(localName).matches()) {
			return localName;
		}
		return wrap(localName);
	}

	/**
	 * CREATE TABLE SQL for the CDC routing buffer table (see {@link #buildStagingCreateSql}).
	 */
	public String getCdcBufferCreateSql(SITabFile tf) {
		// Reuses the staging-table DDL builder with the buffer's qualified name as the target.
		return buildStagingCreateSql(tf, 0, getCdcBufferTableName(tf));
	}

	/**
	 * Creates the CDC buffer relation if it does not exist, using {@link #sqlConn()}.
	 * */
	public void createCdcBufferTable(SITabFile tf) throws SQLException {
		createCdcBufferTable(tf, sqlConn());
	}

	/**
	 * Connection overload: the schema/table probes and the DDL run on the supplied connection.
	 * Creates the staging schema if missing, promotes a leftover rebuild residue if there is one,
	 * and otherwise creates the buffer table when it does not exist.
	 */
	public void createCdcBufferTable(SITabFile tf, Connection onboardConn) throws SQLException {
		String tabName = getCdcBufferTableName(tf);
		// Index 1 of the split name is used as the schema, both in the existence probe and in
		// CREATE SCHEMA.
		String[] tabFld = splitQualifiedTable(tabName);
		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
			ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
		// The schema step is skipped when the name has no schema part.
		if (tabFld[1] != null && tabFld[1].length() > 0 && !isSchemaExists(onboardConn, tabFld, keepCase)) {
			// Stored in the sql field, so it holds the last statement this loader built.
			sql = "CREATE SCHEMA " + tabFld[1];
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.execute();
			}
		}
		// A buffer rebuild interrupted before its swap can leave residue behind; when it is
		// promoted to the live buffer there is nothing more to create.
		if (promoteCdcBufferRebuildResidue(tf, onboardConn)) {
			return;
		}
		if (!isTableExists(onboardConn, tabFld, keepCase)) {
			// A freshly created buffer starts without any stored seed from a previous buffer.
			cdcBufferSeedBacklog.remove(cdcBufferSeedKey(tabName));
			sql = getCdcBufferCreateSql(tf);
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * Drops the CDC routing buffer table together with its stored seed and any rebuild residue.
	 */
	public void dropCdcBufferTable(SITabFile tf) throws SQLException {
		String bufferFqn = getCdcBufferTableName(tf);
		// A later buffer reuses the qualified name, so its stored seed must not survive.
		cdcBufferSeedBacklog.remove(cdcBufferSeedKey(bufferFqn));
		dropTable(bufferFqn);
		// Rebuild residue ({@code …__new}/{@code …__bak}) is dropped best-effort after the buffer.
		dropCdcBufferRebuildResidue(bufferFqn);
	}

	/**
	 * Best-effort drop of CDC buffer rebuild scratch objects ({@code …__new}, {@code …__bak}).
	 * Uses a throwing drop and downgrades a failure to a warning that names the object.
	 */
	protected void dropCdcBufferRebuildResidue(String bufferFqn) {
		// Each suffix is tried separately, so a failure on "__new" still lets "__bak" be dropped.
		for (String suffix : new String[] { "__new", "__bak" }) {
			String residueFqn = getScratchTableName(bufferFqn, suffix);
			try {
				dropTableStrict(residueFqn);
			} catch (SQLException ex) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1037,
					"Could not drop CDC buffer rebuild residue " + residueFqn
					+ " - it still exists and may block a later buffer swap: " + ex);
			}
		}
	}

	/**
	 * True when the backing CDC buffer relation exists.
	 */
	public boolean cdcBufferTableExists(SITabFile tf) throws SQLException {
		return cdcBufferTableExists(tf, sqlConn());
	}

	/** Connection overload of {@link #cdcBufferTableExists(SITabFile)}. */
	public boolean cdcBufferTableExists(SITabFile tf, Connection onboardConn) throws SQLException {
		// Uses the same name split and keep-case option as createCdcBufferTable, so both probe the
		// same relation.
		String[] tabFld = splitQualifiedTable(getCdcBufferTableName(tf));
		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
			ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
		return isTableExists(onboardConn, tabFld, keepCase);
	}

	/**
	 * True when the given qualified table name is a CDC routing buffer relation
	 * ({@code STGCDC_...}).
	 */
	public static boolean isCdcBufferTableName(String tableName) {
		if (tableName == null) {
			return false;
		}
		// A quoted schema can contain '.', so cut the table name at the last UNQUOTED dot
		// and compare against the unquoted STGCDC_ prefix.
		int dot = lastUnquotedDot(tableName);
		// An unqualified name has no unquoted dot and is never reported as a buffer.
		if (dot < 0) {
			return false;
		}
		// The prefix test is case-sensitive, so "stgcdc_x" does not match.
		return stripIdentQuotes(tableName.substring(dot + 1)).startsWith("STGCDC_");
	}

	/**
	 * Removes a matched pair of identifier quotes (backticks or double quotes) from an identifier
	 * part, so a quoted name ({@code `sch.1`}) can be compared against its unquoted logical form.
	 */
	static String stripIdentQuotes(String name) {
		// E.g. "`sch.1`" gives "sch.1"; mismatched quotes, a one-character name or null come back
		// unchanged.
		if (name != null && name.length() >= 2) {
			char first = name.charAt(0);
			char last = name.charAt(name.length() - 1);
			if ((first == '`' && last == '`') || (first == '"' && last == '"')) {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}

	/**
	 * Human-readable buffer row count for log messages (avoids propagating JDBC
	 * failures from SELECT {@code COUNT(*)} on absent or unreachable tables).
	 * */
	public String getCdcBufferRowCountForLog(SITabFile tf) {
		try {
			// A missing buffer reports "0" without running COUNT(*).
			if (!cdcBufferTableExists(tf)) {
				return "0";
			}
			// E.g. 1234567 is formatted as "1,234,567" under the default locale's grouping.
			return String.format("%,d", getTableRowCount(getCdcBufferTableName(tf)));
		} catch (Exception ex) {
			// Any failure, including a failed existence probe, yields a phrase that still reads
			// naturally in a log sentence.
			return "an unknown number of";
		}
	}

	/**
	 * Creates a table file object with destination table name populated, using
	 * {@link #sqlConn()} after making sure a connection is available.
	 *
	 * @param srcTable fully qualified source table name
	 * @return populated SITabFile instance
	 */
	public SITabFile createOnboardTabFile(String srcTable) throws Exception {
		// Opens the shared connection first when no thread-bound connection is active.
		ensureConnection();
		return createOnboardTabFile(srcTable, sqlConn());
	}

	/**
	 * Connection overload of {@link #createOnboardTabFile(String)}. Builds the SITabFile with the
	 * supplied connection.
	 */
	public SITabFile createOnboardTabFile(String srcTable, Connection onboardConn) throws Exception {
		return new SITabFile(Central.getConfigManager(), onboardConn, srcTable, getDestTab(srcTable), true);
	}

	/**
	 * Runs {@code cb} with a new dedicated connection bound to the calling thread only. The
	 * connection is closed afterwards.
	 *
	 * @param srcTable fully qualified source table name
	 * @param cb callback with a populated SITabFile
	 * @return value returned by {@code cb}
	 */
	public <T> T runOnboardIsolated(String srcTable, OnboardTabCallback<T> cb) throws Exception {
		// Each call opens its own connection, which this method alone owns and closes.
		Connection dedicated = createConnRetry();
		try {
			setupSession(dedicated);
			// Bound after setupSession, so code reached from the callback sees a configured
			// session.
			threadConn.set(dedicated);
			try {
				SITabFile tf = new SITabFile(Central.getConfigManager(), dedicated, srcTable,
					getDestTab(srcTable), true);
				return cb.apply(tf);
			} finally {
				// The binding is removed before the connection closes, so the thread never keeps a
				// closed connection bound.
				threadConn.remove();
			}
		} finally {
			dedicated.close();
		}
	}

	/**
	 * Ensures the CDC routing buffer exists for this source table when its deltas are routed to
	 * the buffer.
	 *
	 * @param srcTable the fully-qualified source table
	 * @throws Exception if the buffer cannot be created
	 */
	public void ensureOnboardCdcBuffer(String srcTable) throws Exception {
		ensureOnboardCdcBuffer(srcTable, null);
	}

	/**
	 * As {@link #ensureOnboardCdcBuffer(String)}, but the first attempt runs on the caller-supplied
	 * connection when one is given. Attempts failing because destination metadata is temporarily
	 * unavailable are retried with an increasing delay, each retry on its own dedicated connection,
	 * up to five attempts in all.
	 *
	 * @param srcTable the fully-qualified source table
	 * @param ddlConn caller-owned connection for the first attempt, or {@code null}
	 * @throws Exception if the buffer cannot be created after retrying
	 */
	public void ensureOnboardCdcBuffer(String srcTable, Connection ddlConn) throws Exception {
		// Failed attempts are followed by waits of 250, 500, 750 and 1000 ms, at most 2500 ms in
		// total; the fifth failure is rethrown.
		final int maxAttempts = 5;
		Exception last = null;
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			try {
				// Only attempt 0 uses the caller's connection; retries open a fresh dedicated
				// connection each time.
				Connection onboardConn = (ddlConn != null && attempt == 0) ? ddlConn : null;
				if (onboardConn != null) {
					runOnboardOnConnection(srcTable, onboardConn, onboardCdcBufferCallback());
				} else {
					runOnboardIsolated(srcTable, onboardCdcBufferCallback());
				}
				return;
			} catch (Exception ex) {
				last = ex;
				// Failures other than unavailable metadata are rethrown at once, with no retry.
				if (!isDestinationMetadataUnavailable(ex) || attempt == maxAttempts - 1) {
					throw ex;
				}
				try {
					Thread.sleep(250L * (attempt + 1));
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before the InterruptedException is rethrown,
					// so outer code can still observe it.
					Thread.currentThread().interrupt();
					throw ie;
				}
			}
		}
		if (last != null) {
			throw last;
		}
	}

	private OnboardTabCallback<Void> onboardCdcBufferCallback() {
		return tf -> {
			// The buffer is created only for tables whose deltas route to it; others return null
			// without any DDL.
			if (shouldRouteDeltaToCdcBuffer(tf)) {
				// Calls the single-argument overload, which uses sqlConn() while the onboard
				// connection is bound to this thread.
				createCdcBufferTable(tf);
			}
			return null;
		};
	}

	/**
	 * Runs {@code cb} on a caller-owned connection. The connection is bound to the calling thread
	 * for the duration, then the previous binding is restored. This method does not close it.
	 */
	public <T> T runOnboardOnConnection(String srcTable, Connection onboardConn, OnboardTabCallback<T> cb) throws Exception {
		// The session is set up on every call, even though the caller keeps the connection
		// afterwards.
		setupSession(onboardConn);
		// The previous binding is saved so a nested call restores the outer connection rather than
		// clearing it.
		Connection prev = threadConn.get();
		threadConn.set(onboardConn);
		try {
			SITabFile tf = new SITabFile(Central.getConfigManager(), onboardConn, srcTable,
				getDestTab(srcTable), true);
			return cb.apply(tf);
		} finally {
			if (prev != null) {
				threadConn.set(prev);
			} else {
				threadConn.remove();
			}
		}
	}

	/**
	 * True when the exception or one of its causes reports CTL508 "No columns found", meaning the
	 * destination metadata could not be read; lets {@link #ensureOnboardCdcBuffer(String, Connection)}
	 * retry.
	 */
	static boolean isDestinationMetadataUnavailable(Throwable ex) {
		// Walks the whole cause chain; the code and the text must both appear in the same message
		// for a match.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && msg.contains(ErrorCode.CTL508.getCode()) && msg.contains("No columns found")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the row count for a table via COUNT(*).
	 *
	 * @param tableFqn schema-qualified table name
	 * @return row count
	 * @throws Exception if count fails
	 */
	public long getTableRowCount(String tableFqn) throws Exception {
		ensureConnection();
		return getTableRowCount(tableFqn, sqlConn());
	}

	/** Connection overload of {@link #getTableRowCount(String)}. */
	public long getTableRowCount(String tableFqn, Connection onboardConn) throws Exception {
		// tableFqn is concatenated as given, so it must already be qualified and quoted; when no
		// row is returned, 0 is the result.
		String sql = "SELECT COUNT(*) FROM " + tableFqn;
		try (PreparedStatement stmt = onboardConn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				return rs.getLong(1);
			}
		}
		return 0L;
	}

	/**
	 * Creates a new destination connection with its session set up.
	 *
	 * @return a new, fully configured destination connection
	 * @throws Exception if the connection cannot be created
	 */
	public Connection createOnboardConnection() throws Exception {
		// Not stored in conn: the caller owns this connection and must close it.
		Connection onboardConn = createConn();
		setupSession(onboardConn);
		return onboardConn;
	}

	/**
	 * Ensures the shared connection is open when no thread-bound connection is active.
	 *
	 * @throws Exception if the connection cannot be opened
	 */
	protected void ensureConnection() throws Exception {
		// A thread-bound connection being present means the shared conn is neither opened nor
		// checked.
		if (threadConn.get() != null) {
			return;
		}
		if (conn == null || conn.isClosed()) {
			conn = createConn();
			setupSession(conn);
		}
	}

	/**
	 * Returns the fully qualified destination table name.
	 */
	protected String getDestTableFqn(SITabFile tf) {
		// Same format as getStagingTableName(tf, -1).
		return tf.getDestSchema() + "." + tf.getDestTable();
	}

	/**
	 * Resolves the onboarding state of a table from its configured table details.
	 * */
	protected XlOnboardState getOnboardState(SITabFile tf) {
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// The onboarding state is looked up by the source table name, not the destination name.
		Map<String, String> map = ct.getTabDetails(tf.getSourceTable());
		return XlOnboardState.fromTableConfig(map);
	}

	/**
	 * True when the table has a configured, non-blank primary key.
	 */
	protected boolean hasConfiguredPrimaryKey(SITabFile tf) {
		// A whitespace-only pkey counts as no primary key.
		return tf != null && tf.pkey != null && tf.pkey.trim().length() > 0;
	}

	/**
	 * True when delta batches for this table are written to the CDC buffer instead of the
	 * destination table: the table loads by primary key (PKEY or PKEY_HIST, not append or changes),
	 * has a configured primary key, and is in a buffer-routing onboarding state.
	 */
	protected boolean shouldRouteDeltaToCdcBuffer(SITabFile tf) {
		// Checks run cheapest first; e.g. a PKEY table with pkey "id" routes to the buffer only if
		// its onboarding state is a buffer-routing one.
		if (tf == null || tf.isLoadXferAppend() || tf.isLoadXferChanges()) {
			return false;
		}
		if (!tf.isLoadXferPkey() && !tf.isLoadXferPkeyHist()) {
			return false;
		}
		if (!hasConfiguredPrimaryKey(tf)) {
			return false;
		}
		// Reads table configuration on every call, so a state change takes effect on the next
		// delta.
		return XlOnboardState.isBufferRoutingState(getOnboardState(tf));
	}

	/**
	 * Table name reported for delta load events: the CDC buffer when deltas are routed there,
	 * otherwise the destination table.
	 */
	public String getDeltaLoadLogTableName(SITabFile tf) {
		// A null tf yields "" rather than a table name.
		if (tf == null) {
			return "";
		}
		try {
			if (shouldRouteDeltaToCdcBuffer(tf)) {
				return getCdcBufferTableName(tf);
			}
		} catch (Exception ex) {
			// A failure to decide the route is logged and falls back to the destination table
			// name.
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1025,
				"Unable to resolve CDC buffer log table for " + tf.getDestFullTable() + " - " + ex.getMessage());
		}
		return tf.getDestFullTable();
	}

	/**
	 * Resolves the merge target for a delta load, creating the CDC buffer first when deltas are
	 * routed to it and it does not exist yet (unless the table is in the ERROR state).
	 */
	protected String getDeltaMergeTargetFqn(SITabFile tf) throws SQLException {
		if (!shouldRouteDeltaToCdcBuffer(tf)) {
			return getDestTableFqn(tf);
		}
		if (!cdcBufferTableExists(tf)) {
			// A table in the ERROR state keeps merging into the destination instead of getting a
			// new buffer.
			if (getOnboardState(tf) == XlOnboardState.ERROR) {
				return getDestTableFqn(tf);
			}
			// Creates the buffer on the shared connection path before it is returned as the merge
			// target.
			createCdcBufferTable(tf);
		}
		return getCdcBufferTableName(tf);
	}

	/**
	 * True when the merge target is the CDC buffer relation.
	 */
	protected boolean isMergingIntoCdcBuffer(String mergeTarget, SITabFile tf) {
		// Matches the exact buffer name ignoring case, or any qualified name whose table part
		// starts with STGCDC_.
		return mergeTarget != null && tf != null
			&& (mergeTarget.equalsIgnoreCase(getCdcBufferTableName(tf))
				|| isCdcBufferTableName(mergeTarget));
	}

	/**
	 * Builds the SELECT column list for PKEY merge. When merging into the CDC buffer, the list
	 * also carries {@code op_}, the source date column when extracted, and the sequence column.
	 */
	protected String buildPkeyMergeInsertSelectList(SITabFile tf, String mergeTarget, String tableAlias) {
		// E.g. alias "s" gives prefix "s."; a null or empty alias leaves the column names
		// unprefixed.
		String colPrefix = (tableAlias != null && !tableAlias.isEmpty()) ? tableAlias + "." : "";
		String dataCols = TabUtils.generateDbPhrase(colList, colPrefix + "%", ",\n\t");
		if (!isMergingIntoCdcBuffer(mergeTarget, tf)) {
			return dataCols;
		}
		StringBuilder sb = new StringBuilder();
		// Buffer rows start with op_, followed by the data columns, the source date when
		// extracted, and SEQ_NO_COL last.
		sb.append(colPrefix).append("op_");
		sb.append(",\n\t").append(dataCols);
		// The source date is added only when srcDate is non-empty and Central.isExtractWithSrcDate
		// holds for tf.srcTab.
		if (srcDate.length() > 0 && Central.isExtractWithSrcDate(tf.srcTab)) {
			sb.append(",\n\t").append(colPrefix).append(wrap(srcDate));
		}
		sb.append(",\n\t").append(colPrefix).append(SEQ_NO_COL);
		return sb.toString();
	}

  /*
   * Keeps a CDC buffer table in step with its destination table, and rebuilds destination tables in
   * a way that can be recovered if it is interrupted. A buffer that already exists is checked for
   * column shape, distribution and collation. If any check fails, the buffer is rebuilt into a
   * "__new" scratch table: the columns it still has are copied, the added columns are seeded from
   * the destination, and the scratch table is renamed in while the old buffer moves to "__bak". The
   * added columns are recorded per buffer in a static JVM-wide map, so reseedCdcBufferFromMain can
   * copy destination values once more before the handoff merge. Residue helpers rename a surviving
   * scratch table back after an interrupted swap and drop what is left; a static set remembers which
   * destinations were swept.
   */

	/**
	 * Column names of a table, lower cased, in table order, read from the result set metadata
	 * of an empty probe query.
	 */
	protected Set<String> getTableColumnNames(String tableFqn) throws SQLException {
		// A LinkedHashSet keeps the table's column order, which cdcBufferMatchesColumns relies on,
		// and collapses duplicate labels into one entry.
		Set<String> names = new LinkedHashSet<>();
		String probe = "SELECT * FROM " + tableFqn + " " + getNoWhere();
		try (PreparedStatement stmt = sqlConn().prepareStatement(probe);
			 ResultSet rs = stmt.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// JDBC column indexes start at 1; null labels are skipped, and Locale.ROOT keeps lower
			// casing independent of the default locale.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnLabel(i);
				if (name != null)
					names.add(name.toLowerCase(Locale.ROOT));
			}
		}
		return names;
	}

	/** The expected CDC buffer columns, in order: op_, the load columns, the source date if any, the sequence number. */
	protected List<String> getCdcBufferColumnRefs(SITabFile tf) {
		// Order matters because the shape check compares this list element by element; for
		// example, colList [a, b] with a source date gives op_, a, b, the wrapped source date,
		// then SEQ_NO_COL.
		List<String> refs = new ArrayList<>();
		refs.add("op_");
		if (colList != null)
			refs.addAll(colList);
		// The source date column is expected only when the source table is extracted with one, so
		// a buffer built without it still matches.
		if (srcDate != null && srcDate.length() > 0 && Central.isExtractWithSrcDate(tf.srcTab))
			refs.add(wrap(srcDate));
		refs.add(SEQ_NO_COL);
		return refs;
	}

	/**
	 * Column shape check: the buffer's columns must equal the expected columns, in order,
	 * compared case-insensitively. No known columns or an empty column read passes.
	 */
	protected boolean cdcBufferMatchesColumns(SITabFile tf, String bufferFqn) throws SQLException {
		List<String> shapeCols = colList;
		// With no load columns there is no expected shape, so the buffer is reused and no rebuild
		// is triggered.
		if (shapeCols == null || shapeCols.isEmpty())
			return true;
		List<String> actual = new ArrayList<>(getTableColumnNames(bufferFqn));
		// A table whose probe yields no column labels also counts as a match rather than forcing a
		// rebuild.
		if (actual.isEmpty())
			return true;
		List<String> expected = new ArrayList<>();
		for (String ref : getCdcBufferColumnRefs(tf)) {
			String name = unwrap(ref);
			// A reference that unwraps to null becomes "", which never equals a real label and so
			// forces a mismatch.
			expected.add(name == null ? "" : name.toLowerCase(Locale.ROOT));
		}
		// List.equals checks both size and order, so a buffer with the right columns in a
		// different order is still rebuilt.
		return expected.equals(actual);
	}

	/**
	 * Distribution compatibility check. The default accepts any distribution; dialects
	 * override this where the buffer's distribution matters to the handoff merge.
	 */
	protected boolean cdcBufferMatchesDistribution(SITabFile tf, String bufferFqn) throws SQLException {
		return true;
	}

	/**
	 * Column collation check. The default accepts any collation; dialects override this
	 * where the buffer's collations must follow the destination's.
	 */
	protected boolean cdcBufferMatchesCollations(SITabFile tf, String bufferFqn) throws SQLException {
		return true;
	}

	/**
	 * Make a pre existing CDC buffer fit the destination before anything is merged into it,
	 * rebuilding it when its columns, distribution or collations do not line up.
	 * @return true when the buffer was rebuilt rather than reused as it stood.
	 */
	protected boolean ensureCdcBufferMatchesDestination(SITabFile tf, String bufferFqn) throws SQLException {
		// The checks short-circuit: distribution is only queried when columns match, and
		// collations only when both earlier checks pass.
		if (cdcBufferMatchesColumns(tf, bufferFqn)
				&& cdcBufferMatchesDistribution(tf, bufferFqn)
				&& cdcBufferMatchesCollations(tf, bufferFqn))
			return false;
		rebuildCdcBufferTable(tf, bufferFqn);
		// After the rebuild only columns and distribution are verified again; a mismatch that
		// remains throws before any merge runs.
		if (!cdcBufferMatchesColumns(tf, bufferFqn))
			throw new SQLException(ErrorCode.RLD1038.format("CDC buffer " + bufferFqn + " still does not match "
					+ getDestTableFqn(tf)
					+ " after being rebuilt - expected " + String.join(", ", getCdcBufferColumnRefs(tf))
					+ " but found " + String.join(", ", getTableColumnNames(bufferFqn))));
		if (!cdcBufferMatchesDistribution(tf, bufferFqn))
			throw new SQLException("Error(RLD1039): CDC buffer " + bufferFqn + " still does not have the "
					+ getStagingDistribution(tf) + " distribution that " + getDestTableFqn(tf)
					+ " requires after being rebuilt - the handoff merge would fail as an unsupported feature");
		return true;
	}

	/**
	 * The expected buffer columns that are actually present in the buffer, in expected order.
	 */
	protected List<String> getCarriedCdcBufferColumns(SITabFile tf, String bufferFqn) throws SQLException {
		// Matching is done on lower-cased unwrapped names, but the original reference form is
		// kept, since it is spliced into SQL.
		Set<String> present = getTableColumnNames(bufferFqn);
		List<String> carried = new ArrayList<>();
		for (String ref : getCdcBufferColumnRefs(tf)) {
			String name = unwrap(ref);
			if (name != null && present.contains(name.toLowerCase(Locale.ROOT)))
				carried.add(ref);
		}
		return carried;
	}

	/**
	 * Rebuild the CDC buffer so its shape matches the current destination. Only columns present
	 * in the buffer are carried, so buffered changes are kept. The new buffer is created by the
	 * ordinary staging create, filled by copy, then swapped in by rename.
	 */
	protected void rebuildCdcBufferTable(SITabFile tf, String bufferFqn) throws SQLException {
		// The caller's stage marker is saved here and restored in finally, so it survives an
		// exception thrown mid-rebuild.
		String prevStage = stage;
		stage = "8.0reb";
		try {
			// The scratch names are derived from the buffer name, so
			// promoteCdcBufferRebuildResidue can find them again after a crash.
			String newFqn = getScratchTableName(bufferFqn, "__new");
			String bakFqn = getScratchTableName(bufferFqn, "__bak");
			List<String> carried = getCarriedCdcBufferColumns(tf, bufferFqn);

			// Clear any debris a crash left behind before proceeding.
			dropTable(newFqn);
			// The backup is dropped with dropTableStrict; an SQLException here aborts the rebuild
			// before the live buffer is touched.
			dropTableStrict(bakFqn);

			// The new table is created by the same staging create as a fresh buffer, so it takes
			// the current destination shape.
			sql = buildStagingCreateSql(tf, 0, newFqn);
			try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }

			// When no column is carried, the new buffer starts empty and nothing is copied from
			// the old one.
			if (!carried.isEmpty()) {
				String cols = String.join(", ", carried);
				// The same column list appears on both sides of the INSERT, so values line up even
				// if the new table orders its columns differently.
				sql = "INSERT INTO " + newFqn + " (" + cols + ")\nSELECT " + cols + "\nFROM " + bufferFqn;
				try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
			}

			// For example, if the buffer holds sequence numbers 1 to 40 and gains column c, the
			// backlog records {c: 40} and a later reseed touches only rows with a sequence number
			// of 40 or lower.
			List<String> added = backfillRebuiltCdcBuffer(tf, newFqn, carried);
			// Remember the added columns up to the highest sequence number now in the buffer,
			// so they can be reseeded from main before the handoff merge.
			recordCdcBufferSeedBacklog(bufferFqn, added, getMaxCdcBufferSeqNo(newFqn));

			// Swap by rename: the old buffer out under the backup name, the new in.
			renameTable(bufferFqn, bakFqn);
			// Between these renames the buffer name does not exist; a crash there leaves only
			// __new or __bak, which promoteCdcBufferRebuildResidue renames back.
			renameTable(newFqn, bufferFqn);
			dropCdcBufferRebuildResidue(bufferFqn);

			// The log line reports how many expected columns survived the copy, for example
			// "carried 4 of 5".
			Central.log(LogMessage.LOG_TYPE.INFO,
					"Info(RLD1031): Rebuilt CDC buffer " + bufferFqn + " to follow the new shape of "
					+ getDestTableFqn(tf) + " (carried " + carried.size() + " of "
					+ getCdcBufferColumnRefs(tf).size() + " columns)");
		} finally {
			stage = prevStage;
		}
	}

	/**
	 * Name of a scratch table beside the given one: the same qualifier and quoting, the table
	 * name with the suffix appended. A name too long for the identifier limit is shortened and
	 * tagged with its hash.
	 */
	protected String getScratchTableName(String bufferFqn, String suffix) {
		// Worked example: `db`.`orders` with "__new" gives the qualifier "`db`.", the inner name
		// "orders", and the result "`db`.`orders__new`".
		int dot = lastUnquotedDot(bufferFqn);
		String qualifier = (dot < 0) ? "" : bufferFqn.substring(0, dot + 1);
		String rawName = (dot < 0) ? bufferFqn : bufferFqn.substring(dot + 1);
		char quote = rawName.isEmpty() ? '\0' : rawName.charAt(0);
		boolean quoted = (quote == '`' || quote == '"') && rawName.length() >= 2
				&& rawName.charAt(rawName.length() - 1) == quote;
		String name = quoted ? rawName.substring(1, rawName.length() - 1) : rawName;
		// Room is the identifier limit minus the suffix; with the default 64 and "__new", the name
		// may keep up to 59 characters.
		int room = getMaxIdentifierLength() - suffix.length();
		// For example, a 70-character name with the 20-character "__s2flow_rebuild_bak" suffix has
		// room for 44; an 8-character hash tag leaves keep = 35, giving 35 + 1 + 8 + 20 = 64.
		if (name.length() > room) {
			String tag = Integer.toHexString(name.hashCode());
			// Math.max keeps the cut at zero when the suffix and tag alone exceed the limit.
			int keep = Math.max(0, room - tag.length() - 1);
			if (quoted)
				keep = keepWholeEscapes(name, keep, quote);
			name = name.substring(0, keep) + "_" + tag;
		}
		String scratch = name + suffix;
		// The quote character is put back around the whole scratch name, so the result is quoted
		// exactly when the input was.
		return qualifier + (quoted ? quote + scratch + quote : scratch);
	}

	/** Shortens a cut point by one where it would split a doubled (escaped) quote character. */
	private static int keepWholeEscapes(String body, int keep, char quote) {
		// Counts the quote characters just before the cut; an odd run would leave half of a
		// doubled quote. For example, in a``b a cut at 2 has a run of 1 and moves to 1, while a
		// cut at 3 has a run of 2 and stays.
		int run = 0;
		for (int i = keep - 1; i >= 0 && body.charAt(i) == quote; i--)
			run++;
		return (run % 2 == 0) ? keep : keep - 1;
	}

	/**
	 * Splits a qualified table name at unquoted dots into { catalog, schema, table }; missing
	 * parts are null.
	 */
	protected static String[] splitQualifiedTable(String tableFqn) {
		// Examples: "c.s.t" gives {c, s, t}, "s.t" gives {null, s, t}, and "t" gives {null, null,
		// t}; with more than three parts, everything before the last two stays in the catalog
		// slot.
		String[] fld = new String[3];
		int dot = lastUnquotedDot(tableFqn);
		if (dot < 0) {
			fld[2] = tableFqn;
			return fld;
		}
		fld[2] = tableFqn.substring(dot + 1);
		String qualifier = tableFqn.substring(0, dot);
		dot = lastUnquotedDot(qualifier);
		if (dot < 0) {
			fld[1] = qualifier;
			return fld;
		}
		fld[1] = qualifier.substring(dot + 1);
		fld[0] = qualifier.substring(0, dot);
		return fld;
	}

	private static int lastUnquotedDot(String fqn) {
		return TabUtils.lastUnquotedDot(fqn);
	}

	/** Longest table identifier the dialect accepts. */
	protected int getMaxIdentifierLength() {
		return 64;
	}

	/**
	 * The highest extraction sequence number buffered in a CDC buffer table; 0 when empty or
	 * when it cannot be read.
	 */
	protected long getMaxCdcBufferSeqNo(String tableFqn) {
		// COALESCE turns the NULL that MAX returns on an empty table into 0.
		String probe = "SELECT COALESCE(MAX(" + SEQ_NO_COL + "), 0) FROM " + tableFqn;
		try (PreparedStatement stmt = sqlConn().prepareStatement(probe);
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next())
				return rs.getLong(1);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1034, "Could not read the highest " + SEQ_NO_COL
					+ " in " + tableFqn + ": " + ex);
		}
		// A read failure also yields 0, so a backlog recorded from it covers only rows numbered 0
		// or lower.
		return 0L;
	}

	/**
	 * Seeds the columns the rebuilt buffer gained, on the changes already in it, from the
	 * destination table joined on the primary key. Best effort: a failure is logged and the
	 * columns stay NULL.
	 * @return The buffer columns the rebuild added.
	 */
	protected List<String> backfillRebuiltCdcBuffer(SITabFile tf, String newFqn, List<String> carried) {
		// The added columns are the expected ones minus those carried, op_ and the sequence
		// column; for example, expected [op_, a, b, c, seq] with carried [op_, a, b, seq] leaves
		// [c].
		List<String> added = new ArrayList<>(getCdcBufferColumnRefs(tf));
		added.removeAll(carried);
		added.remove("op_");
		added.remove(SEQ_NO_COL);
		if (added.isEmpty())
			return added;
		// Without a primary key there is nothing to join on, but the list is still returned so the
		// added columns are recorded in the backlog.
		if (tf.pkey == null || tf.pkey.trim().isEmpty())
			return added;  // no key to join the destination on
		// Each added column becomes a b.col = m.col assignment, comma-joined; the key columns
		// become the AND-joined join condition.
		String setList = TabUtils.generateDbPhrase(added, "b.% = m.%", ",\n\t");
		String joinOn = TabUtils.generateDbPhrase(tf.pkey, "b.% = m.%", "\n\tAND ");
		// The multi-table UPDATE with INNER JOIN changes only buffered rows that have a matching
		// destination row; the others keep NULL.
		sql = "UPDATE " + newFqn + " b\nINNER JOIN " + getDestTableFqn(tf) + " m"
				+ "\n\tON  " + joinOn + "\nSET " + setList;
		try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
		catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1032, "Could not seed new CDC buffer column(s) "
					+ String.join(", ", added) + " on " + newFqn + " from " + getDestTableFqn(tf)
					+ " - they stay NULL for changes buffered before the column existed: " + ex);
		}
		// Returned even after a failed seed, so the columns still enter the backlog and
		// reseedCdcBufferFromMain gets one more try.
		return added;
	}

	/** The per process map key for a buffer's pending reseed: the buffer name, lower cased. */
	private static String cdcBufferSeedKey(String bufferFqn) {
		// Lower casing lets differently cased spellings of the same buffer share one backlog
		// entry; null maps to "".
		return bufferFqn == null ? "" : bufferFqn.toLowerCase(Locale.ROOT);
	}

	/** Records the columns a rebuild added as pending a reseed up to the given sequence number. */
	protected void recordCdcBufferSeedBacklog(String bufferFqn, List<String> added, long throughSeqNo) {
		// Nothing is recorded for an empty or null list, so no empty entry is left behind.
		if (added == null || added.isEmpty())
			return;
		Map<String, Long> pending = cdcBufferSeedBacklog.computeIfAbsent(cdcBufferSeedKey(bufferFqn),
				key -> new ConcurrentHashMap<>());
		// A later rebuild that adds the same column again replaces its recorded sequence number
		// rather than keeping both.
		for (String col : added)
			pending.put(col, throughSeqNo);
	}

	/**
	 * Takes the buffer's pending reseed and, for each pending column still present in the
	 * buffer, copies the destination's value onto the changes buffered up to the recorded
	 * sequence number. A failure is logged per column and not retried.
	 */
	protected void reseedCdcBufferFromMain(SITabFile tf, String bufferFqn) throws SQLException {
		// The entry is removed before use, so each backlog is applied at most once, even by
		// concurrent loaders; failed columns are not put back.
		Map<String, Long> pending = cdcBufferSeedBacklog.remove(cdcBufferSeedKey(bufferFqn));
		if (pending == null || pending.isEmpty() || tf.pkey == null || tf.pkey.trim().isEmpty())
			return;
		Set<String> present = getTableColumnNames(bufferFqn);
		String joinOn = TabUtils.generateDbPhrase(tf.pkey, "b.% = m.%", "\n\tAND ");
		for (Map.Entry<String, Long> entry : pending.entrySet()) {
			String col = entry.getKey();
			String name = unwrap(col);
			// Columns that are no longer in the buffer are skipped rather than failing the update.
			if (name == null || !present.contains(name.toLowerCase(Locale.ROOT)))
				continue;
			sql = "UPDATE " + bufferFqn + " b\nINNER JOIN " + getDestTableFqn(tf) + " m"
					+ "\n\tON  " + joinOn + "\nSET b." + col + " = m." + col
					+ "\nWHERE b." + SEQ_NO_COL + " <= " + entry.getValue();
			try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
				int rows = stmt.executeUpdate();
				// Only updates that actually changed rows are logged.
				if (rows > 0)
					Central.log(LogMessage.LOG_TYPE.INFO, "Info(RLD1035): Seeded " + col + " on " + rows
							+ " change(s) buffered before the column existed in " + bufferFqn + " from " + getDestTableFqn(tf)
							+ " before the handoff merge");
			} catch (SQLException ex) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1036, "Could not seed " + col
						+ " on changes buffered before the column existed in " + bufferFqn
						+ " from " + getDestTableFqn(tf)
						+ " - the merge may write NULL over the loaded value: " + ex);
			}
		}
	}

	/**
	 * Rename a table using the dialect's rename statement.
	 */
	protected void renameTable(String tableFqn, String targetFqn) throws SQLException {
		sql = getRenameTableSql(tableFqn, targetFqn);
		try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
	}

	/** Generates the rename table statement in this dialect.
	 * @param tableFqn Table including qualifying schema name which is used as the source name.
	 * @param targetFqn Target name, optionally qualified; only its table name is used.
	 * @return The alter table DDL statement.
	 */
	protected String getRenameTableSql(String tableFqn, String targetFqn) {
		// For example, a target of `db`.`t__bak` is reduced to `t__bak`, because RENAME TO takes
		// only the new table name here.
		return "ALTER TABLE " + tableFqn + " RENAME TO " + unqualifiedTableName(targetFqn);
	}

	/** Strip qualifying database/schema pieces so the target is the plain table name. */
	protected static String unqualifiedTableName(String tableFqn) {
		String[] fld = splitQualifiedTable(tableFqn);
		// Falls back to the whole input when splitting yields no table part.
		return (fld[2] != null && fld[2].length() > 0) ? fld[2] : tableFqn;
	}

	/**
	 * Swaps a rebuilt table in under the destination name: by the dialect's atomic swap where
	 * it has one, otherwise by renaming the destination aside and the new table in.
	 */
	protected void swapInRebuiltTable(String destFqn, String newFqn) throws SQLException {
		// The backup name is cleared first, with an error thrown before the destination is
		// renamed, so the swap never collides with an old backup.
		String bakFqn = getScratchTableName(destFqn, "__s2flow_rebuild_bak");
		dropTableStrict(bakFqn);
		String atomicSwap = getAtomicSwapSql(destFqn, bakFqn, newFqn);
		// Without an atomic swap, the destination name is missing between the two renames;
		// reinstateRebuiltTableFromResidue handles a crash in that gap.
		if (atomicSwap != null) {
			try (PreparedStatement stmt = sqlConn().prepareStatement(atomicSwap)) { stmt.executeUpdate(); }
		}
		else {
			renameTable(destFqn, bakFqn);
			renameTable(newFqn, destFqn);
		}
		// A residue drop that fails is only logged by dropRebuiltTableResidue, so the swap still
		// completes.
		dropRebuiltTableResidue(destFqn);
	}

	/** An atomic swap statement, or null when the dialect must rename twice instead */
	protected String getAtomicSwapSql(String destFqn, String bakFqn, String newFqn) {
		return null;
	}

	/**
	 * Recover a destination left renamed aside by an interrupted rebuild: the first residue
	 * table found (backup first, then new) is renamed back to the destination name and the
	 * remaining residue dropped.
	 * @param keepCase Whether destination names keep their case.
	 * @return true when the destination was recovered from residue.
	 */
	protected boolean reinstateRebuiltTableFromResidue(String destFqn, boolean keepCase) throws SQLException {
		// The backup is tried first, so a crash between the two renames restores the table as it
		// was before the rebuild.
		for (String suffix : new String[] { "__s2flow_rebuild_bak", "__s2flow_rebuild_new" }) {
			String residueFqn = getScratchTableName(destFqn, suffix);
			if (!isTableExists(splitQualifiedTable(residueFqn), keepCase))
				continue;
			renameTable(residueFqn, destFqn);
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(RL267): Recovered " + destFqn + " from " + residueFqn
					+ " left by an interrupted rebuild - data and keys preserved");
			// Once one residue table takes the destination name, the other, if present, is
			// dropped.
			dropRebuiltTableResidue(destFqn);
			return true;
		}
		return false;
	}

	/**
	 * Drops the rebuild residue of a destination once per JVM; the sweep is remembered only
	 * when it succeeded.
	 */
	protected void sweepRebuiltTableResidueOnce(String destFqn) {
		// The sweep key is built only from the schema and table parts; any catalog part is
		// ignored.
		String[] fld = splitQualifiedTable(destFqn);
		String key = destTableLockKey(fld[1], fld[2]);
		if (REBUILD_RESIDUE_SWEPT.contains(key))
			return;
		if (dropRebuiltTableResidue(destFqn))
			REBUILD_RESIDUE_SWEPT.add(key);
		// On failure the key stays out, so a later call retries the sweep.
	}

	/**
	 * Drops the new and backup rebuild residue tables of a destination. Best effort: a failure
	 * is logged.
	 * @return false when any residue table could not be dropped.
	 */
	protected boolean dropRebuiltTableResidue(String destFqn) {
		boolean clear = true;
		// Both residue tables are tried even when the first drop fails; a single failure makes the
		// result false.
		for (String suffix : new String[] { "__s2flow_rebuild_new", "__s2flow_rebuild_bak" }) {
			String residueFqn = getScratchTableName(destFqn, suffix);
			try {
				dropTableStrict(residueFqn);
			}
			catch (SQLException ex) {
				clear = false;
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL268, "Could not drop rebuild residue " + residueFqn
						+ " of " + destFqn + " - it still exists and may block a later rebuild"
						+ " swap: " + ex);
			}
		}
		return clear;
	}

	/**
	 * Wraps getColMetaParams such that an SQLException wrapped in an IngestException is
	 * rethrown as the SQLException itself.
	 * @param tab as schema and/or table (sometimes fully qualified with db name).
	 * @return Two element array of unwrapped schema and table name.
	 * @throws SQLException On any SQLException returned.
	 */
	protected String[] getInfoSchemaParams(String tab) throws SQLException
	{
		final String[] parts;
		try {
			// An IngestException whose cause is an SQLException is rethrown as that cause, so the
			// SQLException retry loop in readDestinationKeys also catches it; any other
			// IngestException propagates unchanged.
			parts = getColMetaParams(tab);
		}
		catch (IngestException ex) {
			if (ex.getCause() instanceof java.sql.SQLException)
				throw (java.sql.SQLException)ex.getCause();
			throw ex;
		}

		// The schema part if present, else the first part
		String schema = (parts[1] != null && !parts[1].isEmpty())? parts[1] : parts[0];

		// The schema is parts[1], or parts[0] when parts[1] is null or empty; both names are
		// unwrapped, and nulls are kept as null.
		return new String[] { unwrapOrNull(schema), unwrapOrNull(parts[2]) };
	}

	/** Unwraps an identifier; passes null through. */
	private String unwrapOrNull(String s) {
		return (s == null) ? null : unwrap(s);
	}

	/**
	 * Reads the shard/sort key columns of a destination table. Returns an empty spec by
	 * default; dialects with key information override this.
	 * @param conn Connection to read under.
	 * @param schema
	 * @param table
	 * @return Key spec of destination, or {@link DestinationKeySpec#empty()} when none.
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	protected DestinationKeySpec readDestinationKeySpec(Connection conn, String schema, String table) throws SQLException {
		return DestinationKeySpec.empty();
	}

	/**
	 * Snapshot the destination keys, restricted to the columns of the new layout.
	 * @param destColumnNames Names of the columns the new layout gives the destination.
	 */
	protected DestinationKeySpec snapshotKeys(String dstTable, List<String> destColumnNames) throws SQLException {
		// The keys are read with retries, then trimmed to the columns that remain in the new
		// layout.
		return applyKeyRetention(readDestinationKeys(dstTable), destColumnNames, dstTable);
	}

	/**
	 * Reads the destination keys, retrying up to 5 attempts with a growing delay; after the
	 * last failure it is logged as an error and thrown.
	 */
	protected DestinationKeySpec readDestinationKeys(String dstTable) throws SQLException {
		int maxAttempts = 5;
		SQLException last = null;
		// The sleeps between attempts grow as 250, 500, 750 and 1000 ms; no sleep follows the
		// fifth attempt, so the total wait is 2.5 s.
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			try {
				String[] info = getInfoSchemaParams(dstTable);
				return readDestinationKeySpec(sqlConn(), info[0], info[1]);
			}
			catch (SQLException ex) {
				last = ex;
				if (attempt < maxAttempts - 1) {
					Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL264, "could not read the layout of " + dstTable
							+ " before recreating it (attempt " + (attempt + 1) + " of " + maxAttempts
							+ ") - retrying rather than risk rebuilding a reference table as a sharded one: " + ex);
					try {
						Thread.sleep(250L * (attempt + 1));
					}
					catch (InterruptedException ie) {
						// The interrupt flag is restored before aborting, so callers higher up can
						// still see the interrupt.
						Thread.currentThread().interrupt();
						throw new SQLException("Interrupted while retrying the layout read of "
								+ dstTable + " before recreating it", ie);
					}
				}
			}
		}
		Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL265, "could not read the layout of " + dstTable
				+ " before recreating it, after " + maxAttempts + " attempts - refusing to recreate"
				+ " rather than risk rebuilding a reference table as a sharded one, or dropping its"
				+ " shard and sort keys. This is a transient catalog failure, not a data error:"
				+ " retry the delta. " + last);
		// last is never null here, because the loop ends only after five caught failures.
		throw last;
	}

	/**
	 * Project destination keys onto the new layout, with the lost columns reported.
	 * @param keySpec Snapshot as read from the destination.
	 * @param destColumnNames Names of the columns the new layout gives the destination.
	 * @param dstTable For the warning.
	 */
	protected DestinationKeySpec applyKeyRetention(DestinationKeySpec keySpec, List<String> destColumnNames, String dstTable) {
		// A null or empty snapshot means there are no keys to carry into the new layout.
		if (keySpec == null || keySpec.isEmpty())
			return DestinationKeySpec.empty();
		List<String> dropped = new ArrayList<>();
		// retainingColumns fills dropped as an output list; the columns are passed as a set for
		// membership checks.
		DestinationKeySpec retained = keySpec.retainingColumns(new LinkedHashSet<>(destColumnNames), dropped);
		if (!dropped.isEmpty())
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL266, "destination " + dstTable + " key column(s) "
					+ dropped + " are no longer present after the schema change - the affected"
					+ " shard/sort key was not preserved");
		return retained;
	}

	/**
	 * When the CDC buffer is missing at onboarding, renames the first residue of an interrupted
	 * buffer rebuild (new first, then backup) back to the buffer name.
	 * @return true when the buffer was recovered from residue.
	 */
	protected boolean promoteCdcBufferRebuildResidue(SITabFile tf, Connection onboardConn) throws SQLException {
		String bufferFqn = getCdcBufferTableName(tf);

		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
				ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);

		// The buffer already exists, so nothing is promoted and no residue is touched.
		if (isTableExists(onboardConn, splitQualifiedTable(bufferFqn), keepCase))
			return false;

		// __new is tried first because, by the time rebuildCdcBufferTable renames the buffer away,
		// __new already holds the copied changes in the current shape.
		for (String suffix : new String[] { "__new", "__bak" }) {
			String residueFqn = getScratchTableName(bufferFqn, suffix);
			if (!isTableExists(onboardConn, splitQualifiedTable(residueFqn), keepCase))
				continue;

			// The rename runs on onboardConn, the same connection the existence checks used,
			// rather than on sqlConn().
			sql = getRenameTableSql(residueFqn, bufferFqn);
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.executeUpdate();
			}
			Central.log(LogMessage.LOG_TYPE.INFO,
					"Info(RLD1033): Recovered CDC buffer " + bufferFqn + " from " + residueFqn + " left by an interrupted rebuild"
							+ " - buffered changes preserved");

			// After the promotion, the other scratch table left by the interrupted rebuild is
			// passed to dropCdcBufferRebuildResidue.
			dropCdcBufferRebuildResidue(bufferFqn);
			return true;
		}

		return false;
	}

  /*
   * Applies rows from numbered staging tables to a relational destination by building SQL strings
   * and running them on the loader's connection. buildColList must run first: it reads the src date,
   * history and end settings from config and fills colList and nullValueList. processStagingData
   * then picks one apply strategy per table from its transfer flags. The XL handoff reuses the same
   * path with a table's CDC buffer as staging table 0 and the main table as merge target, through
   * per-thread overrides. The fields stage, sql and diag are overwritten by each step and read by
   * the error logging in processStagingData.
   */

  /**
   * Copies every row of staging0 into mergeTarget, keeping op_ and shifting SEQ_NO_COL past the
   * target's highest value. Example: target maximum 120 and staging sequence 3 gives 123; an empty
   * target makes COALESCE yield 0, so rows keep their own numbers. buildColList must have run,
   * since srcDate and colList are read here.
   */
  protected void appendStagingToCdcBuffer(SITabFile tf, String mergeTarget, String staging0)
      throws SQLException {
    stage = "8.0buf";
    // The select list is positional, so its order (op_, data columns, optional src date, sequence)
    // has to match the column order returned by getCdcBufferColumnRefs.
    ensureCdcBufferMatchesDestination(tf, mergeTarget);
    String dataCols = TabUtils.generateDbPhrase(colList, "a.%", ",\n\t");
    StringBuilder select = new StringBuilder();
    select.append("a.op_");
    select.append(",\n\t").append(dataCols);
    // The src date is copied only when it is configured and the source table extracts it, which
    // matches the staging 0 layout from buildStagingCreateSql.
    if (srcDate.length() > 0 && Central.isExtractWithSrcDate(tf.srcTab)) {
      select.append(",\n\t").append("a.").append(wrap(srcDate));
    }
    // sequence numbers continue after the highest one already in the target
    select
        .append(",\n\t(SELECT COALESCE(MAX(")
        .append(SEQ_NO_COL)
        .append("), 0) FROM ")
        .append(mergeTarget)
        .append(") + a.")
        .append(SEQ_NO_COL);
    String targetCols = String.join(", ", getCdcBufferColumnRefs(tf));
    sql =
        "INSERT INTO "
            + mergeTarget
            + " ("
            + targetCols
            + ")\n"
            + "SELECT\n\t"
            + select
            + "\n"
            + "FROM "
            + staging0
            + " a";
    try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
      int rows = stmt.executeUpdate();
      logDiag("BUF", rows);
    }
  }

  /**
   * Returns the calling thread's override while handoffCdcBufferToMain runs; otherwise the normal
   * delta merge target.
   */
  protected String resolveMergeTargetFqn(SITabFile tf) throws SQLException {
    String override = mergeTargetOverride.get();
    if (override != null) {
      return override;
    }
    return getDeltaMergeTargetFqn(tf);
  }

  /**
   * Only index 0 is redirected; every other index keeps its usual staging name even during the
   * handoff.
   */
  protected String resolveStagingTableName(SITabFile tf, int inx) {
    String override = staging0Override.get();
    if (inx == 0 && override != null) {
      return override;
    }
    return getStagingTableName(tf, inx);
  }

  /**
   * XL handoff: merges the table's CDC buffer into the destination main table, using the buffer
   * as staging table 0 and the main table as merge target for the duration of the call.
   */
  public void handoffCdcBufferToMain(SITabFile tf) throws Exception {
    ensureConnection();
    promoteCdcBufferRebuildResidue(tf, sqlConn());
    // With no buffer table the handoff returns before any override is set or any row is touched.
    if (!cdcBufferTableExists(tf)) {
      Central.log(
          LogMessage.LOG_TYPE.INFO,
          "Info(XOB): XL handoff skipped CDC buffer merge for "
              + tf.getDestTable()
              + " — no STGCDC buffer present");
      return;
    }
    long startedMs = System.currentTimeMillis();
    Central.log(
        LogMessage.LOG_TYPE.INFO,
        "Info(XOB): XL handoff merge starting for table "
            + tf.getDestTable()
            + " — "
            + getCdcBufferRowCountForLog(tf)
            + " buffered rows; delta apply for this table is paused until it completes");
    try {
      String mergeTarget = getDestTableFqn(tf);
      String staging0 = getCdcBufferTableName(tf);
      // Overrides are set before the steps below so name lookups through resolveMergeTargetFqn and
      // resolveStagingTableName hit the buffer and main table; finally clears them so a failure
      // cannot leak them into this thread's next table.
      mergeTargetOverride.set(mergeTarget);
      staging0Override.set(staging0);
      // colList and the src date settings must be filled before cleanCols and the SQL builders
      // below read them.
      buildColList(tf);
      tf.cleanCols(this);
      ensureCdcBufferMatchesDestination(tf, staging0);
      reseedCdcBufferFromMain(tf, staging0);
      // Runs before processStagingTablePkey, so main rows with buffered keys are removed first,
      // except keys that have an update row in the buffer.
      deleteMainRowsForBufferedKeys(tf, mergeTarget, staging0);
      processStagingTablePkey(tf);
      // drop residual onboard staging tables
      dropOnboardResidualStagingTables(tf);
      Central.log(
          LogMessage.LOG_TYPE.INFO,
          "Info(XOB): XL handoff merge complete for table "
              + tf.getDestTable()
              + " (source="
              + tf.getSourceTable()
              + ", buffer="
              + staging0
              + " -> "
              + mergeTarget
              + ") in "
              + (System.currentTimeMillis() - startedMs)
              + " ms");
    } finally {
      mergeTargetOverride.remove();
      staging0Override.remove();
    }
  }

  /**
   * Deletes main rows whose primary key appears in the buffer, but keeps any key with at least one
   * op_ 'u' row. Example: key 7 buffered as i then d is deleted; key 8 buffered as i then u stays.
   * Each tf.pkey column becomes one equality joined by AND; an empty buffer deletes nothing.
   */
  protected void deleteMainRowsForBufferedKeys(SITabFile tf, String mergeTarget, String staging0)
      throws SQLException {
    stage = "8.0xdel";
    sql =
        "DELETE FROM "
            + mergeTarget
            + " a\n"
            + "WHERE EXISTS (\n"
            + "\tSELECT 1\n"
            + "\tFROM "
            + staging0
            + " b\n"
            + "\tWHERE "
            + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n\t\tAND ")
            + "\n"
            + ")\n"
            + "AND NOT EXISTS (\n"
            + "\tSELECT 1\n"
            + "\tFROM "
            + staging0
            + " c\n"
            + "\tWHERE c.op_ = 'u'\n"
            + "\t\tAND "
            + TabUtils.generateDbPhrase(tf.pkey, "a.% = c.%", "\n\t\tAND ")
            + "\n"
            + ")";
    try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
      int rows = stmt.executeUpdate();
      logDiag("XDEL", rows);
    }
  }

  // Hooks for subclasses; no-ops by default.
  public void afterInitialLoad(SITabFile tf, Connection c) {}

  public void afterMerge(SITabFile tf, Connection c) {}

  protected void afterTableReset(String dstTable) {}

  protected void afterRebuild(String dstTable) {}

  /** XL handoff hook; delegates to afterInitialLoad. */
  public void afterOnboardHandoff(SITabFile tf) {
    afterInitialLoad(tf, sqlConn());
  }

  // Drops the onboard staging tables 0, 2, 3 and 4.
  public void dropOnboardResidualStagingTables(SITabFile tf) throws SQLException {
    // Index 1 is not in this set, so it is left in place.
    for (int inx : new int[] {0, 2, 3, 4}) {
      dropStagingTable(tf, inx);
    }
  }

  /** Sets up staging table 0. */
  public void createStagingTable(SITabFile tf) throws Exception {
    setupStagingTable(tf, 0);
  }

  /** Generates the CREATE TABLE SQL for the staging table at index inx. */
  protected String getStagingTableSql(SITabFile tf, int inx) {
    return getStagingCreateSql(tf, inx);
  }

  protected String buildStagingColumnDef(MDColumn col) {
    String type = ColumnDefinitionUtil.stripConstraints(getDestColType(col));
    return wrap(col.colName) + " " + type;
  }

  protected String getStagingSeqNoType() {
    return ColumnDefinitionUtil.stripConstraints(getType("INTBYTE(4)"));
  }

  protected String getStagingOpType() {
    return ColumnDefinitionUtil.stripConstraints(getType("CHAR(1)"));
  }

  protected String getStagingSrcDateType() {
    return ColumnDefinitionUtil.stripConstraints(getMetadataTimestampType());
  }

  /**
   * Uses the destination's own type for the src date column when that column exists with a
   * non-blank type, else the metadata timestamp type; a null or empty srcDate skips the lookup.
   */
  protected String getStagingSrcDateType(SITabFile tf) {
    MDColumn col =
        srcDate == null || srcDate.length() == 0 ? null : findDestColumn(tf, srcDate);
    if (col != null && col.colType != null && col.colType.trim().length() > 0) {
      return ColumnDefinitionUtil.stripConstraints(getDestColType(col));
    }
    return getStagingSrcDateType();
  }

  /**
   * The src date and history names are compared lowercased because buildColList stores them
   * lowercased; chg_type_ and SEQ_NO_COL compare ignoring case.
   */
  protected boolean isStagingDataColumn(MDColumn col) {
    return !col.colName.toLowerCase().equals(srcDate)
        && !col.colName.toLowerCase().equals(histStart)
        && !col.colName.toLowerCase().equals(histEnd)
        && !col.colName.toLowerCase().equals(histIdStart)
        && !col.colName.toLowerCase().equals(histIdEnd)
        && !col.colName.equalsIgnoreCase("chg_type_")
        && !col.colName.equalsIgnoreCase(SEQ_NO_COL);
  }

  protected String getStagingCreateSql(SITabFile tf, int inx) {
    return buildStagingCreateSql(tf, inx, getStagingTableName(tf, inx));
  }


  private String buildStagingCreateSql(SITabFile tf, int inx, String tableName) {
    StringBuilder cols = new StringBuilder();

    switch (inx) {
      // Full change rows: op_ comes first because appendStagingDataColumns puts a comma before
      // every data column it adds.
      case 0:
        cols.append("op_ ").append(getStagingOpType());
        appendStagingDataColumns(tf, cols);
        if (Central.isExtractWithSrcDate(tf.srcTab)) {
          cols.append(",\n\t")
              .append(wrap(srcDate))
              .append(" ")
              .append(getStagingSrcDateType(tf));
        }
        cols.append(",\n\t").append(SEQ_NO_COL).append(" ").append(getStagingSeqNoType());
        break;

      // Key-level rows with op_, an optional src date and two sequence numbers.
      case 2:
        appendStagingPkeyColumns(tf, cols, true);
        cols.append(",\n\top_ ").append(getStagingOpType());
        if (Central.isExtractWithSrcDate(tf.srcTab)) {
          cols.append(",\n\t")
              .append(wrap(srcDate))
              .append(" ")
              .append(getStagingSrcDateType(tf));
        }
        cols.append(",\n\t").append(SEQ_NO_COL).append(" ").append(getStagingSeqNoType());
        cols.append(",\n\t").append("seq_no2_").append(" ").append(getStagingSeqNoType());
        break;

      case 3:
        // cols is still empty here, so the first key column gets no leading comma.
        appendStagingPkeyColumns(tf, cols, true);
        cols.append(",\n\t_min_seq ").append(getStagingSeqNoType());
        cols.append(",\n\t_max_seq ").append(getStagingSeqNoType());
        cols.append(",\n\t_max_seq2 ").append(getStagingSeqNoType());
        break;

      case 4:
        // Key columns plus a history version and an effective date typed like the src date column.
        appendStagingPkeyColumns(tf, cols, true);
        cols.append(",\n\t").append("_hist_ver").append(" ").append(getStagingSeqNoType());
        cols.append(",\n\t").append("_hist_eff").append(" ")
            .append(getStagingSrcDateType(tf));
        break;

      default:
        // Any other index, including 1, yields null instead of SQL.
        return null;
    }

    // Example: a REFERENCE table T with only op_ gives "CREATE REFERENCE TABLE T (\n\top_
    // type\n)"; a DISTRIBUTED one also gets the trimmed key clause when it is non-blank.
    StagingDistribution distribution = getStagingDistribution(tf);
    if (distribution.allowsShardKey()) {
      String tableKey = getStagingTableKey(getStagingShardColumns(tf));
      if (tableKey != null && !tableKey.trim().isEmpty()) {
        cols.append(",\n\t").append(tableKey.trim());
      }
    }

    return distribution.createPrefix() + tableName + " (\n\t" + cols + "\n)";
  }

  protected void appendStagingDataColumns(SITabFile tf, StringBuilder cols) {
    for (MDColumn col : tf.destTab.colList) {
      if (!isStagingDataColumn(col)) {
        continue;
      }
      cols.append(",\n\t").append(buildStagingColumnDef(col));
    }
  }

  /**
   * Appends the comma-separated tf.pkey columns, each resolved against the destination. The first
   * gets no leading comma only when firstGroup is set and cols is empty. Example: pkey "id,
   * region" into empty cols gives the id definition, then ",\n\t" and the region definition. A
   * null or blank pkey appends nothing.
   */
  protected void appendStagingPkeyColumns(SITabFile tf, StringBuilder cols, boolean firstGroup) {
    if (tf.pkey == null || tf.pkey.trim().isEmpty()) {
      return;
    }

    String[] pkeyCols = tf.pkey.split(",");
    boolean first = firstGroup && cols.length() == 0;
    for (String pkeyCol : pkeyCols) {
      String name = pkeyCol.trim();
      if (!first) {
        cols.append(",\n\t");
      }
      first = false;
      cols.append(buildStagingPkeyColumnDef(tf, name));
    }
  }

  protected String buildStagingPkeyColumnDef(SITabFile tf, String pkeyColName) {
    MDColumn col = findDestColumn(tf, pkeyColName);
    if (col != null) {
      return buildStagingColumnDef(col);
    }
    // A key column absent from the destination stops the staging build with an IngestException.
    throw new IngestException(
        "Primary key column " + pkeyColName + " not found in destination table " + tf.getDestFullTable());
  }

  /**
   * Decodes through ConfigTabList, then strips any number of matching backtick or double-quote
   * pairs, so "`\"id\"`" becomes id; null gives an empty string.
   */
  protected String normalizeStagingColumnName(String colName) {
    if (colName == null) {
      return "";
    }
    String name = ConfigTabList.decode(colName.trim());
    while (name.length() >= 2
        && ((name.startsWith("`") && name.endsWith("`"))
            || (name.startsWith("\"") && name.endsWith("\"")))) {
      name = name.substring(1, name.length() - 1);
    }
    return name;
  }

  /**
   * Matches by normalized name ignoring case, or by the wrapped destination name against the
   * trimmed raw input, and returns the first hit or null. colName must be non-null, since the
   * second test trims it.
   */
  protected MDColumn findDestColumn(SITabFile tf, String colName) {
    String target = normalizeStagingColumnName(colName);
    for (MDColumn col : tf.destTab.colList) {
      if (normalizeStagingColumnName(col.colName).equalsIgnoreCase(target)) {
        return col;
      }
      if (wrap(col.colName).equalsIgnoreCase(colName.trim())) {
        return col;
      }
    }
    return null;
  }

  /**
   * A predicate no row satisfies, for statements that must match nothing.
   */
  protected String getNoWhere() {
    return "WHERE 1 = 2";
  }

  /**
   * The transfer flags are tested in order and the first match wins; data-only mode does nothing
   * unless pkey history is loaded. On a SQLException it logs diag when dpack is y, then the stage
   * and the dumped sql, and rethrows, so staging tables are not dropped.
   */
  public void processStagingData(SITabFile tf) throws Exception {
    boolean isDiag =
        Central.getConfigManager()
            .getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL,
                "dpack",
                "N")
            .toLowerCase()
            .equals("y");

    // keep staging tables after processing
    boolean keepStg =
        Central.getConfigManager()
            .getParamDeafult(
                ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST,
                ConfigManager.CONFIG_SETTINGS_DST_OPT_KEEP_STG,
                "N")
            .toLowerCase()
            .equals("y");

    // diag is reset per table so the log shows only this table's step counts.
    diag = "";
    startTimer();

    try {
      //  Skip processing in data only mode, unless loading pkey history
      if (tf.isDataOnly() && !tf.isLoadXferPkeyHist()) {
        // nothing
      } else if (tf.isLoadXferAppend()) {
        processStagingTableAppend(tf);
      } else if (tf.isLoadXferPkey()) {
        processStagingTablePkey(tf);
      } else if (!tf.isAppendData() && tf.isLoadXferPkeyHist()) {
        processStagingTablePkeyHist(tf);
      } else if (tf.isAppendData() && tf.isLoadXferPkeyHist()) {
        processStagingTableInitPkeyHist(tf);
      } else if (tf.isLoadXferChanges()) {
        processStagingTableChanges(tf);
      } else {
        Central.log(
            LogMessage.LOG_TYPE.INFO,
            "Info(RL655): Extract " + tf.getDestFullTable() + " as " + tf.xferType);
        processStagingTable(tf);
      }

      // Tables are dropped only when the subclass allows it and keep_stg is not y.
      if (allowStgDrop() && !keepStg) {
        dropAllStagingTables(tf);
      }
    } catch (SQLException ex) {
      if (isDiag) Central.log(LogMessage.LOG_TYPE.INFO, "Info: " + tf.dstTab + ":" + diag);
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL887, "at stage " + stage + " - " + ex);
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL887, "bindump error " + Tokenizer.dumpLine(sql));
      throw ex;
    }

    if (isDiag) Central.log(LogMessage.LOG_TYPE.INFO, "Info: " + tf.dstTab + ":" + diag);
  }

  // -------------------------------------
  // Build column list
  // -------------------------------------
  public void buildColList(SITabFile tf) {
    // Names are lowercased because column matching compares lowercased destination names; end_date
    // and end_id keep their case.
    srcDate = configLowerDefault("src_date", "");
    histStart = configLowerDefault("hist_start", "");
    histEnd = configLowerDefault("hist_end", "");
    endDate = configDefault("end_date", "");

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

    endId =
        Central.getConfigManager()
            .getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL,
                "end_id",
                "9999999999");
    try {
      endIdLong = Long.parseLong(endId.trim());
    } catch (NumberFormatException ex) {
      Central.log(
          LogMessage.LOG_TYPE.WARNING,
          "Warn(RL010): end_id is not a valid BIGINT (" + endId + "); falling back to 9999999999");
      endIdLong = 9999999999L;
    }

    // build column list - need one without extra column
    colList = new ArrayList<String>();
    nullValueList = new ArrayList<String>();

    for (MDColumn col : tf.destTab.colList) {
      // src date and history columns are left out because the apply methods add them separately.
      if (col.colName.toLowerCase().equals(srcDate)
          || col.colName.toLowerCase().equals(histStart)
          || col.colName.toLowerCase().equals(histEnd)
          || col.colName.toLowerCase().equals(histIdStart)
          || col.colName.toLowerCase().equals(histIdEnd)) {
        // do nothing
      } else {
        colList.add(wrap(col.colName));
        nullValueList.add(getNullValue(col));
      }
    }

    // remove change type and seq_no from the list
    colList.remove(wrap("chg_type_"));
    colList.remove(wrap(SEQ_NO_COL));
  }

  /**
   * A null config value falls back to defValue, so callers never get null.
   */
  private static String configDefault(String param, String defValue) {
    String value =
        Central.getConfigManager()
            .getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL,
                param,
                defValue);
    return value == null ? defValue : value;
  }

  private static String configLowerDefault(String param, String defValue) {
    return configDefault(param, defValue).toLowerCase();
  }

  // -------------------------------------
  // Process Staging Table
  // -------------------------------------
  public void processStagingTable(SITabFile tf) throws SQLException {
    sql =
        "INSERT INTO "
            + tf.getDestSchema()
            + "."
            + tf.getDestTable()
            + " (\n"
            + "\t"
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
            + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
            + "\n"
            + "FROM "
            + getStagingTableName(tf, 0)
            + "\n"
            + "WHERE op_ IN ('I','i','A')"; // inserted and initial rows only

    int rows;
    try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
      rows = stmt.executeUpdate();
    }
    tf.tabDstInsCount += rows; // A1
    this.logDiag("A1", rows);

    // Delete from dest any row whose column values match a D/d row in staging
    sql =
        "DELETE FROM "
            + tf.getDestSchema()
            + "."
            + tf.getDestTable()
            + "\n"
            + "WHERE (\n"
            + "\t"
            + TabUtils.generateDbPhrase(colList, nullValueList, "COALESCE(%1, %2)", "\n\t,")
            + ") IN (\n"
            + "\tSELECT \n"
            + "\t"
            + TabUtils.generateDbPhrase(colList, nullValueList, "COALESCE(%1, %2)", "\n\t,")
            + "\n"
            + "\tFROM "
            + getStagingTableName(tf, 0)
            + "\n"
            + "\tWHERE op_ IN ('D','d'))";

    try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
      rows = stmt.executeUpdate();
    }
    tf.tabDstDelCount += rows; // A2
    this.logDiag("A2", rows);
  }

  // -------------------------------------
  // Process Staging Table AppendData
  // -------------------------------------
  public void processStagingTableAppend(SITabFile tf) throws SQLException {
    sql =
        "INSERT INTO "
            + tf.getDestSchema()
            + "."
            + tf.getDestTable()
            + " (\n"
            + "\t"
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
            + (histStart.length() == 0 ? "" : "," + histStart)
            + (histEnd.length() == 0 ? "" : "," + histEnd)
            + (histIdStart.length() == 0 ? "" : "," + histIdStart)
            + (histIdEnd.length() == 0 ? "" : "," + histIdEnd)
            + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
            + (histStart.length() == 0 ? "" : ", " + getTimestampArg("?"))
            + (histEnd.length() == 0 ? "" : ", ?")
            + (histIdStart.length() == 0 ? "" : ", ?")
            + (histIdEnd.length() == 0 ? "" : ", ?")
            + "\n"
            + "FROM "
            + getStagingTableName(tf, 0)
            + "\n"
            + "WHERE op_ IN ('I','i','A')"; // inserted and appended rows only

    try (PreparedStatement ps = sqlConn().prepareStatement(sql)) {
      // Placeholders appear in the same order as these set calls, so inx lines up; with only
      // hist_start and hist_id_end configured, parameter 1 is runtime and 2 is endIdLong.
      int inx = 1;
      if (histStart.length() > 0) ps.setTimestamp(inx++, runtime);

      // endDate is bound as text, so the database converts it to the column's type.
      if (histEnd.length() > 0) ps.setString(inx++, endDate);

      if (histIdStart.length() > 0) ps.setLong(inx++, runId);

      if (histIdEnd.length() > 0) ps.setLong(inx++, endIdLong);

      int rows = ps.executeUpdate();
      this.logDiag("A1", rows);
    }
  }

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

    /** Closes a statement if it was opened, ignoring any failure to close it. */
    private static void closeQuietly(AutoCloseable c)
    {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            // nothing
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
        PreparedStatement	psDel = null, psIns = null, psUpd = null;
        try {
        psDel = sqlConn().prepareStatement(sql);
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
        psIns = sqlConn().prepareStatement(sql);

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
            + "\tAND s2." + SEQ_NO_COL + " = s3." + SEQ_NO_COL + "\n"
            + "WHERE s3.seq_no2_ = ?";

        sql = sqlUpd;
        psUpd = sqlConn().prepareStatement(sql);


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
        } finally {
            closeQuietly(psIns);
            closeQuietly(psDel);
            closeQuietly(psUpd);
        }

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
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
            + ",chg_type_," + SEQ_NO_COL + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "a.%", ",") + "\n"
            + (!Central.isExtractWithSrcDate(tf.srcTab) ? "" : "," + srcDate)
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

        PreparedStatement	psDel = null, psDelSel = null, psIns = null, psUpd = null;
        try {
        psDel = sqlConn().prepareStatement(sql);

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
        psDelSel = sqlConn().prepareStatement(sql);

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
        psIns = sqlConn().prepareStatement(sql);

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

        // Like the plain key merge, this variant finds the phase through the 'd' row's sequence
        // number; it also takes the 'u' row's srcDate. It fills NULL pairs only from the target's
        // current version, meaning histEnd equals endDate and, when configured, histIdEnd equals
        // endIdLong.
        sql = sqlUpd;
        psUpd = sqlConn().prepareStatement(sql);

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
        } finally {
            closeQuietly(psIns);
            closeQuietly(psDel);
            closeQuietly(psUpd);
            closeQuietly(psDelSel);
        }
    }

  /*
   * Builds and runs SQL that stages change-data rows by primary key and applies them as history to a
   * destination table. createKeyStagingTable copies staging table 0 into staging table 2 with a
   * per-key phase number from phaseRankExpr. When the highest phase exceeds twice MaxUpdates, it
   * summarises each key into table 3 and rebuilds table 2 from a trimmed sequence window. With a
   * source date, disambiguateHistEffDate then fills table 4 with rising effective dates and copies
   * them back into table 2. All methods share the sql and stage fields, and setupStagingTable
   * records each created table for dropAllStagingTables.
   */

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
                "\n			+ (CASE WHEN " + op + ":> text collate utf8_bin = 'd' THEN 1 ELSE 0 END)) * 2" +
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
            // Per key, the lowest source sequence, the highest ordering position (a 'd' one past
            // its sequence, as in phaseRankExpr) and the highest phase; rows whose op_ is outside
            // the list get 99999999 in MIN and 0 in MAX, so they do not move either bound.
            sql = "INSERT INTO " + getStagingTableName(tf, 3)
                    + "\nSELECT " + tf.pkey + ",\n"
                    + "	MIN(CASE WHEN op_ IN ('i', 'u', 'd', 'I', 'D', 'U') \n"
                    + "		THEN " + SEQ_NO_COL +
                    " ELSE 99999999 END) _min_seq,\n"
                    + "	MAX(CASE WHEN op_ IN ('i', 'u', 'd', 'I', 'D', 'U') \n"
                    + "		THEN " + SEQ_NO_COL + " + CASE WHEN op_:> text collate utf8_bin = 'd' THEN 1 ELSE 0 END" +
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
                    + "		OR (" + SEQ_NO_COL + " + CASE WHEN a.op_:> text collate utf8_bin = 'd' THEN 1 "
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

        PreparedStatement psDel = null
                , psIns = null
                , psUpd = null;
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
        try {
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

        psIns.close();
        psUpd.close();
        psDel.close();
        } finally {
            closeQuietly(psIns);
            closeQuietly(psUpd);
            closeQuietly(psDel);
        }
    }

  /*
   * Provides the shared logic for loaders that write into relational databases. It supplies
   * placeholder literals for null values, handles reserved words, compares column types, and maps
   * encoded source table names to schema-qualified destination names. Subclasses supply the driver,
   * URL, rename SQL and null date, and may override type mapping, the destination database, the
   * separator and the reserved words. Settings are read from the central config manager on every
   * call. Per-job counters, per-table stats, a diagnostic string with its timer, and a thread id
   * counter live in fields; closeRLJob reads errTab, allTab and fId.
   */


    /**
     * Picks a literal by the prefix of the uppercased type: "NUMBER(10,2)" gives "-1",
     * "TIMESTAMP(6)" gives the subclass date literal, and "DATETIME" or "TEXT" fall through to "'
     * '" because only an exact "DATE" matches the date branch.
     */
    public String getNullValue(MDColumn col) {
        String colType = col.colType.toUpperCase();
        if (colType.startsWith("DECIMAL") || colType.startsWith("NUMERIC") || colType.startsWith("FLOAT") || colType.startsWith("INT") || colType.startsWith("BIGINT")
                || colType.startsWith("NUMBER") || colType.startsWith("DOUBLE"))
            return "-1";
        else if (colType.equals("DATE") || colType.startsWith("TIMESTAMP"))
            return getNullDate();
        else if (colType.startsWith("CHAR") || colType.startsWith("VARCHAR") || colType.startsWith("BPCHAR"))
            return "' '";
        else if (colType.startsWith("BOOLEAN"))
            return "FALSE";
        else
            return "' '";
    }

    public boolean allowStgDrop() {
        return true;
    }

    abstract public String getNullDate();

    public String getType(String type) {
        return type;
    }

    /**
     * Goes through getType so that a subclass's type mapping also applies to metadata timestamp
     * columns.
     */
    protected String getMetadataTimestampType() {
        return getType("TIMESTAMP");
    }

    /**
     * Success means no table failed, so errTab, allTab and fId must be set before this runs. The
     * ELResult dates are read only after jr.closeLoadJob has received the result.
     */
    public ELResult closeRLJob() {
        getStats("");
        LoadResult result = new LoadResult();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        result.success = (errTab == 0);
        result.errorTableCount = errTab;
        result.loadTableCount = allTab;
        result.fileId = fId;
        jr.closeLoadJob(result);
        ELResult elr = new ELResult(result.srcDate, result.dbDate, result.serverDate);
        return elr;
    }

    /**
     * Falls back to the "" entry, and returns null when neither the table nor the fallback has an
     * entry.
     */
    public String getStats(String tab) {
        String stats = statsList.get(tab);
        if (stats == null)
            stats = statsList.get("");
        return stats;
    }

    /**
     * Changes the list in place and returns it. With the default "y", renameReserved returns every
     * name as it is. Any other value wraps each name instead, so the "_" suffix rule is never used
     * on this path.
     */
    public List<String> renameReservedList(List<String> list) {
        boolean keepReserved = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED,
                "y").toLowerCase().equals("y");

        if (!keepReserved) {
            for (int i = 0; i < list.size(); i++)
                list.set(i, wrap(list.get(i)));
            return list;
        }
        for (int i = 0; i < list.size(); i++)
            list.set(i, renameReserved(list.get(i)));
        return list;
    }

    abstract public String getDbUrl();

    abstract public String getDriver();

    abstract protected String getRenameSql(MDTable table);

    @Override
    public String renameReserved(String s) {
        if (reservedInx == null) {
            reservedInx = new HashSet<String>();
            String[] list = getReservedWords();
            for (int i = 0; i < list.length; i++)
                reservedInx.add(list[i].toUpperCase());
        }
        boolean keepReserved = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED,
                "y").toLowerCase().equals("y");

        // The suffix is added only when the keep setting is not "y": for example, if a subclass
        // lists ORDER and the setting is "n", "order" becomes "order_".
        if (reservedInx.contains(s.toUpperCase()))
            if (keepReserved)
                return s;
            else
                return s + "_";
        return s;
    }

    /**
     * A name starting with a digit gets an "f" in front, so "9db" becomes "f9db"; null and empty
     * names are returned unchanged.
     */
    protected String ensureLegalDbName(String name) {
        if (name != null && name.length() > 0 && (name.charAt(0) >= '0' && name.charAt(0) <= '9'))
            return "f" + name;
        return name;
    }

    protected String derivedDestSchema(String name) {
        return wrap(ensureLegalDbName(name));
    }

    /**
     * mc1 is the side passed through getDestColType and mc2 the side it is checked against. A BIT
     * or TINYINT on the mc2 side accepts any boolean-like mc1 type before the other checks run.
     */
    protected boolean compareColType(MDColumn mc1, MDColumn mc2) {
        String mc1Type = mc1.colType.toUpperCase();
        String mc2Type = mc2.colType.toUpperCase();

        if ((mc2Type.equals("BIT") || mc2Type.equals("TINYINT"))
                && (mc1Type.equals("BOOL") || mc1Type.equals("BOOLEAN") || mc1Type.equals("TINYINT") || mc1Type.equals("BIT")))
            return true;

        boolean match = true;
        // By default getDestColType lowercases the type, and the comparison ignores case. Sizes
        // are checked only when the types already agree.
        if (!mc2.colType.equalsIgnoreCase(getDestColType(mc1))) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Types don't match for " + mc1.colName + " - " + getDestColType(mc1) + "/" + mc2.colType);
            match = false;
        } else if (mc1.colSize > 0 && mc1.colSize != mc2.colSize && !mc1.colType.equals("DATETIME")
            && !mc1.colType.equals("TIMESTAMP") && !mc1.colType.equals("DATE") && !mc1.colType.equals("TIME")) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Sizes don't match for " + mc1.colName + " - " + mc1.colSize + "/" + mc2.colSize);
            match = false;
        }
        return match;

    }

    protected String getDestColType(MDColumn mc) {
        return mc.colType.toLowerCase();
    }

    @Override
    protected String[] getReservedWords() {
        return new String[0];
    }

    /**
     * Maps an encoded source table name to the destination table name.
     *
     * @param srcTab
     *            encoded source table name
     * @return destination table name
     */
    public String getDestTab(String srcTab) {
        String dstDbPrefix = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_DB_PREFIX, "");
        String sep = getDbSeparator();
        String finalDstSch = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_SCHEMA, "");

        String noDb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_NO_DB_PREFIX, "N");

        // Unless the keep-case option is set, the prefix, the schema setting and the no-db flag
        // are all lowercased before use.
        if (!ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE)) {
            dstDbPrefix = dstDbPrefix.toLowerCase();
            finalDstSch = finalDstSch.toLowerCase();
            noDb = noDb.toLowerCase();
        }
        String db = getDestDb();

        // The three parts fill the %d, %s and %t placeholders below, so index 0 is the database
        // part, 1 the schema part and 2 the table part.
        String[] fld = TabUtils.splitEncodedTable(srcTab);
        // A database part missing from the encoded name is filled from the subclass's destination
        // database, which decides which half of the branch runs.
        if (fld[0] == null && db.length() > 0)
            fld[0] = db;
        String tab;
        if (fld[0] == null) {
            if (finalDstSch.length() > 0) {
                // A schema setting holding both "." and "%" is a full template. The raw parts are
                // substituted without cleaning, renaming or wrapping: "dw.%s_%t" with schema sales
                // and table orders gives "dw.sales_orders". In this branch %d is left in place.
                if (finalDstSch.contains(".") && finalDstSch.contains("%")) {
                    String stage = "9";
                    tab = finalDstSch;
                    tab = tab.replace("%s", fld[1] == null ? "" : fld[1]);
                    tab = tab.replace("%t", fld[2] == null ? "" : fld[2]);
                } else {
                    String stage = "0";
                    // A fixed schema is used as given. The database prefix, joined by the
                    // separator, is added only in this no-database branch.
                    tab = (dstDbPrefix.length() == 0 ? "" : dstDbPrefix + sep) + finalDstSch + "."
                             + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else if (dstDbPrefix.length() == 0) {
                String stage = "1";
                // The schema is derived from the source schema. derivedDestSchema wraps it and
                // prefixes "f" when it starts with a digit.
                tab = derivedDestSchema(renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                        + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
            } else {
                String stage = "2";
                tab = derivedDestSchema(renameReserved(TabUtils.cleanEncodedForName(dstDbPrefix) + sep + TabUtils.cleanDecodedForName(fld[1]))) + "."
                        + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
            }
        } else {
            if (finalDstSch.length() > 0) {
                if (finalDstSch.contains(".") && finalDstSch.contains("%")) {
                    String stage = "8";
                    tab = finalDstSch;
                    tab = tab.replace("%d", fld[0] == null ? "" : fld[0]);
                    tab = tab.replace("%s", fld[1] == null ? "" : fld[1]);
                    tab = tab.replace("%t", fld[2] == null ? "" : fld[2]);
                } else {
                    String stage = "3";
                    tab = finalDstSch + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else if (noDb.equals("y")) {
                if (dstDbPrefix.length() == 0) {
                    String stage = "4";
                    tab = derivedDestSchema(renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                            + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    String stage = "5";
                    tab = derivedDestSchema(renameReserved(TabUtils.cleanEncodedForName(dstDbPrefix)) + sep
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                            + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }

            } else {
                if (dstDbPrefix.length() == 0) {
                    String stage = "6";
                    // The database and schema are joined with "_": database crm, schema public and
                    // table users give wrap("crm_public") + "." + wrap("users"), assuming cleaning
                    // leaves those names unchanged.
                    String derivedSchema = renameReserved(TabUtils.cleanDecodedForName(fld[0])) + "_"
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema) + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    String stage = "7";
                    // The prefix is joined to the database part with "_" before cleaning, so
                    // prefix p, database crm and schema public give the schema p_crm_public.
                    String derivedSchema = renameReserved(TabUtils.cleanDecodedForName(dstDbPrefix + "_" + fld[0])) + "_"
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema) + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            }

        }
        return tab;
    }

    protected String getDestDb() {
        return "";
    }

    protected String getDbSeparator() {
        return "_";
    }

    protected void startTimer() {
        diagTimer = System.currentTimeMillis();
    }

    /**
     * Appends ":stage_rows.elapsedMillis" and restarts the timer: stage ins, 500 rows and 120 ms
     * since the last mark give ":ins_500.120". startTimer must run before the first call.
     */
    protected void logDiag(String stage, int rows) {
        diag += (":" + stage + "_" + rows + "." + (System.currentTimeMillis() - diagTimer));
        startTimer();
    }

    protected void setupSession(Connection conn) {
    }

    public synchronized int resetId() {
        threadInx = 1;
        return 1;
    }

    @Override
    public synchronized int getNewId() {
        // Post-increment: the first call after resetId returns 1 and leaves the counter at 2.
        return threadInx++;
    }

    /**
     * Replaces the text after the last ":" with a zero-padded id, so "loader:0003" becomes
     * "loader:0007" when the next id is 7. A name without ":" gets the suffix appended, so "main"
     * becomes "main:0001".
     */
    public synchronized String getThreadName() {
        String tName = Thread.currentThread().getName();
        int inx = tName.lastIndexOf(":");
        if (inx == -1)
            inx = tName.length();
        tName = tName.substring(0, inx) + ":" + String.format("%04d", getNewId());
        return tName;
    }

    protected String getLoadString(long fId, ELResult result) {
        return getLoadString(fId + "", result);
    }

    protected String getLoadString(String fId, ELResult result) {
        return "Loaded file " + fId + "(Source=" + result.getSrcDateStr() + ")";
    }

    /**
     * Reads every row of the table, building a tab-separated header and body. Try-with-resources
     * closes the statement and result set even when a read fails.
     */
    public void dumpTable(Connection c, String tab, String stage) throws SQLException {
        String sql = "SELECT * FROM " + tab;
        try (PreparedStatement stmt = c.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {

            ResultSetMetaData rsmd = rs.getMetaData();
            String s1 = "";
            for (int i = 1; i <= rsmd.getColumnCount(); i++)
                s1 += (rsmd.getColumnName(i) + "\t");
            String s2 = "";
            while (rs.next()) {
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String s = rs.getString(i);
                    // Values longer than 100 characters are cut to 97 plus "...", so no cell
                    // exceeds 100 characters.
                    if (s != null && s.length() > 100)
                        s = s.substring(0, 97) + "...";
                    s2 += (s + "\t");
                }
                s2 += "\n";
            }
        }
    }
}
