/*
 * Maps SQL Server column types to destination column types and extends the parent's table check
 * with longtext fallback warnings. getColType and getDestinationColType share one mapping and
 * differ only in the quiet flag passed to MsHelper.longtextFallback for unmatched types. Every
 * column type is accepted, and UTC time is read through a DATE_FORMAT expression.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class MsBaseExtactor extends JdbcExtractor {

	@Override
	protected String getColType(MDColumn ec) {
		return mapColType(ec, false);
	}

	@Override
	public String getDestinationColType(MDColumn ec) {
		return mapColType(ec, true);
	}

	/**
	 * Reads the bit-to-bool setting on every call, so a config change affects the next mapping
	 * without a restart.
	 */
	private String mapColType(MDColumn ec, boolean quiet) {
		String bitToBool = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL, "");
		String[] bools = null;
		// The setting must hold exactly two comma-separated values, such as "Y,N"; with any other
		// count it is dropped and BIT falls back to NUMBER(1,0).
		if (bitToBool.length() > 0) {
			bools = bitToBool.split(",");
			if (bools.length != 2) {
				bools = null;
			}
		}

		String colType = ec.colType.toUpperCase();
		// Drops the 9-character " IDENTITY" suffix before matching, so "INT IDENTITY" maps the
		// same as "INT".
		if (colType.endsWith(" IDENTITY"))
			colType = colType.substring(0, colType.length() - 9);

		if (colType.equals("BIGINT"))
			return ("INTBYTE(8)");
		else if (colType.equals("INT"))
			return ("INTBYTE(4)");
		else if (colType.equals("SMALLINT"))
			return ("INTBYTE(2)");
		else if (colType.equals("TINYINT"))
			return ("INTBYTE(1)");
		else if (colType.equals("UNIQUEIDENTIFIER"))
			return ("VARCHAR(40)");
		else if (colType.equals("MONEY") || colType.equals("SMALLMONEY") || colType.equals("NUMERIC") || colType.equals("DECIMAL") || colType.equals("DECIMAL() IDENTITY"))
			return ("NUMBER(" + ec.colSize + "," + ec.colScale + ")");
		else if (colType.equals("BIT")) {
			if (bools == null)
				return ("NUMBER(1,0)");
			else {
				// Sized to the longer of the two strings, so "true,false" gives VARCHAR(5).
				return ("VARCHAR(" + (bools[0].length() > bools[1].length() ? bools[0].length() : bools[1].length()) + ")");
			}
		} else if (colType.equals("FLOAT")) // The precision for a **single** FLOAT
												// is only 24.
			return (ec.colSize < 25 ? "FLOAT" : "DOUBLE");
		else if (colType.equals("REAL"))
			return ("FLOAT");
		else if (colType.equals("DATE"))
			return ("DATE");
		else if (colType.equals("TIME"))
			return ("TIME(6)");
		else if (colType.equals("SMALLDATETIME"))
			return ("DATETIME");
		else if (colType.equals("DATETIME") || colType.equals("DATETIMEOFFSET") || colType.equals("DATETIME2"))
			return ("DATETIME(6)");
		else if (colType.equals("_SRC_DATE"))
			return ("TIMESTAMP");
		else if (colType.equals("CHAR") || (colType.equals("VARCHAR"))) {
			// Keeps the source spelling of the type name, so a size of 50 gives VARCHAR(50), while
			// sizes over 4096 or negative sizes become VARCHAR(*).
			return (ec.colType + "(" + String.valueOf(ec.colSize > 4096 || ec.colSize < 0 ? "*" : ec.colSize) + ")");
		} else if (colType.equals("NTEXT") || colType.equals("TEXT"))
			return ("VARCHAR(*)");
		else if (colType.equals("TIMESTAMP"))
			// TIMESTAMP is actually a hex string from SQL...
			return ("VARCHAR(16)");
		else if (colType.equals("VARBINARY")) {
			// Sizes are doubled to hold the text form, so VARBINARY(16) becomes VARCHAR(32); sizes
			// over 4096 and -1 map to VARCHAR(*).
			if (ec.colSize > 4096 || ec.colSize == -1)
				return ("VARCHAR(*)");
			return ("VARCHAR(" + (ec.colSize*2) + ")");
		} else if (colType.equals("BINARY")) {
			if (ec.colSize > 4096)
				return ("VARCHAR(*)");
			return ("VARCHAR(" + (ec.colSize * 2) + ")");
		} else if (colType.equals("NCHAR") || (colType.equals("NVARCHAR"))) {
			return (ec.colType + "(" + String.valueOf(ec.colSize > 4096 || ec.colSize < 0 ? "*" : ec.colSize) + ")");
		} else if (colType.equals("XML"))
			return ("VARCHAR(*)");
		else if (colType.equals("IMAGE"))
			return ("VARCHAR(*)");
		else
			return (MsHelper.longtextFallback(ec, colType, quiet));
	}

	/**
	 * Accepts every column, so no type is rejected here; any type without a branch above goes
	 * through the longtext fallback.
	 */
	@Override
	protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
		return (true);
	}

	/**
	 * Quick schema metadata compatibility check.
	 */
	@Override
	public List<HashMap<String, String>> checkTable(Object imc, String db, String owner, String tab, MDTable mdt) {
		// The parent's findings come first, and the fallback warnings are appended to that same
		// list.
		List<HashMap<String, String>> errorList = super.checkTable(imc, db, owner, tab, mdt);
		try {
			// With no metadata passed in, the metadata is looked up by the key "db:owner.tab".
			if (mdt == null)
				mdt = getMDTableEncoded(imc, db + ":" + owner + "." + tab);

			MsHelper.addLongtextFallbackWarnings(this, mdt, errorList);
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, "Error(MSE-CHECK): Error checking table - " + ex);
		}

		return (errorList);
	}
	
	@Override
	protected String[] getSupportedTypes() {
		return (new String[] { "BIGINT", "BINARY", "BIT", "BOOL", "BOOLEAN", "CHAR", "DATE", "DATETIME", "DATETIME2", "DATETIMEOFFSET", "DECIMAL", "DOUBLE", "DOUBLE PRECISION", "ENUM",
				"FLOAT", "IMAGE", "INT", "INTEGER", "JSON", "LONGTEXT", "MEDIUMINT", "MEDIUMTEXT", "MONEY", "NCHAR", "NTEXT", "NUMERIC", "NVARCHAR", "REAL", "SMALLDATETIME", "SMALLINT",
				"SMALLMONEY", "TEXT", "TIME", "TIMESTAMP", "TINYINT", "TINYTEXT", "VARBINARY", "VARCHAR", "YEAR" });
	}

	@Override
	protected String getUtcDateExpr() {
		// Produces UTC time as 'YYYY-MM-DD HH:MM:SS' text; MsCdcExtractor also appends this
		// expression as the timestamp column on a first load.
		return ("CONVERT(VARCHAR(19), SYSUTCDATETIME(), 120)");
	}
	
	@Override
	protected String getUtcDateSql() {
		return ("SELECT " + getUtcDateExpr());
	}
}
