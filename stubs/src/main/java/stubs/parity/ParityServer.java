/*
 * Stand-in for the parity server, used in tests and local runs; it binds 127.0.0.1 only. It
 * answers what the ingest side's HttpParityChannel asks: GET /readyz, GET /status (server start,
 * endpoint, the schedule it was given with its next fire, the current or last run), PUT /schedule,
 * GET /runs?after=N (finished runs, oldest first) and GET /runs/{id}/report. The client sends no
 * tables and no connections, so both are startup settings: src.url/src.user/src.password,
 * dst.url/dst.user/dst.password, and tables (src[=dst],... with names db.table; a bare or missing
 * destination name means the same table in the destination's database; no setting means every
 * table the two databases share). On its schedule it checks the tables with TableCheck and keeps
 * the last MAX_RUNS runs in memory. Run ids start at the server's start in epoch seconds, so they
 * keep growing across restarts of the stand-in, as the client's saved progress expects.
 *
 * Start by hand with the product jar's libraries (token=T makes it require
 * "Authorization: Bearer T", as PARITY_API_TOKEN makes the client send):
 *   java -Dloader.path=target/flow-ingest-1.0.0-stubs.jar -Dloader.main=stubs.parity.ParityServer \
 *     -jar target/flow-ingest-1.0.0.jar port=9105 \
 *     src.url=jdbc:mariadb://127.0.0.1:3306/app src.user=u src.password=p \
 *     dst.url=jdbc:mariadb://127.0.0.1:3306/dst_app dst.user=u dst.password=p [tables=app.t1,app.t2]
 */
