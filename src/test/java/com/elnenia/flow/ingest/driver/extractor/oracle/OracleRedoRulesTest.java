/*
 * Checks the Oracle LogMiner rules that need no server: the redo SQL of INSERT, UPDATE and DELETE
 * rows turned into spool records by OraclelmExtractor (with Tokenizer doing the values), the
 * positional column names of a dictionary mismatch, the commit marker, OracleTemporal.clamp and
 * OracleHelper.getFileForSeq.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.common.oracle.OracleTemporal;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each check builds its own extractor and Capture, so no record or state carries from one check to
 * the next.
 */
class OracleRedoRulesTest {

  /**
   * Passed as the change time and expected verbatim as the third field of every record, so the
   * extractor does not reformat it.
   */
  static final String TS = "2024-05-01 10:00:00.000";

  /** Collects spool records as table|xid|date|op|data lines. */
  static final class Capture implements RowProcessorIntf {
    /**
     * Records are kept in the order writeRecord is called, which is what the list comparisons rely
     * on.
     */
    final List<String> recs = new ArrayList<>();

    @Override
    public void writeRecord(String tab, String xid, String date, String op, String data) {
      // For commit markers the table field is empty. The data already ends with a bar, so each
      // record ends in one too.
      recs.add(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
    }

    @Override
    public void close() {
    }

    @Override
    public void abort() {
    }
  }

  /**
   * The column order ID, NAME, HIRED fixes the order of values in every data field. It is also the
   * order that positional names such as COL 1 and COL 2 are matched against.
   */
  static MDTable emp() {
    MDTable t = new MDTable(null, "HR", "EMP");
    t.colList.add(col("ID", "NUMBER"));
    t.colList.add(col("NAME", "VARCHAR2"));
    t.colList.add(col("HIRED", "DATE"));
    return t;
  }

  static MDColumn col(String name, String type) {
    MDColumn c = new MDColumn();
    c.colName = name;
    c.colType = type;
    return c;
  }

  @Test
  void insertBecomesOneFullRow() {
    Capture rp = new Capture();
    // The doubled quote must come out as one quote, while the bar inside the value must be escaped
    // with a backslash so it cannot split the record. The TO_DATE with a month name must come out
    // in year-month-day form.
    new OraclelmExtractor().applyRedoChange(rp, "1.2.3", emp(), TS,
        "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\",\"HIRED\") values "
            + "('7','O''Brien|x',TO_DATE('20/JUL/2001 04:59:54', 'DD/MON/SYYYY HH24:MI:SS'))",
        null);
    assertEquals(List.of("HR.EMP|1.2.3|" + TS + "|I|7|O'Brien\\|x|2001-07-20 04:59:54|"), rp.recs);

    // a year the destination cannot hold is clamped; a column left out is NULL
    rp.recs.clear();
    // NAME is absent from the column list, so it must appear as *NULL*. The trailing semicolon
    // must be accepted, and a year below the floor is expected to become the floor value.
    new OraclelmExtractor().applyRedoChange(rp, "1.2.4", emp(), TS,
        "insert into \"HR\".\"EMP\"(\"ID\",\"HIRED\") values "
            + "('8',TO_DATE('01/JAN/0099 00:00:00', 'DD/MON/SYYYY HH24:MI:SS'));",
        null);
    assertEquals(List.of("HR.EMP|1.2.4|" + TS + "|I|8|*NULL*|1000-01-01 00:00:00|"), rp.recs);

    // values in Oracle's internal form decode byte by byte
    rp.recs.clear();
    // The expected output is given entirely by the assertion below.
    new OraclelmExtractor().applyRedoChange(rp, "1.2.5", emp(), TS,
        "insert into \"HR\".\"EMP\"(\"ID\",\"HIRED\") values (HEXTORAW('c20b'),HEXTORAW('787c05010b0101'))",
        null);
    assertEquals(List.of("HR.EMP|1.2.5|" + TS + "|I|1000|*NULL*|2024-05-01 10:00:00|"), rp.recs);
  }

  @Test
  void updateBecomesBeforeAndAfterHalves() {
    Capture rp = new Capture();
    // The before half is built from the WHERE values: ID 7 and NAME Jones, with HIRED absent and
    // so *NULL*. The after half starts from those same values and takes SET's Smith and NULL.
    new OraclelmExtractor().applyRedoChange(rp, "1.2.3", emp(), TS,
        "update \"HR\".\"EMP\" set \"NAME\" = 'Smith', \"HIRED\" = NULL where \"ID\" = '7' and \"NAME\" = 'Jones'",
        null);
    assertEquals(List.of(
        "HR.EMP|1.2.3|" + TS + "|d|7|Jones|*NULL*|",
        "HR.EMP|1.2.3|" + TS + "|u|7|Smith|*NULL*|"), rp.recs);
  }

