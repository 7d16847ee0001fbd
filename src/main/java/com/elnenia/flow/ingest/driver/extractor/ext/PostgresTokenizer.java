/*
 * Parses text change lines of the form `table schema.name: OP: col[type]:value ...` into
 * pipe-delimited row strings ordered and typed by the destination table's metadata. parseLine
 * skips transaction markers, parseTableLine reads the header and operation, readColTokens walks
 * the column list by moving the shared cursor inx along line, and buildRow orders and cleans the
 * values through cleanDelta. When the decoded columns disagree with the metadata, buildRow asks
 * the extractor to refresh the schema and rebuilds the row by column name. Callers read getOp and
 * getDeleteRec after each parse, before the next line overwrites them; mismatch notices are
 * deduplicated across all instances.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.postgres.DebeziumArrayParser;
import com.elnenia.flow.common.postgres.PostgresTemporalUtil;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Parse state lives in instance fields (line, inx, opCode, deleteRec, context), so an instance
 * handles one line at a time; only the mismatch set is static and shared, which is why it is a
 * concurrent set.
 */
public class PostgresTokenizer {
	
	/**
	 * One decoded column; value holds the text after quote handling, and origValue is set only
	 * when value was turned into null, keeping the raw "null" or "unchanged-toast-datum" marker so
	 * callers can tell the two apart.
	 */
	public static class PGDeltaColumn
	{
		public String colName;
		public String colType;
		public String value;
		public String origValue;

		public String toString()
		{
			return "name=" + colName + ",type=" + colType + ",orig=" + origValue + ",val=" + value;
		}

	}

	private final PostgresExtractor ext;
	private RowPGProcessor rowProc;
	protected String line; // input line we are parsing
	
	/**
	 * Cursor shared by every token reader: each one advances it past what it consumed, and the
	 * rewinds in getNameToken and readColTokens depend on it pointing just after the last token.
	 */
	int inx = 0; // parsing index in line
	
	String opCode;  // operation code: first letter of the op, or u/U for updates
	private String deleteRec;  // delete record emitted with a partial update
	

	// Mismatch keys already logged, so each mismatch shape is reported only once.
	private static final Set<String> reportedMismatch = ConcurrentHashMap.newKeySet();
	
	// Logs the message only the first time the key is seen.
	private static void logMismatchOnce(String key, Supplier<String> msg) {
		// Set.add returns false for a key already present, so each shape is logged at most once
		// even under concurrent callers; the message is a Supplier so its text is only built when
		// it will be logged.
		if (reportedMismatch.add(key)) {
			Central.log(LogMessage.LOG_TYPE.INFO, msg.get());
		}
	}

	/**
	 * The key joins code, table, expected names and observed names with '\0' separators, so
	 * ["ab","c"] and ["a","bc"] give different keys and any change in column order or count counts
	 * as a new shape.
	 */
	private static String mismatchShapeKey(String code, String fullTab, MDTable expected,
			List<PGDeltaColumn> observed) {
		StringBuilder key = new StringBuilder(code).append('\0').append(fullTab);
		key.append('\0').append("expected");
		for (MDColumn col : expected.colList) {
			key.append('\0').append(col.colName);
		}
		key.append('\0').append("observed");
		for (PGDeltaColumn col : observed) {
			key.append('\0').append(col.colName);
		}
		return key.toString();
	}

	// Clears the set of already reported mismatches.
	static void resetMismatchLog() {
		reportedMismatch.clear();
	}

	/**
	 * Size of the shared set, i.e. the number of distinct mismatch shapes logged since the last
	 * reset.
	 */
	static int reportedMismatchCount() {
		return reportedMismatch.size();
	}

	/**
	 * ext supplies the database name, table metadata and schema refresh; rowProc is only passed on
	 * to changeDetected when a table's schema must be reloaded.
	 */
	public PostgresTokenizer(PostgresExtractor e, RowPGProcessor rp) {
		ext = e;
		rowProc = rp;
	}

	private String currentLsn; // LSN of the change being parsed (for log context)
	private String currentParseTable; // table being parsed (for log context)

	// Set the latest LSN we are parsing.
	public void setLsn(String lsn) {
		currentLsn = lsn;
	}
	
	/**
	 * Returns an empty string when neither value is known, otherwise space-led pairs such as "
	 * table=<t> lsn=<l>", ready to append to a message.
	 */
	private String errorContext(String table) {
		StringBuilder sb = new StringBuilder();
		if (table != null && !table.isEmpty()) {
			sb.append(" table=").append(table);
		}
		if (currentLsn != null && !currentLsn.isEmpty()) {
			sb.append(" lsn=").append(currentLsn);
		}
		return sb.toString();
	}

