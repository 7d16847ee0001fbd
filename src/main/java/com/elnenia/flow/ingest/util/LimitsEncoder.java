/*
 * Packs a row count and a byte size into one 32-character uppercase hex string, 16 digits per
 * value, and unpacks it again; decode returns a zero pair for a null or wrong-length string, and
 * also returns one, after logging, when a half is not valid hex.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

	/**
	 * Encode and decode provided values
	 */
	public class LimitsEncoder {

		public static class ValuesPair {
			public long rows = 0;
			public long size = 0;
			ValuesPair(long rows, long size) {
				this.rows = rows;
				this.size = size;
			}
		}
		public static String encode(long rows, long size) {
			// For example, encode(5, 4096) gives 0000000000000005 followed by 0000000000001000.
			return String.format("%016X", rows) + String.format("%016X", size);
		}
		public static ValuesPair decode(String encodedValue) {
			if (encodedValue == null || encodedValue.length() != 32) {
				return(new ValuesPair(0,0));
			}
			try {
				long rows = Long.parseLong(encodedValue.substring(0, 16), 16);
				long size = Long.parseLong(encodedValue.substring(16), 16);
				return(new ValuesPair(rows, size));
			} catch (NumberFormatException e) {
				Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value parsing for " + encodedValue + " : " + e.getMessage());
				return(new ValuesPair(0,0));
			}
		}

	}