  @Test
  void deleteKeepsTheWhereValues() {
    Capture rp = new Capture();
    // The ROWID term adds no column, and IS NULL yields *NULL* for NAME.
    new OraclelmExtractor().applyRedoChange(rp, "9.8.7", emp(), TS,
        "delete from \"HR\".\"EMP\" where \"ID\" = '7' and \"NAME\" IS NULL and ROWID = 'AAAR3sAAEAAAACXAAA'",
        null);
    assertEquals(List.of("HR.EMP|9.8.7|" + TS + "|D|7|*NULL*|*NULL*|"), rp.recs);
  }

  @Test
  void commitAndRollbackAreMarkers() {
    Capture rp = new Capture();
    OraclelmExtractor ext = new OraclelmExtractor();
    // A commit gives an E marker and a rollback an e marker, each with an empty table field and
    // empty data.
    ext.onLogMinerCommit(rp, "1.2.3", TS);
    ext.onLogMinerRollback(rp, "4.5.6", TS);
    assertEquals(List.of("|1.2.3|" + TS + "|E|", "|4.5.6|" + TS + "|e|"), rp.recs);
  }

  @Test
  void unparseableRedoIsADeterministicParseError() {
    // A SET with no value is expected to throw a RedoParseException flagged as deterministic.
    RedoParseException ex = assertThrows(RedoParseException.class, () -> new OraclelmExtractor()
        .applyRedoChange(new Capture(), "1.2.3", emp(), TS, "update \"HR\".\"EMP\" set \"NAME\" where", null));
    assertTrue(RedoParseException.isDeterministic(ex));
  }

  @Test
  void mismatchedDeleteMapsColumnPositions() {
    Capture rp = new Capture();
    // The unknown object name and the positional COL 1 and COL 2 are mapped by position onto ID
    // and NAME of the table passed in. The return value reports that a record was written.
    boolean applied = new Oraclelmredo19Extractor().rereadMismatchedRow(rp, "1.2.3", emp(), TS, null,
        "delete from \"UNKNOWN\".\"OBJ# 74152\" where \"COL 1\" = '7' and \"COL 2\" = 'Jones'", false);
    assertTrue(applied);
    assertEquals(List.of("HR.EMP|1.2.3|" + TS + "|D|7|Jones|*NULL*|"), rp.recs);
  }

  @Test
  void clampKeepsDatesInTheDestinationRange() {
    // A year below 1000 is raised to the floor value. This holds for a negative year too, which
    // carries a leading minus.
    assertEquals("1000-01-01 00:00:00", OracleTemporal.clamp("0044-03-15 12:00:00"));
    assertEquals("1000-01-01 00:00:00", OracleTemporal.clamp("-0044-03-15 12:00:00"));
    // An in-range value keeps all six fraction digits. A five-digit year is lowered to the ceiling
    // while keeping the two given fraction digits.
    assertEquals("2001-07-20 09:59:54.123456", OracleTemporal.clamp("2001-07-20 09:59:54.123456"));
    assertEquals("9999-12-31 23:59:59.99", OracleTemporal.clamp("12000-01-01 00:00:00.12"));
    // The floor value itself passes unchanged, and null passes through as null.
    assertEquals("1000-01-01 00:00:00", OracleTemporal.clamp("1000-01-01 00:00:00"));
    assertNull(OracleTemporal.clamp(null));
  }

  @Test
  void archiveFileIsFoundBySequence(@TempDir Path dir) throws Exception {
    // The sequences 41, 42 and 420 share the same name shape, so a match made by prefix alone
    // would pick the wrong file.
    for (String name : new String[] {"1_41_1034.arc", "1_42_1034.arc", "1_420_1034.arc"}) {
      Files.writeString(dir.resolve(name), "redo");
    }
    String d = dir.toString();
    assertEquals(new File(d, "1_42_1034.arc").getPath(), OracleHelper.getFileForSeq(d, "1_%s_*.arc", 42));
    // The %S and %r forms are accepted too, and 420 finds its own file rather than the one for 42.
    assertEquals(new File(d, "1_420_1034.arc").getPath(), OracleHelper.getFileForSeq(d, "1_%S_%r.arc", 420));
    assertNull(OracleHelper.getFileForSeq(d, "1_%s_*.arc", 43));
    // without a template the sequence must stand alone in the name: 4 is not the 4 of 41 or 42
    assertNull(OracleHelper.getFileForSeq(d, null, 4));
    // An empty template still finds 41, which stands alone between the underscores of the first
    // name.
    assertEquals(new File(d, "1_41_1034.arc").getPath(), OracleHelper.getFileForSeq(d, "", 41));
    // A directory that does not exist gives null rather than an exception.
    assertNull(OracleHelper.getFileForSeq(d + "/missing", "1_%s_*.arc", 42));
  }
}
