/*
 * Reads a quoted CSV export file and writes each record as one bar-delimited line to a Writer,
 * returning the number of records written. The first line is a header, and only its field count is
 * used: it becomes the number of fields that completes a record. parseFile reads the following
 * lines and hands each one to parseLine through a LineParser, which keeps its state across lines
 * so a quoted value can span a line break. parseLine passes every value through clean, and clean
 * reads static settings that parseFile loads from the config at the start of each call. Blank
 * placeholders are added back at masked column positions, and the input file is deleted at the
 * end.
 */
package com.elnenia.flow.ingest.driver.extractor.sf;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CsvRead {
    /**
     * parseFile always resets this to false, so calls to clean made after it take the non-quoting
     * branch.
     */
    protected static boolean usePostgres = false;
    /**
     * Replaces a lone backslash in clean when escapeBsVb is off; when this is empty, a space is
     * used instead.
     */
    protected static String replaceBs = "";
    /**
     * Replaces a vertical bar in clean when escapeBsVb is off; when this is empty, a space is used
     * instead.
     */
    protected static String replaceVb = "";

    /**
     * The file needs at least a header line: an empty file makes readLine return null, the header
     * substring then throws before the try block, and the file is neither closed nor deleted.
     */
    public int parseFile(Writer writer, String inpFile, MDTable tab, String srcDate, boolean isMasked) throws Exception {
        // The value is compared case-insensitively and defaults to Y, so bars and lone backslashes
        // are escaped unless the config turns this off.
        escapeBsVb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_ESCAPE, "Y").toUpperCase().equals("Y");
        usePostgres = false;
        replaceBs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_REPLACE_BS, "");
        replaceVb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_REPLACE_VB, "");
        BufferedReader inp = new BufferedReader(
                new InputStreamReader(new FileInputStream(inpFile), StandardCharsets.UTF_8));
        int lineCount = 1;
        String line = inp.readLine();
        // Strips the first and last characters (the outer quotes) and splits on the
        // quote-comma-quote sequence; for example, "ID","NAME","AMT" gives 3, which becomes
        // lp.cols.
        String[] fld = line.substring(1, line.length() - 1).split("\",\"");
        LineParser lp = new LineParser();
        lp.cols = fld.length;
        lp.out = new StringBuffer();
        lp.currFldCount = 0;
        lp.inside = false;
        int count = 0;
        List<Integer> maskedColIndexList = new ArrayList<>();
        List<MDColumn> unMaskedColList = new LinkedList<>();
        // Null entries are skipped. Columns with procType 1 or isCompound count as masked and have
        // no value in the file, so the file's fields match the unmasked columns by position.
        for (int i = 0; i < tab.colList.size(); i++) {
            MDColumn mc = tab.colList.get(i);
            if (mc != null) {
                if (mc.procType == 1 || mc.isCompound) {
                    // masked column
                    maskedColIndexList.add(i);
                } else {
                    // unmasked column
                    unMaskedColList.add(mc);
                }
            }
        }
        try {
            List<String> data = null;
            while (true) {
                if ((line = inp.readLine()) == null) break;
                lineCount++;
                lp.inp = line;
                // parseLine returns false while the record still has fewer than cols fields; the
                // parser state is kept so the next physical line continues the same record.
                if (parseLine(lp, tab, unMaskedColList)) {
                    // The array is copied into an ArrayList so that placeholders can be inserted
                    // at given positions.
                    data = new ArrayList<>(Arrays.asList(Driver.parse(lp.out.toString())));
                    // Indexes were collected in ascending order, so each insert lands at its final
                    // position; for example, masked indexes [1,3] turn [a,b,c] into [a," ",b,c]
                    // and then [a," ",b," ",c].
                    for (Integer index : maskedColIndexList) {
                        data.add(index, " ");
                    }
                    String dataStr = String.join("|", data);
                    lp.out = new StringBuffer(dataStr);
                    // Writes the full table name, the literal A, the joined fields, and then
                    // srcDate followed by a bar when srcDate is given.
                    writer.write(tab.getFullTable() + "|A|" + lp.out + (srcDate == null ? "" : srcDate + '|'));
                    // Resets the per-record state so that the next line starts a fresh record.
                    lp.out = new StringBuffer();
                    lp.currFldCount = 0;
                    lp.inside = false;
                    count++;
                } else {
                    // The record is still open, which happens when a quoted value contains a line
                    // break. The next line is parsed as the continuation of that quoted value. The
                    // line break removed by readLine is added back, escaped as \n like any
                    // other line break in a spool record.
                    lp.out.append("\\n");
                    lp.inside = true;
                }
            }
        } catch (Exception ex) {
            // A parse error or lookup failure ends the loop. The file is closed and kept, and the
            // error is passed on to the caller.
            ex.printStackTrace();
            inp.close();
            throw ex;
        }
        inp.close();
        // The result of delete is ignored.
        new File(inpFile).delete();
        return count;
    }

    /**
     * Scans lp.inp from index 0 and appends each finished value to lp.out. Returns true once the
     * field count, which carries over from earlier lines of the same record, reaches lp.cols.
     */
    boolean parseLine(LineParser lp, MDTable tab, List<MDColumn> unMaskedColList) throws Exception {
        lp.inx = 0;
        while (lp.inx < lp.inp.length()) {
            if (lp.inside) {
                // This branch continues a quoted value that was opened on an earlier line or
                // before a doubled quote.
                int inx1 = lp.inp.indexOf("\"", lp.inx);
                if (inx1 == -1) {            // no closing quote - the field continues on the next line
                    lp.out.append(clean(lp.inp.substring(lp.inx)));
                    lp.inx = lp.inp.length();
                    continue;
                }
                // Copies the text up to and including the first quote and then skips the second
                // one, so "" becomes ". For example, a""b" appends a" here, and the next pass
                // appends b and closes the value.
                if (lp.inp.length() > (inx1 + 1) && lp.inp.charAt(inx1 + 1) == '"') {
                    // doubled quote - copy it and stay inside
                    lp.out.append(clean(lp.inp.substring(lp.inx, inx1 + 1)));
                    lp.inx = inx1 + 2; // still inside
                    lp.inside = true;
                    continue;
                }
                // closing quote - the field ends
                lp.inside = false;
                if (inx1 > lp.inx)
                    lp.out.append(clean(lp.inp.substring(lp.inx, inx1)));
                lp.out.append("|");
                lp.inx = inx1 + 1;
                lp.currFldCount++;
                // A closing quote at the very end of the line needs no separator. Any other
                // character after it must be a comma, or the exception stops parseFile's loop.
                if (lp.inx < lp.inp.length()) {
                    if (!(lp.inp.charAt(lp.inx) == ','))
                        throw new Exception("parse error at " + lp.inx);
                    lp.inx++; // skip separator
                }
                continue;
            }
            if (lp.inp.charAt(lp.inx) != '"') {                // unquoted field - search for the comma
                int inx1 = lp.inp.indexOf(",", lp.inx);
                if (inx1 == -1) {            // no comma - take the rest of the line
                    lp.out.append(clean(lp.inp.substring(lp.inx)));
                    lp.out.append("|");
                    lp.inx = lp.inp.length();
                    lp.currFldCount++;
                    continue;
                }
                lp.out.append(clean(lp.inp.substring(lp.inx, inx1)));
                lp.out.append("|");
                lp.inx = inx1 + 1;
                lp.currFldCount++;
            } else {
                lp.inx++;    // skip the opening quote and search for the closing one
                int inx1 = lp.inp.indexOf("\"", lp.inx);
                if (inx1 == -1) {            // no closing quote - the field continues on the next line
                    if (lp.inx < lp.inp.length())
                        lp.out.append(clean(lp.inp.substring(lp.inx)));
                    lp.inx = lp.inp.length();
                    continue;
                }
                if (lp.inp.length() > (inx1 + 1) && lp.inp.charAt(inx1 + 1) == '"') {
                    // doubled quote - copy it and stay inside
                    lp.out.append(clean(lp.inp.substring(lp.inx, inx1 + 1)));
                    lp.inx = inx1 + 2; // still inside
                    lp.inside = true;
                    continue;
                }
                // This is the value between the quotes. Only a value that opens and closes on the
                // same line reaches the date handling below.
                String fld = lp.inp.substring(lp.inx, inx1);

                // normalize the timestamp format of date/time columns
                MDColumn col = unMaskedColList.get(lp.currFldCount);
                // The column is looked up by the number of fields already finished, so
                // unMaskedColList needs at least cols entries or get throws.
                if (col.colType.equals("date") || col.colType.equals("datetime") || col.colType.equals("time")) {
                    fld = cleanDate(fld);
                }
                lp.out.append(clean(fld));
                lp.out.append("|");
                lp.currFldCount++;
                lp.inx = inx1 + 1;
                if (lp.inx < lp.inp.length()) {
                    if (!(lp.inp.charAt(lp.inx) == ','))
                        throw new Exception("parse error at " + lp.inx);
                    lp.inx++; // skip separator
                }
            }
        }                                                // end of the line
        // Uses >= rather than ==, so a line with extra fields still completes the record.
        return lp.currFldCount >= lp.cols;
    }

    /**
     * Values shorter than 24 characters are returned unchanged. Otherwise it keeps characters 0-9,
     * a space and characters 11-22. For example, YYYY-MM-DDThh:mm:ss.fffZ (24 characters) becomes
     * YYYY-MM-DD hh:mm:ss.fff.
     */
    public static String cleanDate(String s) {
        if (s.length() < 24)
            return s;
        // replace the 'T' separator with a space and drop everything after the 23rd character
        return s.substring(0, 10) + " " + s.substring(11, 23);
    }

    /**
     * Set to UTF_SPACE, clean turns every character above 127 into a space; the default value, 0,
     * leaves them as they are.
     */
    protected static int utfProc = 0;
    public static final int UTF_PASSTHROUGH = 0;
    public static final int UTF_SPACE = 1;
    public static final int UTF_FIX = 2;

    protected static boolean escapeBsVb = false;
    /**
     * Maximum length of clean's output, counting any escape characters that clean inserts.
     */
    public static final int MAX_LENGTH = 65535;

    /**
     * Works on a copy of s and moves i forward past each inserted character, so inserted
     * characters are never scanned again. Backslash sequences for n, r and t, with one or two
     * backslashes, are kept as they are.
     */
    public static String clean(String s) {
        // empty values map to the configured null marker
        if (s == null || s.length() == 0) {
            // The setting defaults to y and is compared case-insensitively, so an empty value
            // becomes *NULL* unless the setting is turned off.
            boolean useNullVal = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC,
                    ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
            if (useNullVal) {
                return "*NULL*";
            } else {
                return "";
            }
        }
        StringBuffer sb = new StringBuffer(s);
        // replace non-printable characters and escape or replace separators
        boolean startQuote = false;
        int i;
        for (i = 0; i < sb.length(); i++) {
            // A double backslash before n, r or t (three characters) is skipped as a whole, so its
            // backslashes are not escaped again.
            if (sb.charAt(i) == '\\' && (i + 2) < sb.length() && sb.charAt(i + 1) == '\\' && (sb.charAt(i + 2) == 'n' || sb.charAt(i + 2) == 'r' || sb.charAt(i + 2) == 't')) {
                // escaped \n,\t,\r
                i += 2;
            } else if (sb.charAt(i) == '\\' && (i + 1) < sb.length() && (sb.charAt(i + 1) == 'n' || sb.charAt(i + 1) == 'r' || sb.charAt(i + 1) == 't')) {
                // escaped \n,\t,\r
                i++;
            } else {
                // Wraps each run of quotes and bars in double quotes and doubles every quote in
                // it. The run closes before the next other character or at the end of the string.
                if (usePostgres) {
                    if (sb.charAt(i) == '"') {
                        if (!startQuote) {
                            sb.insert(i, '"');
                            i++;
                        }
                        sb.insert(i, '"');
                        i++;
                        startQuote = true;
                    } else if (sb.charAt(i) == '|') {
                        if (!startQuote) {
                            sb.insert(i, '"');
                            i++;
                        }
                        startQuote = true;
                    } else if (sb.charAt(i) == '\\') {
                        if (startQuote) {
                            sb.insert(i, '"');
                            i++;
                            startQuote = false;
                        }
                        if (sb.charAt(i) < ' ' || sb.charAt(i) == 0x7f) {
                            sb.setCharAt(i, ' ');
                        }
                    } else {
                        if (startQuote) {
                            sb.insert(i, '"');
                            i++;
                            startQuote = false;
                        }
                        if (sb.charAt(i) != '\n' && sb.charAt(i) != '\r' && (sb.charAt(i) < ' ' || sb.charAt(i) == 0x7f)) {
                            sb.setCharAt(i, ' ');
                        }
                    }
                } else {
                    // Real line breaks and carriage returns are kept. Other control characters and
                    // DEL become spaces.
                    if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r') {
                        // leave alone and proceed
                    } else if (sb.charAt(i) < ' ' || sb.charAt(i) == 0x7f) {
                        sb.setCharAt(i, ' ');
                    } else if (sb.charAt(i) == '|') {
                        // With escaping on, a|b becomes a\|b. A replacement string takes the bar's
                        // place, and only its first character is skipped; the rest of it is
                        // scanned again.
                        if (escapeBsVb) {
                            sb.insert(i, '\\');
                            i++;
                        } else if (replaceVb.length() > 0) {
                            sb.replace(i, i + 1, replaceVb);
                        } else
                            sb.setCharAt(i, ' ');
                    } else if (sb.charAt(i) == '\\') {
                        // Reaching this point means the backslash does not start an n, r or t
                        // sequence. It is escaped as a double backslash, swapped for replaceBs, or
                        // turned into a space.
                        if ((i + 1) >= sb.length() ||
                                (sb.charAt(i + 1) != 'n' && sb.charAt(i + 1) != 'r' && sb.charAt(i + 1) != 't')) {
                            if (escapeBsVb) {
                                sb.insert(i, '\\');
                                i++;
                            } else if (replaceBs.length() > 0) {
                                sb.replace(i, i + 1, replaceBs);
                            } else
                                sb.setCharAt(i, ' ');
                        }
                    } else if (sb.charAt(i) > 127 && utfProc == UTF_SPACE) {
                        sb.setCharAt(i, ' ');
                    }
                }
                // Once i reaches MAX_LENGTH, the first 65535 characters of the output are
                // returned. For example, a 70000-character value without escapes loses its last
                // 4465 characters.
                if (i >= MAX_LENGTH) {
                    if (startQuote) {
                        sb.insert(i, '"');
                    }
                    return sb.substring(0, MAX_LENGTH);
                }
            }
        }
        // Closes a quoted run that is still open at the end of the string.
        if (startQuote) {
            sb.insert(i, '"');
        }
        return sb.toString();
    }
}
