/*
 * Applies rows from numbered staging tables to a relational destination by building SQL strings
 * and running them on the loader's connection. buildColList must run first: it reads the src date,
 * history and end settings from config and fills colList and nullValueList. processStagingData
 * then picks one apply strategy per table from its transfer flags. The XL handoff reuses the same
 * path with a table's CDC buffer as staging table 0 and the main table as merge target, through
 * per-thread overrides. The fields stage, sql and diag are overwritten by each step and read by
 * the error logging in processStagingData.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the connection, type mapping, table naming and the remaining
 * processStagingTable variants; the fields below are per-instance run state shared by every
 * method.
 */
public abstract class RdbmsLoader extends Loader {

  // Per-thread overrides for staging table 0 and the merge target, set during the XL handoff.
  private final ThreadLocal<String> staging0Override = new ThreadLocal<>();
  private final ThreadLocal<String> mergeTargetOverride = new ThreadLocal<>();

  /**
   * Label of the step in progress, logged when a SQLException reaches processStagingData; starts
   * as "-".
   */
  public String stage = "-";
  /**
   * Wrapped destination column names without the src date and history columns; used as both the
   * insert list and the select list.
   */
  protected List<String> colList;
  /**
   * Parallel to colList, one null substitute per column, so COALESCE can make NULL values compare
   * equal in the delete of processStagingTable.
   */
  protected List<String> nullValueList;
  protected String srcDate;
  protected String histStart;
  protected String histEnd;
  protected String endDate;
  protected String histIdStart;
  protected String histIdEnd;
  protected String endId;
  /**
   * Numeric form of endId; buildColList falls back to 9999999999 when endId does not parse.
   */
  protected long endIdLong;
  protected Timestamp runtime;
  protected long runId;
  /**
   * Last generated statement, kept so the error path can dump it.
   */
  protected String sql;
  protected String diag = null;

  /**
   * Sets the CREATE prefix for staging tables; only a shardable distribution gets a shard key
   * clause in buildStagingCreateSql.
   */
  protected enum StagingDistribution {
    DISTRIBUTED("CREATE TABLE ", true),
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
    colList.remove("chg_type_");
    colList.remove(SEQ_NO_COL);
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
            + (srcDate.length() == 0 ? "" : "," + srcDate)
            + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (srcDate.length() == 0 ? "" : "," + srcDate)
            + "\n"
            + "FROM "
            + getStagingTableName(tf, 0)
            + "\n"
            + "WHERE op_ IN ('I','i')"; // inserted rows only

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
            + (srcDate.length() == 0 ? "" : "," + srcDate)
            + (histStart.length() == 0 ? "" : "," + histStart)
            + (histEnd.length() == 0 ? "" : "," + histEnd)
            + (histIdStart.length() == 0 ? "" : "," + histIdStart)
            + (histIdEnd.length() == 0 ? "" : "," + histIdEnd)
            + ")\n"
            + "SELECT "
            + TabUtils.generateDbPhrase(colList, "%", ",")
            + (srcDate.length() == 0 ? "" : "," + srcDate)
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

}
