/*
 * Turns one line of redo SQL text into column values by moving a cursor through the line and
 * consuming one token per call. Callers mix getToken for exact keywords, quoted identifiers and
 * values with getValueToken for column values, which first joins literals split by ' || ' and then
 * decodes HEXTORAW and UNISTR wrappers by column type. Value parsing knows quoted literals,
 * TO_TIMESTAMP, TO_DATE, interval, LOB, NULL and XMLTYPE forms, and turns dates into canonical UTC
 * strings. The line and cursor are shared, mutable state: some steps edit the line in place, so
 * later reads see the edited text.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.oracle.OracleTemporal;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one line and a read position. The formatters and calendar fields are reused by every call
 * on an instance, so one instance should not be shared between threads.
 */
public class Tokenizer {

    /**
     * Token kinds for getToken: an exact literal match, a double-quoted identifier, or a column
     * value (any other number also takes the value path).
     */
    public static final int TAG_EXACT=0;
    public static final int TAG_VAR=1;
    public static final int TAG_VAL=2;
    /**
     * Sentinel for a value that cannot be read: the end of the line, a bare and/where clause, an
     * unsupported type or XMLTYPE.
     */
    public static final String XML_UNSUPPORTED_PLACEHOLDER="*XMLUNSUPPORTED*";
    private static String TAG_TS="TO_TIMESTAMP('";
    private static String TAG_TS_TZ="TO_TIMESTAMP_TZ('";
    private static String TAG_DT="TO_DATE('";
    private static String TAG_CLOB="EMPTY_CLOB()";
    private static String TAG_BLOB="EMPTY_BLOB()";
    private static String TAG_CLOB2=" EMPTY_CLOB() ";
    private static String TAG_BLOB2=" EMPTY_BLOB() ";
    private static String TAG_UTYPE="Unsupported Type";
    private static String TAG_XMLTYPE="XMLTYPE(";
    private static String TAG_SYS_XMLTYPE="SYS.XMLTYPE(";
    private SimpleDateFormat inpTsFormat;
    private SimpleDateFormat inpDtFormat;
    private SimpleDateFormat outFormat;
    /**
     * Calendar that formatRedoTimestamp reuses to apply a timezone offset before the UTC output is
     * formatted.
     */
    private final Calendar utcClock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Not final: joinSplitLiterals and quote unescaping replace it, so getRemainLine and later
     * offsets refer to the edited text.
     */
    String line;
    /**
     * Cursor into line; each successful token moves it past the consumed text, and most failures
     * leave it unchanged.
     */
    int inx=0;

