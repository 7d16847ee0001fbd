/*
 * Keeps Oracle date and timestamp text inside the destination DATETIME range. clamp takes the
 * canonical UTC form "yyyy-MM-dd HH:mm:ss[.ffffff]" that the redo tokenizer and the full extract
 * produce: a year before 1000, or a negative year, becomes 1000-01-01 00:00:00, and a year past
 * 9999 becomes the last second of 9999, keeping as many fraction digits as the input had. Any
 * other text, and null, is returned unchanged.
 */
package com.elnenia.flow.common.oracle;

public final class OracleTemporal {

	/** The earliest DATETIME value the destination accepts. */
	public static final String MIN_DATETIME = "1000-01-01 00:00:00";

	/** The latest DATETIME value the destination accepts, to the second. */
	public static final String MAX_DATETIME = "9999-12-31 23:59:59";

	static final int MIN_YEAR = 1000;
	static final int MAX_YEAR = 9999;

	private OracleTemporal() {
	}

	/**
	 * Clamps a UTC date-time to the destination range. Example: "0044-03-15 12:00:00" gives
	 * "1000-01-01 00:00:00", "2001-07-20 09:59:54.5" is returned as is.
	 */
	public static String clamp(String ts) {
		if (ts == null) {
			return null;
		}
		String s = ts.trim();
		boolean negative = s.startsWith("-");
		int dash = s.indexOf('-', negative ? 1 : 0);
		if (dash <= (negative ? 1 : 0)) {
			// no leading year: not a date-time this method knows
			return ts;
		}
		int year;
		try {
			year = Integer.parseInt(s.substring(negative ? 1 : 0, dash));
		} catch (NumberFormatException ex) {
			return ts;
		}
		if (negative || year < MIN_YEAR) {
			return MIN_DATETIME;
		}
		if (year > MAX_YEAR) {
			// Keep the fraction width of the input, so ".123" gives ".999".
			int dot = s.indexOf('.', dash);
			int digits = 0;
			if (dot >= 0) {
				while (dot + 1 + digits < s.length() && Character.isDigit(s.charAt(dot + 1 + digits))) {
					digits++;
				}
			}
			return digits == 0 ? MAX_DATETIME : MAX_DATETIME + "." + "999999999".substring(0, Math.min(digits, 9));
		}
		return ts;
	}
}
