/*
 * Pulls change data from SAP HANA tables through an audit table that database triggers fill.
 * writeCreateRec creates the change schema, the audit table with text and binary key slots, and
 * insert, delete and update triggers for each source table. When an object cannot be created, its
 * SQL is written to a file under config instead. getExtractSql builds either a full-table select
 * or a join of audit rows to the source table within a timestamp window. setLimits binds that
 * window, and getToKey supplies its upper bound. extract delegates to the parent and then, at most
 * once every 8 hours across all instances, deletes audit rows older than the retention setting.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.RecWriter;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SapHanaChgExtractor extends SapHanaExtractor {

	/**
	 * Number of KEYn VARCHAR(100) slots in the audit table; writeCreateRec throws once a table has
	 * more non-VARBINARY key columns than this.
	 */
	public static final int MAX_PK_COLS = 16;
	/**
	 * Number of KEYBn VARBINARY(100) slots, which are counted separately from the text key slots.
	 */
	public static final int MAX_PK_BCOLS = 2;
	public static final String CONFIG_CHG_SCHEMA = "schema";
	public static final String CONFIG_CHG_RETAIN = "retain";

	/**
	 * Each row holds a parameter key, an input type, a label and a Y/N flag; getDbUrl, extract and
	 * getExtractSql read these keys from params.
	 */
	String fields[][] = { { "host", "text40", "Host name", "N" },
			{ "port", "text5", "Port", "N" },
			{ "uid", "text20", "User Id", "Y" },
			{ "pwd", "pass20", "Password", "Y" },
			{ "pwd2", "pass20", "Confirm Password", "Y" },
			{ "options", "text50", "JDBC Options(optional)", "Y" },
			{ CONFIG_CHG_SCHEMA, "text30", "Change Schema", "N" },
			{ CONFIG_CHG_RETAIN, "int", "Change Retention (days)", "N" }, };

	/**
	 * writeCreateRec spells this same name as a literal, so both places must change together.
	 */
	public static final String tableName = "bf_tab_audit";
	public static final boolean separateTable = false;

	@Override public String[][] getFields() {
		return fields;
	}

	@Override
	public String getDriver() {
		return "com.sap.db.jdbc.Driver";
	}

	@Override
	public String getDbUrl() {

		String port = params.get("port");
		String key = params.get("options");
		String url = "jdbc:sap://" + params.get("host") + (port == null ? "" : ":" + port)
				+ "/" + (key == null || key.length() == 0 ? "" : "?" + key);
		return url;
	}

	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
		// The back window is in minutes and defaults to 0; an unparseable value is logged and
		// treated as 0, which leaves fromKey unchanged.
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_BACK_WINDOW, "0");
		int preTimeMins = 0;
		try {
			preTimeMins = Integer.parseInt(s);
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JDE329,
					"Badly formatted number " + s + " for option " + ConfigManager.CONFIG_SETTINGS_SRC_BACK_WINDOW);
		}
		long preTimeMS = preTimeMins * 60000L;
		if (preTimeMS > 0) {
			// Only runs with a positive window, and then fromKey must have at least 23 characters.
			// The millisecond part is parsed in UTC, moved back, and six zeros are appended. A
			// 5-minute window moves it back 300000 ms and yields a 29-character key.
			s = fromKey.substring(0, 23);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date dt = sdf.parse(s);
			fromKey = sdf.format(new Date(dt.getTime() - preTimeMS)) + "000000";
		}
		// The binding order matches the two placeholders in getExtractSql: op_ts greater than
		// fromKey and at most toKey.
		stmt.setString(1, fromKey);
		stmt.setString(2, toKey);
	}

	/**
	 * Puts the quoted fromKey in place of the first ? and the quoted toKey in place of the next
	 * one, with no back window applied; SQL without placeholders comes back unchanged.
	 */
	protected String appendLimits(String sql, String fromKey, String toKey) throws Exception {
		int inx = sql.indexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + fromKey + "'" + sql.substring(inx + 1);
		}
		inx = sql.indexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + toKey + "'" + sql.substring(inx + 1);
		}
		return sql;
	}

	/*
	 * flush old change records at most once every 8 hours
	 */
	static long now = 0;

	@Override
	public BatchStatistics extract(MDTable table, boolean init, String fromKey, String toKey)
			throws Exception {
		// The parent extraction runs before the schema check and the flush, so a missing schema
		// throws only after the batch has been read.
		BatchStatistics er = super.extract(table, init, fromKey, toKey);
		// the change schema is required
		String schemaName = params.get(SapHanaChgExtractor.CONFIG_CHG_SCHEMA);
		if (schemaName == null || schemaName.length() == 0) {
			throw new IngestException(ErrorCode.SCE122.format());
		}
		// retention in days: 0 disables flushing, empty defaults to 7
		int retain = 0;
		// A retention value that is present but not a number leaves retain at 0, which also turns
		// flushing off.
		String s = params.get(SapHanaChgExtractor.CONFIG_CHG_RETAIN);
		if (s != null && s.length() > 0) {
			try {
				retain = Integer.parseInt(s);
			} catch (Exception ex) {
				// nothing
			}
		} else {
			retain = 7;
		}
		if (retain == 0) {
			return er;
		}
		// now is static and starts at 0, so the first call in the JVM flushes. It is set before
		// the attempt, so a failed delete also waits another 8 hours.
		if (System.currentTimeMillis() - now > 28800000) {	// 8 hours
			now = System.currentTimeMillis();
			Connection conn = null;
			try {
				Central.log(LogMessage.LOG_TYPE.INFO, "Info(SCE092): Flushing records older than " + retain + " days");
				conn = (Connection) createConnRetry();
				// This assigns the inherited sql field, not a local variable.
				sql = "DELETE FROM "
						+ SqlIdentifiers.qualifiedAllowingSpecial(schemaName, tableName,
								SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE)
						+ " WHERE op_ts < ADD_DAYS(CURRENT_DATE, ?)";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					// Passing the negated retention to ADD_DAYS from CURRENT_DATE gives a
					// day-level cutoff: with retain 7, rows stamped before the date seven days
					// back are deleted.
					stmt.setInt(1, -retain);
					stmt.execute();
				}
			} catch (Exception ex) {
				// Flush failures are only logged; the batch statistics are still returned.
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE076, ex);
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE076,
						"Unable to delete records from " + schemaName + "." + tableName);
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ignore) {
				}
			}
		}
		return er;
	}

	@Override
	protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey,
			String sliceCol) {
		StringBuilder tabBuilder = new StringBuilder();
		// A db value of "default" or null gives a two-part schema.table name.
		if (tab.db != null && !tab.db.equals("default")) {
			tabBuilder.append(SqlIdentifiers.quoteAllowingSpecial(tab.db, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE));
			tabBuilder.append('.');
		}
		tabBuilder.append(SqlIdentifiers.quoteAllowingSpecial(tab.schema, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE));
		tabBuilder.append('.');
		tabBuilder.append(SqlIdentifiers.quoteAllowingSpecial(tab.table, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE));
		String tabName = tabBuilder.toString();
		/*
		 * detect the primary key first
		 */
		String pkey = null;
		String where = null;

		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// The xfer value from the per-table details overrides getXferType whenever a details map
		// exists, even if that value is null.
		String extType = ct.getXferType(tab.getFullTable());
		Map<String, String> map = ct.getTabDetails(tab.getFullTable());
		if (map != null) {
			pkey = map.get("pkey");
			extType = map.get("xfer");
			where = map.get("where");
		}
		if (pkey == null || pkey.length() == 0) {
			// Only the pkey, pkey-history and insert load types demand a key here; other types
			// continue with whatever getPkeyFlags returns for a missing key.
			if (ConfigTabList.isLoadTypePkey(extType) || ConfigTabList.isLoadTypePkeyHist(extType)
					|| ConfigTabList.isLoadTypeInsert(extType)) {
				throw new IngestException("No primary key defined for table " + tabName);
			}
		}
		// flags lines up with colList by position and is indexed by i, so i must advance once per
		// column.
		boolean flags[] = tab.getPkeyFlags(pkey);
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT\n");
		// A full load tags every row as op 'A' and stamps it with CURRENT_TIMESTAMP; incremental
		// rows take op_type and op_ts from the audit row.
		if (!init) {
			sb.append("\tchg.op_type");
		} else {
			sb.append("\t'A'");
		}
		String schemaName = params.get(SapHanaChgExtractor.CONFIG_CHG_SCHEMA);
		int i = 0;
		int pkeyInx = 0;
		int bPkeyInx = 0;
		List<String> pkeyList = new ArrayList<String>();
		List<String> chgList = new ArrayList<String>();
		for (Iterator<MDColumn> it = tab.colList.iterator(); it.hasNext();) {
			sb.append(",\n");
			MDColumn ec = it.next();
			String chgKey = null;
			// Key slots are handed out in column order, with separate counters for VARBINARY and
			// other types, exactly as writeCreateRec does. For keys (id INT, code VARBINARY, name
			// NVARCHAR) this gives chg.key1, chg.keyb1 and chg.key2.
			if (flags[i]) {
				pkeyList.add(wrap(ec.colName));
				if (ec.colType.equals("VARBINARY")) {
					chgKey = "chg.keyb" + (bPkeyInx + 1);
					chgList.add(chgKey);
					++bPkeyInx;
				} else {
					chgKey = "chg.key" + (pkeyInx + 1);
					chgList.add(chgKey);
					++pkeyInx;
				}
			}
			String colName = wrap(ec.colName);
			if (!init) {
				// In incremental mode, key values come from the audit row, so a deleted row that
				// no longer matches in the join still reports its key; all other columns come from
				// alias a.
				if (flags[i]) {
					colName = chgKey;
				} else {
					colName = "a." + colName;
				}
			}
			// optional text values for BIT columns, given as "true,false"
			String bitToBool = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
					ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL, "");
			String bools[] = null;
			// The setting is read again for each column and used only if it splits into exactly
			// two parts, the text for 1 first and the text for 0 second.
			if (bitToBool.length() > 0) {
				bools = bitToBool.split(",");
				if (bools.length != 2) {
					bools = null;
				}
			}
			String colType = ec.colType.toUpperCase();
			sb.append('\t');
			// Columns with procType 1 give a single-space literal in place of their value.
			if (ec.procType == 1) {
				sb.append("' '");
			} else if (colType.equals("BIGINT")
					|| colType.equals("DATE")
					|| colType.equals("DECIMAL")
					|| colType.equals("INT")
					|| colType.equals("NUMERIC")
					|| colType.equals("SMALLINT")
					|| colType.equals("TINYINT")) {
				sb.append("CAST(");
				sb.append(colName);
				sb.append(" AS VARCHAR)");
			} else if (colType.equals("BIT")) {
				// either 1, 0 or NULL
				if (bools == null) {
					sb.append("CAST(");
					sb.append(colName);
					sb.append(" AS VARCHAR)");
				} else {
					sb.append("CASE WHEN \"" + ec.colName + "\" = 1 THEN '" + bools[0]
							+ "' WHEN \"" + ec.colName + "\" = 0 THEN '" + bools[1]
							+ "' ELSE NULL END");
				}
			} else if (colType.equals("MONEY")) {
				sb.append("CAST(CAST(");
				sb.append(colName);
				sb.append(" AS DECIMAL(19,4)) AS VARCHAR)");
			} else if (colType.equals("SMALLMONEY")) {
				sb.append("CAST(CAST(");
				sb.append(colName);
				sb.append(" AS DECIMAL(10,4)) AS VARCHAR)");
			} else if (colType.equals("FLOAT") || colType.equals("REAL")) {
				sb.append("CAST(");
				sb.append(colName);
				sb.append(" AS VARCHAR)");
			} else if (colType.equals("DATETIME") || colType.equals("DATETIME2")
					|| colType.equals("SMALLDATETIME")) {
				sb.append("TO_VARCHAR(");
				sb.append(colName);
				sb.append(", 'YYYY-MM-DD HH24:MI:SS.FF3')");
			} else if (colType.equals("TIME")) {
				// A NULL TIME becomes an empty string; any other value gets a fixed date part in
				// front of it to form a date-time string.
				sb.append("CASE WHEN " + colName
						+ " IS NULL THEN '' ELSE CONCAT('1900-01-01 ',TO_VARCHAR(" + colName
						+ ", 'HH24:MI:SS')) END");
			} else if (colType.equals("CLOB") || colType.equals("NCLOB")) {
				// clobs are not extracted
				sb.append("' '");
			} else if (colType.equals("VARBINARY")) {
				sb.append("CAST(" + colName + " AS VARCHAR)");
			} else {
				sb.append(colName);
			}
			++i;
		}
		// The last selected column is always the row's timestamp, after every table column.
		if (init) {
			sb.append(",CURRENT_TIMESTAMP");
		} else {
			sb.append(",chg.op_ts");
		}
		sb.append("\nFROM ");
		// The full-load source uses the raw db and schema names and cleanTable's table name, with
		// the optional configured filter.
		if (init) {
			/*
			 * source table from
			 */
			if (tab.db != null && !tab.db.equals("default")) {
				sb.append(tab.db);
				sb.append(".");
			}
			sb.append(tab.schema + "");
			sb.append(".");
			sb.append(cleanTable(tab.table) + " a");
			if (where != null && where.trim().length() > 0) {
				sb.append("\nWHERE (" + where + ")");
			}
		} else {
			/*
			 * change_table as source, joined with the source table
			 * on the (possibly compound) primary key
			 */
			sb.append(schemaName + "." + tableName + " AS chg\n"
					+ "\tLEFT OUTER JOIN " + tabName + " a\n"
					+ "\t\tON  " + TabUtils.generateDbPhrase(chgList, pkeyList, "%1 = a.%2", "\n\t\tAND ") + "\n");
			// The tab_name filter matches the schema.table literal that the triggers write.
			// Ordering by op_ts returns the changes in the order they were recorded.
			sb.append(
					"WHERE chg.op_ts > ?\nAND   chg.op_ts <= ?" + "\nAND   tab_name = '"
							+ tab.schema + "." + tab.table + "'" + (where == null || where.trim().length() == 0 ? "" : "\nAND (" + where + ")")
							+ "\nORDER BY chg.op_ts");
		}
		return sb.toString();
	}

	@Override
	public void writeCreateRec(MDTable mdt, RecWriter writer, char flag) {

		String schemaName = params.get(SapHanaChgExtractor.CONFIG_CHG_SCHEMA);
		// first write main table creation
		super.writeCreateRec(mdt, writer, flag);
		// Holds the file currently being written, so the error message names it.
		String outputFile = null;
		try {
			String objectName = schemaName;
			String crSchema = "CREATE SCHEMA " + objectName + ";\n\n";
			outputFile = "config/cr_schema.sql";
			PrintWriter pw = new PrintWriter(new FileWriter(outputFile));
			// Each object is first created in the database; its SQL is written to the file only
			// when that creation fails.
			createObjectIfNotExists("SCHEMA", objectName, crSchema, pw);
			pw.close();
			outputFile = "config/cr_table.sql";
			pw = new PrintWriter(new FileWriter(outputFile));
			objectName = schemaName + "." + "bf_tab_audit";
			String crFile = "CREATE ROW TABLE " + objectName + " (\n"
					+ "\tTAB_NAME  VARCHAR(255),\n" + "\tOP_TYPE   VARCHAR(20),\n"
					+ "\tOP_TS     TIMESTAMP";
			// Together with the three fixed columns, this gives 3 + 16 + 2 = 21 columns.
			for (int i = 0; i < MAX_PK_COLS; ++i) {
				crFile += ",\n\tKEY" + (i + 1) + "      VARCHAR(100)";
			}
			for (int i = 0; i < MAX_PK_BCOLS; ++i) {
				crFile += ",\n\tKEYB" + (i + 1) + "      VARBINARY(100)";
			}
			crFile += "\n)";
			createObjectIfNotExists("TABLE", objectName, crFile, pw);
			pw.close();
			String pkey = null;

			ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
			Map<String, String> map = ct.getTabDetails(mdt.getFullTable());
			if (map != null) {
				pkey = map.get("pkey");
			}
			/*
			 * change triggers require a primary key
			 */
			if (pkey == null || pkey.length() == 0) {
				throw new IngestException("No primary key defined for table " + mdt.getFullTable());
			}
			boolean flags[] = mdt.getPkeyFlags(pkey);
			int i = 0;
			List<String> colNames = new ArrayList<String>();
			List<String> auditColNames = new ArrayList<String>();
			List<String> colExpr = new ArrayList<String>();
			auditColNames.add("tab_name");
			auditColNames.add("op_type");
			auditColNames.add("op_ts");
			int colInx = 1;
			int bcolInx = 1;
			for (Iterator<MDColumn> it = mdt.colList.iterator(); it.hasNext();) {
				MDColumn col = it.next();
				if (flags[i]) {
					colNames.add(col.colName);
					// Key columns with an empty type get no audit slot and no trigger value.
					if (!col.colType.equalsIgnoreCase("")) {
						colExpr.add(wrap(col.colName));
						if (col.colType.equals("VARBINARY")) {
							// These RuntimeExceptions are caught by the catch below and reported
							// only as a file write error.
							if (bcolInx > MAX_PK_BCOLS) {
								throw new RuntimeException(
										ErrorCode.SCE547.format("Raw primary key columns exceed limit of "
												+ MAX_PK_BCOLS));
							}
							auditColNames.add("KEYB" + bcolInx);
							++bcolInx;
						} else {
							if (colInx > MAX_PK_COLS) {
								throw new RuntimeException(ErrorCode.SCE546.format(
										"Primary key columns exceed limit of " + MAX_PK_COLS));
							}
							auditColNames.add("KEY" + colInx);
							++colInx;
						}
					}
				}
				++i;
			}
			// All three triggers for a table go into the same file and are named after this object
			// with _INS, _DEL and _UPD.
			objectName = mdt.schema + "." + MDTable.getCleanCol(mdt.table) + "_AUDIT";
			String targetName = mdt.schema + "." + cleanTable(mdt.table);
			String auditTab = schemaName + "." + "bf_tab_audit";
			outputFile = "config/" + objectName + ".sql";
			pw = new PrintWriter(new FileWriter(outputFile));
			String trigName = objectName + "_INS";
			// Each trigger writes schema.table, a one-letter op code, CURRENT_TIMESTAMP, and the
			// key values in the same order as the slot names in auditColNames.
			String trigSql = "CREATE OR REPLACE TRIGGER " + trigName + "\n" + "AFTER INSERT \n"
					+ "ON " + targetName + "\n" + "REFERENCING NEW ROW AS NEWROW\n"
					+ "FOR EACH ROW\n" + "BEGIN\n" + "INSERT INTO " + auditTab + "("
					+ TabUtils.generateDbPhrase(auditColNames, "%", ",") + ")\n" + "VALUES "
					+ "('" + mdt.schema + "." + mdt.table + "'," + "'I',"
					+ "CURRENT_TIMESTAMP,"
					+ TabUtils.generateDbPhrase(colExpr, ":NEWROW.%", ",") + ");\n" + "END";
			createObjectIfNotExists("TRIGGER", objectName, trigSql, pw);
			trigName = objectName + "_DEL";
			trigSql = "CREATE OR REPLACE TRIGGER " + trigName + "\n" + "AFTER DELETE \n"
					+ "ON " + targetName + "\n" + "REFERENCING OLD ROW AS OLDROW\n"
					+ "FOR EACH ROW\n" + "BEGIN\n" + "INSERT INTO " + auditTab + "("
					+ TabUtils.generateDbPhrase(auditColNames, "%", ",") + ")\n" + "VALUES " + "('"
					+ mdt.schema + "." + mdt.table + "'," + "'D',"
					+ "CURRENT_TIMESTAMP,"
					+ TabUtils.generateDbPhrase(colExpr, ":OLDROW.%", ",") + ");\n" + "END";
			createObjectIfNotExists("TRIGGER", objectName, trigSql, pw);
			trigName = objectName + "_UPD";
			// The update trigger records the new row's keys; when a key value changes, it first
			// records a delete under the old key.
			trigSql = "CREATE OR REPLACE TRIGGER " + trigName + "\n" + "AFTER UPDATE \n"
					+ "ON " + targetName + "\n" + "REFERENCING OLD ROW AS OLDROW, NEW ROW AS NEWROW\n"
					+ "FOR EACH ROW\n" + "BEGIN\n"
					+ "IF " + TabUtils.generateDbPhrase(colExpr, colExpr, ":OLDROW.%1 <> :NEWROW.%2", " OR ") + " THEN\n"
					+ "INSERT INTO " + auditTab + "("
					+ TabUtils.generateDbPhrase(auditColNames, "%", ",") + ")\n" + "VALUES "
					+ "('" + mdt.schema + "." + mdt.table + "'," + "'D',"
					+ "CURRENT_TIMESTAMP,"
					+ TabUtils.generateDbPhrase(colExpr, ":OLDROW.%", ",") + ");\n" + "END IF;\n"
					+ "INSERT INTO " + auditTab + "("
					+ TabUtils.generateDbPhrase(auditColNames, "%", ",") + ")\n" + "VALUES "
					+ "('" + mdt.schema + "." + mdt.table + "'," + "'U',"
					+ "CURRENT_TIMESTAMP,"
					+ TabUtils.generateDbPhrase(colExpr, ":NEWROW.%", ",") + ");\n" + "END";
			createObjectIfNotExists("TRIGGER", objectName, trigSql, pw);
			pw.close();
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE219,
					"Unable to write file " + outputFile + " " + ex);
		}
	}

	/**
	 * Try and create database element first, then fall back to writing it to file
	 * 
	 * @param type
	 * @param name
	 * @param createSql
	 * @param pw
	 * 
	 * @return 0 : database element -1 : written to file or error
	 */
	protected int createObjectIfNotExists(String type, String name, String createSql,
			PrintWriter pw) {
		Connection conn = null;
		try {
			conn = createConn();
			ResultSet rs = null;
			boolean exists = false;
			// Existence is checked with the name upper-cased.
			if (type.equals("SCHEMA")) {
				DatabaseMetaData dm = conn.getMetaData();
				rs = dm.getSchemas(null, name.toUpperCase());
				if (rs.next()) {
					exists = true;
				}
				rs.close();
				if (!exists) {
					try (PreparedStatement stmt = conn.prepareStatement(createSql)) {
						stmt.execute();
					}
					exists = true;
				}
			} else if (type.equals("TABLE")) {
				// The name must have the form schema.table. Without a dot, fld[1] throws, and the
				// SQL falls back to the file.
				String fld[] = name.toUpperCase().split("\\.");
				DatabaseMetaData dm = conn.getMetaData();
				rs = dm.getTables(null, fld[0], fld[1], null);
				if (rs.next()) {
					exists = true;
				}
				rs.close();
				if (!exists) {
					try (PreparedStatement stmt = conn.prepareStatement(createSql)) {
						stmt.execute();
					}
					exists = true;
				}
			} else if (type.equals("TRIGGER")) {
				// Triggers are always executed, and CREATE OR REPLACE makes running them again
				// harmless.
				exists = false;
				if (!exists) {
					try (PreparedStatement stmt = conn.prepareStatement(createSql)) {
						stmt.execute();
					}
					exists = true;
				}
			}
			return 0;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE366, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE366, "Unable to create " + type + " " + name);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE375, ex);
				}
			}
		}
		// failed : fall back to file
		try {
			pw.print(createSql);
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SCE367, ex);
			return -1;
		}
		return -1;
	}

	@Override
	public boolean isPerTableToKey() {
		return false;
	}

	@Override
	public String getToKey() throws Exception {
		String toKey = null;
		Connection conn = createConn();
		// Uses the server's clock, the same one the triggers stamp op_ts with, so the window
		// matches the audit timestamps. toKey stays null when no row comes back.
		String sql = "SELECT CURRENT_TIMESTAMP FROM DUMMY";
		try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
			if (rs.next()) {
				toKey = rs.getString(1);
			}
		} finally {
			conn.close();
		}
		return toKey;
	}

	@Override
	public boolean needsPrimaryKey() {
		return true;
	}

	@Override
	protected String[] getTableTypes() {
		// Only base tables are offered, since the triggers are created on tables.
		String types[] = { "TABLE" };
		return types;
	}
}
