/*
 * Schedule routes through the booted program's API: the delta schedule is saved before it was ever
 * read and still carries its id in config.xml, bad values are refused with 400, a weekly schedule
 * counts its events in days, and the scheduler turns on and off.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigSchedule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Config is reset once. The weekly test rewrites the delta schedule several times through patch().
 */
class ScheduleRoutesTest {

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  private static void patch(String body) throws Exception {
    Reply r = IngestTestApp.api("PATCH", "/config-sched", body);
    assertEquals(204, r.status(), r.body());
  }

  @Test
  void deltaScheduleAndScheduler() throws Exception {
    patch("{\"type\":\"periodic\",\"duration\":\"5m\",\"offset\":\"30s\"}");
    String xml = Files.readString(Path.of("config/config.xml"));
    // (?s) lets .* cross newlines. The saved Schedule must start with duration 5m followed by id
    // delta.
    assertTrue(xml.matches("(?s).*<ScheduleList>\\s*<Schedule>\\s*<Param name=\"duration\" value=\"5m\"/>\\s*"
        + "<Param name=\"id\" value=\"delta\"/>.*"), xml);
    JSONObject sched = IngestTestApp.api("GET", "/config-sched", null).json();
    assertEquals("periodic", sched.getString("type"));
    assertEquals("5m", sched.getString("duration"));
    assertEquals("30s", sched.getString("offset"));

    // An unknown type, a zero duration and a weekly schedule with a non-zero duration are each
    // refused with 400.
    assertEquals(400, IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"bogus\"}").status());
    assertEquals(400, IngestTestApp.api("PATCH", "/config-sched", "{\"duration\":\"0s\"}").status());
    assertEquals(400, IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"weekly\",\"duration\":\"2h\"}").status());

    assertEquals(204, IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}").status());
    assertEquals("on", IngestTestApp.api("GET", "/ops/sched", null).json().getString("status"));
    assertEquals(204, IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}").status());
    assertEquals("off", IngestTestApp.api("GET", "/ops/sched", null).json().getString("status"));
  }

  @Test
  void weeklyIndexStepsOncePerFlaggedDay() throws Exception {
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one gives the 0..6 index into the seven week
    // flags.
    int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    long onlyToday = weeklyIndex((today + 7) % 7);
    // Adding 6 and taking mod 7 gives yesterday and wraps Sunday (0) to Saturday (6).
    long onlyYesterday = weeklyIndex((today + 6) % 7);
    // Flagged yesterday only: today still counts as yesterday's event, one day before today's.
    assertEquals(onlyToday - 1, onlyYesterday);
  }

  private static long weeklyIndex(int flaggedDay) throws Exception {
    StringBuilder flags = new StringBuilder("NNNNNNN");
    flags.setCharAt(flaggedDay, 'Y');
    // The weekly schedules here use duration 0s, since a weekly schedule with a duration is
    // refused.
    patch("{\"type\":\"weekly\",\"duration\":\"0s\",\"weekFlags\":\"" + flags + "\"}");
    // A fresh ConfigSchedule is built over the configuration just saved. The value compared is
    // from its second getEventIndex call.
    ConfigSchedule cs = new ConfigSchedule(ConfigManager.getConfig());
    cs.getEventIndex("delta");
    return cs.getEventIndex("delta");
  }
}
