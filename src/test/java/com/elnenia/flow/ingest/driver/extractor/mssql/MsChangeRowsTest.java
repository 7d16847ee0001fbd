/*
 * Checks the SQL Server change-row rules that need no server, with H2 serving the result sets:
 * the CDC operation codes of MsCdcExtractor's change query and its LSN range keys, the
 * change-tracking version key of MsjdbcchgtrkExtractor (untracked databases and tables),
 * bcp rows whose values run over several lines, the column metadata MsHelper reads, and the
 * ByteParser and RowData helpers of the row log reader.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

public class MsChangeRowsTest {

  static Connection h2(String name) throws Exception {
    return DriverManager.getConnection("jdbc:h2:mem:" + name); // lives while the test holds a connection
  }

  static MDTable table(String db, String table, String... cols) {
    MDTable t = new MDTable(db, "dbo", table);
    for (String c : cols) {
      MDColumn mc = new MDColumn();
      mc.colName = c.split(" ")[0];
      mc.colType = c.split(" ")[1];
      t.colList.add(mc);
    }
    return t;
  }

  static List<String> rows(ResultSet rs) throws Exception {
    List<String> out = new ArrayList<>();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i <= n; i++) {
        sb.append(i > 1 ? "|" : "").append(rs.getString(i));
      }
      out.add(sb.toString());
    }
    return out;
  }

  @Test
  void cdcOperationCodesAndLsnKeys() throws Exception {
    try (Connection c = h2("mscdc"); Statement s = c.createStatement()) {
      s.execute("CREATE SCHEMA cdc");
      s.execute("CREATE TABLE cdc.\"dbo_T_ct\" (__$seqval INT, __$operation INT, \"ID\" INT, \"NAME\" VARCHAR(20))");
      s.execute("INSERT INTO cdc.\"dbo_T_ct\" VALUES (1, 1, 1, 'a'), (2, 2, 2, 'b'), (3, 3, 2, 'b'), (4, 4, 2, 'c')");
      s.execute("CREATE TABLE cdc.lsn_time_mapping (start_lsn VARBINARY(10))");
      MsCdcExtractor ext = new MsCdcExtractor() {
        @Override
        public Connection createConn() throws Exception {
          return h2("mscdc");
        }
      };
      MDTable t = table(null, "T", "ID INT", "NAME VARCHAR");
      assertNull(ext.getToKey(t), "no LSN mapped yet gives no key");

      // the select list of the change query, over the rows of the change table
      t.xferType = "PK";
      String sql = ext.getExtractSql(t, false, "A", "B", null);
      String select = sql.substring("SELECT\n".length(), sql.indexOf(",CONVERT(VARCHAR, b.tran_begin_time"));
      String q = "SELECT " + select + " FROM cdc.\"dbo_T_ct\" ORDER BY __$seqval";
      assertEquals(List.of("D|1|a", "I|2|b", "d|2|b", "i|2|c"), rows(s.executeQuery(q)));
      t.xferType = "FT";
      sql = ext.getExtractSql(t, false, "A", "B", null);
      select = sql.substring("SELECT\n".length(), sql.indexOf(",CONVERT(VARCHAR, b.tran_begin_time"));
      assertEquals("A|1|a", rows(s.executeQuery("SELECT " + select + " FROM cdc.\"dbo_T_ct\" ORDER BY __$seqval")).get(0));

      // the key is the highest LSN (bytes compare unsigned) in upper-case hex, bound with 0x
      s.execute("INSERT INTO cdc.lsn_time_mapping VALUES (X'0000002A000001F00003'), (X'0000002AF00001F00001'),"
          + " (X'0000002A0000FFFF0002')");
      String to = ext.getToKey(t);
      assertEquals("0000002AF00001F00001", to);
      try (PreparedStatement ps = c.prepareStatement("SELECT ?, ?")) {
        ext.setLimits(ps, "0000002A000001F00003", to);
        assertEquals(List.of("0x0000002A000001F00003|0x0000002AF00001F00001"), rows(ps.executeQuery()));
      }
    }
  }

  // H2 stand-ins for the two SQL Server functions the change-tracking key reads
  static volatile Long version;
  static final Map<String, Integer> OBJECT_IDS = new ConcurrentHashMap<>();

  public static Long changeTrackingCurrentVersion() {
    return version;
  }

  public static Integer objectId(String name) {
    return OBJECT_IDS.get(name);
  }

  @Test
  void changeTrackingVersionIsTheKeyOfTrackedTables() throws Exception {
    boolean ownConfig = Central.getConfigManager() == null; // else the booted program's, read only
    if (ownConfig) {
      Central.setConfigManager(new ConfigManager(false) {
        public void loadConfigFixed() {
        }

        public void saveConfig() {
        }

        public void resetConfig() {
        }
      });
    }
    try (Connection c = h2("msct"); Statement s = c.createStatement()) {
      String me = MsChangeRowsTest.class.getName();
      s.execute("CREATE ALIAS CHANGE_TRACKING_CURRENT_VERSION FOR '" + me + ".changeTrackingCurrentVersion'");
      s.execute("CREATE ALIAS OBJECT_ID FOR '" + me + ".objectId'");
      s.execute("CREATE SCHEMA sys");
      s.execute("CREATE TABLE sys.change_tracking_tables (object_id INT)");
      OBJECT_IDS.put("[dbo].[T]", 7);
      OBJECT_IDS.put("[dbo].[odd]]name]", 8);
      MsjdbcchgtrkExtractor.clearUntrackedReports();
      MsjdbcchgtrkExtractor ext = new MsjdbcchgtrkExtractor() {
        @Override
        public Connection createConn() throws Exception {
          return h2("msct");
        }
      };
      MDTable t = table("app", "T");
      t.xferType = "PK";
      MDTable odd = table("app", "odd]name");
      odd.xferType = "PK";
      MDTable gone = table("app", "gone");
      gone.xferType = "PK";

      // database not tracked: an initial load starts from version 0, a delta has no key
      version = null;
      assertEquals("0", ext.getToKey(t, ExtractType.INIT_FULL_EXTRACT));
      assertNull(ext.getToKey(t, ExtractType.DELTA_EXTRACT));
      assertTrue(ext.isMissingToKeyReported(t));

      // a table not tracked has no delta key, unless it is fully transferred
      version = 42L;
      assertNull(ext.getToKey(odd, ExtractType.DELTA_EXTRACT));
      assertTrue(ext.isMissingToKeyReported(odd));
      assertNull(ext.getToKey(t, ExtractType.DELTA_EXTRACT));
      assertEquals("42", ext.getToKey(t, ExtractType.INIT_FULL_EXTRACT));
      t.xferType = "FT";
      assertEquals("42", ext.getToKey(t, ExtractType.DELTA_EXTRACT));
      t.xferType = "PK";
      // a name that resolves to no object is taken as tracked
      assertEquals("42", ext.getToKey(gone, ExtractType.DELTA_EXTRACT));
      s.execute("INSERT INTO sys.change_tracking_tables VALUES (7)");
      assertEquals("42", ext.getToKey(t, ExtractType.DELTA_EXTRACT));
      assertFalse(ext.isMissingToKeyReported(t));
    } finally {
      MsjdbcchgtrkExtractor.clearUntrackedReports();
      if (ownConfig) {
        Central.setConfigManager(null);
      }
    }
  }

  @Test
  void bcpRowsWhoseValuesRunOverLines() {
    String d = MsjdbcExtractor.FILE_DELIMITER;
    MsjdbcExtractor ext = new MsjdbcExtractor();
    // the value "p\nq\nr" of NAME spreads over three lines; each row line ends with the delimiter
    String[] fld = ext.splitLine("I" + d + "3" + d + "p");
    assertArrayEquals(new String[] {"I", "3", "p"}, fld);
    fld = ext.splitNextLine(fld, "q", "I" + d + "3" + d + "p");
    fld = ext.splitNextLine(fld, "r" + d + "2024-05-01 10:00:00" + d, "q");
    assertArrayEquals(new String[] {"I", "3", "p q r", "2024-05-01 10:00:00"}, fld);
    // a value that starts with a line break begins on the next line
    fld = ext.splitLine("U" + d + "2" + d);
    fld = ext.splitNextLine(fld, "z" + d + "2024-05-01 10:00:00" + d, "U" + d + "2" + d);
    assertArrayEquals(new String[] {"U", "2", " z", "2024-05-01 10:00:00"}, fld);
  }

  @Test
  void columnMetadataDropsIdentity() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:"); Statement s = c.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT * FROM (VALUES"
          + " ('ID', 'int identity', CAST(NULL AS INT), 10, 0),"
          + " ('AMT', 'decimal() identity', NULL, 12, 2),"
          + " ('NAME', 'nvarchar', 40, NULL, NULL),"
          + " ('BODY', 'CLOB', -1, NULL, NULL))"
          + " AS v(COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE)");
      MDTable t = new MDTable(null, "dbo", "T");
      while (rs.next()) {
        MsHelper.readColumn(rs, t);
      }
      List<String> cols = new ArrayList<>();
      for (MDColumn mc : t.colList) {
        cols.add(mc.colName + " " + mc.colType + "(" + mc.colSize + "," + mc.colScale + ")");
      }
      assertEquals(List.of("ID int(10,0)", "AMT decimal(12,2)", "NAME nvarchar(40,0)", "BODY CLOB(-1,0)"), cols);
      assertTrue(t.hasLob);
    }
  }

  @Test
  void rowLogBytesAndColumnOrder() {
    ByteParser bp = new ByteParser((Object) new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
    assertArrayEquals(new byte[] {1, 2, 3}, bp.getBytes(3));
    bp.seekNext(); // to the next 4-byte boundary
    assertArrayEquals(new byte[] {5, 6}, bp.getBytes(2L));
    bp.seekNext();
    bp.seekNext(); // already on a boundary
    assertArrayEquals(new byte[] {9, 10}, bp.getBytes(2));
    assertThrows(IndexOutOfBoundsException.class, () -> bp.getBytes(1));

    RowData rd = new RowData();
    rd.colList = new ArrayList<>();
    for (String n : new String[] {"c:3", "a:1", "b:2"}) {
      ColumnInfo ci = new ColumnInfo();
      ci.name = n.split(":")[0];
      ci.colorder = Integer.parseInt(n.split(":")[1]);
      rd.colList.add(ci);
    }
    rd.index();
    List<String> order = new ArrayList<>();
    rd.colOrderList.forEach(ci -> order.add(ci.name));
    assertEquals(List.of("a", "b", "c"), order);
    assertEquals("c", rd.colList.get(0).name, "the column list keeps its own order");
  }
}
