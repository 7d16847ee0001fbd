package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsHelper {

	public static MDTable getMDTable(JdbcExtractor ext, Object connection, String tab) throws SQLException {
		Connection conn = (Connection) connection;
		MDTable mt = new MDTable(tab);

		String sql =
			"SELECT *\n"
			+ "FROM " + ext.wrap(mt.db) + ".INFORMATION_SCHEMA.COLUMNS\n"
			+ "WHERE TABLE_CATALOG = ?\n"
			+ "AND   TABLE_SCHEMA = ?\n"
			+ "AND   TABLE_NAME = ?";

		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, mt.db);
			ps.setString(2, mt.schema);
			ps.setString(3, mt.table);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					readColumn(rs, mt);
				}
			}
		}

		if (mt.colList.size() == 0) {
			throw new IngestException("No columns found for table "+tab);
		}
		return mt;
	}

	static void readColumn(ResultSet rs, MDTable mt) throws SQLException {
		MDColumn mc = new MDColumn();
		mc.colName = rs.getString("COLUMN_NAME");
		mc.colType = rs.getString("DATA_TYPE");

		if (mc.colType.toUpperCase().endsWith("IDENTITY")) {
			mc.colType = mc.colType.substring(0, mc.colType.length() - 8).trim();
			if (mc.colType.endsWith("()")) {
				mc.colType = mc.colType.substring(0, mc.colType.length() - 2);
			}
		}

		if (mc.colType.equals("CLOB") || mc.colType.equals("BLOB")) {
			mt.hasLob = true;
		}

		mc.colSize = rs.getInt("CHARACTER_MAXIMUM_LENGTH");
		if(mc.colSize == 0)
			mc.colSize = rs.getInt("NUMERIC_PRECISION");
		mc.colScale = rs.getInt("NUMERIC_SCALE");
		mt.colList.add(mc);
	}

	public static Map<String, MDTable> getMDTablesFast(JdbcExtractor ext, Object connection,
	                                                   List<String> tabs) throws SQLException {
		Map<String, MDTable> out = new LinkedHashMap<>();
		if (tabs == null || tabs.isEmpty())
			return out;

		Connection conn = (Connection) connection;
		for (int from = 0; from < tabs.size(); from += 900) {
			int to = Math.min(from + 900, tabs.size());
			readChunkColumns(ext, conn, tabs.subList(from, to), out);
		}
		return out;
	}

	private static String sysColKey(String db, String schema, String table) {
		return (db == null ? "" : db) + "\u0000"
			+ (schema == null ? "" : schema) + "\u0000" + (table == null ? "" : table);
	}

	private static void readChunkColumns(JdbcExtractor ext, Connection conn, List<String> chunk,
	                                     Map<String, MDTable> out) throws SQLException {
		Map<String, List<String>> wanted = new HashMap<>();
		Map<String, MDTable> built = new LinkedHashMap<>();
		List<MDTable> decoded = new ArrayList<>(chunk.size());
		for (String tab : chunk) {
			MDTable mt = new MDTable(tab);
			decoded.add(mt);
			wanted.computeIfAbsent(sysColKey(mt.db, mt.schema, mt.table), k -> new ArrayList<>()).add(tab);
			built.put(tab, mt);
		}

		try (PreparedStatement ps = JdbcExtractor.prepareScopedUnion(
				conn, decoded, "ORDER BY 1, 2, 5",
				new JdbcExtractor.ScopedUnionBranch() {
					public String sql(MDTable scope, int count) {
						String db = ext.wrap(scope.db);
						return
							"SELECT s.name, o.name, c.name,\n"
							+ "       CASE WHEN ty.user_type_id <> ty.system_type_id\n"
							+ "             AND ty.is_assembly_type = 0\n"
							+ "            THEN bt.name ELSE ty.name END,\n"
							+ "       c.column_id,\n"
							+ "       CAST(? AS NVARCHAR(128))\n"
							+ "FROM " + db + ".sys.objects o\n"
							+ "JOIN " + db + ".sys.schemas s\n"
							+ "ON  s.schema_id = o.schema_id\n"
							+ "JOIN " + db + ".sys.columns c\n"
							+ "ON  c.object_id = o.object_id\n"
							+ "JOIN " + db + ".sys.types ty\n"
							+ "ON  ty.user_type_id = c.user_type_id\n"
							+ "LEFT JOIN " + db + ".sys.types bt\n"
							+ "ON  bt.user_type_id = ty.system_type_id\n"
							+ "WHERE o.type IN ('U','V')\n"
							+ "AND   s.name = ?\n"
							+ "AND   o.name IN (" + JdbcExtractor.pkeyNameList(count) + ")";
					}

					public int bind(PreparedStatement ps, int from, List<MDTable> group)
							throws SQLException {
						ps.setString(from, group.get(0).db);
						ps.setString(from + 1, group.get(0).schema);
						return JdbcExtractor.bindPkeyNames(ps, group, from + 2);
					}
				});
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				List<String> keys = wanted.get(sysColKey(rs.getString(6), rs.getString(1), rs.getString(2)));
				if (keys == null) {
					continue;
				}
				for (String key : keys)
					readSysColumn(rs, built.get(key));
			}
		}

		for (Map.Entry<String, MDTable> e : built.entrySet())
			if (!e.getValue().colList.isEmpty())
				out.put(e.getKey(), e.getValue());
	}

	private static void readSysColumn(ResultSet rs, MDTable mt) throws SQLException {
		MDColumn mc = new MDColumn();
		mc.colName = rs.getString(3);
		mc.colType = rs.getString(4);
		mt.colList.add(mc);
	}

	public static Map<String, List<String>> getPkeysFast(JdbcExtractor ext, Object connection,
	                                                     List<String> tabs) throws SQLException {
		// Key rows carry no database, so each database's tables are read apart.
		Map<String, List<String>> byDb = new LinkedHashMap<>();
		for (String tab : tabs)
			byDb.computeIfAbsent(new MDTable(tab).db, k -> new ArrayList<>()).add(tab);
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (List<String> dbTabs : byDb.values())
			out.putAll(ext.fetchPkeysChunked(connection, dbTabs,
			(c, chunk) -> JdbcExtractor.prepareScopedUnion(
				c, chunk, "ORDER BY 1, 2, 4",
				new JdbcExtractor.ScopedUnionBranch() {
					public String sql(MDTable scope, int count) {
						String db = ext.wrap(scope.db);
						return
							"SELECT s.name, t.name, col.name, ic.key_ordinal\n"
							+ "FROM " + db + ".sys.indexes i\n"
							+ "JOIN " + db + ".sys.tables t\n"
							+ "ON  t.object_id = i.object_id\n"
							+ "JOIN " + db + ".sys.schemas s\n"
							+ "ON  s.schema_id = t.schema_id\n"
							+ "JOIN " + db + ".sys.index_columns ic\n"
							+ "ON  ic.object_id = i.object_id\n"
							+ "AND ic.index_id = i.index_id\n"
							+ "JOIN " + db + ".sys.columns col\n"
							+ "ON  col.object_id = ic.object_id\n"
							+ "AND col.column_id = ic.column_id\n"
							+ "WHERE i.is_primary_key = 1\n"
							+ "AND   s.name = ?\n"
							+ "AND   t.name IN (" + JdbcExtractor.pkeyNameList(count) + ")";
					}

					public int bind(PreparedStatement ps, int from, List<MDTable> group)
							throws SQLException {
						ps.setString(from, group.get(0).schema);
						return JdbcExtractor.bindPkeyNames(ps, group, from + 1);
					}
				})));
		return out;
	}

	public static void addExtractCol(StringBuffer sb, MDColumn ec) {
		String bitToBool = Central.getConfigManager().getParamDeafult(
				ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL, "");
		String[] bools = null;
		if (bitToBool.length() > 0) {
			bools = bitToBool.split(",");
			if (bools.length != 2) {
				bools = null;
			}
		}

		String colType = ec.colType.toUpperCase();
		sb.append('\t');
		if (ec.procType == 1) {
			sb.append("' ' AS \"");
			sb.append(ec.colName);
			sb.append('"');
		} else if (colType.equals("BIGINT") ||
				colType.equals("DATE") ||
				colType.equals("DECIMAL") ||
				colType.equals("INT") ||
				colType.equals("NUMERIC") ||
				colType.equals("SMALLINT") ||
				colType.equals("TINYINT")) {

			sb.append("ISNULL(CAST(");
			sb.append(ec.colName);
			sb.append(" AS VARCHAR), '*NULL*')");

		} else if (colType.equals("BIT")) {
			if (bools == null) {
				sb.append("CAST(");
				sb.append(ec.colName);
				sb.append(" AS VARCHAR)");
			} else {
				sb.append("CASE WHEN " + ec.colName + " = 1 THEN '" +
						bools[0] + "' WHEN " + ec.colName + " = 0 THEN '" + bools[1] + "' ELSE NULL END");
			}
		} else if (colType.equals("MONEY")) {
			sb.append("CAST(CAST(");
			sb.append(ec.colName);
			sb.append(" AS DECIMAL(19,4)) AS VARCHAR)");
		} else if (colType.equals("SMALLMONEY")) {
			sb.append("CAST(CAST(");
			sb.append(ec.colName);
			sb.append(" AS DECIMAL(10,4)) AS VARCHAR)");
		} else if (colType.equals("FLOAT") || colType.equals("REAL")) {
			sb.append("CASE WHEN LTRIM(STR(");
			sb.append(ec.colName);
			sb.append(", 42, 38))='******************************************' THEN LTRIM(STR(");
			sb.append(ec.colName);
			sb.append(", 310, 38)) ELSE LTRIM(STR(");
			sb.append(ec.colName);
			sb.append(", 42, 38)) END");
		} else if (colType.equals("DATETIME") || colType.equals("DATETIME2") || colType.equals("SMALLDATETIME")) {
			sb.append("CONVERT(VARCHAR, ");
			sb.append(ec.colName);
			sb.append(", 21)");
		} else if (colType.equals("TIME")) {
			sb.append("CASE WHEN " + ec.colName + " IS NULL THEN NULL ELSE CONVERT(VARCHAR, " + ec.colName + ", 21) END");
		} else if (colType.equals("CLOB")) {
			sb.append("' '");
		} else if (colType.equals("VARBINARYx")) {
			if (ec.colSize > 4096 || ec.colSize == -1) {
				sb.append("cast('' as xml).value('xs:hexBinary(sql:column(" + ec.colName + ") )','varchar(max)')");
			} else {
				sb.append("cast('' as xml).value('xs:hexBinary(sql:column(" + ec.colName + ") )','varchar(" + 2 * ec.colSize + ")')");
			}
		} else if (colType.equals("IMAGE") || colType.equals("VARBINARY") || colType.equals("BINARY")) {
			sb.append("CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), " + ec.colName + "), 2)");
		} else if (colType.equals("TIMESTAMP")) {
			sb.append("cast('' as xml).value('xs:hexBinary(sql:column(" + ec.colName + ") )','varchar(16)')");
		} else if (colType.equals("BINARYx")) {
			if (ec.colSize > 4096) {
				sb.append("CONVERT(CHAR(MAX),");
			} else {
				sb.append("CONVERT(CHAR(" + 2 * ec.colSize + "),");
			}
			sb.append(ec.colName);
			sb.append(", 2)");
		} else if (colType.equals("DATETIMEOFFSET")) {

			sb.append("SUBSTRING(CONVERT(VARCHAR, ");
			sb.append(ec.colName);
			sb.append(", 21),1,26)");

		} else {
			sb.append(""+ec.colName);
		}
	}

	public static String isFatalError(Exception ex) {
		if (ex.toString().equals("com.microsoft.sqlserver.jdbc.SQLServerException")) {
			return "SQL execute error";
		}
		return null;
	}

	public static String cleanPasswordForBcp(String s) {
		if (s.contains("\"")) {
			if (!s.contains("}")) {
				return "\"{" + s + "}\"";
			} else {
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MSH216);
			}
		}
		return "\"" + s + "\"";
	}

	public static String hidePassword(String cmd) {
		String newCmd = cmd.replaceAll("-P (\"\\{[^}]*\\}\"|\"[^\"]*\"|[^ ]*)", "-P ***");
		return newCmd;
	}

	public static Map<String, JdbcExtractor.TabStats> getTabStatsFast(
			Connection conn, List<String> tabs) throws Exception {
		Map<String, JdbcExtractor.TabStats> out = new LinkedHashMap<>();
		if (tabs == null || tabs.isEmpty())
			return out;

		Map<String, JdbcExtractor.TabStats> bySchemaTable = new HashMap<>();
		for (String tab : tabs) {
			JdbcExtractor.TabStats ts = new JdbcExtractor.TabStats();
			ts.rowCountIsEstimate = false;
			ts.sizeIsEstimate = false;
			out.put(tab, ts);
			String[] fld = TabUtils.splitEncodedTable(tab);
			bySchemaTable.put(safeDb(fld[0]) + "\u0000"
					+ nz(fld[1]) + "\u0000" + nz(fld[2]), ts);
		}

		// Group by db, in insertion order, so we issue one setCatalog per db
		// instead of one per (db, chunk).
		Map<String, List<String>> byDb = new LinkedHashMap<>();
		for (String tab : tabs) {
			String[] fld = TabUtils.splitEncodedTable(tab);
			String db = safeDb(fld[0]);
			List<String> bucket = byDb.get(db);
			if (bucket == null) {
				bucket = new ArrayList<>();
				byDb.put(db, bucket);
			}
			bucket.add(tab);
		}

		String originalCatalog = null;
		try {
			originalCatalog = conn.getCatalog();
		} catch (Exception ignore) {
		}

		try {
			for (Map.Entry<String, List<String>> e : byDb.entrySet()) {
				String db = e.getKey();
				List<String> dbTabs = e.getValue();
				try {
					if (db != null && !db.isEmpty()) {
						conn.setCatalog(db);
					} else if (originalCatalog != null) {
						conn.setCatalog(originalCatalog);
					} else {
						String msg = "no catalog available for tables without an explicit database";
						for (String tab : dbTabs) {
							JdbcExtractor.TabStats ts = out.get(tab);
							if (ts != null)
								ts.error = msg;
						}
						continue;
					}
				} catch (Exception ex) {
					String msg = "setCatalog failed for " + db + ": " + ex.getMessage();
					for (String tab : dbTabs) {
						JdbcExtractor.TabStats ts = out.get(tab);
						if (ts != null)
							ts.error = msg;
					}
					continue;
				}

				for (int i = 0; i < dbTabs.size(); i += 900) {
					List<String> chunk = dbTabs.subList(i, Math.min(i + 900, dbTabs.size()));
					runChunk(conn, db, chunk, bySchemaTable, out);
				}
			}
		} finally {
			if (originalCatalog != null) {
				try {
					conn.setCatalog(originalCatalog);
				} catch (Exception ignore) {
				}
			}
		}

		// Any entry that is still unfilled and has no error was not found.
		for (JdbcExtractor.TabStats ts : out.values()) {
			if (ts.rowCount < 0 && ts.sizeBytes < 0 && ts.error == null) {
				ts.error = "Table not found in sys.tables";
			}
		}

		return out;
	}

	private static String safeDb(String db) {
		return (db == null || db.isEmpty() || "default".equals(db)) ? "" : db;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Returns false for character and XML types, true for any other type.
	 */
	public static boolean castUnknownToNvarchar(String colType) {
		switch (colType == null ? "" : colType) {
		case "CHAR":
		case "VARCHAR":
		case "NCHAR":
		case "NVARCHAR":
		case "TEXT":
		case "NTEXT":
		case "XML":
		case "SYSNAME":
			return false;
		default:
			return true;
		}
	}

	/**
	 * Fallback for unknown type names. Unless quiet, logs a warning and records
	 * a type-mapping metric. Always returns LONGTEXT.
	 */
	public static String longtextFallback(MDColumn ec, String colType, boolean quiet) {
		if (!quiet) {
			Central.log(LogMessage.LOG_TYPE.WARNING,
					"Warning (MSE795): Unknown type " + colType + " for column " + ec.colName + " will be extracted as LONGTEXT");
			FlowMetrics.recordTypeMappingError("sqlserver");
		}
		return "LONGTEXT";
	}

	/**
	 * Adds a warning record to errorList for each column whose destination
	 * type is LONGTEXT.
	 */
	public static void addLongtextFallbackWarnings(JdbcExtractor ext, MDTable mdt, List<HashMap<String, String>> errorList) {
		if (mdt == null || mdt.colList == null) {
			return;
		}
		for (MDColumn mdc : mdt.colList) {
			if (!"LONGTEXT".equals(ext.getDestinationColType(mdc))) {
				continue;
			}
			HashMap<String, String> warning = new HashMap<>();
			warning.put("columnName", mdc.colName);
			warning.put("type", "Warning");
			warning.put("code", "unsupported_type");
			warning.put("sourceType", mdc.colType);
			warning.put("message", "Type " + mdc.colType + " for column " + mdc.colName + " is not supported and will be extracted as LONGTEXT");
			errorList.add(warning);
		}
	}

	private static void applyTabSize(JdbcExtractor.TabStats ts,
	                                 long rows, long pages, long width, long mem) {
		long size = pages;
		boolean estimate = false;
		long floor = fixedFloor(width, rows);
		if (floor > size) {
			size = floor;
			estimate = true;
		}
		if (mem > size) {
			size = mem;
			estimate = true;
		}
		ts.rowCount = rows;
		ts.sizeBytes = size;
		ts.sizeIsEstimate = estimate;
	}

	// -1 when width or row count is not positive.
	private static long fixedFloor(long width, long rows) {
		if (width <= 0 || rows <= 0) {
			return -1;
		}
		try {
			return Math.multiplyExact(width, rows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static void runChunk(Connection conn, String db, List<String> chunk,
	                             Map<String, JdbcExtractor.TabStats> bySchemaTable,
	                             Map<String, JdbcExtractor.TabStats> out) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT x.asked_schema, x.asked_table, ");
		sql.append("SUM(x.row_count) AS row_count, ");
		sql.append("SUM(x.bytes) AS bytes, ");
		sql.append("MAX(x.fixed_width) AS fixed_width, ");
		sql.append("MAX(x.mem_bytes) AS mem_bytes ");
		sql.append("FROM (");
		sql.append("SELECT f.req_id, f.schema_name AS asked_schema, f.table_name AS asked_table, p.partition_id, ");
		sql.append("MAX(p.rows) AS row_count, ");
		sql.append("SUM(CAST(a.total_pages AS BIGINT)) * 8 * 1024 AS bytes, ");
		sql.append("MAX(CASE WHEN p.data_compression > 0 OR ISNULL(fw.unpersisted, 0) = 1 ");
		sql.append("THEN ISNULL(fw.width, 0) ELSE 0 END) AS fixed_width, ");
		sql.append("MAX(ISNULL(CAST(xtp.memory_used_by_table_kb AS BIGINT), 0) * 1024) AS mem_bytes ");
		sql.append("FROM sys.tables t ");
		sql.append("JOIN sys.schemas s ON s.schema_id = t.schema_id ");
		sql.append("JOIN sys.partitions p ON p.object_id = t.object_id AND p.index_id IN (0, 1) ");
		sql.append("JOIN sys.allocation_units a ON (a.container_id = p.hobt_id OR a.container_id = p.partition_id) ");
		sql.append("JOIN (VALUES ");
		for (int i = 0; i < chunk.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append("(").append(i).append(",?,?)");
		}
		sql.append(") AS f(req_id, schema_name, table_name) ");
		sql.append("ON f.schema_name = s.name AND f.table_name = t.name ");
		sql.append("LEFT JOIN (");
		sql.append("SELECT c.object_id, SUM(CAST(c.max_length AS BIGINT)) AS width, ");
		sql.append("MAX(CASE WHEN cc.is_persisted = 0 THEN 1 ELSE 0 END) AS unpersisted ");
		sql.append("FROM sys.columns c ");
		sql.append("JOIN sys.types ty ON ty.user_type_id = c.user_type_id ");
		sql.append("JOIN sys.types bt ON bt.user_type_id = ty.system_type_id AND bt.is_user_defined = 0 ");
		sql.append("LEFT JOIN sys.computed_columns cc ");
		sql.append("ON cc.object_id = c.object_id AND cc.column_id = c.column_id ");
		sql.append("WHERE bt.name IN (");
		sql.append("'char','nchar','binary','bit','tinyint','smallint','int','bigint',");
		sql.append("'real','float','money','smallmoney','date','time','datetime','datetime2',");
		sql.append("'smalldatetime','datetimeoffset','uniqueidentifier','decimal','numeric','timestamp'");
		sql.append(") AND c.is_sparse = 0 GROUP BY c.object_id");
		sql.append(") fw ON fw.object_id = t.object_id ");
		sql.append("LEFT JOIN sys.dm_db_xtp_table_memory_stats xtp ON xtp.object_id = t.object_id ");
		sql.append("GROUP BY f.req_id, f.schema_name, f.table_name, p.partition_id");
		sql.append(") x GROUP BY x.req_id, x.asked_schema, x.asked_table");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 1;
			for (String tab : chunk) {
				String[] fld = TabUtils.splitEncodedTable(tab);
				stmt.setString(paramIndex++, fld[1]);
				stmt.setString(paramIndex++, fld[2]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String sch = rs.getString(1);
				String tab = rs.getString(2);
				long row = rs.getLong(3);
				long pages = rs.getLong(4);
				long width = rs.getLong(5);
				long mem = rs.getLong(6);
				JdbcExtractor.TabStats ts = bySchemaTable.get(
						safeDb(db) + "\u0000" + nz(sch) + "\u0000" + nz(tab));
				if (ts != null) {
					applyTabSize(ts, row, pages, width, mem);
				}
			}
		} catch (Exception ex) {
			String msg = ex.getMessage();
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MSH_STATS, msg + "");
			for (String tab : chunk) {
				JdbcExtractor.TabStats ts = out.get(tab);
				if (ts != null && ts.rowCount < 0 && ts.sizeBytes < 0) {
					ts.error = msg;
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
