/*
 * Holds one history record and converts it to and from a pipe-separated line. getAsString writes
 * the type as a one-letter code followed by the table, keys, file id, record count and the two
 * timestamps. getSeqEntry parses such a line leniently: blank, short or malformed input falls back
 * to defaults instead of throwing.
 */
package com.elnenia.flow.ingest.config;

/**
 * Entry for the sequence (extract/load history) in memory.
 * 
 *
 */
public class SeqEntry {
	
	/// Various operations captured in the sequence.
	public static String[] typeCode = { "T", "I", "D", "F", "R", "P", "L", "S", "B", "G" };
	/**
	 * Each constant is an index into typeCode; for example, SEQ_TYPE_DELTA = 2 pairs with "D".
	 */
	public static final int SEQ_TYPE_INITIAL_TAB = 0;
	public static final int SEQ_TYPE_INITIAL = 1;
	public static final int SEQ_TYPE_DELTA = 2;
	public static final int SEQ_TYPE_FILE = 3;
	public static final int SEQ_TYPE_RESET = 4;
	public static final int SEQ_TYPE_PROC_FILE = 5;
	public static final int SEQ_TYPE_LOAD_TAB = 6;
	public static final int SEQ_TYPE_SKIP_INITIAL_TAB_EXT = 7;
	public static final int SEQ_TYPE_ROLLBACK = 8;
	public static final int SEQ_TYPE_DISCARD_FILE = 9;
	
	public int		type;			// 0 - initial table extract, 1 - initial done, 
									// 2 - delta extract, 3 - file generated, 4 - reset, 
									// 5 - processed file, 6 - load table, 7 - skip initial table extract,
									// 8 - rollback, 9 - discard file
	public String 	tabName = "";	// Table involved in the operation (when applicable).
	public String 	fromKey = "";	// From key for initial table extract and delta
	public String 	toKey = "";		// To key for initial table extract and delta
	public long 	recCount;		// Number of records extracted
	public int 		fileId;			// File ID (multiple tables can be part of the same file).
	public String	sourceTimestamp = "";  // time of observed/Identified timestamp of source data 
	public String	serverTimestamp = "";  // time stamp of local server

	/**
	 * Returns the current sequence entry as a string representation.
	 * @return Sequence entry as a string.
	 */
	public String getAsString() {
		// Gives, for example, "D|T1|a|b|5|100|s1|s2"; a type outside 0 to 9 throws
		// ArrayIndexOutOfBoundsException.
		return typeCode[type]+"|"+tabName+"|"+fromKey+"|"+toKey+"|"+fileId+"|"+recCount+"|"+sourceTimestamp+"|"+serverTimestamp;
	}
	@Override
	public String toString() {
		return getAsString();
	}
	
	/**
	 * Build a sequence entry from the string representation specified.
	 * @param line String representation of a sequence entry.
	 * @return SeqEntry object representing the string passed in.
	 */
	public static SeqEntry getSeqEntry(String line) {
		SeqEntry se = new SeqEntry();
		// Null or blank input gives a default entry, whose type is 0 (initial table extract).
		if (line == null || line.trim().isEmpty())
			return se;
		// A limit of -1 keeps trailing empty fields, so "T|x||" yields four fields, not two.
		final String[] fld = line.split("\\|",-1);
		// Lines with fewer than four fields give a default entry.
		if (fld.length < 4)
			return se;
	
		if (fld.length > 0 && fld[0] != null) {
			// An unknown code leaves the type at 0.
			for(int i = 0; i < typeCode.length; i++)
				if (typeCode[i].equals(fld[0])) {
					se.type = i;
					break;
				}
		}
		se.tabName = (fld.length > 1 && fld[1] != null)?fld[1]:"";
		se.fromKey = (fld.length > 2 && fld[2] != null)?fld[2]:"";
		se.toKey = (fld.length > 3 && fld[3] != null)?fld[3]:"";
		// A non-numeric file id or record count becomes 0, and an empty one leaves the default.
		if (fld.length > 4 && fld[4] != null && !fld[4].isEmpty()) {
			try {
				se.fileId = Integer.parseInt(fld[4]);
			} catch (NumberFormatException ex) {
				se.fileId = 0;
			}
		}
		if (fld.length > 5 && fld[5] != null  && !fld[5].isEmpty()) {
			try {
				se.recCount = Long.parseLong(fld[5]);
			} catch (NumberFormatException ex) {
				se.recCount = 0L;
			}
		}
		if (fld.length > 6 && fld[6] != null) 
			se.sourceTimestamp = fld[6];
		if (fld.length > 7 && fld[7] != null) 
			se.serverTimestamp = fld[7];
		return se;
	}
}
