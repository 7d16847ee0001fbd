/*
 * Implements ParityChannel as a JSON-over-HTTP client of a parity server, mapping each interface
 * call to one request: GET /readyz, GET /status, PUT /schedule, GET /runs?after=N and GET
 * /runs/{id}/report. Every call goes through the generic send, which builds the request with its
 * timeout, optional bearer token and headers, records timing in the debug RequestLog, and turns
 * any transport failure, interrupt or unusable configured address into a null response. The shared
 * reachable flag makes the reachability warnings edge-triggered across threads, and json, Capped
 * and the report timer turn unusable or oversized answers into null, so callers only handle null
 * or false.
 */
package com.elnenia.flow.ingest.parity;

import com.elnenia.flow.common.log.FlowLogLevel;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parity over the HTTP API of the parity server (default {@value #DEFAULT_URL}). Every request
 * is bounded by a timeout; the FIRST failure logs one WARNING and every later failed call
 * returns quietly, and the first success afterwards logs one INFO. Requests with a body carry
 * the client identity in {@value #CLIENT_HEADER}.
 */
public class HttpParityChannel implements ParityChannel {

    /** Environment variable carrying the server address. */
    public static final String ENV_URL = "PARITY_URL";
    /** Address used when nothing else is configured. */
    public static final String DEFAULT_URL = "http://127.0.0.1:9105";
    /** Config key carrying the address. */
    public static final String CONFIG_URL = "parity_url";
    /** Header carrying the client identity. */
    public static final String CLIENT_HEADER = "X-Parity-Client";
    /** Environment variable carrying the server's API token. */
    public static final String ENV_TOKEN = "PARITY_API_TOKEN";
    /** Fallback token file, relative to the given directory. */
    public static final String TOKEN_FILE = "parity/api-token";
    /** This process loads at most 32 MiB of a report. */
    static final long MAX_REPORT_BYTES = 32L << 20;
    /** A report is allowed this many multiples of the request timeout to arrive. */
    static final int REPORT_TIMEOUT_FACTOR = 12;

    /**
     * Stored with one trailing slash removed, so appending paths that begin with a slash yields a
     * single separator.
     */
    private final String baseUrl;
    /** Non-null when the configured address is unusable; keeps the reason. */
    private final String configError;
    private final HttpClient http;
    private final Duration timeout;
    /** The long timeout applied only to {@link #report}. */
    private final Duration reportTimeout;
    /**
     * Starts true, so the first failure flips it and warns, and a success logs only when flipping
     * it back; compareAndSet keeps concurrent callers from logging the same edge twice.
     */
    private final AtomicBoolean reachable = new AtomicBoolean(true);
    /** The bearer token, or null when none is configured. */
    private final String token;
    /** Per-instance report size cap. */
    long maxReportBytes = MAX_REPORT_BYTES;

    public HttpParityChannel(String baseUrl) {
        // Defaults to a 5 s per-request timeout.
        this(baseUrl, Duration.ofSeconds(5));
    }

    public HttpParityChannel(String baseUrl, Duration timeout) {
        // Looks for the token file relative to the process's working directory, after the
        // environment variable.
        this(baseUrl, timeout, apiToken(new java.io.File(".")));
    }

    /** Package-private constructor taking the token directly. */
    HttpParityChannel(String baseUrl, Duration timeout, String token) {
        this.token = token;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1)
                                             : baseUrl;
        // Validation runs on the slash-stripped address; a failure is logged once here and
        // afterwards every send returns null at once without a request.
        this.configError = validate(this.baseUrl);
        if (configError != null) {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR324): Parity server URL '" + baseUrl
                    + "' is unusable (" + configError
                    + "); set PARITY_URL or -Dflow.parity.url - parity is unavailable");
        }
        this.timeout = timeout;
        // With the default 5 s timeout the report budget is 12 × 5 = 60 s.
        this.reportTimeout = timeout.multipliedBy(REPORT_TIMEOUT_FACTOR);
        // HTTP/1.1 is pinned and connection setup has its own 2 s limit, separate from the
        // per-request timeout set in send.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(2))
                .build();
    }

    /**
     * The server's API token: {@value #ENV_TOKEN}, else the first line of the file
     * {@value #TOKEN_FILE} under {@code internalDataDir}, else null. An unreadable file logs a
     * warning.
     */
    public static String apiToken(java.io.File internalDataDir) {
        return apiToken(System.getenv(), internalDataDir);
    }

    /** Same as {@link #apiToken(java.io.File)} with the environment passed in. */
    public static String apiToken(Map<String, String> environment,
                                  java.io.File internalDataDir) {
        String env = environment.get(ENV_TOKEN);
        // A non-blank environment value wins and is trimmed; a blank one falls through to the
        // file.
        if (env != null && !env.isBlank()) return env.trim();
        java.io.File f = new java.io.File(internalDataDir, TOKEN_FILE);
        // A missing file, or a directory at that path, gives null without a warning; only a read
        // failure warns.
        if (!f.isFile()) return null;
        try {
            String t = java.nio.file.Files.readString(
                    f.toPath(), StandardCharsets.UTF_8).trim();
            int nl = t.indexOf('\n');
            // The whole text is trimmed first so leading blank lines are skipped, then cut at the
            // first newline and trimmed again; a file holding "\n abc \nxyz" yields abc.
            t = (nl < 0 ? t : t.substring(0, nl)).trim();
            // An empty result maps to null, so send adds no Authorization header.
            return t.isEmpty() ? null : t;
        } catch (java.io.IOException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR331): Cannot read the parity"
                    + " API token " + f + " - " + ex);
            return null;
        }
    }

    /**
     * Channel to the server address resolved by {@link #url}: the {@code flow.parity.url}
     * system property or {@value #ENV_URL} environment variable, else the configured address,
     * else {@value #DEFAULT_URL}.
     */
    public static HttpParityChannel fromEnvironment() {
        return fromEnvironment(null);
    }

    /** @param configured the configured {@value #CONFIG_URL} value; the property and
     *                    environment override it, per {@link #url}. */
    public static HttpParityChannel fromEnvironment(String configured) {
        // Always uses the 5 s timeout and the working-directory token lookup of the two-argument
        // constructor.
        return new HttpParityChannel(url(configured), Duration.ofSeconds(5));
    }

    /** Connect address: property -> env -> configured -> default; blank values fall through
     * to the next level. */
    static String url(String configured) {
        // A trimmed non-blank property or environment value wins over the configured one; when
        // every level is blank or null the default address is used.
        String url = setting("flow.parity.url", ENV_URL);
        if (url == null && configured != null && !configured.isBlank())
            url = configured.trim();
        return url == null ? DEFAULT_URL : url;
    }

    private static String setting(String property, String env) {
        String v = System.getProperty(property);
        // A blank property behaves as unset, so the environment variable still applies.
        if (v == null || v.isBlank()) v = System.getenv(env);
        return v == null || v.isBlank() ? null : v.trim();
    }

    /** Returns the rejection reason, or null for a usable http(s) URL. */
    private static String validate(String url) {
        try {
            // URI.create throws IllegalArgumentException on a malformed string and its message
            // becomes the reason; a parseable address must also have an http or https scheme, in
            // any case, and a host.
            URI u = URI.create(url);
            if (!"http".equalsIgnoreCase(u.getScheme())
                    && !"https".equalsIgnoreCase(u.getScheme()))
                return "not an http(s) URL";
            return u.getHost() == null ? "no host" : null;
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    public String baseUrl() { return baseUrl; }

    @Override
    public boolean available() {
        HttpResponse<String> r = send("GET", "/readyz", null);
        // Any status other than 200, or a null from send, counts as not ready.
        return r != null && r.statusCode() == 200;
    }

    @Override
    public ServerState state() {
        // json gives null for a transport failure, a non-200 status or a body that is not a JSON
        // object, so all of those give null here.
        JSONObject s = json("/status", send("GET", "/status", null));
        if (s == null) return null;
        try {
            JSONObject sched = s.optJSONObject("schedule");
            JSONObject run = s.optJSONObject("run");
            // A run counts as running unless its state is exactly FINISHED; no run, a finished run
            // or one without runId gives 0.
            long running = run != null && !"FINISHED".equals(run.optString("state"))
                    ? run.optLong("runId", 0L) : 0L;
            // A missing schedule object maps to ParitySchedule.OFF with a next fire of 0; an
            // IllegalArgumentException while building the state is logged as an unusable schedule
            // and gives null.
            return new ServerState(s.optLong("startedAt", 0L),
                    sched == null ? ParitySchedule.OFF : ParitySchedule.fromJson(sched),
                    sched == null ? 0L : sched.optLong("nextRunAt", 0L),
                    running,
                    s.optString("endpoint", null));
        } catch (IllegalArgumentException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR325): Parity server answered"
                    + " /status with an unusable schedule - " + ParityReportIngestor.logText(ex.getMessage()));
            return null;
        }
    }

    @Override
    public boolean schedule(ParitySchedule schedule) {
        // A non-null body makes send use PUT with the JSON and client headers; send has already
        // logged any transport failure, so a null response just returns false.
        HttpResponse<String> r = send("PUT", "/schedule", schedule.toJson().toString());
        if (r == null) return false;
        // Only 200 counts as accepted; any other status logs the refused schedule together with
        // the response body.
        if (r.statusCode() != 200) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR320): Parity server refused"
                    + " the schedule " + schedule.toJson() + " - HTTP " + r.statusCode()
                    + " " + ParityReportIngestor.logText(r.body()));
            return false;
        }
        return true;
    }

    @Override
    public List<ParityRunResult> finishedAfter(long afterRunId) {
        // The query parameter is stripped again when RequestLog groups calls by path.
        String path = "/runs?after=" + afterRunId;
        JSONObject o = json(path, send("GET", path, null));
        if (o == null) return null;
        List<ParityRunResult> out = new ArrayList<>();
        // A missing runs array gives an empty list, meaning the server answered with no newer
        // runs.
        JSONArray runs = o.optJSONArray("runs");
        try {
            for (int i = 0; runs != null && i < runs.length(); i++) {
                JSONObject run = runs.getJSONObject(i);
                JSONObject result = run.optJSONObject("result");
                if (result == null) continue;   // runs without a result are skipped
                ParityRunResult r = ParityRunResult.fromJson(result);
                // Fields on the run wrapper override those parsed from result, each falling back
                // to the parsed value when the wrapper lacks it.
                r.startedAt = run.optLong("startedAt", r.startedAt);
                r.finishedAt = run.optLong("finishedAt", r.finishedAt);
                r.strictLossy = run.optBoolean("strictLossy", r.strictLossy);
                r.endpoint = run.optString("endpoint", r.endpoint);
                out.add(r);
            }
            return out;
        } catch (RuntimeException ex) {
            // A NON-NULL return means "success" - one bad element must not look like a
            // server with no new runs.
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR325): Parity server answered "
                    + path + " with an unusable run - " + ParityReportIngestor.logText(ex.getMessage()));
            return null;
        }
    }

    @Override
    public JSONObject report(long runId) {
        // A report may be large, so it gets the longer report timeout.
        String path = "/runs/" + runId + "/report";
        // The body is streamed rather than buffered as a string, so the size cap can stop reading
        // early.
        HttpResponse<InputStream> r = send("GET", path, null, reportTimeout,
                HttpResponse.BodyHandlers.ofInputStream());
        if (r == null) return null;
        // A body still open after the budget is force-closed, unblocking the reader with an
        // IOException.
        AtomicBoolean late = new AtomicBoolean();
        try (InputStream body = r.body()) {
            // The timer starts only after the headers have arrived and is never cancelled; when it
            // fires after try-with-resources has closed the body, the second close does nothing,
            // and the late flag lets the catch tell a timeout from a malformed report.
            CompletableFuture.delayedExecutor(reportTimeout.toMillis(), TimeUnit.MILLISECONDS)
                    .execute(() -> { late.set(true); closeQuietly(body); });
            // A non-200 body is closed unread by try-with-resources.
            if (r.statusCode() != 200) {
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR326): No report for parity"
                        + " run " + runId + " - HTTP " + r.statusCode());
                return null;
            }
            // Content-Length is a cheap early-out only: a chunked body declares -1 and the
            // counting stream below enforces the cap regardless.
            long declared = r.headers().firstValueAsLong("Content-Length").orElse(-1);
            // For example a declared length of 40,000,000 exceeds the default cap of 32 << 20 =
            // 33,554,432 bytes and is skipped unread; an absent header gives -1 and passes.
            if (declared > maxReportBytes) {
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR327): The report of parity"
                        + " run " + runId + " is " + declared + " bytes, over the "
                        + maxReportBytes + " this process loads - skipped");
                return null;
            }
            // Parsed while streaming; the counting wrapper aborts once the cap is passed.
            return new JSONObject(new JSONTokener(new InputStreamReader(
                    new Capped(body, maxReportBytes), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException ex) {
            // The message depends on whether the timer fired first: a late read reports the budget
            // in seconds, anything else reports the exception text.
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR325): "
                    + (late.get() ? "The report of parity run " + runId + " took over "
                                    + reportTimeout.toSeconds() + " s to arrive"
                                  : "Unusable report for parity run " + runId
                            + " - " + ParityReportIngestor.logText(String.valueOf(ex)))
                    + " - skipped");
            return null;
        }
    }

    /** Closing twice is harmless. */
    private static void closeQuietly(InputStream in) {
        // Runs on the delayed executor's thread while the reader may be blocked in a read, which
        // is how the time budget unblocks it.
        try { in.close(); } catch (IOException ignored) { }
    }

    /** Parse a 200 response as a JSON object; null on any other code or a non-object body. */
    private static JSONObject json(String path, HttpResponse<String> r) {
        if (r == null || r.statusCode() != 200) return null;
        try {
            // Malformed or non-object text throws a runtime exception, which is logged together
            // with the request path.
            return new JSONObject(r.body());
        } catch (RuntimeException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR325): Parity server answered"
                    + " " + path + " with no JSON object - " + ParityReportIngestor.logText(ex.getMessage()));
            return null;
        }
    }

    /** Null on connection/timeout/interrupt or an unusable address. */
    private HttpResponse<String> send(String method, String path, String body) {
        // Short form used by every call except report: per-request timeout and a UTF-8 string
        // body.
        return send(method, path, body, timeout, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private <T> HttpResponse<T> send(String method, String path, String body,
                                     Duration requestTimeout,
                                     HttpResponse.BodyHandler<T> handler) {
        if (configError != null) return null; // warned once at construction
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(requestTimeout)
                    .header("Accept", "application/json, text/plain;q=0.9");
            // The bearer header is added only when a token was resolved.
            if (token != null) b.header("Authorization", "Bearer " + token);
            // A null body always issues GET whatever method is passed; with a body the given
            // method is used with JSON content type and the client identity header.
            if (body == null) b.GET();
            else b.header("Content-Type", "application/json")
                  .header(CLIENT_HEADER, "flow-ingest")
                  .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            long t0 = System.nanoTime();
            HttpResponse<T> r;
            try {
                r = http.send(b.build(), handler);
            } catch (Exception ex) {
                // Timing covers only the exchange; a failure is noted with status -1 and rethrown
                // so the outer catches decide the result.
                requests.note(method, path, -1, (System.nanoTime() - t0) / 1_000_000, ex);
                throw ex;
            }
            requests.note(method, path, r.statusCode(), (System.nanoTime() - t0) / 1_000_000, null);
            // Any HTTP response, 4xx and 5xx included, counts as reachable; only thrown failures
            // flip the flag to false.
            if (reachable.compareAndSet(false, true))
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(PAR323): Parity server at "
                        + baseUrl + " is reachable again");
            return r;
        } catch (InterruptedException ex) {
            // Restore the interrupt flag and report the call as failed.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ex) {
            // Only the first failure since the last success warns; later failures return null
            // silently.
            if (reachable.compareAndSet(true, false))
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR322): Parity server at "
                        + baseUrl + " is unreachable (" + ParityReportIngestor.logText(String.valueOf(ex))
                        + "); parity is unavailable until it answers");
            return null;
        }
    }

    /** Debug-only record of this client's calls: failed, refused or slow requests log their
     * own line, and a summary with counts per path, mean and max is logged about once a
     * minute. */
    private final RequestLog requests = new RequestLog();

    /**
     * Accumulates per-interval statistics under the instance lock because concurrent sends share
     * one log.
     */
    static final class RequestLog {
        /** A call this slow earns its own line. */
        static final long SLOW_MS = 2_000;
        /**
         * The summary is written by the first note after 60 s have passed, so a client that makes
         * no calls logs nothing.
         */
        static final long SUMMARY_MS = 60_000;

        private long since = System.currentTimeMillis();
        private final Map<String, Integer> byPath = new TreeMap<>();
        private int count, failed;
        private long totalMs, maxMs;

        synchronized void note(String method, String path, int status, long ms, Exception failure) {
            if (!FlowLogLevel.debug()) return;   // no cost when debug is off
            if (failure != null || status >= 400 || ms >= SLOW_MS)
                Central.log(LogMessage.LOG_TYPE.DEBUG, "Debug(PAR329): Parity server " + method + " " + path
                        + (failure != null ? " failed: " + ParityReportIngestor.logText(String.valueOf(failure))
                                           : " -> HTTP " + status)
                        + " in " + ms + " ms");
            // Query strings are dropped and numeric path segments collapsed, so /runs/17/report
            // and /runs/18/report share the key GET /runs/{id}/report; the TreeMap prints keys
            // sorted.
            String p = path.replaceFirst("[?].*", "").replaceAll("/\\d+", "/{id}");
            byPath.merge(method + " " + p, 1, Integer::sum);
            count++;
            // A 4xx or 5xx status counts as failed alongside thrown failures.
            failed += failure != null || status >= 400 ? 1 : 0;
            totalMs += ms;
            maxMs = Math.max(maxMs, ms);
            long now = System.currentTimeMillis();
            // count is at least 1 here because it was just incremented, so the mean never divides
            // by zero.
            if (now - since >= SUMMARY_MS) {
                Central.log(LogMessage.LOG_TYPE.DEBUG, "Debug(PAR328): Parity client: " + count + " request(s) in "
                        + (now - since) / 1000 + " s " + byPath + ", " + failed
                        + " failed or refused, mean " + (totalMs / count) + " ms, max " + maxMs + " ms");
                // Every counter resets after a summary, so each summary line covers one interval
                // only.
                since = now;
                byPath.clear();
                count = failed = 0;
                totalMs = maxMs = 0;
            }
        }
    }

    /** Byte-counting guard for a streamed body: the read aborts as soon as more than max
     * bytes have been consumed. */
    private static final class Capped extends FilterInputStream {
        private final long max;
        /**
         * Cumulative across both read methods for the stream's whole life.
         */
        private long count;

        Capped(InputStream in, long max) { super(in); this.max = max; }

        @Override public int read() throws IOException {
            int b = super.read();
            // End of stream returns -1 and is not counted.
            if (b >= 0) count(1);
            return b;
        }

        @Override public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            // Only positive reads are counted, so a zero-length or end-of-stream read leaves the
            // total unchanged.
            if (n > 0) count(n);
            return n;
        }

        private void count(int n) throws IOException {
            count += n;
            // The cap trips only when the total goes past max, so a body of exactly max bytes is
            // accepted.
            if (count > max) throw new IOException("report over " + max + " bytes");
        }
    }
}
