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
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.AttributeWarnings;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
    // for a missing driver. i counts attempts starting at 1.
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
          // An interrupt only cuts the 30-second wait short; the loop goes straight on to the next
          // attempt.
          Thread.sleep(CONN_RETRY_MS);
        } catch (InterruptedException ex2) {
          /* */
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
    String pkey = getPKey(tab);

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
}
