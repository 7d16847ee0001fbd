package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Oracle LogMiner and SQL Server sources have no server here: each key is still built through
 * Factory with its real driver, and a connection test against a closed port answers the
 * driver's connection error rather than a server error.
 */
class UnreachableSourcesTest {

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.start();
  }

  @Test
  void eachKeyAnswersItsConnectionError() throws Exception {
    String[] keys = {"rds.oracle11lm", "rds.oracle11lmp", "rds.oracle11lmrm", "rds.oracle11lfm",
        "rds.oraclefem", "rds.oracle11lmc", "rds.oracle11lmcp", "rds.oracle11lmc19",
        "rds.oracle11lmcp19", "rds.oracle11lmrac", "rds.oracle11lmracp",
        "rds.msadbctm", "rds.mscdcm", "rds.msfull"};
    for (String key : keys) {
      Map<String, String> conn = new LinkedHashMap<>();
      conn.put("type", key);
      conn.put("host", "127.0.0.1");
      conn.put("port", "1");
      conn.put("uid", "u");
      conn.put("pwd", "p");
      conn.put("db", "x");
      IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(conn));
      Reply test = IngestTestApp.api("POST", "/conn-src/test", null);
      assertEquals(200, test.status(), key);
      JSONObject r = test.json();
      assertFalse(r.getBoolean("success"), key);
      String msg = r.getJSONArray("messageList").getJSONObject(0).getString("message");
      assertTrue(key.startsWith("rds.ms") ? msg.contains("TCP/IP connection") : msg.contains("ORA-12541"), key + ": " + msg);
    }
  }
}
