/*
 * Builds the extraction SELECT for one table. A first load reads the base table, optionally
 * bounded by a slice key, and stamps rows with the current UTC time. Later loads read the table's
 * cdc change table joined to lsn_time_mapping, between two LSN placeholders bound by the caller,
 * and stamp each row with its transaction begin time.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.ingest.driver.extractor.MDTable;

public class MsCdcExtractor extends MsjdbcExtractor {
	@Override
	protected String getExtractSql(MDTable tab, boolean firstLoad, String fromKey, String toKey, String sliceKey) {
		StringBuffer sb = new StringBuffer();
		char extType = tab.xferType.charAt(0);  // Full or CDC transfer (F or C)

		sb.append("SELECT\n");
		// Operation letters appear only on incremental CDC runs; a non-first-load 'F' transfer
		// still reads the change table but tags every row 'A'.
		if (!firstLoad && extType != 'F') {
			sb.append("\tCASE WHEN __$operation = 1 THEN 'D'\n\t\tWHEN __$operation = 2 THEN 'I'\n\t\tWHEN __$operation = 3 THEN 'd'\n\t\tWHEN __$operation = 4 THEN 'i'\n\tEND\n");
		} else
			sb.append("'A'");
		
		sb.append(getExtractColList(tab));  // User column list

		if (firstLoad)
			sb.append("," + getUtcDateExpr());
		else
			sb.append(",CONVERT(VARCHAR, b.tran_begin_time, 21)");

		sb.append("\n");
		sb.append("FROM ");
		if (!firstLoad) {
			sb.append(
					(tab.db == null ? "" : wrap(tab.db) + ".") + 
					"cdc.\"" + tab.schema + "_" + tab.table + "_ct\" a\n" +
					"LEFT OUTER JOIN cdc.lsn_time_mapping b\n" + 
					"ON a.__$start_lsn = b.start_lsn\n" + 
					"WHERE CONVERT(VARCHAR(255), __$start_lsn, 1) > ?\n" +
					"AND   CONVERT(VARCHAR(255), __$start_lsn, 1) <= ?");
		}

		else {
			if (tab.db != null) {
				sb.append("\"" + tab.db + "\"");
				sb.append(".");
			}
			sb.append("\"" + tab.schema + "\"");
			sb.append(".");
			sb.append("\"" + tab.table + "\"");

			if (sliceKey != null) {
				// Half-open slice: from is inclusive and to is exclusive, so adjacent slices never
				// overlap.
				sb.append("\nWHERE " + sliceKey + " >= ?");
				sb.append("\nAND   " + sliceKey + " < ?");
			} 
		}
		return(sb.toString());
	}
}
