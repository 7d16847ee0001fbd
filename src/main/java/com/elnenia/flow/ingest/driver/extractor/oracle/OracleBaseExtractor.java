/*
 * Shared base of the Oracle extractors. Connections use the thin driver oracle.jdbc.OracleDriver
 * with the URL jdbc:oracle:thin:@host:port/db, or @host:port:SID when the database name starts
 * with ':', with any JDBC options appended as URL parameters; a url setting, when given, replaces
 * the built URL. Tables are named by schema only. Oracle column types map to destination types,
 * and the full extract renders dates and timestamps as UTC text (clamped to the destination
 * range) and binary columns as upper-case hex through bytesToHex, the form the loader decodes.
 * buildSql appends the select list, the UTC date column and the FROM clause that
 * OraclefullExtractor places after its leading 'A' literal. setLimits binds nothing, because the
 * extract SQL has no placeholders.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.oracle.OracleTemporal;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public abstract class OracleBaseExtractor extends JdbcExtractor {

	public static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
	public static final String DEFAULT_PORT = "1521";

	/** Precision and scale used for a NUMBER declared without precision. */
	static final int UNBOUNDED_PRECISION = 65;
	static final int UNBOUNDED_SCALE = 30;

	/** Oracle-maintained schemas that are never listed (the same ones LogMiner queries skip). */
	static final String[] SYSTEM_SCHEMAS = { "DBSNMP", "SYS", "SYSTEM", "SYSMAN", "MDSYS" };

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	@Override
	public String getDriver() {
		return ORACLE_DRIVER;
	}

	@Override
	public String getDbUrl() {
		return buildUrl(params.get("host"), params.get("port"), params.get("db"), params.get("options"), params.get("url"));
	}

	/**
	 * Example: host "h", empty port and db "ORCL" give "jdbc:oracle:thin:@h:1521/ORCL", db ":ORCL"
	 * gives "jdbc:oracle:thin:@h:1521:ORCL", and options "a=1" add "?a=1". A non-blank url is used
	 * as it is.
	 */
	static String buildUrl(String host, String port, String db, String options, String url) {
		if (url != null && url.trim().length() > 0) {
			return url.trim();
		}
		if (port == null || port.trim().length() == 0) {
			port = DEFAULT_PORT;
		}
		String dbName = db == null ? "" : db.trim();
		String s = "jdbc:oracle:thin:@" + host + ":" + port.trim() + (dbName.startsWith(":") ? dbName : "/" + dbName);
		if (options != null && options.trim().length() > 0) {
			String o = options.trim();
			if (o.startsWith("?") || o.startsWith("&")) {
				o = o.substring(1);
			}
			s += "?" + o;
		}
		return s;
	}

	/** Oracle has no catalogs; tables are schema.table. */
	@Override
	public DB_TYPE getDbType() {
		return DB_TYPE.SCHEMA_ONLY;
	}

	/** Drops the Oracle-maintained schemas; the name is "db:schema" or "db:schema.table". */
	@Override
	public boolean isSystemObject(String tab) {
		if (tab == null) {
			return false;
		}
		String s = tab;
		int colon = s.indexOf(':');
		if (colon >= 0) {
			s = s.substring(colon + 1);
		}
		int dot = s.indexOf('.');
		String schema = dot >= 0 ? s.substring(0, dot) : s;
		for (String sys : SYSTEM_SCHEMAS) {
			if (sys.equalsIgnoreCase(schema)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getColType(MDColumn mc) {
		String col = upperType(mc);
		String base = baseType(col);
		if (base.equals("NUMBER") || base.equals("NUMERIC") || base.equals("DECIMAL")) {
			// no precision: any number may come, so the widest decimal is used
			if (mc.colSize <= 0) {
				return "NUMBER(" + UNBOUNDED_PRECISION + "," + UNBOUNDED_SCALE + ")";
			}
			// a scale of -127 is how the driver reports a binary float precision
			if (mc.colScale == -127) {
				return "DOUBLE";
			}
			return "NUMBER(" + mc.colSize + "," + mc.colScale + ")";
		} else if (base.equals("DECFLOAT")) {
			return "NUMBER(" + UNBOUNDED_PRECISION + "," + UNBOUNDED_SCALE + ")";
		} else if (base.equals("INTEGER") || base.equals("INT")) {
			return "INTBYTE(4)";
		} else if (base.equals("BIGINT")) {
			return "INTBYTE(8)";
		} else if (base.equals("SMALLINT")) {
			return "INTBYTE(2)";
		} else if (base.equals("TINYINT")) {
			return "INTBYTE(1)";
		} else if (base.equals("FLOAT")) {
			// FLOAT(p) counts binary digits; 24 bits fit a single-precision FLOAT
			return (mc.colSize > 0 && mc.colSize <= 24) ? "FLOAT" : "DOUBLE";
		} else if (base.equals("BINARY_FLOAT") || base.equals("REAL")) {
			return "FLOAT";
		} else if (base.equals("BINARY_DOUBLE") || base.startsWith("DOUBLE")) {
			return "DOUBLE";
		} else if (base.equals("VARCHAR2") || base.equals("VARCHAR") || base.equals("CHARACTER VARYING")) {
			return "VARCHAR(" + sizeOrStar(mc.colSize) + ")";
		} else if (base.equals("NVARCHAR2") || base.equals("NVARCHAR") || base.equals("NATIONAL CHARACTER VARYING")) {
			return "NVARCHAR(" + sizeOrStar(mc.colSize) + ")";
		} else if (base.equals("CHAR") || base.equals("CHARACTER")) {
			return "CHAR(" + (mc.colSize > 0 ? mc.colSize : 1) + ")";
		} else if (base.equals("NCHAR") || base.equals("NATIONAL CHARACTER")) {
			return "NCHAR(" + (mc.colSize > 0 ? mc.colSize : 1) + ")";
		} else if (base.equals("DATE")) {
			// an Oracle DATE carries the time to the second
			return "DATETIME";
		} else if (base.startsWith("TIMESTAMP")) {
			return "DATETIME(6)";
		} else if (base.startsWith("INTERVAL")) {
			return "VARCHAR(64)";
		} else if (isBinaryType(col)) {
			if ((base.equals("RAW") || base.equals("BINARY VARYING") || base.equals("VARBINARY") || base.equals("BINARY"))
					&& mc.colSize > 0 && mc.colSize <= SHORT_STRING_SIZE) {
				return "VARBINARY(" + mc.colSize + ")";
			}
			return "LONGBLOB";
		} else if (base.equals("ROWID")) {
			return "VARCHAR(64)";
		} else if (base.equals("UROWID")) {
			return "VARCHAR(4000)";
		} else if (base.equals("BOOLEAN")) {
			return "BOOL";
		} else if (base.equals("_SRC_DATE")) {
			return "TIMESTAMP";
		}
		// CLOB, NCLOB, LONG, XMLTYPE, JSON and any type without a mapping of its own travel as text
		return "VARCHAR(*)";
	}

	@Override
	protected String[] getSupportedTypes() {
		return (new String[] { "BFILE", "BINARY_DOUBLE", "BINARY_FLOAT", "BLOB", "BOOLEAN", "CHAR", "CLOB", "DATE", "FLOAT",
				"INTEGER", "INTERVAL DAY TO SECOND", "INTERVAL YEAR TO MONTH", "JSON", "LONG", "LONG RAW", "NCHAR", "NCLOB",
				"NUMBER", "NVARCHAR2", "RAW", "ROWID", "TIMESTAMP", "TIMESTAMP WITH LOCAL TIME ZONE",
				"TIMESTAMP WITH TIME ZONE", "UROWID", "VARCHAR2", "XMLTYPE" });
	}

	/**
	 * Dates and timestamps become UTC text, intervals and XML text; other columns are read as they
	 * are. Converted columns keep their name as label.
	 */
	@Override
	protected String getColExpr(MDColumn mc) {
		String col = wrap(mc.colName);
		String type = upperType(mc);
		if (type.equals("DATE")) {
			return "TO_CHAR(" + col + ", 'YYYY-MM-DD HH24:MI:SS') AS " + col;
		} else if (type.startsWith("TIMESTAMP")) {
			if (type.contains("TIME ZONE")) {
				return "TO_CHAR(" + col + " AT TIME ZONE 'UTC', 'YYYY-MM-DD HH24:MI:SS.FF6') AS " + col;
			}
			return "TO_CHAR(" + col + ", 'YYYY-MM-DD HH24:MI:SS.FF6') AS " + col;
		} else if (type.startsWith("INTERVAL")) {
			return "TO_CHAR(" + col + ") AS " + col;
		} else if (type.equals("XMLTYPE")) {
			return "XMLSERIALIZE(CONTENT " + col + " AS CLOB) AS " + col;
		}
		return col;
	}

	/** Binary columns are read as bytes and written as hex; dates are clamped to the destination range. */
	@Override
	protected String readJdbcExtractColumn(ResultSet rs, int jdbcColumnIndex, MDColumn mc) throws SQLException {
		if (mc == null || mc.procType == MDColumn.PROC_MASK) {
			return super.readJdbcExtractColumn(rs, jdbcColumnIndex, mc);
		}
		String type = upperType(mc);
		if (isBinaryType(type)) {
			try {
				return bytesToHex(rs.getBytes(jdbcColumnIndex));
			} catch (SQLException ex) {
				// unreadable, like a BFILE without access: treated as NULL
				return "*NULL*";
			}
		}
		String value = super.readJdbcExtractColumn(rs, jdbcColumnIndex, mc);
		if ((type.equals("DATE") || type.startsWith("TIMESTAMP")) && !"*NULL*".equals(value)) {
			value = OracleTemporal.clamp(value);
		}
		return value;
	}

	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
	}

	@Override
	protected String getUtcDateExpr() {
		return ("TO_CHAR(CURRENT_TIMESTAMP AT TIME ZONE 'UTC', 'YYYY-MM-DD HH24:MI:SS.FF3')");
	}

	@Override
	protected String getUtcDateSql() {
		return ("SELECT " + getUtcDateExpr() + " FROM DUAL");
	}

	/**
	 * Appends the column list (each column led by a comma), the UTC date column and the FROM
	 * clause, so the caller's leading literal comes first. Example for table HR.T with columns ID
	 * and NAME: ,"ID" ,"NAME" ,TO_CHAR(...) FROM "HR"."T".
	 */
	protected void buildSql(StringBuffer sb, MDTable tab) {
		sb.append(getExtractColList(tab));
		sb.append(",\n\t");
		sb.append(getUtcDateExpr());
		sb.append("\nFROM ");
		sb.append(qualifiedName(tab));
	}

	/** The quoted [db.]schema.table of a table; a "default" or empty db is left out. */
	protected String qualifiedName(MDTable tab) {
		StringBuilder sb = new StringBuilder();
		if (tab.db != null && tab.db.length() > 0 && !tab.db.equals("default")) {
			sb.append(wrap(tab.db)).append('.');
		}
		if (tab.schema != null && tab.schema.length() > 0) {
			sb.append(wrap(tab.schema)).append('.');
		}
		sb.append(wrap(tab.table));
		return sb.toString();
	}

	/**
	 * Upper-case hex of the bytes, two digits per byte; null gives the NULL marker *NULL*.
	 * Example: {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "*NULL*";
		}
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			out[i * 2] = HEX[v >>> 4];
			out[i * 2 + 1] = HEX[v & 0x0F];
		}
		return new String(out);
	}

	/** Column type in upper case, without a SYS. prefix. */
	static String upperType(MDColumn mc) {
		String col = mc.colType == null ? "" : mc.colType.trim().toUpperCase(Locale.ROOT);
		return col.startsWith("SYS.") ? col.substring(4) : col;
	}

	/** Type name without its size: "TIMESTAMP(6) WITH TIME ZONE" gives "TIMESTAMP WITH TIME ZONE". */
	static String baseType(String type) {
		return type.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
	}

	/** RAW, LONG RAW, BLOB, BFILE and the binary type names of other databases. */
	static boolean isBinaryType(String type) {
		String base = baseType(type);
		return base.equals("RAW") || base.equals("LONG RAW") || base.equals("BLOB") || base.equals("BFILE")
				|| base.contains("BINARY VARYING") || base.equals("BINARY LARGE OBJECT")
				|| base.equals("VARBINARY") || base.equals("BINARY");
	}

	private static String sizeOrStar(int size) {
		return (size <= 0 || size > SHORT_STRING_SIZE) ? "*" : String.valueOf(size);
	}
}
