/*
 * Checks the LogMiner transaction file merge of Oraclelmredo19Extractor (the catch-up path fed by
 * OracleFastMinerThread workers) and OraclelmmultiExtractor (fed by LMLocalThread workers): the
 * remain file and a worker's txn file are replayed into the spool, committed transactions reach
 * the writer, rolled-back ones are dropped, open ones carry over to the next file, remembered row
 * keys turn a later 'K' delete into a delete of that key, and the split parts of a LOB written by
 * a worker are merged into the update of their row (there and in OraclelmremmultiExtractor).
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.main.Central;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleTxnFileMergeTest {

  static final String TS = "2024-05-01 10:00:00";

  /** The records the spool writer gets. */
  static final class Capture extends Writer {
    final List<String> recs = new ArrayList<>();

    public String[][] getFields() {
      return new String[0][];
    }

    public String testConn() {
      return null;
    }

    public void open(String name) {
    }

    public void close() {
    }

    protected void writeWriter(String s) {
      recs.add(s);
    }

    protected void flushWriter() {
    }
  }

  @TempDir
  Path dir;
  String savedSpool;
  boolean ownConfig;

  @BeforeEach
  void spoolHere() {
    // only the LogMiner engine spools through RowProcessor.SPOOL_DIR
    savedSpool = RowProcessor.SPOOL_DIR;
    RowProcessor.SPOOL_DIR = dir.toString() + File.separator;
    ownConfig = Central.getConfigManager() == null; // else the booted program's, read only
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
  }

  @AfterEach
  void restore() {
    RowProcessor.SPOOL_DIR = savedSpool;
    if (ownConfig) {
      Central.setConfigManager(null);
    }
  }

  Path write(String name, String... lines) throws Exception {
    return Files.write(dir.resolve(name), List.of(lines));
  }

  List<String> remain() throws Exception {
    return Files.readAllLines(dir.resolve(RowProcessor.REMAIN_FILE));
  }

  /** Two consecutive txn files through the catch-up merge, then the same through the multi one. */
  @Test
  void onlyCommittedTransactionsReachTheSpool() throws Exception {
    String[] first = {
        "HR.EMP|2.2.2|" + TS + "|I|2|b|",
        "HR.EMP|2.2.2|" + TS + "|K|R|AAAR3sAAEAAAACXAAB|2|*NULL*|",
        "HR.EMP|3.3.3|" + TS + "|D|9|z|",
        "|1.1.1|" + TS + "|E|",
        "|3.3.3|" + TS + "|e|",
        "HR.EMP|4.4.4|" + TS + "|d|5|x|",
        "HR.EMP|4.4.4|" + TS + "|u|5|y|",
        "|2.2.2|" + TS + "|E|",
        "|7.7.7|" + TS + "|E|"};
    String[] second = {
        "HR.EMP|5.5.5|" + TS + "|K|D|AAAR3sAAEAAAACXAAB|",
        "|4.4.4|" + TS + "|E|",
        "|5.5.5|" + TS + "|E|",
        "|0|" + TS + "|N|S|stats"};
    List<String> committed = List.of(
        "HR.EMP|I|1|a|" + TS + "|", // carried over from the previous file, committed now
        "HR.EMP|I|2|b|" + TS + "|");
    List<String> later = List.of(
        "HR.EMP|d|5|x|" + TS + "|",
        "HR.EMP|u|5|y|" + TS + "|",
        "HR.EMP|D|2|*NULL*|" + TS + "|", // the key remembered in the first file
        "|N|S|stats");

    Oraclelmredo19Extractor redo = new Oraclelmredo19Extractor();
    Capture out = new Capture();
    redo.setWriter(out);
    write(RowProcessor.REMAIN_FILE, "HR.EMP|1.1.1|" + TS + "|I|1|a|");
    Path f1 = write("a.dat", first);
    redo.processTxnFile(f1.toString());
    assertEquals(committed, out.recs);
    assertEquals(List.of("HR.EMP|4.4.4|" + TS + "|d|5|x|", "HR.EMP|4.4.4|" + TS + "|u|5|y|"), remain());
    assertFalse(Files.exists(f1), "an applied txn file is deleted");
    out.recs.clear();
    redo.processTxnFile(write("b.dat", second).toString());
    assertEquals(later, out.recs);
    assertEquals(List.of(), remain());

    // the multi-threaded extractor merges its numbered txn files by the same rules
    Files.deleteIfExists(dir.resolve(OraclelmExtractor.ROW_KEY_FILE));
    OraclelmmultiExtractor multi = new OraclelmmultiExtractor();
    out.recs.clear();
    multi.setWriter(out);
    write(RowProcessor.REMAIN_FILE, "HR.EMP|1.1.1|" + TS + "|I|1|a|");
    write("txn_41.dat", first);
    write("txn_42.dat", second);
    multi.processKey("41");
    assertEquals(committed, out.recs);
    out.recs.clear();
    multi.processKey("42");
    assertEquals(later, out.recs);
    assertFalse(Files.exists(dir.resolve("txn_42.dat")));
  }

  static MDTable docs() {
    MDTable t = new MDTable(null, "HR", "DOCS");
    t.colList.add(OracleRedoRulesTest.col("ID", "NUMBER"));
    t.colList.add(OracleRedoRulesTest.col("BODY", "CLOB"));
    t.colList.add(OracleRedoRulesTest.col("PIC", "BLOB"));
    return t;
  }

  /** The PL/SQL block of one LOB_WRITE row, in the shape LobEntry reads. */
  static String lobWrite(String col, String data, int len, int offset) {
    boolean blob = col.equals("PIC");
    String loc = blob ? "loc_b" : "loc_c";
    return "DECLARE \n loc_c clob; \n loc_b blob; \nBEGIN \n"
        + " select \"" + col + "\" into " + loc + " from \"HR\".\"DOCS\" where \"ID\" = '7' for update;\n"
        + " buf_type := " + (blob ? 2 : 1) + "; \n"
        + (blob ? " buf_b := HEXTORAW('" + data + "'); \n" : " buf_c := '" + data + "'; \n")
        + "  dbms_lob.write(" + loc + ", " + len + ", " + offset + ", " + (blob ? "buf_b" : "buf_c") + ");\nEND;";
  }

  @Test
  void lobPartsOfAWorkerAreMergedIntoTheirUpdate() throws Exception {
    // a worker mines a CLOB written in two parts and a BLOB in one into its txn file
    OraclelmExtractor miner = new OraclelmExtractor();
    RowLmProcessor rp = new RowLmProcessor("9");
    miner.applyRedoChange(rp, "1.2.3", docs(), TS, lobWrite("BODY", "Hello, ", 7, 1), null);
    miner.applyRedoChange(rp, "1.2.3", docs(), TS, lobWrite("BODY", "world", 5, 8), null);
    miner.applyRedoChange(rp, "1.2.4", docs(), TS, lobWrite("PIC", "0a0b", 2, 1), null);
    miner.onLogMinerCommit(rp, "1.2.3", TS);
    miner.onLogMinerCommit(rp, "1.2.4", TS);
    rp.close();
    String txnFile = RowLmProcessor.getDatFile("9");
    assertTrue(Files.readAllLines(Path.of(txnFile)).contains("HR.DOCS|1.2.3|" + TS + "|y||world||"));

    List<String> merged = List.of(
        "HR.DOCS|d|7||*NULL*|" + TS + "|",
        "HR.DOCS|u|7|Hello, |*NULL*|" + TS + "|",
        "HR.DOCS|u|7|Hello, world|*NULL*|" + TS + "|",
        "HR.DOCS|d|7|*NULL*||" + TS + "|",
        "HR.DOCS|u|7|*NULL*|0A0B|" + TS + "|");
    Files.copy(Path.of(txnFile), dir.resolve("txn_10.dat"));
    Files.copy(Path.of(txnFile), dir.resolve("txn_11.dat"));
    Capture out = new Capture();
    Oraclelmredo19Extractor redo = new Oraclelmredo19Extractor();
    redo.setWriter(out);
    redo.processTxnFile(txnFile);
    assertEquals(merged, out.recs);

    out.recs.clear();
    OraclelmmultiExtractor multi = new OraclelmmultiExtractor();
    multi.setWriter(out);
    multi.processKey("10");
    assertEquals(merged, out.recs);

    // the remote multi-threaded extractor merges in its own pass; its records carry no date here
    out.recs.clear();
    OraclelmremmultiExtractor remMulti = new OraclelmremmultiExtractor();
    remMulti.setWriter(out);
    remMulti.processKey("11");
    assertEquals(merged.stream().map(r -> r.replace(TS + "|", "")).toList(), out.recs);
  }
}
