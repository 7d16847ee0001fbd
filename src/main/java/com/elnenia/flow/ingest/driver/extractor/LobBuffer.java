/*
 * Pairs the delete and update halves of a change so the update can be rebuilt with values the
 * delete record lacks. A record is a pipe-separated string: three header fields, with field 1 as
 * the xid, then the value payload in field 3. addRecord parks an update under a key built from its
 * delete record, isInBuffer tests for one, and getUpdateRecord takes it out and merges in values
 * from a later record. Both maps hold at most 100 entries, dropping the oldest first.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.util.IngestException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LobBuffer {
	public static final int REC_XID_INX = 1;
	public static final int BUF_SIZE = 100;

	/**
	 * Keeps insertion order, so once 101 entries exist the oldest is removed. A pair evicted this
	 * way later makes getUpdateRecord throw LBF082.
	 */
	LinkedHashMap<String, String> recMap = new LinkedHashMap<String, String>() {
		static final long serialVersionUID = 1;

		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > BUF_SIZE;
		}
	};

	/**
	 * Used as an ordered set of xids with empty values. It gives a quick miss in isInBuffer before
	 * any key is built.
	 */
	LinkedHashMap<String, String> xidSet = new LinkedHashMap<String, String>() {
		static final long serialVersionUID = 1;

		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > BUF_SIZE;
		}
	};

	public void addRecord(String delRecStr, String uRecStr) {
		String dRec = getDRecord(delRecStr);
		// The split limit of 4 keeps any pipes in the payload inside field 3.
		String[] delRecord = delRecStr.split("\\|", 4);
		recMap.put(dRec, uRecStr);
		xidSet.put(delRecord[REC_XID_INX], "");
	}

	public String getUpdateRecord(String delRecStr, String yRecord[]) {
		String dRec = getDRecord(delRecStr);
		// Removing the entry means each parked update can be used only once.
		String prevRecStr = recMap.remove(dRec);
		// this should never happen. if so we may have a hole in our capture
		if (prevRecStr == null) {
			throw new IngestException(ErrorCode.LBF082.format("Record does not exist for " + dRec));
		}

		String prevRecord[] = prevRecStr.split("\\|", 4);
		String delRecord[] = delRecStr.split("\\|", 4);

		String dValues[] = Driver.parse2(delRecord[3]);
		String uValues[] = Driver.parse2(prevRecord[3]);
		String yValues[] = Driver.parse2(yRecord[3]);

		if (dValues.length != yValues.length || yValues.length != uValues.length) {
			throw new IngestException(ErrorCode.LBF089.format("Record does not match" + "\n\td=<"
					+ Arrays.toString(dValues) + "\n\tu=<" + Arrays.toString(uValues) + "\n\ty=<"
					+ Arrays.toString(yValues)));
		}

		// A value empty in the delete record but present in yRecord is appended to the stored
		// value. For example, d="", u="abc", y="def" gives "abcdef".
		for (int i = 0; i < dValues.length; i++) {
			if (dValues[i].length() == 0 && yValues[i].length() > 0) {
				uValues[i] = uValues[i] + yValues[i];
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < uValues.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(Driver.cleanForJdbc(uValues[i]));
		}

		// The header comes from the stored update record, and the merged payload is rejoined with
		// each value passed through cleanForJdbc.
		return prevRecord[0] + "|" + prevRecord[1] + "|" + prevRecord[2] + "|" + sb;
	}

	public boolean isInBuffer(String delRecStr) {
		String[] delRecord = delRecStr.split("\\|", 4);
		String xid = delRecord[REC_XID_INX];
		if (!xidSet.containsKey(xid)) {
			return false;
		}
		String dRec = getDRecord(delRecord);
		return recMap.containsKey(dRec);
	}

	private String getDRecord(String rec[]) {
		// Field 2 is blanked, so records that differ only there share a key. For example,
		// "a|x|7|v" gives "a|x||v".
		return rec[0] + "|" + rec[1] + "||" + rec[3];
	}

	private String getDRecord(String line) {
		String rec[] = line.split("\\|", 4);
		return rec[0] + "|" + rec[1] + "||" + rec[3];
	}
}
