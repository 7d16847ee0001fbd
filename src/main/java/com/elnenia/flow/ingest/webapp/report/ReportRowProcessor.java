/*
 * Converts the row the cursor is on into name/value maps, appended to the caller's list in column
 * order. Each entry is named by its camel-cased column name, and every value is rendered as a
 * string. The cursor is not moved here, so the caller must call next() first.
 */
package com.elnenia.flow.ingest.webapp.report;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

// Row field converter -- adds a name/value map per column of the current row.
public class ReportRowProcessor {
  DateTimeFormatter tsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  public void processRow(ResultSetMetaData rsmd, ResultSet rs, List<Object> row) throws SQLException {
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        row.add(getField(rsmd, rs, i));
    }
  }

  public HashMap<String, Object> getField(ResultSetMetaData rsmd, ResultSet rs, int i)
      throws SQLException {
    HashMap<String, Object> map = new HashMap<>();
    map.put("name", toCamelCase(rsmd.getColumnName(i)));
    map.put("value", getValue(rsmd, rs, i));
    return map;
  }

  public String getValue(ResultSetMetaData rsmd, ResultSet rs, int i) throws SQLException {
    // Reads and formats the timestamp in UTC on both sides, so the stored wall-clock value is
    // printed unchanged whatever the JVM zone. A null timestamp becomes an empty string, while
    // other null columns come back as null from getString.
    if (rsmd.getColumnType(i) == Types.TIMESTAMP) { // TIMESTAMP
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Timestamp ts = rs.getTimestamp(i, calendar);
      if (ts == null) {
        return "";
      }
      SimpleDateFormat tsFormat;
      tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      tsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return tsFormat.format(ts);
    }
    return rs.getString(i);
  }

  // Make "MOST_RECENT" into "mostRecent".
  public static String toCamelCase(String s) {
    if (s == null) {
      return s;
    }
    int inx;
    // Lower-cases everything first, then removes each underscore and upper-cases the character
    // after it; for example, TABLES_CHECKED becomes tablesChecked.
    s = s.toLowerCase();
    while ((inx = s.indexOf("_")) != -1) {
      int end = Math.min(inx + 2, s.length());
      s = s.substring(0, inx) + s.substring(inx + 1, end).toUpperCase() + s.substring(end);
    }
    return s;
  }

}
