/*
 * Holds the metadata of one source table: its db, schema and table names, an id, a transfer type,
 * the ordered column list and key and attribute data. It renders the name several ways: the
 * encoded form through TabUtils, a config key that always has a db, a double-quoted SQL name, and
 * a cleaned name with unusual characters replaced. Columns are found case-insensitively through a
 * lazily built index, and setMasks and getPkeyFlags match names the same way.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MDTable{
	public String db;
	public String schema;
	public String table;
	public long tabId;
	public String xferType = "FT";
	public List<MDColumn> colList = new ArrayList<MDColumn>();
	public boolean hasLob = false;
	public String pkeyList = null;
	public HashMap<String,String> extendedAttribs= new HashMap<String,String>();
	public Date startDate;
	public Date endDate;
	public Date positionsSince;
	public boolean changedOnStartup = false;
	public TableAttrs attrs;

	public boolean hasAttributes() {
		if (attrs != null) {
			return true;
		}
		for (MDColumn mc : colList) {
			if (mc.hasAttributes()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Columns are matched by exact name. A column with no match in src gets null attrs, and the
	 * table attrs are replaced even when src has none.
	 */
	public void takeAttributes(MDTable src) {
		attrs = src.attrs;
		HashMap<String, MDColumn> byName = new HashMap<String, MDColumn>();
		for (MDColumn mc : src.colList) {
			byName.put(mc.colName, mc);
		}
		for (MDColumn mc : colList) {
			MDColumn from = byName.get(mc.colName);
			mc.attrs = from == null ? null : from.attrs;
		}
	}

	public MDTable() {
	}

	public MDTable( String d, String s, String t) {
		db = d;
		schema = s;
		table = t;
	}
	
	/**
	 * A "default" or empty db becomes null and an empty schema becomes null. The transfer type is
	 * read from config, replacing the "FT" default.
	 */
	public MDTable(String encodedFullTable) {
		String fld[] = TabUtils.splitEncodedTable(encodedFullTable);
		db = fld[0];
		if (db != null && (db.equals("default") || db.length() ==0 )) {
			db = null;
		}
		schema = fld[1];
		if (schema != null && schema.length() ==0 ) {
			schema = null;
		}
		table = fld[2];
				
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		xferType = ct.getXferType(encodedFullTable);
	}

	public String getSchema() {
		return schema;
	}
	public String getTable() {
		return table;
	}
	
	public String getFullTable() {
		return TabUtils.joinEncodedTable(db, schema, table);
	}
    
	public String getSqlTable() {
		// For example, db "D", schema "S" and table "T" give "D"."S"."T". A db of "default" is
		// left out.
		return ((db == null || db.length() == 0 || db.equals("default")) ? "" : ("\"" + db + "\".")) + (schema == null ? "" : ("\"" + schema + "\"")) + ".\"" +  table + "\"";
	}
	
	// Always encodes a db part, using 'default' when no db is set.
	public String getConfigTable() {
		String dbKey = (( db == null || db.length() == 0)  ? "default" : db);
		String key = TabUtils.joinEncodedTable(dbKey, schema, table);
		// A key with no ':' gets a "default:" prefix, so callers always see a db part.
		if (key.indexOf(':') < 0) {
			return "default:" + key;
		}
		return key;
	}
	
	public String getNoDefaultTable() {
		// Unlike getConfigTable, "default" is treated as no db here.
		String dbKey = (( db == null || db.length() == 0  || db.equals("default")) ? null : db);
		return TabUtils.joinEncodedTable(dbKey, schema, table);
	}
	
	
	public String getFullCleanTable() {
		return (( db == null || db.length() == 0) ? "" : (getCleanCol(db) + ":")) + getCleanCol(schema) + "." + getCleanCol(table);
	}
	
	/**
	 * The flags follow colList order. Names are compared after decoding each key entry, ignoring
	 * case. A null or empty pkey leaves every flag false.
	 */
	public boolean[] getPkeyFlags(String pkey) {
		boolean flags[] = new boolean[colList.size()];
		if (pkey == null || pkey.length() == 0) {
			return flags;
		}
		String pkeyFld[] = pkey.split(",");
		for (int i = 0 ; i < colList.size(); i++) {
			flags[i] = false;
			for (int j = 0; j < pkeyFld.length; j++) {
				if (colList.get(i).colName.toUpperCase().equals(ConfigTabList.decode(pkeyFld[j]).toUpperCase())) {
					flags[i] = true;
					break;
				}
			}
		}
		return flags;
	}
	
	public void setMasks(String maskCols) {
		String vals[] = maskCols.split(",");
		HashSet<String> maskSet = new HashSet<String>();
		for (int i = 0; i < vals.length; i++) {
			// Each entry is trimmed and upper-cased before it is decoded, then compared with
			// upper-cased column names.
			maskSet.add(ConfigTabList.decode(vals[i].trim().toUpperCase()));
		}
		Iterator<MDColumn> it = colList.iterator();
		while (it.hasNext()) {
			MDColumn col = it.next();
			if (maskSet.contains(col.colName.toUpperCase())) {
				col.procType = MDColumn.PROC_MASK;
			}
		}
	}
	
	protected HashMap<String, MDColumn> colIndex = null;
	/**
	 * The index is rebuilt only when colList's size changes, so swapping or renaming a column at
	 * the same count is not seen.
	 */
	int colIndexColCount = 0;
	public MDColumn getCol(String colName) {
		buildColIndex();
		// Lookup ignores case, and of two names that differ only in case, the later column wins.
		return colIndex.get(colName.toUpperCase());
	}
	
	public List<MDColumn> getDestColList() {
		return colList;
	}
	
	private void buildColIndex() {
		if (colIndex != null && colList.size() == colIndexColCount) {
			return;
		}
		colIndex = new HashMap<String, MDColumn>();
		for (int i = 0; i < colList.size(); i++) {
			colIndex.put(colList.get(i).colName.toUpperCase(), colList.get(i));
		}
		colIndexColCount = colList.size();
	}

	public static String getCleanColCol(String col) {
		return getCleanCol(col, true);
	}

	public static String getCleanCol(String col) {
		return getCleanCol(col, false);
	}
	
	/**
	 * Null gives "". With the keep-column option, column names come back unchanged, while schema
	 * and table names are still cleaned.
	 */
	public static String getCleanCol(String col, boolean isCol) {
		if (col == null) {
			return "";
		}
		boolean keepCol= ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_COL, false);
		if (keepCol && isCol) {
			 return col;
		} 
		 boolean noPrefix = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_NO_PREFIX,
				false);
		// The no-prefix option removes one leading '/'.
		if (noPrefix && col.charAt(0) == '/') {
			col = col.substring(1);
		}
		// Every character that is not a letter, digit, '_' or '#' becomes '_', and the length
		// never changes. For example, "my-col.x" gives "my_col_x".
		for (int i = 0; i < col.length(); i++) {
			if (!Character.isLetterOrDigit(col.charAt(i)) && col.charAt(i) != '_' && col.charAt(i) != '#') {
				col = col.substring(0, i) + "_" + col.substring(i + 1);
			}
		}
		return col;
	}	
	
	@Override
	public String toString() {
		return tabId+ ": " + getFullCleanTable() + "(" + pkeyList + ")" + "-" + xferType ; 
	}
	
	public String dump() {
		StringBuffer sb = new StringBuffer();
		sb.append(db + "." + schema + "." + table);
		for (int i = 0; i < colList.size(); i++) {
			sb.append(String.valueOf(colList.get(i)) + " ");
		}
		return sb.toString();
	}

}
