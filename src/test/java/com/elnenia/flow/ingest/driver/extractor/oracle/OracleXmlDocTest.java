/*
 * Checks how OraclelmExtractor assembles an XML document column from the XML DOC BEGIN, WRITE and
 * END rows of V$LOGMNR_CONTENTS (served here by an H2 result set of the same columns) and turns it
 * into the update of its row: continuation rows are joined, quoted payloads unescaped, a NULL
 * assignment gives *NULL*, and a row of anything else ends the document and is handed back.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmExtractor.PeekLogMinerRow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each check opens its own in-memory H2 database and builds a fresh extractor and PeekLogMinerRow.
 */
class OracleXmlDocTest {

  /**
   * This is the time passed to applyRedoChange, expected verbatim in the records. The TS column in
   * the table holds a separate fixed literal.
   */
  static final String TS = "2024-05-01 10:00:00.000";

  /**
   * The row key comes from the BEGIN text, and DOC is the column the assembled document fills.
   */
  static MDTable xdocs() {
    MDTable t = new MDTable(null, "HR", "XDOCS");
    t.colList.add(OracleRedoRulesTest.col("ID", "NUMBER"));
    t.colList.add(OracleRedoRulesTest.col("DOC", "XMLTYPE"));
    return t;
  }

  /** The rows LogMiner gives after an XML DOC BEGIN row, as (xid, operation, csf, sql_redo, scn). */
  static ResultSet contents(Connection c, Object[]... rows) throws Exception {
    // The table carries N to keep row order, and the table name, time and INFO columns are fixed
    // for every row.
    c.createStatement().execute("CREATE TABLE LM (N INT, XID VARCHAR(20), TAB VARCHAR(40), SQL_REDO VARCHAR(400),"
        + " TS VARCHAR(30), OPERATION VARCHAR(20), CSF INT, INFO VARCHAR(40), SCN BIGINT, ROW_ID VARCHAR(18))");
    PreparedStatement ins = c.prepareStatement("INSERT INTO LM VALUES (?, ?, 'HR.XDOCS', ?, '2024-05-01 10:00:00', ?, ?, NULL, ?, ?)");
    // Each row array is (xid, operation, csf, sql_redo, scn). It is stored into the differently
    // ordered table columns, and each row gets a ROW_ID ending in its index.
    for (int i = 0; i < rows.length; i++) {
      ins.setInt(1, i);
      ins.setObject(2, rows[i][0]);
      ins.setObject(3, rows[i][3]);
      ins.setObject(4, rows[i][1]);
      ins.setObject(5, rows[i][2]);
      ins.setObject(6, rows[i][4]);
      ins.setObject(7, "AAAR3sAAEAAAACXAA" + i);
      ins.executeUpdate();
    }
    // The select order makes OPERATION column 5, which is why the first check reads
    // rs.getString(5).
    return c.createStatement().executeQuery(
        "SELECT XID, TAB, SQL_REDO, TS, OPERATION, CSF, INFO, SCN, ROW_ID FROM LM ORDER BY N");
  }

  @Test
  void documentRowsBecomeTheUpdateOfTheirColumn() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
      // A csf of 1 marks the first row as continued, so its text joins the next row's into one
      // quoted payload with a doubled quote. The third row appends a second payload, and the END
      // row closes the document.
      ResultSet rs = contents(c,
          new Object[] {"1.2.3", "XML DOC WRITE", 1, "XML_REDO := '<doc>it''s ", 10L},
          new Object[] {"1.2.3", "XML DOC WRITE", 0, "one</doc>';", 10L},
          new Object[] {"1.2.3", "XML DOC WRITE", 0, "XML_REDO := '<x/>';", 11L},
          new Object[] {"1.2.3", "XML DOC END", 0, null, 11L},
          new Object[] {"1.2.3", "COMMIT", 0, "commit;", 12L});
      OraclelmExtractor ext = new OraclelmExtractor();
      PeekLogMinerRow peek = new PeekLogMinerRow();
      XmlDocEntry xe = ext.readXmlDocPayload(rs, "1.2.3",
          "XML DOC BEGIN: select \"DOC\" from \"HR\".\"XDOCS\" where \"ID\" = '7';", peek, true);
      // Four rows were consumed (three writes and the END), and the END finished the document
      // without filling peek. The COMMIT row is therefore still unread in rs.
      assertEquals("<doc>it's one</doc><x/>", xe.getXmlValue());
      assertFalse(peek.filled);
      assertEquals(4, peek.consumed);
      assertTrue(rs.next());
      assertEquals("COMMIT", rs.getString(5), "the row after END is left to the caller");

      OracleRedoRulesTest.Capture rp = new OracleRedoRulesTest.Capture();
      // With no SQL and a finished entry, the before half holds an empty DOC rather than *NULL*,
      // and the after half holds the document.
      ext.applyRedoChange(rp, "1.2.3", xdocs(), TS, null, xe);
      assertEquals(List.of(
          "HR.XDOCS|1.2.3|" + TS + "|d|7||",
          "HR.XDOCS|1.2.3|" + TS + "|u|7|<doc>it's one</doc><x/>|"), rp.recs);
    }
  }

  @Test
  void aNullDocumentEndedByAnotherRow() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
      // There is no END row here: the INSERT of another transaction ends the document and is read
      // into peek.
      ResultSet rs = contents(c,
          new Object[] {"1.2.3", "XML DOC WRITE", 0, "XML_REDO := NULL;", 20L},
          new Object[] {"4.5.6", "INSERT", 0, "insert into \"HR\".\"XDOCS\"(\"ID\") values ('9');", 21L});
      OraclelmExtractor ext = new OraclelmExtractor();
      PeekLogMinerRow peek = new PeekLogMinerRow();
      // The key '8' is taken from the WHERE clause of the update form of BEGIN.
      XmlDocEntry xe = ext.readXmlDocPayload(rs, "1.2.3",
          "XML DOC BEGIN: update \"HR\".\"XDOCS\" a set a.\"DOC\" = XMLType(:1) where a.\"ID\" = '8';", peek, true);
      assertTrue(xe.isNullDoc());
      assertTrue(peek.filled);
      assertEquals(List.of("4.5.6", "HR.XDOCS", "INSERT", "21", "AAAR3sAAEAAAACXAA1"),
          List.of(peek.xid, peek.tab, peek.op, "" + peek.scn, peek.rowId));
      assertFalse(rs.next(), "the interrupting row was read into peek");

      OracleRedoRulesTest.Capture rp = new OracleRedoRulesTest.Capture();
      // A NULL assignment makes the after half carry *NULL*, while the before half is still empty.
      ext.applyRedoChange(rp, "1.2.3", xdocs(), TS, null, xe);
      assertEquals(List.of(
          "HR.XDOCS|1.2.3|" + TS + "|d|8||",
          "HR.XDOCS|1.2.3|" + TS + "|u|8|*NULL*|"), rp.recs);
    }
  }
}
