/*
 * Tracks one job run against DbAccess: it opens a run to get a run id, opens and closes per-table
 * rows under that id, and closes the run as an extract or a load. Each close writes to the
 * database first and then records metrics and an event map. Database errors are logged
 * with an error code and not thrown, so callers carry on after a failed write. The run id, subtype
 * and file id held in fields feed every later call, so openJob or the five-argument constructor
 * must come first.
 */
package com.elnenia.flow.ingest.db;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.LoadResult;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.metrics.OpLabel;
import com.elnenia.flow.ingest.util.Constants;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JobRecord {
	public static final String JSON_TYPE = "type";
	public static final String JSON_SUB_TYPE = "subType";
	public static final String JSON_TSTAMP = "generated";
	public static final String JSON_SRC = "source";
	public static final String JSON_SRC_TYPE = "sourceType";
	public static final String JSON_SRC_TYPE_VALUE = "CDC";
	DbAccess db;
	String runId;
	String tabId;
	/**
	 * The file id as decimal text; it stays null with the one-argument constructor, which makes
	 * the parse-based methods below return false or do nothing.
	 */
	String fId;
	/**
	 * Running record total for the current file, reset by openFile and grown by addFileRecCount.
	 */
	long fileRecCount;
	Date srcDate;
	Date dbDate;
	String type_;
	String subType_;
	String fromSeq;
	String toSeq;
	String extId;

	public JobRecord(DbAccess db) {
		this.db = db;
	}
	public JobRecord(DbAccess db, String runId, String type, String subType, int fileId) {
		this.db = db;
		this.runId = runId;
		this.type_ = type;
		this.subType_ = subType;
		this.fId = "" + fileId;
	}

	// Open a Job
	public void openJob(String type, String subType, int fileId, int totalTabCount) {
		type_ = type;
		subType_ = subType;
		try {
			// On failure the error is logged and runId keeps its previous value, which is null for
			// a record built with the one-argument constructor.
			runId = db.insertRun(type, subType, fileId, totalTabCount);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JBR019, ex);
		}
	}
	// Close a Job
	public void closeLoadJob(LoadResult result) {
		// The caller's result gets this record's run id before the close is written, whether or
		// not that write succeeds.
		result.runId = runId;
		try {
			db.closeLoadJob( result.fileId, result.success ? "SUCCESS" : "FAILED", result.loadTableCount , result.errorTableCount);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JR19, ex);
		}
		// Metrics are recorded even when the database close failed, labelled by the subtype and by
		// the result's success flag.
		String op = OpLabel.from(subType_);
		FlowMetrics.recordJobCompleted(op, result.success ? "success" : "failed");
		FlowMetrics.recordSpoolFileProcessed(result.success ? "success" : "failed");
		double endToEndLatency = db.getEndToEndLatencySeconds(result.fileId);
		// A negative value from getEndToEndLatencySeconds is not recorded.
		if (endToEndLatency >= 0) {
			FlowMetrics.recordEndToEndLatency("load", endToEndLatency);
		}
		LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>();
		map.put("jobType", type_);
		map.put("jobSubType", subType_);
		map.put("success", result.success ? "Y" : "N");
		map.put("message", result.message);
		map.put("runId", runId);
		storeEvent(map, "JobLoaded");
	}
	public void closeJob(boolean success, String msg) {
		if (!success) {
			try {
				db.failExtractJob(runId, msg);
			} catch (SQLException ex) {
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JBR081, ex);
			}
		}
		LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>();
		map.put("jobType", type_);
		map.put("jobSubType", subType_);
		map.put("success", success ? "Y" : "N");
		map.put("message", msg);
		map.put("runId", runId);
		storeEvent(map, "JobClosed");
	}
	// Stamps a job's event map like closeTable's and stores it for /monitor/event.
	private void storeEvent(LinkedHashMap<String,Object> map, String type) {
		map.put(JSON_TYPE, type);
		map.put(JSON_TSTAMP, Constants.getISODateString(System.currentTimeMillis()));
		map.put(JSON_SRC_TYPE, JSON_SRC_TYPE_VALUE);
		try {
			db.insertEvent(map);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JR37, ex);
		}
	}
	public void closeExtractJob(boolean success, String msg, Date srcDate, String fromSeq, String toSeq, String extId,
			int errTabs, int totalTabs, int fileId) {
		LoadResult result = new LoadResult();
		result.runId = runId;
		result.success = success;
		result.message = msg;
		result.srcDate = srcDate;
		result.fromSeq = fromSeq;
		result.toSeq = toSeq;
		result.extRunId = extId;
		result.errorTableCount = errTabs;
		// Loaded tables are derived as the total less the failed ones: 10 tables with 2 errors
		// gives 8.
		result.loadTableCount = totalTabs - errTabs;
		result.fileId = fileId;
		try {
			// Only the run id and source date reach the database here; a failure is logged and the
			// method carries on.
			db.closeExtractJob(runId, srcDate);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JBR081, ex);
		}
		LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>();
		map.put("jobType", type_);
		map.put("jobSubType", subType_);
		map.put("success", success ? "Y" : "N");
		map.put("message", msg);
		map.put("runId", runId);
		if (fromSeq != null) {	
			map.put("fromSeq", fromSeq);
			map.put("toSeq", toSeq);
		}
		if (extId != null) {
			map.put("extractId", extId);
		}
		// A file id of 0 is left out of the map.
		if (fileId != 0) {
			map.put("fileId", fileId);
		}
		map.put("tableErrors", errTabs);
		map.put("tableTotals", totalTabs);
		storeEvent(map, "JobExtracted");
	}

	public void openFile(String fileName) {
		fileRecCount = 0;
	}
	public void closeFile(boolean success, String msg) {
	}

	public void addFileRecCount(long recCount) {
		fileRecCount += recCount;
	}
	/**
	 * Maps each table id returned by insertTable to its table name, so closeTable can report the
	 * name; the map is synchronized, so concurrent opens and closes on one record share it without
	 * corrupting it.
	 */
	Map<String,String> tabIndex = Collections.synchronizedMap(new HashMap<String,String>());
	
	public String openTable(String tabName, boolean extract) {
		String tId = null;
		try {
			// If insertTable fails, the name is not indexed and null is returned, leaving the
			// caller with no table id.
			tId = db.insertTable(runId, fId, tabName);
			tabIndex.put(tId, tabName);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JR73, ex);
		}
		return tId;
	}

	public void closeTable(String tabId, TableResult result) {
		try {
			// Messages over 100 characters are cut to 97 plus three dots, exactly 100; the
			// shortened text also replaces result.msg for the caller.
			if (result.msg != null && result.msg.length() > 100) {
				result.msg  = result.msg.substring(0, 97) + "...";
			}
			// The table row is updated before the event is built, so an update failure skips both
			// the event and the metrics and lands in the catch below.
			db.updateTable(tabId, result.fileName,result.srcDate, result.appCount, result.insCount, result.updCount, result.delCount,
				result.dstInsCount, result.dstUpdCount, result.dstDelCount, result.success, result.msg);
			LinkedHashMap<String,Object> msgMap = new LinkedHashMap<String,Object>();
			msgMap.put("tabName", tabIndex.get(tabId));
			if (result.destTable != null) {
				msgMap.put("dstTable", result.destTable);
			}
			msgMap.put("success", result.success);
			msgMap.put("message", result.msg);
			msgMap.put("sourceTS", result.srcDate);
			msgMap.put("sourceAppends", result.appCount);
			msgMap.put("sourceInserts", result.insCount);
			msgMap.put("sourceUpdates", result.updCount);
			msgMap.put("sourceDeletes", result.delCount);	
			msgMap.put("dataSize", result.dataSize);	
			if ( ! result.extract) {
				msgMap.put("destInserts", result.dstInsCount);	
				msgMap.put("destUpdates", result.dstUpdCount);	
				msgMap.put("destDeletes", result.dstDelCount);	
				msgMap.put("created", result.created);
				// For a partitioned load the reported table name is the base table, overriding the
				// name from tabIndex, and the partition key is added in encoded form.
				if (result.fullPartitionTable != null) {
					msgMap.put("tabName", result.baseTable);
					msgMap.put("baseTable", result.baseTable);
					msgMap.put("fullTable", result.fullPartitionTable);
					msgMap.put("partId", encode(result.partitionKey));
				}
			}
		    if (result.extract) {
		    	msgMap.put(JSON_TYPE, "TableExtracted");
		    } else {
		    	msgMap.put(JSON_TYPE, "TableLoaded");
		    }
		    msgMap.put(JSON_TSTAMP, Constants.getISODateString(System.currentTimeMillis()));
		    msgMap.put(JSON_SRC_TYPE, JSON_SRC_TYPE_VALUE);
			db.insertEvent(msgMap);
			// Row and data metrics count load results only, and a count of zero is not recorded.
			if ( ! result.extract) {
				// CDC change metrics are recorded only for the CDC and NORMAL subtypes.
				boolean isCdc = "CDC".equals(subType_) || "NORMAL".equals(subType_);
				if (result.appCount > 0) FlowMetrics.recordRecordsMoved("append", result.appCount);
				if (result.insCount > 0) {
					FlowMetrics.recordRecordsMoved("insert", result.insCount);
					if (isCdc) FlowMetrics.recordCdcChange("insert", result.insCount);
				}
				if (result.updCount > 0) {
					FlowMetrics.recordRecordsMoved("update", result.updCount);
					if (isCdc) FlowMetrics.recordCdcChange("update", result.updCount);
				}
				if (result.delCount > 0) {
					FlowMetrics.recordRecordsMoved("delete", result.delCount);
					if (isCdc) FlowMetrics.recordCdcChange("delete", result.delCount);
				}
				if (result.dataSize > 0) {
					FlowMetrics.recordDataMoved(result.dataSize);
				}
				if ( ! result.success) {
					FlowMetrics.recordFailedTable(OpLabel.from(subType_));
				}
			}
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JR37, ex);
		}		
	}

	public boolean isFullExtract() {
		try {
			// False when there is no DbAccess or fId does not parse as an int, null included;
			// otherwise DbAccess decides.
			return (db != null &&  db.isFullExtract(Integer.parseInt(fId)));
		}catch (NumberFormatException ex) {
			return false;
		}
	}
	/**
	 * Does nothing when there is no DbAccess or fId is not a number; noteQuarantinedTable follows
	 * the same rule.
	 */
	public void noteFailedTable(String table) {
		try {
			if (db != null) {
				db.noteFailedInitialTable(Integer.parseInt(fId), table);
			}
		}catch (NumberFormatException ex) {
			return;
		}
	}
	public void noteQuarantinedTable(String table) {
		try {
			if (db != null) {
				db.noteQuarantinedTable(Integer.parseInt(fId), table);
			}
		}catch (NumberFormatException ex) {
			return;
		}
	}

	public String getFullRunId() {
		return runId;
	}
	public long getRunId() {
		if (runId == null || runId.isEmpty()) {
			// No extract produced this spool file, so it cannot be loaded.
			throw new IngestException(ErrorCode.JBR336.format(
					"No extract run id for file " + this.fId + " (leftover spool after restart); the batch cannot be loaded and should be discarded"));
		}
		// Load runid is the same as the extract run id
		String s = runId;
		// Only the text after the first dot is parsed, as hex: a run id of ab.1f yields 31. Text
		// with no dot is parsed whole, and non-hex text throws NumberFormatException.
		int inx = runId.indexOf(".");
		if (inx != -1) {
			s = runId.substring(inx + 1);
		}
		return Long.parseLong(s, 16) ;
	}

	// Encodes the partition key as a hex string.
	private static String encode(String part) {
		// A trailing space is appended so the last real character is shifted into an emitted byte.
		// Each character is shifted left by its position mod 8 plus one and added to remain. The
		// byte above the low eight bits is written as two hex digits, except at positions 0, 8, 16
		// and so on. Trace for A: position 0 gives 65 shifted by 1, which is 130; nothing is
		// written, and remain becomes 33280. The space at position 1 adds 128, making 33408, whose
		// second byte 130 is written as 82.
		part += " ";
		int remain = 0;
		String out = "";
		for (int i = 0; i < part.length(); i += 1) {
			remain += ((part.charAt(i)) << (i % 8 + 1));
			if (i % 8 != 0) {
				out += String.format("%02x", (remain >> 8) & 0xff);
			}
			remain <<= 8;
		}
		return out;
	}
}
