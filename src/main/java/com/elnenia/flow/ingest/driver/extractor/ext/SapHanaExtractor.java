/*
 * Reads SAP HANA table metadata over JDBC without fetching table data. Column names come from the
 * result-set metadata of a query that matches no rows, and full column descriptions come from a
 * query limited to one row. getMDTable and getMDTableEncoded both reduce their input to a schema
 * and a table, then hand off to loadMDTable, which builds the MDTable. Identifiers in generated
 * SQL are double-quoted through SqlIdentifiers, and VARBINARY columns are given a wider VARCHAR
 * type for the target.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.common.util.SqlIdentifiers.Dialect;
import com.elnenia.flow.ingest.driver.extractor.Jdbc2Extractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SapHanaExtractor extends Jdbc2Extractor {
	
	@Override
	public boolean isSystemObject(String tab){
		// Every table is reported as a user table, so no table is filtered out as a system object.
		return false;
	}

	public String getDbDateSql() {
		// DUMMY is the built-in one-row table in SAP HANA, so this query returns exactly one
		// timestamp row.
		return "SELECT CURRENT_TIMESTAMP FROM DUMMY";
	}

	// Get the column name list by doing select * from the table and get the column names
	@Override
	public List<String> getColListForTable(Object conn, String db, String sch, String tab) throws SQLException {
		String sql = "SELECT * FROM ";
		// A database prefix is added only when db is non-empty and is not the placeholder
		// "default"; otherwise the SQL names only "SCH"."TAB".
		if (db != null && db.length() > 0 && !db.equals("default")) {
			sql += SqlIdentifiers.quoteAllowingSpecial(db, Dialect.ANSI_DOUBLE_QUOTE) + ".";
		}
		sql += SqlIdentifiers.quoteAllowingSpecial(sch, Dialect.ANSI_DOUBLE_QUOTE) + "."
				+ SqlIdentifiers.quoteAllowingSpecial(tab, Dialect.ANSI_DOUBLE_QUOTE) + " WHERE 1 = 2";
		List<String> cols = new ArrayList<String>();
		try (PreparedStatement stmt = ((Connection) conn).prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				cols.add(rsmd.getColumnName(i));
			}
		}
		return cols;
	}

	@Override
	public MDTable getMDTable(Object c, String tab) throws Exception {
		// Anything up to the first colon is dropped. For example, "X:default.SCH.TAB" becomes
		// "default.SCH.TAB".
		int inx = tab.indexOf(":");
		if (inx != -1) {
			tab = tab.substring(inx + 1);
		}
		inx = tab.indexOf(".");
		// The name must contain at least one dot after the colon is removed. The split happens at
		// the first dot.
		String schema = tab.substring(0, inx);
		String table = tab.substring(inx + 1);
		// With a "default" schema, the rest is split again: table "SCH.TAB" becomes schema "SCH"
		// and table "TAB".
		if (schema.equals("default")) {
			inx = table.indexOf(".");
			schema = table.substring(0, inx);
			table = table.substring(inx + 1);
		}
		return loadMDTable((Connection) c, schema, table);
	}

	@Override
	public MDTable getMDTableEncoded(Object c, String encodedTab) throws Exception {
		String[] parts = TabUtils.splitEncodedTable(encodedTab);
		// Only parts 1 and 2 of the encoded name are used, so part 0 has no effect on the lookup.
		return loadMDTable((Connection) c, parts[1], parts[2]);
	}

	private MDTable loadMDTable(Connection conn, String schema, String table) throws Exception {
		MDTable mt = new MDTable("default", schema, table);
		// This assigns the inherited sql field rather than a local variable. TOP 1 limits the read
		// to at most one row, and only its metadata is used.
		sql = "SELECT TOP 1 * FROM ";
		if (mt.db != null && mt.db.length() > 0 && !mt.db.equals("default")) {
			sql += SqlIdentifiers.quoteAllowingSpecial(mt.db, Dialect.ANSI_DOUBLE_QUOTE) + ".";
		}
		sql += SqlIdentifiers.quoteAllowingSpecial(mt.schema, Dialect.ANSI_DOUBLE_QUOTE) + "."
				+ SqlIdentifiers.quoteAllowingSpecial(mt.table, Dialect.ANSI_DOUBLE_QUOTE);
		try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				MDColumn mc = new MDColumn();
				mc.colName = rsmd.getColumnName(i);
				// getTypeName turns the JDBC type code into a type name, and the LOB check below
				// compares against that name.
				mc.colType = getTypeName(rsmd.getColumnType(i));
				if (mc.colType.equals("CLOB") || mc.colType.equals("BLOB")) {
					// One CLOB or BLOB column is enough to mark the whole table as holding LOBs.
					mt.hasLob = true;
				}
				mc.colSize = rsmd.getPrecision(i);
				mc.colScale = rsmd.getScale(i);
				mt.colList.add(mc);
			}
		}
		if (mt.colList.size() == 0) {
			// A table whose query yields no columns is rejected here, so callers never receive an
			// empty column list.
			throw new IngestException("No columns found for table " + schema + "." + table);
		}
		return mt;
	}

	public String cleanTable(String table) {
		// The name is wrapped in double quotes as soon as any character is not a Java identifier
		// part. For example, "MY TABLE" becomes "\"MY TABLE\"", while "MY_TABLE" is returned
		// unchanged.
		if (!isClean(table)) {
			return "\"" + table + "\"";
		}
		return table;
	}

	public boolean isClean(String table) {
		for (int i = 0; i < table.length(); i++) {
			// For an empty string the loop never runs, so the name counts as clean.
			if (!Character.isJavaIdentifierPart(table.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getColType(MDColumn mc) {
		String col = mc.colType.toUpperCase();
		if (col.equals("VARBINARY")) {
			// The target gets two characters per source byte, so a VARBINARY of size 16 becomes
			// VARCHAR(32). All other types follow the parent mapping.
			return "VARCHAR(" + (mc.colSize * 2) + ")";
		}
		return super.getColType(mc);
	}

	@Override
	public boolean needsPrimaryKey() {
		return false;
	}

	/** Tables are schema.table under "default", the database the MDTables above are given. */
	@Override
	public DB_TYPE getDbType() {
		return DB_TYPE.SCHEMA_ONLY;
	}
	
	@Override
	protected String[] getTableTypes() {
		// Returning null passes no table-type filter to the parent's table listing.
		return null;
	}
}
