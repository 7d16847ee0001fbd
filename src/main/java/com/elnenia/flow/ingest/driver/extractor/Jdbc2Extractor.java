/*
 * Reads whole tables from any JDBC source set up only by a driver class and a URL. getExtractSql
 * builds one SELECT: a literal 'A' first, then the column list from getExtractColList, then the
 * current time as text, from the table named by db, schema and table. The second colon-separated
 * part of the URL picks the identifier quoting in wrapCol, the time function in getUtcDateExpr and
 * the naming depth in getDbType. setLimits binds nothing, so every run reads the full table,
 * narrowed only by a configured where clause.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.main.Central;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class Jdbc2Extractor extends JdbcExtractor {
	public static final String CONFIG_DB_DRIVER = "drv";
	public static final String CONFIG_DB_URL = "url";

	public static final String JDBC_NAME_SNOWFLAKE = "snowflake";
	public static final String JDBC_NAME_SINGLESTORE = "singlestore";
	/**
	 * Each row holds a config key, an input type and size string, a label, and a Y/N flag; only
	 * the credential rows are flagged Y.
	 */
	String[][] fields = {
			{ CONFIG_DB_DRIVER, "text30", "JDBC Driver", "N" },
			{ CONFIG_DB_URL, "text50", "JDBC URL", "N" },
			{ "uid", "text20", "User Id", "Y" },
			{ "pwd", "pass20", "Password", "Y" },
			{ "pwd2", "pass20", "Confirm Password", "Y" } };

	@Override
	public String[][] getFields() {
		return fields;
	}

	@Override
	public String getDbUrl() {
		return params.get(CONFIG_DB_URL);
	}

	@Override
	public String getDriver() {
		return params.get(CONFIG_DB_DRIVER);
	}

	/**
	 * Left empty because getExtractSql emits no parameter markers, so fromKey and toKey never
	 * narrow the extract.
	 */
	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
	}

	@Override
	public boolean isScheduled() {
		return true;
	}

	/**
	 * The init, fromKey, toKey and sliceCol arguments are ignored, and the table's config entry
	 * can add only a where filter.
	 */
	@Override
	protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey, String sliceCol) {
		StringBuffer sb = new StringBuffer();
		String where = null;
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		Map<String, String> map = ct.getTabDetails(tab.getFullTable());
		if (map != null) {
			where = map.get("where");
		}
		sb.append("SELECT\n");
		sb.append("'A'"); // for minus opcode space in the header
		// Each entry in the returned list starts with ",\n", so the first column follows the 'A'
		// literal without an extra comma here.
		sb.append(getExtractColList(tab));
		sb.append(",");
		sb.append(getUtcDateExpr());

		sb.append("\nFROM ");
		// The db part is dropped when it is null, empty, "default" or the text "null", which
		// leaves a two-part schema.table name.
		if (tab.db != null && tab.db.length() > 0 && !tab.db.equals("default") && !tab.db.equals("null")) {
			sb.append(wrapCol(tab.db));
			sb.append(".");
		}
		sb.append(wrapCol(tab.schema));
		sb.append(".");
		sb.append(wrapCol(tab.table));

		// The parentheses keep the configured condition as one term. A blank or whitespace-only
		// condition adds no WHERE clause.
		if (where != null && where.trim().length() > 0) {
			sb.append("\nWHERE (" + where + ")");
		}
		return sb.toString();
	}

	@Override
	public String getToKey() throws Exception {
		// Uses the JVM's local clock and zone, not UTC, at millisecond precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * Filled once by getAllJdbcTypeNames. It maps each java.sql.Types constant value to its field
	 * name.
	 */
	static Map<Integer, String> jdbcTypeMap = null;

	public static void getAllJdbcTypeNames() {
		if (jdbcTypeMap != null)
			return;

		jdbcTypeMap = new HashMap<Integer, String>();

		// Reads each public static field with a null target; a field whose read or Integer cast
		// throws is skipped without a trace.
		for (Field field : Types.class.getFields()) {
			try {
				jdbcTypeMap.put((Integer) field.get(null), field.getName());
			} catch (Exception e) {
			}
		}
	}

	public static String getTypeName(int type) {
		getAllJdbcTypeNames();

		// Returns null for a code that matches no Types constant.
		return jdbcTypeMap.get(type);
	}

	@Override
	protected String getExtractColList(MDTable tab) {
		// The setting must hold exactly two comma-separated words, such as "Y,N". Any other count,
		// such as "1,2,3", turns the BIT mapping off.
		String bitToBool = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL, "");
		String bools[] = null;
		if (bitToBool.length() > 0) {
			bools = bitToBool.split(",");
			if (bools.length != 2) {
				bools = null;
			}
		}
		StringBuffer sb = new StringBuffer();
		Iterator<MDColumn> it = tab.colList.iterator();
		while (it.hasNext()) {
			sb.append(",\n");
			MDColumn ec = it.next();
            String colType = ec.colType.toUpperCase();
			sb.append('\t');
			// The mask test comes first, so a masked column of any type becomes a one-space
			// literal that keeps its column name.
			if (ec.procType == MDColumn.PROC_MASK) {
				sb.append("' ' AS ");
				sb.append(wrapCol(ec.colName));
			} else if (colType.equals("BIGINT") || colType.equals("DECIMAL") || colType.equals("INT")
					|| colType.equals("NUMERIC") || colType.equals("SMALLINT") || colType.equals("TINYINT")) {
				sb.append(wrapCol(ec.colName));
			} else if (colType.equals("BIT")) {
				if (bools == null) {
					sb.append(wrapCol(ec.colName));
				} else {
					// With "Y,N" the result is CASE WHEN col THEN 'Y' WHEN NOT col THEN 'N' ELSE
					// NULL END, so NULL stays NULL.
					sb.append("CASE WHEN " + wrapCol(ec.colName) + " THEN '" + bools[0] + "' WHEN NOT "
							+ wrapCol(ec.colName) + " THEN '" + bools[1] + "' ELSE NULL END");
				}
			} else if (colType.equals("FLOAT") || colType.equals("REAL")) {
				sb.append(wrapCol(ec.colName));
            } else if (colType.equals("DATETIME")) {
                // DATETIME, DATE and TIMESTAMP all become text at millisecond precision.
                sb.append(getDateExpr(ec.colName));
			} else if (colType.equals("DATE") || colType.equals("TIMESTAMP")) {
				sb.append(getDateExpr(ec.colName));
			} else {
				sb.append(wrapCol(ec.colName));
			}
		}
		return sb.toString();
	}

	@Override
	public DbExtractor.DB_TYPE getDbType() {
		String[] url = getDbUrl().split(":");
		if (url[1].equals(JDBC_NAME_SNOWFLAKE)) {
			return DB_TYPE.DATABASE_AND_SCHEMA;
		}
		else if(url[1].equals(JDBC_NAME_SINGLESTORE)){
			return DB_TYPE.DATABASE_ONLY;
		}
		else {
			return DB_TYPE.DATABASE_AND_SCHEMA;
		}
	}

	public String getDateExpr(String col) {
		return "TO_CHAR("  +  wrapCol(col)  + ", 'YYYY-MM-DD HH24:MI:SS.FF3')";
	}

	@Override
	protected String getUtcDateExpr() {
		String[] url = getDbUrl().split(":");
		// SingleStore gets UTC_TIMESTAMP. Every other source, Snowflake included, gets SYSDATE().
		if (url[1].equals(JDBC_NAME_SNOWFLAKE)) {
			return "TO_CHAR(SYSDATE(), \'YYYY-MM-DD HH24:MI:SS.FF3\')";
		} else if(url[1].equals(JDBC_NAME_SINGLESTORE)){
			return "TO_CHAR(UTC_TIMESTAMP, \'YYYY-MM-DD HH24:MI:SS.FF3\')";
		} else {
			return "TO_CHAR(SYSDATE(), \'YYYY-MM-DD HH24:MI:SS.FF3\')";
		}
	}

	@Override
	public String wrap(String s) {
		return wrapCol(s);
	}

	protected String wrapCol(String col) {
		String[] url = getDbUrl().split(":");
		// SingleStore gets backtick quoting and every other source gets ANSI double quotes. The
		// literal equals JDBC_NAME_SINGLESTORE.
		if (url[1].equals("singlestore")) {
			return SqlIdentifiers.quoteAllowingSpecial(col, SqlIdentifiers.Dialect.BACKTICK);
		} else {
			return SqlIdentifiers.quoteAllowingSpecial(col, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
		}
	}

    @Override
    protected String getUtcDateSql() {
        return "SELECT " + getUtcDateExpr();
    }

    @Override
    protected String[] getSupportedTypes() {
		return new String[0];
	}

	@Override
	protected String[] getDroppableOptions() {
		return new String[]{"ZEROFILL"};
	}

	/**
	 * Accepts every column, so the empty list from getSupportedTypes never filters anything here.
	 */
	@Override
	protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
		return true;
	}


}
