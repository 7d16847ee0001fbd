/*
 * Runs MySQL change capture as a scheduled extractor on top of one MysqlChangeReader that all
 * instances share. setTableList() loads the table set and start key into the reader, and
 * getToKey() asks the server for its newest binary log. processKeyRange() drains whatever the
 * reader has queued and writes change records for tables with a primary key. It moves the batch
 * key to the position of the last item read and then reports a status for each table to Monitor.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MysqlClmExtractor extends MysqlExtractor implements ScheduledCombinedExtractor
{
  /**
   * Created once by the first extractor passed to getInputQueue(); later instances reuse it and
   * that extractor's connection parameters.
   */
  static MysqlChangeReader dbInputQueue;

  public static MysqlChangeReader getInputQueue(MysqlClmExtractor ext)
  {
    if (dbInputQueue == null)
      dbInputQueue = new MysqlChangeReader(ext);
    return dbInputQueue;
  }

  @Override
  public void setTableList(List<String> list, String fromKey)
  {
    MysqlChangeReader rdr = getInputQueue(this);
    rdr.startTableListRefresh(fromKey);
    for (String tab : list) {
      String[] fld = TabUtils.splitEncodedTable(tab);
      // The second and third parts of the encoded name form the "schema.table" key, which the
      // reader matches against the backtick-quoted names in the binlog.
      rdr.addTable(fld[1] + "." + fld[2]);
    }
    rdr.finishTableListRefresh();
  }

  @Override
  public String getToKey()
  {
    try {
      Connection conn = createConn();
      String lastSeq = null;
      try (conn; PreparedStatement stmt = conn.prepareStatement("SHOW BINARY LOGS");
          ResultSet rs = stmt.executeQuery();) {
        // SHOW BINARY LOGS lists files oldest first, so after the loop lastSeq holds the newest
        // file.
        while (rs.next()) {
          String s = rs.getString(1);
          lastSeq = s;
        }
      }
      // The key takes the file.extension.position form that MysqlChangeReader splits on dots.
      return lastSeq + ".4";
    } catch (Exception ex) {
      throw new IngestException(ErrorCode.MYE171.format(ex.getMessage()), ex);
    }
  }

  @Override
  public String getNextKey(String prevKey)
  {
    // The key is not stepped here; the reader's own stream position carries progress from one
    // batch to the next.
    return prevKey;
  }

  @Override
  public BatchStatistics processKeyRange(String fromKey, String toKey) throws Exception
  {
    stage = "Start";
    BatchStatistics stats = new BatchStatistics();
    Connection conn = (Connection) createConnRetry();
    try {
    srcDate = new Date();
    int rows = 0;
    stats.setExtractStart(fileId, getJobRecord().getFullRunId(), null, fromKey, toKey);

    HashMap<MDTable, Monitor.TabStatus> tabStatus = new HashMap<>();

    // Tables without a primary key are excluded from CDC and marked as failed.
    ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    List<MDTable> list = ct.getTableList();

    // Check for the tables with primary keys
    Set<String> validTables = new HashSet<>();
    // Each valid table is indexed under both its encoded name and "schema.table"; the lookup below
    // uses the encoded form.
    HashMap<String, MDTable> tabIndex = new HashMap<>();
    for (Iterator<MDTable> it = list.iterator(); it.hasNext();) {
      MDTable mdt = it.next();

      Map<String, String> tabDetails = ct.getTabDetails(mdt.getFullTable());
      String pkey = null;
      if (tabDetails != null)
        pkey = tabDetails.get("pkey");
      // A pkey value that is blank after trimming counts as no primary key.
      if (pkey != null && !pkey.trim().isEmpty()) {
        String normalizedName = TabUtils.joinEncodedTable("default", mdt.schema, mdt.table);
        validTables.add(normalizedName);
        tabIndex.put(normalizedName, mdt);
        tabIndex.put(mdt.schema + "." + mdt.table, mdt);
      } else {
        try (CustomerLog.Scope ignored = CustomerLogContext.table(mdt)) {
          Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MCE139,
              "Table [" + mdt.getFullTable()
                  + "] does not have a primary key, so CDC will be skipped. "
                  + "Initial data will be extracted, but subsequent changes cannot be tracked. "
                  + "Consider adding a primary key to enable CDC.");
        }
        // Recorded as an error so that the status loop below reports it, even though no change is
        // read for this table.
        tabStatus.put(mdt, Monitor.TabStatus.TAB_STAT_ERROR);
      }
    }
    // If no item arrives within a second, the batch ends with the key it started from.
    stats.newToKey = fromKey;
    MysqlChangeReader rdr = getInputQueue(this);
    MysqlChangeItem item;
    // The loop stops at the first one-second gap in the queue, so a batch covers whatever the
    // reader produced until then; toKey does not limit it.
    while ((item = rdr.getRecord()) != null) {
      if (!item.isStats) {
        // A null result writes nothing and is not counted, and when two records come back both are
        // written in order.
        String[] recs = item.getRecord(this, conn, validTables);
        if (recs != null) {
          writer.write(recs[0]);
          if (recs.length > 1)
            writer.write(recs[1]);
          MDTable mdt = tabIndex.get(TabUtils.joinEncodedTable("default", item.database,
              item.tabName));
          if (mdt != null) {
            tabStatus.put(mdt, Monitor.TabStatus.TAB_STAT_EXTRACTED);
          }
          rows++;
        }
      }
      // Position-only items also update the source date and the key, so idle periods still move
      // the restart point forward.
      srcDate = item.getSrcDate();
      stats.newToKey = item.getKey();
    }
    stats.setExtractEnd(srcDate);
    stats.recCount = rows;

    // Tables not touched in this batch are reported as having no change, and tables without a
    // primary key keep the error status.
    for (MDTable mdt : list) {
      Monitor.TabStatus tstat = tabStatus.get(mdt);
      if (tstat == null)
        Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_NO_CHANGE, Central
            .getSeqManager().getCurrentFileId());
      else if (tstat == Monitor.TabStatus.TAB_STAT_ERROR)
        Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, Central
            .getSeqManager().getCurrentFileId());
      else
        Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_EXTRACTED, Central
            .getSeqManager().getCurrentFileId());
    }

    return stats;
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean isDeltaByTable()
  {
    return false;
  }

  @Override
  public boolean isMultiDeltaByTable()
  {
    return false;
  }

  @Override
  public boolean isScheduled()
  {
    return true;
  }

  @Override
  public boolean inCatchupMode()
  {
    return true;
  }
}
