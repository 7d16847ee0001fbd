/*
 * Stages one source table's extracted change records into a local file, gzip-compressed unless
 * configured otherwise, reshaping each record by the table's transfer type. The constructor reads
 * the table's config entry, transfer type, primary key and destination metadata. open() must
 * create the writer before any write, writeSStoreDelim or writeRaw call, and close() ends the file
 * and turns a failed write into an IngestException. The write methods share seqNo, the append flag
 * and the counters and byte size kept in SIFile, while cleanCols rewrites the primary key into
 * destination column names.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class SITabFile extends SIFile {
  protected String srcTab;
  protected String dstTab;
  protected String pkey;
  /**
   * Primary key as first configured, in source column names; cleanCols always maps from this copy
   * so repeated calls never map or wrap an already converted key.
   */
  protected String pkeyConfigured;
  // If the pKey has been cleaned up using the column map.
  protected boolean pkeyCleaned = false;
  protected String xferType;
  protected Boolean destReferenceTable; // Is (destination) table reference?
  protected String stagingShardColumns;
  protected MDTable destTab;

  protected BigInteger mergedAutoIncrementHigh;

  protected boolean appendData = false;

  protected MDTable srcMDTab;
  /**
   * One-based line counter appended to many staged lines; getRecords reports seqNo - 1, so it is
   * -1 before the first open.
   */
  protected int seqNo;
  protected Connection c;

  protected boolean eolDelim = true;
  protected boolean useBcpDelim = false;
  /**
   * Default for the end_date setting read in the constructor; insert-type loads append it to each
   * non-delete line.
   */
  protected String endDate = "9999-12-31 00:00:00";

  public String tabJobId = null;
  PrintWriter pw = null;
  String fileName; // Name of file without prefix/directory name
  String tabFileName; // Name of file for external_tab_file
  String dirName;   // Name of directory we're storing table files in

  public SITabFile(ConfigManager cm, Connection conn, String srcTable, String dstTable)
      throws Exception {
    this(cm, conn, srcTable, dstTable, true);
  }

  /**
   * A missing config entry is only logged, leaving pkey null, so cleanCols later does nothing for
   * this table.
   */
  public SITabFile(ConfigManager cm, Connection conn, String srcTable, String dstTable,
                   boolean hasEolDelim) throws Exception {
    // Set the source table to the matching table key irrespective of whether
    // case matches.
    ConfigTabList ct = new ConfigTabList(cm);
    // Resolves the key case-insensitively, so later lookups by srcTab match the config even if the
    // caller's case differs.
    srcTab = ct.resolveTabKey(srcTable);

    dstTab = dstTable; // Not used to match anything, don't resolve
    c = conn;
    eolDelim = hasEolDelim;

    xferType = ct.getXferType(srcTab);

    Map<String,String> map = ct.getTabDetails(srcTab);
    if (map == null) {
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.STF70, "Entry for table " + srcTab
                                                   + " (from " + srcTable + ") not found");
    }

    // Make sure we get pkey for the table
    if (map != null && map.get("pkey") != null) {
      pkey = map.get("pkey");
    }
    // Reads the destination table's metadata over conn now; refreshDestTab repeats this after the
    // destination changes.
    destTab = ConfigTabList.getDestMDTable(conn, dstTab);

    useBcpDelim = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_BCP_DELIM, false);
    endDate = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                                                         ConfigManager.CONFIG_VALUE_NULL,
                                                         "end_date", endDate);
  }

  public boolean isOpen() {
    return pw != null;
  }

  public Boolean getDestReferenceTable() {
    return destReferenceTable;
  }

  public void setDestReferenceTable(boolean reference) {
    destReferenceTable = reference;
  }

  public String getStagingShardColumns() {
    return stagingShardColumns;
  }

  public void setStagingShardColumns(String columns) {
    stagingShardColumns = columns;
  }

  public void open(int fileId) throws Exception {
    open(fileId, null);
  }

  /**
   * fileName varies with fileId but tabFileName does not, so every file of one table shares the
   * same external name. Calling open again replaces pw without closing the previous writer.
   */
  public void open(int fileId, String suffix) throws Exception {
    currFileId = fileId;
    fileName = RdbmsUtilLoader.getFileName(srcTab, fileId) + (suffix == null ? "" : suffix);
    tabFileName = RdbmsUtilLoader.cleanTab(srcTab) + ".dat" + (suffix == null ? "" : suffix);
    dirName = RdbmsUtilLoader.getDirName();

    boolean useZippedDat = true;
    String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                                                          ConfigManager.CONFIG_VALUE_NULL,
                                                          ConfigManager.CONFIG_SETTINGS_ZIP_DAT, "y");
    // Only the value n, in any case, turns compression off; a missing setting keeps it on.
    if (s != null && s.toLowerCase().equals("n")) {
      useZippedDat = false;
    }

    String dstFmt = Central.getConfigManager().
        getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                        ConfigManager.CONFIG_SETTINGS_DST_FORMAT, "utf-8").toLowerCase();

    if (useZippedDat) {
      pw = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(
          new FileOutputStream(getFullFileName())), dstFmt));
    } else {
      // Uncompressed UTF-16 is written little-endian with an explicit U+FEFF mark, whereas the
      // compressed path passes utf-16 straight to Java, whose UTF-16 encoder writes big-endian
      // with its own mark.
      if (dstFmt.equals("utf-16")) {
        // Write UTF-16LE with a byte order mark
        pw = new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(getFullFileName()), "utf-16le"));
        pw.print('\uFEFF');
      } else {
        pw = new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(getFullFileName()), dstFmt));
      }
    }
    // Each new file starts unmarked and numbered from 1; the write methods set dataOnly when a
    // branch emits data without action and sequence columns.
    dataOnly = false;
    seqNo = 1; // Used when adding seqNo to line
  }

  /**
   * Needs an open file and a record whose second pipe field is a non-empty action, or charAt(0)
   * throws. inx is the first pipe, so inx + 3 skips the date and a one-character action: for
   * X|I|a|b| it gives a|b|.
   */
  public void write(String record) {

    Loader l = Central.getLoader();
    if (l != null && l.getDriverName().startsWith("rds.sstore")) {
      writeSStoreDelim(record);
      return;
    }

    // Record layout: fld[0] = date, fld[1] = action (A, I, U, D, i, u), rest of line is data

    String[] fld = Driver.parse(record);
    int inx = record.indexOf("|");

    appendData = fld[1].equals("A");

    if (ConfigTabList.isLoadTypeInsert(xferType)) {
      dataOnly = true;
      switch (fld[1].charAt(0)) {
        case 'I':
        case 'i':
        case 'U':
        case 'A':

          // endDate is concatenated with no separator, so the record is expected to end with a
          // pipe, as in a|b| becoming a|b| followed by the date.
          printLine(pw, record.substring(inx + 3) + endDate, 1);

          break;

        case 'D':

          // Deletes carry the extract date field
          printLine(pw, record.substring(inx + 3) + fld[fld.length-2], 2);

          break;
      }
      seqNo++;

    } else

    if (fld[1].equals("A")                       &&
        !ConfigTabList.isLoadTypePkeyHist(xferType) &&
        !ConfigTabList.isLoadTypeAppend(xferType))  {

      if (ConfigTabList.isLoadTypeChanges(xferType)) {
        printLine(pw, record.substring(inx + 3) + "I|" + seqNo++, 3);
      } else {
        // (fld[0] = date_extracted), fld[1] = action, rest of line is data

        int inx2 = record.lastIndexOf("|", record.length() - 2);
        printLine(pw, record.substring(inx+3, inx2), 4);
        seqNo++;
      }

      dataOnly = true;
    } else if (!ConfigTabList.isLoadTypePkeyHist(xferType)) {
      // Add 1 field (seqNo), put in before the last field
      int inx2 = record.lastIndexOf("|", record.length() - 2);
      // The action is kept and the final field is replaced: X|U|a|b| gives inx2 5 and the line
      // U|a| followed by seqNo.
      printLine(pw, record.substring(inx+1, inx2 + 1) + seqNo++, 6);

    } else {

      printLine(pw, record.substring(inx + 1) + (seqNo++), 5);

    }
    pw.flush(); // Force the write
    // Adds the input record's character count, not the bytes written.
    size += record.length();

    // Here A counts as an append, while writeSStoreDelim counts it as an insert.
    switch (fld[1].charAt(0)) {
      case 'A':
        tabAppCount++;
        break;
      case 'I':
        tabInsCount++;
        break;
      case 'D':
        tabDelCount++;
        break;
      case 'U':
      case 'i':
      case 'u':
        tabUpdCount++;
        break;
    }
  }

  private void printLine(PrintWriter pw, String line, int stage) {
    // println ends every staged line with the platform line separator.
    pw.println(line);
  }

  public void refreshDestTab(Connection conn) throws SQLException {
    destTab = ConfigTabList.getDestMDTable(conn, dstTab);
  }

  /**
   * Writes a record as a pipe delimited line, unescaping the data fields and
   * writing empty fields as \N.
   */
  public void writeSStoreDelim(String record) {
    // Unlike write, the action always leaves the data block, and fields are rebuilt rather than
    // cut out of the raw string.
    String[] fld = Driver.parse(record);

    appendData = fld[1].equals("A");

    StringBuffer sb = new StringBuffer();
    // Data fields run from fld[2] to end-1; pkey loads also skip the date at the end
    boolean skipDate = ConfigTabList.isLoadTypePkey(xferType);
    // The last parsed field is always excluded, and one more for pkey loads. For fld = [d, I, a,
    // "", x] fldCount is 4, giving a|\N; a pkey load gets 3, giving a.
    int fldCount = fld.length - 1 -
        (skipDate ? 1 : 0);
    for (int i = 2; i < fldCount; i++) {
      String s = unescape(fld[i]);
      // An empty field becomes \N so the loader reads it as NULL rather than an empty string.
      sb.append(s.length() == 0 ? "\\N" : s);
      if (i < fldCount - 1) {
        sb.append("|");
      }
    }

    if (ConfigTabList.isLoadTypeInsert(xferType)) {
      dataOnly = true;
      switch (fld[1].charAt(0)) {
        case 'I':
        case 'i':
        case 'U':
        case 'A':

          printLine(pw, sb.toString() + "|" + endDate, 1);

          break;

        case 'D':

          // Deletes carry the extract date field
          printLine(pw, sb.toString() + "|" + fld[fld.length-2], 2);

          break;
      }
      seqNo++;

    } else

    if (fld[1].equals("A")                       &&
        !ConfigTabList.isLoadTypePkeyHist(xferType) &&
        !ConfigTabList.isLoadTypeAppend(xferType))  {

      if (ConfigTabList.isLoadTypeChanges(xferType)) {
        printLine(pw, sb.toString() + "|I|" + seqNo++, 3);
      } else {

        printLine(pw, sb.toString(), 4);
        seqNo++;
      }

      dataOnly = true;
    } else {
      // Action, data and seqNo
      printLine(pw, fld[1] + "|" + sb.toString() + "|" + (seqNo++), 5);
    }

    pw.flush(); // Force the write
    size += record.length();

    switch (fld[1].charAt(0)) {
      case 'I':
      case 'A':
        tabInsCount++;
        break;
      case 'D':
        tabDelCount++;
        break;
      case 'U':
      case 'i':
      case 'u':
        tabUpdCount++;
        break;
    }
  }

  /**
   * Writes the record unchanged and leaves seqNo and the action counters alone, so such lines are
   * not reflected in getRecords.
   */
  public void writeRaw(String record) {
    pw.println(record);
    size += record.length();
  }

  public boolean isAppendData() {
    return appendData;
  }

  public boolean isLoadXferPkey() {
    return ConfigTabList.isLoadTypePkey(xferType);
  }

  @Override
  public boolean isLoadXferPkeyHist() {
    return ConfigTabList.isLoadTypePkeyHist(xferType);
  }

  public boolean isLoadXferChanges() {
    return ConfigTabList.isLoadTypeChanges(xferType);
  }

  public boolean isLoadXferAppend() {
    return ConfigTabList.isLoadTypeAppend(xferType);
  }

  public void close() {
    if (pw == null) {
      return; // When we dont have any data, no table file is opened
    }
    pw.close();
    // PrintWriter hides I/O failures; checkError reports whether any write or the close itself
    // failed, which is how a full disk is caught.
    boolean failed = pw.checkError();
    // Cleared before throwing, so isOpen turns false and a second close returns at once.
    pw = null;

    if (failed) {
      throw new IngestException(ErrorCode.STF412.format("Staging file " + getFullFileName()
                                                         + " for table " + srcTab + " is incomplete - it could not be written in full"
                                                         + " (check free disk space)"));
    }
  }

  public void replaceConn(Connection conn) {
    c = conn;
  }

  /**
   * The key is mapped only once it has been fully resolved through the column map. Each key column
   * uses the map's destination name, else a default from destColName passed through
   * renameReserved, and is then wrapped. With pkeyConfigured id,name and a map holding only id,
   * name takes the default, pkeyCleaned stays false and the next call recomputes.
   */
  public void cleanCols(RdbmsLoader ldr) {
    if (pkey != null && !pkeyCleaned) {
      if (pkeyConfigured == null) {
        pkeyConfigured = pkey;
      }
      ColumnNameMap colMap = ldr.colMapFor(srcTab);
      // Split on commas and trimmed, so names with spaces after commas still match.
      String[] fld = pkeyConfigured.split(",");
      String newPkey = "";
      boolean fromColMap = colMap != null;
      // Commas in column names will break the split
      for (int i = 0; i < fld.length; i++) {
        if (i > 0) {
          newPkey += ",";
        }
        String destCol = colMap == null ? null : colMap.destFor(fld[i].trim());
        if (destCol == null) {
          // If we dont find the column in the colMap, we use our default
          destCol = ldr.renameReserved(destColName(fld[i].trim()));
          fromColMap = false;
        }
        newPkey += ldr.wrap(destCol);
      }

      // Whenever the colMap changes the pkey, we need to reinit
      // the staging shard columns var
      if (!newPkey.equals(pkey)) {
        // Shard columns derived from the old key no longer fit, so they are cleared for
        // recomputation.
        stagingShardColumns = null;
      }

      pkey = newPkey;
      pkeyCleaned = fromColMap;
    }
  }

  protected Map<String,String> recordedColNames() {
    return new ConfigTabList(Central.getConfigManager()).getColMap(srcTab);
  }

  /**
   * The first recorded entry whose raw or decoded key equals srcCol ignoring case wins, so with
   * two such keys the map's iteration order decides.
   */
  protected String destColName(String srcCol) {
    for (Map.Entry<String,String> e: recordedColNames().entrySet()) {
      if (e.getKey().equalsIgnoreCase(srcCol) ||
          ConfigTabList.decode(e.getKey()).equalsIgnoreCase(srcCol)) {
        return e.getValue();
      }
    }
    // If we couldnt retrieve the destination col name from colNames, we use the source col name
    return TabUtils.cleanEncodedForName(srcCol); // Src columns are escaped for , etc
  }

  @Override
  public void removeFile() {
    // Deletion runs on a new thread and the call returns at once; the path is built before the
    // thread starts and any delete failure is ignored.
    final String path = getFullFileName();
    new Thread(new Runnable() {
      @Override
      public void run() {
        new File(path).delete();
      }
    }).start();
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public void setFileName(String name) {
    // Refreshes dirName so getFullFileName works even when open was never called.
    dirName = RdbmsUtilLoader.getDirName();
    fileName = name;
  }

  @Override
  public String getFullFileName() {
    return dirName + "/" + fileName;
  }

  public String getTabFileName() {
    return tabFileName;
  }

  @Override
  public String getDestTable() {
    // splitDestTable yields database, schema and table at indexes 0, 1 and 2.
    String[] fld = TabUtils.splitDestTable(dstTab);
    return fld[2];
  }

  @Override
  public String getSourceTable() {
    return srcTab;
  }

  public String getSourceTableName() {
    String[] fld = TabUtils.splitEncodedTable(srcTab);
    String db = fld[0];
    String schema = fld[1];
    String table = fld[2];

    // A database of default, empty or null is omitted: default, dbo, t gives dbo.t, while sales,
    // dbo, t gives sales:dbo.t; a null schema gives .t.
    return (db == null || db.length() == 0 || db.equalsIgnoreCase("default") ? "" : db + ":")
           + (schema == null ? "" : schema) + "." + table;
  }

  public String getDestSchema() {
    String[] fld = TabUtils.splitDestTable(dstTab);
    return fld[1];
  }

  public String getDestDbase() {
    String[] fld = TabUtils.splitDestTable(dstTab);
    return fld[0];
  }

  @Override
  public String getDestFullTable() {
    return dstTab;
  }

  public int getRecords() {
    return seqNo - 1;
  }

  @Override
  public long getBytes() {
    return size;
  }

  public String getPKey() {
    return pkey;
  }

  public MDTable getMDDestTab() {
    return destTab;
  }

  public void loadSourceDetails(DbExtractor ddrv, Object conn) throws Exception {
    srcMDTab = ddrv.getMDTable(conn, getSourceTable());
    // Copies the transfer type onto the source metadata so code holding only the MDTable can tell
    // the load type.
    srcMDTab.xferType = xferType; // Track the transfer type on the source table metadata
  }

  @Override
  public MDTable getMDTable() {
    return srcMDTab;
  }

  public void setUseBcpDelim(boolean flag) {
    useBcpDelim = flag;
  }

  public String countToString() {
    // The first bracket holds the counts from this class's write methods; the second holds the
    // tabDst counts, which this class never changes.
    return "[TF A=" + tabAppCount + ",I=" + tabInsCount + ",U=" + tabUpdCount + ",D=" +
           tabDelCount + "]" +
           "[D I=" + tabDstInsCount + ",U=" + tabDstUpdCount + ",D=" + tabDstDelCount + "]";
  }

  /**
   * Removes every backslash, but after a deletion the loop moves past the character that slid into
   * place, so an escaped backslash survives: a, backslash, backslash, b becomes a, backslash, b.
   * Null becomes an empty string, which writeSStoreDelim then writes as \N.
   */
  public static String unescape(String s) {
    if (s == null) {
      return "";
    }
    if (s.indexOf('\\') == -1) {
      return s;
    }

    StringBuffer sb = new StringBuffer(s);
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == '\\') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }
}
