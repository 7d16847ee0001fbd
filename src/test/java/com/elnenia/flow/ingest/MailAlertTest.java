/*
 * Boots a local SMTP server, turns mail alerts on through the API, loads a MariaDB table in full,
 * and then makes every insert into the destination fail so that the next delta load errors. The
 * test waits for the mail saying the scheduler was stopped, then checks the load error report, the
 * recipient, the body and the schedule status. The shared `smtp` field links the two halves. The
 * test reads its port to set up alerts and scans its inbox, and the after-all hook removes the
 * trigger and runs the scheduler until the held-back row loads.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mail alerts (CDCMAIL type=tls) set through /config-var/email; a delta load into a
 * destination table that refuses writes mails the load error and the scheduler stop.
 */
class MailAlertTest {

  /**
   * Shared by boot, the test and stop; port 0 binds a free port, which the test reads back through
   * getSmtp().getPort().
   */
  static GreenMail smtp;

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.resetConfig();
    // GreenMail 2.1.13 offers no STARTTLS; the mailer only enables it (not required), so it sends in plain SMTP.
    smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    smtp.start();
    // The destination database is dropped too, so rows from an earlier run can't satisfy the
    // row-count waits below.
    IngestTestApp.sql("DROP DATABASE IF EXISTS mail_src", "DROP DATABASE IF EXISTS maildst_mail_src",
        "CREATE DATABASE mail_src", "CREATE TABLE mail_src.t1 (id INT PRIMARY KEY, v VARCHAR(20))",
        "INSERT INTO mail_src.t1 VALUES (1,'a'),(2,'b')");
  }

  @AfterAll
  static void stop() throws Exception {
    // Lets the kept spool load, so no failed file is left for the next test class.
    IngestTestApp.sql("DROP TRIGGER IF EXISTS maildst_mail_src.t1_ro");
    // The failure left the schedule in Error, so it is switched on explicitly; three rows means
    // ids 1 and 2 plus the refused id 3.
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120),
        () -> IngestTestApp.ok(() -> IngestTestApp.rows("SELECT id FROM maildst_mail_src.t1").size() == 3));
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    smtp.stop();
  }

  /**
   * Pairs alternating arguments into the name/value JSON array the config routes take, e.g.
   * settings("mysql_wait", 1) gives [{"name":"mysql_wait","value":1}]; an odd count throws on
   * nameValue[i + 1].
   */
  static String settings(Object... nameValue) {
    JSONArray a = new JSONArray();
    for (int i = 0; i < nameValue.length; i += 2) {
      a.put(new JSONObject().put("name", nameValue[i]).put("value", nameValue[i + 1]));
    }
    return a.toString();
  }

  /**
   * True if any received message has exactly this subject; a message whose subject can't be read,
   * or is null, counts as no match.
   */
  static boolean received(String subject) {
    return Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> {
      try {
        return m.getSubject().equals(subject);
      } catch (Exception ex) {
        return false;
      }
    });
  }

  @Test
  void loadFailureIsMailed() throws Exception {
    assertEquals(204, IngestTestApp.api("PATCH", "/config-var/email", settings("type", "tls", "status", true,
        "email_host", "127.0.0.1", "email_port", smtp.getSmtp().getPort(),
        "email_from", "flow@localhost", "email_to", "ops@localhost")).status());
    // Short binlog wait, so the delta carrying id 3 is attempted soon after the rotation below.
    IngestTestApp.api("PATCH", "/config-var/main", settings("mysql_wait", 1));
    IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(RunFixture.mariaSource("rds.maria", "mail_src")));
    RunFixture.saveDestination("mail_src", "maildst");
    RunFixture.waitForCatalogue("/default/mail_src", "t1");
    IngestTestApp.api("PATCH", "/config-tab/default/mail_src/t1", "{\"select\":\"Y\"}");
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    IngestTestApp.waitFor(Duration.ofSeconds(120),
        () -> IngestTestApp.ok(() -> IngestTestApp.rows("SELECT id FROM maildst_mail_src.t1").size() == 2));

    // The destination table now refuses every write; the next delta can't be loaded.
    IngestTestApp.sql("CREATE TRIGGER maildst_mail_src.t1_ro BEFORE INSERT ON maildst_mail_src.t1 FOR EACH ROW "
        + "SIGNAL SQLSTATE '23000' SET MESSAGE_TEXT = 'destination is read-only'",
        "INSERT INTO mail_src.t1 VALUES (3,'c')", "FLUSH BINARY LOGS");
    // The 180-second wait covers the delta attempt and its failure handling.
    IngestTestApp.waitFor(Duration.ofSeconds(180), () -> received("Flow: Error - Scheduler set to OFF"));

    // One of one tables, because t1 is the only table selected.
    assertTrue(received("Flow Error Report: Errors loading 1 of 1 tables"));
    MimeMessage stop = Arrays.stream(smtp.getReceivedMessages())
        .filter(m -> IngestTestApp.ok(() -> m.getSubject().contains("Scheduler set to OFF"))).findFirst().orElseThrow();
    assertEquals("ops@localhost", stop.getAllRecipients()[0].toString());
    assertTrue(stop.getContent().toString().contains("RML188"), stop.getContent().toString());
    // After the failure the schedule reports Error, not off.
    assertEquals("Error", IngestTestApp.api("GET", "/ops/sched", null).json().getString("schedStatus"));
  }
}
