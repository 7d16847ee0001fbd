/*
 * Holds the metadata of one source column: name, type text, JDBC type code, size, scale, a
 * processing mode and flags, plus optional attrs. getType and sourceDisplayType render the type
 * with its size in two different ways. MDTable.setMasks switches procType to PROC_MASK, and
 * Jdbc2Extractor then selects a blank literal in place of the column.
 */
package com.elnenia.flow.ingest.driver.extractor;

import java.util.LinkedHashMap;
import java.util.Locale;

public class MDColumn {
	public static final int PROC_NORMAL = 0;
	public static final int PROC_MASK = 1;

	public String colName;
	public String colType;
	public int sqlColType;
	public int colSize;
	public int colScale;

	public int segmentId;
	public int procType = PROC_NORMAL;
	public boolean isComputed = false;
	public boolean isCompound = false;
	public boolean isGenCol = false;
	public LinkedHashMap<String, String> extendedAttribs = new LinkedHashMap<>();
	public ColumnAttrs attrs;

	public boolean hasAttributes() {
		return !ColumnAttrs.isEmpty(attrs);
	}

	public boolean isAutoIncrement() {
		return attrs != null && attrs.autoIncrement();
	}

	public String collation() {
		return attrs == null ? null : attrs.collation();
	}
	
	@Override
	public String toString() {
		return colName + "," + colType + "(" + colSize + "," + colScale + ")/" + sqlColType + "-" + procType;
	}

	/**
	 * A size of 0 gives the bare type, a scale of 0 gives (size), and anything else gives
	 * (size,scale). For example, DECIMAL with 10 and 2 gives DECIMAL(10,2).
	 */
	public String getType() {
		return colType + (colSize == 0 ? ""
				: colScale == 0 ? "(" + colSize + ")" : "(" + colSize + "," + colScale + ")");
	}

	// Returns the column type as the source reported it, with length, precision
	// and scale applied when present in colSize/colScale. If the type was
	// already declared in colType (contains '('), or no size is available,
	// returns colType unchanged.
	public String sourceDisplayType() {
		if (colType == null || colType.indexOf('(') >= 0) {
			return colType;
		}
		String name = colType.trim();
		if (name.isEmpty()) {
			return colType;
		}
		// Only the first word is sized, and any modifier text after it is appended after the
		// parentheses.
		int space = name.indexOf(' ');
		String base = space < 0 ? name : name.substring(0, space);
		String suffix = space < 0 ? "" : name.substring(space);
		String key = base.toUpperCase(Locale.ROOT);
		if (isDeclaredLengthType(key)) {
			// For example, "varchar" with size 20 gives "varchar(20)". A size equal to
			// Integer.MAX_VALUE, or BIT followed by more words, stays bare.
			if (colSize > 0 && colSize != Integer.MAX_VALUE && !(key.equals("BIT") && !suffix.isEmpty())) {
				return base + "(" + colSize + ")" + suffix;
			}
		} else if (isDeclaredPrecisionType(key)) {
			// DECIMAL(10,2) comes from size 10 and scale 2. NUMBER with scale -127 is left as it
			// stands.
			if (colSize > 0 && !(key.equals("NUMBER") && colScale == -127)) {
				return base + "(" + colSize + "," + colScale + ")" + suffix;
			}
		}
		return colType;
	}

	// Types whose length is applied to the source display type.
	private static boolean isDeclaredLengthType(String base) {
		return base.equals("VARCHAR") || base.equals("VARCHAR2") || base.equals("CHAR") || base.equals("BPCHAR")
				|| base.equals("NVARCHAR") || base.equals("NVARCHAR2") || base.equals("NCHAR")
				|| base.equals("BINARY") || base.equals("VARBINARY") || base.equals("BIT");
	}

	private static boolean isDeclaredPrecisionType(String base) {
		return base.equals("DECIMAL") || base.equals("NUMERIC") || base.equals("NUMBER");
	}

	@Override
	public MDColumn clone() {
		MDColumn mc = new MDColumn();
		mc.colName = colName;
		mc.colScale = colScale;
		mc.colSize = colSize;
		mc.colType = colType;
		mc.segmentId = segmentId;
		mc.sqlColType = sqlColType;
		mc.procType = procType;
		mc.isComputed = isComputed;
		mc.isCompound = isCompound;
		mc.isGenCol = isGenCol;
		mc.extendedAttribs = extendedAttribs == null ? null : new LinkedHashMap<>(extendedAttribs);
		mc.attrs = attrs;
		return mc;
	}
}