package stubs.parity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParityServer {

  /** Finished runs kept, with their reports. */
  static final int MAX_RUNS = 100;
  /** Findings listed in one report; the rest are counted only. */
  static final int MAX_LISTED = 1000;

  private final Map<String, String> settings;
  private final HttpServer http;
  private final ScheduledExecutorService ticker;
  private final long startedAt = System.currentTimeMillis();
  private long nextRunId = startedAt / 1000;

  /** The schedule as given, and its next fire (0: none). Guarded by this. */
  private JSONObject schedule = new JSONObject().put("enabled", false).put("intervalSeconds", 600)
      .put("strictLossy", false).put("mode", "full");
  private long nextRunAt;
  /** The run in progress or the last one: runId, state, startedAt, finishedAt. */
  private JSONObject run;
  /** Finished runs, oldest first: {run wrapper, report}. */
  private final LinkedHashMap<Long, JSONObject[]> runs = new LinkedHashMap<>();

  private ParityServer(Map<String, String> settings) throws IOException {
    this.settings = settings;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        Integer.parseInt(settings.getOrDefault("port", "9105"))), 0);
    http.createContext("/", this::handle);
    ticker = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "parity-stand-in");
      t.setDaemon(true);
      return t;
    });
  }

  /** Starts the stand-in with the settings described at the top (port 0: any free port). */
  public static ParityServer start(Map<String, String> settings) throws IOException {
    ParityServer s = new ParityServer(settings);
    s.http.start();
    s.ticker.scheduleWithFixedDelay(s::tick, 200, 200, TimeUnit.MILLISECONDS);
    return s;
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    ticker.shutdownNow();
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> s = new LinkedHashMap<>();
    for (String a : args) {
      int eq = a.indexOf('=');
      if (eq < 1) {
        System.err.println("usage: ParityServer port=N src.url=.. [src.user=.. src.password=..] dst.url=.."
            + " [dst.user=.. dst.password=..] [tables=db.t[=db2.t],..] [token=..]");
        System.exit(2);
      }
      s.put(a.substring(0, eq), a.substring(eq + 1));
    }
    ParityServer p = start(s);
    System.out.println("parity stand-in listening on http://127.0.0.1:" + p.port());
  }

  // ===== HTTP =====

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String m = ex.getRequestMethod();
      String token = settings.get("token");
      if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        reply(ex, 401, "unauthorized");
      } else if (path.equals("/readyz") && m.equals("GET")) {
        reply(ex, 200, "ready");
      } else if (path.equals("/status") && m.equals("GET")) {
        reply(ex, 200, status());
      } else if (path.equals("/schedule") && m.equals("PUT")) {
        String err = schedule(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(ex, err == null ? 200 : 400, err == null ? status() : err);
      } else if (path.equals("/runs") && m.equals("GET")) {
        String q = ex.getRequestURI().getQuery();
        reply(ex, 200, finishedAfter(q != null && q.startsWith("after=") ? Long.parseLong(q.substring(6)) : 0));
      } else if (path.matches("/runs/\\d+/report") && m.equals("GET")) {
        JSONObject r = report(Long.parseLong(path.split("/")[2]));
        reply(ex, r == null ? 404 : 200, r == null ? "no such run" : r.toString());
      } else {
        reply(ex, 404, "not found");
      }
    } catch (RuntimeException e) {
      reply(ex, 400, String.valueOf(e));
    }
  }

  private static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(b);
    }
  }

  private synchronized String status() {
    JSONObject o = new JSONObject().put("startedAt", startedAt).put("endpoint", endpoint())
        .put("schedule", new JSONObject(schedule.toString()).put("nextRunAt", nextRunAt));
    if (run != null) {
      o.put("run", run);
    }
    return o.toString();
  }

  /** Takes a schedule; returns why it is refused, or null. */
  private String schedule(String body) {
    JSONObject s = new JSONObject(body);
    long interval = s.optLong("intervalSeconds", 600);
    String mode = s.optString("mode", "full");
    if (interval < 5 || interval > 604_800) {
      return "intervalSeconds must be between 5 and 604800: " + interval;
    }
    if (!Set.of("full", "sample", "fast").contains(mode)) {
      return "mode must be full, sample or fast: " + mode;
    }
    if (mode.equals("sample") && (s.optLong("sampleRows", 0) < 1 || s.optLong("sampleRows") > 100_000_000L)) {
      return "sampleRows must be between 1 and 100000000";
    }
    try {
      if (s.has("ingestTimeZone")) {
        ZoneId.of(s.getString("ingestTimeZone"));
      }
    } catch (DateTimeException e) {
      return "ingestTimeZone is not a time zone";
    }
    if (!(s.opt("enabled") instanceof Boolean)) {
      return "enabled must be true or false";
    }
    synchronized (this) {
      boolean restart = !schedule.optBoolean("enabled") || schedule.optLong("intervalSeconds") != interval;
      schedule = s;
      if (!s.getBoolean("enabled")) {
        nextRunAt = 0;
      } else if (restart) {
        nextRunAt = System.currentTimeMillis() + interval * 1000;
      }
    }
    return null;
  }

  private synchronized String finishedAfter(long after) {
    JSONArray out = new JSONArray();
    for (Map.Entry<Long, JSONObject[]> e : runs.entrySet()) {
      if (e.getKey() > after) {
        out.put(e.getValue()[0]);
      }
    }
    return new JSONObject().put("runs", out).toString();
  }

  private synchronized JSONObject report(long id) {
    JSONObject[] r = runs.get(id);
    return r == null ? null : r[1];
  }

  private String endpoint() {
    String url = settings.getOrDefault("dst.url", "");
    return url.replaceFirst("[?;].*", "");
  }

  // ===== runs =====

  /** Starts a run when the schedule is due; runs one at a time on the ticker thread. */
  private void tick() {
    JSONObject s;
    long id;
    synchronized (this) {
      long now = System.currentTimeMillis();
      if (nextRunAt == 0 || now < nextRunAt) {
        return;
      }
      s = schedule;
      nextRunAt = now + s.getLong("intervalSeconds") * 1000;
      id = ++nextRunId;
      run = new JSONObject().put("runId", id).put("state", "RUNNING").put("startedAt", now);
    }
    check(id, s);
  }

  private void check(long id, JSONObject sched) {
    long t0 = System.currentTimeMillis();
    String mode = sched.optString("mode", "full");
    long sampleRows = sched.optLong("sampleRows", 0);
    boolean strict = sched.optBoolean("strictLossy", false);
    List<TableCheck> done = new ArrayList<>();
    String error = null;
    try (Connection s = connect("src"); Connection d = connect("dst")) {
      Random rnd = new Random();
      for (String[] t : tables(s, d)) {
        done.add(new TableCheck(t[0], ref(t[0]), ref(t[1])).run(s, d, mode, sampleRows, rnd));
      }
    } catch (SQLException | RuntimeException ex) {
      error = String.valueOf(ex.getMessage());
    }
    long t1 = System.currentTimeMillis();

    JSONArray tables = new JSONArray();
    JSONArray findings = new JSONArray();
    int errors = 0;
    int failed = 0;
    long compared = 0;
    long unverified = 0;
    long total = 0;
    for (TableCheck c : done) {
      tables.put(c.entry(mode));
      for (JSONObject f : c.findings) {
        if (findings.length() < MAX_LISTED) {
          findings.put(f);
        }
      }
      errors += c.errors;
      failed += c.failure != null ? 1 : 0;
      compared += c.rowsCompared;
      unverified += c.rowsUnverified;
      total += c.tableRows;
    }
    JSONObject report = new JSONObject().put("runId", id).put("mode", mode).put("strictLossy", strict)
        .put("startedAt", Instant.ofEpochMilli(t0).toString()).put("finishedAt", Instant.ofEpochMilli(t1).toString())
        .put("endpoint", endpoint()).put("tables", tables).put("findings", findings)
        .put("findingsTotal", errors).put("findingsTruncated", errors > findings.length());
    JSONObject result = new JSONObject().put("runId", id)
        .put("exitCode", errors > 0 ? 1 : failed > 0 || error != null ? 2 : 0)
        .put("errorFindings", errors).put("tablesChecked", done.size()).put("rowsCompared", compared)
        .put("cancelled", false).put("reportPath", "/runs/" + id + "/report").put("tablesSkipped", 0)
        .put("rowsSkipped", 0).put("tablesUnverifiable", failed).put("tablesOnboarding", 0)
        .put("rowsUnverified", unverified).put("knownLossy", 0).put("totalRows", total)
        .put("durationMs", t1 - t0).put("mode", mode);
    if (sampleRows > 0) {
      result.put("sampleRows", sampleRows);
    }
    if (error != null) {
      result.put("error", error);
      report.put("error", error);
    }
    JSONObject wrapper = new JSONObject().put("runId", id).put("startedAt", t0).put("finishedAt", t1)
        .put("strictLossy", strict).put("endpoint", endpoint()).put("result", result);
    synchronized (this) {
      runs.put(id, new JSONObject[] {wrapper, report});
      while (runs.size() > MAX_RUNS) {
        runs.remove(runs.keySet().iterator().next());
      }
      run = new JSONObject().put("runId", id).put("state", "FINISHED").put("startedAt", t0).put("finishedAt", t1);
    }
  }

  private Connection connect(String side) throws SQLException {
    String url = settings.get(side + ".url");
    if (url == null) {
      throw new SQLException("the stand-in was started without " + side + ".url");
    }
    return DriverManager.getConnection(url, settings.get(side + ".user"), settings.get(side + ".password"));
  }

  /** {source label, destination name} pairs from the tables setting, or the tables both databases share. */
  private List<String[]> tables(Connection s, Connection d) throws SQLException {
    List<String[]> out = new ArrayList<>();
    String list = settings.get("tables");
    if (list != null && !list.isBlank()) {
      for (String t : list.split(",")) {
        String[] p = t.trim().split("=", 2);
        String dst = p.length > 1 ? p[1].trim() : p[0].substring(p[0].indexOf('.') + 1);
        boolean bare = !dst.contains(".") && d.getCatalog() != null;
        out.add(new String[] {p[0].trim(), bare ? d.getCatalog() + "." + dst : dst});
      }
      return out;
    }
    try (ResultSet rs = s.getMetaData().getTables(s.getCatalog(), null, "%", new String[] {"TABLE"})) {
      while (rs.next()) {
        String t = rs.getString("TABLE_NAME");
        try (ResultSet rd = d.getMetaData().getTables(d.getCatalog(), null, t, new String[] {"TABLE"})) {
          if (rd.next()) {
            out.add(new String[] {s.getCatalog() + "." + t, d.getCatalog() + "." + t});
          }
        }
      }
    }
    return out;
  }

  /** "db.t" as {db, t}; a bare name as {null, t}. */
  private static String[] ref(String name) {
    int dot = name.indexOf('.');
    return dot < 0 ? new String[] {null, name} : new String[] {name.substring(0, dot), name.substring(dot + 1)};
  }
}
