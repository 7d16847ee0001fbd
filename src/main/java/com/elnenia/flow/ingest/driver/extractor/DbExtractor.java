/*
 * Defines the shared base for source database extractors. Subclasses supply connections, catalog
 * listings, column metadata, type mapping and the per-table extract, while this class supplies
 * batch metadata prefetch, table definition records, connection retry, sequence bookkeeping and
 * UTC date helpers. Metadata flows from getMDTable, or the batch getMDTablesFast and getPkeysFast,
 * into an MDTable. From there it goes through toTableDef and writeCreateRec to a RecWriter,
 * enriched by readSourceAttributes when source attributes are enabled. The fromSeq/toSeq pair is
 * per-instance state: clearDateSeq resets it, setSeq records the first and latest sequence, and
 * the getters expose the range.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.AttributeWarnings;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.Extractor;
import com.elnenia.flow.ingest.driver.RecWriter;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class DbExtractor extends Extractor {
  public static final long CONN_RETRY_MS = 30000; // 30 seconds
  /**
   * Number of failed attempts after which createConnRetry also sends the EXT500 topic message on
   * each further failure; it does not cap the retries, because the loop goes on regardless.
   */
  public static final int CONN_RETRY_COUNT = 3;

  /**
   * Number of consecutive prefetch failures after which the rest of the batch is left to the
   * per-table lookup.
   */
  public static final int MAX_PREFETCH_FAILURE_RUN = 10;

  public static final String TYPE_DATE_ONLY = "DATE_ONLY";

  /**
   * First sequence recorded by setSeq since the last clearDateSeq, or the value given to setSeqs;
   * null until one is recorded.
   */
  protected String fromSeq = null;
  /**
   * Latest sequence recorded; every setSeq call overwrites it, unlike fromSeq.
   */
  protected String toSeq = null;

  /**
   * How a source names its objects; getDbType returns DATABASE_AND_SCHEMA unless a subclass
   * overrides it.
   */
  public enum DB_TYPE {
    DATABASE_AND_SCHEMA,
    DATABASE_ONLY,
    SCHEMA_ONLY
  };

  /**
   * Cap on stored sequence length; setSeq keeps the trailing characters of longer values.
   */
  private static int MAX_SEQ_LEN = 255;

  public String currentSql;
  public String sql;
  protected String driverName = null;

  // Date on source DB
  protected Date srcDate = null;

  /**
   * Opens a source connection; createConnRetry wraps it, and a failure whose message starts with
   * "Driver not found for " ends the retrying there.
   */
  public abstract Object createDbConn() throws Exception;

  public abstract List<String> getDatabases(Object c) throws Exception;

  public abstract List<String> getSchemas(Object c, String db) throws Exception;

  public abstract List<String> getTables(Object c, String db, String schema) throws Exception;

  /**
   * Lists the tables of the given schemas of a database, grouped by scope. The default returns an
   * empty map.
   */
  public Map<String, List<String>> getTablesByScope(Object c, String db, List<String> schemas)
      throws Exception {
    // A fresh insertion-ordered map, so callers get an empty, mutable result when a subclass has
    // no scopes to report.
    return new LinkedHashMap<>();
  }

  /**
   * getPkeysFast calls this once per table and maps a null result to an empty list.
   */
  public abstract List<String> getPkeyForTable(Object c, String db, String schema, String tab)
      throws SQLException;

  /** Release a connection obtained from {@link #createDbConn()}. */
  public abstract void closeDbConn(Object c) throws Exception;

  /**
   * Redeclared abstract so every concrete extractor must answer it; isDeltaByTable returns this
   * value by default.
   */
  @Override
  public abstract boolean isScheduled();

  /** Called when a spool file has been discarded. No-op by default. */
  public void onSpoolDiscarded(int spoolFileId) {}

  /** Called when a spool file is about to be discarded. No-op by default. */
  public void onSpoolDiscarding(int spoolFileId) {}

  /** Called when a watermark has been rolled back. No-op by default. */
  public void onWatermarkRollback(int spoolFileId) {}

  /** Called when the operator has set a bookmark. No-op by default. */
  public void onOperatorBookmark(String key) {}

  /**
   * Executes the extraction of data for a table.
   *
   * @param table metadata for the source table
   * @param reorg whether or not this is a reorg
   * @param fromToken the "from token" for cdc driver
   * @param toToken the "to token" for cdc driver
   * @return statistics of the extracted batch
   * @throws Exception
   */
  public abstract BatchStatistics extract(
      MDTable table, boolean reorg, String fromToken, String toToken) throws Exception;

  /**
   * getMDTableEncoded delegates here by default, and getMDTablesFast reaches it through that
   * method.
   */
  public abstract MDTable getMDTable(Object c, String tab) throws Exception;

  /** Read a table by its encoded fully qualified name. Defaults to {@link #getMDTable}. */
  public MDTable getMDTableEncoded(Object c, String tab) throws Exception {
    // The encoded name is passed on as is.
    return getMDTable(c, tab);
  }

  /**
   * Whether {@link #getMDTablesFast} populates the column metadata itself, letting the caller skip
   * the per-table {@link #getMDTable} lookup. Defaults to false.
   */
  public boolean usesPrefetchedColumns() {
    // While this stays false, callers keep the per-table getMDTable lookup.
    return false;
  }

  /**
   * Read the column metadata for a batch of tables, keyed by the encoded table name. The default
   * reads each table through {@link #getMDTableEncoded}.
   */
  public Map<String, MDTable> getMDTablesFast(Object c, List<String> encodedTabs) throws Exception {
    // Starts a new failure run at zero in a one-element array; the count left in it afterwards is
    // dropped here.
    return getMDTablesFast(c, encodedTabs, new int[1]);
  }

  /**
   * Same as {@link #getMDTablesFast(Object, List)} but counts its lookup failures in a run shared
   * with the caller.
   *
   * @param failureRun the consecutive-failure count, in and out (need one element)
   */
  protected Map<String, MDTable> getMDTablesFast(
      Object c, List<String> encodedTabs, int[] failureRun) throws Exception {
    // Insertion-ordered, so results follow the order of encodedTabs, minus tables that failed or
    // came back null.
    Map<String, MDTable> out = new LinkedHashMap<>();
    if (encodedTabs == null || encodedTabs.isEmpty()) {
      return out;
    }
    // Continues the caller's run instead of starting at zero, so failures at the end of one batch
    // count toward the limit in the next call that shares the array. Example: a run of 7 passed in
    // plus 3 failures at the start of this batch reaches 10 and stops.
    int consecutiveFailures = failureRun[0];
    for (int ti = 0; ti < encodedTabs.size(); ti++) {
      String encodedTab = encodedTabs.get(ti);
      try {
        MDTable mt = getMDTableEncoded(c, encodedTab);
        // A null result is left out of the map, yet still resets the run below, because no
        // exception was thrown.
        if (mt != null) {
          out.put(encodedTab, mt);
        }
        consecutiveFailures = 0;
      } catch (Exception ex) {
        consecutiveFailures++;
        Central.log(
            LOG_TYPE.DEBUG,
            "Debug(DBE201): bulk column lookup failed for " + encodedTab + " - " + ex);
        // Ten failures in a row end the loop even if later tables would succeed; tables after
        // index ti are not tried and are absent from the map.
        if (consecutiveFailures >= MAX_PREFETCH_FAILURE_RUN) {
          // Stop the loop and hand the caller the tables done so far.
          Central.log(
              LOG_TYPE.WARNING,
              "Warning(DBE203): giving up on the bulk column prefetch after "
                  + consecutiveFailures
                  + " consecutive failures; the remaining "
                  + (encodedTabs.size() - ti - 1)
                  + " table(s) are left to the per-table lookup - "
                  + ex);
          break;
        }
      }
    }
    // Writes the run back for the caller; after a break it is at least MAX_PREFETCH_FAILURE_RUN,
    // so a following call that shares the array stops at its first failure unless a success resets
    // it.
    failureRun[0] = consecutiveFailures;
    return out;
  }

  /**
   * Read the primary key column names for a batch of tables, keyed by the encoded fully qualified
   * name. The default reads each table through {@link #getPkeyForTable}; a table without a primary
   * key maps to an empty list.
   */
  public Map<String, List<String>> getPkeysFast(Object c, List<String> encodedTabs) throws Exception {
    // Insertion-ordered, following encodedTabs.
    Map<String, List<String>> out = new LinkedHashMap<>();
    if (encodedTabs == null || encodedTabs.isEmpty()) {
      return out;
    }
    // Unlike getMDTablesFast, the run always starts at zero here and is not handed back to the
    // caller.
    int consecutiveFailures = 0;
    for (int ti = 0; ti < encodedTabs.size(); ti++) {
      String encodedTab = encodedTabs.get(ti);
      // An MDTable built from the encoded name supplies the db, schema and table parts for the
      // lookup.
      MDTable mt = new MDTable(encodedTab);
      try {
        List<String> pk = getPkeyForTable(c, mt.db, mt.schema, mt.table);
        // An empty list marks a table with no key, whereas absence from the map means the lookup
        // failed or was never tried after a break.
        out.put(encodedTab, pk == null ? new ArrayList<>() : pk);
        consecutiveFailures = 0;
      } catch (Exception ex) {
        consecutiveFailures++;
        Central.log(
            LOG_TYPE.DEBUG,
            "Debug(DBE202): bulk pkey lookup failed for " + encodedTab + " - " + ex);
        // (size - ti - 1) counts the tables never tried; for example, a break at ti 14 of 20
        // tables leaves 5.
        if (consecutiveFailures >= MAX_PREFETCH_FAILURE_RUN) {
          Central.log(
              LOG_TYPE.WARNING,
              "Warning(DBE204): giving up on the bulk primary key prefetch after "
                  + consecutiveFailures
                  + " consecutive failures; the remaining "
                  + (encodedTabs.size() - ti - 1)
                  + " table(s) are left to the per-table lookup - "
                  + ex);
          break;
        }
      }
    }
    return out;
  }

  /**
   * Writes a table's definition to the record writer, preceded by its attributes record when the
   * definition has attributes.
   */
  public void writeCreateRec(MDTable mt, RecWriter recw, char sp) {
    // Built once and used for both records, so the attributes record and the definition record
    // describe the same columns.
    TableDef def = toTableDef(mt, sp);
    // The attributes record is written before the definition record.
    if (def.hasAttributes()) {
      try {
        recw.write(StructRecord.formatAttributes(def));
      } catch (JsonProcessingException ex) {
        // Log and go on without the attributes record.
        Central.log(
            LOG_TYPE.WARNING,
            ErrorCode.SAT002,
            "cannot serialize the attributes of " + def.table() + " - " + ex);
      }
    }
    // Written in every case, including when the attributes record failed to serialize.
    recw.write(StructRecord.format(def));
  }

  /**
   * Builds the structured definition of a table: encoded column names, destination column types
   * and, when source attributes are enabled, the column and table attributes mapped to the
   * destination.
   */
  public TableDef toTableDef(MDTable mt, char sp) {
    // Read once per table, so every column and the table itself see the same setting.
    boolean carryAttrs = ConfigManager.isSourceAttributesEnabled();
    // Notes from the attribute mapping, folded into one warning per table.
    List<String> unmapped = new ArrayList<>();
    List<TableDef.Column> cols = new ArrayList<>();
    for (MDColumn mc : mt.getDestColList()) {
      // procType 1 marks a masked column; it is written with StructRecord.maskedType() in place of
      // its mapped type.
      boolean masked = mc.procType == 1;
      // Masked columns carry no attributes.
      ColumnAttrs ca =
          masked || !carryAttrs || !mc.hasAttributes() ? null : toDestAttrs(mc, unmapped);
      cols.add(
          new TableDef.Column(
              encodeColumnName(mc),
              masked ? StructRecord.maskedType() : getColType(mc),
              ColumnAttrs.isEmpty(ca) ? null : ca));
    }
    // Table attributes are mapped after the columns and add to the same unmapped list.
    TableAttrs ta = carryAttrs && mt.attrs != null ? toDestAttrs(mt, unmapped) : null;
    // Notes from all columns and the table go out as one SAT003 warning, joined by "; ".
    if (!unmapped.isEmpty()) {
      AttributeWarnings.warn(ErrorCode.SAT003, mt.getFullTable(), String.join("; ", unmapped));
    }
    // sp is passed through unchanged; writeCreateRecForExtract always passes 'C'.
    return new TableDef(mt.getFullTable(), sp, cols, ta);
  }

  /// The encoded name a column is written under.
  protected String encodeColumnName(MDColumn mc) {
    // The raw column name is encoded through ConfigTabList; subclasses override this to write a
    // different name.
    return ConfigTabList.encode(mc.colName);
  }

  /** The destination type of a column. */
  protected abstract String getColType(MDColumn mc);

  /**
   * Maps a source column's attributes onto the destination platform, adding a note to {@code
   * warnings} for anything that has no destination counterpart. The default returns them
   * unchanged.
   */
  protected ColumnAttrs toDestAttrs(MDColumn mc, List<String> warnings) {
    // Returns the same attributes object and adds no notes.
    return mc.attrs;
  }

  /** The table scoped part, same contract as {@link #toDestAttrs(MDColumn, List)} */
  protected TableAttrs toDestAttrs(MDTable mt, List<String> warnings) {
    return mt.attrs;
  }

  /** Whether the destination types follow the emitted column list. Defaults to true. */
  public boolean destinationFollowsColumns() {
    return true;
  }

  /**
   * Reads and attaches the source column attributes of a table when {@link
   * ConfigManager#isSourceAttributesEnabled()} is set.
   */
  protected final void attachSourceAttributes(
      Connection conn, String schema, String fullTabName, MDTable mt) {
    // The setting is checked here, so readSourceAttributes overrides run only when it is on.
    if (ConfigManager.isSourceAttributesEnabled()) {
      readSourceAttributes(conn, schema, fullTabName, mt);
    }
  }

  /** Writes the CREATE record of a table read for extraction, carrying its attributes. */
  protected void writeCreateRecForExtract(Connection conn, MDTable mt, RecWriter recw) {
    // mt.table goes in as the fullTabName argument.
    attachSourceAttributes(conn, mt.schema, mt.table, mt);
    writeCreateRec(mt, recw, 'C');
  }

  /**
   * Writes the CREATE record for a copied table. When source attributes are enabled and the table
   * has attributes, they are re-read over a fresh source connection first.
   */
  public void writeCreateRecForCopiedTable(MDTable mt, RecWriter recw, char sp) {
    // When the setting is off or the table has no attributes, no extra connection is opened and
    // the record is written straight away.
    if (ConfigManager.isSourceAttributesEnabled() && mt.hasAttributes()) {
      // createConnRetry keeps trying until it connects and returns null only for a missing driver
      // or an interrupt;
      // null is not a Connection, so it takes the else branch.
      Object c = createConnRetry();
      try {
        if (c instanceof Connection conn) {
          readSourceAttributes(conn, mt.schema, mt.table, mt);
        } else {
          // Without a JDBC connection, auto-increment columns get their last attribute flag cleared.
          for (MDColumn mc : mt.colList) {
            if (mc.isAutoIncrement()) {
              // a is dereferenced, so this branch needs every auto-increment column to already
              // have attrs; only the last constructor argument changes and the other four are
              // copied.
              ColumnAttrs a = mc.attrs;
              mc.attrs =
                  new ColumnAttrs(
                      a.collation(), a.fallbackCollation(), a.columnDefault(),
                      a.onUpdateCurrentTs(), false);
            }
          }
        }
      } finally {
        // Null when the driver was not found, so there is nothing to close.
        if (c != null) {
          try {
            closeDbConn(c);
          } catch (Exception ex) {
            // A failure to close is only logged.
            Central.log(
                LOG_TYPE.DEBUG,
                "Closing the connection that read the attributes of "
                    + mt.getFullTable()
                    + " - "
                    + ex);
          }
        }
      }
    }
    // Reached on every path, whether or not the attributes were re-read.
    writeCreateRec(mt, recw, sp);
  }

  /** Reads the source column attributes for a table. No-op by default. */
  protected void readSourceAttributes(
      Connection conn, String schema, String fullTabName, MDTable mt) {}

  public abstract List<HashMap<String, String>> checkTable(
      Object c, String db, String schema, String tab);

  /** Destination type a source column would be created as, or null by default. */
  public String getDestinationColType(MDColumn mc) {
    return null;
  }

  /**
   * Table check with the prefetched column metadata available. The default ignores it and calls
   * the four-argument check.
   */
  public List<HashMap<String, String>> checkTable(
      Object c, String db, String schema, String tab, MDTable prefetchedMt) {
    // prefetchedMt is dropped by default.
    return checkTable(c, db, schema, tab);
  }

  /**
   * Loops until createDbConn succeeds and returns null only on the driver-not-found message or an
   * interrupt while waiting to retry. Each
   * failure marks the source connection down in the metrics, records a retry, sets an "E" status
   * and logs. It then reloads the site CDC source parameters through setParams and sleeps
   * CONN_RETRY_MS before the next attempt.
   */
  public Object createConnRetry() {
    // retryCnt equals the number of the current attempt, so success on the third attempt logs 3.
    int retryCnt = 1;
    for (; ; ) {
      try {
        Object sconn = createDbConn();
        FlowMetrics.setConnectionUp("source", true);
        if (retryCnt > 1) {
          Central.log(
              LOG_TYPE.INFO, "Info(DBE78): Connection resumed after " + retryCnt + " retries");
        }
        return sconn;
      } catch (Exception ex) {
        FlowMetrics.setConnectionUp("source", false);
        // A missing driver cannot be cured by retrying, so null is returned at once without the
        // sleep.
        if (ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for ")) {
          Central.log(LOG_TYPE.ERROR, ErrorCode.DBE33, ex);
          return null;
        }
        FlowMetrics.recordRetry("extraction", "connection");
        Central.setSOStatus("E", "Connection Error (" + ex.getMessage() + ")");
        Central.log(LOG_TYPE.ERROR, ErrorCode.DBE78, "Connection error " + ex);
        Central.log(
            LOG_TYPE.INFO, "Retry connection attempt " + retryCnt + " in 30 seconds...");
        // From the fourth failure on (retryCnt 4), every failure also sends the EXT500 message.
        if (retryCnt > CONN_RETRY_COUNT) {
          Central.sendTopicMessage(
              "EXT500",
              "Flow: Error - keep retrying",
              "Exception: "
                  + ex.getCause()
                  + "\nStage(EXT500): None\nError connecting to Source Database");
        }
        try {
          // Parameters are reloaded before every retry, so changed settings are used by the next
          // attempt; a reload failure is logged and the retry still goes ahead.
          ConfigManager cfgMgr = Central.getConfigManager();
          Map<String, String> hmprop =
              cfgMgr.getConfigSection(
                  ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
          setParams(hmprop);
        } catch (Exception ex2) {
          Central.log(LOG_TYPE.ERROR, ErrorCode.DBE121, "loading parameters - " + ex2);
        }
        try {
          Thread.sleep(CONN_RETRY_MS);
        } catch (InterruptedException ex2) {
          Thread.currentThread().interrupt();
          return null;
        }
        retryCnt++;
      }
    }
  }

  public String getToKey() throws Exception {
    return null;
  }

  public String getToKey(MDTable tab) throws Exception {
    return null;
  }

  /** The To key of a table for the given extraction type. Defaults to {@link #getToKey(MDTable)}. */
  public String getToKey(MDTable tab, ExtractType extractType) throws Exception {
    // extractType is ignored by default.
    return getToKey(tab);
  }

  /**
   * True if the most recent To key lookup for {@code tab} detected a missing position and
   * recovered from it. Defaults to false.
   */
  public boolean isMissingToKeyReported(MDTable tab) {
    return false;
  }

  /** Passes the tables selected for the upcoming extraction and the caller's from key. */
  public void setTableList(List<String> tableList, String fromToken) {
    // No-op by default.
  }

  /**
   * Call before a new run, so the next setSeq records a new fromSeq.
   */
  public void clearDateSeq() {
    fromSeq = null;
    toSeq = null;
  }

  protected void setSeq(String newSeq) {
    // Keep at most MAX_SEQ_LEN characters, from the end of the sequence
    if (newSeq != null) {
      // Example: a 300-character value keeps its last 255 characters, from index 45 to 299.
      if (newSeq.length() > MAX_SEQ_LEN) {
        newSeq =
            newSeq.substring(newSeq.length() - MAX_SEQ_LEN, newSeq.length());
      }
    }
    // fromSeq is set only by the first call after a clear, while later calls move only toSeq;
    // setSeq("a") then setSeq("b") leaves from "a" and to "b".
    if (fromSeq == null) {
      fromSeq = newSeq;
    }
    toSeq = newSeq;
  }

    /**
     * Sets both ends directly, null included, without the first-value rule or the length cap.
     */
    protected void setSeqs(String from, String to) {
        fromSeq = from;
        toSeq = to;
    }

  public String getFromSeq() {
    return fromSeq;
  }

  public String getToSeq() {
    return toSeq;
  }

  public boolean isDeltaByTable() {
    // Scheduled sources extract deltas per table by default.
    return isScheduled();
  }

  public boolean isMultiDeltaByTable() {
    return false;
  }

  /// True for a source whose CDC delivery carries no before-image.
  protected boolean hasNoBeforeImage() {
    return false;
  }

  /** Returns the partitions of a database. Defaults to null. */
  public HashMap<String, String> getPartitions(Object c, String db) {
    return null;
  }

  public Date getSrcDate() {
    return srcDate;
  }

  protected Date getUtcDateFromDB(Connection sconn) {
    // The string falls back to the current time inside getUtcDateStrFromDB; text that fails to
    // parse yields null.
    String dateStr = getUtcDateStrFromDB(sconn);
    return getUtcDateFromStr(dateStr);
  }

  protected String getUtcDateStrFromDB(Connection sconn) {
    String dateStr = null;
    // getUtcDateSql must return a row whose first column holds the date as text.
    try (PreparedStatement stmt = sconn.prepareStatement(getUtcDateSql());
        ResultSet rs = stmt.executeQuery(); ) {
      // next() is not checked; an empty result raises an exception from getString, and the
      // fallback below handles it.
      rs.next();
      dateStr = rs.getString(1);
    } catch (Exception ex) {
      // Use the current time if SQL fails
      Central.log(LOG_TYPE.WARNING, ErrorCode.DBE139, "Can't get date - " + ex);
      // The fallback uses the same 23-character pattern that getUtcDateFromStr parses, written in
      // UTC.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      dateStr = sdf.format(new Date());
    }
    return dateStr;
  }

  /**
   * Convert a date to a date string in UTC; the current date when {@code srcDate} is null.
   */
  public static String getUtcDateStrFromDate(Date srcDate) {
    if (srcDate == null) {
      return getUtcDateStr();
    }
    // A new SimpleDateFormat is created per call because that class is not thread-safe and these
    // methods are static.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(srcDate);
  }

  /**
   * Get current UTC date in yyyy-MM-dd HH:mm:ss.SSS format.
   */
  public static String getUtcDateStr() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date());
  }

  /**
   * Parses in the JVM default time zone, unlike getUtcDateFromStr, and returns null when parsing
   * fails.
   */
  public static Date getUtcDateFromLocalStr(String dateStr) {
    try {
      // Assume either yyyy-MM-dd HH:mm:ss.SSS or yyyy-MM-dd HH:mm:ss
      SimpleDateFormat sdf;
      // Exactly 19 characters means no milliseconds part.
      if (dateStr.length() == 19) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      } else {
        if (dateStr.length() > 23) {
          // Longer values are cut to 23 characters; a 26-character value with microseconds loses
          // its last three digits.
          dateStr = dateStr.substring(0, 23);
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      }
      return sdf.parse(dateStr);
    } catch (ParseException ex) {
      return null;
    }
  }

  /**
   * Convert date string from UTC to a date.
   *
   * @param dateStr yyyy-MM-dd HH:mm:ss.SSS
   */
  public static Date getUtcDateFromStr(String dateStr) {
    try {
      // A null string becomes the current time without milliseconds, which the 19-character branch
      // below then reads.
      if (dateStr == null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateTime = sdf.format(new Date());
        dateStr = currentDateTime;
      }
      // Assume either yyyy-MM-dd HH:mm:ss.SSS or yyyy-MM-dd HH:mm:ss
      SimpleDateFormat sdf;
      if (dateStr.length() == 19) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      } else {
        if (dateStr.length() > 23) {
          dateStr = dateStr.substring(0, 23);
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      }
      // Both patterns read the text as UTC.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      return sdf.parse(dateStr);
    } catch (ParseException ex) {
      return null;
    }
  }

  /**
   * Convert date string to local time from UTC
   *
   * @param dateStr Date to be converted as yyyy-MM-dd HH:mm:ss.SSS
   * @param millisOffset Offset from UTC in milliseconds
   * @return local time
   */
  public static Date getUtcDateFromStrWithOffset(String dateStr, long millisOffset) {
    try {
      // Assume either yyyy-MM-dd HH:mm:ss.SSS or yyyy-MM-dd HH:mm:ss
      SimpleDateFormat sdf;
      if (dateStr.length() == 19) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      } else {
        if (dateStr.length() > 23) {
          dateStr = dateStr.substring(0, 23);
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      }
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date dtLocal = sdf.parse(dateStr);
      // millisOffset is added to the parsed UTC instant; 3,600,000 moves it one hour later, and a
      // negative offset moves it earlier.
      return new Date(dtLocal.getTime() + millisOffset);
    } catch (ParseException ex) {
      return null;
    }
  }

  protected abstract String getUtcDateExpr();

  /**
   * getUtcDateStrFromDB runs this query.
   */
  protected abstract String getUtcDateSql();

  public DB_TYPE getDbType() {
    return DB_TYPE.DATABASE_AND_SCHEMA;
  }

  public boolean needsPrimaryKey() {
    return true;
  }

  // Check table error code
  public static final String CHECK_CODE_TABLE_MISSING = "table_missing";
  public static final String CHECK_CODE_UNSUPPORTED_TYPE = "unsupported_type";
  public static final String CHECK_CODE_CHECK_FAILED = "check_failed";
  public static final String CHECK_ERROR_CODE = "code";
  public static final String CHECK_ERROR_TYPE = "type";
  public static final String CHECK_ERROR_MESSAGE = "message";
  public static final String CHECK_ERROR_COLUMN = "columnName";
  public static final String CHECK_ERROR_SOURCE_TYPE = "sourceType";
}
