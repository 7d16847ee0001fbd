/*
 * Test helper: boots the program once per test JVM the way IngestMain does (Main.init, then Spring
 * on the port Main reports, overridden by server.port), in a clean working directory, and talks
 * to it over HTTP and to the local MariaDB that .ci/services starts.
 */
package com.elnenia.flow.ingest;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Main;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IngestTestApp {

  public static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/";
  private static int port;
  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  private IngestTestApp() {}

  public record Reply(int status, String body) {
    public JSONObject json() { return new JSONObject(body); }
    public JSONArray array() { return new JSONArray(body); }
  }

  public static synchronized void start() throws Exception {
    if (port == 0) {
      start(new String[0]);
    }
  }

  /** As start(), with the program's command-line arguments (e.g. -parity); a later start() keeps them. */
  public static synchronized void start(String... args) throws Exception {
    if (port != 0) {
      throw new IllegalStateException("the program is already started in this JVM");
    }
    for (String dir : new String[] {"config", "db", "spool", "log"}) {
      delete(new File(dir));
    }
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    System.setProperty("server.port", String.valueOf(port));
    IngestMain.main(args);
    waitFor(Duration.ofSeconds(120), Main::isStarted);
  }

  private static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) {
      for (File k : kids) {
        delete(k);
      }
    }
    f.delete();
  }

  public static Reply call(String method, String path, String body) throws Exception {
    HttpResponse<String> r = send(method, path, body);
    return new Reply(r.statusCode(), r.body());
  }

  /** The whole response to a request (path from the server root), with extra headers as name, value pairs. */
  public static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .timeout(Duration.ofSeconds(120));
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    for (int i = 0; i < headers.length; i += 2) {
      b.header(headers[i], headers[i + 1]);
    }
    return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  public static Reply api(String method, String path, String body) throws Exception {
    return call(method, "/api/ingest" + path, body);
  }

  /** The body of an API route's answer to a request without a body, or "" when the call fails. */
  public static String answer(String method, String path) {
    try {
      return api(method, path, null).body();
    } catch (Exception ex) {
      return "";
    }
  }

  /** The name/value list body that the connection and settings routes take. */
  public static String nameValues(Map<String, String> values) {
    JSONArray a = new JSONArray();
    values.forEach((k, v) -> a.put(new JSONObject().put("name", k).put("value", v)));
    return a.toString();
  }

  public static void waitFor(Duration limit, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + limit.toMillis();
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + limit);
      }
      Thread.sleep(500);
    }
  }

  /** A condition that may throw, for ok(Check). */
  public interface Check {
    boolean get() throws Exception;
  }

  /** Whether the check holds; one that throws (a table or a route not there yet) does not. */
  public static boolean ok(Check c) {
    try {
      return c.get();
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Waits up to limit until a query on the local MariaDB returns the expected rows; when the time
   * is up, fails with the rows the query returns then.
   */
  public static void waitForRows(Duration limit, String query, List<List<String>> expected) throws Exception {
    try {
      waitFor(limit, () -> ok(() -> expected.equals(rows(query))));
    } catch (AssertionError timedOut) {
      throw new AssertionError(query + ": expected " + expected + " but was " + rows(query), timedOut);
    }
  }

  /** An administrator connection to the local MariaDB (user flowadm, see .ci/services). */
  public static Connection mariadb() throws Exception {
    return DriverManager.getConnection(DB_URL, "flowadm", "flowadm");
  }

  /** A statement on connection c with the values bound to its parameters in order. */
  public static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    try {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
    } catch (SQLException ex) {
      ps.close();
      throw ex;
    }
    return ps;
  }

  /** Runs one statement on connection c with the values bound to its parameters in order. */
  public static void exec(Connection c, String sql, Object... values) throws Exception {
    try (PreparedStatement ps = prepare(c, sql, values)) {
      ps.execute();
    }
  }

  public static void sql(String... statements) throws Exception {
    try (Connection c = mariadb(); Statement st = c.createStatement()) {
      for (String s : statements) {
        st.execute(s);
      }
    }
  }

  /** Rows of a query as lists of strings, in the query's order. */
  public static List<List<String>> rows(String query) throws Exception {
    try (Connection c = mariadb()) {
      return rows(c, query);
    }
  }

  /** Rows of a query on connection c as lists of strings, in the query's order. */
  public static List<List<String>> rows(Connection c, String query) throws Exception {
    List<List<String>> out = new ArrayList<>();
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
          row.add(rs.getString(i));
        }
        out.add(row);
      }
    }
    return out;
  }

  /**
   * Starts from a clean configuration: turns the scheduler off, waits for a running extract (and,
   * for up to two minutes, the loading of spooled files) to end, sets allow_clear, runs
   * /config-reset and waits until the extract thread has dropped the source. The sequence log
   * (config/CDCSRC.list), config/tables.json, the spool and the state database are not reset.
   */
  public static void resetConfig() throws Exception {
    start();
    api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    waitFor(Duration.ofSeconds(300), () -> Main.getSOProcess().isIdle());
    // Spooled files still loading need their table settings; a file that never loads is left.
    long end = System.currentTimeMillis() + 120_000;
    while (Central.getSeqManager().hasUnprocessedFiles() && System.currentTimeMillis() < end) {
      Thread.sleep(500);
    }
    Reply allow = api("PATCH", "/config-var/main", "[{\"name\":\"allow_clear\",\"value\":true}]");
    if (allow.status() != 204) {
      throw new AssertionError("allow_clear not saved: " + allow);
    }
    Reply reset = api("POST", "/config-reset", null);
    if (reset.status() != 204 || ConfigManager.getConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE) != null) {
      throw new AssertionError("config not reset: " + reset);
    }
    waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle()
        && Main.getSOProcess().getExtractor() == null && Central.getExtractor() == null);
  }
}
