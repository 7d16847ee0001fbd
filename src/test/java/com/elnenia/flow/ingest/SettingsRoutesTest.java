/*
 * Settings routes through the booted program's API: each settings topic is read and saved back, the
 * licence stays free whatever key is sent, a save that fails answers with its error instead of 204,
 * and /config-reset clears nothing until allow_clear is set, then leaves the program's
 * configuration equal to the reset file so that the next save does not bring the old one back.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;
import com.elnenia.flow.ingest.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsRoutesTest {

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  private static JSONObject read(String topic) throws Exception {
    Reply r = IngestTestApp.api("GET", "/config-var/" + topic, null);
    assertEquals(200, r.status(), r.body());
    JSONObject out = new JSONObject();
    JSONArray list = r.array();
    for (int i = 0; i < list.length(); i++) {
      out.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).get("value"));
    }
    return out;
  }

  private static void save(String topic, String body) throws Exception {
    Reply r = IngestTestApp.api("PATCH", "/config-var/" + topic, body);
    assertEquals(204, r.status(), topic + ": " + r.body());
  }

  @Test
  void topicsLicenceAndFailedSaves() throws Exception {
    assertTrue(IngestTestApp.api("GET", "/config-var/definition", null).body().contains("\"licence\""));
    save("main", "[{\"name\":\"src_db_name\",\"value\":\"settings test\"},{\"name\":\"catchup\",\"value\":3},"
        + "{\"name\":\"no_delta\",\"value\":false}]");
    JSONObject main = read("main");
    assertEquals("settings test", main.getString("src_db_name"));
    assertEquals(3, main.getInt("catchup"));
    assertFalse(main.getBoolean("no_delta"));

    save("email", "[{\"name\":\"type\",\"value\":\"tls\"},{\"name\":\"email_host\",\"value\":\"127.0.0.1\"},"
        + "{\"name\":\"email_port\",\"value\":2525},{\"name\":\"email_pwd\",\"value\":\"mailpw\"}]");
    save("email", "[{\"name\":\"email_pwd\",\"value\":\"******\"}]");
    assertEquals("******", read("email").getString("email_pwd"));
    assertEquals("mailpw", ConfigManager.getConfig().getConfigSection("Site", "CDCMAIL").get("email_pwd"));
    assertFalse(Files.readString(Path.of("config/config.xml")).contains("mailpw"));

    save("metadata", "[{\"name\":\"err_meta_db\",\"value\":\"metadb\"},{\"name\":\"flow_instance_name\",\"value\":\"i1\"}]");
    assertEquals("metadb", read("metadata").getString("meta_db"));
    save("aws_s3", "[{\"name\":\"keep_s3\",\"value\":true},{\"name\":\"s3_proxy_host\",\"value\":\"proxy\"}]");
    assertTrue(read("aws_s3").getBoolean("keep_s3"));
    save("aws_log", "[{\"name\":\"cwl_group\",\"value\":\"grp\"}]");
    assertEquals("grp", read("aws_log").getString("cwl_group"));
    save("udf", "[{\"name\":\"region\",\"value\":\"eu\"}]");
    assertEquals("eu", read("udf").getString("region"));

    // Any key is refused: the free licence stays in force.
    assertEquals("Free License", read("licence").getString("_lic_status"));
    save("licence", "[{\"name\":\"_lic_key\",\"value\":\"ANY-KEY-0001\"}]");
    assertEquals("Free License", read("licence").getString("_lic_status"));

    // A save that fails says so.
    for (String[] failing : new String[][] {{"main", "[{\"name\":\"no_delta\",\"value\":\"Y\"}]"},
        {"nosuch", "[{\"name\":\"x\",\"value\":\"y\"}]"}}) {
      Reply r = IngestTestApp.api("PATCH", "/config-var/" + failing[0], failing[1]);
      assertEquals(200, r.status(), r.body());
      assertFalse(r.json().getBoolean("success"), r.body());
    }
    // A refused save answers 400 with its reason.
    Reply refused = IngestTestApp.api("PATCH", "/config-var/main",
        "[{\"name\":\"src_db_name\",\"value\":\"" + "n".repeat(60) + "\"}]");
    assertEquals(400, refused.status());
    assertTrue(refused.json().getString("message").contains("the limit is 50"), refused.body());
  }

  @Test
  void resetOnlyWhenAllowedAndInMemoryToo() throws Exception {
    save("udf", "[{\"name\":\"keep\",\"value\":\"me\"}]");
    save("main", "[{\"name\":\"allow_clear\",\"value\":false}]");
    assertEquals(204, IngestTestApp.api("POST", "/config-reset", null).status());
    assertEquals("me", read("udf").getString("keep"));

    IngestTestApp.resetConfig();
    assertTrue(read("udf").isEmpty());
    assertNull(ConfigManager.getConfig().getConfigSection("Site"));
    // The next save writes the reset configuration, not the one held before.
    save("udf", "[{\"name\":\"after\",\"value\":\"reset\"}]");
    String xml = Files.readString(Path.of("config/config.xml"));
    assertFalse(xml.contains("user.keep"), xml);
    assertFalse(xml.contains("allow_clear"), xml);
    assertTrue(xml.contains("user.after"), xml);
  }
}
