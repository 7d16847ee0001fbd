/*
 * Runs one step of an Oracle LogMiner change capture over archived redo logs, using two logins on
 * the same host and port. The db/uid/pwd connection queries v$archived_log for recids and SCN
 * ranges, and the rdb/ruid/rpwd connection hosts the LogMiner session. getToKey reports the
 * highest recid, getNextKey steps from one recid to the next one that is ready, and processKeyOnce
 * loads a single recid. processKeyOnce adds every log overlapping that recid's SCN range, starts
 * LogMiner, streams V$LOGMNR_CONTENTS rows for the configured tables into a RowProcessor, writes a
 * stats record and publishes the spool batch. The inherited params, list and xmlFetchConn are
 * state shared with the parent class.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ExtractMonitor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class OraclelmracPDExtractor extends OraclelmExtractor {
	/**
	 * Each row gives a parameter key, an input type with width, a label and a Y/N flag. The
	 * r-prefixed rdb, ruid and rpwd keys are read only by getLMConn, and the plain db, uid and pwd
	 * keys only by getDBConn, so the two groups carry the same labels.
	 */
	String[][] fields = {
			{"host", "text40", "Host name", "N"},
			{"port", "text5", "Port", "N"},
			{"db", "text10", "Database Name", "Y"},
			{"uid", "text20", "User Id", "Y"},
			{"pwd", "pass20", "Password", "Y"},
			{"pwd2", "pass20", "Confirm Password", "Y"},
			{"options*", "text50", "JDBC Options(optional)", "Y"},
			{"rdb", "text10", "Database Name", "Y"},
			{"ruid", "text20", "User Id", "Y"},
			{"rpwd", "pass20", "Password", "Y"},
			{"rpwd2", "pass20", "Confirm Password", "Y"}
	};
	
	@Override
	public String[][] getFields() {
		return fields;
	}
	
	/**
	 * Opens the LogMiner connection from the r-prefixed database, user and password, sharing host,
	 * port, options and url with getDBConn. With retry false the body runs once. With retry true
	 * it repeats until createConnection succeeds or handleConnError, given the attempt count i,
	 * returns true, and then null is returned.
	 */
	@Override
	protected Connection getLMConn(boolean retry) throws Exception {
		Connection c = null;
		int i = 1;
		while (i==1 || retry) {
			try {
				c = createConnection(
						params.get("host"), params.get("port"),
						params.get("rdb"),
						params.get("ruid"), params.get("rpwd"),
						params.get("options"), params.get("url"),
						false);
				break;
			} catch (Exception ex) {
				if (handleConnError(ex, i, retry))
					return null;
				i++;
			}
		}
		return c;
	}
	
	/**
	 * Same retry loop as getLMConn, but with the plain db, uid and pwd values. Every query on
	 * v$archived_log in this class goes through this connection.
	 */
	@Override
	protected Connection getDBConn(boolean retry) throws Exception {
		Connection c = null;
		int i = 1;
		while (i==1 || retry) {
			try {
				c = createConnection(
						params.get("host"), params.get("port"), params.get("db"),
						params.get("uid"), params.get("pwd"), params.get("options"),
						params.get("url"),
						false);
				break;
			} catch (Exception ex) {
				if (handleConnError(ex, i, retry))
					return null;
				i++;
			}
		}
		return c;
	}
	
	/** Get the archive log file name for a sequence number. */
	private static String getRecFileForSeq(Connection conn, int seq) {
		String sql = null;
		String file = null;
		
		try {
			// Matches on recid and skips standby and deleted entries. A log that is not registered
			// yet gives null, and so does a SQLException after ORP163 is logged, so processKeyOnce
			// cannot tell the two apart and retries both.
			sql = "SELECT name\n"
					+"FROM v$archived_log\n"
					+"WHERE recid = ?\n"
					+"AND   standby_dest = 'NO'\n"
					+"AND   deleted = 'NO'";
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setInt(1, seq);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						file = rs.getString(1);
					} else
						Central.log(LogMessage.LOG_TYPE.INFO, "Info: Latest archive log file not ready");
				}
			}
			
			return file;
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORP163, ex);
			return null;
		}
	}
	
	/** Get the record time stamp for a sequence number. */
	private static String[] getRecTSForSeq(Connection conn, int seq) {
		String sql = null;
		String[] ts = new String[2];
		
		try {
			// Returns the log's next_time and the database's current SYSDATE as text. Only a
			// SQLException gives null; an unmatched recid returns the two-element array with both
			// entries null.
			sql = "SELECT TO_CHAR(next_time, 'YYYY-MM-DD HH24:MI:SS'),\n"
					+"	TO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS')\n"
					+"FROM v$archived_log\n"
					+"WHERE recid = ?\n"
					+"AND   standby_dest = 'NO'\n"
					+"AND   deleted = 'NO'";
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setInt(1, seq);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						ts[0] = rs.getString(1);
						ts[1] = rs.getString(2);
					} else
						Central.log(LogMessage.LOG_TYPE.INFO, "Info: Latest archive log file not ready");
				}
			}
			
			return ts;
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORP201, ex);
			return null;
		}
	}
	
	/**
	 * Get the recid of the archive log following prevKey. Return null if there is none ready yet.
	 */
	@Override
	public String getNextKey(String prevKey) {
		// When the dpack setting equals y in any case, a diagnostic line is logged once a key is
		// found.
		boolean isDiag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				"dpack", "N").toLowerCase().equals("y");
		String sql = null;
		String key = null;
		String nextKey = null;
		long lastScn = 0;
		long nextScn = 0;
		boolean hasNext = false;
		
		try (Connection conn = getDBConn(true)) {
			// Finds where prevKey's log ends. If prevKey matches no row, lastScn stays 0, no later
			// query runs and null is returned.
			sql = "SELECT next_change# FROM v$archived_log WHERE recid = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, prevKey);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				lastScn = rs.getLong(1);
			rs.close();
			ps.close();
			
			if (lastScn > 0) {
				// Takes the earliest eligible log that starts at or after that SCN; unlike
				// getToKey, only recovery-destination files count here.
				sql = "SELECT recid, next_change#\n"
						+"FROM v$archived_log\n"
						+"WHERE first_change# >= ?\n"
						+"AND   standby_dest = 'NO'\n"
						+"AND   deleted = 'NO'\n"
						+"AND   is_recovery_dest_file = 'YES'\n"
						+"ORDER BY first_change#";
				ps = conn.prepareStatement(sql);
				ps.setLong(1, lastScn);
				rs = ps.executeQuery();
				if (rs.next()) {
					nextKey = rs.getString(1);
					nextScn = rs.getLong(2);
				}
				
				rs.close();
				ps.close();
			}
			
			if (nextScn > 0) {
				// The candidate is released only when more than one eligible log starts at or
				// after its own end. For example, with nextScn 500 and logs starting at 500 and
				// 700 the count is 2 and nextKey is returned; if only the log at 500 exists, the
				// method returns null and the newest log is held back.
				sql = "SELECT COUNT(*)\n"
						+"FROM v$archived_log\n"
						+"WHERE first_change# >= ?\n"
						+"AND   standby_dest = 'NO'\n"
						+"AND   deleted = 'NO'\n"
						+"AND   is_recovery_dest_file = 'YES'";
				ps = conn.prepareStatement(sql);
				ps.setLong(1, nextScn);
				rs = ps.executeQuery();
				if (rs.next()) {
					int count = rs.getInt(1);
					hasNext = count > 1;
				}
				rs.close();
				ps.close();
				
				if (!hasNext)
					key = null;
				else
					key = nextKey;
			}
			
			// if we returned a new sequence, note it
			if (key != null && isDiag)
				Central.log(LogMessage.LOG_TYPE.INFO, "Info: "+prevKey+"."+lastScn+":"+nextKey+"."+nextScn+":"+(hasNext?"4176":"3434"));
			return key;
		} catch (Exception ex) {
			// Connection and SQL failures alike surface as an unchecked exception carrying the
			// OLE98 message.
			throw new RuntimeException(ErrorCode.OLE98.format(ex.toString()));
		}
	}
	
	/** Get the last key to process. Return null if there is none. */
	@Override
	public String getToKey() {
		String sql = null;
		try {
			// MAX yields a single row even when nothing qualifies, so that case returns null with
			// no error status set. The else branch runs only if the query returns no row at all.
			sql = "SELECT MAX(recid)\n"
					+"FROM v$archived_log\n"
					+"WHERE standby_dest = 'NO'\n"
					+"AND   deleted = 'NO'";
			String lastSeq = null;
			Connection conn = getDBConn(true);
			try (conn; PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					lastSeq = rs.getString(1);
				} else {
					// if can't find, it is a failure
					Central.log(LogMessage.LOG_TYPE.ERROR, "Error: Unable to get the latest archive log file");
					Central.setSOStatus("E", "Error: Unable to get the latest archive log file");
				}
			}
			
			return lastSeq;
		} catch (Exception ex) {
			// The status is set to E before rethrowing as an unchecked exception with the MLE252
			// message.
			Central.setSOStatus("E", ex.getMessage());
			throw new RuntimeException(ErrorCode.MLE252.format(ex.toString()));
		}
	}
	
	/** Process all rows for a given file/sequence number. */
	@Override
	public BatchStatistics processKeyOnce(String seq) throws Exception {

		ExtractMonitor monitor = new ExtractMonitor();
		BatchStatistics stats = monitor.getResult();

		boolean isDiag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				"dpack", "N").toLowerCase().equals("y");
		boolean useTabs = true;	// filter logmnr tables in the SQL, instead of at runtime
		Connection connLM = null, connDB = null;
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// The table list is read from configuration only on the first call and is reused by later
		// calls.
		if (list == null) {
			list = ct.getTableList();
		}
		// The 'x' entry keeps the IN list non-empty and, through NVL, lets rows with a null
		// table_name pass, which is how COMMIT and ROLLBACK rows survive the filter. With tables A
		// and B the clause becomes AND NVL(table_name, 'x') IN ('x','A','B').
		String tabClause = "AND NVL(table_name, 'x') IN ('x'";
		Iterator<MDTable> it;
		HashMap<String, MDTable> tabIndex = new HashMap<String, MDTable>();
		it = list.iterator();
		while (it.hasNext()) {
			MDTable tab = it.next();
			indexCdcTable(tabIndex, tab);
			tabClause += ",'"+tab.table+"'";
		}
		tabClause += ")";
		
		Central.log(LogMessage.LOG_TYPE.INFO, "Loading " + seq);
		Central.setSOStatus("R", "Loading " + seq);
		
		int iSeq = 0;
		String file, sql = null;
		int rows = 0;
		long startScn = 0, endScn = 0;
		String stage = "Start";
		String ts = null;
		String[] times = null;
		try (SpoolBatch batch = new SpoolBatch()) {
			// xmlFetchConn points at the db connection for the length of this load and is cleared
			// in the finally block.
			connLM = withRedoTimeout(getLMConn(true));
			connDB = withRedoTimeout(getDBConn(true));
			xmlFetchConn = connDB;
			
			/* Get the SCN range of the sequence. */
			sql = "SELECT first_change#, next_change# - 1\n"
					+"FROM v$archived_log\n"
					+"WHERE recid = ?";
			// The range is inclusive, first_change# through next_change# - 1; for example 1000 and
			// 2000 give 1000..1999. An unmatched recid leaves both at 0.
			PreparedStatement ps = connDB.prepareStatement(sql);
			ps.setString(1, seq);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				startScn = rs.getLong(1);
				endScn = rs.getLong(2);
			}
			rs.close();
			ps.close();
			getDbDateTimeString(connDB);
			
			// record the extraction start in the stats record
			stats.setExtractStart(fileId, getJobRecord().getFullRunId(), null, ""+startScn, ""+endScn);
			
			/* Get the archive logs that overlap the SCN range. */
			String seqList = null;
			// Any log whose span touches the range qualifies, so one recid can need several files.
			// Ordering by recid fixes the order in which they are added to LogMiner.
			sql = "SELECT recid\n"
					+"FROM v$archived_log\n"
					+"WHERE first_change# <= ?\n"
					+"AND   next_change# >= ?\n"
					+"AND   standby_dest = 'NO'\n"
					+"AND   deleted = 'NO'\n"
					+"AND   is_recovery_dest_file = 'YES'\n"
					+"ORDER BY recid";
			ps = connDB.prepareStatement(sql);
			ps.setLong(1, endScn);
			ps.setLong(2, startScn);
			rs = ps.executeQuery();
			while (rs.next()) {
				int recid = rs.getInt(1);
				if (seqList == null)
					seqList = ""+recid;
				else
					seqList += ":"+recid;
			}
			rs.close();
			ps.close();
			
			if (isDiag) {
				Central.log(LogMessage.LOG_TYPE.INFO, "Info: "+
						(startScn/9173L)+"05"+(startScn % 9173L)
						+"."+(endScn/8805L)+"53"+(endScn % 8805L)
						+":"+seqList);
			}
			if (seqList == null) {
				throw new SQLException("No archive log found overlapping recid " + seq);
			}
			// seqList is a colon-joined list of recids, e.g. 41:42. iSeq keeps the last one
			// processed, and later steps use it.
			String[] fld = seqList.split(":");
			for (int i=0; i<fld.length; i++) {
				/* If anything fails it is the last sequence number we were trying to load
				(not the first one we encountered that failed). */
				iSeq = Integer.parseInt(fld[i]);
				file = null;
				// Up to 10 lookups, each failure followed by a 30 second sleep, so about five
				// minutes pass before ORP509 is thrown.
				for (int j=0; j<10; j++) {
					file = getRecFileForSeq(connDB, iSeq);
					if (file != null)
						break;
					Thread.sleep(30000);
				}
				if (file == null)
					throw new IngestException(ErrorCode.ORP509.format());
				else {
					Central.log(LogMessage.LOG_TYPE.INFO, "Loading file " + file + " for " + iSeq);
					
					/* Add file to LogMiner session. */
					if (i == 0)
						sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '" + file + "',OPTIONS => DBMS_LOGMNR.NEW)}";
					else
						sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '" + file + "',OPTIONS => DBMS_LOGMNR.ADDFILE)}";
					// NEW on the first file starts a fresh log list for the LogMiner session, and
					// ADDFILE appends each later file to it.
					CallableStatement cs = connLM.prepareCall(sql);
					cs.execute();
					cs.close();
				}
				
			}
			
			// stage names the last step reached and is passed to handleLogParseError, so a failure
			// reports where the load stopped.
			stage = "Add";
			
			/* Set the session date format. */
			sql = "ALTER SESSION SET nls_date_format = 'DD/MON/SYYYY HH24:MI:SS'";
			// These session settings apply to connLM, the session that reads V$LOGMNR_CONTENTS,
			// and set the text form of dates, timestamps and time zone seen there.
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
				stmt.execute();
			}
			
			stage = "Alt1";
			
			sql = "ALTER SESSION SET nls_timestamp_format = 'DD/MON/SYYYY HH:MI:SSXFF AM'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
				stmt.execute();
			}
			
			/* Set the session timestamp with time zone format. */
			sql = "ALTER SESSION SET nls_timestamp_tz_format = 'DD/MON/SYYYY HH:MI:SSXFF AM TZH:TZM'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
				stmt.execute();
			}
			
			/* Force the session to use UTC as the time zone. */
			sql = "ALTER SESSION SET TIME_ZONE = 'UTC'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
				stmt.execute();
			}
			
			stage = "Alt2";
			
			/* Issue start of LogMiner session. */
			sql = "{CALL DBMS_LOGMNR.START_LOGMNR(\n"
					+"   OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG +\n"
					+"   DBMS_LOGMNR.NO_SQL_DELIMITER +\n"
					+"   DBMS_LOGMNR.NO_ROWID_IN_STMT\n"
					+"   )}";
			// The dictionary comes from the online catalog, and redo text is produced without a
			// statement delimiter or ROWID clauses.
			CallableStatement cs = connLM.prepareCall(sql);
			cs.execute();
			cs.close();
			
			stage = "LMStart";
			
			/* Note: CSF is 0 unless this record and the next record combine to create one sql_redo. */
			RowProcessor rp = openBatch(batch, new RowProcessor(writer));

			// Columns in order are transaction id built as XIDUSN.XIDSLT.XIDSQN, owner.table, redo
			// text, timestamp, operation, csf and row_id. System schemas and rolled-back changes
			// are excluded, and the SCN bounds are inclusive.
			sql = "SELECT (XIDUSN || '.' || XIDSLT || '.' || XIDSQN),\n"
					+"	seg_owner||'.'||table_name, sql_redo,\t"
					+"TO_CHAR(timestamp, 'YYYY-MM-DD HH24:MI:SS'), \n"
					+"	operation, csf, row_id\n"
					+"FROM V$LOGMNR_CONTENTS\n"
					+"WHERE NVL(SEG_OWNER,'x') NOT IN (\n"
					+"	'DBSNMP','SYS','SYSTEM','SYSMAN','MDSYS')\n"
					+"  AND OPERATION IN (\n"
					+"	'COMMIT','DELETE','INSERT','ROLLBACK','UPDATE',"
					+"	'LOB_WRITE','LOB_TRIM',"
					+"	'UNSUPPORTED','XML DOC BEGIN','XML DOC WRITE','XML DOC END')\n"
					+"	AND ROLLBACK = 0\n"
					+" AND SCN BETWEEN ? AND ?"
					+(useTabs ? "\n	" + tabClause : "");
			ps = connLM.prepareStatement(sql);
			ps.setLong(1, startScn);
			ps.setLong(2, endScn);
			
			stage = "Prep";
			
			if (list == null)
				list = ct.getTableList();
			
			// tabIndex is rebuilt from the same list; the row loop looks tables up in it by the
			// owner.table text from column 2.
			tabIndex = new HashMap<String, MDTable>();
			it = list.iterator();
			while (it.hasNext()) {
				MDTable tab = it.next();
				indexCdcTable(tabIndex, tab);
			}
			
			rs = ps.executeQuery();
			
			stage = "Exec";
			
			// a row read ahead while collecting an XML document is kept here and processed next
			boolean havePrev = false;
			String prevXid = null, prevTab = null, prevSqlRedo = null, prevTs = null;
			String prevOp = null;
			int prevCsf = 0;
			String prevRowId = null;
			// havePrev is tested first, so a row already read ahead is handled without advancing
			// the cursor.
			while (havePrev || rs.next()) {
				stage = "Fetch " + rows;
				
				String xid, tab, sqlRedo, op;
				int csf;
				String rowId;
				if (havePrev) {
					xid = prevXid;
					tab = prevTab;
					sqlRedo = prevSqlRedo;
					ts = prevTs;
					op = prevOp;
					csf = prevCsf;
					rowId = prevRowId;
					havePrev = false;
				} else {
					xid = rs.getString(1);
					tab = rs.getString(2);
					sqlRedo = rs.getString(3);
					ts = rs.getString(4);
					op = rs.getString(5);
					csf = rs.getInt(6);
					rowId = logMinerRowId(rs);
				}
				
				XmlDocEntry xmlDoc = null;
				boolean skipOrphanXmlDoc = false;
				// The begin row's continuation rows are joined first. readXmlDocPayload then reads
				// the rest of the document and may read one row past its end; that row is copied
				// into the prev fields and replayed on the next pass.
				if (XmlDocEntry.isXmlDocBegin(op)) {
					while (csf != 0 && rs.next()) {
						sqlRedo += rs.getString(3);
						csf = rs.getInt(6);
					}
					OraclelmExtractor.PeekLogMinerRow peek = new OraclelmExtractor.PeekLogMinerRow();
					xmlDoc = readXmlDocPayload(rs, xid, sqlRedo, peek);
					if (peek.filled) {
						havePrev = true;
						prevXid = peek.xid;
						prevTab = peek.tab;
						prevSqlRedo = peek.sqlRedo;
						prevTs = peek.ts;
						prevOp = peek.op;
						prevCsf = peek.csf;
						prevRowId = peek.rowId;
					}
				} else if (XmlDocEntry.isXmlDocOp(op)) {
					// A write or end XML row with no preceding begin row is counted but not
					// applied.
					skipOrphanXmlDoc = true;
				} else {
					// A non-zero csf means the redo text continues in the next row. For example,
					// rows with csf 1, 1, 0 join into one sqlRedo and count as one row.
					while (csf != 0 && rs.next()) {
						sqlRedo += rs.getString(3);
						csf = rs.getInt(6);
					}
				}
				
				MDTable mdt = tabIndex.get(tab);
				// Only rows of indexed tables with redo text or an XML document become changes.
				// COMMIT and ROLLBACK rows have no table, so they reach the branches below.
				if (mdt != null && !skipOrphanXmlDoc && (xmlDoc != null || sqlRedo != null)) {
					if ("UNSUPPORTED".equals(op)) {
						processUnsupportedRow(rp, xid, mdt, ts, rowId);
					} else {
						applyRedoChange(rp, xid, mdt, ts, sqlRedo, xmlDoc);
					}
				} else if (op.equals("COMMIT")) {
					onLogMinerCommit(rp, xid, ts);
				} else if (op.equals("ROLLBACK")) {
					onLogMinerRollback(rp, xid, ts);
				}
				rows++;
				stage = "Fetch " + rows;
			}
			
			rs.close();
			
			/* get the end time of the last seq
			 * (retry in the case where this may not yet have been created at the source)
			 */
			for (int i=0; i<10; i++) {
				// Reads the timestamps of iSeq, the last recid added above, not of seq itself.
				// times[1], the database time, goes into the stats record.
				times = getRecTSForSeq(connDB, iSeq);
				if (times != null)
					break;
				Thread.sleep(30000);
			}
			if (times == null)
				throw new IngestException(ErrorCode.ORP642.format());
			
			// ts holds the timestamp of the last row fetched, or null when the query returned no
			// rows.
			stats.setExtractEnd(ts);

			// write a stats record
			rp.writeRecord("", "0", times[1], "N", stats.getStatsRec());

			// Records the last recid loaded, which is later than seq when the SCN range spanned
			// several files. This happens before the batch is published.
			setSeq(""+iSeq);
			batch.publish();

			stage = "Close";
			
			/* Issue end of LogMiner session. */
			endLogMiner(connLM, seq);
			
			stage = "End";
		} catch (Exception ex) {
			// Any failure in the load, including the ORP509 and ORP642 timeouts, is passed with
			// the current stage to handleLogParseError.
			throw handleLogParseError(this, seq, stage, ex);
		} finally {
			// Runs on success and failure alike; errors while closing the connections are ignored
			// so that the original outcome stands.
			xmlFetchConn = null;
			try {
				if (connDB != null)
					connDB.close();
			} catch (SQLException ex) {
			}
			try {
				if (connLM != null)
					connLM.close();
			} catch (SQLException ex) {
			}
		}
		
		Central.log(LogMessage.LOG_TYPE.INFO, "Loaded " + seq);
		Central.setSOStatus("I", "Loaded " + seq);
		return stats;
	}

	@Override protected boolean isPD() { return true; }
}
