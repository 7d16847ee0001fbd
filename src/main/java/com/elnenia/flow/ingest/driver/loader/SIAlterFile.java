/*
 * Holds one pending schema change for a destination table so that it can be applied in order
 * between the table's data files. The constructor resolves the source table key, the primary key,
 * the destination metadata and the end date, which means a working connection is needed when it is
 * created. create only stores the TableDef, and processFileList later passes it to change. The
 * file and destination getters return null or do nothing, because no spool file is involved.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.util.Map;

/**
 * DDL changes to apply to destination table
 */
public class SIAlterFile extends SIFile {
  protected String srcTab;
  protected String dstTab;
  protected String pkey;
  protected String xferType;
  protected MDTable destTab, srcMDTab;
  // destination connection
  protected Connection c;
  protected String endDate = "9999-12-31 00:00:00"; // default end date
  protected TableDef tableDef = null;

  /**
   * Create schema change file
   * 
   * @param cm
   *          - Config manager
   * @param c
   *          - SingleStore connection
   * @param srcTable
   *          - source table
   * @param destTable
   *          - destination table
   */
  public SIAlterFile(ConfigManager cm, Connection c, String srcTable,
      String destTable) throws Exception {
    // Reads table settings from the config; the resolved key is also what getChangeSourceKey
    // returns.
    ConfigTabList ct = new ConfigTabList(cm);
    // resolve source table key
    srcTab = ct.resolveTabKey(srcTable);
    dstTab = destTable;
    this.c = c;

    // get details for parsing
    Map<String, String> map = ct.getTabDetails(srcTab);

    // A missing table entry is logged, but construction continues with pkey left null.
    if (map == null)
      Central.log(LOG_TYPE.ERROR, ErrorCode.STF70, "Entry for table " + srcTab
          + " (from " + srcTable + ") not found");
    // primary key
    if (map != null && map.get("pkey") != null) {
      pkey = map.get("pkey");
    }

    // destination table mdtable
    destTab = ConfigTabList.getDestMDTable(c, dstTab);
    // The end_date setting in the main section overrides the default when it is present.
    endDate = Central.getConfigManager().getParamDeafult(
        ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        "end_date", endDate);
  }

  /**
   * Replace connection
   * 
   * @param conn
   */
  public void replaceConn(Connection conn) {
    this.c = conn;
  }

  /**
   * Store the table definition to apply
   * 
   * @param def
   *          - table definition
   */
  public void create(TableDef def) {
    // Nothing is executed here; the change is applied when the loader processes this file at
    // close.
    tableDef = def;
  }

  public TableDef getTableDef() {
    return tableDef;
  }

  /**
   * Source table key
   * 
   * @return srcTab
   */
  public String getChangeSourceKey() {
    return srcTab;
  }

  /**
   * get destination table name
   */
  public String getChangeDestTable() {
    return dstTab;
  }

  /**
   * No file for a schema change
   */
  @Override
  public String getFullFileName() {
    return null;
  }

  /**
   * No destination table for a schema change
   */
  @Override
  public String getDestFullTable() {
    return null;
  }

  /**
   * Nothing to remove
   */
  @Override
  public void removeFile() {
  }

  /**
   * No source definition for a schema change
   */
  @Override
  public MDTable getMDTable() {
    return null;
  }

  /**
   * No destination table for a schema change
   */
  @Override
  public String getDestTable() {
    return null;
  }

  /**
   * @return false, xfer.pkeyhist logic does not apply
   */
  @Override
  public boolean isLoadXferPkeyHist() {
    return false;
  }
}