	// Attach LSN (and table if known) to an exception message. If the
	// message already includes that context, don't wrap again.
	private Exception withParseContext(Exception e) {
		String ctx = errorContext(currentParseTable);
		// A null message falls back to the class name so the context check and the wrapped message
		// always have text to work with.
		String base = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
		if (!ctx.isEmpty() && !base.contains(ctx)) {
			return new Exception(base + ctx, e);
		}
		return e;
	}
	
	/**
	 * Matches tag literally at the cursor; on success the cursor moves past it, otherwise it stays
	 * put and null is returned, so callers can try an alternative tag from the same spot.
	 */
	public String getFixedToken(String tag) 
	{
		if (line.substring(inx).startsWith(tag))
		{
			inx += tag.length();
			return tag;
		}
		return null;
	}

	/**
	 * Reads one token ending at delimiter or end of line and leaves the cursor after the
	 * delimiter; the cursor must be inside the line on entry. Quoted tokens lose their outer
	 * quotes and must be followed by delimiter or end of line, else null is returned; unquoted
	 * tokens never return null.
	 */
	private String getVarToken(char quote, char delimiter) 
	{
		if (line.charAt(inx) == quote) 
		{
			// parse quoted output.  Logical quotes are doubled. ex:" ""quoted"" "
			int startInx = inx+1;
			int inx2;
			
			StringBuilder tag = new StringBuilder();
			for(;;)
			{
				inx2 = line.indexOf(quote, startInx);
				if (inx2 == -1) 
				{
					return null;
				}
		    	  
				// if there are 2 quote chars then treat this as a logical quote
				if (line.length() > inx2+1 && line.charAt(inx2+1) == quote)
				{
					// Example 'it''s': the first quote found is the first of the pair, so text
					// through it ("it'") is kept and scanning resumes after the second quote,
					// giving "it's".
					tag.append(line, startInx, inx2+1);
					startInx = inx2+2;
					continue;
				}
				
				// if it is EOL or the next char is the delimiter, then we have the end of the value
				if (line.length() == inx2+1)
				{
					tag.append(line, startInx, inx2);
					inx = inx2+1;
					return tag.toString(); 
				}
				else if (line.charAt(inx2+1) == delimiter)
				{
					tag.append(line, startInx, inx2);
					inx = inx2+2;
					return tag.toString(); 
				}
				else // Single quote in the middle of value. Bad data
				{
					return null;
				}
			}
		} 
		else 
		{
			// no quotes
			int inx2 = line.indexOf(delimiter, inx);
			if (inx2 == -1) 
			{
				String tag = line.substring(inx);  // must be at end
				inx = line.length();
				return tag;
			} 
			else 
			{
				String tag = line.substring(inx, inx2);
				inx = inx2 + 1;
				return tag;
			}
		}
	}
	
	
	/**
	 * For "id[integer]:1" this reads up to '[' and returns "id"; a quoted name may contain doubled
	 * quotes.
	 */
	protected String getNameToken() throws Exception
	{
		String tag = getVarToken('"', '[');
		if (tag == null)
			throw new Exception(ErrorCode.PGE290.format("Parse Exception (8) - malformed quoted column name" + errorContext(currentParseTable)));
		if (tag.startsWith("new-tuple: ")) // reached the new tuple: rewind and end the column list
		{
			// Reading across "new-tuple: id[" gives "new-tuple: id"; stepping back by its length
			// plus the consumed '[' leaves the cursor on "new-tuple: " so parseTableLine can match
			// that tag.
			inx -= tag.length() + 1;
			tag = null;
		}
		return tag;
	}
	
	/**
	 * Reads up to ':' and drops the last character, so "integer]:" yields "integer".
	 */
	protected String getTypeToken()
	{
		String tag = getVarToken((char) 0, ':');
		if (tag != null)
			return tag.substring(0, tag.length()-1);
		return null;
	}
	
	/**
	 * Returns whether the value was unquoted, which readColTokens needs because only unquoted
	 * timestamp and date values can be split by spaces.
	 */
	protected boolean getValueToken(PGDeltaColumn dc) throws Exception
	{
		boolean unquoted = (line.charAt(inx) != '\'');
		dc.value = getVarToken('\'', ' ');
		if (!unquoted && dc.value == null)
			throw new Exception(ErrorCode.PGE291.format("Parse Exception (9) - malformed quoted value" + errorContext(currentParseTable)));
		// Only the unquoted words become null: a quoted 'null' stays the four-letter string, while
		// unquoted null and unchanged-toast-datum both become null with the marker kept in
		// origValue.
		if (unquoted && dc.value.equals("null"))
		{
			dc.origValue = dc.value;
			dc.value = null;
		}
		else if (unquoted && dc.value.equalsIgnoreCase("unchanged-toast-datum"))
		{
			dc.origValue = dc.value;
			dc.value = null;
		}
		return unquoted;
	}
	
	
	
