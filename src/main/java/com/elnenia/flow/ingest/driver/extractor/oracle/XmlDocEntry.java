/*
 * Collects one XML document column change that is spread over XML DOC BEGIN, WRITE and END redo
 * rows. parseBegin reads the BEGIN row's SELECT or UPDATE text into schema, table, column and
 * where clause. Each WRITE row then goes through appendWrite, which counts rows and either appends
 * the extracted payload to value or records a NULL assignment. getXmlValue and isNullDoc report
 * the assembled result.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import java.util.Locale;

public class XmlDocEntry { 

    public static final String OP_BEGIN = "XML DOC BEGIN";
    public static final String OP_WRITE = "XML DOC WRITE";
    public static final String OP_END   = "XML DOC END";

    /** The XML DOC operation names as a quoted SQL list */
    public static final String OPERATION_SQL_LIST = "'" + OP_BEGIN + "','" + OP_WRITE + "','" + OP_END + "'";
    
    public String schema;
    public String table;
    public String col;
    public String where;
    /**
     * Payload chunks, concatenated in write order.
     */
    public StringBuilder value = new StringBuilder();
    public String xid;
    /**
     * Becomes true once a second non-empty write arrives.
     */
    public boolean splitEntry = false;
    public int writeCount = 0;
    /**
     * Set by a NULL assignment and cleared when a later write brings a payload.
     */
    public boolean nullDoc = false;

    /**
     * Exact, case-sensitive match against the three operation names.
     */
    public static boolean isXmlDocOp(String op) {
    	return OP_BEGIN.equals(op) || OP_WRITE.equals(op) || OP_END.equals(op);
    }

    public static boolean isXmlDocBegin(String op) {
    	return OP_BEGIN.equals(op);
    }

    /**
     * Parse an XML DOC BEGIN record.
     * Accepted SQL_REDO shapes, with an optional "XML DOC BEGIN:" prefix:
     *   "SELECT <col> FROM [<schema>.]<table> WHERE ...;"
     *   "UPDATE [<schema>.]<table> [a] SET [a.]<col> = ... WHERE ...;"
     */
    public static XmlDocEntry parseBegin(String sqlRedo, String xid) {
    	// Returns null for null input, an unrecognised verb or a failed sub-parse, so callers get
    	// either a complete entry or nothing.
    	if (sqlRedo == null)
    		return null;
    	String s = sqlRedo.trim();
    	String lower = s.toLowerCase(Locale.ROOT);
    	// The prefix is detected on the lowercased copy but cut from the original, which keeps the
    	// case of identifiers.
    	if (lower.startsWith("xml doc begin:")) {
    		s = s.substring("xml doc begin:".length()).trim();
    		lower = s.toLowerCase(Locale.ROOT);
    	}

    	XmlDocEntry xe = new XmlDocEntry();
    	xe.xid = xid;

    	if (lower.startsWith("select ")) {
    		if (!parseSelectBegin(s, xe)) {
    			return null;
    		}
    	} else if (lower.startsWith("update ")) {
    		if (!parseUpdateBegin(s, xe)) {
    			return null;
    		}
    	} else {
    		return null;
    	}
    	return xe;
    }

    /** SELECT "COL" FROM SCHEMA."TABLE" WHERE ...; */
    private static boolean parseSelectBegin(String s, XmlDocEntry xe) {
    	// SELECT "DOC" FROM HR."EMP" WHERE id = 1; gives col DOC, schema HR, table EMP and where
    	// "id = 1".
    	int fromInx = indexOfIgnoreCase(s, " from ");
    	if (fromInx < 0)
    		return false;
    	String colPart = s.substring("select ".length(), fromInx).trim();
    	xe.col = unquoteIdent(colPart);
    	if (xe.col == null)
    		return false;

    	int whereInx = indexOfIgnoreCase(s, " where ");
    	String fromPart = whereInx < 0 ? s.substring(fromInx + " from ".length()) : s.substring(fromInx + " from ".length(), whereInx);
    	if (!parseQualifiedTable(fromPart.trim(), xe))
    		return false;

    	// With no WHERE, where is left as an empty string.
    	xe.where = whereInx < 0 ? "" : s.substring(whereInx + " where ".length()).trim();
    	stripTrailingSemi(xe);
    	return true;
    }

    /** UPDATE SCHEMA."TABLE" a SET a."COL" = ... WHERE ...; */
    private static boolean parseUpdateBegin(String s, XmlDocEntry xe) {
    	int setInx = indexOfIgnoreCase(s, " set ");
    	int whereInx = indexOfIgnoreCase(s, " where ");
    	if (setInx < 0)
    		return false;

    	String tabPart = s.substring("update ".length(), setInx).trim();
    	// Drops a trailing alias a, so "HR"."EMP" a becomes "HR"."EMP"; any other alias stays in
    	// the table text.
    	if (tabPart.toLowerCase(Locale.ROOT).endsWith(" a"))
    		tabPart = tabPart.substring(0, tabPart.length() - 2).trim();
    	if (!parseQualifiedTable(tabPart, xe))
    		return false;

    	String setPart = whereInx < 0 ? s.substring(setInx + " set ".length()) : s.substring(setInx + " set ".length(), whereInx);
    	setPart = setPart.trim();
    	// The column is the text before the first '=' once an a. prefix is removed, so a."DOC" =
    	// XMLType(...) gives DOC.
    	if (setPart.toLowerCase(Locale.ROOT).startsWith("a."))
    		setPart = setPart.substring(2);
    	int eq = setPart.indexOf('=');
    	if (eq < 0)
    		return false;
    	xe.col = unquoteIdent(setPart.substring(0, eq).trim());
    	if (xe.col == null)
    		return false;

    	xe.where = whereInx < 0 ? "" : s.substring(whereInx + " where ".length()).trim();
    	stripTrailingSemi(xe);
    	return true;
    }

    /** Remove a trailing ';' from the where clause. */
    private static void stripTrailingSemi(XmlDocEntry xe) {
    	if (xe.where != null && xe.where.endsWith(";"))
    		xe.where = xe.where.substring(0, xe.where.length() - 1).trim();
    }

    /** [SCHEMA.]["TABLE"] - schema may be absent */
    private static boolean parseQualifiedTable(String fromPart, XmlDocEntry xe) {
    	fromPart = fromPart.trim();
    	// Splits at the first dot; a name with no dot leaves schema null.
    	int dot = fromPart.indexOf('.');
    	if (dot < 0) {
    		xe.schema = null;
    		xe.table = unquoteIdent(fromPart);
    		return xe.table != null;
    	}
    	xe.schema = unquoteIdent(fromPart.substring(0, dot).trim());
    	xe.table = unquoteIdent(fromPart.substring(dot + 1).trim());
    	return xe.schema != null && xe.table != null;
    }

    /** Accumulate the SQL_REDO of one XML DOC WRITE row */
    public void appendWrite(String sqlRedo) {
    	if (sqlRedo == null || sqlRedo.length() == 0)
    		return;
    	// Empty rows are ignored and do not count.
    	writeCount++;
    	// Only the second write starts a split entry.
    	if (writeCount > 1) {
    		splitEntry = true;
    	}
    	// A NULL assignment counts as a write but adds no payload.
    	if (isNullAssignment(sqlRedo)) {
    		nullDoc = true;
    		return;
    	}
    	String chunk = extractWritePayload(sqlRedo);
    	if (chunk != null) {
    		value.append(chunk);
    		nullDoc = false;
    	}
    }

    /** Detect an XML_REDO assignment of NULL. */
    static boolean isNullAssignment(String sqlRedo) {
    	String s = sqlRedo.trim();
    	int assign = s.toLowerCase(Locale.ROOT).indexOf("xml_redo");
    	if (assign < 0)
    		return false;
    	// Prefers ':=' and falls back to '='; XML_REDO := NULL; leaves the right side NULL and
    	// returns true, with case ignored.
    	int colonEq = s.indexOf(":=", assign);
    	if (colonEq < 0)
    		colonEq = s.indexOf('=', assign);
    	if (colonEq < 0)
    		return false;
    	String rhs = s.substring(colonEq + (s.charAt(colonEq) == ':' ? 2 : 1)).trim();
    	if (rhs.endsWith(";"))
    		rhs = rhs.substring(0, rhs.length() - 1).trim();
    	return rhs.equalsIgnoreCase("NULL");
    }

    /**
     * Extract the payload of an XML DOC WRITE record.
     * Handled shapes:
     *   "XML_REDO2 := '<x/>';"     (quoted literal, unquoted)
     *   "XML_REDO2 := value;"      (unquoted value, trailing ';' removed)
     *   "'<x/>';"                  (no assignment, only trailing ';' removed)
     */
    static String extractWritePayload(String sqlRedo) {
    	String s = sqlRedo.trim();
    	String lower = s.toLowerCase(Locale.ROOT);
    	int assign = lower.indexOf("xml_redo");
    	if (assign >= 0) {
    		int colonEq = s.indexOf(":=", assign);
    		if (colonEq < 0)
    			colonEq = s.indexOf('=', assign);
    		if (colonEq >= 0) {
    			String rhs = s.substring(colonEq + (s.charAt(colonEq) == ':' ? 2 : 1)).trim();
    			// XML_REDO2 := 'it''s'; gives it's.
    			if (rhs.startsWith("'")) {
    				return unquoteOracleString(rhs);
    			}
    			return rhs.endsWith(";") ? rhs.substring(0, rhs.length() - 1).trim() : rhs;
    		}
    	}
    	// No assignment
    	if (s.endsWith(";"))
    		s = s.substring(0, s.length() - 1);
    	return s;
    }

    /** Remove single-quote delimiters and unescape doubled quotes. Stops at the first un-doubled closing quote. */
    static String unquoteOracleString(String literal) {
    	String s = literal.trim();
    	if (!s.startsWith("'"))
    		return null;
    	StringBuilder out = new StringBuilder(s.length());
    	// 'it''s' || 'x' yields it's, because the first lone quote ends the literal; an
    	// unterminated literal returns everything after the opening quote.
    	for (int i = 1; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if (c == '\'') {
    			if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
    				out.append('\'');
    				i++;
    				continue;
    			}
    			return out.toString();
    		}
    		out.append(c);
    	}
    	return out.toString();
    }

    static String unquoteIdent(String ident) {
    	if (ident == null)
    		return null;
    	ident = ident.trim();
    	// Strips only a matching pair of outer double quotes and does not undouble inner ones;
    	// blank input yields null.
    	if (ident.length() >= 2 && ident.startsWith("\"") && ident.endsWith("\"")) {
    		return ident.substring(1, ident.length() - 1);
    	}
    	return ident.length() == 0 ? null : ident;
    }

    static int indexOfIgnoreCase(String hay, String needle) {
    	// Lowercases with Locale.ROOT, so matching does not depend on the default locale.
    	return hay.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    public String getXmlValue() {
    	return value.toString();
    }

    /** True if a NULL assignment was seen and no payload was collected */
    public boolean isNullDoc() {
    	// A NULL write after payload chunks sets nullDoc but leaves this false, since value is not
    	// empty.
    	return nullDoc && value.length() == 0;
    }

    @Override
    public String toString() {
    	// A three-write split entry prints as XMLDOC:x1:HR.EMP:DOC X:3>id = 1.
    	return "XMLDOC:" + xid + ":" + schema + "." + table + ":" + col + (splitEntry? " X" : "") + ":" + writeCount + ">" + where;
    }

}
