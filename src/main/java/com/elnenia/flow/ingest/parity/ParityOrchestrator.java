/*
 * Drives parity checks from the ingest side by keeping the parity checker's schedule in line with
 * the one set here, collecting the runs it finishes and publishing a status snapshot. A single
 * daemon loop calls poll every POLL_MS. Each poll reads the server state, pushes the wanted
 * schedule through push, collects new runs through collect and project, and ends with publish.
 * start and stop change the wanted schedule under the object lock, save it and wake the loop. The
 * schedule, collection progress, reported divergences and last-run stats are guarded by that lock,
 * written to the optional StateStore on every change and read back by restore in the constructor.
 */
package com.elnenia.flow.ingest.parity;

import com.elnenia.flow.common.log.FlowLogLevel;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ingest-side driver of parity checks: it pushes the wanted schedule to the parity checker, collects the runs
 * the checker finished through {@link ParityReportIngestor}, publishes the {@link Snapshot} read by callers and keeps
 * its state across restarts through an optional {@link StateStore}.
 *
 * <p>A polling loop ({@link #POLL_MS}) drives everything: each poll reads the server's state, pushes the schedule when
 * the two differ, and collects any run finished since the last collection. {@link #start} and {@link #stop} wake the
 * loop at once. The {@link #setStatusListener status listener} fires only when the published snapshot changes.
 */
public class ParityOrchestrator {

  /**
   * The interval between checks, in minutes, used when none is given.
   */
  public static final int DEFAULT_INTERVAL_MINUTES = 10;

  /**
   * How often the status loop polls the parity checker, in milliseconds. {@link #start} and {@link #stop} wake the
   * loop immediately instead of waiting for the next tick.
   */
  public static final long POLL_MS = 2_000;

  /**
   * How many times a run's missing report is retried while the parity service is unreachable before the run is
   * projected without its report.
   */
  static final int REPORT_ATTEMPTS = 5;

  /**
   * The name of the status loop's daemon thread.
   */
  public static final String LOOP_THREAD = "PAR:000001:0000";

  /**
   * Logged as a warning by poll each time the channel stops returning a state after having
   * returned one.
   */
  public static final String SERVER_UNAVAILABLE = "Parity service is not available: the parity checker is not running";

  /**
   * The description reported when parity checks are not enabled on this instance.
   */
  public static final String DISABLED =
      "Parity checks are not enabled on this Flow instance (public preview: Ingest started with -parity or"
          + " PARITY_ENABLED=true turns them on)";

  /**
   * What the parity checks are doing, for the API and the UI.
   */
  public enum Status {
    /**
     * Checks are turned off -- see {@link Snapshot#description}.
     */
    Idle,
    /**
     * Checks are turned on.
     */
    Running
  }

  /**
   * Where the orchestrator's state survives restarts. {@link #load()} returns {@code null} when nothing was saved yet
   * and may throw on a unreadable store; {@link #save(JSONObject)} may throw too -- either way the problem is logged.
   */
  public interface StateStore {

    /**
     * A null result makes restore keep the defaults. A thrown exception is logged and also leaves
     * parity off.
     */
    JSONObject load() throws Exception;

    /**
     * Always called while the orchestrator's lock is held, with the full state object built by
     * save. A thrown exception is only logged.
     */
    void save(JSONObject state) throws Exception;
  }

  /**
   * An immutable, point-in-time view of the parity checks.
   */
  public static final class Snapshot {
    /**
     * Idle when the local schedule is off, Running otherwise, whatever the server reports.
     */
    public final Status status;
    /**
     * Built by buildSnapshot from the local schedule, the server state and the last run's verdict.
     */
    public final String description;
    /**
     * The server's running run id while a check runs, otherwise the id of the last collected run,
     * or 0 when there is none.
     */
    public final long runId;
    public final Map<String, Object> lastRun;
    /**
     * Only set while enabled and the server has a future run scheduled; 0 otherwise.
     */
    public final long nextRunAt;
    public final Map<String, Object> config;
    /**
     * The last connectivity seen by poll, so it can be true while the schedule is off.
     */
    public final boolean serverAvailable;

    /**
     * The endpoint the parity checker reports, or {@code null} when the server is not available.
     */
    public final String serverEndpoint;

    /**
     * Leaves serverEndpoint null.
     */
    Snapshot(Status status, String description, long runId, Map<String, Object> lastRun,
        long nextRunAt, Map<String, Object> config, boolean serverAvailable) {
      this(status, description, runId, lastRun, nextRunAt, config, serverAvailable, null);
    }

    Snapshot(Status status, String description, long runId, Map<String, Object> lastRun,
        long nextRunAt, Map<String, Object> config, boolean serverAvailable, String serverEndpoint) {
      this.serverEndpoint = serverEndpoint;
      this.status = status;
      this.description = description;
      this.runId = runId;
      this.lastRun = lastRun;
      this.nextRunAt = nextRunAt;
      this.config = config;
      this.serverAvailable = serverAvailable;
    }

    /**
     * This snapshot as a map.
     */
    public Map<String, Object> toMap() {
      // A LinkedHashMap keeps the keys in insertion order. "enabled" is always true here because
      // disabledMap stands in for an instance without parity.
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("enabled", true);
      m.put("status", status.name());
      m.put("description", description);
      m.put("runId", runId);
      m.put("lastRun", lastRun);
      m.put("nextRunAt", nextRunAt);
      m.put("config", config);
      m.put("serverAvailable", serverAvailable);
      m.put("serverEndpoint", serverEndpoint);
      return m;
    }

    /**
     * The map reported when parity checks are not enabled on this instance.
     */
    public static Map<String, Object> disabledMap() {
      // Same keys and order as toMap, with neutral values, so callers can read both maps alike.
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("enabled", false);
      m.put("status", Status.Idle.name());
      m.put("description",
          "Parity checks are not enabled on this Flow instance (public preview: Ingest started with -parity or"
              + " PARITY_ENABLED=true turns them on)");
      m.put("runId", 0L);
      m.put("lastRun", null);
      m.put("nextRunAt", 0L);
      m.put("config", null);
      m.put("serverAvailable", false);
      m.put("serverEndpoint", null);
      return m;
    }

    /**
     * Whether two snapshots carry the same values.
     *
     * @param other another snapshot, null being unlike anything
     */
    boolean looksLike(Snapshot other) {
      // Used by publish to skip notifying the listener. The maps are compared by content, so a
      // rebuilt config with the same values counts as unchanged. The countdown inside the
      // description does change: a next run 125 s away reads "~2 min", and at 119 s it reads "~1
      // min", so that step fires the listener.
      return other != null &&
          status == other.status &&
          Objects.equals(description, other.description) &&
          runId == other.runId &&
          Objects.equals(lastRun, other.lastRun) &&
          nextRunAt == other.nextRunAt &&
          Objects.equals(config, other.config) &&
          serverAvailable == other.serverAvailable &&
          Objects.equals(serverEndpoint, other.serverEndpoint);
    }
  }

  /**
   * Receives the record of each collected run, before the collection progress is saved.
   */
  public interface RunSink {
    /**
     * An exception is logged by project, and the run is still marked collected, so it is not
     * recorded again.
     */
    void record(ParityRunRecord run) throws Exception;
  }

  /**
   * The only way to reach the checker. state() returning null means it is unreachable.
   */
  private final ParityChannel channel;
  /**
   * May be null, in which case restore and save do nothing.
   */
  private final StateStore store;

  /**
   * The latest snapshot, republished by {@link #publish} and read lock-free by {@link #snapshot}.
   */
  private final AtomicReference<Snapshot> published = new AtomicReference<>();

  /**
   * The schedule {@link #start}/{@link #stop} last set (or the restored one, or {@link ParitySchedule#OFF}). The local
   * time zone is attached only when the schedule is pushed to the server ({@link #push}).
   */
  private ParitySchedule setting = ParitySchedule.OFF;

  /**
   * The highest run id collected, or {@code -1} before the first collection.
   */
  private long collectedThrough = -1;

  /**
   * Divergences already reported, passed to {@link ParityReportIngestor}.
   */
  private ReportedDivergences reported = ReportedDivergences.NONE;

  /**
   * The stats of the last collected run, for the status description.
   */
  private Map<String, Object> lastRun;

  /**
   * The last state read from the server, or {@code null} when it was not available.
   */
  private volatile ParityChannel.ServerState server;

  /**
   * Connectivity to the checker, for logging its changes once.
   */
  private volatile boolean serverAvailable;

  /**
   * The server session ({@link ParityChannel.ServerState#startedAt()}) the time zone was last pushed to, or
   * {@code -1}.
   */
  private volatile long zoneOfferedTo = -1;

  /**
   * Missing-report retries per run id.
   */
  private final Map<Long, Integer> reportAttempts = new HashMap<>();

  /**
   * These hooks are volatile and read once into a local before use, so a setter may be called from
   * any thread while the loop runs.
   */
  private volatile ParityReportIngestor.EventSink eventSink;
  private volatile RunSink runSink;
  private volatile Consumer<Snapshot> statusListener;
  private volatile ScheduledExecutorService loop;

  /**
   * Creates an orchestrator without persistence: every session starts from defaults (disabled).
   *
   * @param channel how the orchestrator reaches the parity checker
   */
  public ParityOrchestrator(ParityChannel channel) {
    // With no store, each session starts with ParitySchedule.OFF and collectedThrough at -1.
    this(channel, null);
  }

  /**
   * Creates an orchestrator over an optional state store, restoring the saved state.
   *
   * @param channel how the orchestrator reaches the parity checker
   * @param store   where state survives restarts; null means a transient, in-memory session
   */
  public ParityOrchestrator(ParityChannel channel, StateStore store) {
    // restore has to run before the first snapshot is built, so that a restored schedule shows at
    // once.
    this.channel = channel;
    this.store = store;
    restore();
    // With no listener yet, this first snapshot notifies nobody. The server is still unknown, so
    // an enabled schedule reads "Waiting for the parity service".
    published.set(buildSnapshot());
  }

  /**
   * @param sink where the divergences of collected runs are reported
   */
  public void setEventSink(ParityReportIngestor.EventSink sink) {
    this.eventSink = sink;
  }

  /**
   * @param sink where each collected run is recorded
   */
  public void setRunSink(RunSink sink) {
    this.runSink = sink;
  }

  /**
   * @param listener fired whenever the published snapshot changes
   */
  public void setStatusListener(Consumer<Snapshot> listener) {
    this.statusListener = listener;
  }

  /**
   * Starts the status loop, unless it already runs.
   */
  public synchronized void startLoop() {
    // Being synchronized, repeated or concurrent calls create one loop at most.
    if (loop != null) {
      return;
    }
    // The daemon thread does not keep the JVM alive. Being single-threaded, it runs scheduled and
    // woken polls one at a time.
    ScheduledExecutorService l = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, LOOP_THREAD);
      t.setDaemon(true);
      return t;
    });
    // An initial delay of 0 polls at once. With a fixed delay, the next poll begins 2 s after the
    // previous one ends, so slow polls never pile up.
    l.scheduleWithFixedDelay(this::pollSafely, 0, POLL_MS, TimeUnit.MILLISECONDS);
    loop = l;
    Central.log(LogMessage.LOG_TYPE.INFO, "Info(MAP920): Parity watcher started");
  }

  /**
   * Stops the status loop.
   */
  public synchronized void shutdown() {
    if (loop != null) {
      // shutdownNow interrupts a poll in progress. Clearing loop lets startLoop build a new one
      // and makes wake fall back to a direct publish.
      loop.shutdownNow();
      loop = null;
    }
  }

  /**
   * {@code parity.start}: turns on full checks.
   *
   * @param intervalMillis the wanted time between runs in milliseconds; non-positive values fall back to
   *                       {@link #DEFAULT_INTERVAL_MINUTES}
   * @param strictLossy    whether known-lossy values are checked strictly
   * @return the outcome and a message for the caller
   */
  public OpResult start(long intervalMillis, boolean strictLossy) {
    // Full mode ignores the sample size, so 0 is passed.
    return start(intervalMillis, strictLossy, "full", 0);
  }

  /**
   * {@code parity.start}: turns on checks in the given {@code mode}.
   * <p>
   * Re-issuing the identical schedule changes nothing.
   *
   * @param intervalMillis the wanted time between runs in milliseconds; non-positive values fall back to
   *                       {@link #DEFAULT_INTERVAL_MINUTES}
   * @param strictLossy    whether known-lossy values are checked strictly
   * @param mode           {@code full}, {@code fast} or {@code sample}; see {@link ParitySchedule}
   * @param sampleRows     the {@code sample} mode's per-table sample size
   * @return the outcome and a message for the caller; failure when the schedule is invalid
   */
  public OpResult start(long intervalMillis, boolean strictLossy, String mode, long sampleRows) {
    // A non-positive interval means the default cadence.
    long seconds = intervalMillis > 0 ? intervalMillis / 1000 : DEFAULT_INTERVAL_MINUTES * 60L;

    ParitySchedule s;
    try {
      // Validation lives in the ParitySchedule constructor. Its IllegalArgumentException message
      // becomes the failure text.
      s = new ParitySchedule(true, seconds, strictLossy, mode, sampleRows);
    } catch (IllegalArgumentException ex) {
      return new OpResult(false, ex.getMessage());
    }

    // Example: 90 000 ms in sample mode with 1000 rows and strict lossy gives "1 min, a random
    // sample of about 1000 rows per table (strict lossy)".
    String cadence = describeCadence(s.intervalMillis()) + describeMode(s.mode(), s.sampleRows()) + (s.strictLossy() ? " (strict lossy)" : "");
    boolean wasOn;
    synchronized (this) {
      // The check runs under the lock, so two identical concurrent starts cannot both save and
      // log. A repeat returns success without publishing or waking.
      if (s.equals(setting)) {
        return new OpResult(true, "Parity checks are already enabled (every " + cadence + ")");
      }
      // Chooses between the "on" and "now every" wording in both the log and the returned message.
      wasOn = setting.enabled();
      setting = s;
      // Saving inside the lock keeps the stored schedule equal to the one in memory.
      save();
    }
    Central.log(LogMessage.LOG_TYPE.INFO, wasOn ? "Info(PAR303): Parity checks now every " + cadence : "Info(PAR300): Parity checks on, every " + cadence);
    // Publishing first shows the new config in the snapshot before the server has taken it. wake
    // then pushes it.
    publish();
    wake(); // deliver the change now, not on the next tick
    // serverAvailable is the last polled connectivity, so the "once the parity service is
    // available" hint may be one poll stale.
    return new OpResult(true,
        (wasOn ? "Parity checks now run every " : "Parity checks enabled (every ") + cadence + (wasOn ? "" : ")") + (serverAvailable ? "" :
            "; they start once the parity service is available"));
  }

  /**
   * {@code parity.stop}: turns checks off.
   *
   * @return success, or failure when already off
   */
  public OpResult stop() {
    synchronized (this) {
      // A second stop reports failure and leaves everything as it is.
      if (!setting.enabled()) {
        return new OpResult(false, "Parity checks are not enabled");
      }
      // Only the enabled flag is cleared, so interval, mode and sample size stay in the config
      // shown while off.
      setting = setting.withEnabled(false);
      save();
    }
    Central.log(LogMessage.LOG_TYPE.INFO, "Info(PAR301): Parity checks off");
    publish();
    wake(); // deliver the change now, not on the next tick
    return new OpResult(true, "Parity checks disabled");
  }

  /**
   * Same as {@link #status()}, but returns the complete snapshot. Safe from any thread; the snapshot is immutable.
   *
   * @return current snapshot
   */
  public Snapshot snapshot() {
    // An atomic read of a snapshot that is never modified, so the lock is not needed.
    return published.get();
  }

  /**
   * Same as {@link #snapshot()}, but returns only the current status.
   *
   * @return current status
   */
  public Status status() {
    return snapshot().status;
  }

  /**
   * One exchange with the parity checker: read its state, push the wanted schedule when it differs, collect the
   * finished runs, then publish a fresh snapshot. Runs on the status loop.
   */
  public void poll() {
    try {
      // Called without the lock, so start and stop are never blocked by a slow checker.
      ParityChannel.ServerState st = channel.state();
      boolean available = st != null;
      // serverAvailable starts false. The first reachable poll logs "available", and an
      // unreachable first poll logs nothing.
      if (available != serverAvailable) {
        Central.log(available ? LogMessage.LOG_TYPE.INFO : LogMessage.LOG_TYPE.WARNING, available ? "Info(PAR308): Parity service is available" : "Warning(PAR309): " + SERVER_UNAVAILABLE);
      }
      serverAvailable = available;
      if (st != null) {
        // push returns the state to show: the re-read one after a delivered push, otherwise the
        // one just read.
        server = push(st);
        // Runs are collected only when the server answered this poll.
        collect();
      } else {
        server = null;
      }
    } finally {
      // Runs even when the channel throws, so the snapshot still moves on. The exception then
      // reaches pollSafely.
      publish();
    }
  }

  /**
   * Runs {@link #poll}, logging any throwable instead of letting it end the loop.
   */
  private void pollSafely() {
    try {
      poll();
    } catch (Throwable t) {
      // With scheduleWithFixedDelay, an exception escaping the task cancels all later runs, so
      // everything is caught and logged here.
      Central.log(LogMessage.LOG_TYPE.ERROR, "Error(MAP921): Parity watcher error - " + ParityReportIngestor.logText(String.valueOf(t)));
    }
  }

  /**
   * Wakes the status loop for an immediate exchange instead of waiting for its next tick, falling back to a direct
   * publish when the loop is not (or no longer) running.
   */
  private void wake() {
    // Reading the volatile once keeps the null check and the use on the same executor.
    ScheduledExecutorService l = loop;
    if (l != null) {
      try {
        // The extra poll is queued on the loop's single thread, so it never runs alongside a
        // scheduled poll.
        l.execute(this::pollSafely); // publishes
        return;
      } catch (RejectedExecutionException ignored) {
        // lost the race with shutdown()
      }
    }
    // With no loop running, the change is at least visible in the snapshot, and it reaches the
    // server once a loop polls.
    publish();
  }

  /**
   * Pushes the wanted schedule when the server holds a different one; the local time zone is attached only while
   * checks are enabled. Returns the server state after the push, or the given one when nothing was pushed.
   */
  private ParityChannel.ServerState push(ParityChannel.ServerState st) {
    ParitySchedule wanted;
    synchronized (this) {
      // While off, the plain disabled schedule is sent and the time zone is left out.
      wanted = setting.enabled() ? setting.withIngestTimeZone(ZoneId.systemDefault().getId()) : setting;
    }

    ParitySchedule held = st.schedule();
    // An equal schedule means the server already holds what is wanted, so nothing is sent.
    if (wanted.equals(held)) {
      return st;
    }
    // The server lacks only the time zone already offered to this session: nothing to push again.
    if (held.ingestTimeZone() == null && wanted.withIngestTimeZone(null).equals(held)
        && zoneOfferedTo == st.startedAt()) {
      return st;
    }

    // Returns whether the server took the schedule.
    boolean pushed = channel.schedule(wanted);
    // Only a delivered push counts as offering the zone.
    if (pushed && wanted.ingestTimeZone() != null) {
      // Records the session the zone went to, which the check above compares against.
      zoneOfferedTo = st.startedAt();
    }
    if (FlowLogLevel.debug()) {
      Central.log(LogMessage.LOG_TYPE.DEBUG,
          "Debug(PAR330): Parity schedule " + wanted.toJson() + (pushed ? " pushed" : " not taken") +
              "; the server held " + st.schedule().toJson());
    }
    // Nothing was delivered, so the unchanged state is kept and the next poll tries again.
    if (!pushed) {
      return st;
    }

    // Re-read on success: the snapshot must tell whether the push actually took.
    ParityChannel.ServerState now = channel.state();
    // If the re-read fails, the state read before the push is shown instead.
    return now != null ? now : st;
  }

  /**
   * Collects the runs the server finished since the last collection: each run's report is fetched and the run is
   * projected. The first collection only takes the finished runs as the baseline.
   */
  private void collect() {
    long after;
    synchronized (this) {
      // Turns the initial -1 into 0, so the first query asks for every finished run.
      after = Math.max(0, collectedThrough);
    }

    // A null result means nothing could be read. An empty list means no run finished since after.
    List<ParityRunResult> done = channel.finishedAfter(after);
    if (done == null) {
      // nothing readable: retry on the next poll
      return;
    }

    synchronized (this) {
      // Example: if the first query lists runs ending with id 7, collectedThrough becomes 7 and
      // none of them are projected. If the list is empty it becomes 0, so later runs are projected
      // from the start.
      if (collectedThrough < 0) {
        // First collection: take the finished runs as the baseline instead of projecting them.
        collectedThrough = done.isEmpty() ? 0 : done.get(done.size() - 1).runId;
        save();
        return;
      }
    }

    // project saves progress after each run, so a return partway through keeps the runs already
    // done, and the rest are asked for again on the next poll.
    for (ParityRunResult r : done) {
      long fetchStart = System.nanoTime();
      JSONObject report = channel.report(r.runId);
      long fetchMs = (System.nanoTime() - fetchStart) / 1_000_000;
      // A retry happens only when a report was expected and the service is down right now. The
      // merge runs only if the earlier tests pass, so only those polls are counted. Polls 1 to 4
      // return early. On the 5th, 5 < 5 is false, so the run is projected without its report.
      // Returning also holds back the later runs, which keeps collectedThrough in order.
      if (report == null && r.reportPath != null && channel.state() == null &&
          reportAttempts.merge(r.runId, 1, Integer::sum) < REPORT_ATTEMPTS) {
        // the service became unreachable: keep the run uncollected and retry on a later poll --
        // once attempts are exhausted, the run is projected without its report
        return;
      }
      // A reachable service with no report projects the run without one at once and clears its
      // counter.
      reportAttempts.remove(r.runId);
      project(r, report, fetchMs);
    }
  }

  /**
   * Projects one collected run's report, records the run in the run sink, then saves the collection progress.
   *
   * @param result  the finished run
   * @param report  the run's report, or {@code null} when it is not available
   * @param fetchMs how long fetching the report took
   */
  private void project(ParityRunResult result, JSONObject report, long fetchMs) {
    ReportedDivergences before;
    synchronized (this) {
      // The ingestor is given the divergences reported up to now. The ingestion itself runs
      // outside the lock.
      before = reported;
    }
    long projectStart = System.nanoTime();
    ParityReportIngestor.Summary summary =
        new ParityReportIngestor(before).ingest(result, report, eventSink);
    long projectEnd = System.nanoTime();

    // Record the run before saving the collection progress.
    long now = System.currentTimeMillis();
    RunSink sink = runSink;
    if (sink != null) {
      try {
        // Recording before saving means a stop between the two steps leaves the run uncollected in
        // the store, so it is collected again rather than lost.
        sink.record(ParityRunRecord.of(result, summary.report, now));
      } catch (Exception ex) {
        Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR307): Could not save the parity check for the reports - " + ex);
      }
    }
    long historySaved = System.nanoTime();
    synchronized (this) {
      // All four updates and the save happen under one lock, so the stored progress always matches
      // the reported set and lastRun.
      reported = summary.reported;
      collectedThrough = result.runId;
      lastRun = lastRunStats(result, now);
      save();
    }
    // Timings of the report fetch, the projection, the history save and the state save.
    if (FlowLogLevel.debug()) {
      // Read only for the debug line. A report with no findings array counts 0.
      JSONArray findings = report == null ? null : report.optJSONArray("findings");
      Central.log(LogMessage.LOG_TYPE.DEBUG, "Debug(PAR215): Parity run " + result.runId + " collected: " +
          result.verdict + ", report " + (report == null ? "none" : (findings == null ? 0 : findings.length()) +
          " finding(s)") + " fetched in " + fetchMs + " ms, projected in " + (projectEnd - projectStart) / 1_000_000 +
          " ms, history saved in " + (historySaved - projectEnd) / 1_000_000 + " ms, state saved in " +
          (System.nanoTime() - historySaved) / 1_000_000 + " ms");
    }
  }

  /**
   * Publishes a fresh snapshot and notifies the status listener when it differs from the previous one.
   */
  private void publish() {
    Snapshot snap = buildSnapshot();
    // getAndSet pairs each new snapshot with the one it replaced, even when start, stop and the
    // loop publish at the same time.
    Snapshot before = published.getAndSet(snap);
    Consumer<Snapshot> l = statusListener;
    // The listener runs on whichever thread published: the loop thread or the caller of start or
    // stop.
    if (l != null && !snap.looksLike(before)) {
      try {
        l.accept(snap);
      } catch (Exception ex) {
        Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR302): parity status listener error - " + ParityReportIngestor.logText(String.valueOf(ex)));
      }
    }
  }

  /**
   * Synchronized so that setting and lastRun are read together, never halfway through a change by
   * start, stop or project.
   */
  private synchronized Snapshot buildSnapshot() {
    ParityChannel.ServerState st = server;
    // The verdict label from lastRunStats, or an empty string before any run was collected.
    String last = lastRun == null ? "" : String.valueOf(lastRun.get("verdict"));
    long running = st == null ? 0 : st.runningRunId();
    // Read through Number because a lastRun restored from JSON may hold the id as an Integer
    // rather than a Long.
    long lastId = lastRun == null ? 0 : ((Number) lastRun.get("runId")).longValue();

    Map<String, Object> config = new LinkedHashMap<>();
    // The max keeps a 0 s interval from showing as 0 minutes.
    config.put("intervalMinutes", Math.max(1L, (setting.intervalSeconds() + 59L) / 60L)); // ceil: 90 s -> 2
    config.put("intervalSeconds", setting.intervalSeconds());
    config.put("strictLossy", setting.strictLossy());
    config.put("mode", setting.mode());
    config.put("sampleRows", setting.sampleRows());

    String endpoint = st == null ? null : st.endpoint();
    // Off: for example "Off (last: Clean)", with no next run, while config and endpoint are still
    // shown.
    if (!setting.enabled()) {
      return new Snapshot(Status.Idle, "Off" + (last.isEmpty() ? "" : " (last: " + last + ")"), lastId, lastRun, 0,
          Collections.unmodifiableMap(config), serverAvailable, endpoint);
    }
    long nextRunAt = 0;
    String desc;
    // Checked in order: server unreachable, a run in progress, a run scheduled on the server, and
    // otherwise the pushed schedule not taken yet.
    if (st == null) {
      desc = "Waiting for the parity service"; // enabled here, the server is not available
    } else if (running > 0) {
      desc = "Check running" + (last.isEmpty() ? "" : " (last: " + last + ")");
    } else if (st.schedule().enabled() && st.nextRunAt() > 0) {
      nextRunAt = st.nextRunAt();
      // Example: last verdict Clean with the next run 150 000 ms away gives "Clean; next check in
      // ~2 min". An overdue run clamps to 0 ms, which reads "1 sec".
      desc = (last.isEmpty() ? "Waiting" : last) + "; next check in ~" + describeCadence(Math.max(0, nextRunAt - System.currentTimeMillis()));
    } else {
      // Nothing scheduled on the server yet
      desc = "Starting";
    }
    // Shows the running id while a check runs, otherwise the last collected one.
    return new Snapshot(Status.Running, desc, running > 0 ? running : lastId, lastRun, nextRunAt,
        Collections.unmodifiableMap(config), serverAvailable, endpoint);
  }

  /**
   * Restores the schedule, the collection progress, the reported divergences and the last run from the store.
   */
  private void restore() {
    // With no store, everything keeps its field defaults.
    if (store == null) {
      return;
    }
    JSONObject s;
    try {
      s = store.load();
    } catch (Exception ex) {
      // An unreadable store leaves every field at its default, with the schedule OFF and
      // collectedThrough at -1.
      Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR314): Could not read the saved parity settings - " + ex +
          "; parity starts off");
      return;
    }
    if (s == null) {
      return; // nothing saved yet
    }

    JSONObject sched = s.optJSONObject("schedule");
    try {
      // A bad schedule leaves setting at OFF, but the progress and divergences below are still
      // restored.
      setting = sched == null ? ParitySchedule.OFF : ParitySchedule.fromJson(sched);
    } catch (IllegalArgumentException ex) {
      // An unusable saved schedule leaves parity off.
      Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR314): The saved parity settings are unusable - " + ex.getMessage() +
          "; parity starts off");
    }
    // A missing value gives -1, so the next collection only takes a baseline.
    collectedThrough = s.optLong("collectedThrough", -1);
    reported = ReportedDivergences.fromJson(s.optJSONObject("reported"));
    JSONObject last = s.optJSONObject("lastRun");
    if (last != null) {
      // toMap converts nested JSON into plain maps and lists. The result is wrapped so it cannot
      // be changed.
      lastRun = Collections.unmodifiableMap(last.toMap());
    }
    // Only logged when the restored schedule is on.
    if (setting.enabled()) {
      Central.log(LogMessage.LOG_TYPE.INFO, "Info(PAR310): Parity checks on, every " + describeCadence(setting.intervalMillis()) + describeMode(setting.mode(), setting.sampleRows()) + ", resume after the restart");
    }
  }

  /**
   * Every caller holds the lock, so the object written holds one consistent state.
   */
  private void save() {
    if (store == null) {
      return;
    }
    JSONObject s = new JSONObject();
    s.put("version", 2);
    s.put("schedule", setting.toJson());
    s.put("collectedThrough", collectedThrough);
    // Left out when no run was collected, and restore then leaves lastRun null.
    if (lastRun != null) {
      s.put("lastRun", new JSONObject(lastRun));
    }
    s.put("reported", reported.toJson());
    try {
      store.save(s);
    } catch (Exception ex) {
      // A failed save is only logged; parity keeps running.
      Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR315): Could not save the parity settings - " + ex +
          "; they will not survive a restart");
    }
  }

  /**
   * Resolves the user-supplied time between checks into milliseconds: seconds win over minutes, and when neither is
   * positive {@link #DEFAULT_INTERVAL_MINUTES} applies.
   *
   * @param intervalMinutes whole minutes, honored when &gt; 0
   * @param intervalSeconds whole seconds, wins over minutes when &gt; 0
   * @return interval in milliseconds
   */
  public static long resolveIntervalMillis(int intervalMinutes, int intervalSeconds) {
    // Examples: (5, 30) gives 30 000 ms, (5, 0) gives 300 000 ms, and (0, 0) gives 600 000 ms.
    // Multiplying by a long avoids int overflow.
    if (intervalSeconds > 0) {
      return intervalSeconds * 1000L;
    }
    int minutes = intervalMinutes > 0 ? intervalMinutes : DEFAULT_INTERVAL_MINUTES;
    return minutes * 60_000L;
  }

  /**
   * Renders an interval for status text: under a minute as "N sec", otherwise as whole "N min".
   */
  static String describeCadence(long millis) {
    // Examples: 500 ms gives "1 sec", 59 999 ms gives "59 sec", and 150 000 ms gives "2 min",
    // truncated.
    if (millis < 60_000) {
      return Math.max(1, millis / 1000) + " sec";
    }
    return Math.max(1, millis / 60_000) + " min";
  }

  /**
   * Renders a comparison mode for status text, or nothing for full checks.
   *
   * @param mode       mode name as stored in the schedule
   * @param sampleRows per-table sample size, for {@code sample} mode
   * @return text starting with a comma, or an empty string
   */
  static String describeMode(String mode, long sampleRows) {
    // Any mode other than sample or fast, full included, adds no text.
    if ("sample".equals(mode)) {
      return ", a random sample of about " + sampleRows + " rows per table";
    }
    return "fast".equals(mode) ? ", row counts only" : "";
  }

  /**
   * The compact per-run summary kept for status. The server's {@code finishedAt} is used when set, the given time
   * otherwise.
   */
  static Map<String, Object> lastRunStats(ParityRunResult result, long finishedAt) {
    // Some keys are renamed from the result's fields: rowsCompared becomes rowsChecked,
    // rowsSkipped becomes rowsUnchanged and errorFindings becomes findings.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("runId", result.runId);
    m.put("verdict", verdictLabel(result));
    m.put("rowsChecked", result.rowsCompared);
    m.put("rowsUnchanged", result.rowsSkipped);
    m.put("tables", result.tablesChecked);
    m.put("tablesSkipped", result.tablesSkipped);
    m.put("tablesOnboarding", result.tablesOnboarding);
    m.put("findings", result.errorFindings);
    m.put("knownLossy", result.knownLossy);
    m.put("rowsUnverified", result.rowsUnverified);
    m.put("totalRows", result.totalRows);
    m.put("durationMs", result.durationMs);
    // A server time of 0 or less falls back to the collection time.
    m.put("finishedAt", result.finishedAt > 0 ? result.finishedAt : finishedAt);
    m.put("endpoint", result.endpoint);
    m.put("mode", result.mode);
    m.put("sampleRows", result.sampleRows);
    m.put("error", result.error);
    return Collections.unmodifiableMap(m);
  }

  /**
   * The status label of a run's verdict, plus {@code Cancelled} for a cancelled run. A cancelled run with a divergence
   * still reads as a divergence.
   *
   * @param result a collected run
   * @return the label shown in the run record and the status description
   */
  static String verdictLabel(ParityRunResult result) {
    // A cancelled run reads "Cancelled" unless its verdict is DIVERGENCE, which always reads
    // "Divergence".
    if (result.cancelled && result.verdict != ParityRunResult.Verdict.DIVERGENCE) {
      return "Cancelled";
    }
    switch (result.verdict) {
      case CLEAN:
        return "Clean";
      case DIVERGENCE:
        return "Divergence";
      // Every verdict other than CLEAN and DIVERGENCE reads "Unverifiable".
      default:
        return "Unverifiable";
    }
  }

  /**
   * The outcome of an action.
   *
   * @param success  whether the action succeeded
   * @param message  a message for the caller
   */
  public record OpResult(boolean success, String message) {
  }
}
