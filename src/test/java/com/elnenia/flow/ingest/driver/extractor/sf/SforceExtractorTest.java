/*
 * Drives SforceExtractor against the Salesforce stand-in (stubs.sforce) the way the program does:
 * built by Factory for rds.sforce with the connection settings, tested (good and bad password),
 * asked for its objects, then a full extract of two objects through the writer as SOProcess runs
 * it (Bulk API with PK chunking, and without it by Id ranges), and a delta after a change and a
 * delete at the stand-in.
 */
package com.elnenia.flow.ingest.driver.extractor.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.loader.RdbmsUtilLoader;
import com.elnenia.flow.ingest.main.Central;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.sforce.SforceStandIn;

class SforceExtractorTest {

  /** The records the extractor writes, as the spool writer would get them. */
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
      recs.add(s.trim());
    }

    protected void flushWriter() {
    }
  }

  @Test
  void connectListAndExtract(@TempDir Path dir) throws Exception {
    SforceStandIn sf = SforceStandIn.start(0, dir);
    int chunk = SforceExtractor.CHUNK_SIZE;
    boolean ownConfig = Central.getConfigManager() == null; // else the booted program's, read only
    try {
      sf.trustItHere();
      sf.addUser("flow@example.com", "pw");
      sf.addClient("ck", "cs");
      sf.defineObject("Account", true, true, "Name:string:80", "Amount:currency:18:2");
      sf.defineObject("Note__c", false, false, "Body:textarea:1000");
      String a1 = sf.insert("Account", Map.of("Name", "Acme", "Amount", 12.5));
      String a2 = sf.insert("Account", Map.of("Name", "Bolt|Nut", "Amount", 3));
      String a3 = sf.insert("Account", Map.of("Name", "Cog"));
      String n1 = sf.insert("Note__c", Map.of("Body", "two \"quoted\"\nlines"));
      Thread.sleep(1000); // keys are whole seconds: the rows are older than the first one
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
      new File(RdbmsUtilLoader.getDirName()).mkdirs(); // where the bulk results are spooled

      Map<String, String> params = new HashMap<>(Map.of("type", "rds.sforce", "host", sf.host(),
          "uid", "flow@example.com", "pwd", "bad", "consumerKey", "ck", "consumerSecret", "cs"));
      SforceExtractor ext = (SforceExtractor) Factory.getDriver(DriverType.Extractor, "rds.sforce");
      ext.setParams(params);
      assertTrue(ext.testConnForError().isError());
      params.put("pwd", "pw");
      ext.setParams(params);
      assertFalse(ext.testConnForError().isError(), ext.testConnForError().toString());
      Object c = ext.createDbConn();
      assertEquals(List.of("Account"), ext.getTables(c, "SFORCE", "DELTA_AVAILABLE"));
      assertEquals(List.of("Note__c"), ext.getTables(c, "SFORCE", "NO_DELTAS"));
      ext.closeDbConn(c);

      Capture w = new Capture();
      ext.setWriter(w);
      ext.open(new JobRecord(null) {
        public String openTable(String tabName, boolean extract) {
          return "sftest_" + tabName.replaceAll("\\W", "_");
        }

        public void closeTable(String tabId, TableResult result) {
        }
      }, "1");
      SforceExtractor.CHUNK_SIZE = 1; // PK chunks of one row each for Account
      MDTable acc = new MDTable("SFORCE", "DELTA_AVAILABLE", "Account");
      String t0 = ext.getToKey();
      ext.extract(acc, true, "", t0);
      ext.extract(new MDTable("SFORCE", "NO_DELTAS", "Note__c"), true, "", t0);
      List<String> data = w.recs.stream().filter(r -> r.contains("|A|")).map(r -> r.replaceAll(
          "\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}", "|T")).collect(Collectors.toList());
      assertEquals(List.of(
          "SFORCE:DELTA_AVAILABLE.Account|A|" + a1 + "|false|T|T|T|Acme|12.5|",
          "SFORCE:DELTA_AVAILABLE.Account|A|" + a2 + "|false|T|T|T|Bolt\\|Nut|3|",
          "SFORCE:DELTA_AVAILABLE.Account|A|" + a3 + "|false|T|T|T|Cog|*NULL*|",
          "SFORCE:NO_DELTAS.Note__c|A|" + n1 + "|false|T|T|T|two \"quoted\"lines|"), data); // CsvRead drops the line break

      w.recs.clear();
      sf.update("Account", a1, Map.of("Amount", 13));
      sf.delete("Account", a2);
      Thread.sleep(1100); // the delta window ends at the whole second before now
      ext.extract(acc, false, t0, ext.getToKey());
      ext.close();
      List<String> delta = w.recs.stream().map(r -> String.join("|", Arrays.copyOf(r.split("\\|"), 3)))
          .collect(Collectors.toList());
      assertEquals(List.of("SFORCE:DELTA_AVAILABLE.Account|D|" + a1, "SFORCE:DELTA_AVAILABLE.Account|i|" + a1,
          "SFORCE:DELTA_AVAILABLE.Account|D|" + a2), delta);
      assertTrue(w.recs.get(1).endsWith("|Acme|13|"), w.recs.get(1));
    } finally {
      SforceExtractor.CHUNK_SIZE = chunk;
      if (ownConfig) {
        Central.setConfigManager(null);
      }
      sf.stop();
    }
  }
}
