/*
 * Divides the value range of one table column into contiguous SliceExtents. Both entry points
 * first read COUNT, MIN and MAX of the whole column into a single extent. setSliceExtentByCount
 * then halves extents at interpolated midpoints without running any more queries.
 * setSliceExtentBySize splits an extent and re-counts both halves with a range query until each
 * fits the requested size. getObject, interpolate and setObject share one type mapping: BIGINT as
 * Long, INTEGER/SMALLINT/TINYINT as Integer, decimal and floating types as Double, character types
 * as String, and anything else raises JDE487.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * class Slice splits an extent of a table column into slices.
 */
public class Slice
{
  /**
   * Static, so it adds up count queries from every Slice instance and call; nothing in this class
   * resets it.
   */
  static int queries = 0;
  /**
   * Null until a setSliceExtent method runs; kept in ascending range order, and neighbouring
   * extents share a boundary value.
   */
  List<SliceExtent> list;

  /**
   * set the SliceExtents that split the range of values of the column into
   * about sliceCount parts by repeatedly halving the extents.
   * @param conn is the JDBC Connection to use. Must not be null.
   * @param table is the MDTable to slice. Must not be null.
   * @param sliceCol is the String name of the column to slice. Must not be
   * null.
   * @param sliceCount is the number of slices to generate.
   * @throws Exception if the column is not a sliceable type or there is a
   * problem with the Connection.
   */
  public void setSliceExtentByCount(Connection conn, MDTable table,
    String sliceCol, int sliceCount) throws Exception
  {
    // Each call replaces the list, so results from an earlier call are discarded.
    list = new ArrayList<SliceExtent>();
    // The names are concatenated into the SQL text rather than bound, so they are quoted with ANSI
    // double quotes first.
    String col = SqlIdentifiers.quoteAllowingSpecial(sliceCol,
      SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
    String tab = SqlIdentifiers.qualifiedAllowingSpecial(table.schema,
      table.table, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
    String sql =
      "SELECT COUNT(*), MIN(" + col + "), MAX(" + col + ") FROM " + tab;

    try (
      PreparedStatement stmt = conn.prepareStatement(sql);
      ResultSet rs = stmt.executeQuery()) {
      ResultSetMetaData rsmd = rs.getMetaData();
      // Taken from the MIN column before rs.next(); MAX has the same type, so one type serves both
      // bounds and every later split.
      int type = rsmd.getColumnType(2);

      // An aggregate without GROUP BY returns one row; on an empty table MIN and MAX are NULL,
      // which getLong, getInt and getDouble read as 0 and getObject reads as "" for strings.
      if (rs.next()) // reference min max and count of extent of column
      {
        SliceExtent se = new SliceExtent();
        se.count = rs.getLong(1);
        se.min = Slice.getObject(rs, 2, type);
        se.max = Slice.getObject(rs, 3, type);
        se.type = type;
        list.add(se);
      }
    }

    // Counts one per split plus one per finished pass. With sliceCount 4 this gives 4 extents.
    // With sliceCount 1 or 0 it still gives 2, because a split happens before the first check.
    int size = 0;

    while (true) // generate smaller extents
    {
      for (int i = 0; i < list.size(); i++) {
        // The post-increment passes i and then skips the new right half, so one pass halves every
        // extent that existed when the pass began.
        split(list, i++);

        if (++size >= sliceCount)
          break;
      }

      // Example, sliceCount 5: pass one leaves 2 extents with size 2, and pass two leaves 4 with
      // size 4; this increment makes 5 and stops at 4 extents.
      if (++size >= sliceCount)
        break;
    }
  }

  /**
   * set the SliceExtents to be at most sliceSize in length.
   * @param conn is the JDBC Connection to use. Must not be null.
   * @param table is the MDTable to slice. Must not be null.
   * @param sliceCol is the String name of the column to slice. Must not be
   * null.
   * @param sliceSize is the positive number of rows per Slice.
   * @throws Exception if the column is not a sliceable type or there is a
   * problem with the Connection.
   */
  public void setSliceExtentBySize(Connection conn, MDTable table,
    String sliceCol, long sliceSize) throws Exception
  {
    list = new ArrayList<SliceExtent>();
    String col = SqlIdentifiers.quoteAllowingSpecial(sliceCol,
      SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
    String tab = SqlIdentifiers.qualifiedAllowingSpecial(table.schema,
      table.table, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
    String sql =
      "SELECT COUNT(*), MIN(" + col + "), MAX(" + col + ") FROM " + tab;

    try (
      PreparedStatement stmt = conn.prepareStatement(sql);
      ResultSet rs = stmt.executeQuery()) {
      ResultSetMetaData rsmd = rs.getMetaData();
      int type = rsmd.getColumnType(2);

      if (rs.next()) // min max and count
      {
        SliceExtent se = new SliceExtent();
        se.count = rs.getLong(1);
        se.min = Slice.getObject(rs, 2, type);
        se.max = Slice.getObject(rs, 3, type);
        se.type = type;
        list.add(se);
      }
    }

    // Half-open range, min inclusive and max exclusive; setCount reads only the COUNT column.
    sql =
      "SELECT COUNT(*), MIN(" + col + "), MAX(" + col + ") FROM " + tab +
      " WHERE " + col + " >= ? AND " + col + " < ?";

    // One statement is reused for every count; setCount rebinds both parameters before each
    // execution.
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      // list.size() is re-read each iteration because split grows the list in place.
      for (int i = 0; i < list.size(); i++) {
        SliceExtent se = list.get(i);
        Object mid = interpolate(se);

        // split extents with too large a count while the midpoint lies strictly inside
        if (se.count > sliceSize && !Objects.equals(mid, se.min) &&
          !Objects.equals(mid, se.max))
        {
          // Splitting leaves both halves with count 0, so both are re-counted right away.
          split(list, i); // split extent
          setCount(ps, list, i); // get left extent's count
          setCount(ps, list, i + 1); // get right extent's count
          // Cancels the loop increment so the left half is checked again. Once it fits, the loop
          // moves on to its right half, which is checked the same way.
          i--; // keep splitting this extent
        }
      }
    }
  }

  /**
   * @return the List of SliceExtents.
   */
  public List<SliceExtent> getList() {
    return list;
  }

  /**
   * split the SliceExtent at index position.
   * @param list is the SliceExtent List.
   * @param index is the index within list at which to place the two
   * SliceExtents that together comprise the same extent as this one.
   */
  private void split(List<SliceExtent> list, int index) {
    SliceExtent se = list.get(index);
    // New extents start with count 0; only setCount fills in a count.
    SliceExtent se1 = new SliceExtent();
    se1.type = se.type;
    se1.min = se.min;
    SliceExtent se2 = new SliceExtent();
    se2.type = se.type;
    se2.max = se.max;
    // The midpoint becomes the left half's max and the right half's min, e.g. [10,21] becomes
    // [10,15] and [15,21].
    se1.max = interpolate(se);
    se2.min = se1.max;
    // Replacing in place and then inserting right after keeps the list in range order.
    list.set(index, se1);
    list.add(index + 1, se2);
  }

  /**
   * set the SliceExtent count at index.
   * @param ps is the PreparedStatement for counting the extent.
   * @param list is the SliceExtent List.
   * @param index is the index of the SliceExtent in list.
   * @throws Exception if there is an sql Exception, probably due to the Connection.
   */
  private void setCount(PreparedStatement ps, List<SliceExtent> list, int index)
    throws Exception
  {
    SliceExtent se = list.get(index);
    // The bound values must be of the wrapper type that setObject casts to for se.type.
    setObject(ps, 1, se.type, se.min);
    setObject(ps, 2, se.type, se.max);

    try (ResultSet rs = ps.executeQuery()) {
      // If no row comes back, the count keeps its previous value.
      if (rs.next())
        se.count = rs.getLong(1);
    }

    queries++;
  }

  /**
   * @param se is the SliceExtent to split.
   * @return an interpolated value between the min and max of the extent.
   */
  private Object interpolate(SliceExtent se) {
    int type = se.type;

    // BIGINT values are read as Long
    if (type == Types.BIGINT) {
      // Integer division truncates, e.g. min 10 and max 21 give 15.
      long result = ((Long) se.max + (Long) se.min) / 2;
      return result;
    }

    if (type == Types.INTEGER ||
      type == Types.SMALLINT || type == Types.TINYINT) {
      int result = ((Integer) se.max + (Integer) se.min) / 2;
      return result;
    }

    if (type == Types.DECIMAL || type == Types.DOUBLE || type == Types.REAL ||
      type == Types.FLOAT || type == Types.NUMERIC) {
      // DECIMAL and NUMERIC arrive here as Double because getObject reads them with getDouble.
      double result = ((Double) se.max + (Double) se.min) / 2.0;
      return result;
    }

    if (type == Types.CHAR || type == Types.NCHAR ||
      type == Types.NVARCHAR || type == Types.VARCHAR) {
      String result = "";

      // Each pass either copies one shared leading character and continues, or builds the
      // differing position and breaks; 65536 caps the scan.
      for (int i = 0; i < 65536; i++) {
        if (se.min.toString().length() > i &&
          se.max.toString().length() > i &&
          se.min.toString().charAt(i) == se.max.toString().charAt(i)) {
          result += se.min.toString().charAt(i);
          continue;
        }

        char c1;

        // A bound that has run out pads with ' ' for min and '~' for max, the lowest and highest
        // printable ASCII characters.
        if (se.min.toString().length() > i)
          c1 = se.min.toString().charAt(i);
        else
          c1 = ' ';

        char c2;

        if (se.max.toString().length() > i)
          c2 = se.max.toString().charAt(i);
        else
          c2 = '~';

        // Adjacent characters have nothing strictly between them, so the midpoint is formed from
        // the next position instead.
        if (c1 + 1 == c2) {
          i++;
          char c3;

          if (se.min.toString().length() > i)
            c3 = se.min.toString().charAt(i);
          else
            c3 = ' ';

          char c4;

          if (se.max.toString().length() > i)
            c4 = se.max.toString().charAt(i);
          else
            c4 = ' ';

          // 95 is the number of printable ASCII characters from ' ' to '~'. Adding it averages as
          // if the max character sat one lap higher. Example: min "ay" and max "bc" give c3 'y'
          // (121) and c4 'c' (99), so (121+99+95)/2 = 157.
          int c = (c3 + c4 + 95) / 2;

          // Past '~', the value wraps into the low printable range and carries one into c1: 157
          // becomes 63 ('?') and c1 becomes 'b', so the result is "b?".
          if (c > 126) {
            c -= 126;
            c += 32;
            c1++;
          }

          result += c1;
          result += (char) c;
          break;
        }

        // Otherwise the midpoint of the two differing characters is used, e.g. min "apple" and max
        // "apricot" give "ap" plus 'q', which is "apq".
        result += (char) ((c2 + c1) / 2);
        break;
      }

      return result;
    }

    // Same error as getObject and setObject for unsupported column types.
    throw new IngestException(ErrorCode.JDE487.format());
  }

  /**
   * get an Object from a ResultSet column value. Allowed types are
   * Long, Integer, Double, and String.
   * @param rs is the ResultSet to use.
   * @param index is the column position (one-based).
   * @param type is the column type of Types indicating how to get the value.
   * @return the Object
   * @throws Exception if the rs is null, index is out of range, type indicates
   * an unexpected object type, or there is an sql error.
   */
  public static Object getObject(ResultSet rs, int index, int type)
    throws Exception
  {
    // The wrapper types returned here must match the casts in interpolate and setObject; change
    // all three together.
    if (type == Types.BIGINT)
      return rs.getLong(index);

    if (type == Types.INTEGER || type == Types.SMALLINT ||
      type == Types.TINYINT)
      return rs.getInt(index);

    // Decimal types are read as double, so values are carried with double precision.
    if (type == Types.DECIMAL || type == Types.DOUBLE || type == Types.REAL ||
      type == Types.FLOAT || type == Types.NUMERIC)
      return rs.getDouble(index);

    if (type == Types.CHAR || type == Types.NCHAR ||
      type == Types.NVARCHAR || type == Types.VARCHAR)
      return Objects.toString(rs.getString(index), "");

    throw new IngestException(ErrorCode.JDE487.format());
  }

  /**
   * set the value of the PreparedStatement at index.
   * @param ps is the PreparedStatement to use.
   * @param index is the column position (one-based).
   * @param type is the column type of Types indicating how to set the value.
   * @param o is the Long, Integer, Double, or a String object to set into
   * the PreparedStatement at index specified by type. No other types are supported.
   * @throws Exception if the ps is null, index is out of range, o is wrong type
   * as specified by type, or there is an sql error.
   */
  public static void setObject(PreparedStatement ps, int index, int type,
    Object o) throws Exception
  {
    // Each cast expects the wrapper that getObject or interpolate produced for the same type; any
    // other object makes the cast fail.
    if (type == Types.BIGINT)
      ps.setLong(index, (Long) o);
    else if (type == Types.INTEGER || type == Types.SMALLINT ||
      type == Types.TINYINT)
      ps.setInt(index, (Integer) o);
    else if (type == Types.DECIMAL || type == Types.DOUBLE ||
      type == Types.REAL || type == Types.FLOAT || type == Types.NUMERIC)
      ps.setDouble(index, (Double) o);
    else if (type == Types.CHAR || type == Types.NCHAR ||
      type == Types.NVARCHAR || type == Types.VARCHAR)
      ps.setString(index, (String) o);
    else
      throw new IngestException(ErrorCode.JDE487.format());
  }
}