	public String getOp()
	{
		return opCode;
	}
	
	public String getDeleteRec()
	{
		return deleteRec;
	}
	
	/**
	 * Zero means the whole line has been consumed, which ends the column loop.
	 */
	protected int getRemain()
	{
		return line.length() - inx;
	}
	
	
	/**
	 * Shows the cursor position and the line as numeric character codes, so parse error messages
	 * reveal hidden or control characters.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Pos " + inx + ":\n");
		sb.append(dumpString(line));
		sb.append('\n');
		return sb.toString();
	}
	
	
	private static String dumpString(String line) {
		if (line == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < line.length(); i++)
		{
			sb.append((int) line.charAt(i) );
			sb.append(' ');
			if (i+1 == 0)
				sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Returns the row string for table lines whose table is known, and null for BEGIN, COMMIT,
	 * ROLLBACK, unknown tables, ignored operations and any other line.
	 */
	public String parseLine(String s) throws Exception
	{
		this.line = s;
		
		if (s.startsWith("BEGIN"))
			return null;
		if (s.startsWith("COMMIT"))
			return null;
		if (s.startsWith("ROLLBACK"))
			return null;
		
		if (s.startsWith("table"))
		{
			try {
				String parsedLine = parseTableLine();
				return parsedLine;
			}
			catch(Exception e)
			{			
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < inx; i++)
				{
					sb.append(" ");
				}
				sb.append("^");
				// The error is logged as recoverable with table and LSN context and then rethrown,
				// so the caller still sees the failure.
				Exception out = withParseContext(e);
				String msg = out.getMessage();
				Central.logRecoverable(LogMessage.LOG_TYPE.ERROR, msg);
				throw out;
			}
		}
		return null;
	}


	/**
	 * Header trace for "table public.t: INSERT: id[integer]:1": "table " is matched, schema
	 * "public" read up to '.', table "t" read up to ':', the space matched, then op "INSERT" read
	 * up to ':'.
	 */
	private String parseTableLine() throws Exception {
		// Reset first so a line that returns early never reports the previous line's delete
		// record.
		deleteRec = null;
		
		currentParseTable = null;

		String val = getFixedToken("table ");
		if (val == null)
			throw new Exception(ErrorCode.PGE285.format("Parse Exception (4)" + errorContext(null) + " <" + this + ">"));
		String schema = getVarToken('"', '.');
		String table = getVarToken('"', ':');

		// The name is joined here without the database; parseColData adds the database before
		// looking up metadata.
		String fullTab = TabUtils.joinEncodedTable(null, schema, table);
		currentParseTable = fullTab;

		val = getFixedToken(" ");
		if (val == null)
			throw new Exception(ErrorCode.PGE286.format("Parse Exception (5)" + errorContext(fullTab) + " <" + this + ">"));
		

		// we need INSERT, DELETE or UPDATE.  update may be split into 2 parts.  If so get after image
		String op = getVarToken((char) 0, ':');
		// First letter of the op (I, D or U); buildRow sets it again and may turn an update into
		// 'u' or 'U'.
		opCode = op.substring(0, 1);
		
		if (op.equals("DELETE"))
		{
			// A DELETE with no tuple data yields no row; a DELETE with data falls through to
			// column parsing below.
			val = getFixedToken(" (no-tuple-data)");
			if (val != null)	// for normal delete record don't do any more check
				return null;	
		}
		else if (op.equals("UPDATE"))
		{
			val = getFixedToken(" old-key: ");
			if (val != null)
			{
				// The old-key columns are parsed only to move the cursor; the row is built
				// from the new tuple with op "UPDATE_new", which still counts as an update in
				// buildRow.
				skipColTokens();  // get past all old-key values
				val = getFixedToken("new-tuple: ");
				if  (val == null)
					throw new Exception(ErrorCode.PGE287.format("Parse Exception (6) - Expected new-tuple after old-key" + errorContext(fullTab) + " <" + this + ">"));
				return parseColData(fullTab, op + "_new");
			}
			// else process this like an insert
		}
		else if (op.equals("INSERT"))
		{
			// normal insert; fall through to parseColData
		}
		else// ignore other operations and go on
			return null;
		
		// INSERT, DELETE with data and UPDATE without old-key all continue here: one space, then
		// the column list.
		val = getFixedToken(" ");
		if (val == null)
			throw new Exception(ErrorCode.PGE289.format("Parse Exception (7)" + errorContext(fullTab) + " <" + this + ">"));

		return parseColData(fullTab, op);
	}
	
	private void skipColTokens() throws Exception {
		// we still parse the line, but we aren't doing anything with it.
		readColTokens();
	}

	/**
	 * Loops until getNameToken signals the start of a new tuple (null name) or the line is fully
	 * consumed; every column is kept, including nulls.
	 */
	private List<PGDeltaColumn> readColTokens() throws Exception {
		List<PGDeltaColumn> colValueList = new ArrayList<PGDeltaColumn>();
		
		for(;;)
		{
			PGDeltaColumn dc = new PGDeltaColumn();
			String token = getNameToken();
			dc.colName = token;
			if (dc.colName == null)
				break;
			dc.colType = getTypeToken();
			boolean unquoted = getValueToken(dc);
			
			// an unquoted timestamp with a space in it shows up as multiple unquoted tokens.  Handle this by getting the next token and
			// adding it to the value
			if (unquoted && dc.colType.startsWith("timestamp") && dc.value != null && getRemain() != 0)
			{
				// Example: unquoted 2020-01-01 10:00:00 arrives as "2020-01-01" then "10:00:00";
				// the two tokens are joined with one space.
				String tsDate = dc.value;
				getValueToken(dc);  // get time now
				dc.value = tsDate + " " + dc.value;
			}
			
			// next, grab "BC" text.  we will need this for timestamp and date to figure out if it is a neg year
			if (unquoted && (dc.colType.startsWith("timestamp") || dc.colType.startsWith("date")) && dc.value != null && getRemain() != 0)
			{
				// Peeks at the next token; only an exact "BC" is absorbed, otherwise the cursor
				// goes back so that text is read as the next column's name.
				int savedInx = inx;
				token = getVarToken('\'', ' ');
				if ("BC".equals(token))
					dc.value = dc.value + " BC";
				else
					inx = savedInx;  // We didn't find BC, so rewind.  It is another column
			}
			colValueList.add(dc);
			
			if (getRemain() == 0)
				break;
		}
		return colValueList;
	}
	
	/**
	 * Returns null, so no row is produced, when the extractor has no metadata for the table.
	 */
	protected String parseColData(String tab, String op) throws Exception 
	{
		String fullTab = TabUtils.joinEncodedDb(ext.getDb(), tab);
		MDTable mdt = ext.getTable(fullTab);
		if (mdt == null)
			return null;
		
		List<PGDeltaColumn> colValueList = readColTokens();
		return buildRow(fullTab, mdt, op, colValueList);
	}

	/**
	 * Entry point for columns decoded elsewhere; it resets the per-row state itself and adds table
	 * and LSN context to any error before logging and rethrowing it.
	 */
	public String buildRow(String tab, String op, List<PGDeltaColumn> colValueList)  throws Exception
	{
		deleteRec = null;
		currentParseTable = tab;
		try
		{
			String fullTab = TabUtils.joinEncodedDb(ext.getDb(), tab);
			MDTable mdt = ext.getTable(fullTab);
			return (mdt == null) ? null : buildRow(fullTab, mdt, op, colValueList);
		}
		catch(Exception e)
		{
			Exception out = withParseContext(e);
			Central.logRecoverable(LogMessage.LOG_TYPE.ERROR, out.getMessage());
			throw out;
		}
	}

	private String buildRow(String fullTab, MDTable mdt, String op, List<PGDeltaColumn> colValueList)
			throws Exception {
		opCode = op.substring(0, 1);
		// A table flagged at startup is refreshed before its first row, and before later rows
		// until a refresh succeeds; the metadata is fetched again, since the refresh may replace it.
		if (mdt.changedOnStartup)
		{
			ext.changeDetected(fullTab, rowProc);
			if (ext.hasTableChanged(fullTab)) mdt.changedOnStartup = false;
			mdt = ext.getTable(fullTab);
		}

		StringBuilder sb = new StringBuilder();

		// A table the extractor already reports as changed starts in mismatch mode, so the row is
		// built only by the name-based rebuild below.
		boolean mismatch = ext.hasTableChanged(fullTab);

		// DDL changes a table without deleting it.  As such, we can detect this immediately if number of columns don't match
		// or the column names don't match

		HashMap<String,String> valueMap = new HashMap<String,String>();
		// Name lookup for the rebuild; a repeated name keeps its last value, and a column with a
		// null value looks the same as an absent one.
		for(PGDeltaColumn dc : colValueList)
			valueMap.put(dc.colName, dc.value);

		// Covers "UPDATE" and "UPDATE_new"; only updates collect the masked record in dsb.
		boolean isUpdate = op.startsWith("UPDATE") && !op.endsWith("_old");
		StringBuilder dsb = isUpdate ? new StringBuilder() : null;
		HashMap<String,PGDeltaColumn> byName = null;
		if (isUpdate)
		{
			byName = new HashMap<String,PGDeltaColumn>();
			for(PGDeltaColumn dc : colValueList)
				byName.put(dc.colName, dc);
		}
	
		int len = colValueList.size();
		
		// check length mismatch
		if (!mismatch && len != mdt.colList.size() && !op.equals("DELETE"))
		{
			// DELETE is excluded because its record may carry fewer columns than the table;
			// missing ones are filled with *NULL* below.
			mismatch = true;
			int expectedCols = mdt.colList.size();
			int observedCols = len;
			logMismatchOnce(mismatchShapeKey("PGT288", fullTab, mdt, colValueList),
					() -> "Info(PGT288): length mismatch - tab=" + expectedCols + ",log=" + observedCols
							+ " table=" + fullTab + errorContext(null));
		}

		
		// Delete values are placed in the destination's column order by name, so a shorter delete
		// record still yields one field per table column.
		if (op.equals("DELETE"))
		{
			HashMap<String,PGDeltaColumn>  colValueIndex = new HashMap<String,PGDeltaColumn>();
			for(PGDeltaColumn dc : colValueList)
				colValueIndex.put(dc.colName, dc);
			
			// build delete records by reordering the values to be the order in the destination.  simplifies later processing
			for(MDColumn mc : mdt.colList)
			{
				PGDeltaColumn dc = colValueIndex.get(mc.colName);
				if (dc != null)
				{
					String val = cleanDelta(dc.value, mc);
					sb.append(val);
				}
				else
					sb.append("*NULL*");
				sb.append('|');
			}
		}
		else
		{
			// Columns are compared by position; the first name that differs switches to mismatch
			// mode and the fields built so far are discarded by the rebuild.
			for(int i = 0; i < len; i++)
			{
				PGDeltaColumn dc = colValueList.get(i);
				
				// once a mismatch is found, the row is rebuilt from the new schema below
									
				if (mismatch) {
					;  // do nothing in mismatch mode
				} else {
			
					// Indexing is in range here because mismatch mode would already be set if the
					// counts differed.
					MDColumn mc = mdt.colList.get(i);
					if (!dc.colName.equals(mc.colName))
					{
						String expectedCol = mc.colName;
						String observedCol = dc.colName;
						logMismatchOnce(mismatchShapeKey("PGT296", fullTab, mdt, colValueList),
								() -> "Info(PGT296): col mismatch - tab=" + expectedCol + ",log=" + observedCol
										+ " table=" + fullTab + errorContext(null));
						mismatch = true;
					} else {
					
						String val = cleanDelta(dc.value, mc);
						sb.append(val);
						sb.append('|');
						if (isUpdate)
						{
							dsb.append(maskValue(dc, val, mc));
							dsb.append('|');
						}
					}
				}
			}
		}
		
		if (mismatch) // if a problem was detected, do the full schema change and rebuild the row
		{
			// The refresh must run before the table is fetched again, so the rebuild uses the
			// refreshed column list; log columns missing from it are dropped and table columns
			// missing from the log become *NULL*.
			ext.changeDetected(fullTab, rowProc);
			mdt = ext.getTable(fullTab);
			sb = new StringBuilder();
			if (isUpdate)
				dsb = new StringBuilder();
			for(MDColumn mc : mdt.colList)
			{
				String raw = valueMap.get(mc.colName);
				String val;
				if (raw == null)
					val = "*NULL*";
				else
					val = cleanDelta(raw, mc);
				sb.append(val);
				sb.append('|');
				if (isUpdate)
				{
					dsb.append(maskValue(byName.get(mc.colName), val, mc));
					dsb.append('|');
				}
			}								
		}


		// Choose between the two update encodings. A partial update ('u' plus the
		// delete record) is emitted when the log could not carry the full row
		// (unchanged-toast-datum) or the decoded row does not match the live table;
		// otherwise a full update ('U') is emitted.
		if (isUpdate && needsDuPartialUpdate(colValueList, mdt, op))
		{
			// A partial update carries the masked record in deleteRec; for full updates and
			// non-updates deleteRec is cleared so callers never see a stale one.
			opCode = "u";
			deleteRec = dsb.toString();
		}
		else
		{
			if (isUpdate)
				opCode = "U";
			deleteRec = null;
		}

		return sb.toString();
	}

	/**
	 * True when an UPDATE should be emitted as a partial update ('u'): the log
	 * could not carry the full after-image, or the decoded row does not match the
	 * live table columns by count and order.
	 *
	 * @param colValueList decoded change-record columns for the new tuple
	 * @param mdt          the live table being applied
	 * @param op           the op string from parseColData
	 */
	private static boolean needsDuPartialUpdate(List<PGDeltaColumn> colValueList, MDTable mdt, String op)
	{
		// Upstream could not emit the full after-image.
		if (hasUnchangedToastDatum(colValueList))
			return true;

		// DELETE is decided solely by the unchanged-toast-datum check above.
		if (op.equals("DELETE"))
			return false;

		// The decoded row must match the live table's columns by count and order.
		int len = colValueList.size();
		// mdt here is the table after any refresh in buildRow, so a row rebuilt against the new
		// schema can still be emitted as partial if the log's column order differs.
		if (len != mdt.colList.size())
			return true;
		for (int i = 0; i < len; i++)
			if (!colValueList.get(i).colName.equals(mdt.colList.get(i).colName))
				return true;
		return false;
	}

	/**
	 * True if any column on the change carries the "unchanged-toast-datum" marker.
	 * The value is already null (see getValueToken), with the marker kept in origValue.
	 */
	private static boolean hasUnchangedToastDatum(List<PGDeltaColumn> colValueList)
	{
		for (PGDeltaColumn dc : colValueList)
			if (dc.origValue != null && dc.origValue.equalsIgnoreCase("unchanged-toast-datum"))
				return true;
		return false;
	}
	
	private String maskValue(PGDeltaColumn dc, String cleanedValue, MDColumn mc) {
		// A column counts as present when it has a value or was an explicit SQL null; absent and
		// unchanged-toast columns stay *NULL*.
		boolean present = (dc != null) && (dc.value != null || "null".equals(dc.origValue));
		if (!present)
			return "*NULL*";
		if (!"*NULL*".equals(cleanedValue))
			return cleanedValue;
		// A present column that cleans to *NULL* (explicit null, or NaN turned to null) gets a
		// placeholder that parses in its destination type, e.g. "{}" for JSON or "0" for INT.
		String dummy = maskDummy(mc);
		return (dummy != null) ? dummy : "*NULL*";
	}

	private String maskDummy(MDColumn mc) {
		String dest = (ext != null) ? ext.mapColTypeOrNull(mc) : null;
		return dummyForDestType(dest);
	}

	// Returns a parseable placeholder value for the destination type.
	// Null or unrecognized types fall through to "x".
	static String dummyForDestType(String destType) {
		// Order matters: DATETIME and TIMESTAMP are tested before DATE and TIME because they share
		// those prefixes.
		if (destType == null)
			return "x";
		String t = destType.trim().toUpperCase();
		if (t.startsWith("JSON"))
			return "{}";
		if (t.startsWith("DATETIME") || t.startsWith("TIMESTAMP"))
			return "2000-01-01 00:00:00";
		if (t.startsWith("DATE"))
			return "2000-01-01";
		if (t.startsWith("TIME"))
			return "00:00:00";
		if (t.startsWith("INT") || t.startsWith("SMALLINT") || t.startsWith("BIGINT") || t.startsWith("MEDIUMINT") || t.startsWith("TINYINT") || t.startsWith("BIT") || t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.startsWith("FLOAT") || t.startsWith("DOUBLE") || t.startsWith("REAL"))
			return "0";
		return "x";
	}
	

	public String cleanDelta(String value, MDColumn col) 
	{
		// Maps one Postgres text value into the form the destination expects, chosen by the
		// metadata type; any null outcome becomes the "*NULL*" field marker.
		String type = col.colType;
		// a dropped column (procType 1) is written as a single space
		if (col.procType == 1)
			value = " ";
		else
		{
			if (value != null)
			{
				// values outside the destination's date range are mapped to its limits
				if (((value.equalsIgnoreCase("Infinity") || value.equalsIgnoreCase("-Infinity") || value.equalsIgnoreCase("NaN") || value.endsWith(" BC")) && (type.equalsIgnoreCase("DATE"))))
				{
					if (value.equalsIgnoreCase("Infinity"))
						value = "9999-12-31";
					else if (value.equalsIgnoreCase("-Infinity"))
						value = "1000-01-01";
					else if (value.equalsIgnoreCase("NaN")) // No representation for NaN
						value = null;
					else if (value.toUpperCase().endsWith(" BC"))
						value = "1000-01-01";
					else
						value = null;
				}
				else if (((value.equalsIgnoreCase("Infinity") || value.equalsIgnoreCase("-Infinity") || value.equalsIgnoreCase("NaN") || value.endsWith(" BC"))
						&& (type.equalsIgnoreCase("TIMESTAMP") || type.equalsIgnoreCase("TIMESTAMPTZ") || type.equalsIgnoreCase("DATETIME"))))
				{
					if (value.equalsIgnoreCase("Infinity"))
						value = "9999-12-31 00:00:00.000000";
					else if (value.equalsIgnoreCase("-Infinity"))
						value = "1000-01-01 00:00:00.000000";
					else if (value.equalsIgnoreCase("NaN")) // No representation for NaN
						value = null;
					else if (value.toUpperCase().endsWith(" BC"))
						value = "1000-01-01 00:00:00.000000";
					else
						value = null;
				}
				else if ((value.equalsIgnoreCase("Infinity") || value.equalsIgnoreCase("-Infinity") || value.equalsIgnoreCase("NaN"))
						&& (type.equalsIgnoreCase("FLOAT8") || type.equalsIgnoreCase("FLOAT4") || type.equalsIgnoreCase("DOUBLE PRECISION") || type.equalsIgnoreCase("REAL") || (type.equalsIgnoreCase("NUMERIC") || type.equalsIgnoreCase("DECIMAL"))))
				{
					// infinity and NaN are stored as NULL
					value = null;
				}
				else if (type.equals("money"))
					value = cleanMoney(value);
				else if (type.equals("timestamp with time zone") || type.equals("timestamptz"))
				{
					try {
						// If normalizing fails a warning is logged and the raw value is kept, so
						// the row is still emitted.
						value = PostgresTemporalUtil.normalizePgTimestamptzText(value);
					} catch (RuntimeException ex) {
						Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.PGT541,
								"Unable to normalize TIMESTAMPTZ value " + value + " - " + ex);
					}
				}
				else if (type.equalsIgnoreCase("TSTZRANGE") || type.equalsIgnoreCase("TSTZMULTIRANGE"))
				{
					try {
						value = PostgresTemporalUtil.normalizeTstzRangeText(value);
					} catch (RuntimeException ex) {
						Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.PGT542,
								"Unable to normalize range value " + value + " for type " + type + " - " + ex);
					}
				}
				else if (type.equals("text[]") || type.endsWith("[]") || type.startsWith("_"))
				{
					// arrays in { } are shipped as json
					if (value.startsWith("{") && value.endsWith("}"))
					{
						// Only values wrapped in braces are converted to JSON and cleaned; other
						// array values pass through unchanged.
						value = DebeziumArrayParser.parseArrayToJson(value, type);						
						value = ext.clean(value);
					}
				}
				else if (type.equalsIgnoreCase("BOOL") || type.equalsIgnoreCase("BOOLEAN"))
				{
					if (value != null)
					{
						// t/true and f/false become 1 and 0; any other text is kept as is.
						if (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true"))
							value = "1";
						else if (value.equalsIgnoreCase("f") || value.equalsIgnoreCase("false"))
							value = "0";
					}
				}
				else if (type.equalsIgnoreCase("DATE"))
				{
					// Examples: "0999-05-10" becomes "1999-05-10", and afterwards "2020-00-15"
					// becomes "2020-01-15".
					if (value != null && value.equals("0000:00:00")) // bogus zero date
						value = "1000-01-01";
					else if (value.length() >= 4 && value.charAt(0) == '0')
						value = "1" + value.substring(1);   // year 0xyz becomes 1xyz
						
					if (value != null)
						value = value.replaceAll("-00", "-01");   // a zero month or day field becomes 1
				}
				else if (PostgresExtractor.isTimetz(type))
				{
					// normalize TIMETZ to a UTC time
					try {
						value = PostgresTemporalUtil.normalizePgTimetzToUtcTime(value);
					} catch (RuntimeException ex) {
						Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.PGT543,
								"Unable to normalize TIMETZ value " + value + " - " + ex);
					}
				}
				else if (type.equalsIgnoreCase("TIME"))
					;
				else if (type.equalsIgnoreCase("timestamp without time zone") || type.equals("timestamp") || type.equalsIgnoreCase("DATETIME"))
					value = PostgresTemporalUtil.normalizePgTimestampLocalText(value);
				else if (type.equalsIgnoreCase("NUMERIC") || type.equalsIgnoreCase("DECIMAL"))
				{
					// limit the scale to 30 and strip trailing zeros when precision exceeds 65
					try {
						// Example: a value with 31 decimal places is rounded half up to 30; above
						// 65 digits of precision trailing zeros are stripped and a warning logged.
						// Unparseable text becomes null.
						BigDecimal bd = new BigDecimal(value);
						if (bd.scale() > 30) {
							bd = bd.setScale(30, RoundingMode.HALF_UP);
						}

						if (bd.precision() > 65) {
							Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.JDE230, "Numeric value precision exceeds limit: " + value);
							bd = bd.stripTrailingZeros();
						}

						value = bd.toString();
					} catch (NumberFormatException e) {
						Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.JDE231, "Invalid numeric value: " + value);
						value = null;
					}
				}
				else if (type.equalsIgnoreCase("BYTEA"))
				{
					value = normalizePgByteaHex(value);
				}
				else if (type != null && (type.toUpperCase().startsWith("VARBIT") || type.toUpperCase().startsWith("BIT VARYING")))
				{
					// VARBIT and BIT VARYING are tested before the BIT branch because both start
					// with "BIT".
					value = normalizePgBitLiteral(value);
				}
				else if (type != null && type.toUpperCase().startsWith("BIT"))
				{
					// bit(N) is written as its decimal value
					value = PostgresExtractor.pgBitStringToDecimal(normalizePgBitLiteral(value));
				}
				else
					value = ext.clean(value);
			}							
		}
		
		// Every path that nulls the value ends here, so callers never receive a Java null.
		if (value == null)
			value = "*NULL*";
		
		return value;
	}

	/**
	 * Strips an optional \x prefix from a PG bytea hex value; null passes through.
	 */
	static String normalizePgByteaHex(String value)
	{
		if (value == null)
			return null;
		// Example: "\x0aff" becomes "0aff".
		if (value.length() >= 2 && value.charAt(0) == '\\' && (value.charAt(1) == 'x' || value.charAt(1) == 'X'))
			return value.substring(2);
		return value;
	}

	/**
	 * Converts a PG bit-string literal B'<bits>' to bare bits; anything else
	 * (already-bare values, empty, or null) passes through.
	 */
	static String normalizePgBitLiteral(String value)
	{
		if (value == null)
			return null;
		// Example: "B'101'" becomes "101"; a value of exactly "B''" becomes the empty string.
		if (value.length() >= 3 && (value.charAt(0) == 'B' || value.charAt(0) == 'b') && value.charAt(1) == '\''
				&& value.charAt(value.length() - 1) == '\'')
			return value.substring(2, value.length() - 1);
		return value;
	}

	
	// clean data that was read as a money type into a plain decimal number.
	public static String cleanMoney(String s)
	{
		// Empty input and the "*NULL*" marker pass through unchanged.
		if (s == null || s.length() == 0 || s.equals("*NULL*"))
			return s;

		String value = s.trim();
		boolean negative = false;

		// Accounting-style negation, e.g. ($1,234.00).
		if (value.startsWith("(") && value.endsWith(")")) {
			negative = true;
			value = value.substring(1, value.length() - 1).trim();
		}

		// Sign handling: '-' may be leading, trailing or next to a currency symbol.
		// Strip the signs, then only retain digits and separators.
		if (value.startsWith("-")) {
			negative = true;
			value = value.substring(1).trim();
		}
		if (value.endsWith("-")) {
			negative = true;
			value = value.substring(0, value.length() - 1).trim();
		}
		// Catches a minus inside the text, e.g. "$-5.00", after the leading and trailing forms
		// were stripped.
		if (!negative && value.indexOf('-') >= 0)
			negative = true;
		// Only digits, commas and dots survive; if nothing remains the original input is returned.
		value = keepNumericSeparators(value);
		if (value.length() == 0)
			return s;

		int lastComma = value.lastIndexOf(',');
		int lastDot = value.lastIndexOf('.');
		// Example: "1,234.56" has the dot right-most, so commas are dropped and the dot stays
		// decimal; "1.234,56" drops dots and turns the comma into the decimal point.
		if (lastComma >= 0 && lastDot >= 0) {
			// The right-most separator is the decimal separator; the other is grouping.
			if (lastComma > lastDot) {
				value = value.replace(".", "");
				int at = value.lastIndexOf(',');
				value = value.substring(0, at).replace(",", "") + "." + value.substring(at + 1);
			} else {
				value = value.replace(",", "");
				int at = value.lastIndexOf('.');
				value = value.substring(0, at).replace(".", "") + "." + value.substring(at + 1);
			}
		} else if (lastComma >= 0) {
			value = normalizeDecimalSeparator(value, ',');
		} else if (lastDot >= 0) {
			value = normalizeDecimalSeparator(value, '.');
		}

		// Example: "($1,234.56)" reaches here as "1234.56" and becomes "-1234.56".
		if (negative && !value.equals("0") && !value.startsWith("-"))
			value = "-" + value;

		try {
			// BigDecimal checks the result and toPlainString avoids exponent notation; unparseable
			// text returns the original input.
			return new BigDecimal(value).toPlainString();
		} catch (Exception ex) {
			// return the original value if it cannot be parsed
			return s;
		}
	}

	private static String normalizeDecimalSeparator(String value, char separator) {
		int last = value.lastIndexOf(separator);
		if (last < 0)
			return value;
		// A separator followed by one or two characters is read as decimal ("1,5" becomes "1.5");
		// otherwise it is grouping and removed ("1.234" becomes "1234").
		int digitsAfter = value.length() - last - 1;
		boolean isDecimal = digitsAfter > 0 && digitsAfter <= 2;
		if (!isDecimal)
			return value.replace(String.valueOf(separator), "");
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == separator) {
				if (i == last)
					sb.append('.');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String keepNumericSeparators(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Drops currency symbols, spaces, letters and signs; the sign was already recorded by
			// cleanMoney.
			if ((c >= '0' && c <= '9') || c == ',' || c == '.')
				sb.append(c);
		}
		return sb.toString();
	}
	
}
