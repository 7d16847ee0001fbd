/*
 * Extracts MySQL changes in scheduled windows by working with a binlog reader thread bound to this
 * extractor. getToKey lists the binary logs to build a tail key, then either starts the reader at
 * that key or prunes published positions on resume. processKeyRange asks the thread to switch
 * files, checks its error flags, then reads the staged dump line by line and routes each line by
 * table key either to the writer or to structure-change handling. Table statuses are recorded, and
 * the published marker is committed only after the whole window succeeds. The column type and
 * select expression overrides make byte-string columns come through as hex text.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.util.IngestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MysqlFastExtractor extends MysqlExtractor implements ScheduledCombinedExtractor {

    /**
     * Set in the constructor from MysqlFastThread.getFastThread(this). Every key and window call
     * delegates to it, and the callbacks check it for null before use.
     */
    MysqlFastThread thread;
    /**
     * Keys of tables whose structure change has already been handled in the current key range.
     * processKeyRange replaces it with a new set, so changeDetected acts at most once per table
     * per window.
     */
    protected HashSet<String> tablesChanged;

    public MysqlFastExtractor() {
        super();
        thread = MysqlFastThread.getFastThread(this);
        tablesChanged = new HashSet<>();
    }
    /**
     * Returns false when there is no thread; otherwise returns whatever the thread reports.
     */
    public boolean isDumpNotDown() {
        return thread != null && thread.isDumpNotDown();
    }

    @Override
    public String getToKey() {
    	try {
            // Find the latest binary log and record the size of every binary log.
    		Connection conn = createConn();
    		String lastSeq = null;
    		Map<String, Long> binlogSizes = new HashMap<>();
    		// Column 1 is the log name and column 2 its size. lastSeq keeps the name from the last
    		// row read, and the tail key appends ".4" to it, so log "binlog.000012" gives
    		// "binlog.000012.4".
    		try (conn; PreparedStatement stmt = conn.prepareStatement("SHOW BINARY LOGS"); ResultSet rs = stmt.executeQuery()) {
    			while(rs.next()) {
    				String s = rs.getString(1);
    				binlogSizes.put(s, rs.getLong(2));
    				lastSeq = s;
    			}
    		}
    		String lastKey = lastSeq + "." + "4";
    		// The reader is initialised on every call, before either the fresh-start branch or the
    		// resume branch runs.
    		thread.initLogReader();
    		// A fresh start with no acknowledged key starts the log reader at the current tail; a resume
    		// prunes published positions against the current binlog sizes instead.
    		String acked = thread.ackedDeltaKey();
    		if (acked == null || acked.isEmpty()) {
    			thread.startLogReader(lastKey);
    		} else {
    			thread.forgetPublishedPast(binlogSizes);
    		}
    		// The computed tail key is returned even when resuming from an acknowledged key. Any
    		// failure above is rethrown as an IngestException with code MYF171.
    		return lastKey;
    	} catch (Exception ex) {
    		throw new IngestException(ErrorCode.MYF171.format(ex.getMessage()), ex);
    	}        
    }
        
    @Override
    public String getNextKey(String prevKey) {
    	String nextKey = thread.getNextKey(prevKey);
    	return nextKey;
    }

    /**
     * Static, so it acts on any running fast thread, not on this instance's thread.
     */
    public static void suspendIfFast(String reason) {
        MysqlFastThread.suspendIfRunning(reason);
    }

    public static void suspendIfFast() {
        suspendIfFast("scheduler is off");
    }

    /**
     * A spooled (but not yet loaded) window was discarded by the caller; ask the fast thread to replay it.
     */
    @Override
    public void onSpoolDiscarded(int fileId) {
        if (thread != null) {
        	thread.requestReplay();
        }
    }

    /**
     * The watermark was moved back; ask the fast thread to rewind to the savepoint.
     */
    @Override
    public void onWatermarkRollback(int fileId) {
        if (thread != null) {
        	thread.requestSavepointRewind();
        }
    }

    /**
     * A bookmark was moved by an operator; ask the fast thread to rewind to the savepoint.
     */
    @Override
    public void onOperatorBookmark(String bookmark) {
        if (thread != null) {
        	thread.requestOperatorBookmarkRewind();
        }
    }
	    /** 
		 * Processes the binlog window staged by the fast thread for the given key range.
         * 
         * @param fromKey start of the key range
         * @param toKey end of the key range
         * @return the statistics for the batch
         * 
         * @throws Exception to indicate a failure in the window
         */
        @Override
	    public BatchStatistics processKeyRange(String fromKey, String toKey) throws Exception {
            // Delegates the staging to the thread, checks the failure flags, loads the configured
            // tables, then replays the dump file into the writer.
            BatchStatistics stats = new BatchStatistics();
            this.tablesChanged = new HashSet<>(); // each key range we should rebuild the list of tables that changed
            // Records the file id, the run id and the requested range before any work, so the
            // statistics describe the window even if a later step throws.
            stats.setExtractStart (fileId, getJobRecord().getFullRunId(), null, 
                               fromKey, toKey);
	    	try {
	    		// Tells the binlog reader thread to switch to the next binlog file that needs to be read.
	    		thread.switchFile();
	    	} finally {
                // Clear the key-range-pending flag even when switchFile() throws.
                thread.clearKeyRangePending();
            }
                // A value error only raises a warning (MFT224); the window is still loaded.
                if (thread.consumeValueError()) {
                    // Some values in this window were staged with an error flag; warn so the operator knows.
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MFT224);
                }
		    	String file = thread.getLastDatFile(); 
			// Checked in order: packet limit, event error, then a failed or missing dump. Each
			// branch deletes any dump file and throws, so newToKey is never set and
			// commitLastPublishedKey is never reached.
			if (thread.consumePacketLimit()) {
				if (file != null) new File(file).delete();
				throw new IngestException(ErrorCode.MFT252.format("Fast CDC stopped at a binlog event larger than the source max_allowed_packet. That row was not written, and the binlog position was not moved past it. Raise @@GLOBAL.max_allowed_packet on the source above the row event (1073741824 is enough). The same window is re-read from the last loaded position; do not re-seed with a full extract."));
			} else if (thread.consumeEventError()) {
                if (file != null) new File(file).delete();
				throw new IngestException(ErrorCode.MFT226.format());
			}  else if (thread.isLastDatFailed() || file == null) {
				// Null means no dump was written for this window. Throw rather than return empty stats
				// so the window is not treated as loaded.
				if (file != null) new File(file).delete();
				throw new IngestException(ErrorCode.MYF140.format("Fast CDC staging dump "
                        + (file == null ? "was not written for this window" : file + " is incomplete")
						+ " (check free disk space). The binlog window will be re-read on the next delta."));
			} else {
	    		// The new key comes from the staged dump, not from the toKey argument.
	    		stats.newToKey = thread.getLastDatKey();
                                               
	    		// The dump's source time, read as epoch milliseconds, later becomes the extract
	    		// end time.
	    		srcDate = new Date(thread.getLastDatSourceDate());

                HashMap<MDTable,Monitor.TabStatus> tabStatus = new HashMap<>();
                ConfigTabList tabConfig = new ConfigTabList(Central.getConfigManager());
				List<MDTable> list;
				try (Connection conn = (Connection) createConnRetry()) {
					list = tabConfig.getTableList();
				}
                HashMap<String, MDTable> tabIndex = new HashMap<>();
                // A table whose details have a null, empty or blank "pkey" is marked as an error
                // and never indexed, so its dump lines are counted as skipped below.
                for(MDTable mdt: list) {
                    Map<String, String> tabDetails = tabConfig.getTabDetails(mdt.getFullTable()); 
                    String pkey = (tabDetails != null) ? tabDetails.get("pkey") : null;
                    if (pkey == null || pkey.trim().isEmpty()) {
                        try (CustomerLog.Scope ignored = CustomerLogContext.table(mdt)) {
                            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYF139,
                                "Table [" + mdt.getFullTable() + "] does not have a primary key, so CDC will be skipped. "
                                + "Initial data will be extracted, but subsequent changes cannot be tracked. "
                                + "Consider adding a primary key to enable CDC.");
                        }
                        tabStatus.put(mdt, Monitor.TabStatus.TAB_STAT_ERROR);
                        continue;
                    }
                    indexCdcTable(tabIndex, mdt);
                    // Startup changes are emitted before any dump line is written, so the writer
                    // gets the structure before the data.
                    emitStartupChangeIfNeeded(mdt, writer);
                }
	
                File f = new File(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
                String line;
                int rows = 0;
                int skippedRows = 0;
                try {
                while((line = br.readLine()) != null) {
                    // A limit of 3 splits off only the table key and the flag; the rest of the
                    // line stays in one piece.
                    String[] tab = line.split("\\|", 3); 
                    MDTable mdt = tabIndex.get(tab[0]);
                    if (mdt == null) {
                        skippedRows++;
                        continue; // CDC line for a table with no primary key: already warned above - skip it.
                    }
                    
                    // A flag that starts with 't' marks a structure change, and that line is not
                    // written. Any other line is written whole, including the key and flag fields.
                    // For example, "db.t1|t|..." calls changeDetected for "db.t1".
                    if (tab[1] != null &&  !tab[1].isEmpty() &&  tab[1].charAt(0) == 't') {
                        changeDetected(tab[0], writer);
                        // A change that could not be handled is emitted again before the data of
                        // later windows.
                        mdt.changedOnStartup = !tablesChanged.contains(tab[0]);
                    } else
                        writer.write(line); // write data to buffer
                    
                    // rows counts both change markers and data lines.
                    tabStatus.put(mdt, Monitor.TabStatus.TAB_STAT_EXTRACTED);
                    rows++;
                }
                } finally {
                    br.close();
                }
                if (skippedRows > 0) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "INFO [MYF115]: Skipped " + skippedRows + " CDC records from tables without primary keys. CDC requires primary keys to identify rows.");
                }

                // The dump is deleted only after it has been read to the end.
                f.delete();
				
				stats.setExtractEnd(srcDate);
                stats.recCount = rows;
	            // Update the status of every configured table for this window.
	            for (MDTable mdt: list) {
	                Monitor.TabStatus status = tabStatus.get(mdt);
	                if (status == null) {
	                    // This table produced no rows in the window.
	                    Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_NO_CHANGE, Central.getSeqManager().getCurrentFileId());
	                } else if (status == Monitor.TabStatus.TAB_STAT_ERROR) {
	                    Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, Central.getSeqManager().getCurrentFileId());
	                } else {
	                    Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_EXTRACTED, Central.getSeqManager().getCurrentFileId());
	                }
	            }

                // Advance the published marker only once the window was processed successfully.
                thread.commitLastPublishedKey();

                return stats;
	    	} // end of successful run
		    	
		} // end of processKeyRange
        
    /**
     * Indexes a table for CDC under its full name, its config name and its "schema.table" name,
     * so a change line can be matched back to the table.
     */
    static void indexCdcTable(HashMap<String, MDTable> tabIndex, MDTable mdt) {
        // Null arguments are ignored.
        if (mdt == null || tabIndex == null) {
            return;
        }
        tabIndex.put(mdt.getFullTable(), mdt);
        tabIndex.put(mdt.getConfigTable(), mdt);
        // The third key is added only when both parts are set: schema "sales" with table "orders"
        // adds "sales.orders". Names that match an earlier key simply overwrite it with the same
        // table.
        if (mdt.schema != null && mdt.table != null) {
            tabIndex.put(mdt.schema + "." + mdt.table, mdt);
        }
    }

    /**
     * Emits a change for a table flagged as changed on startup or by a change that could not be
     * handled, then clears the flag once handled.
     */
    void emitStartupChangeIfNeeded(MDTable mdt, Writer w) {
        // Clearing the flag stops later windows from emitting it again; changeDetected's own
        // de-duplication lasts only one window.
        if (mdt.changedOnStartup) {
            changeDetected(mdt.getFullTable(), w);
            if (tablesChanged.contains(mdt.getFullTable())) mdt.changedOnStartup = false;
        }
    }

    /**
	 * Handles a structure change for a table, at most once per key range.
	 */
	public void changeDetected(String tabKey, Writer w) {
		// The key is added to tablesChanged only after changeDetect and the cache install both
		// succeed. After a failure, a later line for the same table in this window tries again.
		if (tablesChanged.contains(tabKey)) return;
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(MFE770): Change detected " +
				"for " + tabKey);
		try (CustomerLog.Scope ignored = CustomerLogContext.table(tabKey);
			 Connection conn = (Connection) createConnRetry()) {
			// The change is written through the writer before the table is loaded into the cache.
			TableCache.changeDetect(conn, tabKey, w);
			TableCache cache = TableCache.getInstance();
			cache.get(conn, tabKey); // install to cache
    		    			
			tablesChanged.add(tabKey);
		} catch (Exception e) {
			// Errors are logged as MFE183 and not rethrown, so the rest of the window is still
			// processed.
			Central.log(LogMessage.LOG_TYPE.ERROR, 
					ErrorCode.MFE183,
					"handling change in structure for table " + tabKey + " - " + e);		}
	}
	
	/**
	 * The delta is not split by table; each binlog window is processed as one combined batch.
	 */
	@Override
	public boolean isDeltaByTable() {
		return false;
	}

	@Override
	public boolean isMultiDeltaByTable() {
		return false;
	}

	@Override
	public boolean isScheduled() {
		// Windows are driven by the scheduler.
		return true;
	}
	@Override
	public boolean inCatchupMode() {
		// Never reports catch-up mode.
		return false;
	}

	/**
	 * For byte-string datatypes, only BINARY and VARBINARY keep their size; other datatypes use the parent's type.
	 */
	@Override
    protected String getColType(MDColumn mc) {
    	// A null type becomes "", and the type is upper-cased so the comparisons ignore case. For
    	// example, "varbinary" with colSize 16 yields "VARBINARY(16)". Other byte-string types are
    	// returned without a size, and all other types go to the parent.
    	String colType = mc.colType==null ? "" : mc.colType.toUpperCase();
		if (!MysqlFastThread.isMysqlByteStringDataType(colType)) {
			return super.getColType(mc);
		}
		if ((colType.equals("BINARY") || colType.equals("VARBINARY"))) {
			return colType + "(" + mc.colSize + ")";
		} else {
			return colType;
		}
    }

	/**
	 * override parent so select statement becomes HEX(col) AS col when a column has a 
	 * byte-string datatype
	 */
	@Override
	protected String getColExpr(MDColumn mc) {
	    // For a byte-string column the select expression is HEX(x) AS x, where x is the wrapped
	    // column name, so the column keeps its name and its bytes arrive as hex text. Other
	    // columns use the parent's expression.
	    if (MysqlFastThread.isMysqlByteStringDataType(mc.colType)) {
            String quoted = wrap(mc.colName);
            return "HEX(" + quoted + ") AS " + quoted;
        } else {
            return super.getColExpr(mc);
        }
	}
	
}
