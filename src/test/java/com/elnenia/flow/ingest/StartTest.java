/*
 * Boots the program once and checks that the health and readiness probes, the root page, /status
 * and the source connection definition all answer 200. The body of each answer is checked as well:
 * the page must hold HTML, and the definition must be a non-empty JSON array. Finally it checks
 * that startup has created its config file and its working directories, relative to the working
 * directory.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;

import java.io.File;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program starts in an empty directory and answers its probes, page and API. */
class StartTest {

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.start();
  }

  @Test
  void probesPageAndApiAnswer() throws Exception {
    assertEquals(200, IngestTestApp.call("GET", "/healthz", null).status());
    assertEquals(200, IngestTestApp.call("GET", "/readyz", null).status());
    Reply page = IngestTestApp.call("GET", "/", null);
    assertEquals(200, page.status());
    assertTrue(page.body().contains("<html"), page.body());

    Reply status = IngestTestApp.api("GET", "/status", null);
    assertEquals(200, status.status());
    // json() fails the test if the status body is not JSON, even though its content is not
    // checked.
    status.json();
    Reply def = IngestTestApp.api("GET", "/conn-src/definition", null);
    assertEquals(200, def.status());
    assertTrue(new JSONArray(def.body()).length() > 0);

    // The paths are relative, so they are checked in the JVM's working directory.
    for (String made : new String[] {"config/config.xml", "db", "spool", "log"}) {
      assertTrue(new File(made).exists(), made);
    }
  }
}
