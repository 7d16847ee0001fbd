/*
 * Stand-in for the parity server, used in tests and local runs: the check of one table. It reads
 * the table's rows at the source and at the destination over JDBC, pairs them by the source's
 * primary key (every column when there is none) and turns what differs into the report's table
 * entry and findings: MISSING_ROW, EXTRA_ROW, VALUE_DIFF, SCHEMA for a source column the
 * destination lacks, and ROW_COUNT in fast mode. A table that cannot be read carries a failure.
 */
package stubs.parity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

final class TableCheck {

  /** Findings kept per table; the table's errors still count them all. */
  static final int MAX_KEPT = 1000;

  /** The name the report uses: the source table as configured. */
  final String label;
  private final String[] src;
  private final String[] dst;

  final List<JSONObject> findings = new ArrayList<>();
  final Map<String, Integer> kinds = new LinkedHashMap<>();
  final TreeSet<String> diffColumns = new TreeSet<>();
  int errors;
  long rowsCompared;
  long rowsUnverified;
  long tableRows;
  boolean sampled;
  String failure;

  /** @param src {catalog or null, table}; {@code dst} likewise. */
  TableCheck(String label, String[] src, String[] dst) {
    this.label = label;
    this.src = src;
    this.dst = dst;
  }

  /** Runs the check; a read failure is kept in {@link #failure}. */
  TableCheck run(Connection s, Connection d, String mode, long sampleRows, Random rnd) {
    try {
      if ("fast".equals(mode)) {
        long a = count(s, src);
        long b = count(d, dst);
        tableRows = rowsCompared = a;
        if (a != b) {
          add(finding("ROW_COUNT", null, null).put("src", String.valueOf(a)).put("dst", String.valueOf(b))
              .put("detail", "source " + a + " row(s), destination " + b));
        }
      } else {
        compare(s, d, "sample".equals(mode) ? sampleRows : -1, rnd);
      }
    } catch (SQLException ex) {
      failure = ex.getMessage();
    }
    return this;
  }

  private void compare(Connection s, Connection d, long sample, Random rnd) throws SQLException {
    List<String> cols = columns(s, src);
    List<String> dstCols = columns(d, dst);
    List<String> common = new ArrayList<>();
    for (String c : cols) {
      String match = dstCols.stream().filter(c::equalsIgnoreCase).findFirst().orElse(null);
      if (match != null) {
        common.add(c);
      } else {
        add(finding("SCHEMA", c, null).put("detail", "column missing at the destination"));
      }
    }
    List<String> key = primaryKey(s, src, common);
    if (!common.containsAll(key)) {
      throw new SQLException("key column(s) " + key + " missing at the destination");
    }
    Map<String, String[]> a = rows(s, src, common, key);
    Map<String, String[]> b = rows(d, dst, common, key);
    tableRows = a.size();
    List<String> keys = new ArrayList<>(a.keySet());
    if (sample >= 0 && sample < keys.size()) {
      // sample mode: a random subset of the source rows, looked up at the destination
      Collections.shuffle(keys, rnd);
      keys = keys.subList(0, (int) sample);
      sampled = true;
      rowsUnverified = a.size() - sample;
    }
    for (String k : keys) {
      String[] x = a.get(k);
      String[] y = b.get(k);
      rowsCompared++;
      if (y == null) {
        add(finding("MISSING_ROW", null, k));
        continue;
      }
      for (int i = 0; i < common.size(); i++) {
        if (!same(x[i], y[i])) {
          diffColumns.add(common.get(i));
          add(finding("VALUE_DIFF", common.get(i), k).put("src", String.valueOf(x[i]))
              .put("dst", String.valueOf(y[i])));
        }
      }
    }
    if (!sampled) {
      for (String k : b.keySet()) {
        if (!a.containsKey(k)) {
          add(finding("EXTRA_ROW", null, k));
        }
      }
    }
  }

