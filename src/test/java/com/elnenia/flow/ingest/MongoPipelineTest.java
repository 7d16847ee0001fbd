/*
 * Source rds.mongo through the booted program's API, with the MongoDB stand-in: the source and
 * the destination stand-in are configured, databases and collections listed, one collection
 * selected and extracted in full, and its documents arrive in the destination table (each bson
 * column a JSON document there: _id, and _more without _id); a second one loaded as history (FH)
 * arrives with its open end date. Then an insert, an update and a delete made at the stand-in
 * arrive through the scheduled deltas.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongo.MongoStandIn;

class MongoPipelineTest {

  static final String DOCS = "SELECT JSON_VALUE(_id, '$.\"$oid\"'), JSON_EXTRACT(_more, '$.qty'),"
      + " JSON_EXTRACT(_more, '$.tags[1]'), JSON_EXISTS(_more, '$._id') FROM dst_mongopipe_default.items ORDER BY 1";
  static MongoStandIn mongo;

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS dst_mongopipe_default");
    mongo = MongoStandIn.start(0);
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
    mongo.stop();
  }

  @Test
  void documentsThenChangesArrive() throws Exception {
    try (MongoClient mc = MongoClients.create(mongo.getConnectionString())) {
      MongoCollection<Document> items = mc.getDatabase("mongopipe").getCollection("items");
      items.insertOne(new Document("_id", "a1").append("qty", 1).append("tags", List.of("x", "y")));
      items.insertOne(new Document("_id", "a2").append("qty", 2));
      mc.getDatabase("mongopipe").getCollection("other").insertOne(new Document("x", 1));

      assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("type", "rds.mongo",
          "host", "127.0.0.1", "port", String.valueOf(mongo.getPort()), "uid", ""))).status());
      assertEquals(204, RunFixture.saveDestination("mysql", "dst").status());
      assertEquals(204, IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"periodic\",\"duration\":\"2s\"}").status());
      RunFixture.waitForCatalogue("", "\"mongopipe\"");
      assertTrue(IngestTestApp.api("POST", "/conn-src/test", null).json().getBoolean("success"));
      String colls = IngestTestApp.api("GET", "/list-db/mongopipe/default", null).body();
      assertTrue(colls.contains("\"items\"") && colls.contains("\"other\""), colls);
      assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/mongopipe/default/items", "{\"select\":\"Y\"}").status());
      // a history load of the other collection, dated by the source
      RunFixture.ok(IngestTestApp.api("PATCH", "/config-var/main",
          IngestTestApp.nameValues(Map.of("src_date", "src_dt", "hist_end", "end_dt", "end_date", "2037-12-31 00:00:00"))));
      assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/mongopipe/default/other", "{\"select\":\"Y\",\"xfer\":\"FH\"}").status());
      assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
      IngestTestApp.waitForRows(Duration.ofSeconds(120), DOCS,
          List.of(List.of("a1", "1", "\"y\"", "0"), Arrays.asList("a2", "2", null, "0")));
      IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT JSON_EXTRACT(_more, '$.x'), end_dt = '2037-12-31 00:00:00'"
          + " FROM dst_mongopipe_default.other", List.of(List.of("1", "1")));

      items.insertOne(new Document("_id", "a3").append("qty", 3));
      items.updateOne(new Document("_id", "a2"), new Document("$set", new Document("qty", 20)));
      items.deleteOne(new Document("_id", "a1"));
      IngestTestApp.waitForRows(Duration.ofSeconds(120), DOCS,
          List.of(Arrays.asList("a2", "20", null, "0"), Arrays.asList("a3", "3", null, "0")));
    }
  }
}
