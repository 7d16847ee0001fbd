/*
 * The live log at /apisse/ingest/... streams log lines as server-sent events, each with
 * its time as the event id, and a client that reconnects with Last-Event-ID carries on from that
 * event instead of from the start or from the newest line.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.webapp.LogService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LiveLogTest {

  record Event(String id, String name, String data) {}

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  @AfterAll
  static void endStreams() throws Exception {
    // A stream whose client has gone only ends when a send fails, so log lines until none is left.
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream()
        .anyMatch(st -> Arrays.stream(st).anyMatch(f -> f.getClassName().equals(LogService.class.getName())))) {
      IngestTestApp.api("POST", "/conn-src/test", null);
      Thread.sleep(300);
    }
  }

  @Test
  void streamResumesFromLastEventId() throws Exception {
    String before = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
        .format(Instant.now().minusMillis(1));
    // Saving and testing the source connection logs "Connection SRC saved" and the test result.
    String conn = IngestTestApp.nameValues(Map.of("type", "rds.maria", "host", "127.0.0.1", "port", "3306",
        "db", "mysql", "uid", "flow", "pwd", "flow", "pwd2", "flow"));
    for (int i = 0; i < 5; i++) {
      IngestTestApp.api("POST", "/conn-src/test", conn);
    }

    List<Event> first = events(before, 8);
    assertTrue(first.stream().allMatch(e -> e.id().compareTo(before) >= 0), first.toString());
    assertTrue(first.stream().anyMatch(e -> "log".equals(e.name()) && e.data().contains("Connection SRC saved")),
        first.toString());

    Event mark = first.get(2);
    List<Event> resumed = events(mark.id(), 6);
    assertTrue(resumed.stream().allMatch(e -> e.id().compareTo(mark.id()) >= 0), resumed.toString());
    int at = resumed.indexOf(first.get(3));
    assertTrue(at >= 0 && at <= 3, "resumed " + resumed + " after " + first);
    assertEquals(first.get(4), resumed.get(at + 1));
  }

  @Test
  void openStreamGetsLinesLoggedAfterIt() throws Exception {
    // Without Last-Event-ID the stream starts after the newest line and waits on the log buffer;
    // a line logged then (each connection test logs "Connection SRC saved") must end the wait at
    // once, well before the read times out.
    String opened = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
        .format(Instant.now().minusMillis(1));
    CompletableFuture<List<Event>> next = CompletableFuture.supplyAsync(() -> {
      try {
        return events(null, 1);
      } catch (Exception ex) {
        throw new CompletionException(ex);
      }
    });
    while (!next.isDone()) {
      IngestTestApp.api("POST", "/conn-src/test", null);
      Thread.sleep(300);
    }
    List<Event> got = next.get();
    assertEquals(1, got.size(), got.toString());
    assertTrue(got.get(0).id().compareTo(opened) >= 0, got + " opened " + opened);
  }

  /** The first n events of a live log stream opened with the given Last-Event-ID. */
  static List<Event> events(String lastEventId, int n) throws Exception {
    HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + System.getProperty("server.port")
        + "/apisse/ingest/log").toURL().openConnection();
    c.setRequestProperty("Accept", "text/event-stream");
    if (lastEventId != null) {
      c.setRequestProperty("Last-Event-ID", lastEventId);
    }
    c.setReadTimeout(20_000);
    List<Event> out = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
      String id = null;
      String name = null;
      StringBuilder data = new StringBuilder();
      String line;
      while (out.size() < n && (line = in.readLine()) != null) {
        if (line.isEmpty()) {
          if (id != null) {
            out.add(new Event(id, name, data.toString()));
          }
          id = null;
          name = null;
          data.setLength(0);
        } else if (line.startsWith("id:")) {
          id = line.substring(3);
        } else if (line.startsWith("event:")) {
          name = line.substring(6);
        } else if (line.startsWith("data:")) {
          data.append(line.substring(5));
        }
      }
    } finally {
      c.disconnect();
    }
    return out;
  }
}
