/*
 * Queues pipeline state changes from producer threads and writes them to the metadata database
 * from one daemon ticker thread. enqueue adds to PendingChanges under the accept lock. Each tick
 * re-reads the settings; if writing is on and not backing off, flush takes the queue and hands
 * chunks to send, which retries, falls back to sendEachRow or backs off through StateWriterHealth.
 * shutdown closes the accept gate first, then runs drain on the same executor so it never overlaps
 * a tick, and abandons it at the deadline. state, status and message derive a readable status from
 * the applied settings and the health.
 */
package com.elnenia.flow.ingest.db;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.WriterSettings;
import com.elnenia.flow.common.custlog.WriterSupport;
import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Writes the pipeline's state changes ({@link StateChange}) to the metadata database, off the thread
 * that produces them.
 *
 * <p>Changes are queued in {@link PendingChanges} and sent on a fixed cadence in chunks of at most
 * {@link #MAX_BATCH}. A failing destination puts the writer into backoff ({@link StateWriterHealth});
 * changes that are not written stay in Derby.
 *
 * <p>{@link #start()} begins the cadence tick; {@link #shutdown} stops accepting changes, drains what
 * is in memory within a deadline and closes the destination.
 */
final class StateWriter {
    /**
     * Default delay between ticks, in milliseconds.
     */
    static final long TICK_INTERVAL_MS = 5_000;

    /**
     * Drain timeout, in milliseconds.
     */
    static final long DRAIN_TIMEOUT_MS = 5_000;

    /**
     * Changes per send.
     */
    static final int MAX_BATCH = 500;

    /**
     * No draining deadline.
     */
    private static final long NO_DEADLINE = 0L;

    /**
     * The writer's state as derived from the applied settings and the connection health.
     */
    enum State {
        /**
         * Writing is switched off.
         */
        OFF,
        /**
         * The settings are not usable yet. Changes are still queued ({@link PendingChanges}).
         */
        WAITING,
        /**
         * Writing is on and the destination is taking the writes.
         */
        WRITING,
        /**
         * Writing is on, but writes are failing.
         */
        BACKOFF
    }

    /**
     * Read once per pass by refreshSettings; a null result, or one equal to applied, changes
     * nothing.
     */
    private final Supplier<WriterSettings> settingsSource;

    /**
     * Time source for queue timestamps, backoff checks and pending ages; the shutdown deadline is
     * checked against System.currentTimeMillis instead.
     */
    private final LongSupplier clock;

    /**
     * Both the delay before the first tick and the gap between the end of one tick and the start
     * of the next.
     */
    private final long tickInterval;

    /**
     * The pending changes. Producers enter under {@link #accept}.
     */
    private final PendingChanges pending;

    /**
     * The destination connection.
     */
    private final StateConnection connection;

    /**
     * Shared with status readers; sends move it between OK and BACKOFF, and refreshSettings can
     * reset it.
     */
    private final StateWriterHealth health;

    /**
     * Guards the queue, the applied settings and the open flag, so an enqueue racing a settings
     * change or a shutdown can never enqueue into a state the writer has stopped watching.
     */
    private final Object accept = new Object();

    /**
     * Serializes start against shutdown.
     */
    private final Object lifecycle = new Object();

    /**
     * The settings in effect (last successfully read).
     */
    private volatile WriterSettings applied = WriterSettings.waiting("Settings not read yet");

    /**
     * Whether enqueue accepts changes.
     */
    private volatile boolean open = true;

    /**
     * Changes cleared from the queue by a switch to OFF.
     */
    private final AtomicLong discarded = new AtomicLong();

    /**
     * Changes in memory that were not written before shutdown.
     */
    private final AtomicLong lostAtShutdown = new AtomicLong();

    /**
     * Last logged settings read failure, so each distinct failure is logged once.
     */
    private String loggedSettingsFailure;

    /**
     * Set when a drop warning is logged and cleared by any successful write, so a later burst of
     * drops after writes resume is logged again.
     */
    private boolean dropLogged;

    /**
     * Last seen value of {@link PendingChanges#dropped()}: a drop is logged once, then only counted
     * ({@link #getRowsDropped}).
     */
    private long dropsSeen;

    /**
     * Lifecycle state, guarded by {@link #lifecycle}.
     */
    private boolean started;
    /**
     * Set by the first shutdown and never cleared, so start after shutdown does nothing and a
     * second shutdown returns at once.
     */
    private boolean stopped;

    /**
     * Null until {@link #start()}.
     */
    private ScheduledThreadPoolExecutor exec;

    /**
     * Uses the system clock, a 5-minute re-probe interval, a 5-second tick and a queue capacity of
     * 50000 changes.
     */
    StateWriter(WriterSupport.ConnectionSource source, StateSender sender, Supplier<WriterSettings> settings) {
        this(source, sender, settings, System::currentTimeMillis, 300_000, TICK_INTERVAL_MS, 50_000);
    }

    /**
     * Takes the clock, re-probe interval, tick interval and queue capacity explicitly.
     */
    StateWriter(WriterSupport.ConnectionSource source, StateSender sender, Supplier<WriterSettings> settings,
            LongSupplier clock, long reprobeInterval, long tickInterval, int capacity) {
        this.settingsSource = settings;
        this.clock = clock;
        this.tickInterval = tickInterval;
        // The capacity bounds the changes held in memory; changes refused over it are counted by
        // the queue and reported through getRowsDropped.
        this.pending = new PendingChanges(capacity);
        this.connection = new StateConnection(source, sender);
        // The health gets the same clock, so backoff wake times and the times tick checks them
        // against are on one scale.
        this.health = new StateWriterHealth(clock, reprobeInterval);
    }

    /**
     * Queue a change for writing. Never touches the destination. Ignored once closed or while writing
     * is switched off.
     */
    void enqueue(StateChange change) {
        // A null change is ignored without being counted anywhere.
        if (change == null) {
            return;
        }
        // Reading the mode and putting under the lock refreshSettings also takes means a switch to
        // OFF cannot clear the queue while a change slips in just after.
        synchronized (accept) {
            if (!open || applied.getMode() == WriterSettings.Mode.OFF) {
                // Closed or switched off: discard.
                return;
            }
            // Each change is stamped with the injected clock, which oldestPendingAgeMs later
            // measures against.
            pending.put(change, clock.getAsLong());
        }
    }

    /**
     * Start the cadence tick. Does nothing once started or stopped.
     */
    void start() {
        synchronized (lifecycle) {
            if (started || stopped) {
                // Started, or stopped for good.
                return;
            }
            started = true;
            // The executor is created only here or, if the writer never started, inside shutdown.
            exec = newExecutor();
            // Fixed delay: with a 5000 ms interval and a tick that takes 2000 ms, the next tick
            // starts 7000 ms after the previous one began, and ticks never overlap.
            exec.scheduleWithFixedDelay(this::scheduledTick, tickInterval, tickInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One daemon thread runs every tick and the drain in turn, so flushes never run concurrently
     * and the thread does not keep the JVM alive.
     */
    private static ScheduledThreadPoolExecutor newExecutor() {
        return new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "PST:000000:0000");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The ticker's runnable: a failing {@link #tick} is logged, so it cannot end the schedule.
     */
    private void scheduledTick() {
        // The catch matters because an exception escaping a scheduleWithFixedDelay task suppresses
        // all later runs of it.
        try {
            tick(clock.getAsLong());
        } catch (Throwable t) {
            // Logged as one line, not a stack trace.
            FlowLogger.log(LogMessage.LOG_TYPE.WARNING, "Pipeline state: a writer tick failed - " + t);
        }
    }

    /**
     * One write pass: refresh the settings, then send whatever is pending unless writing is off,
     * waiting or in backoff.
     *
     * @param now the current time, milliseconds, used for the backoff check
     */
    void tick(long now) {
        // Settings are refreshed first so a switch to OFF or a new destination takes effect before
        // anything is sent.
        refreshSettings();
        try {
            // Backoff is checked against now, so a pass after the wake time sends again and either
            // recovers the health or backs off with a higher failure count.
            if (applied.getMode() != WriterSettings.Mode.ON || health.health().inBackoff(now)) {
                // OFF/WAITING, or BACKOFF before its wake.
                return;
            }
            flush(NO_DEADLINE);
        } finally {
            // Always, also when the flush was skipped.
            noteDrops();
            // abandon may flag the queue while this tick is mid-send; shutdownNow then drops the
            // queued drain, so this tick does the drain's clean-up instead.
            if (pending.isAbandoned()) {
                // The shutdown stopped waiting: drop what is left and release the destination.
                pending.clear();
                connection.close();
            }
        }
    }

    /**
     * Stop accepting changes, drain what is in memory and close the destination. Bounded: whatever is
     * unsent at {@code deadline} is counted lost; Derby still holds it.
     *
     * @param deadline epoch milliseconds; the drain gives up then (may be in the past)
     */
    void shutdown(long deadline) {
        ScheduledThreadPoolExecutor e;
        synchronized (lifecycle) {
            if (stopped) {
                // Already stopped.
                return;
            }
            // stopped is set under lifecycle before exec is read, so a concurrent start either
            // finished first and its executor is seen here, or sees stopped and returns.
            stopped = true;
            e = exec;
        }
        synchronized (accept) {
            // From here enqueue discards.
            open = false;
        }
        if (e == null) {
            // Never started: no executor was created, so start one only for the drain.
            e = newExecutor();
        }
        // The drain queues behind any running tick on the single thread; shutdown lets it run but
        // cancels the periodic tick.
        e.execute(() -> drain(deadline));
        e.shutdown();
        try {
            // Waits only for the time left: a deadline 3000 ms ahead waits up to 3000 ms, one
            // already past gives max(0, negative) = 0 and checks once.
            if (!e.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
                // Past the deadline: stop the drain and count what is left as lost.
                abandon(e);
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored for the caller, and the drain is abandoned as if the
            // deadline had passed.
            Thread.currentThread().interrupt();
            abandon(e);
        }
    }

    /**
     * Give up on a drain that ran past its deadline: nothing more is sent, the executor is stopped and
     * whatever is left is counted lost.
     */
    private void abandon(ScheduledThreadPoolExecutor e) {
        // Flagging the queue first makes pastDeadline and send stop at their next check;
        // shutdownNow then interrupts an in-flight write.
        long left = pending.abandon();
        e.shutdownNow();
        lost(left);
    }

    /**
     * The shutdown flush. Whatever remains afterwards is counted lost, and the destination is closed.
     */
    private void drain(long deadline) {
        try {
            // Settings are re-read so the drain follows an OFF or a new destination that the last
            // tick did not see.
            refreshSettings();
            if (applied.getMode() != WriterSettings.Mode.ON || health.health().inBackoff(clock.getAsLong())) {
                // OFF/WAITING, or BACKOFF: nothing is sent, the changes stay in Derby.
                return;
            }
            flush(deadline);
        } finally {
            // Every outcome is counted.
            lost(pending.drainRemaining());
            // Closing in the finally releases the destination even when nothing was sent or the
            // flush threw.
            connection.close();
        }
    }

    /**
     * Count and log changes that were not written before shutdown. Derby keeps them.
     */
    private void lost(long rows) {
        // Zero leaves the gauge and the log untouched.
        if (rows > 0) {
            lostAtShutdown.addAndGet(rows);
            FlowLogger.log(LogMessage.LOG_TYPE.WARNING,
                    "Pipeline state: " + rows + " changes were not written before shutdown;"
                            + " Derby keeps them");
        }
    }

    /**
     * Pick up {@link #settingsSource} changes. Called once per pass. Must not throw.
     */
    private void refreshSettings() {
        WriterSettings next;
        try {
            // Throwable too, so a settings failure cannot end the schedule.
            next = settingsSource.get();
            // A successful read resets the memory, so a failure that returns after a success is
            // logged again.
            loggedSettingsFailure = null;
        } catch (Throwable t) {
            // The same settings are read again next pass. Log once per *distinct* failure, or an
            // unreadable source floods the log at the tick rate.
            String detail = String.valueOf(t);
            // Failures are compared by their toString text, so two exceptions of the same class
            // with the same message count as one.
            if (!detail.equals(loggedSettingsFailure)) {
                loggedSettingsFailure = detail;
                FlowLogger.log(LogMessage.LOG_TYPE.WARNING, "Pipeline state could not read its settings - " + t);
            }
            return;
        }
        // Comparing with applied skips the lock and the connection reset when nothing changed.
        if (next == null || next.equals(applied)) {
            return;
        }
        // previous is captured before publishing so sameDestination compares against the settings
        // actually in use until now.
        WriterSettings previous = applied;
        synchronized (accept) {
            // Published together: enqueue reads mode and queue under this lock.
            applied = next;
            if (next.getMode() == WriterSettings.Mode.OFF) {
                // Switched off: clear the queue and count what was discarded.
                discarded.addAndGet(pending.clear());
            }
        }
        // Example: ON to ON with a destination sameDestination accepts keeps the connection and
        // any backoff; ON to WAITING, or to a destination it rejects, closes it and resets the
        // health.
        if (next.getMode() != WriterSettings.Mode.ON || !next.sameDestination(previous)) {
            // Not writable, or a new destination: drop the old connection and clear the backoff, so a
            // new destination is tried at once.
            connection.close();
            health.clearBackoff();
        }
    }

    /**
     * Take the pending changes and send them in chunks of {@link #MAX_BATCH} until all are sent, the
     * deadline passes, or a chunk is not fully written.
     *
     * @param deadline epoch milliseconds after which nothing more is sent; {@link #NO_DEADLINE} for
     *                 the tick
     */
    private void flush(long deadline) {
        // One settings snapshot serves the whole flush, so every chunk uses the same database and
        // identity.
        WriterSettings settings = applied;
        List<PendingChanges.Entry> batch = pending.take();
        if (batch.isEmpty()) {
            return;
        }
        // finishFlight runs on every exit from the try, including the early return and an
        // exception from send.
        try {
            int from = 0;
            // Example: 1200 entries go as 0-500, 500-1000 and 1000-1200; if the second chunk
            // resolves 0 rows, from stays 500, below end 1000, and the flush stops.
            while (from < batch.size() && !pastDeadline(deadline)) {
                int end = Math.min(from + MAX_BATCH, batch.size());
                int done = send(settings, changes(batch.subList(from, end)), deadline);
                // done can be below the chunk size when sendEachRow stopped partway, so from
                // advances only by rows actually resolved.
                from += done;
                if (from < end) {
                    // A chunk was not fully written: leave the rest for the next pass.
                    return;
                }
            }
        } finally {
            pending.finishFlight();
        }
    }

    /**
     * Whether sending must stop: the drain was abandoned, or a set deadline has passed.
     */
    private boolean pastDeadline(long deadline) {
        // && binds tighter than ||: abandonment always stops, a deadline only when one is set;
        // NO_DEADLINE is 0, so a tick never times out.
        return pending.isAbandoned() || deadline != NO_DEADLINE && System.currentTimeMillis() >= deadline;
    }

    /**
     * Reduces queue entries to their changes, keeping their order, for the connection.
     */
    private static List<StateChange> changes(List<PendingChanges.Entry> chunk) {
        List<StateChange> changes = new ArrayList<>(chunk.size());
        for (PendingChanges.Entry entry : chunk) {
            changes.add(entry.change());
        }
        return changes;
    }

    /**
     * Send one chunk, routed by failure class ({@link WriterSupport#classify}): without a deadline a
     * failed send is tried once more; a data failure falls back to writing each row alone; a rejected
     * chunk is not retried. A send that still fails enters BACKOFF.
     *
     * @return the number of rows now resolved, 0 when none
     */
    private int send(WriterSettings settings, List<StateChange> rows, long deadline) {
        String db = settings.getMetaDb();
        Exception failure = null;
        // With a deadline only one attempt is made.
        int attempts = deadline == NO_DEADLINE ? 2 : 1;
        // The loop also ends when the drain is abandoned or the thread interrupted, leaving
        // failure null if nothing was tried, so no backoff is entered.
        for (int attempt = 0; attempt < attempts && !pending.isAbandoned()
                && !Thread.currentThread().isInterrupted(); attempt++) {
            if (attempt > 0) {
                FlowLogger.log(LogMessage.LOG_TYPE.INFO, "Pipeline state: retrying a batch after " + failure);
            }
            try {
                connection.write(db, settings.getIdentity().getId(), rows);
                // Success clears any backoff, re-arms drop logging and marks the whole chunk done
                // in the queue.
                health.recovered(db, rows.size());
                dropLogged = false;
                pending.markDone(rows.size());
                return rows.size();
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    // Shutdown interrupting an in-flight write: the remainder stays in Derby.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // failed records the reason without entering BACKOFF, so a first failure followed
                // by a successful retry never backs off.
                failure = ex;
                health.failed(ex);
                WriterSupport.Failure kind = WriterSupport.classify(ex);
                if (kind == WriterSupport.Failure.DATA) {
                    // A data failure skips the retry and the backoff here; the per-row pass
                    // decides both.
                    return sendEachRow(settings, rows, deadline);
                }
                if (kind == WriterSupport.Failure.REJECTED) {
                    // A retry would be rejected the same way.
                    break; // no retry
                }
            }
        }
        if (failure != null && !pending.isAbandoned()) {
            // The send failed for good: back off.
            health.backOff(db, failure);
        }
        // 0 tells flush the chunk made no progress, which ends this pass.
        return 0;
    }

    /**
     * Write each row alone after a data failure. A row the destination refuses is logged, counted and
     * not resent; any other failure enters BACKOFF and stops.
     *
     * @return the number of rows now resolved
     */
    private int sendEachRow(WriterSettings settings, List<StateChange> rows, long deadline) {
        String db = settings.getMetaDb();
        // Example: five rows where the third hits an infrastructure failure: two are marked done
        // and 2 is returned, so flush stops with the third still pending.
        for (int i = 0; i < rows.size(); i++) {
            if (pastDeadline(deadline)) {
                // The first i rows are already marked done, so i is the resolved count.
                return i;
            }
            StateChange row = rows.get(i);
            try {
                connection.write(db, settings.getIdentity().getId(), List.of(row));
                health.recovered(db, 1);
                dropLogged = false;
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    // This row and the rest stay in Derby.
                    return i;
                }
                if (WriterSupport.classify(ex) != WriterSupport.Failure.DATA) {
                    // Mid-chunk infrastructure failure: enter BACKOFF, stop, keep the rest.
                    if (!pending.isAbandoned()) {
                        health.backOff(db, ex);
                    }
                    return i;
                }
                // The destination refuses this row itself. No backoff.
                health.refused(db, row.key(), ex);
            }
            // Written or refused: either way this row is done.
            pending.markDone(1);
        }
        // Reached only when every row was either written or refused.
        return rows.size();
    }

    /**
     * Log dropped changes once, and let the gauge carry the rest ({@link #getRowsDropped}).
     */
    private void noteDrops() {
        // dropped is a lifetime counter, so a value above dropsSeen means new drops since the last
        // pass.
        long dropped = pending.dropped();
        if (dropped > dropsSeen) {
            dropsSeen = dropped;
            // Only the first rise after a successful write is logged; later rises just move
            // dropsSeen.
            if (!dropLogged) {
                dropLogged = true;
                FlowLogger.log(LogMessage.LOG_TYPE.WARNING, "Pipeline state: changes to new rows are being dropped"
                        + " while " + state() + ", because too many are waiting; Derby keeps them"
                        + " - " + dropped + " so far");
            }
        }
    }

    State state() {
        return state(applied);
    }

    /**
     * The state behind one settings snapshot, so a caller classifies the same settings it prints.
     */
    private State state(WriterSettings settings) {
        // The default arm covers ON and reads the health's recorded state rather than inBackoff,
        // so the result does not depend on the current time.
        return switch (settings.getMode()) {
            case OFF -> State.OFF;
            case WAITING -> State.WAITING;
            default -> health.health().getState() == WriterSupport.State.BACKOFF ? State.BACKOFF
                                                                                 : State.WRITING;
        };
    }

    /**
     * The customer log state for the current writer state.
     */
    CustomerLog.State status() {
        // OFF and WAITING both map to DISABLED.
        return switch (state()) {
            case WRITING -> CustomerLog.State.ACTIVE;
            case BACKOFF -> CustomerLog.State.DEGRADED;
            default -> CustomerLog.State.DISABLED;
        };
    }

    /**
     * The status message for the current writer state.
     */
    String message() {
        // One snapshot feeds both the state and the printed database or reason, so they cannot
        // disagree.
        WriterSettings settings = applied;
        return switch (state(settings)) {
            case WRITING -> "Writing pipeline state to " + settings.getMetaDb();
            case BACKOFF -> "Writes of pipeline state to " + settings.getMetaDb()
                    + " are failing; changes are kept and retried";
            default -> settings.getReason();
        };
    }

    /**
     * Connection health and write history.
     */
    StateWriterHealth health() {
        // The same instance the writer updates, so readers see its live values.
        return health;
    }

    /**
     * Lifetime gauge: changes dropped by the queue cap ({@link PendingChanges}).
     */
    long getRowsDropped() {
        // Read live from the queue, so it includes drops that noteDrops has not seen yet.
        return pending.dropped();
    }

    /**
     * Lifetime gauge: changes discarded by a switch to OFF.
     */
    long getRowsDiscarded() {
        // Grows only in refreshSettings, on a switch to OFF.
        return discarded.get();
    }

    /**
     * Lifetime gauge: changes in memory and not written before shutdown. Derby still holds them.
     */
    long getRowsLostAtShutdown() {
        return lostAtShutdown.get();
    }

    /**
     * Age of the oldest pending change, in milliseconds.
     */
    long oldestPendingAgeMs() {
        // Measured with the same clock that stamped the entries in enqueue.
        return pending.oldestAgeMs(clock.getAsLong());
    }

    /**
     * Changes queued in memory awaiting the writer.
     */
    int pendingRows() {
        // The current queue size, not a lifetime count.
        return pending.size();
    }
}