  /** Equal text, or numbers of equal value ("1.50" and "1.5"). */
  static boolean same(String x, String y) {
    if (Objects.equals(x, y)) {
      return true;
    }
    try {
      return x != null && y != null && new BigDecimal(x.trim()).compareTo(new BigDecimal(y.trim())) == 0;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  private JSONObject finding(String kind, String column, String pk) {
    JSONObject f = new JSONObject().put("table", label).put("class", "UNEXPLAINED").put("kind", kind);
    if (column != null) {
      f.put("column", column);
    }
    if (pk != null) {
      f.put("pk", pk);
    }
    return f;
  }

  private void add(JSONObject f) {
    errors++;
    kinds.merge(f.getString("kind"), 1, Integer::sum);
    if (findings.size() < MAX_KEPT) {
      findings.add(f);
    }
  }

  /** The report's table entry. */
  JSONObject entry(String mode) {
    JSONObject t = new JSONObject().put("table", label).put("rowsCompared", rowsCompared).put("rowsSkipped", 0)
        .put("rowsUnverified", rowsUnverified).put("tableRows", tableRows).put("skipped", false)
        .put("plan", "fast".equals(mode) ? "count" : sampled ? "sample" : "full")
        .put("verifiable", failure == null).put("sampled", sampled).put("errors", errors)
        .put("errorKinds", new JSONObject(kinds)).put("diffColumns", diffColumns);
    if (failure != null) {
      t.put("failure", failure);
    }
    return t;
  }

  // ===== JDBC =====

  static String quoted(Connection c, String[] ref) throws SQLException {
    String q = c.getMetaData().getIdentifierQuoteString().trim();
    StringBuilder sb = new StringBuilder();
    for (String part : ref) {
      if (part != null) {
        sb.append(sb.length() > 0 ? "." : "").append(q).append(part.replace(q, q + q)).append(q);
      }
    }
    return sb.toString();
  }

  private static long count(Connection c, String[] ref) throws SQLException {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quoted(c, ref))) {
      rs.next();
      return rs.getLong(1);
    }
  }

  private static List<String> columns(Connection c, String[] ref) throws SQLException {
    List<String> out = new ArrayList<>();
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM " + quoted(c, ref) + " WHERE 1 = 0")) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        out.add(md.getColumnName(i));
      }
    }
    return out;
  }

  /** The source's primary key columns in key order, or every column when it has none. */
  private static List<String> primaryKey(Connection c, String[] ref, List<String> cols) throws SQLException {
    Map<Short, String> seq = new TreeMap<>();
    try (ResultSet rs = c.getMetaData().getPrimaryKeys(ref[0] == null ? c.getCatalog() : ref[0], null, ref[1])) {
      while (rs.next()) {
        seq.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
    }
    List<String> key = new ArrayList<>();
    for (String k : seq.values()) {
      key.add(cols.stream().filter(k::equalsIgnoreCase).findFirst().orElse(k));
    }
    return key.isEmpty() ? cols : key;
  }

  /** Rows by their key text ("id=1, b=x"); a repeated key gets " #n" appended. */
  private static Map<String, String[]> rows(Connection c, String[] ref, List<String> cols, List<String> key)
      throws SQLException {
    Map<String, String[]> out = new LinkedHashMap<>();
    StringBuilder sql = new StringBuilder("SELECT ");
    String q = c.getMetaData().getIdentifierQuoteString().trim();
    for (int i = 0; i < cols.size(); i++) {
      sql.append(i > 0 ? ", " : "").append(q).append(cols.get(i).replace(q, q + q)).append(q);
    }
    sql.append(" FROM ").append(quoted(c, ref));
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
      while (rs.next()) {
        String[] v = new String[cols.size()];
        for (int i = 0; i < v.length; i++) {
          v[i] = rs.getString(i + 1);
        }
        StringBuilder k = new StringBuilder();
        for (String kc : key) {
          k.append(k.length() > 0 ? ", " : "").append(kc).append('=').append(v[cols.indexOf(kc)]);
        }
        String id = k.toString();
        for (int n = 2; out.containsKey(id); n++) {
          id = k + " #" + n;
        }
        out.put(id, v);
      }
    }
    return out;
  }
}
