/*
 * Source rds.sforce through the booted program's API, with the Salesforce stand-in (whose
 * certificate the test JVM trusts): the connection is tested (a wrong password fails it), the
 * objects listed, two selected and extracted in full, and their rows arrive in the destination.
 * Then a change, a delete and an insert at the stand-in arrive through the scheduled deltas.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.sforce.SforceStandIn;

class SforcePipelineTest {

  /**
   * The destination database the rows land in. It is dropped at boot so that waitForRows cannot
   * match rows left by an earlier run.
   */
  static final String DST = "sfp_SFORCE_DELTA_AVAILABLE";
  @TempDir
  static Path dir;
  static SforceStandIn sf;

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + DST);
    sf = SforceStandIn.start(0, dir);
    sf.trustItHere();
    // These credentials must match the uid/pwd and consumerKey/consumerSecret of the source
    // connection below; only the password is varied to make the first connection test fail.
    sf.addUser("flow@example.com", "pw");
    sf.addClient("ck", "cs");
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
    sf.stop();
  }

  @Test
  void rowsThenChangesArrive() throws Exception {
    // The first flag decides the catalogue group: Account and Contact (true) are listed under
    // DELTA_AVAILABLE, and Note__c (false) under NO_DELTAS, which the catalogue checks below
    // confirm.
    sf.defineObject("Account", true, true, "Name:string:80", "Amount:currency:18:2");
    sf.defineObject("Contact", true, false, "LastName:string:40");
    sf.defineObject("Note__c", false, false, "Body:textarea:1000");
    // The returned Ids are the expected keys. The expected lists assume that Ids sort in insert
    // order, since each check orders by Id.
    String a1 = sf.insert("Account", Map.of("Name", "Acme", "Amount", 12.5));
    String a2 = sf.insert("Account", Map.of("Name", "Bolt|Nut", "Amount", 3));
    String a3 = sf.insert("Account", Map.of("Name", "Cog")); // an empty field arrives as NULL
    String c1 = sf.insert("Contact", Map.of("LastName", "Smith"));
    String c3 = sf.insert("Contact", Map.of("LastName", "Say \"hi\"\ntwo")); // quotes and a line break in a CSV value

    // The map starts with the wrong password "bad", so the first connection test must fail.
    Map<String, String> src = new HashMap<>(Map.of("type", "rds.sforce", "host", sf.host(), "uid", "flow@example.com",
        "pwd", "bad", "consumerKey", "ck", "consumerSecret", "cs"));
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(src)).status());
    assertFalse(IngestTestApp.api("POST", "/conn-src/test", null).json().getBoolean("success"));
    // A patch that carries only pwd changes the password and keeps the other fields already saved.
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("pwd", "pw"))).status());
    assertTrue(IngestTestApp.api("POST", "/conn-src/test", null).json().getBoolean("success"));
    assertEquals(204, RunFixture.saveDestination("mysql", "sfp").status());
    // A 2-second periodic schedule drives the catalogue refresh waited on next, and later the
    // deltas that bring the changes.
    assertEquals(204, IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"periodic\",\"duration\":\"2s\"}").status());
    RunFixture.waitForCatalogue("/SFORCE/DELTA_AVAILABLE", "\"Contact\"");
    assertTrue(IngestTestApp.answer("GET", "/list-db/SFORCE/NO_DELTAS").contains("\"Note__c\""));
    for (String obj : new String[] {"Account", "Contact"}) {
      assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/SFORCE/DELTA_AVAILABLE/" + obj, "{\"select\":\"Y\"}").status());
    }
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    // Amount 12.5 reads back as "12.5" and 3 as "3", and Cog with no Amount gives null.
    // Arrays.asList is used because List.of rejects a null element.
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT Id, Name, Amount FROM " + DST + ".Account ORDER BY Id",
        List.of(List.of(a1, "Acme", "12.5"), List.of(a2, "Bolt|Nut", "3"), Arrays.asList(a3, "Cog", null)));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT Id, LastName FROM " + DST + ".Contact ORDER BY Id",
        List.of(List.of(c1, "Smith"), List.of(c3, "Say \"hi\"\ntwo")));

    // No extract is requested after these changes, so they can only arrive through the scheduled
    // delta runs.
    sf.update("Account", a1, Map.of("Amount", 13));
    sf.delete("Account", a2);
    String c2 = sf.insert("Contact", Map.of("LastName", "Jones"));
    // a2 is gone from the destination and a1's Amount reads 13, while Cog stays unchanged.
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT Id, Name, Amount FROM " + DST + ".Account ORDER BY Id",
        List.of(List.of(a1, "Acme", "13"), Arrays.asList(a3, "Cog", null)));
    // Jones was inserted last, so its Id sorts after c3.
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT Id, LastName FROM " + DST + ".Contact ORDER BY Id",
        List.of(List.of(c1, "Smith"), List.of(c3, "Say \"hi\"\ntwo"), List.of(c2, "Jones")));
  }
}
