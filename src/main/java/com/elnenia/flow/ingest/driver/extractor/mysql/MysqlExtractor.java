package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.ReservedWords;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ContinuousExtractor;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * JDBC extractor for MySQL.
 */
public class MysqlExtractor extends JdbcExtractor implements ContinuousExtractor {

	public static int MAX_FILES = 50;
	public static long CONN_EXPIRY_MS = 5*60*1000;
	static final int DEFAULT_WAIT_SEC = 60;
	public static final long LOG_ERROR_RETRY_MS = 300000;
	static Connection keyCheckConn = null;
	static long keyConnCreate = 0L;
	String stage = "0";

	/**
	 * Schema for the extractor.
	 *
	 * Definition : host - Host name port - Port db - Database Name uid - User Id pwd -
	 * Password pwd2 - Confirm Password options - JDBC Options
	 */
	String[][] fields = { { "host", "text40", "Host name", "N" }, { "port", "text5", "Port", "N" },
		{ "db", "text10", "Database Name", "Y" }, { "uid", "text20", "User Id", "Y" },
		{ "pwd", "pass20", "Password", "Y" }, { "pwd2", "pass20", "Confirm Password", "Y" },
		{ "options*", "text50", "JDBC Options(optional)", "Y" } };

	/** Holds the list of tables we're going to be reading from */
	protected HashMap<String, Monitor.TabStatus> inclTabs;

	/** Holds the list of tables we're not going to be reading from */
	protected HashSet<String> exclTabs;

	/** nullValue is used for setting empty value from source. */
	protected String nullValue = "";

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** offset in seconds between the server's local time and UTC */
	private long timeOffset = 0L;

	/** Instantiates a new MysqlExtractor object. */
	public MysqlExtractor() {
		boolean useNullVal = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, 
			ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
		nullValue = useNullVal ? "*NULL*" : "";
	}

	/**
	 * Returns list of fields and types used by FLOW UI or for REST/API driver setup.
	 *
	 * @return the fields
	 */
	@Override
	public String[][] getFields() {
		return fields;
	}

	/**
	 * Gets the database driver.
	 *
	 * @return the driver
	 */
	@Override
	public String getDriver() {
		return "org.mariadb.jdbc.Driver";
	}

	/**
	 * Gets the db url.
	 *
	 * @return the db url
	 */
	@Override
	public String getDbUrl() {
		String port = params.get("port");
		String dbName = params.get("db");
		String key = params.get("options");
		String url = "jdbc:mariadb://"
			/* host name */
			+ params.get("host")
			/* port */
			+ ((port != null && port.length() != 0) ? ":" + port : "")
			/* db name */
			+ ((dbName != null && dbName.length() != 0) ? "/" + dbName : "")
			/* added to enable utf-8 character support */
			+ "?useUnicode=true&characterEncoding=UTF-8"
			/* key string */
			+ ((key != null && key.length() != 0) ? "&" + key : "");
		return url;
	}

