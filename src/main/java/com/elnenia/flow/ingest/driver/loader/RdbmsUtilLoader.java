/*
 * Spools the lines of one load file into per-table files, then bulk-loads them into the
 * destination when the file is closed. open() sets up the job record, report and connection, and
 * must come before write(). write() dispatches each parsed line: statistics go to statsList,
 * structure records go to tableDefs or structList, schema changes become SIAlterFile entries, and
 * data rows are appended to the table's last open SIAvroFile. close() walks each table's file list
 * in arrival order, applying schema changes and loading data files, where processTabFile retries
 * failed loads with a wait and a fresh connection. fileList, statsList and conn are shared by all
 * these steps.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ELResult;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableJson;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.driver.extractor.mssql.MsjdbcchgtrkExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.Oraclelmredo19Extractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public abstract class RdbmsUtilLoader extends RdbmsLoader {
  /**
   * Default for the load retry count setting, which is the retry limit in processTabFile.
   */
  private static final int DEFAULT_MAX_RETRIES = 3;
  /**
   * Wait of one minute between load attempts in processTabFile.
   */
  private static final long RETRY_WAIT_MS = 60000;

  // spool dir
  public static final String spoolDir = "./spool";
  // source table to its list of files
  protected Map<String, List<SIFile>> fileList = new HashMap<String, List<SIFile>>();
  // source table to its layout
  protected Map<String, MDTable> structList = new HashMap<String, MDTable>();
  /**
   * Keeps attributes from structure records so intake can complete later change definitions;
   * cleared for every new file.
   */
  final TableDefAssembler tableDefs = new TableDefAssembler();

  // load retry count
  protected int retryCount = -1;
  // allTab - all tables
  // procTab - tables left to process
  // errTab - tables with error; protect by synchronized methods

  /**
   * Open file. Setup statistics file.
   */
  @Override
  public void open(JobRecord jobRec, int fileId) {
    setFileId(fileId);
    String s = Central
        .getConfigManager()
        .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
            ConfigManager.CONFIG_VALUE_NULL,
            ConfigManager.CONFIG_SETTINGS_LOAD_RETRY_COUNT,
            Integer.toString(DEFAULT_MAX_RETRIES));
    try {
      // A configured 0 is stored as -1. A value that cannot be parsed logs RUL41 and keeps the
      // previous value.
      retryCount = Integer.parseInt(s);
      if (retryCount == 0)
        retryCount = -1;
    } catch (NumberFormatException ex) {
      Central.log(
          LOG_TYPE.ERROR,
          ErrorCode.RUL41,
          "Invalid value " + s + " for parameter "
              + ConfigManager.CONFIG_SETTINGS_LOAD_RETRY_COUNT);
    }
    // jr must be set before openFile and getRunId. The connection is created before setupSession,
    // and beginFile runs last so that no per-file state from an earlier file is left over.
    jr = jobRec;
    Central.log(LOG_TYPE.INFO, "Load file " + fileId);
    BatchStatistics.setLoadStart(fileId);
    FlowStatus.getFlowStatus().updateLoadStart(fileId);
    Central.openReport(1, fileId);
    jr.openFile("" + fileId);
    fId = fileId;
    runId = jr.getRunId();
    runtime = new Timestamp(System.currentTimeMillis());
    conn = createConnRetry();
    this.setupSession(conn);
    beginFile();
  }

  void beginFile() {
    // structList is not reset here, so layouts from structure records carry over into later files.
    fileList = new HashMap<String, List<SIFile>>();
    statsList = new HashMap<String, String>();
    tableDefs.clear();
  }

  /**
   * Complete the table definition with the held attributes.
   */
  @Override
  protected TableDef intake(TableDef def) {
    // write treats a null result as a change record with no table name.
    return tableDefs.complete(def);
  }

  /**
   * Create table; drops the held layout for change tracking extractors.
   */
  @Override
  public void create(TableDef def) {
    // For these extractors the held layout is dropped, so data files created afterwards for this
    // table get a null layout instead of an old one.
    if (Central.getExtractor() instanceof MsjdbcchgtrkExtractor
        || Central.getExtractor() instanceof Oraclelmredo19Extractor) {
      structList.remove(def.table());
    }
    super.create(def);
  }

  /**
   * Parse line and dispatch it: statistics, structure, schema change or data
   * written to the table file.
   * 
   * @param s
   *          - source line
   */
  @Override
  public void write(String s) {
    // fld[0] is the source table key and fld[1] is the record type; any other type falls through
    // to the data path.
    String[] fld = parse(s);
    if (fld.length < 2) {
      // Invalid line
      Central.log(LOG_TYPE.ERROR, ErrorCode.RUL24, "bad line " + s);
      return;
    }
    // Type S and E records are rejected as bad lines in this loader.
    if (fld[1].equals("S") || fld[1].equals("E")) {
      Central.log(LOG_TYPE.ERROR, ErrorCode.RUL28, "bad line " + s);
      return;
    }
    
    if (fld[1].equals("N")) {
      // The whole statistics line is kept per table; getStats uses the entry under the empty key
      // as a fallback.
      statsList.put(fld[0], s);
      return;
    }
    
    if (fld[1].equals("t")) {
      try {
        // A structure with attributes is held to complete later change definitions; otherwise its
        // layout is converted to an MDTable and used when new data files are created for the
        // table.
        StructRecord.Struct st = StructRecord.parseStruct(s);
        if (st.attributes() != null)
          tableDefs.hold(st.attributes());
        else
          structList.put(fld[0], TableJson.to(st.layout()));
      } catch (IOException ex) {
        Central.log(LOG_TYPE.ERROR, ErrorCode.RUL107,
            "parsing struct " + StructRecord.structText(s));
      }
      return;
    }
    
    String tab = fld[0];
    if (fld[1].equals("c")) {
      // changes
      SIAvroFile tf = getLastOpenTabFile(tab);
      if (tf != null)
        tf.close();
      // parse change
      
      TableDef def = intake(StructRecord.parse(s));
      if (def == null) {
        Central.log(LOG_TYPE.ERROR, ErrorCode.RL424,
            "Malformed change record - missing table name: " +
                ((s.length() > 200) ? s.substring(0, 200) + "..." : s));
        return;
      }
      
      // getConnRetries returns 1 here, so there is a single attempt unless a subclass overrides
      // it. After a failed attempt that is not the last, the connection is closed and recreated; a
      // failure on the last attempt throws IngestException.
      for (int i = 0; i < getConnRetries(); i++) {
        try {
          // If the destination table does not exist yet, the change is applied at once. Otherwise
          // it is queued as an SIAlterFile and runs in order at close.
          if (!isDestTableExists(tab, conn)) {
            change(def);
            return;
          }
          SIAlterFile af = createAlterFile(tab);
          af.create(def);
          addTabFile(tab, af);
          return;
        } catch (Exception ex) {
          if (i == getConnRetries() - 1) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.RUL110, ex);
            throw new IngestException(ex.toString(), ex);
          }
          Central.log(LOG_TYPE.WARNING, "Warning: Encountered " + ex
              + ". Retry connection...");
          try {
            conn.close();
            conn = createConn();
          } catch (Exception ex2) {
            Central.log(LOG_TYPE.WARNING, "Warning: Encountered " + ex
                + " closing connection");
          }
        }
      }
    }
    // get appender for table
    SIAvroFile tf = getLastOpenTabFile(tab);
    if (tf == null) {
      for (int i = 0; i < getConnRetries(); i++) {
        try {
          // The file index comes from getLastTabFileInx: null for the table's first file,
          // otherwise the count of files so far. For example, after one data file and one alter
          // file the index is "2".
          tf = new SIAvroFile(Central.getConfigManager(), conn, tab, getDestTab(tab), structList.get(tab));
          tf.setUseBcpDelim(getUseBcpDelim());
          tf.open(fId, getLastTabFileInx(tab));
          addTabFile(tab, tf);
          break;
        } catch (Exception ex) {
          if (i == getConnRetries() - 1) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.RUL53, ex);
            throw new IngestException(ex.toString(), ex);
          }
          Central.log(LOG_TYPE.WARNING, "Warning: Encountered " + ex
              + ". Retry connection...");
          try {
            conn.close();
            conn = createConn();
          } catch (Exception ex2) {
            Central.log(LOG_TYPE.WARNING, "Warning: Encountered " + ex
                + " closing connection");
          }
        }
      }
    } else if (!tf.isOpen()) {
      try {
        tf.open(fId, getLastTabFileInx(tab));
      } catch (Exception ex) {
        Central.log(LOG_TYPE.ERROR, ErrorCode.RUL131, ex);
      }
    }
    // write data into file
    tf.write(s); // won't be closed
  }

  /**
   * Create schema change file for the table
   * 
   * @param tab
   *          - source table
   * @return new schema change file.
   */
  protected SIAlterFile createAlterFile(String tab) throws Exception {
    return new SIAlterFile(Central.getConfigManager(), conn, tab, getDestTab(tab));
  }

  /**
   * Process the files of all tables, close the job and report the load.
   */
  @Override
  public void close() {
    // Resets the counters before loading: allTab is the number of tables that have files.
    initCounts();
    // Files within a table are processed in arrival order; tables follow HashMap order, so no
    // order between tables is kept.
    for (String tab : fileList.keySet()) {
      List<SIFile> tfList = fileList.get(tab);
      processFileList(tab, tfList);
    }

    // close job
    jr.closeFile(true, "");
    // close RL job
    ELResult result = closeRLJob();
    try {
      if (conn != null)
        conn.close();
    } catch (Exception ex) {
      throw new IngestException(ErrorCode.RUL149.format(ex), ex);
    }
    Central.log(LOG_TYPE.INFO, getLoadString(fId, result));
    Central.setSIStatus("I", "Loaded file " + fId);
    FlowStatus.getFlowStatus().updateLoadEnd(fId, result.srcDate);
    // close statistics report
    Central.closeLoadReport();
    resetFileId();
  }

  /**
   * Apply schema changes and load data files of the table in order
   * 
   * @param tab
   * @param tfList
   */
  protected void processFileList(String tab, List<SIFile> tfList) {
    // Once a change has been applied, every later data file of the table reloads its destination
    // metadata before loading.
    boolean changed = false;
    for (SIFile tf : tfList) {
      if (tf instanceof SIAlterFile) {
        change(((SIAlterFile) tf).getTableDef());
        changed = true;
        continue;
      }
      if (tf instanceof SIAvroFile) {
        SIAvroFile avro = (SIAvroFile) tf;
        if (changed) {
          try {
            avro.refreshDestTab(conn);
          } catch (SQLException ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.RUL223,
                "refreshing dest table " + avro.getDestFullTable() + " - " + ex);
          }
        }
        processTabFile(tab, avro);
      } else {
        Central.log(LOG_TYPE.ERROR, ErrorCode.RUL224, "Unknown file " + tf);
      }
    }
  }

  /**
   * bulk load table
   * 
   * @param tab
   */
  protected void processTabFile(String tab, SIAvroFile tf) {
    String destTab = getDestTab(tab);
    // Opens the table entry in the job record; closeRLTable closes it on every path, including the
    // empty-file one.
    String tId = jr.openTable(tab, false);
    // Switches the file to the current connection, since conn may have been recreated while lines
    // were being written.
    tf.replaceConn(conn);
    tf.close();
    // A table whose spool has no loadable data is closed as a success with no load.
    if (!hasLoadableSpoolData(tf)) {
      closeRLTable(tId, tab, null, tf);
      return;
    }
    tf.cleanCols(this);
    // load spool file
    Central.log(LOG_TYPE.INFO, "Loading table " + destTab + " with "
        + String.format("%,d", tf.getRecords()) + " records("
        + String.format("%,d", tf.getBytes()) + " bytes)");
    String msg = null;

    int i = 0;
    ReentrantLock destLock = null;

    while (true) {
      // stage records the last step reached and appears in the messages, for example RUL75-7 for a
      // failure in loadStagingData.
      stage = "1";
      boolean settled = false;
      try {
        try {
          // The per-destination lock is held for the whole attempt, so loads into the same
          // destination table run one at a time. The finally block releases it only if this thread
          // holds it.
          destLock = getDestTableLock(tf);
          destLock.lock();
          // Data-only files replace the destination content directly; other files go through a
          // staging table built from the column list.
          if (tf.isDataOnly()) {
            Central.log(LOG_TYPE.INFO, "Replace data...");
            stage = "2";
            replaceData(tf);
            stage = "3";
            deleteFiles(tf);
            stage = "4";
            // unload from spool dir
            unloadData(tf);
            Central.log(LOG_TYPE.INFO, "Replace data completed");
          } else {
            stage = "5";
            // build column list
            buildColList(tf);
            // create staging table
            stage = "6";
            createStagingTable(tf);
            // load staging table
            stage = "7";
            loadStagingData(tf);
            // process staging table
            stage = "8";
            processStagingData(tf);
            // cleanup after load is complete
            stage = "9";
            deleteFiles(tf);
            stage = "a";
            // unload from spool dir
            unloadData(tf);
          }

          // Commits only when auto-commit is off; with auto-commit on, each statement has already
          // committed.
          if (!conn.getAutoCommit()) {
            conn.commit();
          }

          // settled is set after the commit, so an exception from afterInitialLoad or afterMerge
          // skips the rollback but is still handled by the catch below as a failed attempt.
          settled = true;
          if (tf.isAppendData()) {
            afterInitialLoad(tf, conn);
          } else
            afterMerge(tf, conn);
        } finally {
          if (!settled) {
            try {
              if (!conn.getAutoCommit())
                conn.rollback();
            } catch (Exception ign) {
            }
          }
          if (destLock != null && destLock.isHeldByCurrentThread()) {
            destLock.unlock();
          }
        }

        msg = null;
        if (i > 0) {
          Central.log(LOG_TYPE.INFO, "Info(RUL75-" + stage + "): Table " + tab
              + " load resumed after " + i + " retries");
        }
      } catch (Exception ex) {
        // save error
        msg = "Error(RUL75-" + stage + "): Table " + tab + " load error " + ex;
        // Returns null in this class; a subclass may return a description, and such errors are
        // recorded without any retry.
        String fatal = isFatalError(ex);
        Central.log(LOG_TYPE.ERROR, ErrorCode.RUL75, "bindump error "
            + Tokenizer.dumpLine(sql));
        if (fatal != null) {
          Central.log(LOG_TYPE.ERROR, ErrorCode.RUL213, "Load errors - " + fatal);
          Central.log(LOG_TYPE.ERROR, ErrorCode.RUL213, ex + " at stage " + stage);
          Central.addLoadError("Table " + tab + ": " + fatal);
        } else {
          Central.log(LOG_TYPE.INFO, "Attempt " + (i + 1) + " failed");
          Central.log(LOG_TYPE.ERROR, msg);
          // i counts the retries already made. Failures with i up to retryCount wait, reconnect and
          // try again; a failure with i above retryCount sends a RUL500 topic message and falls
          // through to record the error.
          if (i > retryCount) {
            Central.sendTopicMessage("RUL500", "Flow: Error - keep retrying",
                "Exception: " + ex.getCause() + "\nStage(RUL500): " + stage
                    + "\n" + "Error loading data");
          } else {
            i++;
            try {
              // An interrupt during the wait is ignored and the retry goes ahead.
              Thread.sleep(RETRY_WAIT_MS); // retry after wait
            } catch (InterruptedException ign) {
            }
            try
            {
              conn.close();
            } catch (Exception ign)
            {
            }
            
            try {
              // create connection
              conn = createConnRetry();
            } catch (Exception ex2) {
              throw new IngestException(ErrorCode.RUL27.format(ex2), ex2);
            }
            tf.replaceConn(conn);
            continue;
          }
        }
      }
      // msg is null after a successful attempt and holds the last error text otherwise; the table
      // result is recorded in both cases.
      closeRLTable(tId, tab, msg, tf);
      if (msg == null) {
        Central.log(LOG_TYPE.INFO, "Loaded table " + tf.getDestFullTable());
        createLoadEntry(fId, tab);
        Monitor.setTabStatus(tf.getSourceTableName(),
            Monitor.TabStatus.TAB_STAT_LOADED, tf.getFileId());
      } else {
        Central.log(LOG_TYPE.INFO, "Loaded table " + tf.getDestFullTable()
            + " with errors");
        Monitor.setTabStatus(tf.getSourceTableName(),
            Monitor.TabStatus.TAB_STAT_ERROR, tf.getFileId());
      }
      return;
    }
  }

  /**
   * Check if spool file exists and contains loadable data.
   */
  protected boolean hasLoadableSpoolData(SITabFile tf) {
    // Zero records, or a spool file that is missing or empty, means there is nothing to load.
    if (tf == null || tf.getRecords() <= 0) {
      return false;
    }
    File spool = new File(tf.getFullFileName());
    return spool.exists() && spool.length() > 0;
  }

  /**
   * Number of attempts made to create or open a table file, reconnecting
   * between attempts.
   */
  public int getConnRetries() {
    // Returns 1 in this class; subclasses may return more to allow reconnect attempts in write.
    return 1;
  }

  /**
   * Check if the error is unrecoverable.
   * 
   * @param ex
   * @return description of the fatal error, null if not fatal
   */
  protected String isFatalError(Exception ex) {
    return null;
  }

  /**
   * Data file contains EOL delimiters.
   */
  public boolean hasEOLDelimiter() {
    return true;
  }

  /**
   * Whether to use the bcp delimiter in the data file
   */
  public boolean getUseBcpDelim() {
    return ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_BCP_DELIM,
        false);
  }

  /**
   * Retrieve stats for the table
   */
  @Override
  public String getStats(String tab) {
    String stats = statsList.get(tab);
    if (stats == null) {
      stats = statsList.get("");
    }
    return stats;
  }

  /**
   * save table specific results on job completion.
   * 
   * @param tabId
   *          - table id received from JobRecord
   * @param tab
   * @param msg
   */
  public void closeRLTable(String tabId, String tab, String msg, SIFile tf) {
    String stats = getStats(tab);
    Date srcDate = null;
    if (stats != null) {
      // The statistics line is split on '|', and its fourth field is parsed as the source date in
      // yyyy-MM-dd HH:mm:ss form. If there are fewer than four fields, or the field cannot be
      // parsed, srcDate stays null.
      String[] fld = stats.split("\\|");
      if (fld.length > 3) {
        try {
          srcDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fld[3]);
        } catch (ParseException ex) {
          Central.log(LOG_TYPE.WARNING, ErrorCode.RUL278, ex.getMessage() + " parsing "
              + fld[3]);
        }
      }
    }
    TableResult tr = new TableResult();
    tr.extract = false;
    tr.fileName = tf.getFileName();
    tr.success = (msg == null);
    // On success the message is empty when no rows were appended and the file is not data-only,
    // and "Initial Extract" otherwise. On failure it is the error text.
    tr.msg = (msg == null) ? (tf.tabAppCount <= 0 && !tf.isDataOnly()) ? "" : "Initial Extract" : msg;

    tr.srcDate = srcDate;
    tr.appCount = tf.tabAppCount;
    tr.insCount = tf.tabInsCount;
    tr.updCount = tf.tabUpdCount;
    tr.delCount = tf.tabDelCount;
    tr.appCount = tf.tabAppCount;
    tr.dstInsCount = tf.tabDstInsCount;
    tr.dstUpdCount = tf.tabDstUpdCount;
    tr.dstDelCount = tf.tabDstDelCount;
    tr.dataSize = tf.getBytes();
    jr.closeTable(tabId, tr);
  }

  /**
   * get last open data file for the source table name
   * 
   * @param tab
   * @return open data file, null if none
   */
  protected SIAvroFile getLastOpenTabFile(String tab) {
    if (fileList == null)
      return null;
    List<SIFile> tfList = fileList.get(tab);
    if (tfList == null)
      return null;
    if (tfList.size() == 0)
      return null;
    // Only the table's last file is checked; earlier files are never reopened for appending.
    SIFile tf = tfList.get(tfList.size() - 1);
    if (tf instanceof SIAvroFile) {
      SIAvroFile atf = (SIAvroFile) tf;
      if (atf.isOpen())
        return atf;
    }
    return null;
  }

  /**
   * get last index for the source table name
   * 
   * @param tab
   * @return inx - file index
   */
  protected String getLastTabFileInx(String tab) {
    if (fileList == null)
      return null;
    List<SIFile> tfList = fileList.get(tab);
    if (tfList == null)
      return null;
    if (tfList.size() == 0)
      return null;
    // The index is the number of files already listed for the table, as a string.
    return "" + tfList.size();
  }

  /**
   * Add to file list
   * 
   * @param tab
   *          - table
   * @param tf
   *          - file
   */
  protected void addTabFile(String tab, SIFile tf) {
    List<SIFile> tfList = fileList.get(tab);
    if (tfList == null || tfList.size() == 0) {
      if (tfList == null)
        tfList = new ArrayList<SIFile>();
      fileList.put(tab, tfList);
    }
    tfList.add(tf);
  }

  /**
   * Init table counters.
   */
  public void initCounts() {
    errTab = 0;
    // procTab starts equal to allTab, so it counts down as tables finish.
    allTab = fileList.size();
    procTab = allTab;
  }

  /**
   * The counters change through synchronized methods, which allows them to be updated from several
   * threads; the getters read them without locking.
   */
  protected synchronized void incErrTab() {
    errTab++;
  }

  protected synchronized void incProcTab() {
    procTab++;
  }

  protected synchronized void decProcTab() {
    // procTab never goes below zero.
    if (procTab > 0)
      procTab--;
  }

  public int getProcTab() {
    return procTab;
  }

  public int getErrTab() {
    return errTab;
  }

  public JobRecord getJobRecord() {
    return jr;
  }

  public int getAllTab() {
    return allTab;
  }

  public Map<String, List<SIFile>> getFileList() {
    return fileList;
  }

  public int getFId() {
    return fId;
  }

  /**
   * Replace the destination data with the file content
   * 
   * @param tf
   *          - SI file
   * @throws Exception
   */
  public abstract void replaceData(SIFile tf) throws Exception;

  /**
   * Load the file into the staging table
   * 
   * @param tf
   *          - SI file representing staging table
   * @throws Exception
   */
  public abstract void loadStagingData(SIFile tf) throws Exception;

  public static String getDirName() {
    return spoolDir;
  }

  public static String getFileName(String tab, int fileId) {
    // getFileName and getSpoolFileName build the same form: for example, table orders with file id
    // 5 gives orders_5.dat, since cleanTab leaves a name with no ':' or '.' unchanged.
    return cleanTab(tab) + "_" + fileId + ".dat";
  }

  public static String getSpoolFileName(String tab, String fileId) {
    return cleanTab(tab) + "_" + fileId + ".dat";
  }

  public static String cleanTab(String tab) {
    // replace the first ':' separator with '_'
    int inx = tab.indexOf(":");
    if (inx != -1) {
      tab = TabUtils.cleanEncodedForName(tab.substring(0, inx)) + "_" + TabUtils.cleanEncodedForName(tab.substring(inx + 1));
    }
    // replace the first '.' separator with '_'
    inx = tab.indexOf(".");
    if (inx != -1) {
      tab = TabUtils.cleanEncodedForName(tab.substring(0, inx)) + "_" + TabUtils.cleanEncodedForName(tab.substring(inx + 1));
    }
    return tab;
  }
}
