/*
 * Holds one binlog change as text lines plus its stat record and file sequence, and turns it into
 * pipe-delimited output records. A data item is built from the buffered lines of one statement; a
 * stats item has only the sequence and stat record. getRecord passes the joined lines to
 * processCmd. processCmd finds the first INSERT, UPDATE or DELETE line, resolves the table
 * structure through TableCache, cleans each column value with the extractor and ends the record
 * with a UTC timestamp from the stat record. getKey joins the sequence and the end_log_pos
 * position.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class MysqlChangeItem {

	/**
	 * True only for items built by the two-argument constructor, which carry no data lines.
	 */
	public boolean isStats = false;
	public String database;
	public String tabName;
	public char operation;
	String fSeq;
	String data;
	String sRec;
	/**
	 * A per-instance format with a two-digit year, used only by getSrcDate.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd HH:mm:ss");

	public MysqlChangeItem() {
	}

	public MysqlChangeItem(String db, String tab, List<String> buffer, String fileSeq, String statRec) {
		this();
		database = db;
		tabName = tab;
		StringBuilder sb = new StringBuilder();
		for (String s : buffer) {
			sb.append(s);
			// Each line ends with a newline so processCmd can split the lines back apart.
			sb.append("\n");
		}
		data = sb.toString();
		sRec = statRec;
		fSeq = fileSeq;
		isStats = false;
	}

	public MysqlChangeItem(String fileSeq, String statRec) {
		this();
		fSeq = fileSeq;
		sRec = statRec;
		isStats = true;
	}

	public Date getSrcDate() {
		// Characters 1 to 15 of the stat record, after its first character, hold the 15 character
		// "yyMMdd HH:mm:ss" text, parsed in the default time zone.
		String s = sRec.substring(1, 16);
		try {
			Date dt = sdf.parse(s);
			return dt;
		} catch (ParseException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCI053, "parsing " + s + " - " + ex);
			FlowMetrics.recordParsingError();
			return null;
		}
	}

	public String getFilePos() {
		String tag = "end_log_pos ";
		// Takes the text after "end_log_pos " up to the next space, e.g. "end_log_pos 1234 x"
		// gives "1234".
		int inx1 = sRec.indexOf(tag) + tag.length();
		int inx2 = sRec.indexOf(" ", inx1);
		String s = sRec.substring(inx1, inx2);
		return s;
	}

	// note: an update produces two records, a delete and an insert
	public String[] getRecord(MysqlClmExtractor ext, java.sql.Connection conn,
			Set<String> validTables) throws Exception {
		try {
			String[] buffer = processCmd(ext, conn, data, validTables);
			return buffer;
		} catch (Exception ex) {
			// Logs a dump of the data and rethrows, so the caller still sees the failure.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCI083, "bindump error " + Tokenizer.dumpLine(data));
			FlowMetrics.recordParsingError();
			throw ex;
		}
	}

	public String getKey() {
		// For example sequence "000003" at position 1234 gives "000003.1234".
		return fSeq + "." + getFilePos();
	}

	public String[] processCmd(MysqlClmExtractor ext, java.sql.Connection conn,
			String cmd, Set<String> validTables) throws Exception {
		String fullTableName = TabUtils.joinEncodedTable("default", database, tabName);
		// A null validTables means no filtering; names are compared in the joined encoded form
		// under "default".
		if (validTables != null && !validTables.contains(fullTableName)) {
			Central.log(LogMessage.LOG_TYPE.INFO, "INFO [MCI092]: Skipping CDC change for table [" + database + "." + tabName
					+ "] - no primary key defined. CDC requires a primary key to identify rows.");
			return null;
		}

		StringBuilder buf = new StringBuilder();
		String[] fld = cmd.split("\\n");

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int fldInx = 0; fldInx < fld.length; fldInx++) {
			// Only the first statement line found matters, because every branch returns.
			if (fld[fldInx].startsWith("INSERT INTO")) {
				MDTable mdTab = resolveTable(conn, fullTableName);
				if (mdTab == null) return null;
				buf.append(mdTab.getFullTable() + "|I|");
				// The two steps skip the statement line and the line after it, so column lines
				// start two lines down.
				fldInx++;
				fldInx++;
				int colInx = 0;
				for (; fldInx < fld.length; fldInx++) {
					// Column lines hold name=value; the first line without '=' ends the row, and
					// values are matched to colList by position.
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1) {
						break;
					}
					buf.append(ext.clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|");
					colInx++;
				}
				// The source date is formatted in UTC.
				buf.append(sdf2.format(getSrcDate()) + "|");

				String recs[] = new String[1];
				recs[0] = buf.toString();
				return recs;
			} else if (fld[fldInx].startsWith("UPDATE ")) {
				StringBuilder buf2 = new StringBuilder();
				MDTable mdTab = resolveTable(conn, fullTableName);
				if (mdTab == null) return null;
				buf.append(mdTab.getFullTable() + "|d|");
				buf2.append(mdTab.getFullTable() + "|i|");
				fldInx++;
				fldInx++;
				int colInx = 0;
				for (; fldInx < fld.length; fldInx++) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1) {
						// Steps past the line without '=' so the after image starts at the next
						// line.
						fldInx++;
						break;
					}
					buf.append(ext.clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|");
					colInx++;
				}
				colInx = 0;
				for (; fldInx < fld.length; fldInx++) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1) {
						break;
					}
					buf2.append(ext.clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|");
					colInx++;
				}
				buf.append(sdf2.format(getSrcDate()) + "|");
				buf2.append(sdf2.format(getSrcDate()) + "|");
				String recs[] = new String[2];
				recs[0] = buf.toString();
				recs[1] = buf2.toString();
				return recs;
			} else if (fld[fldInx].startsWith("DELETE FROM")) {
				MDTable mdTab = resolveTable(conn, fullTableName);
				if (mdTab == null) return null;
				buf.append(mdTab.getFullTable() + "|D|");
				fldInx++;
				fldInx++;
				int colInx = 0;
				for (; fldInx < fld.length; fldInx++) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1)
						break;
					buf.append(ext.clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|");
					colInx++;
				}
				buf.append(sdf2.format(getSrcDate()) + "|");
				String[] recs = new String[1];
				recs[0] = buf.toString();
				return recs;
			}
		}
		// No recognized statement line gives null, the same result as a skipped table.
		return null;
	}

	/**
	 * Returns the cached MDTable for fullTableName, loading it through conn when it is not
	 * cached yet, or null when its structure cannot be found.
	 */
	private static MDTable resolveTable(java.sql.Connection conn, String fullTableName) {
		MDTable mdTab = com.elnenia.flow.ingest.driver.extractor.TableCache.getInstance().get(fullTableName);
		if (mdTab != null) return mdTab;
		try {
			// Loading through conn happens only on a cache miss; a failure is logged and the
			// change is skipped instead of throwing.
			mdTab = com.elnenia.flow.ingest.driver.extractor.TableCache.getInstance().get(conn, fullTableName);
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCI200,
					"Could not load structure for table " + fullTableName + " - " + ex);
			return null;
		}
		if (mdTab == null) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MCI201, "Skipping CDC change for table " + fullTableName
					+ " - no cached structure available");
		}
		return mdTab;
	}

}