	/**
	 * Create the PreparedStatement for a bulk extract query as a forward-only, read-only statement.
	 */
	@Override
	protected PreparedStatement createJdbcExtractPreparedStatement(Connection conn, String sql) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		return stmt;
	}

	/**
	 * Reads the column value.
	 *
	 * @param rs  the rs
	 * @param ind the column index
	 * @param mc  the table column
	 *
	 * @return the string
	 *
	 * @throws SQLException the SQL exception
	 */
	@Override
	protected String readJdbcExtractColumn(ResultSet rs, int ind, MDColumn mc) throws SQLException {
		/*
		 * if the column is a procedure column, then simply a single character is 
		 * returned instead of its value.
		 */
		if (mc != null && mc.procType==1) return " ";
		String colType = mc.colType;
		int sqlType = mc.sqlColType;
		String line = null;
		try {
			if (colType != null) { 
				if ( sqlType==java.sql.Types.DATE ) {
					java.sql.Date dateVal = rs.getDate(ind);
					if (dateVal != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						line = sdf.format(dateVal);
						if (line.length() >= 4 && line.charAt(0) == '0')
							line = "1" + line.substring(1);
						line = line.replaceAll("-00", "-01");
					}
				/* JDBC retrieves DATETIME columns as TIMESTAMPs 😔 */
				}	else if (sqlType == java.sql.Types.TIMESTAMP || sqlType == java.sql.Types.TIMESTAMP_WITH_TIMEZONE) {
					line = wallClock(rs, ind);
					if (line != null) {
						if (line.length() >= 4 && line.charAt(0) == '0')
							line = "1" + line.substring(1);
						line = line.replaceAll("-00", "-01");
					}
				} else if (sqlType == java.sql.Types.TIME) {
					java.time.LocalTime timeVal = rs.getObject(ind, LocalTime.class);
					if (timeVal != null) {
						java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
							.ofPattern("HH:mm:ss.SSSSSS")  
							.withZone(java.time.ZoneId.of("UTC")); /* ZULU -- force utc timezone */
						line = timeVal.format(formatter);
					}
				} else if (colType.equalsIgnoreCase("BOOL") || colType.equalsIgnoreCase("BOOLEAN")) {
					line = rs.getString(ind);
				/* for all other cases simply try getString assuming server will transform the data to
				 * string. */
				} else {
					line = rs.getString(ind);
				}
			}
		} catch (SQLException ex) {
			// unreadable values are returned as null
		}
		if (line == null) {
			line = "*NULL*";
		}
		return line;
	}

	private static final java.time.format.DateTimeFormatter WALL_CLOCK =
	    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

	/**
	 * Read a DATETIME/TIMESTAMP from a JDBC {@link ResultSet} as a wall-clock string by requesting
	 * {@link java.time.LocalDateTime}. Falls back to reading a {@link java.sql.Timestamp} if the
	 * driver refuses LocalDateTime.
	 */
	static String wallClock(ResultSet rs, int ind) throws SQLException {
		java.time.LocalDateTime local;
		try {
			local = rs.getObject(ind, java.time.LocalDateTime.class);
		} catch (SQLException | RuntimeException ex) {
			java.sql.Timestamp tsVal = rs.getTimestamp(ind);
			if (tsVal == null) return null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(tsVal) + "." + String.format("%06d", tsVal.getNanos() / 1000);
		}
		return local == null ? null : local.format(WALL_CLOCK);
	}

	/**
	 * Build the projected column expression.
	 *
	 * {@code FLOAT} (single-precision) is read as {@code (col * 1e0)} and aliased back to the
	 * column name.
	 */
	@Override
	protected String getColExpr(MDColumn mc) {
		if (isSinglePrecisionFloat(mc.colType)) {
			String quoted = wrap(mc.colName);
			return "(" + quoted + " * 1e0) AS " + quoted;
		}
		return super.getColExpr(mc);
	}

	/** True for MySQL single-precision float columns that need the {@code * 1e0} projection. */
	static boolean isSinglePrecisionFloat(String colType) {
		if (colType == null) return false;
		String t = colType.trim().toUpperCase();
		return t.equals("FLOAT") || t.equals("FLOAT UNSIGNED");
	}

	/** Binds the lower and upper key of the range */
	@Override
	protected void setLimits(PreparedStatement stmt, String lastKey, String checkpoint) throws Exception {
		stmt.setString(1, lastKey);
		stmt.setString(2, checkpoint);
	}

	/**
	 * Returns true if the source reader itself runs asynchronously on a scheduler.
	 *
	 * @return true, if is scheduled
	 */
	@Override
	public boolean isScheduled() {
		return false;
	}

	/**
	 * Collect the MySQL source attributes for this table.
	 */
	@Override
	protected void readSourceAttributes(Connection conn, String catalog, String tableName, MDTable mt) {
		MysqlSourceAttributes.read(conn, catalog, tableName, mt);
	}

	/**
	 * MySQL implementation
	 */
	@Override
	protected ColumnAttrs toDestAttrs(MDColumn col, List<String> reasons) {
		return MysqlSourceAttributes.toDest(col.colName, col.colType, col.attrs, reasons);
	}

	/**
	 * MySQL implementation
	 */
	@Override
	protected TableAttrs toDestAttrs(MDTable table, List<String> reasons) {
		return MysqlSourceAttributes.toDest(table.attrs, reasons);
	}

	/**
	 * Check if table is system table.
	 *
	 * @param s the s
	 *
	 * @return true, if is system object
	 */
	@Override
	public boolean isSystemObject(String s) {
		return false;
	}

	/**
	 * Returns the binlog file following the given one once it is no longer the last file, or null.
	 *
	 * @return the next key
	 */
	@Override
	public String getNextKey(String lastKey) {
		try {
			if ( ((System.currentTimeMillis()- keyConnCreate) > CONN_EXPIRY_MS) && keyCheckConn!=null) {
				try {
					keyCheckConn.close();
				} catch(Exception ex) {
					Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYE332, "closing old conn - "+ex);
				}
				keyCheckConn = null;
				Central.log(LogMessage.LOG_TYPE.INFO,"Info(MYE321): Close connection");
			}
			if (keyCheckConn == null) {
				keyCheckConn = (Connection) createConnRetry();
				keyConnCreate = System.currentTimeMillis();
				Central.log(LogMessage.LOG_TYPE.INFO,"Info(MYE321): Create connection"); 
			}
			int seq = getBinLogSeq(lastKey);
			int firstSeq = 0;
			int lastSeq = 0;
			String fileName = null;
			String lastFileName = null;
			try (PreparedStatement stmt = keyCheckConn.prepareStatement("SHOW BINARY LOGS"); 
				ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String s = rs.getString(1);
					lastSeq = getBinLogSeq(s);
					if (firstSeq == 0)
						firstSeq = lastSeq;
					if (lastSeq == seq + 1)
						fileName = s;
					lastFileName = s;
				}
			}
			if (fileName != null && fileName.equals(lastFileName)) {
				fileName = null;
				lastSeq=0;
				long wait = DEFAULT_WAIT_SEC*1000;
				String s = ConfigManager.getConfig().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, 
					ConfigManager.CONFIG_VALUE_NULL, "mysql_wait", ""+DEFAULT_WAIT_SEC);
				try {
					wait = Integer.parseInt(s);
					wait = wait * 1000;
				} catch(NumberFormatException ex) { }
				Thread.sleep(wait);
			}
			if (lastSeq > seq) {
				if (fileName == null)
					throw new IngestException("Log file sequence " + seq
						+ " no longer available. Earliest file sequence is " + firstSeq);
				Central.setSOStatus("R", "Found file "+lastSeq);
				return fileName;
			}	else {
				Central.setSOStatus("I", "Last seq is  "+lastSeq+" but looking for "+(seq+1));
				return null;
			}
		} catch (Exception ex) {
			try {
				if (keyCheckConn!=null) keyCheckConn.close();
			} catch(Exception ex2) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYE342, "closing old conn - "+ex);
			}
			keyCheckConn = null;
			throw new IngestException(ErrorCode.MYE172.format(ex.toString()));
		}
	}

	/**
	 * Returns batch of binlog files.
	 *
	 * @return batch of files
	 */
	public List<String> getNextKeyList(String lastKey) {
		try {
			int seq = getBinLogSeq(lastKey);
			Connection conn = createConn();
			List<String> list = new ArrayList<String>();
			int firstSeq = 0;
			try (PreparedStatement stmt = conn.prepareStatement("SHOW BINARY LOGS"); 
				ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String s = rs.getString(1);
					int seq1 = getBinLogSeq(s);
					if (firstSeq == 0)
						firstSeq = seq1;
					if (seq1 == seq + 1 && list.size() < MAX_FILES) {
						list.add(s);
						seq++;
					}
				}
			}
			if (list.size() > 0)
				list.remove(list.size() - 1);
			conn.close();
			if (firstSeq > seq)
				throw new IngestException("Log file sequence " + seq
					+ " no longer available. Earliest file sequence is " + firstSeq);
			return list;
		} catch (Exception ex) {
			throw new IngestException(ErrorCode.MYE171.format(ex.getMessage()), ex);
		}
	}

	/**
	 * Gets end key.
	 *
	 * @return end key
	 */
	@Override
	public String getToKey() {
		try {
			Connection conn = createConn();
			int lastSeq = 0;
			int prevLastSeq = 0;
			try (PreparedStatement stmt = conn.prepareStatement("SHOW BINARY LOGS"); 
				ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String s = rs.getString(1);
					prevLastSeq = lastSeq;
					lastSeq = getBinLogSeq(s);
				}
			}
			conn.close();
			return "" + prevLastSeq;
		} catch (Exception ex) {
			throw new IngestException(ErrorCode.MYE171.format(ex.getMessage()), ex);
		}
	}

	private int getBinLogSeq(String s) {
		int inx = s.indexOf(".");
		return Integer.parseInt(s.substring(inx + 1));
	}

	/**
	 * Method processKey calls processKeyOnce, retrying every 5 minutes while the error
	 * carries a message.
	 * 
	 * @throws Exception
	 * @return a BatchStatistics object with the end results of this operation
	 *
	 */
	@Override
	public BatchStatistics processKey(String seq) throws Exception {
		int retryCount = 1;
		while(true) {
			try {
				return processKeyOnce(seq);
			} catch (Exception ex) { 
				ex.printStackTrace();
				Central.log(LogMessage.LOG_TYPE.INFO, "Info(MYE262): Encountered error "+ex + " processing "+seq + " at stage "+stage);
				if (ex.getMessage() != null) {
					Central.log(LogMessage.LOG_TYPE.INFO,"Info(MYE262): Encountered error "+ex.getCause());
					Central.log(LogMessage.LOG_TYPE.INFO,"Info(MYE262): Retry "+retryCount + " in "+(LOG_ERROR_RETRY_MS/1000)+" seconds");
					if (retryCount>3) {
						Central.sendTopicMessage("MYE500", "Flow: Error - keep retrying", 
							"Exception: "+ex.getCause()+"\nStage(MYE500): None\nError encountered parsing file "+seq);
					}
				} else throw ex;
				try {
					Thread.sleep(LOG_ERROR_RETRY_MS);
				} catch(InterruptedException ex2) {
					// nothing to do - retry.
				}
				retryCount++;
			}
		}
	}

	/**
	 * Method processKeyOnce throws exception if issue noticed
	 * @throws Exception
	 * @return a BatchStatistics object with interim results of current operation
	 *
	 */
	public BatchStatistics processKeyOnce(String seq) throws Exception {
		BatchStatistics stats = new BatchStatistics();
		BufferedReader rd = null;
		int fileSeq = getBinLogSeq(seq);
		Central.log(LogMessage.LOG_TYPE.INFO, "Extracting log " + fileSeq);

		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("fileSeq", fileSeq);
		map.put("file", seq);

		inclTabs = new HashMap<String, Monitor.TabStatus>();
		exclTabs = new HashSet<String>();

		Connection conn = createConn();
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());

		Set<String> validTables = new HashSet<String>();
		List<String> tableList = ct.getTableNameList();
		for (String fullTable : tableList) {
			Map<String, String> tabDetails = ct.getTabDetails(fullTable);
			String pkey = null;
			if (tabDetails != null) {
				pkey = tabDetails.get("pkey");
			}
			if(pkey == null || pkey.trim().isEmpty()) {
				try (CustomerLog.Scope ignored = CustomerLogContext.table(fullTable)) {
					Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYE615,
						"Table [" + fullTable + "] does not have a primary key, so CDC will be skipped. " +
						"Initial data will be extracted, but subsequent changes cannot be tracked. " +
						"Consider adding a primary key to enable CDC.");
				}
				continue;
			}
			String[] parts = TabUtils.splitEncodedTable(fullTable);
			validTables.add(TabUtils.joinEncodedTable("default", parts[1], parts[2]));
		}

		stats.setExtractStart(fileId, getJobRecord().getFullRunId(), null, ""+fileSeq, ""+fileSeq);

		// SSL settings for mysqlbinlog are taken from the JDBC URL options
		String dburl = getDbUrl();
		List<String> argList = new ArrayList<>();
		argList.add("mysqlbinlog");
		argList.add("--base64-output=DECODE-ROWS");
		argList.add("--host=" + params.get("host"));
		argList.add("--port=" + params.get("port"));
		argList.add("--user=" + params.get("uid"));
		if (dburl.contains("sslMode=REQUIRED")) argList.add("--ssl-mode=REQUIRED");
		if (dburl.contains("sslMode=VERIFY_IDENTITY")) argList.add("--ssl-mode=VERIFY_IDENTITY");
		if (dburl.contains("sslMode=VERIFY_CA")) argList.add("--ssl-mode=VERIFY_CA");
		if (dburl.contains("serverSslCert=")) {
			int inx1 = dburl.indexOf("serverSslCert=")+14;
			int inx2 = dburl.indexOf("&", inx1);
			if (inx2==-1) inx2 = dburl.length();
			argList.add("--ssl-ca=\""+dburl.substring(inx1, inx2)+"\"");
		}
		argList.add("--read-from-remote-server");
		argList.add("--verbose");
		argList.add(seq);
		String spoolFile = "spool/" + getBinLogSeq(seq);
		ProcessBuilder pb = new ProcessBuilder(argList);
		// The password goes through the environment rather than the argument list
		if (params.get("pwd") != null) pb.environment().put("MYSQL_PWD", params.get("pwd"));
		pb.redirectOutput(new File(spoolFile + ".bin"));
		pb.redirectError(new File(spoolFile + ".err"));

		Process p = pb.start();
		p.waitFor(); 
		rd = new BufferedReader(new FileReader(spoolFile + ".bin"));

		String s = null;
		int lineNo = 0;
		int oldCount = 1;
		long tsl = 0L;
		String ts = "*";
		// extracting current date of source system
		Date dbDate = getUtcDateFromDB(conn);
		srcDate = dbDate;
		stage = "1";
		try {
			while ((s = rd.readLine()) != null) {
			  if (lineNo%10000 == 0) {
				}
				if (s.startsWith("SET TIMESTAMP=")) {
					stage = "2";
					int inx = s.indexOf("/");
					if (inx != -1) {
						ts = s.substring(14, inx);
						try {
							tsl = (long) Double.parseDouble(ts);
							Date newDate = new Date(tsl * 1000L);
							srcDate = newDate;
							map.put("sourceDate", newDate);
						} catch(NumberFormatException ex) {
							/* ignore, keep the old value. */
						}
					}
				}
				// start of a new row event
				if (s.startsWith("### ")) {
					stage = "4";
					int subLineNo = 0;
					List<List<String>> buffer = new ArrayList<>();
					List<String> cmd = new ArrayList<>();
					cmd.add(s.substring(4));
					buffer.add(cmd);
					// read the following event lines, starting a new command at each INSERT/UPDATE/DELETE
					while ((s = rd.readLine()) != null) {
						subLineNo++;
						if (!s.startsWith("### ")) {
							break;
						}
						if (!s.startsWith("### INSERT") && !s.startsWith("### UPDATE") && !s.startsWith("### DELETE")) {
							cmd.add(s.substring(4));
						} else {
							cmd = new ArrayList<>();
							cmd.add(s.substring(4));
							buffer.add(cmd);
						}
					}
					for(List<String> entry : buffer) {
						StringBuilder sb = new StringBuilder();
						for (String s1 : entry) {
							sb.append(s1).append("\n");
						}
						processCmd(conn, ct, sb.toString(), lineNo, validTables);
					}
					lineNo += subLineNo;
				} else {
					stage = "5";
					lineNo++;
				}
				if (lineNo-oldCount> 1000) {
					oldCount = lineNo;
				}
			}
		} catch (Exception ex) {
			rd.close();
			throw ex;
		}
		stats.setExtractEnd(srcDate);
		rd.close();
		rd = new BufferedReader(new FileReader(spoolFile + ".err"));
		Central.log(LogMessage.LOG_TYPE.INFO, "Here is the standard error of the command (if any):\n");
		while ((s = rd.readLine()) != null) {
			if (s.startsWith("ERROR")) {
				Central.log(LogMessage.LOG_TYPE.INFO, ">> " + s);
				rd.close();
				conn.close();
				throw new IngestException("Error loading file" + s);
			}
		}
		rd.close();
		(new File(spoolFile + ".bin")).delete();
		(new File(spoolFile + ".err")).delete();
		conn.close();

		List<String> list = ct.getTableNameList();
		for (String s2: list) {
			Monitor.TabStatus tstat = inclTabs.get(TabUtils.removeDefault(s2));
			if (tstat == null) {
				Monitor.setTabStatus(s2, Monitor.TabStatus.TAB_STAT_NO_CHANGE, Central.getSeqManager().getCurrentFileId());
			} else if (tstat == Monitor.TabStatus.TAB_STAT_ERROR) {
				Monitor.setTabStatus(s2, Monitor.TabStatus.TAB_STAT_ERROR, Central.getSeqManager().getCurrentFileId());
			} else {
				Monitor.setTabStatus(s2, Monitor.TabStatus.TAB_STAT_EXTRACTED, Central.getSeqManager().getCurrentFileId());
			}
		}

		Central.log(LogMessage.LOG_TYPE.INFO, "Extracted log " + getBinLogSeq(seq));
		return stats;
	}

	/**
	 * Resolve the {@link MDTable} for a CDC row from {@link TableCache}, loading it from the
	 * source database on a cache miss.
	 * <p>
	 * Returns {@code null} if the table structure is unavailable, in which case the caller
	 * skips the row.
	 *
	 * @param conn
	 *          the source connection, used on a cache miss
	 * @param table
	 *          the encoded table name
	 * @return MDTable with column list populated, or null if unavailable
	 */
	private MDTable resolveCachedTable(Connection conn, String table) {
		MDTable mdTab = TableCache.getInstance().get(table);
		if (mdTab != null) {
			return mdTab;
		}
		try {
			mdTab = TableCache.getInstance().get(conn, table);
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR,
				"Error(MYE-CACHE): Could not load structure for table " + table + " - " + ex);
			return null;
		}
		if (mdTab == null) {
			Central.log(LogMessage.LOG_TYPE.WARNING,
				"Warning(MYE-CACHE): Skipping CDC change for table " + table + " - no cached structure available");
		}
		return mdTab;
	}

	/**
	 * Use cache to pull in table meta information to parse cmds such as INSERT, UPDATE and DELETE
	 * and write the resulting rows.
	 *
	 * @param ct
	 *          List of tables to pick up (cf: Config Tab List)
	 * @param cmd
	 *          is the full command of one binlog row event
	 * @param lineNo
	 *          current processed line number
	 * @param validTables
	 *          set of fully-qualified, encoded table names with a primary key.
	 *          INSERT/UPDATE/DELETE events for any table NOT in this set are
	 *          skipped entirely
	 * @throws Exception
	 *           on failures reading the table structure or writing the rows
	 */
	public void processCmd(Connection conn, ConfigTabList ct, String cmd, int lineNo,
			Set<String> validTables) throws Exception {
		String buf = null;
		String fld[] = cmd.split("\\n");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int fldInx = 0; fldInx < fld.length;) {
			if (fld[fldInx].startsWith("INSERT INTO")) {
				String[] token = fld[fldInx].split("`");
				String sch = token[1];
				String tab2 = token[3];
				if (!ct.isChecked("default", sch, tab2)) {
					exclTabs.add(sch + "." + tab2);
					return;
				}
				if (shouldDeferXlDelta(ct, sch, tab2)) {
					return;
				}
				String table = TabUtils.joinEncodedTable("default", sch, tab2);
				// tables without a primary key are skipped entirely
				if (validTables != null && !validTables.contains(table)) {
					Central.log(LogMessage.LOG_TYPE.INFO,
						"INFO [MYE862]: Skipping CDC change for table [" + table
						+ "] - no primary key defined. CDC requires a primary key to identify rows.");
					exclTabs.add(table);
					return;
				}
				MDTable mdTab = resolveCachedTable(conn, table);
				if (mdTab == null) {
					exclTabs.add(table);
					return;
				}
				inclTabs.put(table, Monitor.TabStatus.TAB_STAT_EXTRACTED);
				buf = table + "|I|"; 
				fldInx++;
				fldInx++;
				int colInx = 0;
				while (fldInx < fld.length) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1)
						break;
					buf = buf + clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|";
					fldInx++;
					colInx++;
				}
			} else if (fld[fldInx].startsWith("UPDATE ")) {
				String[] token = fld[fldInx].split("`");
				String sch = token[1];
				String tab2 = token[3];
				if (!ct.isChecked("default", sch, tab2)) {
					exclTabs.add(sch + "." + tab2);
					return;
				}
				if (shouldDeferXlDelta(ct, sch, tab2)) {
					return;
				}
				String table = TabUtils.joinEncodedTable("default", sch, tab2);
				// tables without a primary key are skipped entirely
				if (validTables != null && !validTables.contains(table)) {
					Central.log(LogMessage.LOG_TYPE.INFO,
						"INFO [MYE888]: Skipping CDC change for table [" + table
						+ "] - no primary key defined. CDC requires a primary key to identify rows.");
					exclTabs.add(table);
					return;
				}
				MDTable mdTab = resolveCachedTable(conn, table);
				if (mdTab == null) {
					exclTabs.add(table);
					return;
				}
				inclTabs.put(table, Monitor.TabStatus.TAB_STAT_EXTRACTED);
				// an update is written as a delete of the old row and an insert of the new one
				buf = mdTab.getFullTable() + "|d|";
				String buf2 = mdTab.getFullTable() + "|i|";
				fldInx++;
				fldInx++;
				int colInx = 0;
				while (fldInx < fld.length) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1) {
						fldInx++;
						break;
					}
					buf = buf + clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|";
					fldInx++;
					colInx++;
				}
				colInx = 0;
				while (fldInx < fld.length) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1)
						break;
					buf2 = buf2 + clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|";
					fldInx++;
					colInx++;
				}
				writer.write(buf + sdf2.format(srcDate) + "|");
				writer.write(buf2 + sdf2.format(srcDate) + "|");
				buf = null;
			} else if (fld[fldInx].startsWith("DELETE FROM")) {
				String[] token = fld[fldInx].split("`");
				String sch = token[1];
				String tab2 = token[3];
				if (!ct.isChecked("default", sch, tab2)) {
					exclTabs.add(sch + "." + tab2);
					return;
				}
				if (shouldDeferXlDelta(ct, sch, tab2)) {
					return;
				}
				String table = TabUtils.joinEncodedTable("default", sch, tab2);
				// tables without a primary key are skipped entirely
				if (validTables != null && !validTables.contains(table)) {
					Central.log(LogMessage.LOG_TYPE.INFO,
						"INFO [MYE927]: Skipping CDC change for table [" + table
						+ "] - no primary key defined. CDC requires a primary key to identify rows.");
					exclTabs.add(table);
					return;
				}
				MDTable mdTab = resolveCachedTable(conn, table);
				if (mdTab == null) {
					exclTabs.add(table);
					return;
				}
				inclTabs.put(table, Monitor.TabStatus.TAB_STAT_EXTRACTED);
				buf = mdTab.getFullTable() + "|D|";
				fldInx++;
				fldInx++;
				int colInx = 0;
				while (fldInx < fld.length) {
					int inx = fld[fldInx].indexOf("=");
					if (inx == -1)
						break;
					buf = buf + clean(fld[fldInx].substring(inx + 1), mdTab.colList.get(colInx), false) + "|";
					fldInx++;
					colInx++;
				}
			} else {
				fldInx++;
			}
			if (buf != null) {
				writer.write(buf + sdf2.format(srcDate) + "|");
				buf = null;
			}
		}
	}

	/**
	 * Gets table meta information from MySQL.
	 *
	 * @param conn1
	 *          the conn
	 * @param tab
	 *          encoded table name
	 * @return value for MDTable
	 * @throws Exception
	 *           the exception
	 */
	@Override
	public MDTable getMDTable(Object conn1, String tab) throws Exception {
		Connection conn = (Connection) conn1;
		MDTable mt = new MDTable();
		DatabaseMetaData dmd = conn.getMetaData();
		String[] fld = TabUtils.splitEncodedTable(tab);
		mt.db = fld[0];
		if (mt.db != null && (mt.db.equals("default") || mt.db.length() == 0))
			mt.db = null;
		if (fld[1] != null && fld[1].length() == 0)
			fld[1] = null;
		mt.schema = fld[1];
		mt.table = fld[2];
		boolean foldsNames = serverFoldsNames(conn);
		ResultSet rs = dmd.getColumns(fld[1], null, fld[2], null);
		while (rs.next()) {
			// the table name is a LIKE pattern, so drop rows of other tables it matched
			if (!acceptsMetadataTable(fld[2], rs.getString("TABLE_NAME"), foldsNames))
				continue;
			readMDColumn(rs, mt);
		}
		rs.close();
		// fill in the full ENUM definitions from INFORMATION_SCHEMA
		resolveEnumColTypes(conn, fld[1], fld[2], mt);
		if (mt.colList.size() == 0)
			throw new IngestException("No columns found for table " + tab);
		attachSourceAttributes(conn, fld[1], fld[2], mt);
		return mt;
	}

	/**
	 * True when a {@code DatabaseMetaData.getColumns} row should be kept for the requested table.
	 * When the requested name contains the LIKE wildcards {@code _} or {@code %}, only rows whose
	 * table name equals the requested one (ignoring case if the server folds names) are kept.
	 */
	static boolean acceptsMetadataTable(String requested, String returned, boolean foldsNames) {
		if (requested == null || (requested.indexOf('_') < 0 && requested.indexOf('%') < 0)) {
			return true;
		}
		if (returned == null)
			return false;
		return foldsNames ? requested.equalsIgnoreCase(returned) : requested.equals(returned);
	}
	
	/**
	 * Replace the column types of any enum columns in table with the full ENUM definition
	 * read from INFORMATION_SCHEMA.COLUMNS.
	 * 
	 * @param conn the connection
	 * @param schema the schema the table is in
	 * @param table the table name (but with no schema or database information present)
	 * @param mt the table to fix
	 * @throws SQLException 
	 */
	void resolveEnumColTypes(Connection conn, String schema, String table, MDTable mt) throws SQLException {
		boolean hasEnum = false;
		for (MDColumn c: mt.colList) {
			if (isEnumTypeName(c.colType)) {
				hasEnum = true;
				break;
			}
		}
		if (!hasEnum)
			return;
		
		if (schema == null || schema.length() == 0)
			schema = conn.getCatalog();
		
		Map<String, String> enumTypes = new HashMap<String, String>();
		
		final String query = "SELECT COLUMN_NAME, COLUMN_TYPE"
				+ " FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = ?"
				+ " AND TABLE_NAME = ?"
				+ " AND DATA_TYPE = 'enum'";
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setString(1, schema);
			stmt.setString(2, table);
			try (ResultSet enumRs = stmt.executeQuery()) {
				while (enumRs.next()) {
					enumTypes.put(enumRs.getString("COLUMN_NAME"), enumRs.getString("COLUMN_TYPE"));
				}
			}
		}
		// MySQL identifiers are case-insensitive; match columns ignoring case.
		applyEnumColTypes(mt, enumTypes);
	}

	/**
	 * Copy the full ENUM definition into every enum column, matching columns to
	 * {@code columnType} entries by case-insensitive name. An enum column without a definition
	 * whose reported type is not a complete ENUM definition is logged as a warning.
	 */
	static void applyEnumColTypes(MDTable mt, Map<String, String> columnType) {
		Map<String, String> enumTypes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		enumTypes.putAll(columnType);
		for (MDColumn c: mt.colList) {
			if (!isEnumTypeName(c.colType)) continue;
			String reported = enumTypes.get(c.colName);
			if (reported != null && isEnumTypeName(reported)) {
				c.colType = reported;
			} else if (!isCompleteEnumType(c.colType)) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYE1085,
						"No ENUM definition found for "+mt.getFullTable()+"."+c.colName+"; "
								+ "JDBC reported <"+c.colType+">. CREATE of this table will fail at "
								+ "the destination unless it already exists; check that the extract user "
								+ "can read this column in INFORMATION_SCHEMA.COLUMNS");
			}
		}
	}
	
	/** True if {@code colType} is an ENUM type name */
	static boolean isEnumTypeName(String colType) {
		return ColumnDefinitionUtil.isEnumType(colType);
	}

	/** True if {@code colType} looks like a complete ENUM definition rather than the bare type name */
	static boolean isCompleteEnumType(String colType) {
		return ColumnDefinitionUtil.isCompleteEnumType(colType);
	}
	
	/**
	 * Gets table meta information.
	 *
	 * @param tab
	 *          the tab encoded name
	 * @return the col meta params
	 */
	@Override
	public String[] getColMetaParams(String tab) {
		String[] fld = TabUtils.splitEncodedTable(tab);
		String[] params = new String[3];
		params[0] = fld[1]; // schema
		params[1] = null;
		params[2] = fld[2];
		return params;
	}

	/**
	 * Gets list of primary columns names.
	 *
	 * @param c
	 *          the conn
	 * @param db
	 *          the db
	 * @param sch
	 *          the sch
	 * @param tab
	 *          the tab
	 * @return the pkey for table
	 * @throws SQLException
	 *           the SQL exception
	 */
	@Override
	public List<String> getPkeyForTable(Object c, String db, String sch, String tab) throws SQLException {
		Connection conn = (Connection) c;
		sch = ConfigTabList.decode(sch);
		tab = ConfigTabList.decode(tab);
		DatabaseMetaData dbmd = conn.getMetaData();
		ResultSet rs = dbmd.getPrimaryKeys(sch, null, tab);
		List<String> cols = readPkeyColumns(rs);
		rs.close();
		return cols;
	}

	@Override
	protected boolean canReadSchemaColumns() {
		return true;
	}

	// Reads one column from a DatabaseMetaData.getColumns row.
	@Override
	protected void readMDColumn(ResultSet rs, MDTable mt) throws SQLException {
		MDColumn mc = new MDColumn();
		mc.colName = rs.getString("COLUMN_NAME");
		mc.colType = rs.getString("TYPE_NAME");
		mc.colSize = rs.getInt("COLUMN_SIZE");
		mc.colScale = rs.getInt("DECIMAL_DIGITS");
		mc.sqlColType = rs.getInt("DATA_TYPE");
		mt.colList.add(mc);
	}

	// Fill the enum definition for every enum column of all the tables just built, using one
	// INFORMATION_SCHEMA query for the schema instead of one per table. Tables with no enum
	// column cost no round trip.
	@Override
	protected void postProcessMDTables(Connection conn, String catalog, String schema,
			Collection<MDTable> tables) throws java.sql.SQLException {
		List<MDTable> withEnum = new ArrayList<MDTable>();
		for (MDTable mt : tables) {
			for (MDColumn mc : mt.colList) {
				if (isEnumTypeName(mc.colType)) {
					withEnum.add(mt);
					break;
				}
			}
		}
		if (withEnum.isEmpty()) return;
		// the MySQL database is passed as the catalog, or as the schema
		String sch = (catalog != null && catalog.length() > 0) ? catalog : schema;
		if (sch == null || sch.length() == 0) sch = conn.getCatalog();
		Map<String, Map<String, String>> enumByTab = new HashMap<String, Map<String, String>>();
		String query = "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE"
			+ " FROM INFORMATION_SCHEMA.COLUMNS"
			+ " WHERE TABLE_SCHEMA = ?"
			+ " AND DATA_TYPE = 'enum'";
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setString(1, sch);
			try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				enumByTab
					.computeIfAbsent(rs.getString("TABLE_NAME"), k -> new HashMap<String, String>())
					.put(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_TYPE"));
			}
			}
		}
		// An empty map still goes through applyEnumColTypes so unresolved enum columns are reported.
		for (MDTable mt : withEnum) {
			Map<String, String> candidates = enumByTab.get(mt.table);
			applyEnumColTypes(mt, candidates != null ? candidates : Collections.<String, String>emptyMap());
		}
	}

	/**
	 * Primary key columns for many tables with one catalog statement per chunk instead of one
	 * {@link DatabaseMetaData#getPrimaryKeys} round trip per table. Uses
	 * INFORMATION_SCHEMA.KEY_COLUMN_USAGE on MySQL 8+ and INFORMATION_SCHEMA.STATISTICS
	 * otherwise. Tables with no primary key simply have no map entry.
	 */
	@Override
	public Map<String, List<String>> getPkeysFast(Object conn, List<String> tabs) throws java.sql.SQLException {
		if (tabs == null || tabs.isEmpty()) return new LinkedHashMap<String, List<String>>();
		// on case-sensitive servers names are additionally compared as binary
		final boolean foldsNames = serverFoldsNames((Connection) conn);
		if (serverHasDataDictionary((Connection) conn)) {
			return fetchPkeysChunked(conn, tabs, (c, chunk) -> {
				String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME"
						+ " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
						+ " WHERE CONSTRAINT_NAME = 'PRIMARY'"
						+ " AND (TABLE_SCHEMA, TABLE_NAME) IN (" + pkeyTupleList(chunk.size()) + ") "
						+ (foldsNames ? "" :
								"AND (CAST(TABLE_SCHEMA AS BINARY), CAST(TABLE_NAME AS BINARY)) IN ("
								+ pkeyTupleList(chunk.size()) + ") ")
						+ "ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";
				PreparedStatement ps = c.prepareStatement(sql);
				int at = bindPkeyTuples(ps, chunk, 1);
				if (!foldsNames)
					bindPkeyTuples(ps, chunk, at);
				return ps;
			});
		}
		return fetchPkeysChunked(conn, tabs,
			(c, chunk) -> prepareScopedUnion(c, chunk, "ORDER BY 1, 2, 4",
				new ScopedUnionBranch() {
					@Override
					public String sql(MDTable scope, int n) {
						return "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, SEQ_IN_INDEX"
							+ " FROM INFORMATION_SCHEMA.STATISTICS"
							+ " WHERE INDEX_NAME = 'PRIMARY'"
							+ " AND TABLE_SCHEMA = ?"
							+ " AND TABLE_NAME IN (" + pkeyNameList(n) + ")"
							+ (foldsNames ? "" : " AND CAST(TABLE_SCHEMA AS BINARY) = ?"
								+ " AND CAST(TABLE_NAME AS BINARY) IN ("
								+ pkeyNameList(n) + ")");
					}
					@Override
					public int bind(PreparedStatement ps, int from,
							List<MDTable> group) throws SQLException {
						int at = from;
						ps.setString(at++, group.get(0).schema);
						at = bindPkeyNames(ps, group, at);
						if (!foldsNames) {
							ps.setString(at++, group.get(0).schema);
							at = bindPkeyNames(ps, group, at);
						}
						return at;
					}
				}));
	}

	/**
	 * Loads the offset in seconds between the server's local time and UTC.
	 */
	protected void loadDateOffsetx(Connection conn) {
		try {
			sql = "SELECT TIMESTAMPDIFF(SECOND, NOW(), UTC_TIMESTAMP)";
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				rs.next();
				timeOffset = rs.getLong(1);
			}
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MYE139, "Can't get date - " + ex);
		}
	}

	/** True if the value ends in a single quote preceded by an odd number of backslashes. */
	private static boolean trailingSingleQuoteIsEscaped(String val) {
		if (val != null && !val.isEmpty() && val.charAt(val.length() - 1) == '\'') {
			int backslashes = 0;
			for (int i = val.length() - 2; i >= 0 && val.charAt(i) == '\\'; i--) {
				backslashes++;
			}
			return (backslashes & 1) == 1;
		}
		return false;
	}

	/**
	 * Cleans a value; bulk values ({@code init}) use the generic cleaning, binlog values
	 * are converted by {@link #cleanDelta}.
	 */
	protected String clean(String val, MDColumn ec, boolean init) {
		if (init) {
			return clean(val, ec);
		}
		return cleanDelta(val, ec, false);
	}

	/**
	 * Converts a value printed by mysqlbinlog into the output format of its column type.
	 */
	protected String cleanDelta(String val, MDColumn ec, boolean init) {
		if (ec.procType == 1) {
			return " ";
		}
		String colType = ec.colType;
		if (colType.equals("BINARY") || colType.equals("VARBINARY") || colType.equals("BLOB")
				|| colType.equals("TINYBLOB") || colType.equals("LONGBLOB") || colType.equals("MEDIUMBLOB")) {
			// binary values are replaced with an empty string
			val = "";
		} else if ((colType.equals("JSON") || colType.equals("JSONB")) && !init) {
			if (val.trim().equals("NULL")) {
				return "*NULL*";
			}
			if (val.startsWith("'") && val.endsWith("'") && val.length() > 1) {
				// strip the quotes, unescape quotes and keep \n, \r, \t as escapes
				val = val.substring(1, val.length() - 1);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < val.length(); i++) {
					char c = val.charAt(i);
					if (c == '\\' && i + 1 < val.length()) {
						char next = val.charAt(i + 1);
						if (next == '"') {
							sb.append('"');
							i++;
						} else if (next == '\'') {
							sb.append('\'');
							i++;
						} else if (next == 'n') {
							sb.append("\\n");
							i++;
						} else if (next == 'r') {
							sb.append("\\r");
							i++;
						} else if (next == 't') {
							sb.append("\\t");
							i++;
						} else {
							sb.append(c);
						}
					} else {
						sb.append(c);
					}
				}
				String unescaped = sb.toString();
				// escape the field separator
				sb = new StringBuilder();
				for (int i = 0; i < unescaped.length(); i++) {
					char c = unescaped.charAt(i);
					if (c == '|') {
						sb.append('\\');
					}
					sb.append(c);
				}
				return sb.toString();
			}
			StringBuilder sb = new StringBuilder(val.length() + 16);
			for (int i = 0; i < val.length(); i++) {
				char c = val.charAt(i);
				if (c == '|' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
			return sb.toString();
		} else if (!init && val.startsWith("'")) {
			String inner;
			if (val.length() > 1 && val.endsWith("'") && !trailingSingleQuoteIsEscaped(val)) {
				inner = val.substring(1, val.length() - 1);
			} else if (val.length() > 1) {
				inner = val.substring(1);
			} else {
				inner = "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < inner.length(); i++) {
				if (i + 1 < inner.length() && inner.charAt(i) == '\\') {
					char next = inner.charAt(i + 1);
					if (next == 'x' && i + 3 < inner.length()) {
						// hex escapes are replaced with a blank
						sb.append(' ');
						i += 3;
					} else if (next == 'n') {
						sb.append("\\n");
						i++;
					} else if (next == 'r') {
						sb.append("\\r");
						i++;
					} else if (next == 't') {
						sb.append("\\t");
						i++;
					} else if (next == '\'') {
						sb.append('\'');
						i++;
					} else {
						sb.append(inner.charAt(i));
					}
				} else {
					sb.append(inner.charAt(i));
				}
			}
			val = sb.toString();
		} else if (val.trim().equals("NULL")) {
			val = nullValue;
		} else if (!val.trim().equals(nullValue)) {
			if (val.startsWith("-")) {
				// negative numbers may be followed by the unsigned value
				int inx = val.indexOf(" ");
				if (inx != -1) {
					val = val.substring(0, inx);
				}
			} else if (val.startsWith("b'")) {
				val = "" + val.charAt(2);
			}
		}
		if (!val.equals(nullValue)) {
			if (colType.equals("DATE")) {
				if (val.equals("0000:00:00")) {
					val = "1000-01-01";
				} else if (val.length() >= 4 && val.charAt(0) == '0') {
					val = "1" + val.substring(1);
				}
				val = val.replaceAll(":", "-").replace("-00", "-01");
			} else if (colType.equals("TIMESTAMP") || colType.equals("DATETIME")) {
				if (!val.contains(":")) {
					// value given as seconds since the epoch
					try {
						long time = 0L;
						try {
							long lVal = Long.parseLong(val);
							if (lVal == 0L) {
								val = "1000-01-01 00:00:00";
								return clean(val);
							}
							time = (lVal - timeOffset) * 1000L;
						} catch (NumberFormatException ex) {
							double dVal = Double.parseDouble(val);
							if (dVal == 0.0) {
								val = "1000-01-01 00:00:00";
								return clean(val);
							}
							time = (long) ((dVal - timeOffset) * 1000.0);
						}
						Date dt = new Date(time);
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
						val = sdf2.format(dt);
					} catch (Exception ex) {
						Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MYE871, "val=<" + val + ">");
					}
				} else {
					if (val.startsWith("0000-00-00 00:00:00")) {
						val = "1000-01-01 00:00:00";
					} else if (val.length() >= 4 && val.charAt(0) == '0') {
						val = "1" + val.substring(1);
					} else if (val.length() >= 4) {
						try {
							int year = Integer.parseInt(val.substring(0, val.indexOf("-")));
							if (year > 9999) {
								val = "9999" + val.substring(5);
							}
						} catch (NumberFormatException e) {
							Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.JDE229,
								"Unable to parse year from timestamp: " + val);
						}
					}
					int inx = val.indexOf(" ");
					val = val.substring(0, inx).replaceAll(":", "-").replaceAll("-00", "-01") + val.substring(inx);
				}
			} else if (colType.equals("BOOL") || colType.equals("BOOLEAN")) {
				if (val != null && !val.equals(nullValue)) {
					if (val.equalsIgnoreCase("t") || val.equalsIgnoreCase("true")) {
						val = "1";
					} else if (val.equalsIgnoreCase("f") || val.equalsIgnoreCase("false")) {
						val = "0";
					}
				}
			} else if (!colType.equals("TIME") && isUnsignedColType(colType)) {
				val = toUnsignedIntegerText(val, colType);
			}
		}
		return clean(val);
	}

	/**
	 * Converts a signed integer value of an unsigned integer column into its unsigned value.
	 */
	protected static String toUnsignedIntegerText(String val, String colType) {
		if (val == null || colType == null) {
			return val;
		}
		String t = val.trim();
		if (t.isEmpty()) {
			return val;
		}
		String base = colType.toUpperCase();
		try {
			if (base.contains("BIGINT")) {
				return Long.toUnsignedString(Long.parseLong(t));
			}
			long width;
			if (base.contains("TINYINT")) {
				width = 256L;
			} else if (base.contains("SMALLINT")) {
				width = 65536L;
			} else if (base.contains("MEDIUMINT")) {
				width = 16777216L;
			} else if (base.contains("INT")) {
				width = 4294967296L;
			} else {
				return val;
			}
			long v = Long.parseLong(t);
			if (v < 0L) {
				v += width;
			}
			return Long.toString(v);
		} catch (NumberFormatException ex) {
			return val;
		}
	}

	/**
	 * Maps a MySQL column type to the destination column type.
	 */
	@Override
	protected String getColType(MDColumn mc) {
		if (isEnumTypeName(mc.colType)) {
			return mc.colType;
		}
		MDColumn filteredColumn = dropOptions(mc);
		if (filteredColumn != mc) {
			return getColType(filteredColumn);
		}
		String colType = mc.colType.toUpperCase();
		if (isUnsignedColType(colType)) {
			String unsigned = mapUnsignedColType(mc);
			if (unsigned != null) {
				return unsigned;
			}
		}
		if (colType.startsWith("MEDIUMINT")) {
			return "INT";
		}
		if (colType.equals("FLOAT")) {
			return mc.colScale <= 24 ? "FLOAT" : "DOUBLE";
		}
		if (colType.equals("DATETIME")) {
			return mc.colSize == 19 ? "DATETIME" : "DATETIME(6)";
		}
		if (colType.equals("DOUBLE PRECISION")) {
			return "DOUBLE";
		}
		if (colType.equals("JSONB")) {
			return "JSON";
		}
		if (colType.startsWith("BIT")) {
			return mc.colType + "(" + mc.colSize + ")";
		}
		if (colType.equals("BOOL") || colType.equals("BOOLEAN")) {
			return "TINYINT(1)";
		}
		return super.getColType(mc);
	}

	/**
	 * Counts the rows of a table, up to {@code limit} if present.
	 */
	public long getTableRowsCount(MDTable table, OptionalLong limit) throws Exception {
		try (Connection conn = createConn()) {
			return getTableCount(conn, table, limit);
		}
	}

	protected long getTableCount(Connection conn, MDTable mt, OptionalLong limit) throws Exception {
		long count = 0L;
		String fromDb;
		if (mt.db == null) {
			fromDb = SqlIdentifiers.qualifiedAllowingSpecial(mt.schema, mt.table, SqlIdentifiers.Dialect.BACKTICK);
		} else {
			fromDb = SqlIdentifiers.quoteAllowingSpecial(mt.db, SqlIdentifiers.Dialect.BACKTICK) + "."
				+ SqlIdentifiers.qualifiedAllowingSpecial(mt.schema, mt.table, SqlIdentifiers.Dialect.BACKTICK);
		}
		String query;
		if (limit.isPresent()) {
			query = "SELECT COUNT(*) FROM (SELECT * FROM " + fromDb + " LIMIT ?) as limit_value";
		} else {
			query = "SELECT COUNT(*) FROM " + fromDb;
		}
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			if (limit.isPresent()) {
				stmt.setLong(1, limit.getAsLong());
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					count = rs.getLong(1);
				}
			}
		}
		return count;
	}

	/**
	 * Estimated row counts and sizes for many tables with one information_schema.TABLES query
	 * per chunk of up to 900 tables ({@code TABLE_ROWS} and {@code DATA_LENGTH + INDEX_LENGTH}),
	 * followed by on-disk tablespace sizes where the server provides them. A table without a
	 * dictionary row keeps -1 for both values and gets an error text.
	 */
	@Override
	public Map<String, TabStats> getTabStatsFast(Object conn, List<String> tabs) throws Exception {
		Map<String, TabStats> out = new LinkedHashMap<String, TabStats>();
		if (tabs == null || tabs.isEmpty())
			return out;
		Map<String, TabStats> bySchemaTable = new HashMap<String, TabStats>();
		Map<String, TabStats> byFoldedTable = new HashMap<String, TabStats>();
		Map<String, String> foldedOwner = new HashMap<String, String>();
		Set<String> foldedBoth = new HashSet<String>();
		for (String tab : tabs) {
			TabStats ts = new TabStats();
			ts.rowCountIsEstimate = true;
			ts.sizeIsEstimate = true;
			out.put(tab, ts);
			String key = catalogKey(tab);
			bySchemaTable.put(key, ts);
			// a folded name owned by two configured tables is not matched by folded name
			String folded = key.toLowerCase(Locale.ROOT);
			String owner = foldedOwner.put(folded, key);
			if (owner != null && !owner.equals(key)) {
				foldedBoth.add(folded);
			}
			byFoldedTable.put(folded, ts);
		}
		byFoldedTable.keySet().removeAll(foldedBoth);
		Connection conn1 = (Connection) conn;
		boolean folds = serverFoldsNames(conn1);
		if (!folds) {
			// case-sensitive servers: only exact names match
			byFoldedTable.clear();
		}
		for (int i = 0; i < tabs.size(); i += 900) {
			runMysqlStatsChunk(conn1, tabs.subList(i, Math.min(i + 900, tabs.size())),
				bySchemaTable, byFoldedTable, out);
		}
		// on-disk file sizes where available
		applyMysqlDiskSizes(conn1, tabs, bySchemaTable, folds);
		for (TabStats ts : out.values()) {
			if (ts.rowCount < 0 && ts.sizeBytes < 0 && ts.error == null) {
				// no query failed and no row arrived for this table
				ts.error = "Table not found in information_schema.TABLES";
			}
		}
		return out;
	}

	/**
	 * Views probed, in order, for per-tablespace file sizes.
	 */
	static final String[] TABLESPACE_VIEWS = {
		"information_schema.INNODB_TABLESPACES",
		"information_schema.INNODB_SYS_TABLESPACES",
	};

	/**
	 * Replace {@link TabStats#sizeBytes} with the on-disk file size of the table's tablespaces,
	 * using the first of {@link #TABLESPACE_VIEWS} that answers. If no view answers the
	 * information_schema.TABLES sizes stand; if the chosen view fails on a later chunk the
	 * remaining chunks keep their estimates.
	 */
	private void applyMysqlDiskSizes(Connection conn, List<String> tabs,
			Map<String, TabStats> bySchemaTable, boolean folds) {
		// tablespace names shared by several configured tables are not sized from disk
		Set<String> ambiguous = foldedCollisions(tabs, bySchemaTable);
		String view = null;
		for (int i = 0; i < tabs.size(); i += 900) {
			List<String> chunk = tabs.subList(i, Math.min(i + 900, tabs.size()));
			if (view == null) {
				boolean probed = false;
				for (String candidate : TABLESPACE_VIEWS) {
					DiskProbe z = runMysqlDiskSizeChunk(conn, candidate, chunk, bySchemaTable, ambiguous, folds);
					if (z == DiskProbe.SKIPPED) { // nothing to size in this chunk; probe again on the next
						probed = true;
						break;
					}
					if (z == DiskProbe.OK) {
						view = candidate;
						probed = true;
						break;
					}
				}
				// every candidate rejected: the table-level sizes stand
				if (!probed) {
					Central.log(LogMessage.LOG_TYPE.INFO,
						"Info(MYE_DISK): per-table file sizes are not available on this server; using information_schema.TABLES sizes");
					return;
				}
			} else {
				if (runMysqlDiskSizeChunk(conn, view, chunk, bySchemaTable, ambiguous, folds) == DiskProbe.FAILED) {
					break;
				}
			}
		}
	}

	private static String diskKey(String tab) {
		String name = tablespaceName(tab);
		return name == null ? null : name.toLowerCase(java.util.Locale.ROOT);
	}

	/** The tablespace name {@code schema/table} of the encoded table, or null if it cannot be matched. */
	private static String tablespaceName(String tab) {
		String[] fn = TabUtils.splitEncodedTable(tab);
		String s = fn[1] == null ? "" : fn[1];
		String t = fn[2] == null ? "" : fn[2];
		// names containing '#' are not matched against tablespace names
		if (s.isEmpty() || t.isEmpty() || s.indexOf('#') >= 0 || t.indexOf('#') >= 0)
			return null;
		return s + "/" + t;
	}

	/**
	 * Does a listed tablespace name belong to the configured table? Folding servers compare
	 * ignoring case, others require an exact match.
	 */
	private static boolean isOwnTablespace(String listed, String configured, boolean folds) {
		return folds ? listed.equalsIgnoreCase(configured) : listed.equals(configured);
	}

	private static boolean serverFoldsNames(Connection conn) {
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery("SELECT @@lower_case_table_names");
			if (!rs.next())
				return true;
			return rs.getInt(1) != 0;
		} catch (Exception ex) { // assume folding when the setting cannot be read
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception ignore) {}
			try { if (st != null) st.close(); } catch (Exception ignore) {}
		}
		return true;
	}

	private static boolean serverHasDataDictionary(Connection conn) {
		try {
			java.sql.DatabaseMetaData dmd = conn.getMetaData();
			String product = dmd.getDatabaseProductVersion();
			if (product != null && product.toLowerCase().contains("mariadb")) {
				return false;
			}
			return dmd.getDatabaseMajorVersion() >= 8;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.DEBUG,
				"Debug(MYE-DD): could not establish server version, using the narrowed primary key query - " + ex);
			return false;
		}
	}

	private static boolean sizableFromDisk(TabStats ts) {
		return ts.sizeBytes >= 0 || ts.error != null;
	}

	private static String catalogKey(String tab) {
		String[] fn = TabUtils.splitEncodedTable(tab);
		return (fn[1] == null ? "" : fn[1]) + "\u0000" + (fn[2] == null ? "" : fn[2]);
	}

	/** Folded tablespace names owned by two or more tables that would be sized from disk. */
	private static Set<String> foldedCollisions(List<String> tabs, Map<String, TabStats> bySchemaTable) {
		Map<String, TabStats> owner = new HashMap<String, TabStats>();
		Set<String> ambiguous = new HashSet<>();
		for (String tab : tabs) {
			String name = diskKey(tab);
			if (name == null)
				continue;
			TabStats ts = bySchemaTable.get(catalogKey(tab));
			if (ts == null || !sizableFromDisk(ts))
				continue;
			TabStats prev = owner.put(name, ts);
			if (prev != null && prev != ts)
				ambiguous.add(name);
		}
		return ambiguous;
	}

	/** Outcome of one disk size query: the view answered, failed, or there was nothing to query. */
	enum DiskProbe { OK, FAILED, SKIPPED }

	private DiskProbe runMysqlDiskSizeChunk(Connection conn, String view, List<String> chunk,
			Map<String, TabStats> bySchemaTable, Set<String> ambiguous, boolean folds) {
		// tablespace name without the partition suffix
		final String tabName = "SUBSTRING_INDEX(SUBSTRING_INDEX(NAME, '#P#', 1), '#p#', 1)";
		String tab = "LOWER(" + tabName + ")";
		Map<String, TabStats> byTab = new HashMap<String, TabStats>();
		Map<String, String> configuredByKey = new HashMap<String, String>();
		List<String> keys = new ArrayList<String>();
		for (String tabName2 : chunk) {
			String configured = tablespaceName(tabName2);
			if (configured == null) continue;
			String key = configured.toLowerCase(java.util.Locale.ROOT);
			if (ambiguous.contains(key))
				continue; // shared key, no unambiguous physical name to match
			TabStats ts = bySchemaTable.get(catalogKey(tabName2));
			if (ts == null || !sizableFromDisk(ts))
				continue;
			if (byTab.put(key, ts) == null) {
				configuredByKey.put(key, configured);
				keys.add(key);
			}
		}
		if (keys.isEmpty())
			return DiskProbe.SKIPPED;
		String sql = "SELECT " + tab + " AS tab_key, "
				// number of distinct spellings under one folded key
				+ "COUNT(DISTINCT CAST(" + tabName + " AS BINARY)) AS variants, "
				+ "MIN(" + tabName + ") AS listed_name, "
				// only sum when every file reports a positive size
				+ "CASE WHEN COUNT(*) = COUNT(FILE_SIZE) AND MIN(FILE_SIZE) > 0 THEN SUM(FILE_SIZE) END AS bytes "
				+ "FROM " + view + " "
				+ "WHERE " + tab + " IN (";
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) sql += ",";
			sql += "?";
		}
		sql = sql + ") GROUP BY tab_key";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			int p = 1;
			for (String key : keys)
				stmt.setString(p++, key);
			rs = stmt.executeQuery();
			Map<String, Long> measured = new HashMap<String, Long>();
			while (rs.next()) {
				String key = rs.getString(1);
				if (key == null)
					continue;
				long variants = rs.getLong(2);
				String listed = rs.getString(3);
				long size = rs.getLong(4);
				if (rs.wasNull() || size <= 0)
					continue; // no usable size; keep the estimate
				if (variants > 1)
					continue; // case-distinct spellings folded to one key
				key = key.toLowerCase(java.util.Locale.ROOT);
				if (listed == null) continue;
				String configured = configuredByKey.get(key);
				if (configured == null || !isOwnTablespace(listed, configured, folds))
					continue;
				measured.put(key, size);
			}
			for (Map.Entry<String, Long> e : measured.entrySet()) {
				TabStats ts = byTab.get(e.getKey());
				if (ts != null) {
					ts.sizeBytes = e.getValue();
				}
			}
			return DiskProbe.OK;
		} catch (Exception ex) {
			// missing column, missing view, or no grant
			return DiskProbe.FAILED;
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (stmt != null) stmt.close(); } catch (Exception e) {}
		}
	}

	private void runMysqlStatsChunk(Connection conn, List<String> chunk,
			Map<String, TabStats> bySchemaTable, Map<String, TabStats> byFoldedTable,
			Map<String, TabStats> out) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_ROWS, ");
		sql.append("COALESCE(DATA_LENGTH,0) + COALESCE(INDEX_LENGTH,0) AS bytes ");
		sql.append("FROM information_schema.TABLES ");
		sql.append("WHERE TABLE_TYPE = 'BASE TABLE' AND (TABLE_SCHEMA, TABLE_NAME) IN (");
		for (int i = 0; i < chunk.size(); i++) {
			if (i > 0) sql.append(",");
			sql.append("(?,?)");
		}
		sql.append(")");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int p = 1;
			for (String tab : chunk) {
				String[] fn = TabUtils.splitEncodedTable(tab);
				stmt.setString(p++, fn[1]);
				stmt.setString(p++, fn[2]);
			}
			rs = stmt.executeQuery();
			// Rows are matched by exact schema+table first. Rows without an exact match are
			// matched by folded name afterwards, only when exactly one row has that folded name.
			List<Object[]> deferred = new ArrayList<>();
			Map<String, Integer> foldedSeen = new HashMap<>();
			while (rs.next()) {
				String sch = rs.getString(1);
				String tab = rs.getString(2);
				long rows = rs.getLong(3);
				boolean rowsNull = rs.wasNull();
				long bytes = rs.getLong(4);
				String key = (sch == null ? "" : sch) + "\u0000" + (tab == null ? "" : tab);
				String foldedKey = key.toLowerCase(Locale.ROOT);
				Integer n = foldedSeen.get(foldedKey);
				foldedSeen.put(foldedKey, n == null ? 1 : n + 1);
				TabStats ts = bySchemaTable.get(key);
				if (ts == null) {
					deferred.add(new Object[] { foldedKey, rowsNull ? null : rows, bytes });
					continue;
				}
				ts.rowCount = rowsNull ? -1 : rows; // NULL TABLE_ROWS -> unknown
				ts.sizeBytes = bytes;
			}
			for (Object[] rec : deferred) {
				String foldedKey = (String) rec[0];
				if (foldedSeen.get(foldedKey) != 1)
					continue; // several rows share the folded name
				TabStats ts = byFoldedTable.get(foldedKey);
				if (ts != null) {
					ts.rowCount = rec[1] == null ? -1 : (Long) rec[1];
					ts.sizeBytes = (Long) rec[2];
				}
			}
		} catch (Exception ex) {
			// Record the error on the tables of this chunk that have no values yet.
			String msg = String.valueOf(ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MYE_STATS, "" + msg);
			for (String tab : chunk) {
				TabStats ts = out.get(tab);
				if (ts != null && ts.rowCount < 0 && ts.sizeBytes < 0) {
					ts.error = msg;
				}
			}
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (stmt != null) stmt.close(); } catch (Exception e) {}
		}
	}

	/** ENUM(...) columns are always supported.
	 * @param mdc   a column descriptor with {@link MDColumn#colType} populated
	 * @param supportedTypes the supported types to check against
	 * @return false if column is of an unsupported type, true otherwise
	 */
	@Override
	protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
		if (!FEATURE_FLAG_CHECK_TYPES)
			return true;
		if (mdc.colType.toUpperCase().startsWith("ENUM("))
			return true;
		return super.isSupportedType(mdc, supportedTypes);
	}
	
	/**
	 * Gets the db type.
	 *
	 * @return the db type
	 */
	@Override
	public DbExtractor.DB_TYPE getDbType() {
		return DbExtractor.DB_TYPE.DATABASE_ONLY;
	}

	/**
	 * Gets the param.
	 *
	 * @param p the p
	 *
	 * @return the param
	 */
	public String getParam(String p) {
		return params.get(p);
	}

	/**
	 * Argument for bulk extract query to extract current date&time. This is needed to mark the source time.
	 *
	 * @return the SQL selection DATE command for MySQL
	 */
	@Override
	protected String getUtcDateExpr() {
		return "DATE_FORMAT(UTC_TIMESTAMP, '%Y-%m-%d %T')";
	}

	/**
	 * Gets the utc date sql.
	 *
	 * @return the utc date sql
	 */
	@Override
	protected String getUtcDateSql() {
		return "SELECT " + getUtcDateExpr();
	}

	/**
	 * Wrap values in identifier qualifier for MySQL.
	 * @param s
	 * 			The string to wrap
	 * @return back tick escaped string
	 */
	@Override
	public String wrap(String s) {
		return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s), SqlIdentifiers.Dialect.BACKTICK);
	}
	
	
	/**
	 * Provide MySQL reserved words that conflict with SingleStore reserved words.
	 *
	 * @return The list of reserved words in mysql
	 */
	@Override
	protected String[] getReservedWords() {
		return ReservedWords.mysqlPostgres();
	}

	/** Column types supported for extraction. */
	@Override
	protected String[] getSupportedTypes() {
		String[] types = new String[] { "BIGINT", "BIGINT UNSIGNED", "BIT", "BOOL", "BOOLEAN", "CHAR", "DATE",
			"DATETIME", "DECIMAL", "DOUBLE", "DOUBLE PRECISION", "ENUM", "FLOAT", "INT", "INT UNSIGNED", "INTEGER",
			"JSON", "LONGTEXT", "MEDIUMINT", "MEDIUMINT UNSIGNED", "MEDIUMTEXT", "SMALLINT", "SMALLINT UNSIGNED", "TEXT", "TIME",
			"TIMESTAMP", "TINYINT", "TINYINT UNSIGNED", "TINYTEXT", "VARCHAR", "YEAR", "TINYBLOB", "BLOB", "MEDIUMBLOB"};
		return types;
	}

	/**
	 * Type options dropped when mapping MySQL column types.
	 */
	@Override
	protected String[] getDroppableOptions() {
		return new String[] { "ZEROFILL" };
	}

	private boolean shouldDeferXlDelta(ConfigTabList ct, String sch, String tab) {
		return XlOnboardState.shouldDeferDeltaUntilSyncnew(ct,
				TabUtils.joinEncodedTable("default", sch, tab), Central.getSeqManager());
	}
}