    /**
     * All three formatters are non-lenient and fixed to UTC and the US locale, so month names such
     * as JUL parse the same on any host.
     */
    public Tokenizer(String line) { 
        this.line=line; 
        inpTsFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss aaa", Locale.US);
        inpDtFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.US);
        outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        inpTsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        inpTsFormat.setLenient(false);
        inpDtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        inpDtFormat.setLenient(false);
        outFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        outFormat.setLenient(false);
    }

    /**
     * Shorthand for the TAG_VAR and TAG_VAL kinds; TAG_EXACT needs a non-null match string and
     * must use the two-argument form.
     */
    public String getToken(int type) { 
        return getToken(type,null);
    }


    /**
     * Gets the value of a column.  This function adds parsing of the HEXTORAW and
     * UNISTR functions to the getToken(2) call.  Column type is used when parsing
     * the HEXTORAW strings.
     *
     * col                    Info about the column
     *
     * Return 							The value of the column
     */
    public String getValueToken(MDColumn col) {
        // Joining must run first so that a value split as 'ab' || 'cd' reads as one literal in
        // every branch below.
        joinSplitLiterals();
        // col must be non-null and have a non-null colType, because every branch below compares it
        // with equals.
        if (line.substring(inx).startsWith("HEXTORAW('")) {
            int closeIdx = line.indexOf("')", inx+1);
            if (closeIdx== -1) return null;

            String tag = line.substring(inx+"HEXTORAW('".length(),closeIdx);
            // The cursor moves past the closing "')" only after the close has been found, so a
            // line without a close returns null with inx unchanged.
            inx = closeIdx + 2;

            String colType = col.colType;
            // Numeric types decode through getNumber, and date and time types through getDate. RAW
            // keeps its hex upper-cased only when the raw-support setting is "y" in any case, and
            // BLOB always keeps it upper-cased; every other type yields "".
            if (colType.equals("BIGINT") ||
                colType.equals("DECIMAL") ||
                colType.equals("FLOAT") ||
                colType.equals("INT") ||
                colType.equals("MONEY") ||
                colType.equals("NUMBER") ||
                colType.equals("NUMERIC") ||
                colType.equals("REAL") ||
                colType.equals("SMALLINT") ||
                colType.equals("SMALLMONEY") ||
                colType.equals("TINYINT")) {

                tag = getNumber(tag);
            } else if (colType.equals("DATE") ||
                colType.equals("DATETIME") ||
                colType.equals("DATETIME2") ||
                colType.equals("SMALLDATETIME") ||
                colType.equals("TIME") ||
                colType.equals("TIMESTAMP") ||
                colType.startsWith("TIMESTAMP(") ||
                colType.startsWith("TIMESTAMP ")) {

                tag = getDate(tag);
            } else if (colType.equals("RAW") ||
                colType.equals("LONG RAW")) {
                // The setting is read on every call, with "n" as the default.
                boolean processRaw = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_RAW_SUPPORT, "n").toLowerCase().equals("y");
                if (processRaw) {
                    tag = tag.toUpperCase();
                } else {
                    tag = "";
                }                
            } else if (colType.equals("BLOB")) {
                tag = tag.toUpperCase();
            } else {
                // Default to an empty string.
                tag = "";
            }

            return tag;
        } else if (line.substring(inx).startsWith("UNISTR('")) {
            int closeIdx = line.indexOf("')", inx+1);
            if (closeIdx== -1) return null;

            String tag = line.substring(inx+"UNISTR('".length(),closeIdx);
            inx = closeIdx + 2;

            // Now process UNICODE characters in the string
            StringBuilder sb = new StringBuilder(tag);
            int bsIdx = 0;
            while ((bsIdx = sb.indexOf("\\", bsIdx)) != -1) {
                // Five characters (the backslash and four digits) are replaced by one character,
                // so the StringBuilder shrinks as it is scanned.
                sb.replace(bsIdx, bsIdx+5, getUnicodeChar(sb.substring(bsIdx+1, bsIdx+5)));
                // Moving one past the character just inserted means a decoded backslash is never
                // taken as a new escape.
                bsIdx++;
            }

            return sb.toString();
        } else {
            // Anything that is not HEXTORAW or UNISTR takes the ordinary value path.
            return getToken(TAG_VAL);
        }
    }


    /**
     * Literal openers that can be rejoined when a value is split into several
     * literals concatenated with {@code ' || '}, e.g.
     * <pre>
     * 'abc' || 'def'
     * </pre>
     * Only runs with the same opener are joined; the seam is removed in place so
     * that the normal {@code getToken} logic then reads one continuous literal
     * and does its own {@code ''} unescaping.
     */
    private static final String[] LITERAL_OPENERS = { "UNISTR('", "HEXTORAW('", "'" };
    /**
     * The separator must match exactly, one space on each side; spaced any other way, the pieces
     * stay separate.
     */
    private static final String LITERAL_CONCAT = " || ";

    /**
     * Openers are tried in array order, and the bare quote comes last, so the longer UNISTR and
     * HEXTORAW forms win.
     */
    private String literalOpenerAt(int pos) {
        for (String opener : LITERAL_OPENERS) {
            if (line.startsWith(opener, pos)) {
                return opener;
            }
        }
        return null;
    }
    /**
     * Returns the index of the closing quote of a string literal that {@code pos}
     * is inside, scanning to {@code line.length()} so {@code ''} escapes are
     * stepped over. Returns {@code -1} if the line ends inside the literal.
     */
    private int closingQuote(int pos) {
        // Scanning starts inside the literal, after the opener.
        for (int i = pos; i < line.length(); i++) {
            if (line.charAt(i) != '\'') {
                continue;
            }
            // A doubled quote is an escaped quote, so both characters are skipped and the scan
            // goes on.
            if ((i + 1) < line.length() && line.charAt(i + 1) == '\'') {
                i++; // escaped ''
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Changes line only when the cursor sits on a literal opener; on any mismatch it returns and
     * leaves the rest of the line as it is.
     */
    private void joinSplitLiterals() {
        String opener = literalOpenerAt(inx);
        if (opener == null) {
            return;
        }
        int pos = inx + opener.length();
        while (true) {
            int close = closingQuote(pos);
            if (close < 0) {
                return;
            }
            // The literal ends at close; a further piece follows only if the
            // ' || ' concat operator and the same opener come next.
            int after = close + (opener.length() > 1 ? 2 : 1);
            // After a bare quote the next text follows the quote directly; after UNISTR(' or
            // HEXTORAW(' it follows the closing "')", hence the offset of 2 instead of 1.
            if (!line.startsWith(LITERAL_CONCAT, after)) {
                return;
            }
            int nextStart = after + LITERAL_CONCAT.length();
            if (!opener.equals(literalOpenerAt(nextStart))) {
                return;
            }
            // Delete the seam ' || <opener>, then continue scanning the joined
            // literal for any further boundary.
            line = line.substring(0, close) + line.substring(nextStart + opener.length());
            pos = close;
        }
    }

    /**
     * Returns null when no token of the asked kind is at the cursor. Callers can then try another
     * kind at the same position, since inx stays where it was.
     */
    public String getToken(int type,String match) {
        switch (type) {
            case TAG_EXACT: {
                // Matching is case-sensitive, and a null match throws.
                if (line.substring(inx).startsWith(match)) { inx+=match.length(); return match; }
                return null;
            }
            case TAG_VAR: {
                // The returned identifier keeps both double quotes, e.g. "\"COL1\"", and no
                // escaping inside it is recognised.
                if (line.length()>inx && line.charAt(inx)=='"') {
                    int closeIdx= line.indexOf("\"",inx+1);
                    if (closeIdx== -1) return null;

                    String tag = line.substring(inx,closeIdx+1);
                    inx = closeIdx+1;
                    return tag;
                }
                return null;
            }
            default: {          
                // An empty remainder reads as the unsupported sentinel rather than null.
                if (inx >= line.length()) return XML_UNSUPPORTED_PLACEHOLDER;
                // A missing value just before a WHERE or AND clause is read as unsupported, not as
                // a parse failure.
                if (line.startsWith("and ", inx) || line.startsWith("where ", inx)) {
                    // No value before the next clause: step back onto the separating space
                    if (inx > 0 && line.charAt(inx-1) == ' ') inx--;
                    return XML_UNSUPPORTED_PLACEHOLDER;
                }
                // Quoted literal: a doubled quote is unescaped by deleting one quote from line
                // itself, and i++ then skips the quote that remains. A quote only closes the
                // literal when followed by ',', ')', " and ", " where " or the end of the line, so
                // a lone quote inside text is kept. Example: "'it''s')" yields it's.
                if (line.charAt(inx)=='\'') {
                    int i=inx+1;
                    String result=null;
                    while (i<line.length()) {
                        if (line.charAt(i)=='\'') {
                            if (i+1<line.length() && line.charAt(i+1)=='\'') {
                                line = line.substring(0,i)+line.substring(i+1);
                            } else {
                                if ( ( i+1<line.length() && line.charAt(i+1)==',' )|| 
                                     ( i+1<line.length() && line.charAt(i+1)==')' )|| 
                                     ( i+1<line.length() && line.substring(i+1).startsWith(" and ") )|| 
                                     ( i+1<line.length() && line.substring(i+1).startsWith(" where ") )|| 
                                     (i+1==line.length() )
                                ) {
                                    result = line.substring(inx+1,i);
                                    inx=i+1;
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                    // Null when no closing quote fits; the in-place unescaping done so far stays
                    // in line.
                    return result;
                } else if (line.substring(inx).startsWith(TAG_TS) || line.substring(inx).startsWith(TAG_TS_TZ)) {

                    // TO_TIMESTAMP(' cannot match text that starts TO_TIMESTAMP_TZ(', so the check
                    // here only chooses how long the opener is.
                    int endPos = line.substring(inx).startsWith(TAG_TS_TZ) ? inx+TAG_TS_TZ.length() : inx+TAG_TS.length();
                    // The value runs up to the first "')", and the cursor lands just after it.
                    int dtEnd = line.indexOf("')",endPos);
                    if (dtEnd < 0) {
                        return null;
                    }

                    String dt = line.substring(endPos, dtEnd);
                    String tag = formatRedoTimestamp(dt);
                    if (tag == null) {
                        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TKN242, "Unable to parse <"+dt+">");
                        return null;
                    }
                    inx=dtEnd+2; 
                    return tag;
                } else if (line.substring(inx).startsWith(TAG_DT)) {
                            /* 20/Jul/2001 04:59:54 */

                            int endPos = inx + TAG_DT.length();
                            // TO_DATE carries a second format argument; the value ends at "', '",
                            // and the cursor then skips to the first ')' after it, passing over
                            // the format text.
                            int dtEnd = line.indexOf("', '",endPos);
                            if (dtEnd < 0) return null;

                            int dtFormatEnd = line.indexOf(')',dtEnd);
                            if (dtFormatEnd < 0) return null;

                            String dt = line.substring(endPos, dtEnd);
                            String tag = formatRedoTimestamp(dt);
                            if (tag == null) {
                                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TKN260, "Unable to parse <"+dt+">");
                                return null;
                            }
                            inx=dtFormatEnd+1;
                            return tag;
                } else if (line.regionMatches(true, inx, "TO_YMINTERVAL('", 0, 15) || line.regionMatches(true, inx, "TO_DSINTERVAL('", 0, 15)) {
                            // Extract just the value
                            int vStart = inx + 15; 
                            // Both interval openers are 15 characters long and matched without
                            // regard to case; the interval text is returned as written, with no
                            // conversion.
                            int vEnd = line.indexOf("')", vStart);

                            if (vEnd < 0) return null;
                            inx = vEnd + 2;
                            return line.substring(vStart, vEnd);
                } else if (line.substring(inx).startsWith(TAG_CLOB)) {
                        inx+=TAG_CLOB.length();
                        return "";
                } else if (line.substring(inx).startsWith(TAG_CLOB2)) {
                        inx+=TAG_CLOB2.length();
                        return "";
                } else if (line.substring(inx).startsWith(TAG_BLOB)) {
                        inx+=TAG_BLOB.length();
                        return "";
                } else if (line.substring(inx).startsWith(TAG_BLOB2)) {
                        inx+=TAG_BLOB2.length();
                        return "";
                } else if (line.substring(inx).startsWith("NULL")) {
                        inx=inx+"NULL".length();
                        return "*NULL*";
                } else if (line.substring(inx).startsWith(TAG_UTYPE)) {
                        inx=inx+TAG_UTYPE.length();
                        return XML_UNSUPPORTED_PLACEHOLDER;
                } else if (line.regionMatches(true, inx, TAG_XMLTYPE, 0, TAG_XMLTYPE.length())
                        || line.regionMatches(true, inx, TAG_SYS_XMLTYPE, 0, TAG_SYS_XMLTYPE.length())) {
                        // XMLTYPE(...) / SYS.XMLTYPE(...): consume up to the matching ')'
                        // (ignoring parentheses inside quoted strings) and emit XMLUNSUPPORTED.
                        
                        int u0 = line.regionMatches(true, inx, TAG_SYS_XMLTYPE, 0, TAG_SYS_XMLTYPE.length())
                                ? TAG_SYS_XMLTYPE.length() : TAG_XMLTYPE.length();
                        int depth = 1, k = inx + u0;
                        boolean inStr = false;
                        // Parentheses are counted only outside quotes, and '' stays inside the
                        // string. If the line ends first, the cursor is left at the end of the
                        // line.
                        while (k < line.length() && depth > 0) {
                                char uc = line.charAt(k);
                                if (uc == '\'') {
                                        if (inStr && k + 1 < line.length() && line.charAt(k + 1) == '\'') {
                                                k += 2;
                                                continue; // '' escape stays inside the string
                                        }
                                        inStr = !inStr;
                                } else if (!inStr) {
                                        if (uc == '(') depth++;
                                        else if (uc == ')') depth--;
                                }
                                k++;
                        }
                        inx = k;
                        return XML_UNSUPPORTED_PLACEHOLDER;
                } else {
                        return null;
                }
            }
        }
    }

    /**
     * Count of characters not yet consumed.
     */
    public int getRemain() { return line.length()-inx; }

    public String getRemainLine() { return line.substring(inx); }

    /**
     * Prints the cursor position and the line as character codes.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Pos " +inx+":\n");
        sb.append(dumpString(line));
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Returns the integer value of a hexadecimal digit.
     */
    private static int charToHex(char c)
    {
        // Maps a hex digit to its value: '7' gives 7, 'B' gives 11 ('B'-'0'-7) and 'b' gives 11
        // (32 lower again); non-hex input yields no error, only an unrelated number.
        return c<='9'?(c-'0'):(c<='F'?c-'0'-7:c-'0'-7-32);
    }

    /**
     * Converts an Oracle multi-byte integer to String representation used in SQL.
     *
     * @param s                  A supposed integer
     * @return                   A String representation of the integer.
     */
    private String getNumber(String s)
    {
        int offset=0;
        int length=s.length()/2,i;
        StringBuffer sb=new StringBuffer();
        int x;
        // The first byte (two hex digits) sets size, the count of two-digit pairs before the
        // decimal point.
        int size=(hexByte(s,offset)&0xFF);
        if(size==128 && length == 1)
                return "0";
        // Values below 128 take the negative branch, which writes '-', may shorten the counted
        // length by one, and complements each digit to 100 - x.
        boolean neg=size<128;
        if (neg) {
            sb.append('-');
            if(hexByte(s,length-1)==102 || length!=19) length--;
            size=63-size;
        } else
            size=size-192;
        // Integer part: each following byte gives x-1 (or its complement), padded to two
        // digits except the first. Example: the values 13 and 5 give "1204".
        for (i=1;i<=size && i<length && offset+i<length;i++) {
            x=(hexByte(s,offset+i)&0xFF);
            x=x-1;
            if (neg) x=100-x;
            if (x<10 && i>1) sb.append('0');
            sb.append(x);
        }
        // When size exceeds the bytes left, the missing pairs are filled with "00". When it
        // is smaller, the remaining bytes become the fraction after '.'.
        if (size>length-1) {
            // pad zeros
            while (size>length-1) {
                sb.append("00");
                size--;
            }          
        } else if (size<length-1) {
            // insert decimal point
            if (sb.length()==0) sb.append("0");
            sb.append('.');
            // A non-positive size puts -size pairs of "00" right after the point, before the
            // remaining digits.
            for (int j=0;j>size;j--) sb.append("00");
            while (i<length) {
                x=(hexByte(s,offset+i)&0xFF);
                x=x-1;
                if (neg) x=100-x;
                if (x<10) sb.append('0');
                sb.append(x);
                i++;
            }
        }
        if(sb.equals("."))
                return "0";
        return sb.toString();
    }

    /**
     * Parses a datetime value returned in a REDO_SQL (an Oracle date, timestamp,
     * or timezone-qualified timestamp) into a canonical DATETIME string:
     * {@code yyyy-MM-dd HH:mm:ss[.f]}, in UTC.
     *
     * <p>Input is upper-cased and parsed with non-lenient {@link Locale#US}
     * formatters, {@code dd/MMM/yyyy HH:mm:ss} or, when it ends in AM/PM,
     * {@code dd/MMM/yyyy hh:mm:ss aaa}.</p>
     *
     * <p>The leading year is extracted separately; a negative year or a
     * {@code BC} date is clamped to {@code 1000-01-01 00:00:00}.</p>
     *
     * <p>A trailing offset (e.g. {@code -05:00}) shifts the result to UTC.
     * Fractional seconds are kept, truncated to 6 digits.</p>
     *
     * @return the canonical DATETIME string, or {@code null} if unparseable
     */
    private String formatRedoTimestamp(String raw)
    {
        // Upper-casing lets the US month names and AM/PM match no matter how the input is cased.
        String dt = raw.trim().toUpperCase(Locale.US);
        // Tolerate whitespace between the slash and the (possibly signed) year by
        // folding it to a single separator before REDO_YEAR is matched.
        dt = REDO_YEAR_GAP.matcher(dt).replaceFirst("/");
        Matcher ym = REDO_YEAR.matcher(dt);
        if (!ym.find()) {
            return null;                                           // no leading year
        }

        int year;
        try {
            year = Integer.parseInt(ym.group(1));
        } catch (NumberFormatException e) {
            // Year too long to fit in an int.
            return null;
        }
        // Example: "01/JAN/-0044 00:00:00" has year -44 and returns the clamped minimum, with no
        // further parsing.
        if (year < 0 || dt.contains(" BC")) {
            // Negative years and years BCE cannot be represented, so emit the
            // clamped minimum.
            return "1000-01-01 00:00:00";
        }

        String offset = null;
        Matcher om = REDO_OFFSET.matcher(dt);
        // The offset is only recognised at the very end after whitespace and is removed before
        // parsing, e.g. "... 04:59:54 -05:00" keeps "-05:00".
        if (om.find()) {
            offset = om.group(1);
            dt = dt.substring(0, om.start()).trim();
        }

        // Strip a fractional-second run so it never reaches the formatter.
        // Scale is capped at 6 digits.
        String frac = "";
        // Only the first '.' is treated as the fraction point. Example: ".1234567" becomes
        // ".123456" and is added back after formatting.
        int dot = dt.indexOf('.');
        if (dot >= 0) {
            int e = dot + 1;
            while (e < dt.length() && Character.isDigit(dt.charAt(e)))
                e++;
            String digits = dt.substring(dot + 1, e);
            if (digits.length() > 6)
                digits = digits.substring(0, 6); // truncate, do not round
            frac = digits.isEmpty() ? "" : "." + digits;
            dt = (dt.substring(0, dot) + dt.substring(e)).trim();
        }

        try {
            //check whether the date contains AM or PM
            SimpleDateFormat fmt = (dt.endsWith(" AM") || dt.endsWith(" PM")) ? inpTsFormat : inpDtFormat;
            // Parse into the UTC clock: SimpleDateFormat was built with the UTC
            // timezone, so this is a timezone-independent wall-clock capture.
            utcClock.setTime(fmt.parse(dt));
            
            if (offset != null) {// When a timezone was supplied, the parsed wall time is in that
                // zone, so subtract the offset in seconds to get a true UTC instant.
                utcClock.add(Calendar.SECOND, -ZoneOffset.of(offset).getTotalSeconds());
            }
            // Worked case: "20/JUL/2001 04:59:54 -05:00" parses to 04:59:54. Subtracting -18000
            // seconds gives "2001-07-20 09:59:54", which is then passed to OracleTemporal.clamp.
            return OracleTemporal.clamp(outFormat.format(utcClock.getTime()) + frac);
        } catch (ParseException e) {
            return null;
        }
    }

    private String getDate(String s)
    {
        // YYYY MM DD HH24 MI SS
        int offset=0;
        // The first two values each build the year from their distance to 100: x1 gives the
        // hundreds and x2 the units. If either is below 100, the year is negated.
        int x1=(hexByte(s,offset)&0xFF);

        int year;
        if (x1<100)
            year = (100-x1)*100;
        else
            year = (x1-100)*100;

        int x2=(hexByte(s,offset+1)&0xFF);
        if (x2<100)
            year += 100-x2;
        else
            year += x2-100;

        if (x1<100 || x2<100)
            year = -year;

        // Month and day keep their values, while hour, minute and second pass a correction of -1.
        // Every field is padded to two digits, but the year is not.
        return  year                               
                +"-"+ String.format(Locale.US,"%02d",hexByte(s,offset+2))
                +"-"+ String.format(Locale.US,"%02d",hexByte(s,offset+3))
                +" "+ String.format(Locale.US,"%02d",hexByte(s,offset+4)-1)
                +":"+ String.format(Locale.US,"%02d",hexByte(s,offset+5)-1)
                +":"+ String.format(Locale.US,"%02d",hexByte(s,offset+6)-1);

    }

    /**
     * Returns the byte at the given byte index of a hex string, read from two hex digits.
     */
    private static int hexByte(String s, int i)
    {
        return (charToHex(s.charAt(2*i))<<4) | charToHex(s.charAt(2*i+1));
    }

    /**
     * Converts an String UNICODE value to a character String representation used in SQL.
     *
     * @param s                  A UNICODE value which will look like: 0041
     * @return                   A String representation of the UNICODE value.
     */
    public static String getUnicodeChar(String s)
    {
        // The four hex digits become one UTF-16 code unit: "0041" gives "A". Non-hex text throws
        // NumberFormatException.
        int i = Integer.parseInt(s, 16);
        return Character.toString((char) i);
    }

    /**
     * Dumps the character codes of a line, separated by spaces.
     */
    public static String dumpString(String line) {
        // Example: "AB" gives "65 66 ".
        if (line==null) return null;
        StringBuffer sb=new StringBuffer();
        for (int i=0;i<line.length();i++) {
            sb.append((int)line.charAt(i));
            sb.append(' ');
            if (i+1==0) sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Dumps the character codes of a line, each lowered by its position modulo 40.
     */
    public static String dumpLine(String line) {
        if (line==null) return null;
        StringBuffer sb=new StringBuffer();
        sb.append("[");
        for (int i=0;i<line.length();i++) {
            // Each code is lowered by its position modulo 40: 'A' (65) at position 41 prints 64.
            sb.append(line.charAt(i)-i%40);
            sb.append(' ');
            if (i+1==0) sb.append('\n');
        }
        sb.append("]\n");
        return sb.toString();
    }

    /**
     * Manual check that logs the default locale, a formatted past instant and a parsed sample date
     * through Central.log.
     */
    public static void main(String[] args) throws Exception {
        Central.log(LogMessage.LOG_TYPE.INFO, String.valueOf(Locale.getDefault()));
        String s="30/Jul/2001 03:31:18";
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.US);
        Central.log(LogMessage.LOG_TYPE.INFO, sdf.format(new Date(System.currentTimeMillis()-10000000000L)));
        Central.log(LogMessage.LOG_TYPE.INFO, String.valueOf(sdf.parse(s)));
    }

    /*
     * Matches a leading 1- or 2-digit day, a 3-letter month, and groups the
     * (possibly signed) run of year digits.
     */
    private static final Pattern REDO_YEAR = Pattern.compile("^\\d{1,2}/[A-Z]{3}/(-?\\d+)");

    /** An offset suffix ({@code -05:00}) closing a date. */
    private static final Pattern REDO_OFFSET = Pattern.compile("\\s+([+-]\\d{2}:\\d{2})$");

    /**
     * A slash followed by whitespace and a (possibly signed) year digit; the
     * whitespace is collapsed before the year is matched.
     */
    private static final Pattern REDO_YEAR_GAP = Pattern.compile("/\\s+(?=-?\\d)");

}
