/*
 * Collects the source structure changes mined during a LogMiner batch and reports them when the
 * batch ends. ddlMined records one change per call: the table, the SCN and the DDL text, or no
 * text when only a dictionary mismatch showed that the structure moved. flush logs one warning per
 * changed table, in the order the tables were first seen, and starts over. warn logs a coded
 * warning about the drift reporting itself.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.main.Central;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OracleSchemaDrift {

	/** Changes kept per table and batch; older ones are counted but not listed. */
	static final int MAX_CHANGES_PER_TABLE = 10;

	/** Longest DDL text quoted in a report. */
	static final int MAX_DDL_LENGTH = 200;

	private final Map<String, List<String>> changes = new LinkedHashMap<>();
	private final Map<String, Integer> counts = new LinkedHashMap<>();

	/**
	 * Records a structure change of table. A null ddl means the change was seen only through a
	 * dictionary mismatch; scn 0 means the SCN is not known.
	 */
	public synchronized void ddlMined(String table, long scn, String ddl) {
		if (table == null) {
			return;
		}
		String text = ddl == null ? "structure changed (dictionary mismatch)" : oneLine(ddl);
		String entry = (scn > 0 ? "SCN " + scn + ": " : "") + text;
		List<String> list = changes.computeIfAbsent(table, k -> new ArrayList<>());
		counts.merge(table, 1, Integer::sum);
		if (list.size() < MAX_CHANGES_PER_TABLE && !list.contains(entry)) {
			list.add(entry);
		}
	}

	/** Reports and forgets the changes collected since the last flush. */
	public void flush() {
		Map<String, List<String>> report;
		Map<String, Integer> reportCounts;
		synchronized (this) {
			if (changes.isEmpty()) {
				return;
			}
			report = new LinkedHashMap<>(changes);
			reportCounts = new LinkedHashMap<>(counts);
			changes.clear();
			counts.clear();
		}
		for (Map.Entry<String, List<String>> e : report.entrySet()) {
			int count = reportCounts.getOrDefault(e.getKey(), e.getValue().size());
			Central.log(LOG_TYPE.WARNING, "Warning: Source structure of " + e.getKey() + " changed ("
					+ count + " change" + (count == 1 ? "" : "s") + "): " + String.join("; ", e.getValue()));
		}
	}

	/** Logs a coded warning about structure change reporting. */
	public static void warn(ErrorCode code, String text) {
		Central.log(LOG_TYPE.WARNING, code, text);
	}

	/** Folds the DDL onto one line and shortens it for the report. */
	static String oneLine(String ddl) {
		String s = ddl.replaceAll("\\s+", " ").trim();
		return s.length() > MAX_DDL_LENGTH ? s.substring(0, MAX_DDL_LENGTH) + "..." : s;
	}
}
