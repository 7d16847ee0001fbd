/*
 * Job 27 (rds.mongo): the extractor, built by Factory and given its settings, against the MongoDB
 * stand-in: it lists databases and collections, reads a collection in full, then follows an
 * insert, an update and a delete through its change reader into a delta.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.driver.extractor.oracle.OracleBaseExtractor;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongo.MongoStandIn;

class MongodbExtractorTest {

  static MongoStandIn mongo;

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.start();
    mongo = MongoStandIn.start(0);
  }

  @AfterAll
  static void stop() {
    mongo.stop();
  }

  @Test
  void fullExtractThenChanges() throws Exception {
    try (MongoClient mc = MongoClients.create(mongo.getConnectionString())) {
      MongoCollection<Document> items = mc.getDatabase("shop").getCollection("items");
      items.insertOne(new Document("_id", "a1").append("qty", 1));
      items.insertOne(new Document("_id", "a2").append("qty", 2));
      mc.getDatabase("shop").getCollection("other").insertOne(new Document("x", 1));

      MongodbExtractor ext = (MongodbExtractor) Factory.getDriver(DriverType.Extractor, "rds.mongo");
      ext.setParams(Map.of("type", "rds.mongo", "host", "127.0.0.1", "port", "" + mongo.getPort(), "uid", "", "pwd", ""));
      assertNull(ext.testConn());
      Object conn = ext.createDbConn();
      assertTrue(ext.getDatabases(conn).contains("shop"));
      assertEquals(List.of("items", "other"), ext.getTables(conn, "shop", "default"));

      List<String> recs = new ArrayList<>();
      ext.setWriter(new Writer() {
        public String[][] getFields() { return new String[0][]; }
        public void open(String name) {}
        public void close() {}
        public String testConn() { return null; }
        protected void writeWriter(String s) { recs.add(s); }
        protected void flushWriter() {}
      });
      DbAccess db = new DbAccess();
      db.init();
      ext.open(db.getExtractJob("EXTRACT", ExtractType.INIT_FULL_EXTRACT.getCode(), 1, 1), "1");
      String key = ext.getToKey();
      assertTrue(key.matches("\\d+\\.1"), key);
      ext.setTableList(List.of("shop:default.items"), key);
      ext.extract(ext.getMDTable(conn, "shop:default.items"), true, null, key);
      ext.closeDbConn(conn);
      String full = String.join("\n", recs);
      assertTrue(full.contains("shop:default.items|A|" + hex("a1")), full);
      assertTrue(full.contains("shop:default.items|A|" + hex("a2")), full);

      items.insertOne(new Document("_id", "a3").append("qty", 3));
      items.updateOne(new Document("_id", "a2"), new Document("$set", new Document("qty", 20)));
      items.deleteOne(new Document("_id", "a1"));
      mc.getDatabase("shop").getCollection("other").insertOne(new Document("x", 2));

      // Deltas run again until the reader has queued the three changes, as the schedule would.
      recs.clear();
      IngestTestApp.waitFor(Duration.ofSeconds(30), () -> {
        try {
          ext.processKeyRange(key, ext.getNextKey(key));
        } catch (Exception ex) {
          throw new AssertionError(ex);
        }
        return recs.stream().anyMatch(r -> r.contains("|D|"));
      });
      String delta = String.join("\n", recs);
      assertTrue(delta.contains("shop:default.items|I|" + hex("a3")), delta);
      assertTrue(delta.contains("shop:default.items|U|" + hex("a2")), delta);
      assertTrue(delta.contains("shop:default.items|D|" + hex("a1")), delta);
      assertTrue(!delta.contains("shop:default.other"), delta);
    }
  }

  /** The id column as the extractor writes it: the BSON of {"$oid": id} in hex. */
  private static String hex(String id) {
    return OracleBaseExtractor.bytesToHex(MongodbChangeItem.getDocAsBytes(new Document("$oid", id)));
  }
}
